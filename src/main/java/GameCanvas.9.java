import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Core gameplay and rendering canvas.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Layout also uses the literals 160, 240 and 320 in many places, so changing these constants
     * alone does not move everything.
     */
    private static final int CANVAS_WIDTH = 320;
    private static final int CANVAS_HEIGHT = 240;
    private static final int COLOR_BG = 0x000000;

    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private boolean isPlaying = false;
    private long lastFrameTime;
    private long lastTime;
    private int frameDelay2 = 45;

    private int state = 0;
    private int menuIndex = 0;
    private int actionCounter = 0;
    private int levelTimer = 0;
    private int menuIndex2 = 0;
    private String[] menuItems;
    private final Font smallFont;
    private Font bigFont;

    private Image axeImage;
    private Image axe2Image;
    private int level;
    private Player player;
    private LevelMap board;
    private Animation boss2;
    private Animation[] enemies;
    private Enemy[] enemies2;
    private Pickup[] effects;
    private int effectCount;

    private String[] messageLines;

    private static String bundlePrefix;
    private static String helpText2;

    private int mode;
    private boolean busy;
    private boolean useSecondPlayer;
    private Actor boss;
    private int[][] enemyPositions;
    private int[][] enemySpeeds;
    private boolean[] blocked;
    private Actor[] enemies3;
    private Actor boss3;
    private boolean bossActive;
    private boolean jumping;
    private int cameraX2;
    private int cameraY2;
    private Actor boss4;
    private Actor altActor;
    private Actor effect;
    private Actor[] actorSprites;
    private int cameraDrift;
    private boolean autoRun;
    private int countdown;
    private int fireChance;
    private int bossTimer;
    private int bonusCount;

    private static int frameCounter = 0;
    private static int pendingCommand = 0;
    private static int blinkCounter = 0;
    private static int fadeCounter = 0;
    private static int bgOffset = alphaValue << 24;

    private boolean confirmed;

    private int chargeTime;

    private boolean exitFlag;
    private boolean needsRedraw;
    private boolean archiveFull;

    private static boolean busy2 = false;

    private boolean hintShown;
    private int cameraOffset;
    private int cameraY;
    private int enemyCenterX;
    private int enemyCenterY;
    /** Player screen X used by the attack-selection logic. */
    private int heroCenterX;
    private int bounceCount;
    private int animSpeed;
    private int animTimer2;
    private int accelX;
    private int accelY;
    private int altRoll;
    private int altHold;
    private int altTargetX;
    private int altTargetY;
    private int dropTimer;
    private int flashTimer;
    private boolean flashActive;
    private int bulletX;
    private int lives;
    private boolean firstVolleyFlag;
    private boolean rightAlive;
    /** Projectile hit-box size. */
    private int frameW;
    private int frameH;
    public static Image explosionImage = null;
    private Image backgroundImage;
    private Image buttonImage;
    private Image bagImage;
    private Image bossImg1;
    private Image bossImg2;
    private Image blockImage;
    public static Image bigMonsterImage = null;
    private Image heartImage;
    private Image[] cdSmallImages;
    private Image[] cdkImages;
    private Image digitImage;
    private Image coinIcon;
    private Image hurtImage;
    private Image deadImage;
    private Image bulletImage;
    private Image bonusImage;
    private Image failIcon;
    private Image guoGuanImage;
    private Image failImage;
    private int groundOffset;
    private int ceilingClearance;
    private int animFrame;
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
    private int clipX;
    private int clipCursorX;
    /**
     * clipY is shared between drawHudDigits and the falling-shot step in paintGame. Each sets it
     * before reading, so no value is kept between calls.
     */
    private int clipY;
    /** When set, the next game paint ends with a black screen. */
    private boolean clearScreen;
    private boolean clearedA;
    private boolean clearedB;

    /** 10^n (returns 1 for n <= 0). */
    private static int pow10(int n) {
        // n of 10 or more overflows int, since 10^10 exceeds its range.
        int result = 1;
        for (int i = 0; i < n; i++) {
            result *= 10;
        }
        return result;
    }

    /** Draws a number using a sheet of ten equally wide digit cells. */
    private void drawNumber(Image sheet, int number, int x, int y, Graphics g) {
        // The clip is left on the last digit cell, so callers must reset it before drawing
        // anything else, as the HUD code does after each call.
        int n = number;
        int cols = 1;
        // Counting starts at one column, so 0 is drawn as a single digit. A negative number also
        // counts as one column.
        n = n / 10;
        while (n > 0) {
            cols++;
            n = n / 10;
        }
        int numLength = cols;

        // The sheet must hold ten equal cells, 0 to 9 from left to right. Any width left over
        // after dividing by 10 is ignored.
        int cellW = sheet.getWidth() / 10;
        int cellH = sheet.getHeight();

        int renderedTarget;
        int w = 0;
        int i;
        for (renderedTarget = 0; renderedTarget < numLength; renderedTarget++) {
            g.setClip(x + renderedTarget * cellW, y, cellW, cellH);
            if (renderedTarget == 0) {
                w = number / pow10(numLength - 1 - renderedTarget) * cellW;
            } else {
                // Worked example: 407 has three columns. Column 0 shifts by 407 / 100 = 4 cells,
                // column 1 by 407 % 100 / 10 = 0 and column 2 by 407 % 10 / 1 = 7.
                i = number % pow10(numLength - renderedTarget) / pow10(numLength - 1 - renderedTarget) * cellW;
                w = i;
            }
            // The whole sheet is drawn shifted left by digit * cellW, so only that digit's cell
            // lands inside the clip set above.
            g.drawImage(sheet, x + renderedTarget * cellW - w, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    private void drawMenu(Graphics g) {
        // Three entries of height h are centred with two 5-pixel gaps. h = 40 gives (240 - 120 -
        // 10) / 2 = 55, so entry tops fall at 55, 100 and 145. The loop runs over cdSmallImages,
        // so more than three entries go past this centring.
        int deltaY = (240 - cdkImages[0].getHeight() * 3 - 10) / 2;
        for (int i = 0; i < cdSmallImages.length; i++) {
            // Spacing always uses cdkImages[0]'s height, so the highlighted frame cdkImages[1]
            // should match it.
            if (i == menuIndex2) {
                // Selected entry
                g.drawImage(cdkImages[1], 160, deltaY + i * (5 + cdkImages[0].getHeight()), Graphics.HCENTER | Graphics.TOP);
            } else {
                // Unselected entry
                g.drawImage(cdkImages[0], 160, deltaY + i * (5 + cdkImages[0].getHeight()), Graphics.HCENTER | Graphics.TOP);
            }
            // The label sits 14 pixels below the top of its frame. X 160 is the centre of the
            // 320-pixel width.
            g.drawImage(cdSmallImages[i], 160, deltaY + i * (5 + cdkImages[0].getHeight()) + 14, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /** Draws the whole image mirrored horizontally. */
    private static void drawImageRegion(Graphics g, Image img, int x, int y, int i) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 2, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /** Draws two numbers separated by the separator cell of the digit sheet. */
    private void drawHudDigits(Graphics g, int hi, int lo) {
        clipX = 0;
        clipCursorX = 134;
        // Subtraction binds tighter than >>, so this is (240 - height) / 2, the top of a
        // vertically centred row. A 40-pixel-high sheet gives 100.
        clipY = 240 - digitImage.getHeight() >> 1;
        drawHudNumber(g, hi, digitImage, clipCursorX, clipY);
        // Each part gets one 17-pixel cell before the cursor moves on. The layout from X 134
        // therefore leaves room for one digit on each side of the separator.
        clipCursorX += 17;
        g.setClip(clipCursorX, clipY, 17, 13);
        // Shifting the sheet 170 pixels left puts its eleventh 17-pixel cell (index 10, after the
        // ten digits) under the 17x13 clip, and that cell is drawn as the separator.
        g.drawImage(digitImage, clipCursorX - 170, clipY, Graphics.LEFT | Graphics.TOP);
        clipCursorX += 17;
        drawHudNumber(g, lo, digitImage, clipCursorX, clipY);
    }

    private void paintGame(Graphics g) {
        // On the intro frame the cleared flags are reset and only the level number is shown over
        // black.
        if (actionCounter == 0) {
            clearedB = false;
            clearedA = false;
            // Intro screen showing the level as two numbers.
            g.setColor(COLOR_BG);
            g.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
            // The level is split into a group and a stage of four. Level 6 shows 2 and 2, and
            // level 16 shows 4 and 4. The boss levels 4, 8, 12 and 16 are each group's fourth
            // stage.
            drawHudDigits(g, (level - 1) / 4 + 1, (level - 1) % 4 + 1);
            return;
        }
        // Only counter values 10, 20 and 30 paint the scene and HUD. Any other non-zero value
        // paints nothing.
        if (actionCounter != 10 && actionCounter != 20 && actionCounter != 30) {
            if (actionCounter == 30) {
                g.setColor(COLOR_BG);
                g.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                g.setColor(0xFFFFFF);
                g.drawImage(failIcon, CANVAS_WIDTH / 2, (CANVAS_HEIGHT - failIcon.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
            }
            return;
        }
        g.setColor(COLOR_BG);
        g.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
        // Draw tile map.
        board.render(g, player.getX(), player.getY(), true);

        // Level 16 pickups.
        if (level == 16) {
            // A collected pickup with autoRun set shows one pickup-wide cell of blockImage through
            // the clip: cell 1 for countdown 0 to 2, cell 2 from 3. At 6 the pickup resets and the
            // boss phase starts. countdown is shared, so it advances once per collected pickup per
            // frame.
            for (int i = 0; i < effects.length; i++) {
                if (effects[i].collected) {
                    if (autoRun) {
                        int blinkY = 0;
                        g.setClip(effects[i].getX(), effects[i].getY(), effects[i].getWidth(), effects[i].getHeight());
                        if (countdown < 3) {
                            g.drawImage(blockImage, effects[i].getX() - effects[i].getWidth(), effects[i].getY(), Graphics.LEFT | Graphics.TOP);
                        } else if (countdown < 6) {
                            g.drawImage(blockImage, effects[i].getX() - (effects[i].getWidth() << 1), effects[i].getY(), Graphics.LEFT | Graphics.TOP);
                        } else {
                            g.drawImage(blockImage, effects[i].getX() - (effects[i].getWidth() << 1), effects[i].getY(), Graphics.LEFT | Graphics.TOP);
                            effects[i].reset();
                            bossActive = true;
                        }
                        countdown++;
                    } else {
                        effects[i].draw(g);
                    }
                }
            }
        }
        // Drops the per-pickup clip before enemies are drawn.
        g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);

        // Enemies, their projectiles and dropped pickups.
        for (int i = 0; i < enemies2.length; i++) {
            // The loop bound is enemies2.length but actorSprites is read with the same index, so
            // actorSprites must be at least as long as enemies2.
            if (actorSprites[i].dying) {
                // Type 23 shots fall diagonally, 1 pixel sideways and 5 down per frame, with the
                // side set by hit. While dying is set, hurt true means still falling and false
                // means the break animation is playing.
                if (enemies2[i].type == 23) {
                    if (actorSprites[i].hurt) {
                        g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                        actorSprites[i].hitSet.draw(g);
                        int boxY = actorSprites[i].hitSet.getY();
                        if (!actorSprites[i].hit) {
                            actorSprites[i].hitSet.moveBy(-1, 5);
                        } else {
                            actorSprites[i].hitSet.moveBy(1, 5);
                        }
                        // Push back out of blocking tiles.
                        if (level <= 4) {
                            // Ceiling tiles (type 4) are checked only on levels 1 to 4. Each pass
                            // undoes one full step, so a shot wedged in a tile climbs back 5
                            // pixels at a time until it is clear.
                            while (board.checkCollision(actorSprites[i].hitSet, 4, 0, 1 - ceilingClearance - 2, actorSprites[i].hitSet.getWidth(), 15)) {
                                if (!actorSprites[i].hit) {
                                    actorSprites[i].hitSet.moveBy(1, -5);
                                } else {
                                    actorSprites[i].hitSet.moveBy(-1, -5);
                                }
                            }
                        }
                        while (board.checkCollision(actorSprites[i].hitSet, 1, 0, 1 + groundOffset, actorSprites[i].hitSet.getWidth(), 15)) {
                            if (!actorSprites[i].hit) {
                                actorSprites[i].hitSet.moveBy(1, -5);
                            } else {
                                actorSprites[i].hitSet.moveBy(-1, -5);
                            }
                        }
                        // The fall continues only if the step really changed Y and the shot is at
                        // most 5 pixels below the 240-pixel bottom. A landed or fallen-out shot
                        // switches to the break animation next frame.
                        if (boxY != actorSprites[i].hitSet.getY() && actorSprites[i].hitSet.getY() <= 245) {
                            actorSprites[i].hurt = true;
                        } else {
                            actorSprites[i].hurt = false;
                        }
                        // Zeroed on every falling frame, so the break animation always starts from
                        // its first cell.
                        actorSprites[i].shootTimer = 0;
                    } else {
                        // Destruction animation.
                        g.setClip(actorSprites[i].hitSet.getX() - 8, actorSprites[i].hitSet.getY(), bagImage.getWidth() / 2, bagImage.getHeight());
                        int outcomeIdx = 0;
                        if (actorSprites[i].shootTimer < 3) {
                            g.drawImage(bagImage, actorSprites[i].hitSet.getX() - 8, actorSprites[i].hitSet.getY(), Graphics.LEFT | Graphics.TOP);
                        } else if (actorSprites[i].shootTimer < 6) {
                            g.drawImage(bagImage, actorSprites[i].hitSet.getX() - 8 - bagImage.getWidth() / 2, actorSprites[i].hitSet.getY(), Graphics.LEFT | Graphics.TOP);
                        } else {
                            g.drawImage(bagImage, actorSprites[i].hitSet.getX() - 8 - bagImage.getWidth() / 2, actorSprites[i].hitSet.getY(), Graphics.LEFT | Graphics.TOP);
                            actorSprites[i].facingRight = true;
                            actorSprites[i].dying = false;
                        }
                        actorSprites[i].shootTimer++;
                    }
                    // Hit tests use altActor in second-player mode and effect otherwise, matching
                    // the hero sprite drawn below. The test runs on falling and breaking frames
                    // alike.
                    if (useSecondPlayer) {
                        if (rectHitsSprite(actorSprites[i].hitSet.getX(), actorSprites[i].hitSet.getY(), actorSprites[i].hitSet.getWidth(), actorSprites[i].hitSet.getHeight(), altActor)) {
                            onPlayerHit();
                        }
                    } else {
                        if (rectHitsSprite(actorSprites[i].hitSet.getX(), actorSprites[i].hitSet.getY(), actorSprites[i].hitSet.getWidth(), actorSprites[i].hitSet.getHeight(), effect)) {
                            onPlayerHit();
                        }
                    }
                } else {
                    if (actorSprites[i].hurt) {
                        if (actorSprites[i].paused) {
                            // paused means the last downward step was undone. The shot is resting,
                            // so it slides bounceCount pixels per frame toward the side given by
                            // hit.
                            if (actorSprites[i].hit) {
                                actorSprites[i].weapon.moveBy(bounceCount, 0);
                            } else {
                                actorSprites[i].weapon.moveBy(-bounceCount, 0);
                            }
                        }
                        // clipY is borrowed here to hold the Y before the step. drawHudDigits sets
                        // it afresh before using it.
                        clipY = actorSprites[i].weapon.getY();
                        actorSprites[i].weapon.moveBy(0, 5);
                        if (level <= 4) {
                            if (board.checkCollision(actorSprites[i].weapon, 4, 0, actorSprites[i].weapon.getBottom() - 2 - 5 - ceilingClearance - 2, actorSprites[i].weapon.getWidth(), 2)) {
                                boolean t6 = actorSprites[i].hit;
                                actorSprites[i].weapon.moveBy(0, -5);
                            }
                        }
                        // Ground tiles (type 1) are probed with a 2-pixel strip near the shot's
                        // bottom, shifted by groundOffset. On contact the 5-pixel step is undone.
                        if (board.checkCollision(actorSprites[i].weapon, 1, 0, actorSprites[i].weapon.getBottom() - 2 - 5 + groundOffset, actorSprites[i].weapon.getWidth(), 2)) {
                            boolean t6 = actorSprites[i].hit;
                            actorSprites[i].weapon.moveBy(0, -5);
                        }
                        enemyCenterX = actorSprites[i].weapon.getX();
                        enemyCenterY = actorSprites[i].weapon.getY();
                        if (clipY == actorSprites[i].weapon.getY()) {
                            actorSprites[i].paused = true;
                        } else {
                            actorSprites[i].paused = false;
                        }
                        // Contact with the hero also calls setTransitioning(true), on top of
                        // onPlayerHit.
                        if (rectHitsSprite(enemyCenterX, enemyCenterY, frameW, frameH, effect)) {
                            onPlayerHit();
                            setTransitioning(true);
                        }
                        // The animation counter restarts at 0 whenever drawFrame returns true;
                        // otherwise it advances by one per frame.
                        if (drawFrame(0, explosionImage, g, actorSprites[i].delay, enemyCenterX, enemyCenterY)) {
                            actorSprites[i].delay = 0;
                        } else {
                            actorSprites[i].delay++;
                        }

                        // Shots more than 10 pixels beyond any screen edge are dropped outright,
                        // with no break animation.
                        if (actorSprites[i].weapon.getX() < -10 || actorSprites[i].weapon.getX() > CANVAS_WIDTH + 10 || actorSprites[i].weapon.getBottom() < -10 || actorSprites[i].weapon.getBottom() > CANVAS_HEIGHT + 10) {
                            actorSprites[i].dying = false;
                            actorSprites[i].hurt = false;
                        }
                        // The side probe starts 3 pixels in, is 16 narrower than the shot and 10
                        // high. Touching a type 1 tile ends the fall. dying stays true, so the
                        // break animation plays next frame.
                        boolean t9 = board.checkCollision(actorSprites[i].weapon, 1, 3, 0, actorSprites[i].weapon.getWidth() - 16, 10);
                        if (actorSprites[i].hit) {
                            t9 = board.checkCollision(actorSprites[i].weapon, 1, 3, 0, actorSprites[i].weapon.getWidth() - 16, 10);
                        }
                        if (t9) {
                            actorSprites[i].hurt = false;
                        }
                    } else {
                        g.setClip(actorSprites[i].weapon.getX() - 2, actorSprites[i].weapon.getY(), bagImage.getWidth() / 2, bagImage.getHeight());
                        if (actorSprites[i].shootTimer < 3) {
                            // Anchor 20 equals Graphics.LEFT | Graphics.TOP.
                            g.drawImage(bagImage, actorSprites[i].weapon.getX() - 2, actorSprites[i].weapon.getY(), 20);
                        } else if (actorSprites[i].shootTimer < 6) {
                            g.drawImage(bagImage, actorSprites[i].weapon.getX() - 2 - bagImage.getWidth() / 2, actorSprites[i].weapon.getY(), 20);
                        } else {
                            g.drawImage(bagImage, actorSprites[i].weapon.getX() - 2 - bagImage.getWidth() / 2, actorSprites[i].weapon.getY(), 20);
                            actorSprites[i].dying = false;
                        }
                        actorSprites[i].shootTimer++;
                    }
                }
            }
            // Draw the enemy sprite when visible.
            if (enemies2[i].visible && (!enemies2[i].blinking || enemies2[i].blinkTick % 2 == 0)) {
                // While blinking, the sprite is drawn only on even blinkTick values. It is placed
                // at the enemy rectangle plus the sprite anchor, raised by groundOffset.
                actorSprites[i].draw(g, ((GameObject) enemies2[i]).rect.x + (actorSprites[i].anchorX), ((GameObject) enemies2[i]).rect.y + (actorSprites[i].anchorY) - groundOffset);
            }
            if (actorSprites[i].dropped) {
                // Heart pickup.
                g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                // hitW and hitH hold the drop's screen position here, not a size.
                g.drawImage(bonusImage, actorSprites[i].hitW, actorSprites[i].hitH, 20);
                if (useSecondPlayer) {
                    if (rectHitsSprite(actorSprites[i].hitW, actorSprites[i].hitH, bonusImage.getWidth(), bonusImage.getHeight(), altActor)) {
                        // The heart is consumed on touch even when hearts are already at the cap
                        // of 3.
                        actorSprites[i].dropped = false;
                        if (player.hearts < 3) {
                            player.hearts++;
                        }
                    }
                } else {
                    if (rectHitsSprite(actorSprites[i].hitW, actorSprites[i].hitH, bonusImage.getWidth(), bonusImage.getHeight(), effect)) {
                        actorSprites[i].dropped = false;
                        if (player.hearts < 3) {
                            player.hearts++;
                        }
                    }
                }
            }
            if (actorSprites[i].exploded) {
                g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                g.drawImage(bulletImage, actorSprites[i].hitX, actorSprites[i].hitY, 20);
                if (useSecondPlayer) {
                    if (rectHitsSprite(actorSprites[i].hitX, actorSprites[i].hitY, bulletImage.getWidth(), bulletImage.getHeight(), altActor)) {
                        // Collecting calls setTransitioning(false) only when the second-player
                        // sprite is in use.
                        actorSprites[i].exploded = false;
                        if (useSecondPlayer) {
                            setTransitioning(false);
                        }
                    }
                } else {
                    if (rectHitsSprite(actorSprites[i].hitX, actorSprites[i].hitY, bulletImage.getWidth(), bulletImage.getHeight(), effect)) {
                        actorSprites[i].exploded = false;
                        if (useSecondPlayer) {
                            setTransitioning(false);
                        }
                    }
                }
            }
        }
        // Counts down the blinking period.
        if (busy) {
            effect.delay++;
            // The blink period lasts 26 frames: delay runs from 1 to 26 before busy and onGround
            // are cleared.
            if (effect.delay > 25) {
                effect.delay = 0;
                effect.onGround = false;
                busy = false;
            }
        }
        if (player.pose == 33) {
            // Pose 33 forces action 7. The next check pins that action on frame 4, so its last
            // frame holds instead of looping.
            effect.setAction(7);
        }
        if (effect.action == 7 && effect.frame > 3) {
            effect.frame = 4;
        }
        // Hero draw, blinking while busy.
        if (busy) {
            animFrame++;
            // With busy set, animFrame cycles through 2 to 7. The hero is drawn on 4, 5 and 6 and
            // hidden on 2, 3 and 7: three frames on, three off.
            if (animFrame > 3) {
                if (animFrame <= 6) {
                    if (useSecondPlayer) {
                        altActor.draw(g, ((GameObject) player).rect.x + altActor.anchorX, ((GameObject) player).rect.y + altActor.anchorY - cameraOffset);
                    } else {
                        effect.draw(g, ((GameObject) player).rect.x + (effect.anchorX), ((GameObject) player).rect.y + (effect.anchorY) - cameraOffset);
                    }
                } else {
                    animFrame = 1;
                }
            }
        } else {
            if (useSecondPlayer) {
                altActor.draw(g, ((GameObject) player).rect.x + altActor.anchorX, ((GameObject) player).rect.y + altActor.anchorY - cameraOffset);
            } else {
                effect.draw(g, ((GameObject) player).rect.x + (effect.anchorX), ((GameObject) player).rect.y + (effect.anchorY) - cameraOffset);
            }
        }

        g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);

        if (bossActive) {
            // Boss phases exist only on levels 4, 8, 12 and 16; any other level falls through to
            // default.
            switch (level) {
                case 4: {
                    // Level 4 boss.
                    cameraX2 = boss4.boundsW - Math.abs(board.getMapWidth());
                    // The boss is placed relative to the map scroll. X is boundsW minus the
                    // magnitude of the map width; Y is boundsH shifted by cameraY.
                    cameraY2 = boss4.boundsH + cameraY;
                    if (boss4.dying) {
                        // Three shots go out at stage 1, 10 and 20, and blocked[ix] marks a shot
                        // in flight. enemies3, enemyPositions, enemySpeeds and blocked therefore
                        // need at least three entries.
                        for (int ix = 0; ix < enemies3.length; ix++) {
                            if (enemies3[ix].speed == 5) {
                                // For a speed-5 shot the overlay shows only while stage is 0 to 9,
                                // which is ten ticks.
                                if (enemies3[ix].stage++ < 10) {
                                    g.drawImage(bigMonsterImage, enemies3[ix].effectX, enemies3[ix].effectY, Graphics.LEFT | Graphics.TOP);
                                }
                            }

                            if (blocked[ix]) {
                                enemies3[ix].draw(g, enemyPositions[ix][0], enemyPositions[ix][1]);
                                if (useSecondPlayer) {
                                    if (spritesOverlap(enemies3[ix], altActor)) {
                                        onPlayerHit();
                                    }
                                } else {
                                    if (spritesOverlap(enemies3[ix], effect)) {
                                        onPlayerHit();
                                    }
                                }
                                enemies3[ix].delay++;
                                // On the first frame (delay 1) the shot rises by its Y speed.
                                // After that it falls until Y 360, well below the 240-pixel
                                // screen. There Y is clamped and X moves at full speed instead of
                                // speed minus 2. The shot is retired past X 325 going right, or
                                // below -25 going left.
                                if (enemies3[ix].hit) {
                                    if (enemies3[ix].delay < 2) {
                                        enemyPositions[ix][0] += enemySpeeds[ix][0] - 2;
                                        enemyPositions[ix][1] -= enemySpeeds[ix][1];
                                    } else {
                                        if (enemyPositions[ix][1] < 360) {
                                            enemyPositions[ix][0] += enemySpeeds[ix][0] - 2;
                                            enemyPositions[ix][1] += enemySpeeds[ix][1];
                                        } else {
                                            enemyPositions[ix][0] += enemySpeeds[ix][0];
                                        }
                                        if (enemyPositions[ix][1] >= 360) {
                                            enemyPositions[ix][1] = 360;
                                        }
                                        if (enemyPositions[ix][0] > CANVAS_WIDTH + 5) {
                                            blocked[ix] = false;
                                        }
                                    }
                                } else {
                                    if (enemies3[ix].delay < 2) {
                                        enemyPositions[ix][0] -= enemySpeeds[ix][0] - 2;
                                        enemyPositions[ix][1] -= enemySpeeds[ix][1];
                                    } else {
                                        if (enemyPositions[ix][1] < 360) {
                                            enemyPositions[ix][0] -= enemySpeeds[ix][0] - 2;
                                            enemyPositions[ix][1] += enemySpeeds[ix][1];
                                        } else {
                                            enemyPositions[ix][0] -= enemySpeeds[ix][0];
                                        }
                                        if (enemyPositions[ix][1] >= 360) {
                                            enemyPositions[ix][1] = 360;
                                        }
                                        if (enemyPositions[ix][0] < -25) {
                                            blocked[ix] = false;
                                        }
                                    }
                                }
                            }
                        }
                        boss4.stage++;
                        switch (boss4.stage) {
                            case 1:
                                blocked[0] = true;
                                break;
                            case 10:
                                blocked[1] = true;
                                break;
                            case 20:
                                blocked[2] = true;
                                break;
                            default:
                                break;
                        }
                        // The phase ends once all three shots are retired. Because stage keeps
                        // counting, no shot is relaunched until stage is reset.
                        if (!blocked[0] && !blocked[1] && !blocked[2]) {
                            boss4.dying = false;
                        }
                        if (blocked[2]) {
                            if (enemies3[0].hit) {
                                firstVolleyFlag = false;
                            } else {
                                rightAlive = false;
                            }
                        }
                    }
                    boss4.draw(g, cameraX2, cameraY2);
                    for (int i = 0; i < lives; i++) {
                        // Hearts sit 8 pixels apart from X 20, so the third is at 36. The row is
                        // at Y 188 here, and at 210 or 220 on later bosses.
                        g.drawImage(heartImage, 20 + (i << 3), 188, Graphics.LEFT | Graphics.TOP);
                    }
                }
                break;

                case 8: {
                    // Level 8 boss.
                    cameraX2 = boss4.boundsW - Math.abs(board.getMapWidth());
                    cameraY2 = boss4.boundsH + cameraY;
                    if (boss4.dying) {
                        // Position is sampled before this frame's move, so the drawing and the
                        // 13x13 hit box use the previous position.
                        enemyCenterX = boss4.lockFrames;
                        enemyCenterY = boss4.attackTimer;
                        if (boss4.hurt) {
                            // lockFrames and attackTimer act as the thrown object's X and Y. For
                            // stage 1 to 9 it rises by animTimer2 per frame and after that it
                            // falls. Throughout, it moves left by animSpeed.
                            boss4.stage++;
                            if (boss4.stage < 10) {
                                boss4.lockFrames -= animSpeed;
                                boss4.attackTimer -= animTimer2;
                            } else {
                                boss4.lockFrames -= animSpeed;
                                boss4.attackTimer += animTimer2;
                            }
                            // Landing below Y 120 + cameraY nudges the object by (+8, +5) and
                            // starts the attack phase through invincible. It also puts boss3 in
                            // state 15 with action 1.
                            if (boss4.attackTimer > 120 + cameraY) {
                                boss4.lockFrames += 8;
                                boss4.attackTimer += 5;
                                boss4.invincible = true;
                                boss4.stage = 0;
                                boss4.dying = false;
                                boss3.setSpeed(15);
                                boss3.setAction(1);
                            }
                        }
                        if (drawFrame(1, bossImg1, g, boss4.counter, enemyCenterX, enemyCenterY)) {
                            boss4.counter = 0;
                        } else {
                            boss4.counter++;
                        }
                        if (useSecondPlayer) {
                            if (rectHitsSprite(enemyCenterX, enemyCenterY, 13, 13, altActor)) {
                                onPlayerHit();
                            }
                        } else {
                            if (rectHitsSprite(enemyCenterX, enemyCenterY, 13, 13, effect)) {
                                onPlayerHit();
                            }
                        }
                    }

                    if (boss4.invincible) {
                        heroCenterX = player.getX() + (effect.anchorX);
                        enemyCenterX = boss4.lockFrames;
                        // Boss attack state machine.
                        switch (boss3.speed) {
                            // boss3.speed serves as the attack state. 0 is idle, 11 throws, 16
                            // turns and 5 ends the phase; 3 and 15 lead back to idle or a turn.
                            case 0:
                            {
                                boss3.delay++;
                                // After more than 8 idle frames the boss turns first if its facing
                                // disagrees with the hero's side. Otherwise the throw roll is
                                // tried first, and state 3 is reached only when it fails. No throw
                                // starts while frozen marks a projectile in flight.
                                if (boss3.delay > 8) {
                                    if (boss3.flipped != isAtMost(enemyCenterX, heroCenterX)) {
                                        boss3.setSpeed(16);
                                        boss3.setAction(2);
                                    } else if (rollPercent(60) && !boss3.frozen) {
                                        boss3.setSpeed(11);
                                        boss3.setAction(4);
                                    } else if (rollPercent(50)) {
                                        boss3.setSpeed(3);
                                        boss3.setAction(3);
                                    } else {
                                        boss3.setSpeed(16);
                                        boss3.setAction(2);
                                    }
                                }
                            }
                            break;
                            case 3:
                                if (boss3.sheet.finished) {
                                    boss3.setSpeed(0);
                                    boss3.setAction(7);
                                }
                                break;
                            case 5:
                                if (boss3.sheet.finished) {
                                    boss4.invincible = false;
                                    boss4.frozen = false;
                                }
                                break;
                            case 11: // The projectile starts at frame 2 of the animation.
                                // The projectile spawns once, at frame 2, 5 pixels left of and 23
                                // above the boss position. It travels the way boss3 faces.
                                if (boss3.frame == 2 && !boss3.frozen) {
                                    boss3.frozen = true;
                                    boss4.originX = boss4.lockFrames - 5;
                                    boss4.originY = boss4.attackTimer - 23;
                                    boss4.hit = boss3.flipped;
                                }
                                if (boss3.sheet.finished) {
                                    boss3.setSpeed(0);
                                    boss3.setAction(7);
                                }
                                break;
                            case 15:
                                if (boss3.sheet.finished) {
                                    boss3.setSpeed(16);
                                    boss3.setAction(2);
                                }
                                break;
                            case 16:
                                if (boss3.sheet.finished) {
                                    boss3.setSpeed(0);
                                    boss3.setAction(7);
                                    // After a turn, facing is set from which side of the boss the
                                    // hero stands on.
                                    boss3.setFlipped(isAtMost(enemyCenterX, heroCenterX));
                                }
                                break;
                            default:
                                break;
                        }
                        // Move and draw the projectile.
                        if (boss3.frozen) {
                            if (!boss4.hit) {
                                boss4.originX -= 5;
                            } else {
                                boss4.originX += 5;
                            }
                            // The projectile moves 5 pixels per frame and is retired below X 5 or
                            // past 320. Its hit box is 5x5.
                            if (boss4.originX < 5 || boss4.originX > CANVAS_WIDTH) {
                                boss3.frozen = false;
                            }
                            g.drawImage(bossImg2, boss4.originX, boss4.originY, Graphics.LEFT | Graphics.TOP);
                            if (useSecondPlayer) {
                                if (rectHitsSprite(boss4.originX, boss4.originY, 5, 5, altActor)) {
                                    onPlayerHit();
                                }
                            } else {
                                if (rectHitsSprite(boss4.originX, boss4.originY, 5, 5, effect)) {
                                    onPlayerHit();
                                }
                            }
                        }
                        boss3.draw(g, boss4.lockFrames, boss4.attackTimer);
                        if (useSecondPlayer) {
                            if (spritesOverlap(boss3, altActor)) {
                                onPlayerHit();
                            }
                        } else {
                            if (spritesOverlap(boss3, effect)) {
                                onPlayerHit();
                            }
                        }
                    } else if (boss3.showEffect || boss3.effectTimer == 0) {
                        boss3.showEffect = false;
                        boss3.effectTimer = 0;
                    }
                    boss4.draw(g, cameraX2, cameraY2);
                    // Draw hearts.
                    for (int i = 0; i < lives; i++) {
                        g.drawImage(heartImage, 20 + (i << 3), 210, Graphics.LEFT | Graphics.TOP);
                    }
                }
                break;
                case 12: {
                    // Level 12 boss.
                    cameraX2 = boss4.boundsW - Math.abs(board.getMapWidth());
                    // Unlike levels 4 and 8, Y here ignores cameraY.
                    cameraY2 = boss4.boundsH;
                    if (boss4.dying) {
                        boss.draw(g, boss4.lockFrames, boss4.attackTimer);
                        if (useSecondPlayer) {
                            if (spritesOverlap(boss, altActor)) {
                                onPlayerHit();
                            }
                        } else {
                            if (spritesOverlap(boss, effect)) {
                                onPlayerHit();
                            }
                        }
                        if (boss.sheet.finished) {
                            boss4.dying = false;
                        }
                    }
                    if (boss4.invincible) {
                        // Five shots launch at stage 1, 8, 16, 24 and 32, so these arrays need
                        // five entries. Action 3 shots only drop. The others rise while delay is 1
                        // to 14 and then fall, and every shot leaves below Y 315.
                        for (int i = 0; i < enemies3.length; i++) {
                            if (blocked[i]) {
                                enemies3[i].draw(g, enemyPositions[i][0], enemyPositions[i][1]);
                                if (enemies3[i].action == 3) {
                                    if (enemyPositions[i][1] > 315) {
                                        blocked[i] = false;
                                    }
                                    enemyPositions[i][1] += enemySpeeds[i][1];
                                } else {
                                    if (useSecondPlayer) {
                                        if (spritesOverlap(enemies3[i], altActor)) {
                                            onPlayerHit();
                                        }
                                    } else {
                                        if (spritesOverlap(enemies3[i], effect)) {
                                            onPlayerHit();
                                        }
                                    }
                                    enemies3[i].delay++;
                                    if (enemies3[i].delay < 15) {
                                        enemyPositions[i][0] += enemySpeeds[i][0];
                                        enemyPositions[i][1] -= enemySpeeds[i][1];
                                        enemies3[i].setAction(0);
                                    } else if (enemies3[i].delay < 12) {
                                        enemyPositions[i][0] += enemySpeeds[i][0];
                                        enemies3[i].setAction(1);
                                    } else {
                                        enemyPositions[i][0] += enemySpeeds[i][0];
                                        enemyPositions[i][1] += enemySpeeds[i][1];
                                        if (enemyPositions[i][1] > 315) {
                                            blocked[i] = false;
                                        }
                                        enemies3[i].setAction(2);
                                    }
                                }
                            }
                        }
                        boss4.stage++;
                        switch (boss4.stage) {
                            case 1:
                                blocked[0] = true;
                                break;
                            case 8:
                                blocked[1] = true;
                                break;
                            case 16:
                                blocked[2] = true;
                                break;
                            case 24:
                                blocked[3] = true;
                                break;
                            case 32:
                                blocked[4] = true;
                                break;
                            default:
                                break;
                        }
                        // The phase ends only after the last launch tick (stage over 32) with no
                        // shot in flight. The boss then takes speed 23 or 19 by facing, with
                        // action 7.
                        if (boss4.stage > 32) {
                            if (!blocked[0] && !blocked[1] && !blocked[2] && !blocked[3] && !blocked[4]) {
                                boss4.invincible = false;
                                if (boss4.flipped) {
                                    boss4.setSpeed(23);
                                } else {
                                    boss4.setSpeed(19);
                                }
                                boss4.setAction(7);
                            }
                        }
                    }
                    boss4.draw(g, cameraX2, cameraY2);
                    for (int i = 0; i < lives; i++) {
                        g.drawImage(heartImage, 20 + (i << 3), 210, Graphics.LEFT | Graphics.TOP);
                    }
                }
                break;

                case 16: {
                    // Level 16 boss.
                    if (boss4.dying) {
                        // The first shot sits at origin plus offsets and moves right by animSpeed.
                        // It also moves down by animTimer2 until Y reaches bestTime, which acts as
                        // its floor. It ends at the right edge.
                        bossX = boss4.originX + boss4.lockFrames;
                        bossY = boss4.originY + boss4.attackTimer;
                        if (boss4.hurt) {
                            boss4.lockFrames += animSpeed;
                            if (bossY < bestTime) {
                                boss4.attackTimer += animTimer2;
                            } else {
                                bossY = bestTime;
                            }
                        }
                        if (useSecondPlayer) {
                            if (rectHitsSprite(bossX, bossY, frameW, frameH, altActor)) {
                                onPlayerHit();
                            }
                        } else {
                            if (rectHitsSprite(bossX, bossY, frameW, frameH, effect)) {
                                onPlayerHit();
                            }
                        }
                        if (bossX >= CANVAS_WIDTH) {
                            boss4.dying = false;
                        }
                        if (bossFiring) {
                            // This is the same two-cell break animation as the falling shots, with
                            // the overlay drawn 10 pixels right of the shot.
                            g.setClip(bossX - 2, bossY, bagImage.getWidth() / 2, bagImage.getHeight());
                            int outcomeIdx = 0;
                            if (bossFrame < 3) {
                                g.drawImage(bagImage, bossX - 2, bossY, Graphics.LEFT | Graphics.TOP);
                            } else if (bossFrame < 6) {
                                g.drawImage(bagImage, bossX - 2 - bagImage.getWidth() / 2, bossY, Graphics.LEFT | Graphics.TOP);
                            } else {
                                g.drawImage(bagImage, bossX - 2 - bagImage.getWidth() / 2, bossY, Graphics.LEFT | Graphics.TOP);
                                boss4.dying = false;
                            }
                            bossFrame++;
                            if (bossFrame > 10) {
                                boss4.dying = false;
                            } else {
                                g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                                g.drawImage(bigMonsterImage, bossX + 10, bossY, Graphics.LEFT | Graphics.TOP);
                            }
                        } else {
                            if (drawFrame(0, explosionImage, g, boss4.stage, bossX, bossY)) {
                                boss4.stage = 0;
                            } else {
                                boss4.stage++;
                            }
                        }
                        if (bossHit) {
                            // The hit flash shows while bossHitTicks is 1 to 4 and then clears.
                            bossHitTicks++;
                            if (bossHitTicks > 4) {
                                bossHit = false;
                            } else {
                                g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                                g.drawImage(bigMonsterImage, bossX + 10, bossY, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    }

                    if (boss4.invincible) {
                        // A second shot uses dialogY and dialogHeight as its X and Y. It is moved
                        // through altRoll and altHold while boss4.dead is set, with burstYB as its
                        // floor.
                        dialogY = altTargetX + altRoll;
                        dialogHeight = altTargetY + altHold;
                        if (boss4.dead) {
                            altRoll += accelX;
                            if (dialogHeight < burstYB) {
                                altHold += accelY;
                            } else {
                                dialogHeight = burstYB;
                            }
                        }
                        if (useSecondPlayer) {
                            if (rectHitsSprite(dialogY, dialogHeight, frameW, frameH, altActor)) {
                                onPlayerHit();
                            }
                        } else {
                            if (rectHitsSprite(dialogY, dialogHeight, frameW, frameH, effect)) {
                                onPlayerHit();
                            }
                        }
                        if (dialogY >= CANVAS_WIDTH) {
                            boss4.invincible = false;
                        }
                        if (phaseArmedB) {
                            g.setClip(dialogY - 2, dialogHeight, bagImage.getWidth() / 2, bagImage.getHeight());
                            int outcomeIdx = 0;
                            if (dialogAlpha < 3) {
                                g.drawImage(bagImage, dialogY - 2, dialogHeight, Graphics.LEFT | Graphics.TOP);
                            } else if (dialogAlpha < 6) {
                                g.drawImage(bagImage, dialogY - 2 - bagImage.getWidth() / 2, dialogHeight, Graphics.LEFT | Graphics.TOP);
                            } else {
                                g.drawImage(bagImage, dialogY - 2 - bagImage.getWidth() / 2, dialogHeight, Graphics.LEFT | Graphics.TOP);
                                boss4.invincible = false;
                            }
                            dialogAlpha++;
                            if (dialogAlpha > 10) {
                                boss4.dying = false;
                            } else {
                                g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                                g.drawImage(bigMonsterImage, dialogY + 10, dialogHeight, Graphics.LEFT | Graphics.TOP);
                            }
                        } else {
                            if (drawFrame(0, explosionImage, g, boss4.counter, dialogY, dialogHeight)) {
                                boss4.counter = 0;
                            } else {
                                boss4.counter++;
                            }
                        }
                        if (dashArmedB) {
                            burstCountB++;
                            if (burstCountB > 4) {
                                dashArmedB = false;
                            } else {
                                g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                                g.drawImage(bigMonsterImage, dialogY + 10, dialogHeight, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    }
                    if (boss4.speed == 5) {
                        // In state 5 the boss holds frame 7 and is drawn at the fixed X 115.
                        if (boss4.frame > 6) {
                            boss4.frame = 7;
                            boss4.delay++;
                        }
                        boss4.draw(g, 115, cameraY2);
                    } else {
                        boss4.draw(g, cameraX2, cameraY2);
                    }
                    for (int i = 0; i < lives; i++) {
                        g.drawImage(heartImage, 20 + (i << 3), 220, Graphics.LEFT | Graphics.TOP);
                    }
                }
                break;
                default:
                    break;
            }

            if (flashActive) {
                g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                g.drawImage(bigMonsterImage, dropTimer, flashTimer, Graphics.LEFT | Graphics.TOP);
                // The overlay stays up for 11 frames, with bulletX as its frame counter.
                ++bulletX;
                if (bulletX > 10) {
                    bulletX = 0;
                    flashActive = false;
                }
            }
        }

        g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
        for (int i = 0; i < enemies.length; i++) {
            if (!enemies[i].done) {
                enemies[i].draw(g);
            }
        }
        if (!boss2.done) {
            boss2.draw(g);
        }
        g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);

        // Draw the HUD.
        g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        // backgroundImage has just been drawn over the scene as the HUD panel. Hearts are
        // right-anchored at X 40 + 16 * i, so each icon ends at that X.
        for (int i2 = 0; i2 < player.hearts; i2++) {
            g.drawImage(buttonImage, 40 + i2 * 16, 10, Graphics.RIGHT | Graphics.VCENTER);
        }
        g.drawImage(hurtImage, 72, 5, 20);
        drawNumber(deadImage, bonusCount, 88, 6, g);
        // drawNumber leaves the clip on its last digit cell, so the clip is reset before the
        // centred banners.
        g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
        if (player.pose == 1) {
            g.drawImage(failImage, CANVAS_WIDTH / 2, (CANVAS_HEIGHT - failImage.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
        }
        if (actionCounter == 20) {
            g.drawImage(guoGuanImage, CANVAS_WIDTH / 2, (CANVAS_HEIGHT - guoGuanImage.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
        }
        if (actionCounter == 30) {
            // This sits 50 pixels above where the level-clear banner is drawn.
            g.drawImage(failIcon, CANVAS_WIDTH / 2, (CANVAS_HEIGHT - guoGuanImage.getHeight()) / 2 - 50, Graphics.HCENTER | Graphics.TOP);
        }
        g.drawImage(coinIcon, 240, 8, 20);
        g.drawImage(hurtImage, 256, 8, 20);
        drawNumber(deadImage, board.tileMap.frame, 272, 9, g);
        // finished lasts one frame: it is cleared right after the counter is drawn.
        if (board.tileMap.finished) {
            board.tileMap.finished = false;
        }

        if (clearScreen) {
            // The flag is cleared first so only one frame is blanked. The fill comes last so it
            // covers the scene and HUD already drawn.
            clearScreen = false;
            g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
            g.setColor(COLOR_BG);
            g.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
            return;
        }
    }
}
