import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Proportional face, plain style, small size.
     */
    private Font font = Font.getFont(64, 0, 8);
    private boolean started = false;
    private long lastTick;
    private long currentTick;
    private int frameInterval = 45;
    private int state = 0;
    private int prevState = 0;
    private int pressedKey = 0;
    private int heldKey = 0;
    private boolean[] keyStates = new boolean[10];
    private int menuIndex = 0;
    private String[] pauseMenu;
    private String helpText;
    private final Font smallFont;
    private Font bigFont;
    private Image logoImage;
    private Image splashImage;
    private int level;
    private Player player;
    private SoundPlayer soundPlayer;
    private Animation currentAnimation;
    private Animation[] animations;
    private SpriteCanvas spriteCanvas;
    private Platform[] platforms;
    private Item[] items;
    private int effectCount;
    private Image[] images;
    public static int lineCount;
    private AppConfig config;
    private int totalCoins;
    private int coinsPerLevel;
    private String infoText;
    private boolean hasMoreCards;
    private String accessUrl;
    private boolean isTrial;
    private boolean isActivated;
    private LicenseChecker gameJsStore;
    private static String inactiveMessage;
    private String[] messageLines;
    private LicenseChecker saveData;
    private static String bundlePrefix;
    private LicenseChecker dieStore;
    private static String helpText2;
    private int mode;
    private boolean busy;
    private boolean useSecondPlayer;
    private Sprite effectSprite;
    private int[][] mapData;
    private int[][] collisionMap;
    private boolean[] levelFlags;
    private Sprite[] enemies;
    private Sprite bossSprite;
    private boolean bossActive;
    private boolean jumping;
    private int cameraX2;
    private int cameraY2;
    private Sprite companion;
    private Sprite heroAlt;
    private Sprite hero;
    private Sprite[] bullets;
    private int cameraDrift;
    private boolean autoRun;
    private int countdown;
    private int gravity;
    private int fireChance;
    private int bossTimer;
    private int bonusCount;
    private int comboCount2;
    private boolean dead;
    private static int frameCounter = 0;
    private static int threshold = 117;
    private static int pendingCommand = 0;
    private static int blinkCounter = 0;
    private static int fadeCounter = 0;
    /**
     * Evaluated once at class load (117 << 24), so later changes to threshold do not update it.
     */
    private static int bgOffset = threshold << 24;
    public static int activeLevel = 0;
    private boolean confirmed;
    private int chargeTime;
    private boolean exitFlag;
    private boolean canDrawBackground;
    private long lastPaymentTime;
    private Dialog dialog;
    private boolean archiveFull;
    private static boolean busy2 = false;
    private boolean hintShown;
    private int animTimer;
    private boolean clearFlag;
    private int cameraOffset;
    private int edgeOffset;
    private boolean canFireRight;
    private boolean canFireLeft;
    private boolean fullScreen;
    private boolean hasSaved;
    private int cameraX;
    private int cameraY;
    private int[] enemyRanges;
    private int[] bonusList;
    private int levelStartX;
    private int levelStartY;
    private int enemyCenterX;
    private int enemyCenterY;
    private int heroCenterX;
    private int heroCenterY;
    private int bounceCount;
    private int floorY;
    private int retreatSpeed;
    private int retreatLimit;
    private int animSpeed;
    private int animTimer2;
    private int accelX;
    private int accelY;
    private int altRoll;
    private int altHold;
    private int altTargetX;
    private int altTargetY;
    private boolean leftStrikeDone;
    private boolean rightStrikeDone;
    private int dropTimer;
    private int flashTimer;
    private boolean flashActive;
    private int bulletX;
    private int lives;
    private boolean forceReset;
    private int comboCount;
    private int enemyReachX;
    private int coinsCollected;
    private int idleTicks;
    private boolean bossAlive;
    private int bossHp;
    private int bossPhase;
    private boolean firstVolleyFlag;
    private boolean rightAlive;
    private boolean leftFlip;
    private boolean rightFlip;
    private int menuCursor;
    private int roundCount;
    private static Image helpLeftArrow;
    private static Image helpRightArrow;
    private static Image helpPanelImage;
    private int loadStep;
    private static DataInputStream resourceStream = null;
    private static String[] resourceNames;
    private static long[] resourceOffsets;
    private static int[] resourceSizes;
    private int menuCols;
    private int frameW;
    private int frameH;
    public static Image explosionImage = null;
    private Image backgroundImage;
    private Image buttonImage;
    private Image cloudImage;
    private Image bagImage;
    private Image bossImg1;
    private Image bossImg2;
    private Image blockImage;
    public static Image bigMonsterImage = null;
    private Image heartImage;
    private int restartLevel;
    private int cgStep;
    private int cgFrame;
    private int waitForKeyTimer;
    private int[] cgX;
    private int[] cgY;
    private boolean scrolling;
    private Image[] cgImages;
    private Image[] cgImages1;
    private Image[] cdImages;
    private Image buttonImage2;
    private Image[] cdSmallImages;
    private Image[] cdkImages;
    private Image digitImage;
    private Image coinIcon;
    private Image hurtImage;
    private Image deadImage;
    private Image bulletImage;
    private Image bonusImage;
    private Image jsFrame0;
    private Image arrowImage;
    private Image buttonBg;
    private Image leftArrowActive;
    private Image failIcon;
    private Image guoGuanImage;
    private Image failImage;
    private Image loseImage;
    private Image cursorImage;
    private int saveSlotCount;
    private int returnScreen;
    private Image musicIcon0;
    private Image musicIcon1;
    private Image musicIcon2;
    private Image musicIcon3;
    private int keyCount;
    private Image doorImage;
    private Image backImage;
    private int choice;
    private boolean blockedAbove;
    private int groundOffset;
    private int ceilingClearance;
    private boolean introPending;
    private String recordName;
    private int pageIndex;
    private int highScore;
    private int lineHeight;
    private int savedEnergy;
    private int exitCode;
    private int animFrame;
    private int frameDelay;
    private int frameElapsed;
    private Image shadowImage;
    private int bossX;
    private int dialogY;
    private int bossY;
    private int dialogHeight;
    private int bossFrame;
    private int dialogAlpha;
    private boolean bossFiring;
    private boolean phaseArmedB;
    private boolean bossHit;
    private boolean dashArmedB;
    private int bossHitTicks;
    private int burstCountB;
    private int bestTime;
    private int burstYB;
    private boolean hasLoaded;
    private boolean finished;
    private boolean flagN;
    private int clipX;
    private int clipCursorX;
    private int clipY;
    private boolean clearScreen;
    private int[] charWidths;
    private int charIndex;
    private boolean clearedA;
    private boolean clearedB;
    private boolean bgmPlaying;
    private boolean fading;
    private int fireCooldown;
    private int pauseReturnScreen;

    /**
     * Picks the license store from chargeTime: 65 uses saveData, 68 uses dieStore, and any other
     * value uses gameJsStore. On success it resets the store's value to its base value. If
     * verify() passes, it calls handleBackKey(). On failure it clears canDrawBackground and calls
     * handleConfirmKey() instead.
     */
    public final void onPaymentResult(boolean paid) {
        Object placeholder = null;
        LicenseChecker license;
        if (this.chargeTime == 65) {
            license = this.saveData;
        } else if (this.chargeTime == 68) {
            license = this.dieStore;
        } else {
            license = this.gameJsStore;
        }

        if (paid) {
            license.value = license.baseValue;
            if (license.verify()) {
                if (this.chargeTime == 68) {
                    LicenseChecker lu = license;
                    // For the 68 store the value is zeroed before the rewrite, so the record
                    // written below holds the single byte 0.
                    license.value = 0;
                    try {
                        // The old store is deleted first, so the reopened store ends up with
                        // exactly one record. A failed delete is ignored, which covers a store
                        // that does not exist yet.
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
                handleBackKey();
            }
            System.out.println("callback-----支付成功");
            return;
        }

        this.canDrawBackground = false;
        handleConfirmKey();
        System.out.println("callback-----未完成支付");
    }

    /**
     * Replaces only the first occurrence of token and returns text unchanged when the token is
     * absent. For example, replaceToken("a%Tb%T", "%T", "3") gives "a3b%T".
     */
    private static String replaceToken(String text, String token, String value) {
        Object placeholder = null;
        int i = 0;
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
     * minus left. This check uses getFrameBox, while rectHitsSprite uses getFrameOffset.
     */
    private boolean collidesWithSprite(Sprite spriteA, Animation animB) {
        int boxX = animB.getX();
        int boxY = animB.getY();
        int boxW = animB.getWidth();
        int boxH = animB.getHeight();
        Sprite sprite = spriteA;
        int i = boxH;
        int i1 = boxW;
        int i2 = boxY;
        int i3 = boxX;
        GameCanvas canvas = this;

        return rectsIntersect(i3, i2, i1, i, sprite.posX + sprite.getFrameBox(0), sprite.posY + sprite.getFrameBox(1), sprite.getFrameBox(2) - sprite.getFrameBox(0), sprite.getFrameBox(3) - sprite.getFrameBox(1));
    }

    private boolean isHitBySprite(Sprite sprite, Animation anim) {
        return rectHitsSprite(anim.getX(), anim.getY(), anim.getWidth(), anim.getHeight(), sprite);
    }

    /**
     * Asymmetric: a is measured with getFrameBox and b with getFrameOffset, so swapping the
     * arguments can change the result.
     */
    private boolean spritesOverlap(Sprite a, Sprite b) {
        return rectsIntersect(a.posX + a.getFrameBox(0), a.posY + a.getFrameBox(1), a.getFrameBox(2) - a.getFrameBox(0), a.getFrameBox(3) - a.getFrameBox(1), b.posX + b.getFrameOffset(0), b.posY + b.getFrameOffset(1), b.getFrameOffset(2) - b.getFrameOffset(0), b.getFrameOffset(3) - b.getFrameOffset(1));
    }

    private boolean spriteBoxesOverlap(Sprite a, Sprite b) {
        return rectsIntersect(a.posX + a.getFrameOffset(0), a.posY + a.getFrameOffset(1), a.getFrameOffset(2) - a.getFrameOffset(0), a.getFrameOffset(3) - a.getFrameOffset(1), b.posX + b.getFrameOffset(0), b.posY + b.getFrameOffset(1), b.getFrameOffset(2) - b.getFrameOffset(0), b.getFrameOffset(3) - b.getFrameOffset(1));
    }

    private boolean rectHitsSprite(int x, int y, int w, int h, Sprite sprite) {
        return rectsIntersect(x, y, w, h, sprite.posX + sprite.getFrameOffset(0), sprite.posY + sprite.getFrameOffset(1), sprite.getFrameOffset(2) - sprite.getFrameOffset(0), sprite.getFrameOffset(3) - sprite.getFrameOffset(1));
    }

    /**
     * Comparisons are strict, so rectangles that only share an edge do not intersect. For example,
     * x1=0, w1=10 against x2=10 gives false. A zero width or height never intersects.
     */
    private static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (x1 < x2 + w2 && x1 + w1 > x2 && y1 + h1 > y2 && y1 < y2 + h2) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing while player.state is 33, while hero.onGround is set, or while busy is set.
     * This call sets both onGround and busy, so repeated hits return early while either flag stays
     * set. Each hit that gets through costs exactly one life.
     */
    private void handleHit() {
        if (player.state == 33) {
            return;
        }
        if (hero.onGround) {
            return;
        }
        if (busy) {
            return;
        }
        if (useSecondPlayer) {
            heroAlt.delay = 0;
            heroAlt.setAction(7);
        } else {
            hero.delay = 0;
            hero.setAction(5);
        }
        hero.onGround = true;
        busy = true;
        animFrame = 0;
        player.lives--;
        // On the last life the primary hero pose is restored before the death action. With no
        // bonus and a level other than 1, the current state is kept in comboCount2 and the game
        // moves to state 68. chargeTime 68 makes onPaymentResult use dieStore. On level 1 the
        // player state becomes 1. When bonusCount is nonzero the game ends with state 33, exit
        // code 3, and progress is saved.
        if (player.lives <= 0) {
            setTransitioning(false);
            hero.setAction(7);
            if (bonusCount == 0) {
                if (level != 1) {
                    comboCount2 = state;
                    messageLines = wrapText(helpText2, 305, smallFont, '|');
                    confirmed = false;
                    chargeTime = 68;
                    state = 68;
                    return;
                }
                player.state = 1;
                return;
            }
            player.state = 33;
            exitCode = 3;
            saveProgress();
        }
    }

    /**
     * Copies the hero's facing to heroAlt and resets its delay. The pose is 70 while the second
     * player is in use and 96 otherwise.
     */
    private void setTransitioning(boolean transitioning) {
        this.useSecondPlayer = transitioning;
        heroAlt.delay = 0;
        heroAlt.facing = hero.facing;
        if (this.useSecondPlayer) {
            player.pose = 70;
            return;
        }
        player.pose = 96;
    }

    /**
     * Returns true if either class named by the byte arrays can be loaded, or if total memory is
     * exactly 8000000 bytes. Each check runs only while nothing has matched yet.
     */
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
        String[] mainMenu = {"开始游戏", "音乐设置", "游戏帮助", "游戏关于", "退出游戏"};
        this.pauseMenu = new String[]{"继续游戏", "游戏帮助", "回主菜单"};
        this.helpText = "帮助\n左软键：调出菜单/确定\n右软键：返回\n方向键上或2键：向上跳跃\n方向键左或4键：向左移动\n方向键右或6键：向右移动\n确定键/5键：攻击/确定\n长按确定键/5键：蓄力攻击\n1键：向左跳跃\n3键：向右跳跃\n游戏中收集100枚金币会获得一条生命";
        this.smallFont = Font.getFont(0, 0, 8);
        this.bigFont = this.smallFont;
        this.effectCount = 1;
        this.hasMoreCards = false;
        this.mode = 0;
        this.busy = false;
        this.useSecondPlayer = false;
        this.bossActive = false;
        this.jumping = false;
        this.cameraX2 = 0;
        this.cameraY2 = 0;
        this.cameraDrift = 0;
        this.autoRun = false;
        this.countdown = 0;
        this.gravity = 15;
        this.fireChance = 10;
        this.bossTimer = 0;
        this.bonusCount = 0;
        this.comboCount2 = 0;
        this.dead = false;
        this.smallFont.getHeight();
        this.confirmed = false;
        this.chargeTime = 0;
        this.exitFlag = true;
        this.canDrawBackground = false;
        this.lastPaymentTime = 0L;
        this.archiveFull = false;
        this.hintShown = false;
        this.animTimer = 0;
        this.clearFlag = false;
        this.cameraOffset = 4;
        // Works out to -12 with cameraOffset 4. Change cameraOffset before this line, not after.
        this.edgeOffset = -8 - this.cameraOffset;
        this.canFireRight = true;
        this.canFireLeft = true;
        this.fullScreen = false;
        this.hasSaved = false;
        this.cameraX = 0;
        this.cameraY = 0;
        this.enemyRanges = new int[]{100, 30, 50, 10, 50};
        this.bonusList = new int[]{100};
        this.levelStartX = 0;
        this.levelStartY = 0;
        this.bounceCount = 6;
        this.floorY = 220;
        this.retreatSpeed = 5;
        this.retreatLimit = 3;
        this.altRoll = 0;
        this.altHold = 0;
        this.leftStrikeDone = false;
        this.rightStrikeDone = false;
        this.flashTimer = 0;
        this.flashActive = false;
        this.bulletX = 0;
        this.lives = 0;
        this.forceReset = false;
        this.comboCount = 0;
        this.enemyReachX = 0;
        this.coinsCollected = 0;
        this.idleTicks = 0;
        this.bossAlive = false;
        this.bossHp = 0;
        this.bossPhase = 0;
        this.menuCursor = 0;
        this.roundCount = 0;
        this.loadStep = 0;
        this.menuCols = 2;
        this.frameW = 27;
        this.frameH = 25;
        this.backgroundImage = null;
        this.buttonImage = null;
        this.cloudImage = null;
        this.bagImage = null;
        this.bossImg1 = null;
        this.bossImg2 = null;
        this.blockImage = null;
        this.scrolling = false;
        this.digitImage = null;
        this.coinIcon = null;
        this.hurtImage = null;
        this.deadImage = null;
        this.keyCount = 0;
        this.choice = 0;
        this.blockedAbove = false;
        this.groundOffset = 4;
        // Works out to 12 with groundOffset 4.
        this.ceilingClearance = 8 + this.groundOffset;
        this.introPending = true;
        this.recordName = "jilu";
        this.animFrame = 0;
        this.frameDelay = 40;
        this.frameElapsed = 0;
        this.font.getHeight();
        this.hasLoaded = false;
        this.finished = false;
        this.flagN = false;
        byte[] cWidth0 = {0, 1, 2};
        byte[] cWidth1 = {3, 4, 5};
        byte[] cWidth2 = {6, 7, 8};
        byte[] cWidth3 = {9, 10};
        byte[] cWidth4 = {4, 3, 2};
        byte[] cWidth5 = {1, 0};
        this.clearScreen = true;
        this.charWidths = new int[]{15, 27, 22, 20, 27, 22, 12, 17, 17, 20, 25, 21, 14, 30, 32, 21};
        this.fireCooldown = 0;
        this.pauseReturnScreen = 0;
        loadProgress();
        try {
            // Pack header layout is: short base, short count, then for each entry a UTF name, a
            // long offset and an int size. Stored offsets are relative, so base is added to each
            // one. Any failure only prints a stack trace and can leave the tables partly filled.
            // The stream is closed only when reading succeeds.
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
        // The rest of setup, including starting the game thread, runs only when the config status
        // is nonzero or isEmulatorEnvironment() returns false. Otherwise the constructor returns
        // with no thread running.
        if (this.config.getStatus() != 0 || !isEmulatorEnvironment()) {
            this.totalCoins = this.config.getTotalCoins();
            this.coinsPerLevel = this.config.getCoinsPerLevel();
            this.infoText = this.config.getInfoText();
            this.hasMoreCards = this.config.hasMoreCards();
            this.accessUrl = this.config.getAccessUrl();
            this.isActivated = this.config.isActivated();
            this.infoText = this.config.getInfoText();
            this.effectCount = this.config.getEffectCount();
            this.isTrial = this.config.isTrial();

            bundlePrefix = this.config.getString(0);
            helpText2 = this.config.getString(1);
            inactiveMessage = this.config.getString(2);
            // %T is the integer quotient, for example 600 / 200 = 3. A coinsPerLevel of 0 throws
            // ArithmeticException here, and nothing in the constructor catches it.
            bundlePrefix = replaceToken(bundlePrefix, "%T", new StringBuffer().append("").append(this.totalCoins / this.coinsPerLevel).toString());
            bundlePrefix = replaceToken(bundlePrefix, "%Y", new StringBuffer().append("").append(this.coinsPerLevel).toString());
            bundlePrefix = replaceToken(bundlePrefix, "%M", new StringBuffer().append("").append(this.totalCoins).toString());
            helpText2 = replaceToken(helpText2, "%T", new StringBuffer().append("").append(this.totalCoins / this.coinsPerLevel).toString());
            helpText2 = replaceToken(helpText2, "%Y", new StringBuffer().append("").append(this.coinsPerLevel).toString());
            // Repeated on purpose: each call fills only the first remaining %Y, so the second call
            // fills a second %Y in the text.
            helpText2 = replaceToken(helpText2, "%Y", new StringBuffer().append("").append(this.coinsPerLevel).toString());
            helpText2 = replaceToken(helpText2, "%M", new StringBuffer().append("").append(this.totalCoins).toString());
            this.gameJsStore = new LicenseChecker("game_js", (byte) 1);
            this.gameJsStore.load();
            // The base value is that same quotient cast to byte, so quotients above 127 wrap
            // around.
            this.saveData = new LicenseChecker("game_start", (byte) (this.totalCoins / this.coinsPerLevel));
            this.saveData.load();
            this.dieStore = new LicenseChecker("game_die", (byte) 1);
            this.dieStore.load();
            this.setFullScreenMode(true);
            // With effectCount 0, the first run clears introPending, saves, and shows scene 44.
            // Later runs go straight to state 79. Any other effectCount shows scene 0.
            if (this.effectCount == 0) {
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
            if (this.hasMoreCards) {
                final String[] extendedMenu = {"开始游戏", "音乐设置", "游戏帮助", "游戏关于", "退出游戏", "更多游戏"};
            }
            new Thread(this).start();
        }
    }

    /**
     * Text is clipped above a bottom strip one bigFont height plus 5 pixels tall. Lines are
     * centred at x=160 (HCENTER|TOP), spaced font height plus 2, and shifted down by frameCounter.
     * The full 320x240 clip is restored afterwards.
     */
    private void drawMenuItems(Graphics graphics, int offsetX, int offsetY, String[] items) {
        graphics.setColor(-1);
        graphics.setClip(0, 0, 320, 240 - this.bigFont.getHeight() - 5);
        for (int index = 0; index < items.length; ++index) {
            graphics.drawString(items[index], 160, 5 + frameCounter + index * (this.bigFont.getHeight() + 2), 17);
        }
        graphics.setClip(0, 0, 320, 240);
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
     * line, and empty text yields an empty array. As side effects, frameCounter resets to 0 and
     * lineCount becomes the number of loop passes plus 5. For example, "ab|cd" gives {"ab","cd"}
     * and lineCount 7.
     */
    private static String[] wrapText(String text, int maxWidth, Font font, char separator) {
        Vector lines = new Vector();
        int pos = 0;
        int length = text.length();
        lineCount = 0;
        frameCounter = 0;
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
                // Measures len+1 characters but cuts at len, so every emitted line stays within
                // 305 pixels.
                if (font.charsWidth(text.toCharArray(), pos, len + 1) > 305) {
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
        String[] lines2 = new String[lines.size()];
        for (int index = 0; index < lines2.length; ++index) {
            lines2[index] = (String) lines.elementAt(index);
        }
        return lines2;
    }
}
