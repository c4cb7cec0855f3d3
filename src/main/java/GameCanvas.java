/*
 * Runs the game's screens and gameplay on a MIDP canvas. A thread started from the constructor
 * calls updateState, repaint and serviceRepaints once per frame, and paint both draws the current
 * state and handles input for most screens. keyPressed and keyReleased turn raw key codes into the
 * keyPressed flag array; the screens read those flags and usually clear them with clearKeys. Scene
 * images are loaded by loadScene and freed by releaseScene, mostly from the loading state 55 that
 * startTransition sets up. During play, updateGame or updatePlayer, updateBossesAndMonsters and
 * paintGame share the board, player, enemy, boss and projectile fields, and saveProgress and
 * loadProgress keep progress in a single record store record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Core gameplay and rendering canvas.
 *
 * Game screen that runs its own frame loop as a Runnable; the int field state picks which screen
 * updateState() drives each frame. It loads and frees images per screen id, handles the confirm
 * and back keys, and keeps progress in a single RMS record.
 *
 * paint() both draws and advances a screen state machine keyed by state, on a fixed
 * 320x240 layout. Anchor 17 is HCENTER|TOP, 20 is TOP|LEFT, 36 is BOTTOM|LEFT and 40 is
 * BOTTOM|RIGHT.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Face 64, style 0 and size 8 are the MIDP constants FACE_PROPORTIONAL, STYLE_PLAIN and
     * SIZE_SMALL. keyPressed asks for the same font when it works out one scroll step.
     */
    private Font font = Font.getFont(64, 0, 8);
    private boolean started = false;
    /**
     * The screen id that both updateState and paint switch on. Besides the ids listed in the
     * comment below, 4 is help, 6 the info text, 15 play with choice 1, 44 the opening, 55 the
     * loading screen, 65, 68 and 69 the payment prompts, 96 the pause screen opened by hideNotify,
     * and 188 mode selection.
     */
    private int state = 0;
    private int prevState = 0;
    private int pressedKey = 0;
    private int heldKey = 0;
    // 0 启动
    // 1 主菜单
    // 2 游戏菜单
    // 5 游戏进行中
    private int helpReturnScreen = 0;
    /**
     * Three pause entries. updateState wraps menuSelection over this length, while drawMenu draws
     * the three cdSmallImages that loadScene(2) builds, so both lists must keep the same length.
     */
    private String[] pauseMenu;
    /**
     * wrapText splits this on '\n' when help opens from the main menu or the pause menu, and each
     * piece becomes one line of messageLines, with the heading first.
     */
    private String helpText;
    /**
     * Every wrapText call measures with this font. That keeps the 305 px wrap width in step with
     * drawMessageLines, which draws with textFont, and textFont starts out as this same font.
     */
    private final Font smallFont;
    private Font textFont;
    private Image logoImage;
    private Image splashImage;
    /*当前关卡*/
    private int level;
    /*玩家*/
    private Player player;
    /**
     * The number of logo images that scene 0 loads and that state 0 shows, one every frameDelay
     * frames. It starts at 1 and config's effect count replaces it. A value of 0 skips the logo
     * screen and goes straight to the opening or its prompt.
     */
    private int logoCount;
    private Image[] images;
    /**
     * wrapText sets this to the number of lines it scanned plus 5. keyPressed reads it to limit
     * how far the help and info text can scroll down.
     */
    public static int lineCount;
    private AppConfig config;
    /**
     * totalCoins and coinsPerLevel fill the %M and %Y tokens of the message texts, and their
     * quotient fills %T. The constructor also casts that quotient to a byte as saveData's base
     * value.
     */
    private int totalCoins;
    private int coinsPerLevel;
    private String infoText;
    /**
     * When set, loadScene(1) adds more.png as a sixth main menu image, and menu entry 5 then opens
     * accessUrl through platformRequest.
     */
    private boolean hasMoreGames;
    /**
     * Main menu entry 5 and the left soft key in state 88 pass this to platformRequest; any
     * exception it throws is ignored.
     */
    private String accessUrl;
    /**
     * isTrial skips every activation check. The main menu start, the state 5 frame counter and the
     * mode 1 check in state 188 all test it first.
     */
    private boolean isTrial;
    /**
     * If this is set and saveData is not purchased, play in state 5 runs for 300 painted frames
     * before the activation prompt appears. Without it the prompt comes as soon as a new game is
     * started.
     */
    private boolean isActivated;
    /**
     * One of three license records, each named by its store. onPaymentResult picks saveData when
     * chargeTime is 65, dieStore when it is 68 and this one otherwise. State 188 checks whether
     * this one is purchased before it allows mode 1.
     */
    private LicenseChecker gameJsStore;
    private static String raceModeText;
    /**
     * The lines wrapText produced for the current message screen. drawMessageLines and state 88
     * draw them, and each payment prompt fills them before it switches state.
     */
    private String[] messageLines;
    private LicenseChecker saveData;
    private static String activationText;
    private LicenseChecker dieStore;
    private static String reviveText;
    /**
     * Counts state 5 paints while the game is activated, not a trial and not purchased. Nothing in
     * this class resets it, so once it passes 300 the main menu also sends a new game to the
     * activation prompt.
     */
    private int mode;
    /**
     * True from a hit that got through until paintGame ends the 26-frame blink. While it is true
     * handleHit ignores further hits and the hero flickers three frames on and three frames off.
     */
    private boolean hurtBlinking;
    /**
     * Picks which hero sprite is drawn and hit-tested: altActor when true, heroSprite otherwise.
     * Touching a thrown weapon sets it through setUseAltActor(true), and picking up a restore drop
     * clears it.
     */
    private boolean useAltActor;
    private Sprite effectSprite;
    private int[][] mapData;
    private int[][] collisionMap;
    private boolean[] levelFlags;
    /**
     * The pool of plain shots. loadScene(5) makes three slots and loadLevel fills them, and a slot
     * whose available flag is set is free. A new shot takes the first free slot, so no more than
     * three are in flight at once.
     */
    private Animation[] axes;
    private Sprite bossSprite;
    /**
     * Set once the map scrolls near the boss on levels 4, 8 and 12, or on level 16 once a struck
     * pickup finishes breaking. While it is set the walk steps move the player within the screen
     * instead of scrolling, and the boss logic and drawing run.
     */
    private boolean bossActive;
    private boolean jumping;
    /**
     * The boss's screen position. On levels 4, 8 and 12 it is recomputed each paint from boss.mapX
     * and boss.mapY minus the map scroll; on level 16 the boss stages move it directly.
     */
    private int bossScreenX;
    private int bossScreenY;
    private Sprite companion;
    private Sprite[] bullets;
    /**
     * How many pixels the player has walked right since the map stopped scrolling at its end.
     * scrollBackward spends it first, moving the player 4 px left per call until it reaches 0, and
     * only then scrolls the map back.
     */
    private int cameraDrift;
    /**
     * Set when a shot touches a shown pickup. On level 16 paintGame then plays the pickup's break
     * cells and wakes the boss. On boss levels other than 16, reaching the map's end with this set
     * while no boss fight is running also clears the level.
     */
    private boolean pickupStruck;
    /**
     * Frame counter for the level 16 pickup break. Cell 1 shows for counts 0 to 2 and cell 2 from
     * 3, and at 6 the pickup resets and bossActive is set.
     */
    private int pickupBreakTicks;
    /**
     * Percent chances passed to rollPercent when an enemy's death animation ends. A restore drop
     * is tried first, and only while altActor is in use; a heart is tried only when that roll
     * fails or was not made.
     */
    private int restoreDropChance;
    private int heartDropChance;
    private int bossTimer;
    /**
     * The bonus count, shown on the HUD and saved. Each 100 map coins add one. A death with
     * bonuses left leads to state 33, where state 5's paint spends one and restarts the level; a
     * death with none opens the revive prompt instead, except on level 1.
     */
    private int bonusCount;
    /**
     * The state that was running when the revive prompt opened. handleBackKey uses it to choose
     * between reloading normal play (5) and restarting the level in state 15.
     */
    private int stateBeforeRevive;
    /**
     * Marks an activation prompt opened from the mode screen rather than from play. It picks the
     * dialog text in run and the way out in handleConfirmKey and handleBackKey. State 5 clears it
     * when it opens its own prompt, and state 188 sets it.
     */
    private boolean dead;
    /**
     * Vertical offset of the message lines, in pixels. wrapText sets it back to 0, and keyPressed
     * keeps it between 0 and minus (lineCount times the font height minus 120).
     */
    private static int textScrollY = 0;
    /**
     * The alpha that goes into the top byte of overlayColour, the dimming colour that
     * FrameBuffer.draw lays over the menu backgrounds.
     */
    private static int overlayAlpha = 117;
    private static int pendingCommand = 0;
    private static int blinkCounter = 0;
    private static int fadeCounter = 0;
    /**
     * Evaluated once at class load (117 << 24), so later changes to overlayAlpha do not update it.
     */
    private static int overlayColour = overlayAlpha << 24;
    public static int activeLevel = 0;
    // The colour FrameBuffer last filled its pixels with.
    static int lastFillColour;
    /**
     * When false, run() builds the payment dialog for state 65, 68 or 69 on its next pass and sets
     * this back to true at once, so each prompt opens a single dialog.
     */
    private boolean confirmed;
    /**
     * Which payment prompt is pending: 65 for activation, 68 for revive and 69 for the mode 1
     * unlock. onPaymentResult, handleConfirmKey, handleBackKey and state 67's retry all switch on
     * it.
     */
    private int chargeTime;
    /**
     * The loop condition of run. Only state 88 clears it, right before it ends the MIDlet.
     */
    private boolean running;
    private boolean canDrawBackground;
    private long sleepTime;
    private Dialog dialog;
    /**
     * True while the main menu shows the empty-save notice. updateState ignores menu input during
     * that time, and paint clears the flag when back is pressed.
     */
    private boolean saveEmptyShown;
    /**
     * Static, so it keeps its value between canvases. loadScene(5) reads it to decide whether to
     * restore the saved lives and coins or start at zero coins.
     */
    private static boolean resumedSave = false;
    private boolean hintShown;
    /**
     * Frame counter for the timed end screens. The fail wait, the level-clear walk and state 33's
     * death pause all count with it and set it back to 0 when they finish.
     */
    private int animTimer;
    private boolean clearFlag;
    /**
     * How many pixels the hero sprite is drawn above its box. enterLevel and loadLevel set it to 6
     * on levels 1 to 4 and to 0 after that.
     */
    private int heroGroundOffset;
    private int edgeOffset;
    /**
     * Cleared when a carry move has already moved the player this frame, so that the walk step
     * does not move the same way a second time. updateGame sets both back to true every frame.
     */
    private boolean canWalkLeft;
    private boolean canWalkRight;
    /**
     * Set when a slope probe touches a slope tile. The next gravity step in updateGame then moves
     * the player instead of scrolling the world, and clears the flag.
     */
    private boolean touchedSlope;
    /**
     * Set on the first frame of a charged release animation. updateGame uses it up on its next
     * call and spawns chargedAxe.
     */
    private boolean chargedShotPending;
    /**
     * How many frames the charge pose has been held; at 20 the charge is full and the charged pose
     * replaces it.
     */
    private int chargeFrames;
    /**
     * Running total of every vertical world scroll since loadLevel set it back to 0. The level 4
     * and 8 bosses add it to boss.mapY to get their screen y, and level 8's landing test compares
     * against 120 plus this value.
     */
    private int cameraY;
    /**
     * Tuning for type 20 enemies. [0] is a 100 px attack range, [1] a 30 px close range, [2] 50
     * walk ticks, [3] 10 idle frames, and [4] a 50 px margin that the hero's centre must be inside
     * before the enemy charges.
     */
    private int[] enemyRanges;
    /**
     * [0] is the 100 px horizontal range inside which a type 21 enemy starts its throw.
     */
    private int[] throwerRanges;
    /**
     * How long a type 20 charge is in pixels and how much of it has been run, counted in 6 px
     * steps.
     */
    private int enemyChargeDistance;
    private int enemyChargeCovered;
    /**
     * Scratch values. Each enemy, boss and projectile block overwrites them before reading them,
     * so nothing carries over from one block to the next.
     */
    private int enemyCenterX;
    private int enemyCenterY;
    /** Player screen X used by the attack-selection logic. */
    private int heroCenterX;
    private int heroCenterY;
    /**
     * Pixels per frame that a resting thrown weapon slides sideways.
     */
    private int shotSlideSpeed;
    /**
     * How many pixels a type 22 or type 23 enemy patrols before it turns around.
     */
    private int patrolLength;
    /**
     * Pixels per frame that a type 22 enemy drops toward the hero and then climbs back up.
     */
    private int retreatSpeed;
    /**
     * Pixels per frame of a type 23 enemy's patrol.
     */
    private int dashSpeed;
    /**
     * Horizontal and vertical speeds of the level 8 thrown object and of the level 16 left strike,
     * rolled again each time one is thrown.
     */
    private int shotSpeedX;
    private int shotSpeedY;
    /**
     * The level 16 right strike: its speeds, how far it has moved from its origin, and the origin
     * it was thrown from.
     */
    private int rightStrikeSpeedX;
    private int rightStrikeSpeedY;
    private int rightStrikeOffsetX;
    private int rightStrikeOffsetY;
    private int rightStrikeOriginX;
    private int rightStrikeOriginY;
    /**
     * Set once each level 16 strike has been thrown in the current round. Stage 0 clears both
     * before the next round starts.
     */
    private boolean leftStrikeDone;
    private boolean rightStrikeDone;
    /**
     * Screen point and frame count of the hit spark shown after the boss takes a body hit. While
     * flashActive is set, further body hits on the boss are ignored.
     */
    private int hitFlashX;
    private int hitFlashY;
    private boolean flashActive;
    private int hitFlashFrames;
    /**
     * The boss's hit points: 20 on every level that is a multiple of 4. registerBossHit takes one
     * per call, and the hearts row draws one icon per point.
     */
    private int bossLives;
    /**
     * Set when bossLives reaches 0. Each level's boss block then forces its defeat animation and,
     * once that ends, the level clears.
     */
    private boolean bossDefeated;
    /**
     * The player's x and the current enemy's x in map coordinates, plus the enemy's foot row.
     * hasEmptyTileBetween uses them so an enemy does not attack across a gap.
     */
    private int heroMapX;
    private int enemyMapX;
    private int enemyMapY;
    /**
     * Frames the level 16 boss has idled; at 200 bossAlive is set.
     */
    private int idleTicks;
    private boolean bossAlive;
    /**
     * How many passes the level 4 boss has made this round and how many it makes before it
     * freezes. Stage 22 rolls passLimit as 1 or 2.
     */
    private int passCount;
    private int passLimit;
    private boolean firstVolleyFlag;
    private boolean rightAlive;
    /**
     * Each gives the level 4 boss a 50% chance, rolled in stage 22, to stop once near that edge of
     * the screen and play action 3.
     */
    private boolean stopAtLeft;
    private boolean stopAtRight;
    /**
     * Frames since both level 16 strikes were thrown this round. In the first 60 of them the boss
     * always throws again at frame 8.
     */
    private int shotsOutFrames;
    /**
     * Level 16 throws so far, one per strike, so two per round; at 6 the boss backs off and the
     * count starts over.
     */
    private int roundCount;
    private static Image helpLeftArrow;
    private static Image helpRightArrow;
    private static Image helpPanelImage;
    /**
     * The loading screen step, 0 to 10, advanced by one each time state 55 paints. Step 10 sets it
     * to -1, so the increment that follows leaves 0 for the next transition.
     */
    private int loadStep;
    /**
     * Open only while a resource is being read. The constructor reads the index through it, and
     * loadScene reads one logo at a time, closing and nulling it after each.
     */
    private static DataInputStream resourceStream = null;
    /**
     * The index of /resource0.pak that the constructor reads. The three arrays run in parallel,
     * one entry per named resource.
     */
    private static String[] resourceNames;
    private static long[] resourceOffsets;
    private static int[] resourceSizes;
    /**
     * How many ticks each animation frame lasts in drawFrame.
     */
    private int ticksPerFrame;
    /** Projectile hit-box size. */
    private int frameW;
    /**
     * drawFrame writes this on every call, 27x25 for stone strips and 13x13 for strip type 1. The
     * stone and strike hit tests read it as their box size, so the box comes from the last
     * drawFrame call.
     */
    private int frameH;
    /**
     * Loaded by loadScene 5 and 15 and cleared by releaseScene(5); paintGame draws stones and
     * level 16 strikes from it.
     */
    public static Image stoneImage = null;
    private Image hudPanelImage;
    private Image lifeIcon;
    private Image cloudImage;
    private Image breakImage;
    private Image bossImg1;
    private Image bossImg2;
    private Image blockImage;
    public static Image hitSparkImage = null;
    private Image heartImage;
    private int restartLevel;
    /**
     * Progress of the opening: cgStep counts its steps, cgX and cgY hold the image positions, and
     * shaking drives the phase 1 shake.
     */
    private int cgStep;
    private int cgFrame;
    private int waitForKeyTimer;
    private int[] cgX;
    private int[] cgY;
    private boolean shaking;
    private Image[] cgImages;
    private Image[] cgOverlayImages;
    private Image[] cdImages;
    private Image menuArrowImage;
    private Image[] cdSmallImages;
    private Image[] cdkImages;
    private Image digitImage;
    private Image coinIcon;
    private Image timesSignImage;
    private Image moneyNumImage;
    private Image restorePickupImage;
    private Image heartPickupImage;
    private Image raceModeOnImage;
    private Image raceModeOffImage;
    private Image normalModeOnImage;
    private Image normalModeOffImage;
    private Image tongGuanImage;
    private Image guoGuanImage;
    private Image failImage;
    private Image coinTargetImage;
    private Image dieImage;
    /**
     * Set by startTransition. The loading screen releases scene fromScreen, loads scene toScreen
     * and then enters state toScreen.
     */
    private int fromScreen;
    private int toScreen;
    private Image musicIcon0;
    private Image musicIcon1;
    private Image musicIcon2;
    private Image musicIcon3;
    private int keyCount;
    private Image okImage;
    private Image backImage;
    /**
     * The mode picked on the mode screen. 0 plays in state 5 with the normal save fields and
     * enemies; 1 plays in state 15 with the raceSave fields. It also stops scrollWorld from moving
     * enemies when it is 1, and changes what keys 1 and 3 do.
     */
    private int choice;
    /**
     * Set by the enemy ledge probe when the enemy ends up on a type 4 tile. The enemy's centre and
     * map y are then raised by platformOffset.
     */
    private boolean onPlatform;
    /**
     * How far enemy probes and sprites are shifted: 4 on levels 1 to 4 and 0 after that.
     */
    private int groundOffset;
    /**
     * Worked out once in the constructor as 8 + 4 = 12. Later changes to groundOffset do not
     * update it.
     */
    private int platformOffset;
    /**
     * True until the opening has played once. It is saved, so on later starts the logo screen asks
     * whether to watch the opening rather than playing it.
     */
    private boolean introPending;
    /**
     * The name of the record store that holds the single save record.
     */
    private String recordName;
    /**
     * Saved progress: the level and coins for each mode, plus lives. A normalSaveLevel of 0 means
     * there is no save.
     */
    private int normalSaveLevel;
    private int raceSaveLevel;
    private int normalSaveCoins;
    private int raceSaveCoins;
    private int savedLives;
    /**
     * Blink counter for the hurt flicker in paintGame.
     */
    private int animFrame;
    /**
     * How many frames each logo stays up in state 0; frameElapsed counts them.
     */
    private int frameDelay;
    private int frameElapsed;
    private Image titleImage;
    /**
     * Level 16 strike positions on screen, their break and flash timers, and the y at which each
     * one stops falling.
     */
    private int leftStrikeX;
    private int rightStrikeX;
    private int leftStrikeY;
    private int rightStrikeY;
    private int leftStrikeBreakTicks;
    private int rightStrikeBreakTicks;
    private boolean leftStrikeBroken;
    private boolean rightStrikeBroken;
    private boolean leftStrikeHitFlash;
    private boolean rightStrikeHitFlash;
    private int leftStrikeFlashTicks;
    private int rightStrikeFlashTicks;
    private int leftStrikeFloorY;
    private int rightStrikeFloorY;
    /**
     * hasLoaded, finished and flagN are cleared for each level. finished also blocks player input,
     * and level ends, failure and boss defeat set it.
     */
    private boolean hasLoaded;
    private boolean finished;
    private boolean flagN;
    /**
     * The pen position for drawLevelNumber. Each number and the separator takes 17 px.
     */
    private int clipX;
    private int clipCursorX;
    /**
     * clipY is shared between drawLevelNumber and the falling-shot step in paintGame. Each sets it
     * before reading, so no value is kept between calls.
     */
    private int clipY;
    /** When set, the next game paint ends with a black screen. */
    private boolean clearScreen;
    /**
     * The coins needed to clear each level in state 15, read as coinTargets[level - 1], so there
     * must be an entry for each of the 16 levels.
     */
    private int[] coinTargets;
    /**
     * The last key code translateKey produced.
     */
    private int translatedKey;
    /**
     * Keys 1 and 3 set these outside mode 1 to start a diagonal jump. updateGame keeps moving the
     * player that way until the carry runs out or the player lands.
     */
    private boolean carryRight;
    private boolean carryLeft;
    /**
     * Records that key 1 or 3 pressed left or right while the opposite carry was running, so that
     * releasing the key also clears that direction.
     */
    private boolean key1HoldsLeft;
    private boolean key3HoldsRight;
    /**
     * Ticks the current carry move has run, shared by both directions.
     */
    private int carryTicks;
    /**
     * The state to go back to when the pause screen 96 is left.
     */
    private int pauseReturnScreen;

    /**
     * Public callback that receives the outcome of the payment prompt chosen by chargeTime, then
     * carries on the way the success or decline path would.
     */
    public final void onPaymentResult(boolean paid) {
        Object placeholder = null;
        // The payment screen is gone, so hiding the canvas pauses the game again.
        this.needsRedraw = false;
        LicenseChecker license;
        // chargeTime still holds the value set when the prompt opened, so the record matching that
        // prompt is picked here.
        if (this.chargeTime == 65) {
            license = this.saveData;
        } else if (this.chargeTime == 68) {
            license = this.dieStore;
        } else {
            license = this.gameJsStore;
        }

        if (paid) {
            // The record's value goes back to its base before verify runs. For saveData the base
            // is the %T count set in the constructor.
            license.value = license.baseValue;
            if (license.verify()) {
                // After a verified revive, dieStore's value is set to 0 and its store is written
                // again, so the store holds 0 from then on.
                if (this.chargeTime == 68) {
                    LicenseChecker lu = license;
                    license.value = 0;
                    try {
                        // Deleting first leaves the reopened store empty, so addRecord below
                        // creates its only record. A failed delete, such as for a store that does
                        // not exist, is ignored.
                        RecordStore.deleteRecordStore(lu.storeName);
                    } catch (RecordStoreException e) {
                    }
                    try {
                        RecordStore store = RecordStore.openRecordStore(lu.storeName, true);
                        byte[] bytes;
                        (bytes = new byte[1])[0] = lu.value;
                        store.addRecord(bytes, 0, bytes.length);
                        store.closeRecordStore();
                    } catch (RecordStoreException e) {
                    }
                }
                // handleBackKey is the success path. According to chargeTime it resumes play,
                // revives, returns to the mode screen or opens mode 1.
                handleBackKey();
            }
            System.out.println("callback-----支付成功");
            return;
        }

        // An unpaid result takes handleConfirmKey's decline path for the same chargeTime.
        this.canDrawBackground = false;
        handleConfirmKey();
        System.out.println("callback-----未完成支付");
    }

    /**
     * Only the first occurrence of token is replaced, so "a%Tb%T" with "5" gives "a5b%T". The
     * constructor calls it once for each occurrence it wants filled.
     */
    private static String replaceToken(String text, String token, String value) {
        int index;
        String result;
        if ((index = text.indexOf(token)) != -1) {
            result = new StringBuffer().append(text.substring(0, index)).append(value).append(text.substring(index + token.length())).toString();
        } else {
            result = text;
        }
        return result;
    }

    /**
     * Frame boxes are read as left, top, right, bottom relative to posX/posY, so width is right
     * minus left. This check uses getFrameBox, while rectHitsSprite uses getAltFrameBox.
     */
    private boolean collidesWithSprite(Sprite spriteA, Animation animB) {
        int boxX = animB.getX();
        int boxY = animB.getY();
        int boxW = animB.getWidth();
        int boxH = animB.getHeight();

        // For a sprite at posX 100 whose box runs from 5 to 25, the sprite rectangle starts at 105
        // and is 20 wide.
        return rectsIntersect(boxX, boxY, boxW, boxH, spriteA.posX + spriteA.getFrameBox(0), spriteA.posY + spriteA.getFrameBox(1), spriteA.getFrameBox(2) - spriteA.getFrameBox(0), spriteA.getFrameBox(3) - spriteA.getFrameBox(1));
    }

    /**
     * The animation's own rectangle is tested against the sprite's alternate frame box through
     * rectHitsSprite.
     */
    private boolean isHitBySprite(Sprite sprite, Animation anim) {
        return rectHitsSprite(anim.getX(), anim.getY(), anim.getWidth(), anim.getHeight(), sprite);
    }

    /**
     * Asymmetric: a is measured with getFrameBox and b with getAltFrameBox, so swapping the
     * arguments can change the result.
     */
    private boolean spritesOverlap(Sprite a, Sprite b) {
        return rectsIntersect(a.posX + a.getFrameBox(0), a.posY + a.getFrameBox(1), a.getFrameBox(2) - a.getFrameBox(0), a.getFrameBox(3) - a.getFrameBox(1), b.posX + b.getAltFrameBox(0), b.posY + b.getAltFrameBox(1), b.getAltFrameBox(2) - b.getAltFrameBox(0), b.getAltFrameBox(3) - b.getAltFrameBox(1));
    }

    /**
     * Both sprites use their alternate frame boxes, so unlike spritesOverlap the order of the
     * arguments makes no difference.
     */
    private boolean spriteBoxesOverlap(Sprite a, Sprite b) {
        return rectsIntersect(a.posX + a.getAltFrameBox(0), a.posY + a.getAltFrameBox(1), a.getAltFrameBox(2) - a.getAltFrameBox(0), a.getAltFrameBox(3) - a.getAltFrameBox(1), b.posX + b.getAltFrameBox(0), b.posY + b.getAltFrameBox(1), b.getAltFrameBox(2) - b.getAltFrameBox(0), b.getAltFrameBox(3) - b.getAltFrameBox(1));
    }

    /**
     * The alternate frame box is read as left, top, right and bottom relative to posX and posY,
     * the same way as the frame box.
     */
    private boolean rectHitsSprite(int x, int y, int w, int h, Sprite sprite) {
        return rectsIntersect(x, y, w, h, sprite.posX + sprite.getAltFrameBox(0), sprite.posY + sprite.getAltFrameBox(1), sprite.getAltFrameBox(2) - sprite.getAltFrameBox(0), sprite.getAltFrameBox(3) - sprite.getAltFrameBox(1));
    }

    /**
     * The comparisons are strict, so rectangles that only share an edge do not intersect: x1 0
     * with width 10 against x2 10 gives false.
     */
    private static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (x1 < x2 + w2 && x1 + w1 > x2 && y1 + h1 > y2 && y1 < y2 + h2) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing while player.state is 33, while heroSprite.onGround is set, or while
     * hurtBlinking is set. This call sets both onGround and hurtBlinking, so repeated hits return
     * early while either flag stays set. Each hit that gets through costs exactly one life.
     */
    private void handleHit() {
        if (player.state == 33) {
            return;
        }
        if (heroSprite.onGround) {
            return;
        }
        if (hurtBlinking) {
            return;
        }
        // The hurt pose is action 7 on altActor and action 5 on heroSprite. Setting delay to 0
        // restarts the hurt animation.
        if (useAltActor) {
            altActor.delay = 0;
            altActor.setAction(7);
        } else {
            heroSprite.delay = 0;
            heroSprite.setAction(5);
        }
        // heroSprite.onGround also serves as the hit-immunity flag. paintGame clears it together
        // with hurtBlinking once heroSprite.delay passes 25.
        heroSprite.onGround = true;
        hurtBlinking = true;
        // Setting animFrame to 0 restarts the shown and hidden blink cycle in paintGame.
        animFrame = 0;
        player.lives--;
        // On the last life the primary hero pose is restored before the death action. With no bonus
        // and a level other than 1, the current state is kept in stateBeforeRevive and the game
        // moves to state 68. chargeTime 68 makes onPaymentResult use dieStore. On level 1 the
        // player state becomes 1. When bonusCount is nonzero the game ends with state 33, exit code
        // 3, and progress is saved.
        if (player.lives <= 0) {
            setUseAltActor(false);
            heroSprite.setAction(7);
            if (bonusCount == 0) {
                if (level != 1) {
                    stateBeforeRevive = state;
                    messageLines = wrapText(reviveText, 305, smallFont, '|');
                    confirmed = false;
                    chargeTime = 68;
                    state = 68;
                    return;
                }
                player.state = 1;
                return;
            }
            player.state = 33;
            savedLives = 3;
            saveProgress();
        }
    }

    /**
     * Copies the hero's facing to altActor and resets its delay. The jump height is 70 while
     * altActor is in use and 96 otherwise.
     */
    private void setUseAltActor(boolean useAltActor) {
        this.useAltActor = useAltActor;
        altActor.delay = 0;
        altActor.flipped = heroSprite.flipped;
        if (this.useAltActor) {
            player.maxJumpHeight = 70;
            return;
        }
        player.maxJumpHeight = 96;
    }

    private static boolean isEmulatorEnvironment() {
        boolean found = false;
        try {
            if (Class.forName(new String(new byte[]{106, 97, 118, 97, 46, 97, 112, 112, 108, 101, 116, 46, 65, 112, 112, 108, 101, 116})) != null) {
                found = true;
            }
        } catch (ClassNotFoundException e) {
        }
        try {
            if (!found && Class.forName(new String(new byte[]{101, 109, 117, 108, 97, 116, 111, 114, 46, 69, 109, 117, 108, 97, 116, 111, 114})) != null) {
                found = true;
            }
        } catch (ClassNotFoundException e) {
        }
        if (!found && Runtime.getRuntime().totalMemory() == 8000000L) {
            found = true;
        }
        return found;
    }

    public GameCanvas() {
        this.pauseMenu = new String[]{"继续游戏", "游戏帮助", "回主菜单"};
        this.helpText = "帮助\n左软键：调出菜单/确定\n右软键：返回\n方向键上或2键：向上跳跃\n方向键左或4键：向左移动\n方向键右或6键：向右移动\n确定键/5键：攻击/确定\n长按确定键/5键：蓄力攻击\n1键：向左跳跃\n3键：向右跳跃\n游戏中收集100枚金币会获得一条生命";
        this.smallFont = Font.getFont(0, 0, 8);
        this.textFont = this.smallFont;
        this.logoCount = 1;
        this.hasMoreGames = false;
        this.mode = 0;
        this.hurtBlinking = false;
        this.useAltActor = false;
        this.bossActive = false;
        this.jumping = false;
        this.bossScreenX = 0;
        this.bossScreenY = 0;
        this.cameraDrift = 0;
        this.pickupStruck = false;
        this.pickupBreakTicks = 0;
        this.restoreDropChance = 15;
        this.heartDropChance = 10;
        this.bossTimer = 0;
        this.bonusCount = 0;
        this.stateBeforeRevive = 0;
        this.dead = false;
        this.confirmed = false;
        this.chargeTime = 0;
        this.running = true;
        this.canDrawBackground = false;
        this.sleepTime = 0L;
        this.saveEmptyShown = false;
        this.hintShown = false;
        this.animTimer = 0;
        this.clearFlag = false;
        this.heroGroundOffset = 4;
        // Works out to -12 with heroGroundOffset 4. Change heroGroundOffset before this line, not
        // after.
        this.edgeOffset = -8 - this.heroGroundOffset;
        this.canWalkLeft = true;
        this.canWalkRight = true;
        this.touchedSlope = false;
        this.chargedShotPending = false;
        this.chargeFrames = 0;
        this.cameraY = 0;
        this.enemyRanges = new int[]{100, 30, 50, 10, 50};
        this.throwerRanges = new int[]{100};
        this.enemyChargeDistance = 0;
        this.enemyChargeCovered = 0;
        this.shotSlideSpeed = 6;
        this.patrolLength = 220;
        this.retreatSpeed = 5;
        this.dashSpeed = 3;
        this.rightStrikeOffsetX = 0;
        this.rightStrikeOffsetY = 0;
        this.leftStrikeDone = false;
        this.rightStrikeDone = false;
        this.hitFlashY = 0;
        this.flashActive = false;
        this.hitFlashFrames = 0;
        this.bossLives = 0;
        this.bossDefeated = false;
        this.heroMapX = 0;
        this.enemyMapX = 0;
        this.enemyMapY = 0;
        this.idleTicks = 0;
        this.bossAlive = false;
        this.passCount = 0;
        this.passLimit = 0;
        this.shotsOutFrames = 0;
        this.roundCount = 0;
        this.loadStep = 0;
        this.ticksPerFrame = 2;
        this.frameW = 27;
        this.frameH = 25;
        this.hudPanelImage = null;
        this.lifeIcon = null;
        this.cloudImage = null;
        this.breakImage = null;
        this.bossImg1 = null;
        this.bossImg2 = null;
        this.blockImage = null;
        this.shaking = false;
        this.digitImage = null;
        this.coinIcon = null;
        this.timesSignImage = null;
        this.moneyNumImage = null;
        this.keyCount = 0;
        this.choice = 0;
        this.onPlatform = false;
        this.groundOffset = 4;
        this.platformOffset = 8 + this.groundOffset;
        this.introPending = true;
        this.recordName = "jilu";
        this.animFrame = 0;
        this.frameDelay = 40;
        this.frameElapsed = 0;
        this.hasLoaded = false;
        this.finished = false;
        this.flagN = false;
        this.clearScreen = true;
        this.coinTargets = new int[]{15, 27, 22, 20, 27, 22, 12, 17, 17, 20, 25, 21, 14, 30, 32, 21};
        this.carryTicks = 0;
        this.pauseReturnScreen = 0;
        loadProgress();
        try {
            short base = (resourceStream = new DataInputStream(this.getClass().getResourceAsStream("/resource0.pak"))).readShort();

            short count;
            resourceNames = new String[(count = resourceStream.readShort())];
            resourceOffsets = new long[count];
            resourceSizes = new int[count];
            for (int index = 0; index < count; ++index) {
                resourceNames[index] = resourceStream.readUTF();
                resourceOffsets[index] = resourceStream.readLong() + base;
                resourceSizes[index] = resourceStream.readInt();
            }
            resourceStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.config = new AppConfig("/qy", "N73");
        if (this.config.getStatus() != 0 || !isEmulatorEnvironment()) {
            this.totalCoins = this.config.getTotalCoins();
            this.coinsPerLevel = this.config.getCoinsPerLevel();
            this.infoText = this.config.getInfoText();
            this.hasMoreGames = this.config.hasMoreCards();
            this.accessUrl = this.config.getAccessUrl();
            this.isActivated = this.config.isActivated();
            this.infoText = this.config.getInfoText();
            this.logoCount = this.config.getEffectCount();
            this.isTrial = this.config.isTrial();

            activationText = this.config.getString(0);
            reviveText = this.config.getString(1);
            raceModeText = this.config.getString(2);
            activationText = replaceToken(activationText, "%T", new StringBuffer().append("").append(this.totalCoins / this.coinsPerLevel).toString());
            activationText = replaceToken(activationText, "%Y", new StringBuffer().append("").append(this.coinsPerLevel).toString());
            activationText = replaceToken(activationText, "%M", new StringBuffer().append("").append(this.totalCoins).toString());
            reviveText = replaceToken(reviveText, "%T", new StringBuffer().append("").append(this.totalCoins / this.coinsPerLevel).toString());
            reviveText = replaceToken(reviveText, "%Y", new StringBuffer().append("").append(this.coinsPerLevel).toString());
            reviveText = replaceToken(reviveText, "%Y", new StringBuffer().append("").append(this.coinsPerLevel).toString());
            reviveText = replaceToken(reviveText, "%M", new StringBuffer().append("").append(this.totalCoins).toString());
            this.gameJsStore = new LicenseChecker("game_js", (byte) 1);
            this.gameJsStore.load();
            this.saveData = new LicenseChecker("game_start", (byte) (this.totalCoins / this.coinsPerLevel));
            this.saveData.load();
            this.dieStore = new LicenseChecker("game_die", (byte) 1);
            this.dieStore.load();
            this.setFullScreenMode(true);
            // With logoCount 0, the first run clears introPending, saves, and shows scene 44.
            // Later runs go straight to state 79. Any other logoCount shows scene 0.
            if (this.logoCount == 0) {
                if (this.introPending) {
                    this.introPending = false;
                    saveProgress();
                    loadScene(44);
                    this.state = 44;
                } else {
                    this.state = 79;
                }
            } else {
                loadScene(0);
                this.state = 0;
            }
            new Thread(this).start();
        }
    }

    /**
     * Text is clipped above a bottom strip one textFont height plus 5 pixels tall. Lines are
     * centred at x=160 (HCENTER|TOP), spaced font height plus 2, and shifted down by textScrollY.
     * The full 320x240 clip is restored afterwards.
     */
    private void drawMessageLines(Graphics graphics, int offsetX, int offsetY, String[] items) {
        graphics.setColor(-1);
        graphics.setClip(0, 0, 320, 240 - this.textFont.getHeight() - 5);
        for (int index = 0; index < items.length; ++index) {
            graphics.drawString(items[index], 160, 5 + textScrollY + index * (this.textFont.getHeight() + 2), 17);
        }
        graphics.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
    }

    private static boolean isSameValue(int a, int b) {
        if (a == b) {
            return true;
        }
        return false;
    }

    /**
     * Splits at each separator, or before the character that would push the line past 305 pixels.
     * A separator at pos yields an empty line. A separator at the very end adds no trailing empty
     * line, and empty text yields an empty array. As side effects, textScrollY resets to 0 and
     * lineCount becomes the number of loop passes plus 5. For example, "ab|cd" gives {"ab","cd"}
     * and lineCount 7.
     */
    private static String[] wrapText(String text, int maxWidth, Font font, char separator) {
        Vector lines = new Vector();
        int pos = 0;
        int length = text.length();
        lineCount = 0;
        textScrollY = 0;
        while (pos < length) {
            ++lineCount;
            if (text.charAt(pos) == separator) {
                lines.addElement("");
                ++pos;
                continue;
            }
            int found = 0;
            for (int len = 1; pos + len < length; ++len) {
                if (text.charAt(pos + len) == separator) {
                    lines.addElement(text.substring(pos, pos + len));
                    pos += len + 1;
                    found = 1;
                    break;
                }
                if (font.charsWidth(text.toCharArray(), pos, len + 1) > maxWidth) {
                    lines.addElement(text.substring(pos, pos + len));
                    pos += len;
                    found = 1;
                    break;
                }
            }
            if (found == 0) {
                lines.addElement(text.substring(pos));
                break;
            }
        }
        lineCount += 5;
        String[] result = new String[lines.size()];
        for (int index = 0; index < result.length; ++index) {
            result[index] = (String) lines.elementAt(index);
        }
        return result;
    }
    private int stateOne;
    private LevelMap board;
    private boolean needsRedraw;
    private Enemy[] monsters;
    private long lastTime;
    private int frameMillis = 45;
    private boolean[] keyPressed = new boolean[10];
    //陷阱
    private Pickup[] pickups;
    private int playPhase = 0;
    private int stateTwo;
    private Sprite boss;
    private long lastFrameTime;
    private int timerValue;
    private int levelTimer = 0;
    private int menuSelection = 0;
    private int savedCoins;

	public final void run() {
		// The loop keeps going only while running is true; clearing it ends the thread after the
		// current frame.
		while (running) {
			lastFrameTime = System.currentTimeMillis();
			if (!confirmed) {
				switch (state) {
				case 65:
				case 68:
				case 69:
				    needsRedraw = true;
					confirmed = true;
					if (state == 65) {
						if (dead) {
		                    dialog = new Dialog(Game.midlet, this, "456", "075" , null, null, 4, "冒险岛-新2013版", "尚未激活游戏，请先激活游戏。激活正版游戏，终生享受服务。", "010-00000000");	
						} else {
		                    dialog = new Dialog(Game.midlet, this, "456", "075" , null, null, 4, "冒险岛-新2013版", "激活正版游戏，终生享受服务。", "010-00000000");				
						}
					} else if (state == 68) {
		                dialog = new Dialog(Game.midlet, this, "456", "075" , null, null, 2, "死亡复活", "半途而废岂是英雄所为，原地复活再续勇者征途。", "010-00000000");
					} else {
		                dialog = new Dialog(Game.midlet, this, "456", "075" , null, null, 2, "竞速模式", "新模式，新玩法，体验极速前进的快感。", "010-00000000");
					}
		            dialog.attach(this);
					Display.getDisplay(Game.midlet).setCurrent(dialog);
					break;
				default:
				}
			}
			updateState();
			repaint();
			serviceRepaints();
            lastTime = System.currentTimeMillis();
            // sleep for whatever is left of the frame time
			sleepTime = frameMillis - (lastTime - lastFrameTime);
			// With frameMillis at 45 and a 30 ms frame, the sleep is 15 ms; a frame of 45 ms or
			// more skips the sleep, so Thread.sleep never gets a negative value, which it rejects.
			if ((lastTime - lastFrameTime) < frameMillis) {
				try {
                    Thread.sleep(sleepTime);
				} catch (Exception ex) {}
			}
		}
	}

	private synchronized void updateState() {
		switch (state) {
		case 2:
			if (keyPressed[1]) {
				menuSelection--;
				if (menuSelection < 0) {
					menuSelection = pauseMenu.length - 1;
				}
			} else if (keyPressed[2]) {
				menuSelection++;
				if (menuSelection >= pauseMenu.length) {
					menuSelection = 0;
				}
			} else if (keyPressed[5] || keyPressed[6]) {
				// Item 0 resumes play in state 5 or 15 by choice; item 1 opens help with
				// helpReturnScreen 2 so leaving help comes back here.
				if (menuSelection == 0) {
					releaseScene(2);
					if (choice == 0) {
                        state = 5;
                    } else {
                        state = 15;
					}
				} else if (menuSelection == 1) {
					messageLines = wrapText(helpText, 305, smallFont, '\n');
					state = 4;
					helpReturnScreen = 2;
				} else if (menuSelection == 2) {
					state = 57;
					menuSelection = 0;
				}
			} else if (keyPressed[7]) { 
				releaseScene(2);
				if (choice == 0) {
                    state = 5;
                } else {
                    state = 15;
				}
			}
			clearKeys();
			return;
		case 4:
			if (keyPressed[7]) { 
				// helpReturnScreen records who opened help: 1 returns to the main screen, anything
				// else to the pause menu.
				if (helpReturnScreen == 1) {
					state = 1;
				} else {
	                state = 2;
				}
			}
			clearKeys();
			return;
		case 1:
			// While saveEmptyShown is set this screen ignores input and does not clear keys, so
			// presses stay latched.
			if (!saveEmptyShown) {
                if (menuSelection == 1) {
                    menuSelection = 0;
				}
				if (keyPressed[3]) {
					menuSelection--;
					if (menuSelection == 1) {
						menuSelection = 0;
					}
					if (menuSelection < 0) {
						menuSelection = cdImages.length - 1;
					}
				} else if (keyPressed[4]) {
					menuSelection++;
					if (menuSelection == 1) {
						menuSelection = 2;
					}
					if (menuSelection >= cdImages.length) {
						menuSelection = 0;
					}
				} else if (keyPressed[5] || keyPressed[6]) {
					if (menuSelection == 5) {
                        try {
                            Game.midlet.platformRequest(accessUrl);
                        } catch (Exception ex) {}
					} else if (menuSelection == 0) {
    					if (!isTrial && !saveData.isPurchased() && (!isActivated || isActivated && mode > 300)) {
                            confirmed = false;
		 					messageLines = wrapText(activationText, 305, smallFont, '|');
		 					chargeTime = 65;
		 					state = 65;
		 				} else {
							state = 188;
							resumedSave = false;
		 				}
					} else if (menuSelection == 2) {
						messageLines = wrapText(helpText, 305, smallFont, '\n');
						state = 4;
						helpReturnScreen = 1;
					} else if (menuSelection == 3) {
						messageLines = wrapText(infoText, 305, smallFont, '\n');
						state = 6;
						helpReturnScreen = 1;
					} else if (menuSelection == 4) {
						state = 56;
					} else if (menuSelection == 1) { 
						if (normalSaveLevel != 0) { 
							resumedSave = true;
							loadProgress();
		 					level = normalSaveLevel;
		 					startTransition(1, 5);
		 					resumedSave = true;
						} else {
	 						saveEmptyShown = true;
						}
					}
				}
				clearKeys();
			}
			return;
		case 6:
			if (keyPressed[7]) { 
				state = 1;
			}
			clearKeys();
			return;
		case 5:
			// Returning to the menu is refused during the opening countdown, while playPhase
			// is still 0.
			if (keyPressed[6] && playPhase != 0) { 
                board.backgroundImage = null;
				loadScene(2);
                state = 2;
				keyPressed[6] = false;
				levelTimer = 0;
				clearKeys();
				return;
			}
			if ((player.state == 1) || (playPhase == 30)) { 
				animTimer++;
				if (animTimer > 30) {
					animTimer = 0;
					startTransition(5, 1);
					clearKeys();
				}
			}
			// playPhase 0 is a 20 frame countdown, about 900 ms at 45 ms per frame, before
			// play switches to 10.
			if (playPhase == 0) { 
				levelTimer++;
				if (levelTimer == 20) {
					playPhase = 10;
					levelTimer = 0;
				}
			} else if (playPhase != 10 && playPhase != 30 && playPhase != 20) {
				if (playPhase == 20) {
					if (level % 4 != 0) {
						finished = true;
						player.move(4, 0);
					}
					animTimer++;
					if (animTimer > 30) {
						animTimer = 0;
						playPhase = 0;
						advanceStage();
						loadLevel();
						clearKeys();
					}
				}
			} else {
				// playPhase 30 ends the run: the transition fires once animTimer, counted
				// above, passes 15.
				if (playPhase == 30) { 
					finished = true;
					if (animTimer > 15) { 
						animTimer = 0;
						startTransition(5, 1);
						clearKeys();
					}
				} else if (playPhase == 20) { 
					if (level % 4 != 0) {
						finished = true;
						player.move(4, 0);
					}
					animTimer++;
					if (animTimer > 30) {
						animTimer = 0;
						playPhase = 0;
						savedCoins = board.tileMap.coins;
						advanceStage();
						loadLevel();
						state = 5;
						board.tileMap.coins = savedCoins;
					}
				}
				levelTimer++;
				if (levelTimer == 1000) {
					levelTimer = 0;
				}
				if (player.state != 1) {  
					if ((playPhase == 30) || (playPhase == 20)) {
                        if (player.onGround) {  
							updateGame();
						}
					} else {
						updateGame();
					}

					// On level 16, ready pickups inside x -16..320 become shown and stop
					// moving; those outside are marked not shown.
					if (level == 16) {
						for (int a = 0; a < pickups.length; a++) {
							if (pickups[a].getX() > -16 && pickups[a].getX() < 320) {
								Pickup pickup = pickups[a];
								if (pickup.jumping) {
									pickup.moving = false;
									pickup.shown = true;
								}
							} else {
								pickups[a].shown = false;
							}
						}
						for (int a = 0; a < pickups.length; a++) {
							if (!pickups[a].moving && pickups[a].kind != 0) {
								Rect playerBounds = player.bounds;
								Rect pickupBounds = pickups[a].bounds;
								// overlap test between the player and the pickup
								if (playerBounds.x <= pickupBounds.x + pickupBounds.width
										&& playerBounds.x + playerBounds.width >= pickupBounds.x
										&& playerBounds.y <= pickupBounds.y + pickupBounds.height
										&& playerBounds.y + playerBounds.height >= pickupBounds.y) {
									if (pickups[a].kind == 0) {
										player.coins++;
										if (player.coins % 30 == 0) {
											player.lives++;
										}
									} else {
										player.energy += pickups[a].variant;
                                        if (player.energy > 9) {
											player.energy = 9;
										}
									}
									pickups[a].reset();
								}
							}
						}
					}

					for (int a = 0; a < monsters.length; a++) {
						if (monsters[a].dead
								|| monsters[a].getX() + monsters[a].getWidth() <= -50
								|| monsters[a].getX() >= 370
								|| monsters[a].getY() > CANVAS_HEIGHT) {
							monsters[a].active = false;
						} else {
                            monsters[a].active = true;
						}
					}

					if (playPhase == 10) {
						updateBossesAndMonsters();
					}
				} else {
					if (playPhase != 30) {
						finished = true;
						updateGame();
					}
				}
				player.step();
			}
			// Each 100 map coins turn into one bonus, at most one per frame: 130 becomes 30 with
			// one bonus added, and 100 becomes 0.
			if (board.tileMap.coins >= 100) {
				board.tileMap.coins -= 100;
				bonusCount++;
			}
			if (board.tileMap.getY() < -144) {
				board.tileMap.bounds.y = -144;
			}
			return;
		case 15:
			if (keyPressed[6] && playPhase != 0) { 
				board.backgroundImage = null;
				loadScene(2);
				state = 2;
				keyPressed[6] = false;
				levelTimer = 0;
				clearKeys();
				return;
			}
			if (player.state == 1) {
				animTimer++;
				if (animTimer > 50) {
					animTimer = 0;
					startTransition(5, 1);
					clearKeys();
				}
			}
			if (playPhase == 0) { 
				levelTimer++;
				if (levelTimer == 20) {
					playPhase = 10;
	 				levelTimer = 0;
				}
			} else if (playPhase != 10 && playPhase != 30 && playPhase != 20) {
				if (playPhase == 20) {
					player.move(4, 0);
					animTimer++;
					if (animTimer > 30) {
						animTimer = 0;
						playPhase = 0;
						savedCoins = board.tileMap.coins;
						advanceStage();
						enterLevel();
						state = 5;
						board.tileMap.coins = savedCoins;
					}
				} else if (playPhase == 30) {
					player.move(4, 0);
					if (animTimer > 30) { 
						animTimer = 0;
						startTransition(5, 1);
						clearKeys();
					}
				}
			} else {
				levelTimer++;
				if (levelTimer == 1000) {
					levelTimer = 0;
				}
				if (playPhase == 20) {
					player.move(4, 0);
					animTimer++;
					if (animTimer > 30) {
						board.tileMap.coins = 0; 
						animTimer = 0;
						playPhase = 0;
						level++;
						enterLevel();
						state = 15;
						clearKeys();
					}
				}
				if (playPhase == 30) {
					player.move(4, 0);
					animTimer++;
					if (animTimer > 30) {
						animTimer = 0;
						startTransition(5, 1);
						clearKeys();
					}
				}
				if (player.state != 1) { 
					if ((playPhase == 30) || (playPhase == 20)) {
                        if (player.onGround) {
							updatePlayer();
						}
					} else {
						updatePlayer();
					}
				} else {
					// The same bottom limit used for enemies.
					if (player.getY() < CANVAS_HEIGHT) {
						player.move(4, 0);
					}
					if (player.onGround) {
						updatePlayer();
					}
				}
				player.step();
			}
			if (board.tileMap.getY() < -144) {
				board.tileMap.bounds.y = -144;
			}
			return;
			case 102:
				return;
			case 101:
				state = 100;
				return;
		}
	}

	private void advanceStage() {
		level++;
	}
    
    private void scrollBackward(int step) {
		int speed;
		if (cameraDrift > 0) { 
			cameraDrift -= 4;
			player.move(-(4), 0);
		} else if (bossActive && player.getX() > 0) { 
			player.move(-(4), 0);
		} else if (!bossActive && board.tileMap.getX() < 0) {
			speed = 4;
			scrollWorld(speed, 0);
			if (board.checkCollision(player, 1, 10, 1, 12, 30)) {
				scrollWorld(-(speed), 0);
            }
			if (board.checkCollision(player, 2, 10, 1, 12, 30)) {
				if (!player.onGround) {
					if (player.getY() <= 60) {
						scrollWorld(0, speed);
					} else {
                        player.move(0, -(4));
                    }
				} else {
	                player.move(0, -(4));
                }
                player.onSlope = true;
				player.onGround = true;
			} else {
				player.onSlope = false;
            }
			if (board.checkCollision(player, 3, 10, 1, 12, 30)) {
			    if (!board.checkCollision(player, 1, 2, 30, 12, 9)) {
    				if (!player.onGround) {
	    				if (board.tileMap.getY() > -144) {
		    				scrollWorld(0, -(speed));
			    		} else {
                            player.move(0, 4);
                        }
                    } else {
    		        	player.move(0, 4);
                    }
		    		player.onSlope = true;
                    player.onGround = true;
				} else {
	   			    player.onSlope = false;
                }            	
            }	
			if (board.checkCollision(player, 3, 10, 17, 12, 30)) {
				touchedSlope = true;
			}
		} else if (player.getX() > 0) {
            player.move(-(4), 0);
        }
	}

	private void scrollForward(int step) {
		int speed = 4;

		if (bossActive && (player.getX() < 144 || cameraDrift != 0 && player.getX() < 294)) {  
	        player.move(4, 0);
        } else if (bossActive && level == 16 || bossActive && cameraDrift != 0) { 
			if (level == 16 && player.getX() < 294) {
	            player.move(4, 0);
			}
        } else if (player.getX() < 144) { 
        	player.move(4, 0);
			if (board.checkCollision(player, 3, 10, 1, 12, 30)) {
				touchedSlope = true;
				if (!player.onGround) {
					if (player.getY() <= 60) {
						scrollWorld(0, speed);
					} else {
                        player.move(0, -(4));
                    }
    			} else {
                	player.move(0, -(4));
                }
                player.onSlope = true;
        		player.onGround = true;
			} else {
			   	player.onSlope = false;
    		}            	
			if (board.checkCollision(player, 2, 10, 1, 12, 30)) {
 		    	if (!board.checkCollision(player, 1, 18, 30, 12, 9)) {
           			touchedSlope = true;
	    			if (!player.onGround) {
		    			if (board.tileMap.getY() > -144) {
			    			scrollWorld(0, -(speed));
				    	} else {
                            player.move(0, 4);
                        }
                    } else {
                		player.move(0, 4);
                    }
					player.onSlope = true;
                    player.onGround = true;
    			} else {
    				player.onSlope = false;
                }            	
            }
			if (board.checkCollision(player, 2, 10, 17, 12, 30)) {
				touchedSlope = true;
			}
        } else if (board.tileMap.getX() > -(board.tileMap.getWidth()) + 160 + cameraDrift + 10) {
	    	if (board.tileMap.getX() > -(board.tileMap.getWidth()) + 320) {
                scrollWorld(-(speed), 0);
				if (board.checkCollision(player, 1, 10, 1, 12, 30)) {
                    scrollWorld(speed, 0);
				}
            } else {
	        	cameraDrift += 4;
    	        player.move(4, 0);
            }
            if (board.checkCollision(player, 3, 10, 1, 12, 30)) {
				touchedSlope = true;
				if (!player.onGround) {
					if (player.getY() <= 60) {
						scrollWorld(0, speed);
					} else {
                        player.move(0, -(4));
                    }
    			} else {
                	player.move(0, -(4));
                }
                player.onSlope = true;
        		player.onGround = true;
			} else {
			   	player.onSlope = false;
    		}            	
			if (board.checkCollision(player, 2, 10, 1, 12, 30)) {
 		    	if (!board.checkCollision(player, 1, 18, 30, 12, 9)) {
           			touchedSlope = true;
	    			if (!player.onGround) {
		    			if (board.tileMap.getY() > -144) {
			    			scrollWorld(0, -(speed));
				    	} else {
                            player.move(0, 4);
                        }
                    } else {
                		player.move(0, 4);
                    }
					player.onSlope = true;
                    player.onGround = true;
    			} else {
    				player.onSlope = false;
                }            	
            }
			if (board.checkCollision(player, 2, 10, 17, 12, 30)) {
				touchedSlope = true;
			}
        } else if (level % 4 != 0 || !bossActive && pickupStruck && level != 16) { 
			cameraDrift = 0;
			playPhase = 20;
			player.move(4, 0);
		}

		// boss levels switch to boss mode near the end of the map
		if (level == 8 || level == 12 || level == 4 || level == 16) { 
			if (level == 4) {
				if (!bossActive) {
			        if ((Math.abs(board.tileMap.getX()) > boss.mapX - 320 - 35)) {
                        bossActive = true;
                    }
        		}
			} else if (level == 12) {
    			if ((cameraDrift == speed) && !bossActive) {
		        	if ((Math.abs(board.tileMap.getX()) > boss.mapX - 320)) {
                        bossActive = true;
       				}
        		}
   			} else if (level != 16) {  
				if (!bossActive) {
		    		if ((Math.abs(board.tileMap.getX()) > boss.mapX - 320)) {
       					bossActive = true;
                    }
               	}
			}
		}
	}
    private Image axe2Image;
    private Animation chargedAxe;
    private boolean[] shotInFlight;
    private Sprite[] bossShots;
    private Sprite bossShield;
    private Sprite altActor;
    private Sprite heroSprite;
    private Sprite[] monsterSprites;
    
    private void updateGame() {
        int deltaY;
        
        if (player.onSlope || player.jumping) {
            // no gravity while suspended or jumping
        } else if (touchedSlope || board.tileMap.getY() <= CANVAS_HEIGHT - board.levelHeight) {
            player.move(0, 8);
            player.onGround = false;

            if (level <= 4) {
                while (board.checkCollision(player, 4, 10, 30 + edgeOffset, 12, 1)) {
                    player.move(0, -4);
                    player.onGround = true;
                }
            }

            while (board.checkCollision(player, 1, 10, 30, 12, 1)) {
                player.move(0, -4);
                player.onGround = true;
            }
        } else {
            // Falling: scroll world instead of moving player alone
            scrollWorld(0, -8);
            player.onGround = false;

            if (level <= 4) {
                while (board.checkCollision(player, 4, 10, 30 + edgeOffset, 12, 1)) {
                    scrollWorld(0, 4);
                    player.onGround = true;
                }
            }

            while (board.checkCollision(player, 1, 10, 30, 12, 1)) {
                scrollWorld(0, 4);
                player.onGround = true;
            }

            // deltaY is the distance from the current offset back to the limit. With levelHeight
            // 400 the limit is -160, so an offset of -164 gives a deltaY of 4. This keeps
            // scrolling from carrying the map past its limit.
            deltaY = CANVAS_HEIGHT - board.levelHeight - board.tileMap.getY();
            if (board.tileMap.getY() < CANVAS_HEIGHT - board.levelHeight) {
                scrollWorld(0, deltaY);
            }
        }
        
        touchedSlope = false;
        
        // The player has dropped below y 240. State 33 and playPhase 20 or 30 keep this from firing
        // again. With bonusCount 0, the current state is kept in stateBeforeRevive before the
        // message state 68 takes over. On level 1 only player.state is set to 1.
        if (player.state != 33 && player.getY() > CANVAS_HEIGHT && playPhase != 20 && playPhase != 30) {
            player.velocityY = 0;
            if (bonusCount == 0) {
                if (level != 1) {
                    stateBeforeRevive = state;
                    messageLines = wrapText(reviveText, 305, smallFont, '|');
                    confirmed = false;
                    chargeTime = 68;
                    state = 68;
                } else {
                    player.state = 1;
                }
            } else {
                player.state = 33;
                savedLives = 3;
                saveProgress();
            }
        }

        canWalkLeft = true;
        canWalkRight = true;

        // === CONTINUED MOVEMENT (no input) ===
        if (!finished && player.state != 33 && player.state != 1 && carryLeft) {
            if (!useAltActor && heroSprite.action == 3
                    || useAltActor && altActor.action == 3) {
                // blocked while in action 3
            } else {
                player.facingLeft = true;
                if (useAltActor) {
                    altActor.setFlipped(true);
                    if (altActor.action != 1) {
                        altActor.setAction(1);
                    }
                } else {
                    heroSprite.setFlipped(true);
                    if (heroSprite.action != 1) {
                        heroSprite.setAction(1);
                    }
                }
                carryTicks++;
                if (carryTicks > 22) {
                    carryTicks = 0;
                    carryLeft = false;
                }
                if (carryTicks > 1 && player.onGround) {
                    carryTicks = 0;
                    carryLeft = false;
                } else {
                    scrollBackward(4);
                    canWalkLeft = false;
                }
            }
        }
        if (!finished && player.state != 33 && player.state != 1 && carryRight) {
            if (!useAltActor && heroSprite.action == 3
                    || useAltActor && altActor.action == 3) {
                // blocked while in action 3
            } else {
                player.facingLeft = false;
                if (useAltActor) {
                    altActor.setFlipped(false);
                    if (altActor.action != 1) {
                        altActor.setAction(1);
                    }
                } else {
                    heroSprite.setFlipped(false);
                    if (heroSprite.action != 1) {
                        heroSprite.setAction(1);
                    }
                }
                carryTicks++;
                if (carryTicks > 22) {
                    carryTicks = 0;
                    carryRight = false;
                }
                if (carryTicks > 1 && player.onGround) {
                    carryTicks = 0;
                    carryRight = false;
                } else {
                    scrollForward(4);
                    canWalkRight = false;
                }
            }
        }

        // === WALK ===
        if (playPhase != 20 && playPhase != 30 && !finished) {
            if (canWalkLeft && !carryLeft && player.state != 33 && player.state != 1 && keyPressed[3]) {
                if (!useAltActor && heroSprite.action == 3
                        || useAltActor && altActor.action == 3) {
                    // blocked while in action 3
                } else {
                    // A direction key restarts the shared carryTicks and cancels the carry in
                    // the opposite direction. Carry and key then never push both ways.
                    carryTicks = 0;
                    carryRight = false;
                    if (useAltActor && altActor.action == 5) {
                        altActor.dying = true;
                        altActor.setAction(6);
                    } else if (!useAltActor && heroSprite.action == 4) {
                        heroSprite.dying = true;
                        heroSprite.setAction(10);
                    } else if (level != 16 || boss.aiState != 12 || !bossActive) {
                        player.facingLeft = true;
                        if (useAltActor) {
                            altActor.setFlipped(true);
                            if (altActor.action != 1) {
                                altActor.setAction(1);
                            }
                        } else {
                            heroSprite.setFlipped(true);
                            if (heroSprite.action != 1) {
                                heroSprite.setAction(1);
                            }
                        }
                        scrollBackward(4);
                    }
                }
            } else if (canWalkRight && !carryRight && player.state != 33 && player.state != 1 && keyPressed[4]) {
                if (!useAltActor && heroSprite.action == 3
                        || useAltActor && altActor.action == 3) {
                    // blocked while in action 3
                } else {
                    carryTicks = 0;
                    carryLeft = false;
                    if (useAltActor && altActor.action == 5) {
                        altActor.dying = true;
                        altActor.setAction(6);
                    } else if (!useAltActor && heroSprite.action == 4) {
                        heroSprite.dying = true;
                        heroSprite.setAction(10);
                    } else if (level != 16 || boss.aiState != 12 || !bossActive) {
                        player.facingLeft = false;
                        if (useAltActor) {
                            altActor.setFlipped(false);
                            if (altActor.action != 1) {
                                altActor.setAction(1);
                            }
                        } else {
                            heroSprite.setFlipped(false);
                            if (heroSprite.action != 1) {
                                heroSprite.setAction(1);
                            }
                        }
                        scrollForward(4);
                    }
                }
            }
        }

        // === JUMP ===
        if (!(level == 16 && boss.aiState == 12 && bossActive)) {
            if (!finished && player.state != 33 && player.state != 1 && keyPressed[1]) {
                keyPressed[1] = false;
                if (player.onGround && !player.jumping) {
                    if (useAltActor) {
                        if (altActor.action != 2) {
                            altActor.setAction(2);
                        }
                    } else {
                        heroSprite.setAction(2);
                    }
                    player.rising = true;
                    player.jumping = true;
                    player.onGround = false;
                    player.jumpProgress = 0;
                }
            }
        }

        // === JUMP UPDATE ===
        if (player.jumping) {
            if (player.rising && player.jumpProgress < player.maxJumpHeight) {

                // The player rises 8 per frame until jumpProgress reaches maxJumpHeight. At y 60 or
                // less the world scrolls down instead, which keeps the sprite out of the top 60
                // px. jumpProgress counts both kinds of step.
                if (player.getY() > 60) {
                    player.move(0, -8);
                    player.jumpProgress += 8;
                } else {
                    scrollWorld(0, 8);
                    player.jumpProgress += 8;
                }

            } else {
                player.rising = false;

                // At the scroll limit, jumpProgress is not lowered while falling, so only a
                // collision ends the jump.
                if (board.tileMap.getY() <= CANVAS_HEIGHT - board.levelHeight) {
                    player.move(0, 8);
                    if (level <= 4 && board.checkCollision(player, 4, 10, 30 + edgeOffset, 12, 1)) {
                        player.move(0, -8);
                        player.jumpProgress = 0;
                        player.jumping = false;
                        player.onGround = true;
                    }
                    if (board.checkCollision(player, 1, 10, 30, 12, 1)) {
                        player.move(0, -8);
                        player.jumpProgress = 0;
                        player.jumping = false;
                        player.onGround = true;
                    }

                } else {
                    scrollWorld(0, -8);
                    if (level <= 4 && board.checkCollision(player, 4, 10, 30 + edgeOffset, 12, 1)) {
                        scrollWorld(0, 8);
                        player.jumpProgress = 0;
                        player.jumping = false;
                    }
                    // A collision sets jumpProgress to 0, and the line below then makes it -8. The
                    // == 0 check does not fire, so onGround is left to the gravity step of the
                    // next frame.
                    if (board.checkCollision(player, 1, 10, 30, 12, 1)) {
                        scrollWorld(0, 8);
                        player.jumpProgress = 0;
                        player.jumping = false;
                    }
                    player.jumpProgress -= 8;
                }

                if (player.jumpProgress == 0) {
                    player.jumping = false;
                    player.onGround = true;
                }
            }
        }

        // === FIRE PROJECTILE ===
        if (chargedShotPending) {
            chargedShotPending = false;
            if (player.getAction() == 4) {
                if (chargedAxe.available) {
                    if (useAltActor) {
                        chargedAxe.spawn(player.getX(), player.getY() - 25 + 5);
                    } else {
                        chargedAxe.spawn(player.getX(), player.getY() - 25);
                    }
                    chargedAxe.mirrored = player.facingLeft;
                }
            } else if (player.getAction() == 11) {
                if (chargedAxe.available) {
                    if (useAltActor) {
                        chargedAxe.spawn(player.getX(), player.getY() - 25 + 5);
                    } else {
                        chargedAxe.spawn(player.getX(), player.getY() - 25);
                    }
                    chargedAxe.mirrored = player.facingLeft;
                }
            }
        }

        if (!chargedAxe.available) {
            if (chargedAxe.mirrored) {
                if (chargedAxe.riseSteps < 3) {
                    chargedAxe.riseSteps++;
                    chargedAxe.move(-chargedAxe.speedX, -chargedAxe.speedY);
                } else {
                    chargedAxe.move(-chargedAxe.speedX, ++chargedAxe.speedY / 3);
                }
            } else {
                if (chargedAxe.riseSteps < 3) {
                    chargedAxe.riseSteps++;
                    chargedAxe.move(chargedAxe.speedX, -chargedAxe.speedY);
                } else {
                    chargedAxe.move(chargedAxe.speedX, ++chargedAxe.speedY / 3);
                }
            }
            chargedAxe.update();
            if (board.hitsTile(chargedAxe, 4) || board.hitsTile(chargedAxe, 1) || chargedAxe.getX() < 0 || chargedAxe.getX() > 320) {
                chargedAxe.deactivate();
            }
            // monsters and monsterSprites are parallel arrays sharing index i. Type 17 is tested
            // against a fixed 46×46 box and has no death action here. For other types, aiState 5
            // marks a sprite already dying, and it takes no more hits.
            for (int i = 0; i < monsters.length; i++) {
                if (monsters[i].type == 17) {
                    if (chargedAxe.hitsEnemy(monsters[i], 0, 0, 46, 46) && !monsters[i].dead) {
                        chargedAxe.deactivate();
                        monsters[i].health--;
                        monsters[i].hitFlash = true;
                        if (monsters[i].health <= 0) {
                            monsters[i].kill();
                        }

                    }
                } else if (collidesWithSprite(monsterSprites[i], chargedAxe) && !monsters[i].dead) {
                    if (monsterSprites[i].aiState != 5) {
                        chargedAxe.deactivate();
                        monsterSprites[i].startEffect(chargedAxe.getX(), chargedAxe.getY());
                        monsters[i].health--;
                        monsters[i].health--;
                        if (monsters[i].health <= 0) {
                            switch (monsters[i].type) {
                                case 20:
                                    monsterSprites[i].setAiState(5);
                                    monsterSprites[i].setAction(4);
                                    break;
                                case 21:
                                    monsterSprites[i].setAiState(5);
                                    monsterSprites[i].setAction(16);
                                    break;
                                case 22:
                                    monsterSprites[i].setAiState(5);
                                    monsterSprites[i].setAction(4);
                                    break;
                                case 23:
                                    monsterSprites[i].setAiState(5);
                                    monsterSprites[i].setAction(21);
                                    break;
                            }
                        }

                        break;
                    }
                }
            }

            // The scan stops at the first inactive pickup unless pickupStruck is already true. This
            // relies on active entries coming first.
            for (int i = 0; i < pickups.length && (pickupStruck || pickups[i].active); i++) {
                if (chargedAxe.hitsPickup(pickups[i], 0, 0, pickups[i].getWidth(), pickups[i].getHeight()) && pickups[i].shown) {
                    pickupStruck = true;

                    break;
                }
            }

            // Boss hits apply only on levels 4, 8, 12 and 16. The charged shot calls
            // registerBossHit twice and a plain shot once.
            if (bossActive) {
                switch (level) {
                    case 4:
                        if (isHitBySprite(boss, chargedAxe) && !flashActive) {
                            chargedAxe.deactivate();
                            registerBossHit(chargedAxe.getX(), chargedAxe.getY());
                            registerBossHit(chargedAxe.getX(), chargedAxe.getY());
                        }
                        for (int i = 0; i < bossShots.length; i++) {
                            if (isHitBySprite(bossShots[i], chargedAxe)) {
                                chargedAxe.deactivate();
                                bossShots[i].startEffect(chargedAxe.getX(), chargedAxe.getY());
                                bossShots[i].setAiState(5);
                                shotInFlight[i] = false;
                                // Setting i to the length ends the loop, so one shot stops at the
                                // first bossShots it hits.
                                i = bossShots.length;
                            }
                        }
                        break;
                    case 8:
                        if (isHitBySprite(boss, chargedAxe) && !flashActive) {
                            chargedAxe.deactivate();
                            registerBossHit(chargedAxe.getX(), chargedAxe.getY());
                            registerBossHit(chargedAxe.getX(), chargedAxe.getY());
                        }
                        // bossShield shields boss while boss.invincible is true. Each charged hit
                        // takes 2 phase. At 0 or below, it unshields boss directly.
                        if (boss.invincible && collidesWithSprite(bossShield, chargedAxe)) {
                            chargedAxe.deactivate();
                            bossShield.startEffect(chargedAxe.getX(), chargedAxe.getY());
                            bossShield.onGround = true;
                            bossShield.phase -= 2;

                            if (bossShield.phase <= 0) {
                                boss.invincible = false;
                                boss.frozen = false;
                            }
                        }
                        break;
                    case 12:
                        if (isHitBySprite(boss, chargedAxe) && !flashActive) {
                            chargedAxe.deactivate();
                            registerBossHit(chargedAxe.getX(), chargedAxe.getY());
                            registerBossHit(chargedAxe.getX(), chargedAxe.getY());
                        }
                        break;
                    case 16:
                        if (collidesWithSprite(boss, chargedAxe) && !flashActive) {
                            chargedAxe.deactivate();
                            registerBossHit(chargedAxe.getX(), chargedAxe.getY());
                            registerBossHit(chargedAxe.getX(), chargedAxe.getY());
                        }
                        // The two level 16 targets are frameW×frameH rectangles at (leftStrikeX,
                        // leftStrikeY) and (rightStrikeX, rightStrikeY). A charged hit here sets
                        // the flags without checking whether the count reached 0.
                        if (boss.dying && rectsIntersect(chargedAxe.getX(), chargedAxe.getY(), chargedAxe.getWidth(), chargedAxe.getHeight(), leftStrikeX, leftStrikeY, frameW, frameH)) {
                            chargedAxe.deactivate();
                            boss.health--;
                            leftStrikeBroken = true;
                            leftStrikeHitFlash = false;
                            boss.hurt = false;
                        }
                        if (boss.invincible && rectsIntersect(chargedAxe.getX(), chargedAxe.getY(), chargedAxe.getWidth(), chargedAxe.getHeight(), rightStrikeX, rightStrikeY, frameW, frameH)) {
                            chargedAxe.deactivate();
                            boss.maxHealth--;
                            rightStrikeBroken = true;
                            rightStrikeHitFlash = false;
                            boss.dead = false;
                        }
                        break;
                }
            }
        }

        // === SHOOTING ===
        if (player.shooting) {

            if (player.facingLeft) {
                if (player.shotWindup) {
                    player.setAction(11);
                    player.shooting = false;
                    player.shotWindup = false;
                } else {
                    player.setAction(10);
                    player.shotWindup = true;
                }
            } else {
                if (player.shotWindup) {
                    player.setAction(4);
                    player.shooting = false;
                    player.shotWindup = false;
                } else {
                    player.setAction(3);
                    player.shotWindup = true;
                }
            }

            // One plain shot comes from the first free slot in axes, and i = axes.length
            // stops the search. Action 4 spawns 16 px to the right of the player and action 11
            // spawns 16 px to the left.
            if (player.getAction() == 4) {
                for (int i = 0; i < axes.length; i++) {
                    if (axes[i].available) {
                        if (useAltActor) {
                            axes[i].spawn(player.getX() + 16, player.getY() - 10 + 5);
                        } else {
                            axes[i].spawn(player.getX() + 16, player.getY() - 10);
                        }
                        axes[i].mirrored = player.facingLeft;
                        i = axes.length;
                    }
                }

            } else if (player.getAction() == 11) {
                for (int i = 0; i < axes.length; i++) {
                    if (axes[i].available) {
                        if (useAltActor) {
                            axes[i].spawn(player.getX() - 16, player.getY() - 10 + 5);
                        } else {
                            axes[i].spawn(player.getX() - 16, player.getY() - 10);
                        }
                        axes[i].mirrored = player.facingLeft;
                        i = axes.length;
                    }
                }
            }

        }

        for (int i = 0; i < axes.length; i++) {
            if (!axes[i].available) {
                if (axes[i].mirrored) {
                    if (axes[i].riseSteps < 3) {
                        axes[i].riseSteps++;
                        axes[i].move(-axes[i].speedX, -1);
                    } else {
                        axes[i].move(-axes[i].speedX, ++axes[i].speedY / 3);
                    }
                } else {
                    if (axes[i].riseSteps < 3) {
                        axes[i].riseSteps++;
                        axes[i].move(axes[i].speedX, -1);
                    } else {
                        axes[i].move(axes[i].speedX, ++axes[i].speedY / 3);
                    }
                }
                axes[i].update();
                if (board.hitsTile(axes[i], 4) || board.hitsTile(axes[i], 1) || axes[i].getX() < 0 || axes[i].getX() > 320) {
                    axes[i].deactivate();
                }
                for (int monsterIndex = 0; monsterIndex < monsters.length; monsterIndex++) {
                    if (monsters[monsterIndex].type == 17) {
                        if (axes[i].hitsEnemy(monsters[monsterIndex], 0, 0, 46, 46) && !monsters[monsterIndex].dead) {
                            axes[i].deactivate();
                            monsters[monsterIndex].health--;
                            monsters[monsterIndex].hitFlash = true;
                            if (monsters[monsterIndex].health <= 0) {
                                monsters[monsterIndex].kill();
                            }

                        }
                    } else if (collidesWithSprite(monsterSprites[monsterIndex], axes[i]) && !monsters[monsterIndex].dead) {
                        if (monsterSprites[monsterIndex].aiState != 5) {
                            axes[i].deactivate();
                            monsterSprites[monsterIndex].startEffect(axes[i].getX(), axes[i].getY());
                            monsters[monsterIndex].health--;
                            if (monsters[monsterIndex].health <= 0) {
                                switch (monsters[monsterIndex].type) {
                                    case 20:
                                        monsterSprites[monsterIndex].setAiState(5);
                                        monsterSprites[monsterIndex].setAction(4);
                                        break;
                                    case 21:
                                        monsterSprites[monsterIndex].setAiState(5);
                                        monsterSprites[monsterIndex].setAction(16);
                                        break;
                                    case 22:
                                        monsterSprites[monsterIndex].setAiState(5);
                                        monsterSprites[monsterIndex].setAction(4);
                                        break;
                                    case 23:
                                        monsterSprites[monsterIndex].setAiState(5);
                                        monsterSprites[monsterIndex].setAction(21);
                                        break;
                                }
                            }

                            break;
                        }
                    }
                }

                for (int monsterIndex = 0; monsterIndex < pickups.length && (pickupStruck || pickups[monsterIndex].active); monsterIndex++) {
                    if (axes[i].hitsPickup(pickups[monsterIndex], 0, 0, pickups[monsterIndex].getWidth(), pickups[monsterIndex].getHeight()) && pickups[monsterIndex].shown) {
                        pickupStruck = true;

                        break;
                    }
                }

                if (bossActive) {
                    switch (level) {
                        case 4:
                            if (isHitBySprite(boss, axes[i]) && !flashActive) {
                                axes[i].deactivate();
                                registerBossHit(axes[i].getX(), axes[i].getY());
                            }
                            break;
                        case 8:
                            if (isHitBySprite(boss, axes[i]) && !flashActive) {
                                axes[i].deactivate();
                                registerBossHit(axes[i].getX(), axes[i].getY());
                                boss.setAiState(17);
                                boss.setAction(3);
                            }
                            if (boss.invincible && collidesWithSprite(bossShield, axes[i])) {
                                axes[i].deactivate();
                                bossShield.startEffect(axes[i].getX(), axes[i].getY());
                                bossShield.onGround = true;
                                bossShield.phase--;
                                if (bossShield.phase <= 0) {
                                    bossShield.setAiState(5);
                                    bossShield.setAction(6);
                                }
                            }
                            break;
                        case 12:
                            if (isHitBySprite(boss, axes[i]) && !flashActive) {
                                axes[i].deactivate();
                                registerBossHit(axes[i].getX(), axes[i].getY());
                            }
                            break;
                        case 16:
                            if (collidesWithSprite(boss, axes[i]) && !flashActive) {
                                axes[i].deactivate();
                                registerBossHit(axes[i].getX(), axes[i].getY());
                            }
                            if (boss.dying && rectsIntersect(axes[i].getX(), axes[i].getY(), axes[i].getWidth(), axes[i].getHeight(), leftStrikeX, leftStrikeY, frameW, frameH)) {
                                axes[i].deactivate();
                                boss.health--;
                                // health is compared with == 0, so only the hit that brings it
                                // exactly to 0 fires the boss. Earlier hits set only
                                // leftStrikeHitFlash.
                                if (boss.health == 0) {

                                    leftStrikeBroken = true;
                                    leftStrikeHitFlash = false;
                                    boss.hurt = false;
                                } else {
                                    leftStrikeHitFlash = true;
                                }
                            }
                            if (boss.invincible && rectsIntersect(axes[i].getX(), axes[i].getY(), axes[i].getWidth(), axes[i].getHeight(), rightStrikeX, rightStrikeY, frameW, frameH)) {
                                axes[i].deactivate();
                                boss.maxHealth--;
                                if (boss.maxHealth == 0) {
                                    rightStrikeBroken = true;
                                    rightStrikeHitFlash = false;
                                    boss.dead = false;
                                } else {
                                    rightStrikeHitFlash = true;
                                }
                            }
                            break;
                    }
                }
            }
        }

        // === ATTACK KEY ===
        if (!(level == 16 && boss.aiState == 12 && bossActive)) {
            if (!finished) {
                if (player.state != 33 && player.state != 1 && keyPressed[5] && heroSprite.action != 9) {

                    if (player.shotTimer == player.shotDelay) {
                        if (useAltActor) {

                            if (altActor.action != 3
                                    && altActor.action != 4
                                    && altActor.action != 5
                                    && altActor.action != 6) {

                                if (useAltActor) {
                                    altActor.dying = true;
                                    altActor.setAction(3);
                                } else {
                                    heroSprite.dying = true;
                                    heroSprite.setAction(3);
                                }
                            }
                        } else if (heroSprite.action != 3
                                && heroSprite.action != 6
                                && heroSprite.action != 4
                                && heroSprite.action != 10) {
                            if (useAltActor) {
                                altActor.dying = true;
                                altActor.setAction(3);
                            } else {
                                heroSprite.dying = true;
                                heroSprite.setAction(3);
                            }
                        }
                    }

                } else if (player.state != 33) {
                    if (useAltActor) {
                        if (altActor.action == 4) {
                            altActor.dying = true;
                            altActor.setAction(0);
                            chargeFrames = 0;
                        } else if (altActor.action == 5) {
                            altActor.dying = true;
                            altActor.setAction(6);
                        }
                    } else if (heroSprite.action == 6) {
                        heroSprite.dying = true;
                        heroSprite.setAction(0);
                        chargeFrames = 0;
                    } else if (heroSprite.action == 4) {
                        heroSprite.dying = true;
                        heroSprite.setAction(10);
                    }
                }
            }
        }

        // === ATTACK ANIMATION STATE ===
        if (player.state != 33 && player.state != 1) {
            if (useAltActor) {
                if (altActor.action == 3) {
                    if (altActor.frame == 0 && altActor.dying) {
                        altActor.dying = false;
                        player.shotTimer = 0;
                        player.shooting = true;
                    }
                    if (altActor.sheet.finished) {
                        if (keyPressed[5]) {
                            altActor.dying = true;
                            altActor.setAction(4);
                            chargeFrames = 0;
                            return;
                        } else {
                            altActor.dying = true;
                            altActor.setAction(0);
                            chargeFrames = 0;
                            return;
                        }
                    }
                } else if (altActor.action == 4) {
                    chargeFrames++;
                    if (chargeFrames >= 20) {
                        altActor.setAction(5);
                        return;
                    }
                } else if (altActor.action != 5) {
                    if (altActor.action == 6) {
                        if (altActor.frame == 0 && altActor.dying) {
                            altActor.dying = false;
                            chargedShotPending = true;
                        }
                        if (altActor.sheet.finished) {
                            altActor.dying = true;
                            altActor.setAction(0);
                            chargeFrames = 0;
                            return;
                        }

                    } else if (!keyPressed[3] && !keyPressed[4] && !heroSprite.onGround) {
                        altActor.setAction(0);
                        return;
                    }
                }
            } else if (heroSprite.action == 3) {

                if (heroSprite.frame == 0 && heroSprite.dying) {
                    heroSprite.dying = false;
                    player.shotTimer = 0;
                    player.shooting = true;
                }

                if (heroSprite.sheet.finished) {
                    if (keyPressed[5]) {
                        heroSprite.dying = true;
                        heroSprite.setAction(6);
                        chargeFrames = 0;
                        return;
                    } else {
                        heroSprite.dying = true;
                        heroSprite.setAction(0);
                        chargeFrames = 0;
                        return;
                    }
                }

            } else if (heroSprite.action == 6) {
                // chargeFrames counts the frames that action 6 is held. After 20 frames the charge
                // is full and action 4 stays until the key is released. Every path that leaves the
                // charge sets chargeFrames back to 0.
                chargeFrames++;
                if (chargeFrames >= 20) {
                    heroSprite.setAction(4);
                    return;
                }
            } else if (heroSprite.action != 4) {
                if (heroSprite.action == 10) {
                    // dying is set together with setAction and cleared here on frame 0, so each
                    // action 10 sets chargedShotPending once. The fire step checks
                    // chargedShotPending earlier in the method, so the charged shot spawns on the
                    // next call.
                    if (heroSprite.frame == 0 && heroSprite.dying) {
                        heroSprite.dying = false;

                        chargedShotPending = true;

                    }

                    if (heroSprite.sheet.finished) {
                        heroSprite.dying = true;
                        heroSprite.setAction(0);
                        chargeFrames = 0;
                        return;
                    }

                } else if (!keyPressed[3] && !keyPressed[4]
                        && (level != 16 || heroSprite.action != 9 || heroSprite.aiState == 12)
                        && !heroSprite.onGround) {
                    heroSprite.setAction(0);

                }
            }
        }
    }
    private void updatePlayer() {
        if (!this.player.onSlope && !this.player.jumping) {
            // While the map can still move up (its Y above 240 minus levelHeight), the fall scrolls
            // the world; otherwise the player moves down.
            if (this.board.tileMap.getY() > CANVAS_HEIGHT - this.board.levelHeight) {
                this.scrollWorld(0, -8);
                this.player.onGround = false;
                if (this.level <= 4) {
                    while (this.board.checkCollision(this.player, 4, 10, 30 + this.edgeOffset, 12, 1)) {
                        this.scrollWorld(0, 4);
                        this.player.onGround = true;
                    }
                }

                while (this.board.checkCollision(this.player, 1, 10, 30, 12, 1)) {
                    this.scrollWorld(0, 4);
                    this.player.onGround = true;
                }

                // Clamps the map so a fall never carries it past its lowest offset, e.g.
                // levelHeight 400 pins Y at -160.
                if (this.board.tileMap.getY() < CANVAS_HEIGHT - this.board.levelHeight) {
                    this.scrollWorld(0, CANVAS_HEIGHT - this.board.levelHeight - this.board.tileMap.getY());
                }
            } else {
                this.touchedSlope = false;
                this.player.move(0, 8);
                this.player.onGround = false;
                if (this.level <= 4) {
                    while (this.board.checkCollision(this.player, 4, 10, 30 + this.edgeOffset, 12, 1)) {
                        this.player.move(0, -4);
                        this.player.onGround = true;
                    }
                }

                while (this.board.checkCollision(this.player, 1, 10, 30, 12, 1)) {
                    this.player.move(0, -4);
                    this.player.onGround = true;
                }
            }
        }

        // Below y 250 the player has left the screen; playPhase 20 and 30 are exempt since
        // they are set on reaching the level end.
        if (this.player.getY() > 250 && this.playPhase != 20 && this.playPhase != 30) {
            if (this.level != 1) {
                this.stateBeforeRevive = this.state;
                this.messageLines = wrapText(reviveText, 305, this.smallFont, '|');
                this.confirmed = false;
                this.chargeTime = 68;
                this.state = 68;
            } else {
                this.player.lives = 0;
                this.player.state = 1;
            }
        }

        if (this.heroSprite.action == 7) {
            if (this.heroSprite.frame > 3) {
                this.heroSprite.frame = 4;
            }
        } else {
            this.player.facingLeft = false;
            if (this.useAltActor) {
                this.altActor.setFlipped(false);
                if (this.altActor.action != 1) {
                    this.altActor.setAction(1);
                }
            } else {
                this.heroSprite.setFlipped(false);
                if (this.heroSprite.action != 1) {
                    this.heroSprite.setAction(1);
                }
            }

            if (this.playPhase == 10 && this.player.state != 1) {
                int speed = 4;
                if (this.player.getX() < 144 && this.board.tileMap.getX() > -170) {
                    this.player.move(4, 0);
                    if (this.board.checkCollision(this.player, 3, 10, 1, 12, 30)) {
                        if (!this.player.jumping) {
                            if (this.player.getY() <= 60) {
                                this.scrollWorld(0, speed);
                            } else {
                                this.player.move(0, -speed);
                            }
                        } else {
                            this.player.move(0, -speed);
                        }

                        this.player.onSlope = true;
                        this.player.onGround = true;
                    } else {
                        this.player.onSlope = false;
                    }

                    if (this.board.checkCollision(this.player, 2, 10, 1, 12, 30)) {
                        if (!this.board.checkCollision(this.player, 1, 18, 30, 12, 9)) {
                            if (!this.player.jumping) {
                                if (this.board.tileMap.getY() > -144) {
                                    this.scrollWorld(0, -speed);
                                } else {
                                    this.player.move(0, speed);
                                }
                            } else {
                                this.player.move(0, speed);
                            }

                            this.player.onSlope = true;
                            this.player.onGround = true;
                        } else {
                            this.player.onSlope = false;
                        }
                    }

                    if (this.board.checkCollision(this.player, 2, 10, 17, 12, 30)) {
                        this.touchedSlope = true;
                    }
                } else if (this.board.tileMap.getX() > -this.board.tileMap.getWidth() + 160 + this.cameraDrift + 10) {
                    if (this.board.tileMap.getX() > -this.board.tileMap.getWidth() + 320) {
                        this.scrollWorld(-speed, 0);
                        if (this.board.checkCollision(this.player, 1, 10, 1, 12, 30)) {
                            this.scrollWorld(speed, 0);
                        }
                    } else {
                        this.cameraDrift += speed;
                        this.player.move(speed, 0);
                    }

                    if (this.board.checkCollision(this.player, 3, 10, 1, 12, 30)) {
                        if (!this.player.jumping) {
                            if (this.player.getY() <= 60) {
                                this.scrollWorld(0, speed);
                            } else {
                                this.player.move(0, -speed);
                            }
                        } else {
                            this.player.move(0, -speed);
                        }

                        this.player.onSlope = true;
                        this.player.onGround = true;
                    } else {
                        this.player.onSlope = false;
                    }

                    if (this.board.checkCollision(this.player, 2, 10, 1, 12, 30)) {
                        if (!this.board.checkCollision(this.player, 1, 18, 30, 12, 9)) {
                            if (!this.player.jumping) {
                                if (this.board.tileMap.getY() > -144) {
                                    this.scrollWorld(0, -speed);
                                } else {
                                    this.player.move(0, speed);
                                }
                            } else {
                                this.player.move(0, speed);
                            }

                            this.player.onSlope = true;
                            this.player.onGround = true;
                        } else {
                            this.player.onSlope = false;
                        }
                    }

                    if (this.board.checkCollision(this.player, 2, 10, 17, 12, 30)) {
                        this.touchedSlope = true;
                    }
                } else if (this.board.tileMap.coins >= this.coinTargets[this.level - 1]) {
                    this.cameraDrift = 0;
                    if (this.level == 16) {
                        this.playPhase = 30;
                    } else {
                        this.playPhase = 20;
                    }
                } else {
                    this.player.state = 1;
                }
            }
        }

        // The key flag is cleared when read, so one press gives one jump. Input is ignored once
        // finished, in player states 33 and 1, or while heroSprite shows animation 9.
        if (!this.finished && this.player.state != 33 && this.player.state != 1 && this.keyPressed[1]
            && this.heroSprite.action != 9) {
            this.keyPressed[1] = false;
            if (this.player.facingLeft) {
                this.player.setAction(12);
            } else {
                this.player.setAction(5);
            }

            if (this.player.onGround && !this.player.jumping) {
                if (this.useAltActor) {
                    if (this.altActor.action != 2) {
                        this.altActor.setAction(2);
                    }
                } else {
                    this.heroSprite.setAction(2);
                }

                this.player.rising = true;
                this.player.jumping = true;
                this.player.onGround = false;
                this.player.jumpProgress = 0;
            }
        }

        if (this.player.jumping) {
            // The player rises 8 pixels per frame until jumpProgress reaches maxJumpHeight; at y 60
            // or above the world scrolls down instead, keeping the player on screen.
            if (this.player.rising && this.player.jumpProgress < this.player.maxJumpHeight) {
                if (this.player.getY() > 60) {
                    this.player.move(0, -8);
                    this.player.jumpProgress += 8;
                } else {
                    this.scrollWorld(0, 8);
                    this.player.jumpProgress += 8;
                }
            } else {
                this.player.rising = false;
                if (this.board.tileMap.getY() > CANVAS_HEIGHT - this.board.levelHeight) {
                    this.scrollWorld(0, -8);
                    this.player.jumpProgress -= 8;
                    if (this.level <= 4) {
                        if (this.board.checkCollision(this.player, 4, 10, 30 + this.edgeOffset, 12, 1)) {
                            this.scrollWorld(0, 8);
                            this.player.jumpProgress = 0;
                            this.player.jumping = false;
                        }
                    }

                    if (this.board.checkCollision(this.player, 1, 10, 30, 12, 1)) {
                        this.scrollWorld(0, 8);
                        this.player.jumpProgress = 0;
                        this.player.jumping = false;
                    }

                    this.player.jumpProgress -= 8;
                } else {
                    this.player.move(0, 8);
                    if (this.level <= 4) {
                        if (this.board.checkCollision(this.player, 4, 10, 30 + this.edgeOffset, 12, 1)) {
                            this.player.move(0, -8);
                            this.player.jumpProgress = 0;
                            this.player.jumping = false;
                            this.player.onGround = true;
                        }
                    }

                    if (this.board.checkCollision(this.player, 1, 10, 30, 12, 1)) {
                        this.player.move(0, -8);
                        this.player.jumpProgress = 0;
                        this.player.jumping = false;
                        this.player.onGround = true;
                    }
                }

                if (this.player.jumpProgress == 0) {
                    this.player.jumping = false;
                    this.player.onGround = true;
                }
            }
        }

        if (this.player.shooting) {
            if (this.player.facingLeft) {
                if (this.player.shotWindup) {
                    this.player.setAction(11);
                    this.player.shooting = false;
                    this.player.shotWindup = false;
                } else {
                    this.player.setAction(10);
                    this.player.shotWindup = true;
                }
            } else if (this.player.shotWindup) {
                this.player.setAction(4);
                this.player.shooting = false;
                this.player.shotWindup = false;
            } else {
                this.player.setAction(3);
                this.player.shotWindup = true;
            }

            // Launch the first free shot once the attack animation reaches its release frame
            if (this.player.getAction() == 4) {
                for (int i = 0; i < this.axes.length; ++i) {
                    if (this.axes[i].available) {
                        if (this.useAltActor) {
                            // With altActor in use the shot starts at the player's own y,
                            // otherwise 10 pixels higher.
                            this.axes[i].spawn(this.player.getX() + 16, this.player.getY() - 10 + 10);
                        } else {
                            this.axes[i].spawn(this.player.getX() + 16, this.player.getY() - 10);
                        }

                        this.axes[i].mirrored = this.player.facingLeft;
                        return;
                    }
                }
            } else if (this.player.getAction() == 11) {
                for (int i = 0; i < this.axes.length; ++i) {
                    if (this.axes[i].available) {
                        if (this.useAltActor) {
                            this.axes[i].spawn(this.player.getX(), this.player.getY() - 10 + 10);
                        } else {
                            this.axes[i].spawn(this.player.getX(), this.player.getY() - 10);
                        }

                        this.axes[i].mirrored = this.player.facingLeft;
                        return;
                    }
                }
            }
        }
    }

    private void scrollWorld(int dx, int dy) {
        int layerDx = dx;
        this.board.tileMap.move(layerDx, dy);

        this.board.farBgX += layerDx;
        this.board.waterX += layerDx;
        if (layerDx > 0 && this.board.waterX > 0) {
            this.board.waterX -= 64;
        } else if (layerDx < 0 && this.board.waterX < -64) {
            this.board.waterX += 64;
        }

        if (layerDx > 0 && this.board.farBgX > 0) {
            this.board.farBgX -= this.board.farBgWidth;
        } else if (layerDx < 0 && this.board.farBgX < -this.board.farBgWidth) {
            this.board.farBgX += this.board.farBgWidth;
        }

        this.board.scrollY += dy;
        this.board.farBgY += dy;
        this.board.foamY += dy;
        this.board.waterY += dy;
        if (layerDx != 0) {
            if (layerDx > 0) {
                --layerDx;
                this.board.scrollX += layerDx;
                if (this.board.scrollX > 0) {
                    this.board.scrollX -= this.board.bgTileWidth;
                }
            } else {
                ++layerDx;
                this.board.scrollX += layerDx;
                if (this.board.scrollX < -this.board.bgTileWidth) {
                    this.board.scrollX += this.board.bgTileWidth;
                }
            }
        }

        if (this.choice == 0) {
            for (int i = 0; i < this.monsters.length; ++i) {
                if (this.monsters[i].type == 23) {
                    if (this.monsterSprites[i].fallingShot != null) {
                        this.monsterSprites[i].fallingShot.move(dx, dy);
                    }
                } else if (this.monsterSprites[i].weapon != null) {
                    this.monsterSprites[i].weapon.move(dx, dy);
                }

                this.monsters[i].move(dx, dy);
                if (this.monsterSprites[i].heartDropped) {
                    this.monsterSprites[i].heartX += dx;
                    this.monsterSprites[i].heartY += dy;
                }

                if (this.monsterSprites[i].restoreDropped) {
                    this.monsterSprites[i].restoreX += dx;
                    this.monsterSprites[i].restoreY += dy;
                }
            }
        }

        if (this.choice == 0) {
            for (int i = 0; i < this.pickups.length; ++i) {
                this.pickups[i].move(dx, dy);
            }
        }

        this.cameraY += dy;
        // On level 8, boss's path endpoints shift with the world.
        if (this.level == 8) {
            this.boss.strikeX += dx;
            this.boss.strikeY += dy;
            this.boss.originX += dx;
            this.boss.originY += dy;
        }
    }

    private static boolean isAtMost(int a, int b) {
        return !(a > b)? true : false;
    }

    // One generator serves every roll: generators made in the same millisecond share a seed.
    private static final Random random = new Random();

    private static int randomInRange(int min, int max) {
        return Math.abs(random.nextInt() % (Math.abs(min - max) + 1)) + min;
    }

    private static boolean rollPercent(int p) {
        return Math.abs(random.nextInt() % 100) < p;
    }

    /**
     * Each hit starts the hit flash at x, y and costs the boss a life. At zero lives or fewer the
     * boss is defeated and the game flagged finished, which also blocks jump input.
     */
    private void registerBossHit(int x, int y) {
        this.flashActive = true;
        this.hitFlashX = x;
        this.hitFlashY = y;
        --this.bossLives;
        if (this.bossLives <= 0) {
            this.bossDefeated = true;
            this.finished = true;
        }
    }

    // Steps from x1 towards x2 in 16-pixel tiles along row y and reports whether any tile is empty
    private boolean hasEmptyTileBetween(int x1, int x2, int y) {
        int x = x1;
        if (x1 < x2) {
            while (x < x2) {
                if (this.board.tileMap.getFlag((x += 16) / 16, y / 16) == 0) {
                    return true;
                }
            }
        } else {
            for (; x > x2; x -= 16) {
                if (this.board.tileMap.getFlag(x / 16, y / 16) == 0) {
                    return true;
                }
            }
        }

        return false;
    }
    private Sprite bossStrike;
    private int[][] bossShotPositions;
    private int[][] bossShotSpeeds;
    private int launchOffsetY;

    // Runs one frame of boss and enemy behaviour.
    private void updateBossesAndMonsters() {
        // The boss block runs only while bossActive is set, and the level number picks which
        // script drives boss. The enemy pass after it runs every frame.
        if (bossActive) {
            if (this.level == 16) {
                if (!bossAlive) {
                    idleTicks++;
                    if (idleTicks == 200) {
                        idleTicks = 0;
                        bossAlive = true;
                    }
                }
                // bossDefeated overrides whichever stage is running. The action check keeps it from
                // restarting action 7 on every frame. bossScreenY is pinned at 210, so the
                // strike targets computed below as bossScreenY - 80 come out at 130.
                if (bossDefeated && boss.action != 7) {
                    bossScreenY = 210;
                    boss.setAiState(5);
                    boss.setAction(7);
                    boss.delay = 0;
                }
                switch (boss.aiState) {
                    case 0:
                        if (!boss.dying) {
                            boss.delay++;
                            if (boss.delay > 10) {
                                leftStrikeDone = false;
                                rightStrikeDone = false;
                                boss.setAiState(11);
                                boss.setAction(5);
                                boss.delay = 0;
                            }
                        }
                        break;
                    case 5:
                        heroSprite.setAction(0);
                        // The animation holds on frame 7. After more than 30 frames at the hold,
                        // cameraDrift and playPhase are set every frame.
                        if (boss.frame > 6) {
                            boss.frame = 7;
                            boss.delay++;
                            if (boss.delay > 30) {
                                cameraDrift = 0;
                                playPhase = 30;
                            }
                        }
                        break;
                    case 11:
                        if (boss.action == 5 && boss.frame == 2) {
                            boss.frame = 3;
                            if (!leftStrikeDone) {
                                roundCount++;
                                shotsOutFrames = 0;
                                boss.health = 2;
                                leftStrikeFloorY = 185;
                                leftStrikeDone = true;
                                boss.dying = true;
                                boss.originX = bossScreenX;
                                boss.originY = bossScreenY - 80;
                                boss.strikeX = 0;
                                boss.strikeY = 0;
                                boss.hurt = true;
                                boss.delay = 0;
                                // The defaults are shotSpeedX from randomInRange(6, 7) and
                                // shotSpeedY from randomInRange(4, 8). If rollPercent(30) passes,
                                // a second roll of 50 picks shotSpeedX 9 or 10, and shotSpeedY
                                // narrows to randomInRange(4, 5).
                                shotSpeedX = randomInRange(6, 7);
                                shotSpeedY = randomInRange(4, 8);
                                if (rollPercent(30)) {
                                    if (rollPercent(50)) {
                                        shotSpeedX = 9;
                                    } else {
                                        shotSpeedX = 10;
                                    }
                                    shotSpeedY = randomInRange(4, 5);
                                }
                                leftStrikeX = 0;
                                leftStrikeY = 0;
                                leftStrikeBreakTicks = 0;
                                leftStrikeBroken = false;
                                leftStrikeHitFlash = false;
                                leftStrikeFlashTicks = 0;
                            } else if (!rightStrikeDone) {
                                roundCount++;
                                shotsOutFrames = 0;
                                boss.maxHealth = 2;
                                rightStrikeFloorY = 185;
                                rightStrikeDone = true;
                                boss.invincible = true;
                                rightStrikeOriginX = bossScreenX;
                                rightStrikeOriginY = bossScreenY - 80;
                                rightStrikeOffsetX = 0;
                                rightStrikeOffsetY = 0;
                                boss.counter = 0;
                                rightStrikeSpeedX = randomInRange(6, 7);
                                rightStrikeSpeedY = randomInRange(4, 8);
                                if (rollPercent(30)) {
                                    if (rollPercent(50)) {
                                        rightStrikeSpeedX = 9;
                                    } else {
                                        rightStrikeSpeedX = 10;
                                    }
                                    rightStrikeSpeedY = randomInRange(4, 5);
                                }
                                boss.dead = true;
                                rightStrikeX = 0;
                                rightStrikeY = 0;
                                rightStrikeBreakTicks = 0;
                                rightStrikeBroken = false;
                                rightStrikeHitFlash = false;
                                rightStrikeFlashTicks = 0;
                            }
                        }
                        // Below 6 rounds, shotsOutFrames counts frames once both strikes are out.
                        // Each time the animation reaches frame 8 it restarts action 2: always
                        // during the first 60 frames, and after that only when rollPercent(85)
                        // passes.
                        if (roundCount < 6) {
                            if (rightStrikeDone && leftStrikeDone) {
                                shotsOutFrames++;
                                if (boss.frame == 8 && (shotsOutFrames < 60 || rollPercent(85))) {
                                    boss.delay = 0;
                                    boss.setAiState(13);
                                    boss.setAction(2);
                                    if (bossScreenX > 45) {
                                        boss.active = false;
                                        boss.frame = 3;
                                        bossScreenX -= 5;
                                    }
                                    if (bossScreenX <= 45) {
                                        boss.active = true;
                                    }
                                }
                            }
                            break;
                        }
                        // From 6 rounds on, bossScreenX slides back 5 per frame to 45 or below.
                        // Then, on frame 8, roundCount resets and action 4 plays at aiState 14.
                        if (bossScreenX <= 45) {
                            if (boss.frame == 8) {
                                roundCount = 0;
                                boss.setAction(4);
                                boss.setAiState(14);
                            }
                            break;
                        }
                        bossScreenX -= 5;
                        break;
                    case 12:
                        setUseAltActor(false);
                        heroSprite.initFlipped(true);
                        player.shooting = true;
                        // After 40 frames, bossScreenX moves right 5 per frame up to 45 with
                        // heroSprite on action 9, then the boss idles.
                        bossTimer++;
                        if (bossTimer > 40) {
                            if (bossScreenX < 45) {
                                heroSprite.setAction(9);
                                bossScreenX += 5;
                                break;
                            }
                            heroSprite.setAction(0);
                            boss.delay = 0;
                            boss.setAiState(0);
                            boss.setAction(0);
                        }
                        break;
                    case 13:
                        if (bossScreenX < 130 && boss.active) {
                            boss.frame = 0;
                            bossScreenX += 5;
                        } else if (bossScreenX > 45) {
                            boss.active = false;
                            boss.frame = 3;
                            bossScreenX -= 5;
                        } else if (boss.frame == 3) {
                            boss.delay = 0;
                            boss.setAiState(0);
                            boss.setAction(0);
                        }
                        if (boss.frame == 3 && !boss.active && bossScreenX < 100 && bossScreenX > 70 && rollPercent(5)) {
                            boss.delay = 0;
                            boss.setAiState(0);
                            boss.setAction(0);
                        }
                        break;
                    case 14:
                        if (boss.sheet.finished) {
                            boss.setAiState(11);
                            boss.setAction(5);
                        }
                        break;
                    default:
                        break;
                }
            } else if (this.level == 8) {
                switch (boss.aiState) {
                    case 0:
                        boss.delay++;
                        if (boss.delay > 25) {
                            // Once the delay passes 25, cycleCount advances. Counts of 1 to 3 pick
                            // action 5 and 4 picks action 1. Above 4 the boss attacks with action
                            // 2 at aiState 11, unless it is dying or invincible; then cycleCount
                            // drops to 1 and action 5 plays.
                            boss.cycleCount++;
                            if (boss.cycleCount > 4) {
                                if (!boss.dying && !boss.invincible) {
                                    boss.setAiState(11);
                                    boss.setAction(2);
                                    boss.cycleCount = 0;
                                    break;
                                }
                                boss.cycleCount = 1;
                                boss.setAiState(3);
                                boss.setAction(5);
                                break;
                            }
                            boss.setAiState(3);
                            if (boss.cycleCount > 3) {
                                boss.setAction(1);
                                break;
                            }
                            boss.setAction(5);
                        }
                        break;
                    case 3:
                        if (boss.sheet.finished) {
                            boss.setAiState(0);
                            boss.setAction(0);
                        }
                        break;
                    case 5:
                        heroSprite.setAction(0);
                        boss.setAction(4);
                        if (boss.frame > 3) {
                            boss.frame = 4;
                            boss.delay++;
                            if (boss.delay > 30) {
                                cameraDrift = 0;
                                playPhase = 20;
                            }
                        }
                        break;
                    case 11:
                        // This is not guarded by a flag, so it runs again on every frame spent on
                        // frame 2. Here strikeX and strikeY hold the strike position, with
                        // y 85 above bossScreenY.
                        if (boss.frame == 2) {
                            boss.dying = true;
                            boss.hurt = true;
                            boss.strikeX = bossScreenX;
                            boss.strikeY = bossScreenY - 85;
                            shotSpeedX = randomInRange(2, 3);
                            shotSpeedY = randomInRange(3, 5);
                            bossShield.phase = 2;
                        }
                        if (boss.sheet.finished) {
                            boss.setAiState(0);
                            boss.setAction(0);
                        }
                        break;
                    case 17:
                        boss.delay++;
                        if (boss.delay > 38) {
                            if (!boss.dying && !boss.invincible) {
                                boss.cycleCount = 0;
                                boss.setAiState(11);
                                boss.setAction(2);
                                break;
                            }
                            boss.cycleCount = 1;
                            boss.setAiState(3);
                            boss.setAction(5);
                        }
                        break;
                    default:
                        break;
                }
                // Here bossDefeated is checked after the switch, so this frame's stage logic still
                // runs before action 4 is forced.
                if (bossDefeated && boss.action != 4) {
                    boss.setAiState(5);
                    boss.setAction(4);
                    boss.delay = 0;
                }
            } else if (this.level == 12) {
                switch (boss.aiState) {
                    case 0:
                        // counter counts attacks since the last rest. Reaching phase, which stage
                        // 12 sets from randomInRange(2, 4), starts action 4 at aiState 18. If the
                        // delay test below also passes in the same frame, its setAction(2)
                        // replaces action 4.
                        if (boss.counter >= boss.phase) {
                            boss.setAiState(18);
                            boss.setAction(4);
                        }
                        boss.delay++;
                        if (boss.delay > 25 && !boss.dying) {
                            boss.setAiState(11);
                            boss.setAction(2);
                            // The attack target is 25 px ahead of bossScreenX on the facing side
                            // and 40 px above bossScreenY. For example, bossScreenX 100 gives
                            // strikeX 125 when flipped and 75 when not.
                            if (boss.flipped) {
                                boss.strikeX = bossScreenX + 20 + 5;
                                boss.strikeY = bossScreenY - 45 + 5;
                            } else {
                                boss.strikeX = bossScreenX - 20 - 5;
                                boss.strikeY = bossScreenY - 45 + 5;
                            }
                            boss.counter++;
                            bossStrike.resetAnimation(0);
                        }
                        break;
                    case 1:
                        // bossScreenX is the boss position less the map offset. For example, mapX
                        // 700 with a map width of 500 gives 200.
                        bossScreenX = boss.mapX - Math.abs(board.getMapX());
                        if (boss.flipped) {
                            // Walking right 3 px per frame until bossScreenX reaches 520, the boss
                            // then snaps to the map offset plus 205 and turns. The loop touches
                            // bossShots[0..4], so bossShots needs at least 5 entries.
                            if (bossScreenX < 520) {
                                boss.mapX += 3;
                                break;
                            }
                            boss.mapX = Math.abs(board.getMapX()) + 125 + 120 - 40;
                            boss.setAiState(3);
                            boss.setAction(6);
                            boss.setFlipped(!boss.flipped);
                            bossStrike.setFlipped(false);
                            for (int i = 0; i < 5; i++) {
                                bossShots[i].flipped = true;
                            }
                            break;
                        }
                        // Walking left until bossScreenX falls to -200 or below, the boss then
                        // snaps to the map offset plus 110 and turns.
                        if (bossScreenX > -200) {
                            boss.mapX -= 3;
                            break;
                        }
                        boss.mapX = Math.abs(board.getMapX()) + 110;
                        boss.setAiState(3);
                        boss.setAction(6);
                        boss.setFlipped(!boss.flipped);
                        for (int i = 0; i < 5; i++) {
                            bossShots[i].flipped = false;
                        }
                        break;
                    case 3:
                        if (boss.frame >= 4) {
                            boss.frame = 4;
                            if (!boss.invincible) {
                                boss.invincible = true;
                                boss.counter = 0;
                                for (int i = 0; i < 5; i++) {
                                    bossShots[i].shootTimer = 0;
                                    bossShots[i].delay = 0;
                                    bossShots[i].setAction(0);
                                    int speed;
                                    // Horizontal speed grows with the player's distance from the launch side.
                                    if (boss.flipped) {
                                        if (player.getX() > 330) {
                                            speed = 9;
                                        } else if (player.getX() > 290) {
                                            speed = 8;
                                        } else if (player.getX() > 250) {
                                            speed = 7;
                                        } else if (player.getX() > 210) {
                                            speed = 6;
                                        } else if (player.getX() > 170) {
                                            speed = 5;
                                        } else if (player.getX() > 130) {
                                            speed = 4;
                                        } else {
                                            speed = 3;
                                        }
                                    } else if (player.getX() < 40) {
                                        speed = 9;
                                    } else if (player.getX() < 80) {
                                        speed = 8;
                                    } else if (player.getX() < 120) {
                                        speed = 7;
                                    } else if (player.getX() < 160) {
                                        speed = 6;
                                    } else if (player.getX() < 200) {
                                        speed = 5;
                                    } else if (player.getX() < 240) {
                                        speed = 4;
                                    } else {
                                        speed = 3;
                                    }
                                    for (int axis = 0; axis < 2; axis++) {
                                        if (!boss.flipped) {
                                            if (axis == 0) {
                                                bossShotPositions[i][axis] = 260;
                                                bossShotSpeeds[i][axis] = -speed;
                                            } else {
                                                bossShotPositions[i][axis] = 175;
                                                bossShotSpeeds[i][axis] = 6;
                                            }
                                        } else if (axis == 0) {
                                            bossShotPositions[i][axis] = 60;
                                            bossShotSpeeds[i][axis] = speed;
                                        } else {
                                            bossShotPositions[i][axis] = 175;
                                            bossShotSpeeds[i][axis] = 6;
                                        }
                                        shotInFlight[i] = false;
                                    }
                                }
                            }
                        }
                        break;
                    case 5:
                        heroSprite.setAction(0);
                        if (boss.sheet.finished) {
                            bossActive = false;
                            cameraDrift = 0;
                            playPhase = 20;
                        }
                        break;
                    case 11:
                        if (boss.frame >= 2) {
                            boss.frame = 2;
                            if (!boss.dying) {
                                boss.dying = true;
                            }
                            if (bossStrike.frame > 2) {
                                boss.setAiState(0);
                                boss.setAction(1);
                            }
                        }
                        break;
                    case 12:
                        if (boss.sheet.finished) {
                            boss.setAiState(0);
                            boss.setAction(1);
                            boss.phase = randomInRange(2, 4);
                            boss.counter = 0;
                        }
                        break;
                    case 18:
                        if (boss.sheet.finished) {
                            boss.setAiState(1);
                            boss.setAction(5);
                        }
                        break;
                    case 19:
                        if (boss.sheet.finished) {
                            // Stages 19 and 23 place boss at fixed bounds before it idles. 23
                            // sits 40 less in mapX and also turns bossStrike.
                            boss.mapX = 2272;
                            boss.mapY = 192;
                            boss.setAiState(12);
                            boss.setAction(0);
                        }
                        break;
                    case 23:
                        if (boss.sheet.finished) {
                            boss.mapX = 2232;
                            boss.mapY = 192;
                            boss.setAiState(12);
                            boss.setAction(0);
                            bossStrike.setFlipped(!bossStrike.flipped);
                        }
                        break;
                    default:
                        break;
                }
                if (bossDefeated && boss.action != 8) {
                    boss.setAiState(5);
                    boss.setAction(8);
                    boss.delay = 0;
                }
            } else if (this.level == 4) {
                heroCenterX = player.getX() + heroSprite.anchorX;
                switch (boss.aiState) {
                    case 0:
                        boss.delay++;
                        if (boss.delay > 40) {
                            if (bossScreenX > 160) {
                                boss.setAction(1);
                                boss.setAiState(22);
                                boss.setFlipped(true);
                                break;
                            }
                            boss.setAction(1);
                            boss.setAiState(22);
                            boss.setFlipped(false);
                        }
                        break;
                    case 3:
                        if (boss.sheet.finished) {
                            if (boss.flipped) {
                                boss.setAiState(20);
                            } else {
                                boss.setAiState(21);
                            }
                            boss.setAction(2);
                            boss.delay = 10;
                            boss.counter = 0;
                        }
                        break;
                    case 5:
                        heroSprite.setAction(0);
                        if (boss.frame > 1) {
                            boss.frame = 1;
                        }
                        boss.delay++;
                        // After 8 frames, mapY grows 6 per frame. The stage ends once
                        // bossScreenY passes 340.
                        if (boss.delay > 8) {
                            boss.mapY += 6;
                            if (bossScreenY > 340) {
                                levelTimer = 0;
                                playPhase = 20;
                            }
                        }
                        break;
                    case 20:
                        if (boss.delay == 0 && bossScreenX > 350) {
                            boss.delay = 10;
                        }
                        if (boss.frozen) {
                            boss.mapX -= 6;
                            if (bossScreenX < 305) {
                                boss.setAction(0);
                                boss.setAiState(0);
                            }
                            break;
                        }
                        boss.delay++;
                        if (boss.delay < 10) {
                            if (bossScreenX > -30) {
                                boss.mapX--;
                            }
                            break;
                        }
                        // stopAtLeft allows one stop for action 3 per pass. The flag is cleared
                        // here and rerolled only in stage 22.
                        if (stopAtLeft && bossScreenX < 50) {
                            stopAtLeft = false;
                            boss.mapY = 152;
                            boss.setAction(3);
                            boss.setAiState(3);
                            break;
                        }
                        if (bossScreenX > -30) {
                            boss.mapX -= 6;
                            boss.counter++;
                            // counter is incremented first, so mapY gets -3 on counts 1 to 7
                            // and +3 on counts 8 to 15, then counter resets at 16. That is +3 net
                            // per 16-frame cycle; mapY is set back to 152 when the pass ends.
                            if (boss.counter < 8) {
                                boss.mapY -= 3;
                                break;
                            }
                            if (boss.counter < 16) {
                                boss.mapY += 3;
                                break;
                            }
                            boss.counter = 0;
                            break;
                        }
                        boss.mapY = 152;
                        // passCount counts completed passes. When it reaches passLimit the boss
                        // freezes, slides back and idles instead of running another pass.
                        if (passCount >= passLimit) {
                            boss.frozen = true;
                        } else {
                            passCount++;
                        }
                        boss.setAction(2);
                        boss.setAiState(21);
                        boss.setFlipped(false);
                        boss.counter = 0;
                        break;
                    case 21:
                        // This mirrors stage 20: a pass starting beyond the left edge skips the
                        // creep, and the run goes right until bossScreenX reaches 355.
                        if (boss.delay == 0 && bossScreenX < 0) {
                            boss.delay = 10;
                        }
                        if (boss.frozen) {
                            boss.mapX += 6;
                            if (bossScreenX > 55) {
                                boss.setAction(0);
                                boss.setAiState(0);
                            }
                            break;
                        }
                        boss.delay++;
                        if (boss.delay < 10) {
                            if (bossScreenX < 355) {
                                boss.mapX++;
                            }
                            break;
                        }
                        if (stopAtRight && bossScreenX > 310) {
                            stopAtRight = false;
                            boss.mapY = 152;
                            boss.setAction(3);
                            boss.setAiState(3);
                            break;
                        }
                        if (bossScreenX < 355) {
                            boss.mapX += 6;
                            boss.counter++;
                            if (boss.counter < 8) {
                                boss.mapY -= 3;
                                break;
                            }
                            if (boss.counter < 16) {
                                boss.mapY += 3;
                                break;
                            }
                            boss.counter = 0;
                            break;
                        }
                        boss.mapY = 152;
                        if (passCount >= passLimit) {
                            boss.frozen = true;
                        } else {
                            passCount++;
                        }
                        boss.setAction(2);
                        boss.setAiState(20);
                        boss.setFlipped(true);
                        boss.counter = 0;
                        break;
                    case 22:
                        boss.delay++;
                        if (boss.delay > 8) {
                            passLimit = randomInRange(1, 2);
                            firstVolleyFlag = false;
                            rightAlive = false;
                            stopAtLeft = rollPercent(50);
                            stopAtRight = rollPercent(50);
                            boss.counter = 0;
                            boss.frozen = false;
                            passCount = 0;
                            passCount++;
                            if (boss.flipped) {
                                boss.setAction(2);
                                boss.setAiState(20);
                                break;
                            }
                            boss.setAction(2);
                            boss.setAiState(21);
                        }
                        break;
                    default:
                        break;
                }
                if (bossDefeated && boss.action != 5) {
                    boss.setAiState(5);
                    boss.setAction(5);
                }
            }
            if (useAltActor) {
                if (spritesOverlap(boss, altActor)) {
                    handleHit();
                }
                if ((this.level == 8 || this.level == 12 || this.level == 16) && spriteBoxesOverlap(boss, altActor)) {
                    handleHit();
                }
            } else {
                if (spritesOverlap(boss, heroSprite)) {
                    handleHit();
                }
                if ((this.level == 8 || this.level == 12 || this.level == 16) && spriteBoxesOverlap(boss, heroSprite)) {
                    handleHit();
                }
            }
        }
        heroCenterX = player.getX() + heroSprite.anchorX;
        heroCenterY = player.getY() + heroSprite.anchorY;
        // heroMapX is the player's x plus the map offset. It is the player-side x that
        // hasEmptyTileBetween compares against enemyMapX.
        heroMapX = player.getX() + Math.abs(board.getMapX());
        // monsterSprites is indexed in step with monsters, so it must be at least as long as
        // monsters.
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i].active) {
                monsters[i].actionTicks++;
                if (monsters[i].type != 23 && monsters[i].type != 22) {
                    monsters[i].move(0, 8);
                    if (this.level <= 4) {
                        while (board.checkCollision(monsters[i], 4, 8, 1 - platformOffset - 2, monsters[i].getWidth() - 16, monsters[i].getHeight() - 2)) {
                            monsters[i].move(0, -4);
                        }
                    }
                    while (board.checkCollision(monsters[i], 1, 8, 1 + groundOffset, monsters[i].getWidth() - 16, monsters[i].getHeight() - 2)) {
                        monsters[i].move(0, -4);
                    }
                }
                switch (monsters[i].type) {
                    case 20:
                        enemyCenterX = monsters[i].getX() + monsterSprites[i].anchorX;
                        enemyCenterY = monsters[i].getY() + monsterSprites[i].anchorY;
                        if (monsterSprites[i].canMove) {
                            // Probe one step ahead: a change in height means a ledge, so turn around.
                            if (monsterSprites[i].flipped) {
                                monsters[i].move(6, 0);
                            } else {
                                monsters[i].move(-6, 0);
                            }
                            int previousY = monsters[i].getY();
                            monsters[i].move(0, 8);
                            onPlatform = false;
                            if (this.level <= 4) {
                                while (board.checkCollision(monsters[i], 4, 8, 1 - platformOffset - 2, monsters[i].getWidth() - 16, monsters[i].getHeight() - 2)) {
                                    monsters[i].move(0, -4);
                                    onPlatform = true;
                                }
                            }
                            while (board.checkCollision(monsters[i], 1, 8, 1 + groundOffset, monsters[i].getWidth() - 16, monsters[i].getHeight() - 2)) {
                                monsters[i].move(0, -4);
                            }
                            if (onPlatform) {
                                enemyCenterY -= platformOffset;
                            }
                            if (previousY != monsters[i].getY()) {
                                monsterSprites[i].canMove = false;
                                monsters[i].move(0, -8);
                                if (!monsterSprites[i].flipped) {
                                    monsters[i].move(6, 0);
                                } else {
                                    monsters[i].move(-6, 0);
                                }
                                monsterSprites[i].setFlipped(!monsterSprites[i].flipped);
                                monsterSprites[i].setAiState(0);
                                monsterSprites[i].setAction(0);
                                monsters[i].actionTicks = 0;
                                monsterSprites[i].delay = 0;
                                monsterSprites[i].jumping = true;
                                break;
                            }
                            if (!monsterSprites[i].flipped) {
                                monsters[i].move(6, 0);
                            } else {
                                monsters[i].move(-6, 0);
                            }
                        }
                        // enemyMapX and enemyMapY are this enemy's x and its y plus anchor
                        // and 8, both shifted by the map offsets, as inputs for hasEmptyTileBetween.
                        enemyMapX = monsters[i].getX() + Math.abs(board.getMapX());
                        enemyMapY = monsters[i].getY() + monsterSprites[i].anchorY + Math.abs(board.getMapY()) + 8;
                        if (onPlatform) {
                            enemyMapY -= platformOffset;
                        }
                        switch (monsterSprites[i].aiState) {
                            case 0:
                                monsterSprites[i].delay++;
                                if (monsterSprites[i].delay > enemyRanges[3]) {
                                    monsterSprites[i].delay = 0;
                                    monsterSprites[i].setAiState(1);
                                    monsterSprites[i].setAction(1);
                                    monsters[i].actionTicks = 0;
                                }
                                break;
                            case 1:
                                monsterSprites[i].canMove = true;
                                if (monsterSprites[i].active) {
                                    monsterSprites[i].active = false;
                                    monsterSprites[i].setFlipped(isAtMost(enemyCenterX, heroCenterX));
                                }
                                if (monsters[i].actionTicks > 10) {
                                    monsterSprites[i].jumping = false;
                                }
                                // The attack needs the hero within enemyRanges[0] horizontally and
                                // within 10 px vertically, with hasEmptyTileBetween false. A jumping flag
                                // left by a ledge turn is used up here and keeps the current
                                // facing for that one attack.
                                if (Math.abs(enemyCenterX - heroCenterX) < enemyRanges[0] && Math.abs(enemyCenterY - heroCenterY) < 10 && !hasEmptyTileBetween(heroMapX, enemyMapX, enemyMapY)) {
                                    if (monsterSprites[i].jumping) {
                                        monsterSprites[i].jumping = false;
                                    } else {
                                        monsterSprites[i].setFlipped(isAtMost(enemyCenterX, heroCenterX));
                                    }
                                    monsterSprites[i].setAiState(7);
                                    monsterSprites[i].setAction(5);
                                }
                                if (monsters[i].actionTicks > enemyRanges[2]) {
                                    monsterSprites[i].setAiState(0);
                                    monsterSprites[i].setAction(0);
                                    monsters[i].actionTicks = 0;
                                    break;
                                }
                                if (monsterSprites[i].flipped) {
                                    monsters[i].move(2, 0);
                                    break;
                                }
                                monsters[i].move(-2, 0);
                                break;
                            case 3:
                                if (monsterSprites[i].sheet.finished) {
                                    monsterSprites[i].setAiState(6);
                                    monsterSprites[i].setAction(3);
                                }
                                break;
                            case 4:
                                if (monsterSprites[i].flipped) {
                                    monsters[i].move(6, 0);
                                    break;
                                }
                                monsters[i].move(-6, 0);
                                break;
                            case 5:
                                if (monsterSprites[i].sheet.finished) {
                                    monsters[i].kill();
                                    // The restore branch breaks early, so one finished attack never
                                    // sets both restoreDropped and heartDropped. Both drop points
                                    // are 10 px right and 20 px down from the enemy.
                                    if (useAltActor && rollPercent(restoreDropChance)) {
                                        monsterSprites[i].restoreDropped = true;
                                        monsterSprites[i].restoreX = monsters[i].getX() + 10;
                                        monsterSprites[i].restoreY = monsters[i].getY() + 20;
                                        break;
                                    }
                                    if (rollPercent(heartDropChance)) {
                                        monsterSprites[i].heartDropped = true;
                                        monsterSprites[i].heartX = monsters[i].getX() + 10;
                                        monsterSprites[i].heartY = monsters[i].getY() + 20;
                                    }
                                }
                                break;
                            case 6:
                                if (monsterSprites[i].sheet.finished) {
                                    monsterSprites[i].setAiState(4);
                                    monsterSprites[i].setAction(6);
                                    monsterSprites[i].setFlipped(!monsterSprites[i].flipped);
                                }
                                break;
                            case 7:
                                if (Math.abs(enemyCenterX - heroCenterX) < enemyRanges[1]) {
                                    if (heroSprite.animState[1] == 2) {
                                        // The charge only starts when the hero's center is at least
                                        // enemyRanges[4] px inside a 320-wide span.
                                        // enemyChargeDistance becomes the distance to cover: for
                                        // example, heroCenterX 100 with heroSprite flipped gives
                                        // 220.
                                        if (heroCenterX > enemyRanges[4] && heroCenterX < 320 - enemyRanges[4]) {
                                            if (heroSprite.flipped) {
                                                enemyChargeDistance = 320 - heroCenterX;
                                            } else {
                                                enemyChargeDistance = heroCenterX;
                                            }
                                            enemyChargeCovered = 0;
                                            monsterSprites[i].setAiState(8);
                                            break;
                                        }
                                        if (monsterSprites[i].flipped) {
                                            monsters[i].move(6, 0);
                                        } else {
                                            monsters[i].move(-6, 0);
                                        }
                                        if (Math.abs(enemyCenterX - heroCenterX) < 6) {
                                            monsterSprites[i].setAiState(0);
                                            monsterSprites[i].setAction(0);
                                            monsters[i].actionTicks = 0;
                                        }
                                        break;
                                    }
                                    monsterSprites[i].setAiState(3);
                                    monsterSprites[i].setAction(2);
                                    break;
                                }
                                if (monsterSprites[i].flipped) {
                                    monsters[i].move(6, 0);
                                    break;
                                }
                                monsters[i].move(-6, 0);
                                break;
                            case 8:
                                // enemyChargeCovered counts the distance covered in 6 px steps. For
                                // a target of 220 that is 37 steps, or 222 px, before the enemy
                                // turns and idles.
                                if (enemyChargeCovered >= enemyChargeDistance) {
                                    monsterSprites[i].setFlipped(!monsterSprites[i].flipped);
                                    monsterSprites[i].setAiState(0);
                                    monsterSprites[i].setAction(0);
                                    monsters[i].actionTicks = 0;
                                    break;
                                }
                                enemyChargeCovered += 6;
                                if (monsterSprites[i].flipped) {
                                    monsters[i].move(6, 0);
                                    break;
                                }
                                monsters[i].move(-6, 0);
                                break;
                            default:
                                break;
                        }
                        if (monsterSprites[i].canMove) {
                            boolean hitWall = board.checkCollision(monsters[i], 1, 0, 1, 12, 30);
                            if (monsterSprites[i].flipped) {
                                hitWall = board.checkCollision(monsters[i], 1, 10, 1, 12, 30);
                            }
                            if (hitWall) {
                                monsters[i].move(-Entity.stepSize, 0);
                                monsterSprites[i].setFlipped(!monsterSprites[i].flipped);
                                monsterSprites[i].setAiState(0);
                                monsterSprites[i].setAction(0);
                                monsters[i].actionTicks = 0;
                                monsterSprites[i].delay = 0;
                            }
                        }
                        break;
                    case 21:
                        enemyCenterX = monsters[i].getX() + monsterSprites[i].anchorX;
                        enemyCenterY = monsters[i].getY() + monsterSprites[i].anchorY;
                        if (monsterSprites[i].canMove) {
                            if (monsterSprites[i].flipped) {
                                monsters[i].move(1, 0);
                            } else {
                                monsters[i].move(-1, 0);
                            }
                            int previousY = monsters[i].getY();
                            monsters[i].move(0, 8);
                            onPlatform = false;
                            if (this.level <= 4) {
                                while (board.checkCollision(monsters[i], 4, 8, 1 - platformOffset - 2, monsters[i].getWidth() - 16, monsters[i].getHeight() - 2)) {
                                    monsters[i].move(0, -4);
                                    onPlatform = true;
                                }
                            }
                            while (board.checkCollision(monsters[i], 1, 8, 1 + groundOffset, monsters[i].getWidth() - 16, monsters[i].getHeight() - 2)) {
                                monsters[i].move(0, -4);
                            }
                            if (onPlatform) {
                                enemyCenterY -= platformOffset;
                            }
                            // On a ledge, kind 21 turns into action 13 at aiState 1 instead of
                            // idling, and its probe step is 1 px.
                            if (previousY != monsters[i].getY()) {
                                monsterSprites[i].canMove = false;
                                monsters[i].move(0, -8);
                                if (!monsterSprites[i].flipped) {
                                    monsters[i].move(1, 0);
                                } else {
                                    monsters[i].move(-1, 0);
                                }
                                monsterSprites[i].setFlipped(!monsterSprites[i].flipped);
                                monsterSprites[i].setAiState(1);
                                monsterSprites[i].setAction(13);
                                monsters[i].actionTicks = 0;
                                monsterSprites[i].delay = 0;
                                monsterSprites[i].jumping = true;
                                break;
                            }
                            if (!monsterSprites[i].flipped) {
                                monsters[i].move(1, 0);
                            } else {
                                monsters[i].move(-1, 0);
                            }
                        }
                        enemyMapX = monsters[i].getX() + Math.abs(board.getMapX());
                        enemyMapY = monsters[i].getY() + monsterSprites[i].anchorY + Math.abs(board.getMapY()) + 8;
                        if (onPlatform) {
                            enemyMapY -= platformOffset;
                        }
                        switch (monsterSprites[i].aiState) {
                            case 1:
                                monsterSprites[i].canMove = true;
                                if (monsterSprites[i].active) {
                                    monsterSprites[i].active = false;
                                    monsterSprites[i].setFlipped(isAtMost(enemyCenterX, heroCenterX));
                                }
                                if (Math.abs(enemyCenterX - heroCenterX) < throwerRanges[0] && Math.abs(enemyCenterY - heroCenterY) < 10 && !hasEmptyTileBetween(heroMapX, enemyMapX, enemyMapY)) {
                                    monsterSprites[i].setFlipped(isAtMost(enemyCenterX, heroCenterX));
                                    monsterSprites[i].setAiState(3);
                                    monsterSprites[i].setAction(14);
                                }
                                if (monsterSprites[i].flipped) {
                                    monsters[i].move(1, 0);
                                    break;
                                }
                                monsters[i].move(-1, 0);
                                break;
                            case 3:
                                if (monsterSprites[i].sheet.finished) {
                                    monsterSprites[i].setFlipped(isAtMost(enemyCenterX, heroCenterX));
                                    monsterSprites[i].setAiState(9);
                                    monsterSprites[i].setAction(17);
                                    monsterSprites[i].dying = true;
                                    monsterSprites[i].throwFlipped = monsterSprites[i].flipped;
                                    monsterSprites[i].hurt = true;
                                    monsterSprites[i].delay = 0;
                                    // The weapon starts 30 px beyond the anchor on the side the
                                    // enemy faces, and launchOffsetY above its anchor. throwFlipped
                                    // records that facing at the moment of the throw.
                                    int launchX = monsters[i].getX() - monsterSprites[i].anchorX - 30;
                                    if (monsterSprites[i].throwFlipped) {
                                        launchX = monsters[i].getX() + monsterSprites[i].anchorX + 30;
                                    }
                                    int launchY = monsters[i].getY() + monsterSprites[i].anchorY - launchOffsetY;
                                    monsterSprites[i].weapon.spawn(launchX, launchY);
                                }
                                break;
                            case 4:
                                if (monsterSprites[i].flipped) {
                                    monsters[i].move(6, 0);
                                    break;
                                }
                                monsters[i].move(-6, 0);
                                break;
                            case 5:
                                if (monsterSprites[i].sheet.finished) {
                                    monsters[i].kill();
                                    if (useAltActor && rollPercent(restoreDropChance)) {
                                        monsterSprites[i].restoreDropped = true;
                                        monsterSprites[i].restoreX = monsters[i].getX() + 10;
                                        monsterSprites[i].restoreY = monsters[i].getY() + 20;
                                        break;
                                    }
                                    if (rollPercent(heartDropChance)) {
                                        monsterSprites[i].heartDropped = true;
                                        monsterSprites[i].heartX = monsters[i].getX() + 10;
                                        monsterSprites[i].heartY = monsters[i].getY() + 20;
                                    }
                                }
                                break;
                            case 9:
                                monsterSprites[i].delay++;
                                if (monsterSprites[i].delay > 20) {
                                    monsterSprites[i].delay = 0;
                                    monsters[i].type = 20;
                                    monsterSprites[i].resetStats();
                                    monsterSprites[i].setAction(0);
                                    monsterSprites[i].setAiState(0);
                                    monsterSprites[i].delay = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        if (monsterSprites[i].canMove) {
                            boolean hitWall = board.checkCollision(monsters[i], 1, 0, 1, 12, 30);
                            if (monsterSprites[i].flipped) {
                                hitWall = board.checkCollision(monsters[i], 1, 10, 1, 12, 30);
                            }
                            if (hitWall) {
                                monsters[i].move(-Entity.stepSize, 0);
                                monsterSprites[i].setFlipped(!monsterSprites[i].flipped);
                                monsterSprites[i].setAiState(1);
                                monsterSprites[i].setAction(13);
                                monsters[i].actionTicks = 0;
                                monsterSprites[i].delay = 0;
                            }
                        }
                        break;
                    case 22:
                        enemyCenterX = monsters[i].getX() + monsterSprites[i].anchorX;
                        enemyCenterY = monsters[i].getY() + monsterSprites[i].anchorY;
                        switch (monsterSprites[i].aiState) {
                            case 1:
                                if (monsterSprites[i].active) {
                                    monsterSprites[i].active = false;
                                    monsterSprites[i].setFlipped(isAtMost(enemyCenterX, heroCenterX));
                                    // homeY stores the home height at first activation.
                                    // patrolDistance counts the pixels travelled, so the patrol
                                    // turns every patrolLength px.
                                    monsterSprites[i].homeY = monsters[i].getY();
                                }
                                if (monsterSprites[i].flipped) {
                                    monsters[i].move(1, 0);
                                } else {
                                    monsters[i].move(-1, 0);
                                }
                                monsterSprites[i].patrolDistance += 1;
                                if (monsterSprites[i].patrolDistance >= patrolLength) {
                                    monsterSprites[i].jumping = false;
                                    monsterSprites[i].patrolDistance = 0;
                                    monsterSprites[i].setFlipped(!monsterSprites[i].flipped);
                                }
                                if (Math.abs(enemyCenterX - heroCenterX) < 30 && !monsterSprites[i].jumping) {
                                    monsterSprites[i].setFlipped(isAtMost(enemyCenterX, heroCenterX));
                                    monsterSprites[i].setAiState(3);
                                }
                                break;
                            case 3:
                                // The enemy descends by retreatSpeed per frame until it is no more
                                // than 20 px above the hero's center, then switches to aiState 10.
                                if (enemyCenterY - heroCenterY > -20) {
                                    monsterSprites[i].setAiState(10);
                                    break;
                                }
                                monsterSprites[i].patrolDistance += 1;
                                if (monsterSprites[i].flipped) {
                                    monsters[i].move(1, retreatSpeed);
                                    break;
                                }
                                monsters[i].move(-1, retreatSpeed);
                                break;
                            case 5:
                                // Action 6 falls 6 px per frame until it touches ground, or a
                                // layer-4 platform on levels 4 and below. Action 7 then plays, and
                                // kill runs when that action's sheet finishes.
                                if (monsterSprites[i].action == 6) {
                                    monsters[i].move(0, 6);
                                    if (this.level <= 4 && board.checkCollision(monsters[i], 4, 8, 1 + edgeOffset, monsters[i].getWidth() - 16, monsters[i].getHeight() - 2)) {
                                        monsterSprites[i].setAction(7);
                                    }
                                    if (board.checkCollision(monsters[i], 1, 8, 1, monsters[i].getWidth() - 16, monsters[i].getHeight() - 2)) {
                                        monsterSprites[i].setAction(7);
                                    }
                                    break;
                                }
                                if (monsterSprites[i].action == 7 && monsterSprites[i].sheet.finished) {
                                    monsters[i].kill();
                                    break;
                                }
                                if (monsterSprites[i].sheet.finished) {
                                    monsterSprites[i].setAction(6);
                                }
                                break;
                            case 10:
                                if (monsters[i].getY() <= monsterSprites[i].homeY) {
                                    monsterSprites[i].setAiState(1);
                                    monsterSprites[i].setAction(3);
                                    monsterSprites[i].jumping = true;
                                    break;
                                }
                                monsterSprites[i].patrolDistance += 1;
                                if (monsterSprites[i].flipped) {
                                    monsters[i].move(1, -retreatSpeed);
                                    break;
                                }
                                monsters[i].move(-1, -retreatSpeed);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 23:
                        enemyCenterX = monsters[i].getX() + monsterSprites[i].anchorX;
                        enemyCenterY = monsters[i].getY() + monsterSprites[i].anchorY;
                        switch (monsterSprites[i].aiState) {
                            case 1:
                                if (monsterSprites[i].active) {
                                    monsterSprites[i].active = false;
                                    monsterSprites[i].setFlipped(isAtMost(enemyCenterX, heroCenterX));
                                    monsterSprites[i].homeY = monsters[i].getY();
                                }
                                if (monsterSprites[i].flipped) {
                                    monsters[i].move(dashSpeed, 0);
                                } else {
                                    monsters[i].move(-dashSpeed, 0);
                                }
                                monsterSprites[i].patrolDistance += Math.abs(dashSpeed);
                                if (monsterSprites[i].patrolDistance >= patrolLength) {
                                    monsterSprites[i].jumping = false;
                                    monsterSprites[i].patrolDistance = 0;
                                    monsterSprites[i].setFlipped(!monsterSprites[i].flipped);
                                }
                                // canDrop makes this strike fire once. The cloud starts 4 px left
                                // of the enemy or 33 px right, depending on facing, and 4 px below
                                // it.
                                if (monsterSprites[i].canDrop && Math.abs(enemyCenterX - heroCenterX) < 30 && !monsterSprites[i].jumping) {
                                    monsterSprites[i].setAiState(3);
                                    monsterSprites[i].dying = true;
                                    monsterSprites[i].throwFlipped = monsterSprites[i].flipped;
                                    if (!monsterSprites[i].throwFlipped) {
                                        monsterSprites[i].originX = monsters[i].getX() - 4;
                                    } else {
                                        monsterSprites[i].originX = monsters[i].getX() + 33;
                                    }
                                    monsterSprites[i].strikeX = 0;
                                    monsterSprites[i].strikeY = 0;
                                    monsterSprites[i].originY = monsters[i].getY() + 4;
                                    monsterSprites[i].hurt = true;
                                    monsterSprites[i].canDrop = false;
                                    monsterSprites[i].fallingShot = new Animation(cloudImage, 13, 20, 0);
                                    monsterSprites[i].fallingShot.setPosition(monsterSprites[i].originX, monsterSprites[i].originY);
                                }
                                break;
                            case 3:
                                if (!monsterSprites[i].hurt) {
                                    monsterSprites[i].setAiState(1);
                                    monsterSprites[i].setAction(18);
                                    monsterSprites[i].jumping = true;
                                }
                                break;
                            case 5:
                                if (monsterSprites[i].sheet.finished) {
                                    monsters[i].kill();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                if (monsters[i].hitFlash) {
                    monsters[i].flashTimer++;
                    if (monsters[i].flashTimer == 5) {
                        monsters[i].flashTimer = 0;
                        monsters[i].hitFlash = false;
                    }
                }
                // Touch damage is tested against altActor while it is in use, and
                // against heroSprite otherwise.
                if (useAltActor) {
                    if (spritesOverlap(monsterSprites[i], altActor)) {
                        handleHit();
                    }
                } else if (spritesOverlap(monsterSprites[i], heroSprite)) {
                    handleHit();
                }
            }
        }
    }
    private Image axeImage;
    private SpawnPoint spawn;
    private int openingPhase;
    private int shakeTicks;
    private int endTick;
	private static void drawNumber(Graphics g, int number, Image sheet, int x, int y) {
        String text = number+"";
        int textLen = text.length();
        // The strip holds eleven cells, so a 110-pixel-wide strip gives 10-pixel cells.
        int cellH = sheet.getHeight();
        int cellW = sheet.getWidth() / 11;
        for(int i = 0; i < textLen; i++)//个十百千万
        {
            int digit = text.charAt(i)-48;
            g.setClip(x+i*cellW, y, cellW, cellH);
            g.drawImage(sheet, x+(i-digit)*cellW, y, 0);
        }
        g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
    }
	/*按计时绘制横向帧条中的一帧，最后一帧播放完时返回 true*/
	private boolean drawFrame(int stripType, Image strip, Graphics g, int timer, int x, int y)
	{
	    if(stripType==0)
	    {
	        frameW = 27;
	        frameH = 25;
	    }
	    else if(stripType==1)
	    {
	        frameW = 13;
	        frameH = 13;
	    }
	    g.setClip(x,y, frameW, frameH);
	    if(stripType==1)
	    {
	        // Each frame is held for ticksPerFrame ticks. With ticksPerFrame 5 and stripType 1,
	        // ticks 0-4, 5-9 and 10-14 show frames 0, 1 and 2, and true is returned only at tick 14
	        // exactly.
	        if(timer<ticksPerFrame)
	        {
	            g.drawImage(strip, x, y, 20);
	        }
	        else if(timer<(ticksPerFrame<<1))
	        {
	            x= (x-frameW);
	            g.drawImage(strip, x,y, 20);
	        }
	        else
	        {
	             x= (x-(frameW<<1));
	             g.drawImage(strip,x,y, 20);
	             if(timer==3*ticksPerFrame-1)
	            {
	                return true;
	            }
	        }
	    }
	    else{
	        if(timer<ticksPerFrame)
	        {
	            g.drawImage(strip, x, y, 20);
	        }
	        else if(timer<(ticksPerFrame<<1))
	        {
	            x= (x-frameW);
	            g.drawImage(strip, x,y, 20);
	        }
	        else if(timer<3*ticksPerFrame)
	        {
	             x= (x-(frameW<<1));
	             g.drawImage(strip,x,y, 20);
	        }
	        else
	        {
	             x= (x-(frameW*3));
	             g.drawImage(strip,x,y, 20);
	             // For stripType 0 completion is tick 4*ticksPerFrame-1, for example 19 when
	             // ticksPerFrame is 5.
	             if(timer==4*ticksPerFrame-1)
	            {
	                return true;
	            }
	        }
	    }
	    return false;
	}
	
	private void releaseResources()
    {
        //尝试着帮系统清除占用的空间
        chargedAxe = null;
        board = null;
        pickups = null;
        monsters = null;
        boss = null;
        bossShield = null;
        bossStrike = null;
        bossShots = null;
        bossShotSpeeds=null;
        shotInFlight = null;
        heroSprite = null;
        altActor = null;
        monsterSprites = null;
    }

    private void enterLevel()
    {
    	releaseResources();
    	clearScreen = true;
    	cameraDrift = 0;
        pickupBreakTicks = 0;
        hasLoaded = false;
        hintShown = false;
        bossTimer = 0;
        carryLeft = (carryRight = false);
        if (level > 4)
        {
            heroGroundOffset = 0;
            groundOffset = 0;
        }
        else
        {
            heroGroundOffset = 6;
            groundOffset = 4;
        }
        levelTimer = 0;
        finished = false;
        flagN = false;
        clearFlag = false;
        bossActive = false;
        pickupStruck = false;
        board = new LevelMap();
        levelTimer = 0;
        playPhase = 0;
        player.setup(0);
        // (level-1)/4+1 groups levels in fours, so levels 5-8 give 2. The start position set here
        // differs from loadLevel for groups 3 and 4.
        switch((level-1)/4+1){
        case 1:player.setStart(0,180);break;
        case 2:player.setStart(0,180);break;
        case 3:player.setStart(0,180);break;
        case 4:player.setStart(0,160);
        }
        board.loadLevel(level);
        heroSprite = new Sprite(0);
        heroSprite.setAction(1);
        board.tileMap.coins = 0;
        useAltActor = false;
    }
    
    private void loadLevel()
    {
    	clearScreen = true;
        cameraY = 0;
        jumping = false;
        releaseResources();
        cameraDrift = 0;
        pickupBreakTicks = 0;
        hasLoaded = false;
        hintShown = false;
        bossTimer = 0;
        carryLeft = (carryRight = false);
        if (level > 4)
        {
            heroGroundOffset = 0;
            groundOffset = 0;
        }
        else
        {
            heroGroundOffset = 6;
            groundOffset = 4;
        }
        levelTimer = 0;
        finished = false;
        flagN = false;
        clearFlag = false;
        bossActive = false;
        pickupStruck = false;
        board = new LevelMap();
        levelTimer = 0;
        playPhase = 0;
        player.setup(0);
        switch((level-1)/4+1){
        case 1:player.setStart(0,180);break;
        case 2:player.setStart(0,180);break;
        case 3:player.setStart(0,120);break;
        case 4:player.setStart(0,180);break;
        }
        //初始化射出的斧头
        for (int i = 0; i < axes.length; i++) axes[i] = new Animation(axeImage, 20, 21, 0);
        //初始化蓄力射出的斧头
        chargedAxe = new Animation(axe2Image, 36, 39, 1);
        //清空动画点
        for (int i = 0; i < axes.length; i++) axes[i].reset();
        
        board.loadLevel(level);
        
        //陷阱的出生---获取地图的陷阱点
        pickups = new Pickup[board.traps.size()];
        for (int i = 0; i < pickups.length; i++)
        {
            spawn = ((SpawnPoint)board.traps.elementAt(i));
            pickups[i] = new Pickup(blockImage, 32, 25, spawn.x, spawn.y, spawn.type);
        }
        
        // Every group 1-4 builds enemies the same way. A spawn type outside 20-23 leaves that
        // monsters slot null.
        int levelGroup = (level-1)/4+1;
        //敌人的出生--获取敌人的出生点
        monsters = new Enemy[board.monsters.size()];

        switch(levelGroup){
        case 2:
        case 1:
        case 3:
        case 4:
         	for (int i = 0; i < monsters.length; i++)
            {
                spawn = ((SpawnPoint)board.monsters.elementAt(i));
                switch(spawn.type){
                case 20:monsters[i] = new Enemy(24, 40, spawn.x, spawn.y, 20); break;
                case 21:monsters[i] = new Enemy(24, 40, spawn.x, spawn.y, 21); break;
                case 22:monsters[i] = new Enemy(24, 40, spawn.x, spawn.y, 22); break;
                case 23:monsters[i] = new Enemy(24, 40, spawn.x, spawn.y, 23); break;
                }
            }
            break;
        }
        // Every fourth level is a boss level, which starts with 20 bossLives and bossDefeated
        // cleared.
        if(level%4 == 0){
        	bossDefeated = false;
        	bossLives = 20;
        }
        switch(level){
        case 4:
        	boss = new Sprite(12);
        	boss.setAction(0);
            boss.mapX = 2336;
            boss.mapY = 152;
            boss.flipped = true;
            boss.setFlipped(boss.flipped);
            bossShots = new Sprite[3];
            for (int i = 0; i < bossShots.length; i++) bossShots[i] = new Sprite(13);
            bossShotPositions = new int[bossShots.length][2];
            bossShotSpeeds = new int[bossShots.length][2];
            shotInFlight = new boolean[bossShots.length];
            break;
        case 8:
        	boss = new Sprite(6);
        	boss.setAction(0);
            boss.mapX = 2304;
            boss.mapY = 138;
            bossShield = new Sprite(7);
        	bossShield.setAction(1);
        	try{
        		bossImg1 = Image.createImage("/res/boss2_1.png");
        		bossImg2 = Image.createImage("/res/boos2_2.png");
        	}catch(Exception e){}
            break;
        case 12:
        	boss = new Sprite(8);
        	boss.setAction(0);
            boss.mapX = 2272;
            boss.mapY = 192;
            bossStrike = new Sprite(9);
            bossStrike.setAction(0);
            bossShots = new Sprite[5];
            for (int i = 0; i < bossShots.length; i++) bossShots[i] = new Sprite(11);
            bossShotPositions = new int[bossShots.length][2];
            bossShotSpeeds = new int[bossShots.length][2];
            shotInFlight = new boolean[bossShots.length];
            break;
        case 16:
        	bossScreenX = -65;
        	bossScreenY = 185;
        	boss = new Sprite(4);
        	boss.setAction(1);
        	try{
        		Image.createImage("/map/po.png");
	        	Image.createImage("/map/shu.png");
	        	Image.createImage("/map/qiuRole.png");
	        	Image.createImage("/map/girls.png");
        	}catch(Exception e){}
        	break;
        }
        heroSprite = new Sprite(0);
        heroSprite.setAction(1);
        altActor = new Sprite(10);
        altActor.setAction(1);
        
        // monsterSprites is sized by the monster list, so index i pairs with monsters[i]. A type
        // outside 20-23 leaves the slot null.
        monsterSprites = new Sprite[board.monsters.size()];
        for (int i = 0; i < monsterSprites.length; i++)
        {
        switch(monsters[i].type){
        case 20:
            monsterSprites[i] = new Sprite(1);
            monsterSprites[i].setAction(1);
        	break;
        case 21:
        	monsterSprites[i] = new Sprite(5);
        	monsterSprites[i].setAction(13);
        	break;
        case 22:
        	monsterSprites[i] = new Sprite(2);
        	monsterSprites[i].setAction(3);
        	break;
        case 23:
        	monsterSprites[i] = new Sprite(3);
        	monsterSprites[i].setAction(18);
        	break;
        default:
        	break;
        }
        }
        // useAltActor is cleared only after every level object has been built.
        setUseAltActor(false);
    }
    private void paintOpening(Graphics g){
        // openingPhase selects the opening phase: 0 is the first scene and 1 the title scene.
        switch(openingPhase){
        case 0:{
	    		if(cgStep==5){
		    		g.drawImage(cgImages[1], cgX[0], 0, 20);
		    	}else if(cgStep>=6){
		    		if(cgStep>9){
		    			// From step 10, shakeTicks counts frames and odd frames draw 1 pixel up and
		    			// left to shake the image.
		    			shakeTicks++;
			    		if(shakeTicks%2 == 0){
			    			g.drawImage(cgImages[2], cgX[0], 0, 20);
			    		}else{
			    			g.drawImage(cgImages[2], cgX[0]-1, -1, 20);
			    		}
		    		}else g.drawImage(cgImages[2], cgX[0], 0, 20);
			    }else{
			    	g.drawImage(cgImages[0], cgX[0], cgY[0], 20);
			    }
	    		if(cgY[0]-3 < 240-cgImages[0].getHeight()){
	    			cgY[0] = 240-cgImages[0].getHeight();
	    			cgStep++;
	    		}else{
	    			cgY[0] -= 3;
	    			return;
	    		}
	    		if(cgStep<=9)
	    		g.drawImage(cgOverlayImages[0], cgX[1], cgY[1], 20);
	    		if(cgStep == 1){
	    		}else if(cgStep == 2){
	    			cgY[1] += 20;
	    		}else if(cgStep == 3){
	    			cgY[1] += 30;
	    		}else if(cgStep == 4){
	    			cgY[1] += 30;
	    		}else if(cgStep == 5){
	    			g.drawImage(cgOverlayImages[1], cgX[2], cgY[2], 20);
	    		}else if(cgStep == 6){
	    			FrameBuffer.draw(g, overlayColour, 0, 0, CANVAS_WIDTH,
	                         CANVAS_HEIGHT);
	    			cgX[2] = (320-cgOverlayImages[2].getWidth())/2;
	    			cgY[2] = 80-cgOverlayImages[2].getHeight();
	                g.drawImage(cgOverlayImages[2], cgX[2], cgY[2], 20);
	    		}else if(cgStep == 7){
	    			FrameBuffer.draw(g, overlayColour, 0, 0, CANVAS_WIDTH,
                            CANVAS_HEIGHT);
	    			cgX[2] = (320-cgOverlayImages[3].getWidth())/2;
	    			cgY[2] = 80-cgOverlayImages[3].getHeight();
	               g.drawImage(cgOverlayImages[3], cgX[2], cgY[2], 20);
	    		}else if(cgStep == 8){
	    			g.setColor(0xFFFFFF);
	                g.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
	    		}else if(cgStep == 9){
	    			FrameBuffer.draw(g, overlayColour, 0, 0, CANVAS_WIDTH,
	                        CANVAS_HEIGHT);
	    			g.drawImage(cgImages[2], cgX[0], 0, 20);
	    		}else{
	    			cgX[2] = (320-cgOverlayImages[4].getWidth())/2;
	    			cgY[2] = 80-cgOverlayImages[4].getHeight();
	    			if(shakeTicks%2 == 0){
		                g.drawImage(cgOverlayImages[4], cgX[2], cgY[2], 20);
	    			}else{
	    				g.drawImage(cgOverlayImages[4], cgX[2]-1, cgY[2]-1, 20);
	    			}
		            // After 13 shaking frames the second phase starts. cgImages and cgOverlayImages
		            // are replaced, and cgOverlayImages then holds only indices 0-3.
		            if(shakeTicks>12){
		            	openingPhase = 1;
            			cgStep = 0;
            			shakeTicks = 0;
            			try{
            			cgImages = new Image[5];
	    	    		for(int i=0;i<5;i++)cgImages[i] = Image.createImage("/cg/cg2_"+i+".png");
	    	    		cgOverlayImages = new Image[4];
	    	    		for(int i=0;i<4;i++)cgOverlayImages[i] = Image.createImage("/cg/title"+i+".png");
            			}catch(Exception e){}
	    	    		cgX[0] = 0;
	    	            cgY[0] = 240 - cgImages[0].getHeight();
	    	            cgX[1] = 160;
	    	            cgY[1] = -cgImages[1].getHeight();
	    	            cgX[2] = 160;
	    	            cgY[2] = -cgImages[2].getHeight();
	    	            cgX[3] = 160;
	    	            cgY[3] = -cgImages[2].getHeight()-cgImages[3].getHeight();
	    	            shaking = false;
	    	            cgX[4] = 0;
	    	            cgY[4] = -cgImages[4].getHeight();
		            }
	    		}
        	}
        	break;
        case 1:{
        	g.setColor(1);
	    	g.fillRect(0,0,CANVAS_WIDTH,CANVAS_HEIGHT);
	    	int off=0;
	    	if(shaking){
	    		shakeTicks++;
	    		if(shakeTicks%2 == 0)off = 1;
	    	}
	    	g.drawImage(cgImages[0], cgX[0]-off, cgY[0]-off, 20);
        	if(cgY[0]+3 > -1){shaking = true;
        					  cgY[0] = -1;
        					  cgStep++;
        					  }else{cgY[0] += 3;return;}
        	
        	if(cgY[1]>230){
        		cgY[2] +=14;
        		cgY[3] +=19;
        	}
        	if(cgY[1]<=240)cgY[1] +=14;
        	g.drawImage(cgImages[1], cgX[1], cgY[1], 17);
        	
        	g.drawImage(cgImages[2], cgX[2], cgY[2], 17);
        	
        	g.drawImage(cgImages[3], cgX[3], cgY[3], 17);
        	
        	if(cgY[2]>=240){
        		shaking = false;
        		if(cgY[4]+cgImages[4].getHeight()>27){
	        		g.setClip(0, 0, 320, (cgY[4]+cgImages[4].getHeight())-27);
		            g.drawImage(cgOverlayImages[0], 0, 0, 20);
        		}
		        g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
        		g.drawImage(cgImages[4], cgX[4], cgY[4], 20);
        		cgY[4] += 15;
        		if(cgY[4] >= 240){
        			endTick++;
        			if(endTick == 1 || endTick ==4){
        				g.drawImage(cgOverlayImages[1], 160, 117, 17);
        			}else if(endTick == 2 || endTick ==5){
	        			g.drawImage(cgOverlayImages[2], 160, 117, 17);
	        		}else if(endTick == 3 || endTick ==6){
	        			g.drawImage(cgOverlayImages[3], 160, 117, 17);
	        		}else{
	        			g.drawImage(cgOverlayImages[3], 160, 117, 17);
	        		}
        			if(endTick==30)startTransition(44,1);}
	        	}
        	}
        break;
        default:break;
        }
    }
    private Image[] logoImages;
    private int jumpCount;
    private static Image menuBackground;

    // 根据场景加载图片
    private void loadScene(int screenId) {
        try {
            switch (screenId) {
                case 0:
                    // The frame count is taken from logoCount, which must be set before scene 0
                    // loads; a count of zero gives an empty array.
                    logoImages = new Image[logoCount];
                    // 加载LOGO图片
                    for (int i = 0; i < logoCount; i++) {
                        try {
                            String name = "logo" + i + ".png";
                            // 从资源表读取并还原数据
                            byte[] data = null;
                            for (int k = 0; k < resourceNames.length; k++) {
                                if (name.equals(resourceNames[k])) {
                                    resourceStream = new DataInputStream(name.getClass().getResourceAsStream("/" + k));
                                    byte[] buf = new byte[resourceSizes[k]];
                                    resourceStream.readFully(buf);
                                    resourceStream.close();
                                    resourceStream = null;
                                    for (int b = 0; b < buf.length; b++) {
                                        buf[b] -= 8;
                                    }
                                    data = buf;
                                    break;
                                }
                            }
                            logoImages[i] = Image.createImage(data, 0, data.length);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 1:
                    try {
                        if (musicIcon0 == null) {
                            musicIcon0 = Image.createImage("/music0.png");
                            musicIcon1 = Image.createImage("/music1.png");
                            musicIcon2 = Image.createImage("/music2.png");
                            musicIcon3 = Image.createImage("/music3.png");
                        }
                    } catch (Exception e) {
                    }
                    titleImage = Image.createImage("/cg/title3.png");
                    raceModeOnImage = Image.createImage("/js0.png");
                    raceModeOffImage = Image.createImage("/js1.png");
                    normalModeOnImage = Image.createImage("/pt0.png");
                    normalModeOffImage = Image.createImage("/pt1.png");
                    menuBackground = Image.createImage("/cg/title0.png");
                    menuArrowImage = Image.createImage("/cdjt.png");
                    // With hasMoreGames the menu gets a sixth entry, the more.png image, so
                    // cdImages holds 6 images instead of 5, and code that indexes it must allow
                    // for either length.
                    if (hasMoreGames) {
                        cdImages = new Image[6];
                        for (int i = 0; i < 5; i++) {
                            cdImages[i] = Image.createImage("/cd" + i + ".png");
                        }
                        cdImages[5] = Image.createImage("/more.png");
                    } else {
                        cdImages = new Image[5];
                        for (int i = 0; i < 5; i++) {
                            cdImages[i] = Image.createImage("/cd" + i + ".png");
                        }
                    }
                    break;
                case 2:
                    cdSmallImages = new Image[3];
                    cdSmallImages[0] = Image.createImage("/cd1.png");
                    cdSmallImages[1] = Image.createImage("/cd2.png");
                    cdSmallImages[2] = Image.createImage("/cd5.png");
                    cdkImages = new Image[2];
                    cdkImages[0] = Image.createImage("/cdk0.png");
                    cdkImages[1] = Image.createImage("/cdk1.png");
                    break;
                case 15:
                    axes = new Animation[3];
                    bonusCount = 0;
                    coinTargetImage = Image.createImage("/xuQiu.png");
                    tongGuanImage = Image.createImage("/tongGuan.png");
                    guoGuanImage = Image.createImage("/guoGuan.png");
                    failImage = Image.createImage("/fail.png");
                    cdSmallImages = new Image[3];
                    cdSmallImages[0] = Image.createImage("/cd1.png");
                    cdSmallImages[1] = Image.createImage("/cd2.png");
                    cdSmallImages[2] = Image.createImage("/cd5.png");
                    cdkImages = new Image[2];
                    cdkImages[0] = Image.createImage("/cdk0.png");
                    cdkImages[1] = Image.createImage("/cdk1.png");
                    hitSparkImage = Image.createImage("/res/daGuai.png");
                    blockImage = Image.createImage("/res/dang.png");
                    breakImage = Image.createImage("/res/bz0.png");
                    cloudImage = Image.createImage("/res/zd.png");
                    stoneImage = Image.createImage("/res/shitou1.png");
                    Image.createImage("/res/shitou2.png");
                    hudPanelImage = Image.createImage("/tou.png");
                    lifeIcon = Image.createImage("/xing.png");
                    axeImage = Image.createImage("/axe.png");
                    axe2Image = Image.createImage("/axe2.png");
                    Image.createImage("/numbers.png");
                    heartImage = Image.createImage("/res/live.png");
                    coinIcon = Image.createImage("/money2.png");
                    timesSignImage = Image.createImage("/moneyX.png");
                    moneyNumImage = Image.createImage("/moneyNum.png");
                    digitImage = Image.createImage("/guan.png");
                    player = new Player(32, 32, 13);
                    level = 1;
                    enterLevel();
                    board.tileMap.coins = 0;
                    return;
                case 5:
                    axes = new Animation[3];
                    if (normalSaveLevel == 0) {
                        bonusCount = 1;
                    }
                    dieImage = Image.createImage("/die.png");
                    tongGuanImage = Image.createImage("/tongGuan.png");
                    guoGuanImage = Image.createImage("/guoGuan.png");
                    failImage = Image.createImage("/fail.png");
                    restorePickupImage = Image.createImage("/prop1.png");
                    heartPickupImage = Image.createImage("/prop2.png");
                    hitSparkImage = Image.createImage("/res/daGuai.png");
                    blockImage = Image.createImage("/res/dang.png");
                    breakImage = Image.createImage("/res/bz0.png");
                    cloudImage = Image.createImage("/res/zd.png");
                    stoneImage = Image.createImage("/res/shitou1.png");
                    Image.createImage("/res/shitou2.png");
                    hudPanelImage = Image.createImage("/tou.png");
                    lifeIcon = Image.createImage("/xing.png");
                    axeImage = Image.createImage("/axe.png");
                    axe2Image = Image.createImage("/axe2.png");
                    Image.createImage("/numbers.png");
                    heartImage = Image.createImage("/res/live.png");
                    coinIcon = Image.createImage("/money2.png");
                    timesSignImage = Image.createImage("/moneyX.png");
                    moneyNumImage = Image.createImage("/moneyNum.png");
                    digitImage = Image.createImage("/guan.png");
                    player = new Player(32, 32, 13);
                    loadLevel();
                    // resumedSave decides whether saved values carry over: with choice 0 lives come
                    // from savedLives and coins from normalSaveCoins, otherwise only coins come
                    // from raceSaveCoins; without resumedSave the level starts with zero coins.
                    if (resumedSave) {
                        if (choice == 0) {
                            player.lives = savedLives;
                            board.tileMap.coins = normalSaveCoins;
                        } else {
                            board.tileMap.coins = raceSaveCoins;
                        }
                    } else {
                        board.tileMap.coins = 0;
                    }
                    break;
                case 44:
                    cgImages = new Image[3];
                    for (int i = 0; i < cgImages.length; i++) {
                        cgImages[i] = Image.createImage("/cg/cg0_" + i + ".png");
                    }
                    cgOverlayImages = new Image[5];
                    for (int i = 0; i < cgOverlayImages.length; i++) {
                        cgOverlayImages[i] = Image.createImage("/cg/cg1_" + i + ".png");
                    }
                    cgX = new int[5];
                    cgY = new int[5];
                    openingPhase = 0;
                    cgX[0] = 0;
                    cgY[0] = 0;
                    cgX[1] = (320 - cgOverlayImages[0].getWidth()) / 2;
                    cgY[1] = -cgOverlayImages[0].getHeight();
                    cgX[2] = (320 - cgOverlayImages[1].getWidth()) / 2;
                    cgY[2] = 80 - cgOverlayImages[1].getHeight();
                    cgStep = 0;
                    shakeTicks = 0;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            System.out.println("图片加载错误");
        }
    }

    // 根据场景释放图片
    private void releaseScene(int screenId) {
        try {
            switch (screenId) {
                case 0:
                    logoImages = null;
                    break;
                case 1:
                    titleImage = null;
                    musicIcon0 = null;
                    musicIcon1 = null;
                    musicIcon2 = null;
                    musicIcon3 = null;
                    raceModeOnImage = null;
                    raceModeOffImage = null;
                    normalModeOnImage = null;
                    normalModeOffImage = null;
                    menuBackground = null;
                    menuArrowImage = null;
                    cdImages = null;
                    break;
                case 2:
                    cdSmallImages = null;
                    cdkImages = null;
                    musicIcon0 = null;
                    musicIcon1 = null;
                    musicIcon2 = null;
                    musicIcon3 = null;
                    break;
                case 5:
                    axes = null;
                    dieImage = null;
                    tongGuanImage = null;
                    guoGuanImage = null;
                    failImage = null;
                    restorePickupImage = null;
                    heartPickupImage = null;
                    cdSmallImages = null;
                    cdkImages = null;
                    hitSparkImage = null;
                    blockImage = null;
                    breakImage = null;
                    cloudImage = null;
                    stoneImage = null;
                    hudPanelImage = null;
                    lifeIcon = null;
                    axeImage = null;
                    axe2Image = null;
                    heartImage = null;
                    coinIcon = null;
                    timesSignImage = null;
                    moneyNumImage = null;
                    digitImage = null;
                    board = null;
                    bossImg1 = null;
                    bossImg2 = null;
                    Sprite.enemyImages = null;
                    Sprite.enemy2Images = null;
                    // 清理资源
                    releaseResources();
                    break;
                case 44:
                    cgImages = null;
                    cgOverlayImages = null;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            System.out.println("图片释放错误");
        }
    }

    // 切换状态
    private void startTransition(int from, int to) {
        // Clears the key 1 and key 3 hold flags, then stores the screen being left in fromScreen
        // and the screen to enter in toScreen before switching to state 55.
        key3HoldsRight = false;
        key1HoldsLeft = false;
        fromScreen = from;
        toScreen = to;
        state = 55;
    }

    private void handleConfirmKey() {
        switch (chargeTime) {
            case 65:
                if (!dead) {
                    if (!isActivated) {
                        state = 1;
                    } else {
                        isActivated = false;
                        releaseScene(2);
                        startTransition(5, 1);
                    }
                } else {
                    state = 188;
                }
                break;
            case 69:
                state = 188;
                break;
            case 68: {
                releaseScene(2);
                startTransition(5, 1);
                return;
            }
            default:
                break;
        }
    }

    private void handleBackKey() {
        switch (chargeTime) {
            case 65:
                if (dead) {
                    state = 188;
                } else {
                    if (!isActivated) {
                        state = 188;
                        // Clearing resumedSave makes the next load of scene 5 start at zero coins
                        // instead of restoring saved values.
                        resumedSave = false;
                    } else {
                        state = 5;
                    }
                }
                break;
            case 68:
                if (stateBeforeRevive == 5) {
                    savedLives = 3;
                    bonusCount = 1;
                    saveProgress();
                    playPhase = 0;
                    int scoreCache = board.tileMap.coins;
                    loadLevel();
                    board.tileMap.coins = scoreCache;
                    state = 5;
                } else {
                    playPhase = 0;
                    enterLevel();
                    state = 15;
                }
                break;
            case 69:
                startTransition(1, 15);
                break;
            default:
                break;
        }
    }

    private void drawButtons(Graphics g, boolean hasLeft, boolean hasRight) {
        // Images load on first use; if ok.png fails, okImage stays null and the next call tries
        // again.
        if (okImage == null) {
            try {
                okImage = Image.createImage("/ok.png");
                backImage = Image.createImage("/back.png");
            } catch (Exception e) {
            }
        }
        if (hasLeft) {
            g.drawImage(okImage, 0, 240, 36);
        }
        if (hasRight) {
            g.drawImage(backImage, 320, 240, 40);
        }
    }

    private void loadProgress() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordName, false);
            if (rs == null) {
                throw new Exception();
            }
            if (rs.getNumRecords() != 1) {
                throw new Exception();
            }
            byte[] data = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            introPending = dis.readBoolean();
            normalSaveLevel = dis.readInt();
            raceSaveLevel = dis.readInt();
            normalSaveCoins = dis.readInt();
            raceSaveCoins = dis.readInt();
            bonusCount = dis.readInt();
            savedLives = dis.readInt();
            rs.closeRecordStore();
        } catch (Exception e) {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception ex) {
            }
            try {
                RecordStore.deleteRecordStore(recordName);
            } catch (Exception ex) {
            }
            introPending = true;
            normalSaveLevel = 0;
            raceSaveLevel = 0;
            normalSaveCoins = 0;
            raceSaveCoins = 0;
            bonusCount = 1;
            saveProgress();
        }
    }

    private void saveProgress() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordName, true);
            if (rs.getNumRecords() != 1) {
                byte[] data = encodeProgress();
                rs.addRecord(data, 0, data.length);
            } else {
                byte[] data = encodeProgress();
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
    }

    private byte[] encodeProgress() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeBoolean(introPending);
        dos.writeInt(normalSaveLevel);
        dos.writeInt(raceSaveLevel);
        dos.writeInt(normalSaveCoins);
        dos.writeInt(raceSaveCoins);
        dos.writeInt(bonusCount);
        dos.writeInt(savedLives);
        return baos.toByteArray();
    }
    private int stepCount;
    private static Image loadingBarFill;
    private static Image loadingBarBg;

	// 绘图 ==========================================================
	public final synchronized void paint ( Graphics g )
	{
		g.setFont ( smallFont );

		switch ( state )
		{
			case 0 :
			{
				Image image;
				++frameElapsed;
				g.setColor ( 0xffffff );
				g.fillRect ( 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
				// Shows logoCount images, each for frameDelay frames. With frameDelay 30 and
				// logoCount 3, image 0 shows while the count is below 30, image 1 below 60, and
				// image 2 after that. A logoCount outside 1..4 leaves the screen plain white.
				switch ( logoCount )
				{
					case 1 :
						image = logoImages[0];
						g.drawImage ( image, 160, ( 240 - image.getHeight () ) / 2, 17 );
						break;
					case 2 :
						if ( frameElapsed < frameDelay )
						{
							image = logoImages[0];
							g.drawImage ( image, 160, ( 240 - image.getHeight () ) / 2, 17 );
						}
						else
						{
							image = logoImages[1];
							g.drawImage ( image, 160, ( 240 - image.getHeight () ) / 2, 17 );
						}
						break;
					case 3 :
						if ( frameElapsed < frameDelay )
						{
							image = logoImages[0];
							g.drawImage ( image, 160, ( 240 - image.getHeight () ) / 2, 17 );
						}
						else if ( frameElapsed < ( frameDelay << 1 ) )
						{
							image = logoImages[1];
							g.drawImage ( image, 160, ( 240 - image.getHeight () ) / 2, 17 );
						}
						else
						{
							image = logoImages[2];
							g.drawImage ( image, 160, ( 240 - image.getHeight () ) / 2, 17 );
						}
						break;
					case 4 :
						if ( frameElapsed < frameDelay )
						{
							image = logoImages[0];
							g.drawImage ( image, 160, ( 240 - image.getHeight () ) / 2, 17 );
						}
						else if ( frameElapsed < ( frameDelay << 1 ) )
						{
							image = logoImages[1];
							g.drawImage ( image, 160, ( 240 - image.getHeight () ) / 2, 17 );
						}
						else if ( frameElapsed < ( frameDelay * 3 ) )
						{
							image = logoImages[2];
							g.drawImage ( image, 160, ( 240 - image.getHeight () ) / 2, 17 );
						}
						else
						{
							image = logoImages[3];
							g.drawImage ( image, 160, ( 240 - image.getHeight () ) / 2, 17 );
						}
						break;
				}
				// In the example above the screen is left once the count passes 90. With
				// logoCount 0 this happens on the first frame.
				if ( frameElapsed > ( frameDelay * logoCount ) )
				{
					if ( introPending )
					{
						introPending = false;
						saveProgress ();
						loadScene ( 44 );
						state = 44;
					}
					else
					{
						state = 79;
					}
				}
				break;
			}
			case 1 :
				if ( saveEmptyShown )
				{
					g.drawImage ( menuBackground, 0, 0, 20 );
					g.setColor ( 0xffffff );
					g.drawString ( "\u5b58\u6863\u4e3a\u7a7a", 160, 110, 17 );
					drawButtons ( g, false, true );
					if ( keyPressed[7] )
					{
						saveEmptyShown = false;
						clearKeys ();
					}
				}
				else
				{
					g.drawImage ( menuBackground, 0, 0, 20 );
					g.drawImage ( titleImage, 160, 97, 17 );
					g.drawImage ( cdImages[menuSelection], 160, 220, 17 );
					drawMirrored ( g, menuArrowImage, 105, 221, 20 );
					g.drawImage ( menuArrowImage, 205, 221, 20 );
				}
				break;
			case 2 :
				try
				{
					if ( menuBackground == null )
					{
						menuBackground = Image.createImage ( "/cg/title0.png" );
					}
				}
				catch ( IOException iE )
				{
				}
				g.drawImage ( menuBackground, 0, 0, 20 );
				FrameBuffer.draw ( g, overlayColour, 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
				drawMenu ( g );
				drawButtons ( g, true, true );
				break;
			case 3 :
				break;
			case 6 :
			case 4 :
				try
				{
					if ( menuBackground == null )
					{
						menuBackground = Image.createImage ( "/cg/title0.png" );
					}
				}
				catch ( IOException iE )
				{
				}
				g.drawImage ( menuBackground, 0, 0, 20 );
				FrameBuffer.draw ( g, overlayColour, 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
				drawMessageLines ( g, 320, 240, messageLines );
				drawButtons ( g, false, true );
				break;
			case 5 :
				if ( isActivated )
				{
					if ( !isTrial )
					{
						if ( !saveData.isPurchased () )
						{
							confirmed = false;
							mode++;
							if ( mode > 300 )
							{
								dead = false;
								messageLines = wrapText ( activationText, 305, smallFont, '|' );
								chargeTime = 65;
								state = 65;
							}
						}
					}
				}
				paintGame ( g );
				if ( player.state == 33 )
				{
					g.setClip ( 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
					if ( animTimer > 20 )
					{
						g.drawImage ( dieImage, 160, 240 - dieImage.getHeight () >> 1, 17 );
					}
					animTimer++;
					if ( animTimer > 50 )
					{
						animTimer = 0;
						bonusCount--;
						playPhase = 0;
						int savedCoins = board.tileMap.coins;
						loadLevel ();
						board.tileMap.coins = savedCoins;
						clearKeys ();
					}
				}
				if ( menuBackground != null )
				{
					menuBackground = null;
				}
				g.setColor ( 0xff0000 );
				g.setClip ( 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
				break;
			case 15 :
			{
				if ( playPhase == 0 )
				{
					carryLeft = false;
					carryRight = false;
					g.setColor ( COLOR_BG );
					g.fillRect ( 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
					g.setColor ( 0x00ffffff );
					// Levels are shown in groups of four: level 6 gives 2 and 2, and level 4 gives
					// 1 and 4. Level must be at least 1 here and in the coinTargets lookup below.
					drawLevelNumber ( g, ( level - 1 ) / 4 + 1, ( level - 1 ) % 4 + 1 );
				}
				else if ( ( playPhase == 10 ) || ( playPhase == 20 ) || ( playPhase == 30 ) )
				{
					g.setColor ( COLOR_BG );
					g.fillRect ( 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
					board.render ( g, player.getX(), player.getY(), true );

					g.setClip ( 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
					heroSprite.draw ( g, player.bounds.x + heroSprite.anchorX,
							player.bounds.y + heroSprite.anchorY - heroGroundOffset );
					
					g.setClip ( 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
					{
						g.drawImage ( coinTargetImage, 0, 2, 20 );
						// coinTargets[level - 1] is passed as the number to draw, so coinTargets
						// needs an entry for every level.
						drawNumber ( moneyNumImage, coinTargets[level - 1], 123, 6, g );

						g.setClip ( 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
						{
							g.drawImage ( coinIcon, 240, 8, 20 );
							g.drawImage ( timesSignImage, 256, 8, 20 );
							drawNumber ( moneyNumImage, board.tileMap.coins, 272, 9, g );
						}
						if ( player.state == 1 )
						{
							g.setClip ( 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
							if ( animTimer > 20 )
							{
								g.drawImage ( failImage, 160, (240 - failImage.getHeight ()) / 2, 17 );
							}
						}

						if ( playPhase == 20 )
						{
							g.setClip ( 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
							g.drawImage ( guoGuanImage, 160, ( 240 - guoGuanImage.getHeight () ) / 2, 17 );
						}

						if ( playPhase == 30 )
						{
							g.setClip ( 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
							
							g.drawImage ( tongGuanImage, 160, ( 240 - guoGuanImage.getHeight () ) / 2, 17 );
						}

						if ( board.tileMap.pickedUp )
						{
							board.tileMap.pickedUp = false;
						}
						if ( clearScreen )
						{
							clearScreen = false;
							g.setClip ( 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
							g.setColor ( COLOR_BG );
							g.fillRect ( 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
						}
					}
				}
				else if ( playPhase == 30 )
				{
					g.setColor ( COLOR_BG );
					g.fillRect ( 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
					g.setColor ( 0x00ffffff );
					g.drawImage ( tongGuanImage, 160, ( 240 - tongGuanImage.getHeight () ) / 2, 17 );
				}

				if ( menuBackground != null )
				{
					menuBackground = null;
				}
				g.setColor ( 0xff0000 );
				g.setClip ( 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
				break;
			}

			case 88 :
			{
				String lines[] = messageLines;
				int lineIndex;
				// Lines scroll with textScrollY. The first line's y is 120 - 2*fh - n*(fh+2)/2 +
				// textScrollY, and each later line sits fh+2 lower.
				g.setColor ( 0x00000001 );
				g.fillRect ( 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
				g.setColor ( 0xffffff );
				g.setClip ( 0, 0, 320, CANVAS_HEIGHT - textFont.getHeight () - 5 );
				for ( lineIndex = 0; lineIndex < lines.length; lineIndex++ )
					g.drawString ( lines[lineIndex], CANVAS_WIDTH >> 1, 120 - (textFont.getHeight () << 1)
							- lines.length * (textFont.getHeight () + 2) / 2 + textScrollY + lineIndex
							* (textFont.getHeight () + 2), 0x11 );
				g.setClip ( 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
				g.setColor ( 0xffffff );
				g.drawString ( "\u8bbf\u95ee", 0, 240, 36 );
				g.drawString ( "\u9000\u51fa", 320, 240, 40 );
				if ( keyPressed[6] )
				{
					try
					{
						Game.midlet.platformRequest ( accessUrl );
					}
					catch ( Exception iE )
					{
					}
					running = false;
					Game.midlet.notifyDestroyed ();
				}
				else if ( keyPressed[7] )
				{
					running = false;
					Game.midlet.notifyDestroyed ();
				}
				clearKeys ();
			}
			case 90 :
				break;
			case 96 :
				g.setColor ( 0x00000001 );
				g.fillRect ( 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
				drawButtons ( g, false, true );
				g.setColor ( 0x00ffffff );
				g.drawString ( "\u6682\u505c", 160, 110, 17 );
				if ( keyPressed[7] )
				{
					state = pauseReturnScreen;
				}
				clearKeys ();
				break;
			case 98 :
				try
				{
					if ( menuBackground == null )
					{
						menuBackground = Image.createImage ( "/cg/title0.png" );
					}
				}
				catch ( IOException iE )
				{
				}
				g.drawImage ( menuBackground, 0, 0, 20 );
				FrameBuffer.draw ( g, overlayColour, 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
				g.setColor ( 0xffffff );
				g.drawString ( "\u662f\u5426\u4fdd\u5b58\uff1f", 160, 110, 17 );
				g.drawString ( "\u662f", 0, 240, 36 );
				g.drawString ( "\u5426", 320, 240, 40 );
				if ( keyPressed[7] )
				{
					advanceStage ();
					if ( choice == 0 )
					{
						state = 5;
					}
					else
					{
						state = 15;
					}
					
					clearKeys ();
				}
				else if ( keyPressed[6] )
				{
					// Saving stores the next level and the current coins. Choice 0 uses
					// normalSaveLevel and normalSaveCoins, otherwise raceSaveLevel and
					// raceSaveCoins.
					if ( choice == 0 )
					{
						normalSaveLevel = level + 1;
						normalSaveCoins = board.tileMap.coins;
					}
					else
					{
						raceSaveLevel = level + 1;
						raceSaveCoins = board.tileMap.coins;
					}
					savedLives = player.lives;
					saveProgress ();
					state = 99;

					clearKeys ();
				}
				clearKeys ();
				break;
			case 99 :
				try
				{
					if ( menuBackground == null )
					{
						menuBackground = Image.createImage ( "/cg/title0.png" );
					}
				}
				catch ( IOException iE )
				{
				}
				g.drawImage ( menuBackground, 0, 0, 20 );
				FrameBuffer.draw ( g, overlayColour, 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
				g.setColor ( 0xffffff );
				g.drawString ( "\u4fdd\u5b58\u6210\u529f", 160, 110, 17 );
				g.drawString ( "\u786e\u5b9a", 320, 240, 40 );
				if ( keyPressed[7] )
				{
					advanceStage ();
					if ( choice == 0 )
					{
						// loadLevel runs before coins are set, so the coins stored in
						// normalSaveCoins by state 98 take effect.
						loadLevel ();
						state = 5;
						board.tileMap.coins = normalSaveCoins;
					}
					else
					{
						enterLevel ();
						state = 15;
					}
					clearKeys ();
				}
				clearKeys ();
				break;
			case 30 :
				g.drawImage ( menuBackground, 0, 0, 20 );
				g.setColor ( 0xffffff );
				g.drawString ( "\u5df2\u6709\u5b58\u6863", 160, 120 - smallFont.getHeight (), 17 );
				g.drawString ( "\u662f\u5426\u8986\u76d6\uff1f", 160, 120, 17 );
				g.drawString ( "\u662f", 0, 240, 36 );
				g.drawString ( "\u5426", 320, 240, 40 );
				if ( keyPressed[7] )
				{
					loadProgress ();
					level = normalSaveLevel;
					startTransition ( 1, 5 );
					// resumedSave records whether this run resumed a save.
					resumedSave = true;
				}
				else if ( keyPressed[6] )
				{
					normalSaveLevel = 0;
					raceSaveLevel = 0;
					saveProgress ();
					level = 1;
					startTransition ( 1, 5 );
					resumedSave = false;
				}
				clearKeys ();
				break;
			case 188 :
				g.drawImage ( menuBackground, 0, 0, 20 );
				int frameWidth = 25, rightMargin = 25;
				int topY = 240 - ( raceModeOnImage.getHeight () << 1 );
				topY = ( topY - frameWidth ) / 2;
				if ( choice == 0 )
				{
					g.drawImage ( normalModeOnImage, frameWidth, topY, 20 );
				}
				else
				{
					g.drawImage ( normalModeOffImage, frameWidth, topY, 20 );
				}
				topY += frameWidth + raceModeOnImage.getHeight ();
				frameWidth = 320 - raceModeOnImage.getWidth () - rightMargin;
				if ( choice == 1 )
				{
					g.drawImage ( raceModeOnImage, frameWidth, topY, 20 );
				}
				else
				{
					g.drawImage ( raceModeOffImage, frameWidth, topY, 20 );
				}
				g.setColor ( 0xffffff );
				drawButtons ( g, true, true );
				if ( keyPressed[6] || keyPressed[5] )
				{
					confirmed = false;
					if ( choice == 1 )
					{
						if ( ( !isTrial ) && isActivated && ( !saveData.isPurchased () ) )
						{
							dead = true;
							messageLines = wrapText ( new StringBuffer ().append (
									"\u5c1a\u672a\u6fc0\u6d3b\u6e38\u620f\uff0c\u8bf7\u5148\u6fc0\u6d3b\u6e38\u620f\u3002\n" ).append (
									activationText ).toString (), 305, smallFont, '|' );
							chargeTime = 65;
							state = 65;
						}
						else if ( ( !isTrial ) && ( !gameJsStore.isPurchased () ) )
						{
							messageLines = wrapText ( raceModeText, 305, smallFont, '|' );
							chargeTime = 69;
							state = 69;
						}
						else
						{
							startTransition ( 1, 15 );
						}
					}
					else
					{
						level = 1;

						startTransition ( 1, 5 );
					}
				}
				else if ( keyPressed[7] )
				{
					state = 1;
				}
				else
				{
					if ( keyPressed[1] || keyPressed[2] )
					{
						if ( choice == 0 )
						{
							choice = 1;
						}
						else
						{
							choice = 0;
						}
					}
				}
				clearKeys ();
				break;
			case 55 :
				int progress = loadStep;
				try
				{
					if ( loadingBarBg == null )
					{
						loadingBarBg = Image.createImage ( "/loading1.png" );
					}
					if ( loadingBarFill == null )
					{
						loadingBarFill = Image.createImage ( "/loading2.png" );
					}
				}
				catch ( IOException iE )
				{
				}
				try
				{
					if ( menuBackground == null )
					{
						menuBackground = Image.createImage ( "/cg/title0.png" );
					}
				}
				catch ( IOException iE )
				{
				}
				g.drawImage ( menuBackground, 0, 0, 20 );
				FrameBuffer.draw ( g, overlayColour, 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
				g.drawImage ( loadingBarBg, 0, 185, 20 );

				// 进度条按加载步骤逐段显示
				g.setClip ( 0, 0, progress << 5, 240 );
				g.drawImage ( loadingBarFill, 0, 185, 20 );

				// Steps run one per frame: step 0 releases a scene, step 5 loads toScreen, and
				// step 10 finishes.
				switch ( loadStep )
				{
					case 0 :
						releaseScene ( fromScreen );
						break;
					case 5 :
						loadScene ( toScreen );
						break;
					case 10 :
						loadingBarBg = loadingBarFill = null;
						loadStep = -1;
						state = toScreen;
				}
				loadStep++;
				break;
			case 56 :
				try
				{
					if ( menuBackground == null )
					{
						menuBackground = Image.createImage ( "/loading0.png" );
					}
				}
				catch ( IOException iE )
				{
				}
				g.drawImage ( menuBackground, 0, 0, 20 );
				FrameBuffer.draw ( g, overlayColour, 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
				g.setColor ( 0x00ffffff );
				g.drawString ( "\u662f\u5426\u9000\u51fa?", 160, 110, 17 );
				g.drawString ( "\u662f", 0, 240, 36 );
				g.drawString ( "\u5426", 320, 240, 40 );
				if ( keyPressed[6] )
				{
					Game.midlet.notifyDestroyed ();
				}
				else if ( keyPressed[7] )
				{
					state = 1;
				}
				clearKeys ();
				break;
			case 57 :
				try
				{
					if ( menuBackground == null )
					{
						menuBackground = Image.createImage ( "/loading0.png" );
					}
				}
				catch ( IOException iE )
				{
				}
				g.drawImage ( menuBackground, 0, 0, 20 );
				FrameBuffer.draw ( g, overlayColour, 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
				g.setColor ( 0x00ffffff );
				g.drawString ( "\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355?", 160, 110, 17 );
				g.drawString ( "\u662f", 0, 240, 36 );
				g.drawString ( "\u5426", 320, 240, 40 );
				if ( keyPressed[6] )
				{
					releaseScene ( 2 );
					startTransition ( 5, 1 );
				}
				else if ( keyPressed[7] )
				{
					state = 2;
				}
				clearKeys ();
				break;
			case 87 :
				try
				{
					if ( musicIcon0 == null )
					{
						musicIcon0 = Image.createImage ( "/musicIcon0.png" );
						musicIcon1 = Image.createImage ( "/musicIcon1.png" );
						musicIcon2 = Image.createImage ( "/musicIcon2.png" );
						musicIcon3 = Image.createImage ( "/musicIcon3.png" );
					}
				}
				catch ( Exception iE )
				{
				}
				try
				{
					if ( menuBackground == null )
					{
						menuBackground = Image.createImage ( "/cg/title0.png" );
					}
				}
				catch ( IOException iE )
				{
				}
				g.drawImage ( menuBackground, 0, 0, 20 );
				FrameBuffer.draw ( g, overlayColour, 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
				int x = ( 320 - musicIcon0.getWidth () ) / 2;
				int y = ( 220 - ( musicIcon0.getHeight () << 1 ) ) >> 1;
				drawMirrored ( g, musicIcon3, x - 2, y - 2, 20 );
				g.drawImage ( musicIcon0, x, y, 20 );
				g.drawImage ( musicIcon2, x + 65, y + 20, 20 );
				g.setClip ( 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );

				y = y + 20 + musicIcon0.getHeight ();
				g.drawImage ( musicIcon1, x, y, 20 );
				g.drawImage ( musicIcon2, x + 65, y + 20, 20 );
				g.setClip ( 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
				drawButtons ( g, true, false );

				clearKeys ();
				break;
			case 66 :
				needsRedraw = false;
				g.setColor ( 0x00000001 );
				g.fillRect ( 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
				g.setColor ( 0x00ffffff );
				g.drawString ( "\u53d1\u9001\u6210\u529f", 160, 110, 17 );
				g.drawString ( "\u786e\u5b9a", 320, 240, 40 );
				if ( keyPressed[7] )
				{
					handleBackKey ();
				}
				clearKeys ();
				break;
			case 67 :
				needsRedraw = false;
				g.setColor ( 0x00000001 );
				g.fillRect ( 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
				g.setColor ( 0x00ffffff );
				g.drawString ( "\u53d1\u9001\u5931\u8d25\uff0c", 160, 90, 17 );
				g.drawString ( "\u662f\u5426\u91cd\u65b0\u53d1\u9001\uff1f", 160, 115, 17 );
				g.drawString ( "\u662f", 0, 240, 36 );
				g.drawString ( "\u5426", 320, 240, 40 );
				if ( keyPressed[7] )
				{
					handleConfirmKey ();
				}
				else if ( keyPressed[6] )
				{
					state = chargeTime;
				}
				clearKeys ();
				break;
			case 79 :
				try
				{
					if ( menuBackground == null )
					{
						menuBackground = Image.createImage ( "/cg/title0.png" );
					}
				}
				catch ( IOException iE )
				{
				}
				g.drawImage ( menuBackground, 0, 0, 20 );
				FrameBuffer.draw ( g, overlayColour, 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
				g.setColor ( 0x00ffffff );
				g.drawString ( "\u662f\u5426\u89c2\u770b\u7cbe\u5f69\u52a8\u753b\uff1f", 160, 110, 17 );
				g.drawString ( "\u662f", 0, 240, 36 );
				g.drawString ( "\u5426", 320, 240, 40 );
				if ( keyPressed[6] )
				{
					loadScene ( 44 );
					state = 44;
				}
				else if ( keyPressed[7] )
				{
					startTransition ( 0, 1 );
				}
				clearKeys ();
				break;
			case 44 :
				paintOpening ( g );
				break;
		}
	}
    private static final int CANVAS_WIDTH = 320;
    private static final int CANVAS_HEIGHT = 240;
    private static final int COLOR_BG = 0x000000;

    /** 10^n (returns 1 for n <= 0). */
    private static int pow10(int n) {
        int result = 1;
        for (int i = 0; i < n; i++) {
            result *= 10;
        }
        return result;
    }

    /** Draws a number using a sheet of ten equally wide digit cells. */
    private void drawNumber(Image sheet, int number, int x, int y, Graphics g) {
        int n = number;
        int cols = 1;
        n = n / 10;
        while (n > 0) {
            cols++;
            n = n / 10;
        }

        int cellW = sheet.getWidth() / 10;
        int cellH = sheet.getHeight();

        int column;
        int shift = 0;
        for (column = 0; column < cols; column++) {
            g.setClip(x + column * cellW, y, cellW, cellH);
            if (column == 0) {
                shift = number / pow10(cols - 1 - column) * cellW;
            } else {
                shift = number % pow10(cols - column) / pow10(cols - 1 - column) * cellW;
            }
            g.drawImage(sheet, x + column * cellW - shift, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    private void drawMenu(Graphics g) {
        int deltaY = (240 - cdkImages[0].getHeight() * 3 - 10) / 2;
        for (int i = 0; i < cdSmallImages.length; i++) {
            if (i == menuSelection) {
                // Selected entry
                g.drawImage(cdkImages[1], 160, deltaY + i * (5 + cdkImages[0].getHeight()), Graphics.HCENTER | Graphics.TOP);
            } else {
                // Unselected entry
                g.drawImage(cdkImages[0], 160, deltaY + i * (5 + cdkImages[0].getHeight()), Graphics.HCENTER | Graphics.TOP);
            }
            g.drawImage(cdSmallImages[i], 160, deltaY + i * (5 + cdkImages[0].getHeight()) + 14, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /** Draws the whole image mirrored horizontally. */
    private static void drawMirrored(Graphics g, Image img, int x, int y, int anchor) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 2, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /** Draws two numbers separated by the separator cell of the digit sheet. */
    private void drawLevelNumber(Graphics g, int hi, int lo) {
        clipX = 0;
        clipCursorX = 134;
        clipY = 240 - digitImage.getHeight() >> 1;
        drawNumber(g, hi, digitImage, clipCursorX, clipY);
        clipCursorX += 17;
        g.setClip(clipCursorX, clipY, 17, 13);
        g.drawImage(digitImage, clipCursorX - 170, clipY, Graphics.LEFT | Graphics.TOP);
        clipCursorX += 17;
        drawNumber(g, lo, digitImage, clipCursorX, clipY);
    }

    private void paintGame(Graphics g) {
        if (playPhase == 0) {
            carryLeft = false;
            carryRight = false;
            // Intro screen showing the level as two numbers.
            g.setColor(COLOR_BG);
            g.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
            drawLevelNumber(g, (level - 1) / 4 + 1, (level - 1) % 4 + 1);
            return;
        }
        if (playPhase != 10 && playPhase != 20 && playPhase != 30) {
            if (playPhase == 30) {
                g.setColor(COLOR_BG);
                g.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                g.setColor(0xFFFFFF);
                g.drawImage(tongGuanImage, CANVAS_WIDTH / 2, (CANVAS_HEIGHT - tongGuanImage.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
            }
            return;
        }
        g.setColor(COLOR_BG);
        g.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
        // Draw tile map.
        board.render(g, player.getX(), player.getY(), true);

        // Level 16 pickups.
        if (level == 16) {
            // A shown pickup with pickupStruck set shows one pickup-wide cell of blockImage through
            // the clip: cell 1 for pickupBreakTicks 0 to 2, cell 2 from 3. At 6 the pickup resets
            // and the boss phase starts. pickupBreakTicks is shared, so it advances once per shown
            // pickup per frame.
            for (int i = 0; i < pickups.length; i++) {
                if (pickups[i].shown) {
                    if (pickupStruck) {
                        g.setClip(pickups[i].getX(), pickups[i].getY(), pickups[i].getWidth(), pickups[i].getHeight());
                        if (pickupBreakTicks < 3) {
                            g.drawImage(blockImage, pickups[i].getX() - pickups[i].getWidth(), pickups[i].getY(), Graphics.LEFT | Graphics.TOP);
                        } else if (pickupBreakTicks < 6) {
                            g.drawImage(blockImage, pickups[i].getX() - (pickups[i].getWidth() << 1), pickups[i].getY(), Graphics.LEFT | Graphics.TOP);
                        } else {
                            g.drawImage(blockImage, pickups[i].getX() - (pickups[i].getWidth() << 1), pickups[i].getY(), Graphics.LEFT | Graphics.TOP);
                            pickups[i].reset();
                            bossActive = true;
                        }
                        pickupBreakTicks++;
                    } else {
                        pickups[i].draw(g);
                    }
                }
            }
        }
        g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);

        // Enemies, their projectiles and dropped pickups.
        for (int i = 0; i < monsters.length; i++) {
            // The loop bound is monsters.length but monsterSprites is read with the same index, so
            // monsterSprites must be at least as long as monsters.
            if (monsterSprites[i].dying) {
                // Type 23 shots fall diagonally, 1 pixel sideways and 5 down per frame, with the
                // side set by throwFlipped. While dying is set, hurt true means still falling and
                // false means the break animation is playing.
                if (monsters[i].type == 23) {
                    if (monsterSprites[i].hurt) {
                        g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                        monsterSprites[i].fallingShot.draw(g);
                        int boxY = monsterSprites[i].fallingShot.getY();
                        if (!monsterSprites[i].throwFlipped) {
                            monsterSprites[i].fallingShot.move(-1, 5);
                        } else {
                            monsterSprites[i].fallingShot.move(1, 5);
                        }
                        // Push back out of blocking tiles.
                        if (level <= 4) {
                            // Platform tiles (type 4) are checked only on levels 1 to 4. Each pass
                            // undoes one full step, so a shot wedged in a tile climbs back 5
                            // pixels at a time until it is clear.
                            while (board.checkCollision(monsterSprites[i].fallingShot, 4, 0, 1 - platformOffset - 2, monsterSprites[i].fallingShot.getWidth(), 15)) {
                                if (!monsterSprites[i].throwFlipped) {
                                    monsterSprites[i].fallingShot.move(1, -5);
                                } else {
                                    monsterSprites[i].fallingShot.move(-1, -5);
                                }
                            }
                        }
                        while (board.checkCollision(monsterSprites[i].fallingShot, 1, 0, 1 + groundOffset, monsterSprites[i].fallingShot.getWidth(), 15)) {
                            if (!monsterSprites[i].throwFlipped) {
                                monsterSprites[i].fallingShot.move(1, -5);
                            } else {
                                monsterSprites[i].fallingShot.move(-1, -5);
                            }
                        }
                        if (boxY != monsterSprites[i].fallingShot.getY() && monsterSprites[i].fallingShot.getY() <= 245) {
                            monsterSprites[i].hurt = true;
                        } else {
                            monsterSprites[i].hurt = false;
                        }
                        monsterSprites[i].shootTimer = 0;
                    } else {
                        // Destruction animation.
                        g.setClip(monsterSprites[i].fallingShot.getX() - 8, monsterSprites[i].fallingShot.getY(), breakImage.getWidth() / 2, breakImage.getHeight());
                        if (monsterSprites[i].shootTimer < 3) {
                            g.drawImage(breakImage, monsterSprites[i].fallingShot.getX() - 8, monsterSprites[i].fallingShot.getY(), Graphics.LEFT | Graphics.TOP);
                        } else if (monsterSprites[i].shootTimer < 6) {
                            g.drawImage(breakImage, monsterSprites[i].fallingShot.getX() - 8 - breakImage.getWidth() / 2, monsterSprites[i].fallingShot.getY(), Graphics.LEFT | Graphics.TOP);
                        } else {
                            g.drawImage(breakImage, monsterSprites[i].fallingShot.getX() - 8 - breakImage.getWidth() / 2, monsterSprites[i].fallingShot.getY(), Graphics.LEFT | Graphics.TOP);
                            monsterSprites[i].canDrop = true;
                            monsterSprites[i].dying = false;
                        }
                        monsterSprites[i].shootTimer++;
                    }
                    // Hit tests use altActor while it is in use and heroSprite otherwise, matching
                    // the hero sprite drawn below. The test runs on falling and breaking frames
                    // alike.
                    if (useAltActor) {
                        if (rectHitsSprite(monsterSprites[i].fallingShot.getX(), monsterSprites[i].fallingShot.getY(), monsterSprites[i].fallingShot.getWidth(), monsterSprites[i].fallingShot.getHeight(), altActor)) {
                            handleHit();
                        }
                    } else {
                        if (rectHitsSprite(monsterSprites[i].fallingShot.getX(), monsterSprites[i].fallingShot.getY(), monsterSprites[i].fallingShot.getWidth(), monsterSprites[i].fallingShot.getHeight(), heroSprite)) {
                            handleHit();
                        }
                    }
                } else {
                    if (monsterSprites[i].hurt) {
                        if (monsterSprites[i].paused) {
                            // paused means the last downward step was undone. The shot is resting,
                            // so it slides shotSlideSpeed pixels per frame toward the side given by
                            // throwFlipped.
                            if (monsterSprites[i].throwFlipped) {
                                monsterSprites[i].weapon.move(shotSlideSpeed, 0);
                            } else {
                                monsterSprites[i].weapon.move(-shotSlideSpeed, 0);
                            }
                        }
                        // clipY is borrowed here to hold the Y before the step. drawLevelNumber
                        // sets it afresh before using it.
                        clipY = monsterSprites[i].weapon.getY();
                        monsterSprites[i].weapon.move(0, 5);
                        if (level <= 4) {
                            if (board.checkCollision(monsterSprites[i].weapon, 4, 0, monsterSprites[i].weapon.getBottom() - 2 - 5 - platformOffset - 2, monsterSprites[i].weapon.getWidth(), 2)) {
                                monsterSprites[i].weapon.move(0, -5);
                            }
                        }
                        if (board.checkCollision(monsterSprites[i].weapon, 1, 0, monsterSprites[i].weapon.getBottom() - 2 - 5 + groundOffset, monsterSprites[i].weapon.getWidth(), 2)) {
                            monsterSprites[i].weapon.move(0, -5);
                        }
                        enemyCenterX = monsterSprites[i].weapon.getX();
                        enemyCenterY = monsterSprites[i].weapon.getY();
                        if (clipY == monsterSprites[i].weapon.getY()) {
                            monsterSprites[i].paused = true;
                        } else {
                            monsterSprites[i].paused = false;
                        }
                        // Contact with the hero also calls setUseAltActor(true), on top of
                        // handleHit.
                        if (rectHitsSprite(enemyCenterX, enemyCenterY, frameW, frameH, useAltActor ? altActor : heroSprite)) {
                            handleHit();
                            setUseAltActor(true);
                        }
                        if (drawFrame(0, stoneImage, g, monsterSprites[i].delay, enemyCenterX, enemyCenterY)) {
                            monsterSprites[i].delay = 0;
                        } else {
                            monsterSprites[i].delay++;
                        }

                        if (monsterSprites[i].weapon.getX() < -10 || monsterSprites[i].weapon.getX() > CANVAS_WIDTH + 10 || monsterSprites[i].weapon.getBottom() < -10 || monsterSprites[i].weapon.getBottom() > CANVAS_HEIGHT + 10) {
                            monsterSprites[i].dying = false;
                            monsterSprites[i].hurt = false;
                        }
                        boolean hitWall = board.checkCollision(monsterSprites[i].weapon, 1, 3, 0, monsterSprites[i].weapon.getWidth() - 16, 10);
                        if (monsterSprites[i].throwFlipped) {
                            hitWall = board.checkCollision(monsterSprites[i].weapon, 1, 3, 0, monsterSprites[i].weapon.getWidth() - 16, 10);
                        }
                        if (hitWall) {
                            monsterSprites[i].hurt = false;
                        }
                    } else {
                        g.setClip(monsterSprites[i].weapon.getX() - 2, monsterSprites[i].weapon.getY(), breakImage.getWidth() / 2, breakImage.getHeight());
                        if (monsterSprites[i].shootTimer < 3) {
                            g.drawImage(breakImage, monsterSprites[i].weapon.getX() - 2, monsterSprites[i].weapon.getY(), 20);
                        } else if (monsterSprites[i].shootTimer < 6) {
                            g.drawImage(breakImage, monsterSprites[i].weapon.getX() - 2 - breakImage.getWidth() / 2, monsterSprites[i].weapon.getY(), 20);
                        } else {
                            g.drawImage(breakImage, monsterSprites[i].weapon.getX() - 2 - breakImage.getWidth() / 2, monsterSprites[i].weapon.getY(), 20);
                            monsterSprites[i].dying = false;
                        }
                        monsterSprites[i].shootTimer++;
                    }
                }
            }
            // Draw the enemy sprite when active.
            if (monsters[i].active && (!monsters[i].hitFlash || monsters[i].flashTimer % 2 == 0)) {
                // While hitFlash is set, the sprite is drawn only on even flashTimer values. It is placed
                // at the enemy rectangle plus the sprite anchor, raised by groundOffset.
                monsterSprites[i].draw(g, monsters[i].bounds.x + (monsterSprites[i].anchorX), monsters[i].bounds.y + (monsterSprites[i].anchorY) - groundOffset);
            }
            if (monsterSprites[i].heartDropped) {
                // Heart pickup.
                g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                // heartX and heartY hold the drop's screen position.
                g.drawImage(heartPickupImage, monsterSprites[i].heartX, monsterSprites[i].heartY, 20);
                if (useAltActor) {
                    if (rectHitsSprite(monsterSprites[i].heartX, monsterSprites[i].heartY, heartPickupImage.getWidth(), heartPickupImage.getHeight(), altActor)) {
                        monsterSprites[i].heartDropped = false;
                        if (player.lives < 3) {
                            player.lives++;
                        }
                    }
                } else {
                    if (rectHitsSprite(monsterSprites[i].heartX, monsterSprites[i].heartY, heartPickupImage.getWidth(), heartPickupImage.getHeight(), heroSprite)) {
                        monsterSprites[i].heartDropped = false;
                        if (player.lives < 3) {
                            player.lives++;
                        }
                    }
                }
            }
            if (monsterSprites[i].restoreDropped) {
                g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                g.drawImage(restorePickupImage, monsterSprites[i].restoreX, monsterSprites[i].restoreY, 20);
                if (useAltActor) {
                    if (rectHitsSprite(monsterSprites[i].restoreX, monsterSprites[i].restoreY, restorePickupImage.getWidth(), restorePickupImage.getHeight(), altActor)) {
                        // Collecting calls setUseAltActor(false) only when altActor
                        // is in use.
                        monsterSprites[i].restoreDropped = false;
                        if (useAltActor) {
                            setUseAltActor(false);
                        }
                    }
                } else {
                    if (rectHitsSprite(monsterSprites[i].restoreX, monsterSprites[i].restoreY, restorePickupImage.getWidth(), restorePickupImage.getHeight(), heroSprite)) {
                        monsterSprites[i].restoreDropped = false;
                        if (useAltActor) {
                            setUseAltActor(false);
                        }
                    }
                }
            }
        }
        // Counts down the blinking period.
        if (hurtBlinking) {
            heroSprite.delay++;
            // The blink period lasts 26 frames: delay runs from 1 to 26 before hurtBlinking and
            // onGround are cleared.
            if (heroSprite.delay > 25) {
                heroSprite.delay = 0;
                heroSprite.onGround = false;
                hurtBlinking = false;
            }
        }
        if (player.state == 33) {
            heroSprite.setAction(7);
        }
        if (heroSprite.action == 7 && heroSprite.frame > 3) {
            heroSprite.frame = 4;
        }
        // Hero draw, blinking while hurt.
        if (hurtBlinking) {
            animFrame++;
            // With hurtBlinking set, animFrame cycles through 2 to 7. The hero is drawn on 4, 5 and
            // 6 and hidden on 2, 3 and 7: three frames on, three off.
            if (animFrame > 3) {
                if (animFrame <= 6) {
                    if (useAltActor) {
                        altActor.draw(g, player.bounds.x + altActor.anchorX, player.bounds.y + altActor.anchorY - heroGroundOffset);
                    } else {
                        heroSprite.draw(g, player.bounds.x + (heroSprite.anchorX), player.bounds.y + (heroSprite.anchorY) - heroGroundOffset);
                    }
                } else {
                    animFrame = 1;
                }
            }
        } else {
            if (useAltActor) {
                altActor.draw(g, player.bounds.x + altActor.anchorX, player.bounds.y + altActor.anchorY - heroGroundOffset);
            } else {
                heroSprite.draw(g, player.bounds.x + (heroSprite.anchorX), player.bounds.y + (heroSprite.anchorY) - heroGroundOffset);
            }
        }

        g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);

        if (bossActive) {
            switch (level) {
                case 4: {
                    // Level 4 boss.
                    bossScreenX = boss.mapX - Math.abs(board.getMapX());
                    // The boss is placed relative to the map scroll. X is mapX minus the
                    // magnitude of the map width; Y is mapY shifted by cameraY.
                    bossScreenY = boss.mapY + cameraY;
                    if (boss.dying) {
                        // Three shots go out at stage 1, 10 and 20, and shotInFlight[ix] marks a
                        // shot in flight. bossShots, bossShotPositions, bossShotSpeeds and
                        // shotInFlight therefore need at least three entries.
                        for (int ix = 0; ix < bossShots.length; ix++) {
                            if (bossShots[ix].aiState == 5) {
                                // For a shot in aiState 5 the overlay shows only while stage is 0
                                // to 9, which is ten ticks.
                                if (bossShots[ix].stage++ < 10) {
                                    g.drawImage(hitSparkImage, bossShots[ix].effectX, bossShots[ix].effectY, Graphics.LEFT | Graphics.TOP);
                                }
                            }

                            if (shotInFlight[ix]) {
                                bossShots[ix].draw(g, bossShotPositions[ix][0], bossShotPositions[ix][1]);
                                if (useAltActor) {
                                    if (spritesOverlap(bossShots[ix], altActor)) {
                                        handleHit();
                                    }
                                } else {
                                    if (spritesOverlap(bossShots[ix], heroSprite)) {
                                        handleHit();
                                    }
                                }
                                bossShots[ix].delay++;
                                if (bossShots[ix].throwFlipped) {
                                    if (bossShots[ix].delay < 2) {
                                        bossShotPositions[ix][0] += bossShotSpeeds[ix][0] - 2;
                                        bossShotPositions[ix][1] -= bossShotSpeeds[ix][1];
                                    } else {
                                        if (bossShotPositions[ix][1] < 360) {
                                            bossShotPositions[ix][0] += bossShotSpeeds[ix][0] - 2;
                                            bossShotPositions[ix][1] += bossShotSpeeds[ix][1];
                                        } else {
                                            bossShotPositions[ix][0] += bossShotSpeeds[ix][0];
                                        }
                                        if (bossShotPositions[ix][1] >= 360) {
                                            bossShotPositions[ix][1] = 360;
                                        }
                                        if (bossShotPositions[ix][0] > CANVAS_WIDTH + 5) {
                                            shotInFlight[ix] = false;
                                        }
                                    }
                                } else {
                                    if (bossShots[ix].delay < 2) {
                                        bossShotPositions[ix][0] -= bossShotSpeeds[ix][0] - 2;
                                        bossShotPositions[ix][1] -= bossShotSpeeds[ix][1];
                                    } else {
                                        if (bossShotPositions[ix][1] < 360) {
                                            bossShotPositions[ix][0] -= bossShotSpeeds[ix][0] - 2;
                                            bossShotPositions[ix][1] += bossShotSpeeds[ix][1];
                                        } else {
                                            bossShotPositions[ix][0] -= bossShotSpeeds[ix][0];
                                        }
                                        if (bossShotPositions[ix][1] >= 360) {
                                            bossShotPositions[ix][1] = 360;
                                        }
                                        if (bossShotPositions[ix][0] < -25) {
                                            shotInFlight[ix] = false;
                                        }
                                    }
                                }
                            }
                        }
                        boss.stage++;
                        switch (boss.stage) {
                            case 1:
                                shotInFlight[0] = true;
                                break;
                            case 10:
                                shotInFlight[1] = true;
                                break;
                            case 20:
                                shotInFlight[2] = true;
                                break;
                            default:
                                break;
                        }
                        if (!shotInFlight[0] && !shotInFlight[1] && !shotInFlight[2]) {
                            boss.dying = false;
                        }
                        if (shotInFlight[2]) {
                            if (bossShots[0].throwFlipped) {
                                firstVolleyFlag = false;
                            } else {
                                rightAlive = false;
                            }
                        }
                    }
                    boss.draw(g, bossScreenX, bossScreenY);
                    for (int i = 0; i < bossLives; i++) {
                        g.drawImage(heartImage, 20 + (i << 3), 188, Graphics.LEFT | Graphics.TOP);
                    }
                }
                break;

                case 8: {
                    // Level 8 boss.
                    bossScreenX = boss.mapX - Math.abs(board.getMapX());
                    bossScreenY = boss.mapY + cameraY;
                    if (boss.dying) {
                        enemyCenterX = boss.strikeX;
                        enemyCenterY = boss.strikeY;
                        if (boss.hurt) {
                            // strikeX and strikeY act as the thrown object's X and Y. For
                            // stage 1 to 9 it rises by shotSpeedY per frame and after that it
                            // falls. Throughout, it moves left by shotSpeedX.
                            boss.stage++;
                            if (boss.stage < 10) {
                                boss.strikeX -= shotSpeedX;
                                boss.strikeY -= shotSpeedY;
                            } else {
                                boss.strikeX -= shotSpeedX;
                                boss.strikeY += shotSpeedY;
                            }
                            // Landing below Y 120 + cameraY nudges the object by (+8, +5) and
                            // starts the attack phase through invincible. It also puts bossShield
                            // in state 15 with action 1.
                            if (boss.strikeY > 120 + cameraY) {
                                boss.strikeX += 8;
                                boss.strikeY += 5;
                                boss.invincible = true;
                                boss.stage = 0;
                                boss.dying = false;
                                bossShield.setAiState(15);
                                bossShield.setAction(1);
                            }
                        }
                        if (drawFrame(1, bossImg1, g, boss.counter, enemyCenterX, enemyCenterY)) {
                            boss.counter = 0;
                        } else {
                            boss.counter++;
                        }
                        if (useAltActor) {
                            if (rectHitsSprite(enemyCenterX, enemyCenterY, 13, 13, altActor)) {
                                handleHit();
                            }
                        } else {
                            if (rectHitsSprite(enemyCenterX, enemyCenterY, 13, 13, heroSprite)) {
                                handleHit();
                            }
                        }
                    }

                    if (boss.invincible) {
                        heroCenterX = player.getX() + (heroSprite.anchorX);
                        enemyCenterX = boss.strikeX;
                        // Boss attack state machine.
                        switch (bossShield.aiState) {
                            // bossShield.aiState serves as the attack state. 0 is idle, 11 throws,
                            // 16 turns and 5 ends the phase; 3 and 15 lead back to idle or a turn.
                            case 0:
                            {
                                bossShield.delay++;
                                if (bossShield.delay > 8) {
                                    if (bossShield.flipped != isAtMost(enemyCenterX, heroCenterX)) {
                                        bossShield.setAiState(16);
                                        bossShield.setAction(2);
                                    } else if (rollPercent(60) && !bossShield.frozen) {
                                        bossShield.setAiState(11);
                                        bossShield.setAction(4);
                                    } else if (rollPercent(50)) {
                                        bossShield.setAiState(3);
                                        bossShield.setAction(3);
                                    } else {
                                        bossShield.setAiState(16);
                                        bossShield.setAction(2);
                                    }
                                }
                            }
                            break;
                            case 3:
                                if (bossShield.sheet.finished) {
                                    bossShield.setAiState(0);
                                    bossShield.setAction(7);
                                }
                                break;
                            case 5:
                                if (bossShield.sheet.finished) {
                                    boss.invincible = false;
                                    boss.frozen = false;
                                }
                                break;
                            case 11: // The projectile starts at frame 2 of the animation.
                                // The projectile spawns once, at frame 2, 5 pixels left of and 23
                                // above the boss position. It travels the way bossShield faces.
                                if (bossShield.frame == 2 && !bossShield.frozen) {
                                    bossShield.frozen = true;
                                    boss.originX = boss.strikeX - 5;
                                    boss.originY = boss.strikeY - 23;
                                    boss.throwFlipped = bossShield.flipped;
                                }
                                if (bossShield.sheet.finished) {
                                    bossShield.setAiState(0);
                                    bossShield.setAction(7);
                                }
                                break;
                            case 15:
                                if (bossShield.sheet.finished) {
                                    bossShield.setAiState(16);
                                    bossShield.setAction(2);
                                }
                                break;
                            case 16:
                                if (bossShield.sheet.finished) {
                                    bossShield.setAiState(0);
                                    bossShield.setAction(7);
                                    bossShield.setFlipped(isAtMost(enemyCenterX, heroCenterX));
                                }
                                break;
                            default:
                                break;
                        }
                        // Move and draw the projectile.
                        if (bossShield.frozen) {
                            if (!boss.throwFlipped) {
                                boss.originX -= 5;
                            } else {
                                boss.originX += 5;
                            }
                            if (boss.originX < 5 || boss.originX > CANVAS_WIDTH) {
                                bossShield.frozen = false;
                            }
                            g.drawImage(bossImg2, boss.originX, boss.originY, Graphics.LEFT | Graphics.TOP);
                            if (useAltActor) {
                                if (rectHitsSprite(boss.originX, boss.originY, 5, 5, altActor)) {
                                    handleHit();
                                }
                            } else {
                                if (rectHitsSprite(boss.originX, boss.originY, 5, 5, heroSprite)) {
                                    handleHit();
                                }
                            }
                        }
                        bossShield.draw(g, boss.strikeX, boss.strikeY);
                        if (useAltActor) {
                            if (spritesOverlap(bossShield, altActor)) {
                                handleHit();
                            }
                        } else {
                            if (spritesOverlap(bossShield, heroSprite)) {
                                handleHit();
                            }
                        }
                    } else if (bossShield.showEffect || bossShield.effectTimer == 0) {
                        bossShield.showEffect = false;
                        bossShield.effectTimer = 0;
                    }
                    boss.draw(g, bossScreenX, bossScreenY);
                    // Draw hearts.
                    for (int i = 0; i < bossLives; i++) {
                        g.drawImage(heartImage, 20 + (i << 3), 210, Graphics.LEFT | Graphics.TOP);
                    }
                }
                break;
                case 12: {
                    // Level 12 boss.
                    bossScreenX = boss.mapX - Math.abs(board.getMapX());
                    bossScreenY = boss.mapY;
                    if (boss.dying) {
                        bossStrike.draw(g, boss.strikeX, boss.strikeY);
                        if (useAltActor) {
                            if (spritesOverlap(bossStrike, altActor)) {
                                handleHit();
                            }
                        } else {
                            if (spritesOverlap(bossStrike, heroSprite)) {
                                handleHit();
                            }
                        }
                        if (bossStrike.sheet.finished) {
                            boss.dying = false;
                        }
                    }
                    if (boss.invincible) {
                        for (int i = 0; i < bossShots.length; i++) {
                            if (shotInFlight[i]) {
                                bossShots[i].draw(g, bossShotPositions[i][0], bossShotPositions[i][1]);
                                if (bossShots[i].action == 3) {
                                    if (bossShotPositions[i][1] > 315) {
                                        shotInFlight[i] = false;
                                    }
                                    bossShotPositions[i][1] += bossShotSpeeds[i][1];
                                } else {
                                    if (useAltActor) {
                                        if (spritesOverlap(bossShots[i], altActor)) {
                                            handleHit();
                                        }
                                    } else {
                                        if (spritesOverlap(bossShots[i], heroSprite)) {
                                            handleHit();
                                        }
                                    }
                                    bossShots[i].delay++;
                                    if (bossShots[i].delay < 15) {
                                        bossShotPositions[i][0] += bossShotSpeeds[i][0];
                                        bossShotPositions[i][1] -= bossShotSpeeds[i][1];
                                        bossShots[i].setAction(0);
                                    } else if (bossShots[i].delay < 12) {
                                        bossShotPositions[i][0] += bossShotSpeeds[i][0];
                                        bossShots[i].setAction(1);
                                    } else {
                                        bossShotPositions[i][0] += bossShotSpeeds[i][0];
                                        bossShotPositions[i][1] += bossShotSpeeds[i][1];
                                        if (bossShotPositions[i][1] > 315) {
                                            shotInFlight[i] = false;
                                        }
                                        bossShots[i].setAction(2);
                                    }
                                }
                            }
                        }
                        boss.stage++;
                        switch (boss.stage) {
                            case 1:
                                shotInFlight[0] = true;
                                break;
                            case 8:
                                shotInFlight[1] = true;
                                break;
                            case 16:
                                shotInFlight[2] = true;
                                break;
                            case 24:
                                shotInFlight[3] = true;
                                break;
                            case 32:
                                shotInFlight[4] = true;
                                break;
                            default:
                                break;
                        }
                        // The phase ends only after the last launch tick (stage over 32) with no
                        // shot in flight. The boss then takes aiState 23 or 19 by facing, with
                        // action 7.
                        if (boss.stage > 32) {
                            if (!shotInFlight[0] && !shotInFlight[1] && !shotInFlight[2] && !shotInFlight[3] && !shotInFlight[4]) {
                                boss.invincible = false;
                                if (boss.flipped) {
                                    boss.setAiState(23);
                                } else {
                                    boss.setAiState(19);
                                }
                                boss.setAction(7);
                            }
                        }
                    }
                    boss.draw(g, bossScreenX, bossScreenY);
                    for (int i = 0; i < bossLives; i++) {
                        g.drawImage(heartImage, 20 + (i << 3), 210, Graphics.LEFT | Graphics.TOP);
                    }
                }
                break;

                case 16: {
                    // Level 16 boss.
                    if (boss.dying) {
                        // The first shot sits at origin plus offsets and moves right by shotSpeedX.
                        // It also moves down by shotSpeedY until Y reaches leftStrikeFloorY, which
                        // acts as its floor. It ends at the right edge.
                        leftStrikeX = boss.originX + boss.strikeX;
                        leftStrikeY = boss.originY + boss.strikeY;
                        if (boss.hurt) {
                            boss.strikeX += shotSpeedX;
                            if (leftStrikeY < leftStrikeFloorY) {
                                boss.strikeY += shotSpeedY;
                            } else {
                                leftStrikeY = leftStrikeFloorY;
                            }
                        }
                        if (useAltActor) {
                            if (rectHitsSprite(leftStrikeX, leftStrikeY, frameW, frameH, altActor)) {
                                handleHit();
                            }
                        } else {
                            if (rectHitsSprite(leftStrikeX, leftStrikeY, frameW, frameH, heroSprite)) {
                                handleHit();
                            }
                        }
                        if (leftStrikeX >= CANVAS_WIDTH) {
                            boss.dying = false;
                        }
                        if (leftStrikeBroken) {
                            g.setClip(leftStrikeX - 2, leftStrikeY, breakImage.getWidth() / 2, breakImage.getHeight());
                            if (leftStrikeBreakTicks < 3) {
                                g.drawImage(breakImage, leftStrikeX - 2, leftStrikeY, Graphics.LEFT | Graphics.TOP);
                            } else if (leftStrikeBreakTicks < 6) {
                                g.drawImage(breakImage, leftStrikeX - 2 - breakImage.getWidth() / 2, leftStrikeY, Graphics.LEFT | Graphics.TOP);
                            } else {
                                g.drawImage(breakImage, leftStrikeX - 2 - breakImage.getWidth() / 2, leftStrikeY, Graphics.LEFT | Graphics.TOP);
                                boss.dying = false;
                            }
                            leftStrikeBreakTicks++;
                            if (leftStrikeBreakTicks > 10) {
                                boss.dying = false;
                            } else {
                                g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                                g.drawImage(hitSparkImage, leftStrikeX + 10, leftStrikeY, Graphics.LEFT | Graphics.TOP);
                            }
                        } else {
                            if (drawFrame(0, stoneImage, g, boss.stage, leftStrikeX, leftStrikeY)) {
                                boss.stage = 0;
                            } else {
                                boss.stage++;
                            }
                        }
                        if (leftStrikeHitFlash) {
                            // The hit flash shows while leftStrikeFlashTicks is 1 to 4 and then
                            // clears.
                            leftStrikeFlashTicks++;
                            if (leftStrikeFlashTicks > 4) {
                                leftStrikeHitFlash = false;
                            } else {
                                g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                                g.drawImage(hitSparkImage, leftStrikeX + 10, leftStrikeY, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    }

                    if (boss.invincible) {
                        // A second shot uses rightStrikeX and rightStrikeY as its X and Y. It is
                        // moved through rightStrikeOffsetX and rightStrikeOffsetY while boss.dead
                        // is set, with rightStrikeFloorY as its floor.
                        rightStrikeX = rightStrikeOriginX + rightStrikeOffsetX;
                        rightStrikeY = rightStrikeOriginY + rightStrikeOffsetY;
                        if (boss.dead) {
                            rightStrikeOffsetX += rightStrikeSpeedX;
                            if (rightStrikeY < rightStrikeFloorY) {
                                rightStrikeOffsetY += rightStrikeSpeedY;
                            } else {
                                rightStrikeY = rightStrikeFloorY;
                            }
                        }
                        if (useAltActor) {
                            if (rectHitsSprite(rightStrikeX, rightStrikeY, frameW, frameH, altActor)) {
                                handleHit();
                            }
                        } else {
                            if (rectHitsSprite(rightStrikeX, rightStrikeY, frameW, frameH, heroSprite)) {
                                handleHit();
                            }
                        }
                        if (rightStrikeX >= CANVAS_WIDTH) {
                            boss.invincible = false;
                        }
                        if (rightStrikeBroken) {
                            g.setClip(rightStrikeX - 2, rightStrikeY, breakImage.getWidth() / 2, breakImage.getHeight());
                            if (rightStrikeBreakTicks < 3) {
                                g.drawImage(breakImage, rightStrikeX - 2, rightStrikeY, Graphics.LEFT | Graphics.TOP);
                            } else if (rightStrikeBreakTicks < 6) {
                                g.drawImage(breakImage, rightStrikeX - 2 - breakImage.getWidth() / 2, rightStrikeY, Graphics.LEFT | Graphics.TOP);
                            } else {
                                g.drawImage(breakImage, rightStrikeX - 2 - breakImage.getWidth() / 2, rightStrikeY, Graphics.LEFT | Graphics.TOP);
                                boss.invincible = false;
                            }
                            rightStrikeBreakTicks++;
                            if (rightStrikeBreakTicks > 10) {
                                boss.dying = false;
                            } else {
                                g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                                g.drawImage(hitSparkImage, rightStrikeX + 10, rightStrikeY, Graphics.LEFT | Graphics.TOP);
                            }
                        } else {
                            if (drawFrame(0, stoneImage, g, boss.counter, rightStrikeX, rightStrikeY)) {
                                boss.counter = 0;
                            } else {
                                boss.counter++;
                            }
                        }
                        if (rightStrikeHitFlash) {
                            rightStrikeFlashTicks++;
                            if (rightStrikeFlashTicks > 4) {
                                rightStrikeHitFlash = false;
                            } else {
                                g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                                g.drawImage(hitSparkImage, rightStrikeX + 10, rightStrikeY, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    }
                    if (boss.aiState == 5) {
                        if (boss.frame > 6) {
                            boss.frame = 7;
                            boss.delay++;
                        }
                        boss.draw(g, 115, bossScreenY);
                    } else {
                        boss.draw(g, bossScreenX, bossScreenY);
                    }
                    for (int i = 0; i < bossLives; i++) {
                        g.drawImage(heartImage, 20 + (i << 3), 220, Graphics.LEFT | Graphics.TOP);
                    }
                }
                break;
                default:
                    break;
            }

            if (flashActive) {
                g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                g.drawImage(hitSparkImage, hitFlashX, hitFlashY, Graphics.LEFT | Graphics.TOP);
                // The overlay stays up for 11 frames, with hitFlashFrames as its frame counter.
                ++hitFlashFrames;
                if (hitFlashFrames > 10) {
                    hitFlashFrames = 0;
                    flashActive = false;
                }
            }
        }

        g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
        for (int i = 0; i < axes.length; i++) {
            if (!axes[i].available) {
                axes[i].draw(g);
            }
        }
        if (!chargedAxe.available) {
            chargedAxe.draw(g);
        }
        g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);

        // Draw the HUD.
        g.drawImage(hudPanelImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        // hudPanelImage has just been drawn over the scene as the HUD panel. Hearts are
        // right-anchored at X 40 + 16 * i, so each icon ends at that X.
        for (int i = 0; i < player.lives; i++) {
            g.drawImage(lifeIcon, 40 + i * 16, 10, Graphics.RIGHT | Graphics.VCENTER);
        }
        g.drawImage(timesSignImage, 72, 5, 20);
        drawNumber(moneyNumImage, bonusCount, 88, 6, g);
        g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
        if (player.state == 1) {
            g.drawImage(failImage, CANVAS_WIDTH / 2, (CANVAS_HEIGHT - failImage.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
        }
        if (playPhase == 20) {
            g.drawImage(guoGuanImage, CANVAS_WIDTH / 2, (CANVAS_HEIGHT - guoGuanImage.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
        }
        if (playPhase == 30) {
            g.drawImage(tongGuanImage, CANVAS_WIDTH / 2, (CANVAS_HEIGHT - guoGuanImage.getHeight()) / 2 - 50, Graphics.HCENTER | Graphics.TOP);
        }
        g.drawImage(coinIcon, 240, 8, 20);
        g.drawImage(timesSignImage, 256, 8, 20);
        drawNumber(moneyNumImage, board.tileMap.coins, 272, 9, g);
        // pickedUp lasts one frame: it is cleared right after the counter is drawn.
        if (board.tileMap.pickedUp) {
            board.tileMap.pickedUp = false;
        }

        if (clearScreen) {
            clearScreen = false;
            g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
            g.setColor(COLOR_BG);
            g.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
            return;
        }
    }

    // Maps raw key codes and game actions onto the internal key numbering
    private int translateKey(int keyCode) {
        this.translatedKey = Math.abs(keyCode);
        int original = this.translatedKey;
        try {
            switch (getGameAction(keyCode)) {
                case UP:
                    this.translatedKey = -1;
                    break;
                case LEFT:
                    this.translatedKey = -3;
                    break;
                case RIGHT:
                    this.translatedKey = -4;
                    break;
                case DOWN:
                    this.translatedKey = -2;
                    break;
            }
        } catch (Exception e) {
        }
        switch (this.translatedKey) {
            case 5:
            case 20:
                this.translatedKey = -5;
                break;
            case 6:
            case 21:
                this.translatedKey = -6;
                break;
            case 7:
            case 22:
                this.translatedKey = -7;
                break;
        }
        switch (original) {
            case 35:
            case 106:
                this.translatedKey = 35;
                break;
            case 42:
            case 117:
                this.translatedKey = 42;
                break;
            case 48:
            case 109:
                this.translatedKey = 48;
                break;
            case 49:
            case 114:
                this.translatedKey = 49;
                break;
            case 50:
            case 116:
                this.translatedKey = 50;
                break;
            case 51:
            case 121:
                this.translatedKey = 51;
                break;
            case 52:
            case 102:
                this.translatedKey = 52;
                break;
            case 53:
            case 103:
                this.translatedKey = 53;
                break;
            case 54:
            case 104:
                this.translatedKey = 54;
                break;
            case 55:
            case 118:
                this.translatedKey = 55;
                break;
            case 56:
            case 98:
                this.translatedKey = 56;
                break;
            case 57:
            case 110:
                this.translatedKey = 57;
                break;
        }
        return this.translatedKey;
    }

    public final void keyPressed(int keyCode) {
        int action = translateKey(keyCode);
        if (state == 6 || state == 4) {
            if ((isSameValue(action, -1) || isSameValue(action, 50)) && textScrollY < 0) {
                textScrollY += Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
            }
            if ((isSameValue(action, -2) || isSameValue(action, 56)) && textScrollY > -(lineCount * Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() - 120)) {
                textScrollY -= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
            }
        }
        keyPressed[0] = true;
        if (action == 50 || action == -1) {
            keyPressed[1] = true;
        } else if (action == 56 || action == -2) {
            keyPressed[2] = true;
        } else if (action == 52 || action == -3) {
            keyPressed[3] = true;
        } else if (action == 54 || action == -4) {
            keyPressed[4] = true;
        } else if (action == 53 || action == -5) {
            keyPressed[5] = true;
        } else if (action == -6) {
            keyPressed[6] = true;
        } else if (action == -7) {
            keyPressed[7] = true;
        } else if (action == 48) {
            keyPressed[8] = true;
        } else if (action == 49) {
            // With carryRight already set, '1' presses left and sets key1HoldsLeft so that its
            // release also clears left. Otherwise it presses up and sets carryLeft, which blocks
            // later '1' presses.
            if (choice != 1 && !carryLeft) {
                if (carryRight) {
                    keyPressed[3] = true;
                    key1HoldsLeft = true;
                } else {
                    keyPressed[1] = true;
                    carryLeft = true;
                    carryTicks = 0;
                }
            }
        } else if (action == 51) {
            // This mirrors '1': with carryLeft set it presses right and records key3HoldsRight;
            // otherwise it presses up and sets carryRight.
            if (choice == 1) {
                keyPressed[1] = true;
            } else if (!carryRight) {
                if (carryLeft) {
                    keyPressed[4] = true;
                    key3HoldsRight = true;
                } else {
                    keyPressed[1] = true;
                    carryRight = true;
                    carryTicks = 0;
                }
            }
        } else if (action == 35) {
            keyPressed[9] = true;
        }
    }

    public final void keyReleased(int keyCode) {
        int action = translateKey(keyCode);
        keyPressed[0] = false;
        keyPressed[5] = false;
        if (action == 50 || action == -1) {
            keyPressed[1] = false;
        } else if (action == 56 || action == -2) {
            keyPressed[2] = false;
        } else if (action == 52 || action == -3) {
            keyPressed[3] = false;
        } else if (action == 54 || action == -4) {
            keyPressed[4] = false;
        } else if (action == 53 || action == -5) {
            keyPressed[5] = false;
        } else if (action == -6) {
            keyPressed[6] = false;
        } else if (action == -7) {
            keyPressed[7] = false;
        } else if (action == 48) {
            keyPressed[8] = false;
        } else if (action == 49) {
            if (choice == 1) {
                keyPressed[1] = false;
            } else {
                if (key1HoldsLeft) {
                    key1HoldsLeft = false;
                    keyPressed[3] = false;
                }
                keyPressed[1] = false;
            }
        } else if (action == 51) {
            if (choice == 1) {
                keyPressed[1] = false;
            } else {
                if (key3HoldsRight) {
                    key3HoldsRight = false;
                    keyPressed[4] = false;
                }
                keyPressed[1] = false;
            }
        } else if (action == 35) {
            keyPressed[9] = false;
        }
    }

    private void clearKeys() {
        for (int i = 0; i < keyPressed.length; i++) {
            keyPressed[i] = false;
        }
    }

    protected final void hideNotify() {
        if (!needsRedraw && state != 96) {
            pauseReturnScreen = state;
            state = 96;
        }
    }
}
