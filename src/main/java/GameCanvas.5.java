import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Canvas that holds the per-level game state and runs the frame logic.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * 64, 0 and 8 are Font.FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_SMALL.
     */
    private Font font = Font.getFont(64, 0, 8);
    private long lastTime;
    private int menuIndex = 0;
    private int actionCounter = 0;
    private int levelTimer = 0;
    private boolean[] keyDown = new boolean[10];
    private String[] menuItems;
    private int level;
    private Player player;
    private LevelMap board;
    private Enemy[] enemies2;
    private int mode;
    private boolean useSecondPlayer;
    private Sprite boss;
    private int[][] enemyPositions;
    private int[][] enemySpeeds;
    private boolean[] blocked;
    private Sprite[] enemies3;
    private Sprite boss3;
    private boolean bossActive;
    private int cameraX2;
    private int ceilingClearance;
    private Sprite boss4;
    private Sprite altActor;
    private Sprite effect;
    private Sprite[] actorSprites;
    private int cameraDrift;
    private int gravity;
    private int fireChance;
    private int bossTimer;
    private int edgeOffset;
    private int[] enemyRanges;
    private int[] bonusList;
    private int levelStartX;
    private int levelStartY;
    private int enemyCenterX;
    private int enemyCenterY;
    private int heroCenterX;
    private int heroCenterY;
    private int floorY;
    private int retreatSpeed;
    private int dashSpeed;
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
    private int launchOffsetY;
    private Image cloudImage;
    private boolean blockedAbove;
    private int groundOffset;
    private int platformOffset;
    private int bossX;
    private int secondBossX;
    private int bossY;
    private int secondBossY;
    private int bossFrame;
    private int secondBossFrame;
    private boolean bossFiring;
    private boolean phaseArmedB;
    private boolean bossHit;
    private boolean dashArmedB;
    private int bossHitTicks;
    private int burstCountB;
    private int bestTime;
    private int burstYB;

    // Runs one frame of boss and enemy behaviour.
    private void updateGame2() {
        // The boss block runs only while bossActive is set, and the level number picks which
        // script drives boss4. The enemy pass after it runs every frame.
        if (bossActive) {
            if (this.level == 16) {
                // While the boss is down, bossAlive returns after 200 frames. Resetting idleTicks
                // makes every wait 200 frames long.
                if (!bossAlive) {
                    idleTicks++;
                    if (idleTicks == 200) {
                        idleTicks = 0;
                        bossAlive = true;
                    }
                }
                // forceReset overrides whichever stage is running. The action check keeps it from
                // restarting action 7 on every frame. ceilingClearance is pinned at 210, so the
                // strike targets computed below as ceilingClearance - 80 come out at 130.
                if (forceReset && boss4.action != 7) {
                    ceilingClearance = 210;
                    boss4.setSpeed(5);
                    boss4.setAction(7);
                    boss4.delay = 0;
                }
                switch (boss4.stage) {
                    case 0:
                        if (!boss4.dying) {
                            boss4.delay++;
                            // After 10 idle frames both strike flags clear, so the next action 5
                            // can launch each side once in stage 11.
                            if (boss4.delay > 10) {
                                leftStrikeDone = false;
                                rightStrikeDone = false;
                                boss4.setSpeed(11);
                                boss4.setAction(5);
                                boss4.delay = 0;
                            }
                        }
                        break;
                    case 5:
                        effect.setAction(0);
                        // The animation holds on frame 7. After more than 30 frames at the hold,
                        // cameraDrift and actionCounter are set every frame.
                        if (boss4.frame > 6) {
                            boss4.frame = 7;
                            boss4.delay++;
                            if (boss4.delay > 30) {
                                cameraDrift = 0;
                                actionCounter = 30;
                            }
                        }
                        break;
                    case 11:
                        // Frame 2 of action 5 is the release point. Moving the frame on to 3 makes
                        // this fire once per pass. The first pass launches the left strike, the
                        // second the right, and a third pass with both flags already set launches
                        // nothing.
                        if (boss4.action == 5 && boss4.frame == 2) {
                            boss4.frame = 3;
                            if (!leftStrikeDone) {
                                roundCount++;
                                menuCursor = 0;
                                boss4.health = 2;
                                bestTime = 185;
                                leftStrikeDone = true;
                                boss4.dying = true;
                                boss4.originX = cameraX2;
                                boss4.originY = ceilingClearance - 80;
                                boss4.lockFrames = 0;
                                boss4.attackTimer = 0;
                                boss4.hurt = true;
                                boss4.delay = 0;
                                // The defaults are animSpeed from randomInRange(6, 7) and
                                // animTimer2 from randomInRange(4, 8). If rollPercent(30) passes,
                                // a second roll of 50 picks animSpeed 9 or 10, and animTimer2
                                // narrows to randomInRange(4, 5).
                                animSpeed = randomInRange(6, 7);
                                animTimer2 = randomInRange(4, 8);
                                if (rollPercent(30)) {
                                    if (rollPercent(50)) {
                                        animSpeed = 9;
                                    } else {
                                        animSpeed = 10;
                                    }
                                    animTimer2 = randomInRange(4, 5);
                                }
                                bossX = 0;
                                bossY = 0;
                                bossFrame = 0;
                                bossFiring = false;
                                bossHit = false;
                                bossHitTicks = 0;
                            } else if (!rightStrikeDone) {
                                roundCount++;
                                menuCursor = 0;
                                boss4.secondHealth = 2;
                                burstYB = 185;
                                rightStrikeDone = true;
                                boss4.invincible = true;
                                altTargetX = cameraX2;
                                altTargetY = ceilingClearance - 80;
                                altRoll = 0;
                                altHold = 0;
                                boss4.counter = 0;
                                accelX = randomInRange(6, 7);
                                accelY = randomInRange(4, 8);
                                if (rollPercent(30)) {
                                    if (rollPercent(50)) {
                                        accelX = 9;
                                    } else {
                                        accelX = 10;
                                    }
                                    accelY = randomInRange(4, 5);
                                }
                                boss4.hFlag = true;
                                secondBossX = 0;
                                secondBossY = 0;
                                secondBossFrame = 0;
                                phaseArmedB = false;
                                dashArmedB = false;
                                burstCountB = 0;
                            }
                        }
                        // Below 6 rounds, menuCursor counts frames once both strikes are out. Each
                        // time the animation reaches frame 8 it restarts action 2: always during
                        // the first 60 frames, and after that only when rollPercent(85) passes.
                        if (roundCount < 6) {
                            if (rightStrikeDone && leftStrikeDone) {
                                menuCursor++;
                                if (boss4.frame == 8 && (menuCursor < 60 || rollPercent(85))) {
                                    boss4.delay = 0;
                                    boss4.setSpeed(13);
                                    boss4.setAction(2);
                                    if (cameraX2 > 45) {
                                        boss4.active = false;
                                        boss4.frame = 3;
                                        cameraX2 -= 5;
                                    }
                                    // This is tested after the decrement, so the step that reaches
                                    // 45 also re-arms the boss. For example, 50 becomes 45 and
                                    // active turns true in the same frame.
                                    if (cameraX2 <= 45) {
                                        boss4.active = true;
                                    }
                                }
                            }
                            // This break leaves the stage switch, so the slide-back code below
                            // runs only once roundCount has reached 6.
                            break;
                        }
                        // From 6 rounds on, cameraX2 slides back 5 per frame to 45 or below. Then,
                        // on frame 8, roundCount resets and action 4 plays at speed 14.
                        if (cameraX2 <= 45) {
                            if (boss4.frame == 8) {
                                roundCount = 0;
                                boss4.setAction(4);
                                boss4.setSpeed(14);
                            }
                            break;
                        }
                        cameraX2 -= 5;
                        break;
                    case 12:
                        selectSecondPlayer(false);
                        effect.initFlipped(true);
                        player.attacking = true;
                        // After 40 frames, cameraX2 moves right 5 per frame up to 45 with effect
                        // on action 9, then the boss idles.
                        bossTimer++;
                        if (bossTimer > 40) {
                            if (cameraX2 < 45) {
                                effect.setAction(9);
                                cameraX2 += 5;
                                break;
                            }
                            effect.setAction(0);
                            boss4.delay = 0;
                            boss4.setSpeed(0);
                            boss4.setAction(0);
                        }
                        break;
                    case 13:
                        // The boss moves out to 130 while active, and active turns false there, so
                        // it can only come back toward 45. On the way back, a rollPercent(5) roll
                        // between 70 and 100 can end the stage early.
                        if (cameraX2 < 130 && boss4.active) {
                            boss4.frame = 0;
                            cameraX2 += 5;
                        } else if (cameraX2 > 45) {
                            boss4.active = false;
                            boss4.frame = 3;
                            cameraX2 -= 5;
                        } else if (boss4.frame == 3) {
                            boss4.delay = 0;
                            boss4.setSpeed(0);
                            boss4.setAction(0);
                        }
                        if (boss4.frame == 3 && !boss4.active && cameraX2 < 100 && cameraX2 > 70 && rollPercent(5)) {
                            boss4.delay = 0;
                            boss4.setSpeed(0);
                            boss4.setAction(0);
                        }
                        break;
                    case 14:
                        if (boss4.sheet.finished) {
                            boss4.setSpeed(11);
                            boss4.setAction(5);
                        }
                        break;
                    default:
                        break;
                }
            } else if (this.level == 8) {
                switch (boss4.stage) {
                    case 0:
                        boss4.delay++;
                        if (boss4.delay > 25) {
                            // Once the delay passes 25, cycleCount advances. Counts of 1 to 3 pick
                            // action 5 and 4 picks action 1. Above 4 the boss attacks with action
                            // 2 at speed 11, unless it is dying or invincible; then cycleCount
                            // drops to 1 and action 5 plays.
                            boss4.cycleCount++;
                            if (boss4.cycleCount > 4) {
                                if (!boss4.dying && !boss4.invincible) {
                                    boss4.setSpeed(11);
                                    boss4.setAction(2);
                                    boss4.cycleCount = 0;
                                    break;
                                }
                                boss4.cycleCount = 1;
                                boss4.setSpeed(3);
                                boss4.setAction(5);
                                break;
                            }
                            boss4.setSpeed(3);
                            if (boss4.cycleCount > 3) {
                                boss4.setAction(1);
                                break;
                            }
                            boss4.setAction(5);
                        }
                        break;
                    case 3:
                        if (boss4.sheet.finished) {
                            boss4.setSpeed(0);
                            boss4.setAction(0);
                        }
                        break;
                    case 5:
                        effect.setAction(0);
                        boss4.setAction(4);
                        if (boss4.frame > 3) {
                            boss4.frame = 4;
                            boss4.delay++;
                            if (boss4.delay > 30) {
                                cameraDrift = 0;
                                actionCounter = 20;
                            }
                        }
                        break;
                    case 11:
                        // This is not guarded by a flag, so it runs again on every frame spent on
                        // frame 2. Here lockFrames and attackTimer hold the strike position, with
                        // y 85 above ceilingClearance.
                        if (boss4.frame == 2) {
                            boss4.dying = true;
                            boss4.hurt = true;
                            boss4.lockFrames = cameraX2;
                            boss4.attackTimer = ceilingClearance - 85;
                            animSpeed = randomInRange(2, 3);
                            animTimer2 = randomInRange(3, 5);
                            boss3.phase = 2;
                        }
                        if (boss4.sheet.finished) {
                            boss4.setSpeed(0);
                            boss4.setAction(0);
                        }
                        break;
                    case 17:
                        boss4.delay++;
                        if (boss4.delay > 38) {
                            // This is the same choice as the over-4 branch of stage 0, taken after
                            // a longer wait of 38 frames.
                            if (!boss4.dying && !boss4.invincible) {
                                boss4.cycleCount = 0;
                                boss4.setSpeed(11);
                                boss4.setAction(2);
                                break;
                            }
                            boss4.cycleCount = 1;
                            boss4.setSpeed(3);
                            boss4.setAction(5);
                        }
                        break;
                    default:
                        break;
                }
                // Here forceReset is checked after the switch, so this frame's stage logic still
                // runs before action 4 is forced.
                if (forceReset && boss4.action != 4) {
                    boss4.setSpeed(5);
                    boss4.setAction(4);
                    boss4.delay = 0;
                }
            } else if (this.level == 12) {
                switch (boss4.stage) {
                    case 0:
                        // counter counts attacks since the last rest. Reaching phase, which stage
                        // 12 sets from randomInRange(2, 4), starts action 4 at speed 18. If the
                        // delay test below also passes in the same frame, its setAction(2)
                        // replaces action 4.
                        if (boss4.counter >= boss4.phase) {
                            boss4.setSpeed(18);
                            boss4.setAction(4);
                        }
                        boss4.delay++;
                        if (boss4.delay > 25 && !boss4.dying) {
                            boss4.setSpeed(11);
                            boss4.setAction(2);
                            // The attack target is 25 px ahead of cameraX2 on the facing side and
                            // 40 px above ceilingClearance. For example, cameraX2 100 gives
                            // lockFrames 125 when flipped and 75 when not.
                            if (boss4.flipped) {
                                boss4.lockFrames = cameraX2 + 20 + 5;
                                boss4.attackTimer = ceilingClearance - 45 + 5;
                            } else {
                                boss4.lockFrames = cameraX2 - 20 - 5;
                                boss4.attackTimer = ceilingClearance - 45 + 5;
                            }
                            boss4.counter++;
                            boss.resetAnimation(0);
                        }
                        break;
                    case 1:
                        // cameraX2 is the boss position less the map offset. For example, boundsW
                        // 700 with a map width of 500 gives 200.
                        cameraX2 = boss4.boundsW - Math.abs(board.getMapWidth());
                        if (boss4.flipped) {
                            // Walking right 3 px per frame until cameraX2 reaches 520, the boss
                            // then snaps to the map offset plus 205 and turns. The loop touches
                            // enemies3[0..4], so enemies3 needs at least 5 entries.
                            if (cameraX2 < 520) {
                                boss4.boundsW += 3;
                                break;
                            }
                            boss4.boundsW = Math.abs(board.getMapWidth()) + 125 + 120 - 40;
                            boss4.setSpeed(3);
                            boss4.setAction(6);
                            boss4.setFlipped(!boss4.flipped);
                            boss.setFlipped(false);
                            for (int i = 0; i < 5; i++) {
                                enemies3[i].flipped = true;
                            }
                            break;
                        }
                        // Walking left until cameraX2 falls to -200 or below, the boss then snaps
                        // to the map offset plus 110 and turns.
                        if (cameraX2 > -200) {
                            boss4.boundsW -= 3;
                            break;
                        }
                        boss4.boundsW = Math.abs(board.getMapWidth()) + 110;
                        boss4.setSpeed(3);
                        boss4.setAction(6);
                        boss4.setFlipped(!boss4.flipped);
                        for (int i = 0; i < 5; i++) {
                            enemies3[i].flipped = false;
                        }
                        break;
                    case 3:
                        if (boss4.frame >= 4) {
                            boss4.frame = 4;
                            // invincible doubles as a once-guard, so the volley of 5 is launched
                            // only on the first frame the hold is reached.
                            if (!boss4.invincible) {
                                boss4.invincible = true;
                                boss4.counter = 0;
                                for (int i = 0; i < 5; i++) {
                                    enemies3[i].shootTimer = false;
                                    enemies3[i].delay = 0;
                                    enemies3[i].setAction(0);
                                    int offsetX = 0;
                                    int speed;
                                    // Horizontal speed grows with the player's distance from the launch side.
                                    if (boss4.flipped) {
                                        // The bands are 40 px wide. Flipped, x above 330 gives 9,
                                        // falling to 3 at 130 or less. Unflipped, x below 40 gives
                                        // 9 and x of 240 or more gives 3.
                                        if (player.getX() > 330) {
                                            speed = 9;
                                        } else if (player.getX() > 290) {
                                            speed = 8;
                                        } else if (player.getX() > 250) {
                                            speed = 7;
                                        } else if (player.getX() > 210) {
                                            speed = 6;
                                        } else if (player.getX() > 170 && player.getX() < 210) {
                                            speed = 5;
                                        } else if (player.getX() > 130 && player.getX() < 170) {
                                            speed = 4;
                                        } else {
                                            speed = 3;
                                        }
                                    } else if (player.getX() < 40) {
                                        speed = 9;
                                    } else if (player.getX() > 40 && player.getX() < 80) {
                                        speed = 8;
                                    } else if (player.getX() > 80 && player.getX() < 120) {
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
                                    int offsetY = 0;
                                    // Axis 0 is x and axis 1 is y. Flipped launches start at x 60
                                    // moving right, unflipped at x 260 moving left; both start at
                                    // y 175 with a y speed of 6.
                                    for (int axis = 0; axis < 2; axis++) {
                                        if (!boss4.flipped) {
                                            if (axis == 0) {
                                                enemyPositions[i][axis] = 260;
                                                enemySpeeds[i][axis] = -speed;
                                            } else {
                                                enemyPositions[i][axis] = 175;
                                                enemySpeeds[i][axis] = 6;
                                            }
                                        } else if (axis == 0) {
                                            enemyPositions[i][axis] = 60;
                                            enemySpeeds[i][axis] = speed;
                                        } else {
                                            enemyPositions[i][axis] = 175;
                                            enemySpeeds[i][axis] = 6;
                                        }
                                        blocked[i] = false;
                                    }
                                }
                            }
                        }
                        break;
                    case 5:
                        effect.setAction(0);
                        if (boss4.sheet.finished) {
                            // Clearing bossActive stops this whole boss block from the next frame
                            // on.
                            bossActive = false;
                            cameraDrift = 0;
                            actionCounter = 20;
                        }
                        break;
                    case 11:
                        if (boss4.frame >= 2) {
                            boss4.frame = 2;
                            if (!boss4.dying) {
                                boss4.dying = true;
                            }
                            // The hold on frame 2 lasts until the separate boss sprite has passed
                            // its own frame 2.
                            if (boss.frame > 2) {
                                boss4.setSpeed(0);
                                boss4.setAction(1);
                            }
                        }
                        break;
                    case 12:
                        if (boss4.sheet.finished) {
                            boss4.setSpeed(0);
                            boss4.setAction(1);
                            boss4.phase = randomInRange(2, 4);
                            boss4.counter = 0;
                        }
                        break;
                    case 18:
                        if (boss4.sheet.finished) {
                            boss4.setSpeed(1);
                            boss4.setAction(5);
                        }
                        break;
                    case 19:
                        if (boss4.sheet.finished) {
                            // Stages 19 and 23 place boss4 at fixed bounds before it idles. 23
                            // sits 40 less in boundsW and also turns boss.
                            boss4.boundsW = 2272;
                            boss4.boundsH = 192;
                            boss4.setSpeed(12);
                            boss4.setAction(0);
                        }
                        break;
                    case 23:
                        if (boss4.sheet.finished) {
                            boss4.boundsW = 2232;
                            boss4.boundsH = 192;
                            boss4.setSpeed(12);
                            boss4.setAction(0);
                            boss.setFlipped(!boss.flipped);
                        }
                        break;
                    default:
                        break;
                }
                if (forceReset && boss4.action != 8) {
                    boss4.setSpeed(5);
                    boss4.setAction(8);
                    boss4.delay = 0;
                }
            } else if (this.level == 4) {
                heroCenterX = player.getX() + effect.anchorX;
                switch (boss4.stage) {
                    case 0:
                        boss4.delay++;
                        if (boss4.delay > 40) {
                            // Above 160 the charge faces flipped; otherwise it faces unflipped.
                            if (cameraX2 > 160) {
                                boss4.setAction(1);
                                boss4.setSpeed(22);
                                boss4.setFlipped(true);
                                break;
                            }
                            boss4.setAction(1);
                            boss4.setSpeed(22);
                            boss4.setFlipped(false);
                        }
                        break;
                    case 3:
                        if (boss4.sheet.finished) {
                            if (boss4.flipped) {
                                boss4.setSpeed(20);
                            } else {
                                boss4.setSpeed(21);
                            }
                            boss4.setAction(2);
                            // Starting delay at 10 lets the run skip the 10-frame creep at the
                            // start of stages 20 and 21.
                            boss4.delay = 10;
                            boss4.counter = 0;
                        }
                        break;
                    case 5:
                        effect.setAction(0);
                        if (boss4.frame > 1) {
                            boss4.frame = 1;
                        }
                        boss4.delay++;
                        // After 8 frames, boundsH grows 6 per frame. The stage ends once
                        // ceilingClearance passes 340.
                        if (boss4.delay > 8) {
                            boss4.boundsH += 6;
                            if (ceilingClearance > 340) {
                                levelTimer = 0;
                                actionCounter = 20;
                            }
                        }
                        break;
                    case 20:
                        // Starting a pass from beyond 350 sets delay to 10, which skips the
                        // 10-frame creep below.
                        if (boss4.delay == 0 && cameraX2 > 350) {
                            boss4.delay = 10;
                        }
                        if (boss4.frozen) {
                            boss4.boundsW -= 6;
                            if (cameraX2 < 305) {
                                boss4.setAction(0);
                                boss4.setSpeed(0);
                            }
                            break;
                        }
                        boss4.delay++;
                        if (boss4.delay < 10) {
                            if (cameraX2 > -30) {
                                boss4.boundsW--;
                            }
                            break;
                        }
                        // leftFlip allows one stop for action 3 per pass. The flag is cleared here
                        // and rerolled only in stage 22.
                        if (leftFlip && cameraX2 < 50) {
                            leftFlip = false;
                            boss4.boundsH = 152;
                            boss4.setAction(3);
                            boss4.setSpeed(3);
                            break;
                        }
                        if (cameraX2 > -30) {
                            boss4.boundsW -= 6;
                            boss4.counter++;
                            // counter is incremented first, so boundsH gets -3 on counts 1 to 7
                            // and +3 on counts 8 to 15, then counter resets at 16. That is +3 net
                            // per 16-frame cycle; boundsH is set back to 152 when the pass ends.
                            if (boss4.counter < 8) {
                                boss4.boundsH -= 3;
                                break;
                            }
                            if (boss4.counter < 16) {
                                boss4.boundsH += 3;
                                break;
                            }
                            boss4.counter = 0;
                            break;
                        }
                        boss4.boundsH = 152;
                        // bossHp counts completed passes. When it reaches bossPhase the boss
                        // freezes, slides back and idles instead of running another pass.
                        if (bossHp >= bossPhase) {
                            boss4.frozen = true;
                        } else {
                            bossHp++;
                        }
                        boss4.setAction(2);
                        boss4.setSpeed(21);
                        boss4.setFlipped(false);
                        boss4.counter = 0;
                        break;
                    case 21:
                        // This mirrors stage 20: a pass starting beyond the left edge skips the
                        // creep, and the run goes right until cameraX2 reaches 355.
                        if (boss4.delay == 0 && cameraX2 < 0) {
                            boss4.delay = 10;
                        }
                        if (boss4.frozen) {
                            boss4.boundsW += 6;
                            if (cameraX2 > 55) {
                                boss4.setAction(0);
                                boss4.setSpeed(0);
                            }
                            break;
                        }
                        boss4.delay++;
                        if (boss4.delay < 10) {
                            if (cameraX2 < 355) {
                                boss4.boundsW++;
                            }
                            break;
                        }
                        if (rightFlip && cameraX2 > 310) {
                            rightFlip = false;
                            boss4.boundsH = 152;
                            boss4.setAction(3);
                            boss4.setSpeed(3);
                            break;
                        }
                        if (cameraX2 < 355) {
                            boss4.boundsW += 6;
                            boss4.counter++;
                            if (boss4.counter < 8) {
                                boss4.boundsH -= 3;
                                break;
                            }
                            if (boss4.counter < 16) {
                                boss4.boundsH += 3;
                                break;
                            }
                            boss4.counter = 0;
                            break;
                        }
                        boss4.boundsH = 152;
                        if (bossHp >= bossPhase) {
                            boss4.frozen = true;
                        } else {
                            bossHp++;
                        }
                        boss4.setAction(2);
                        boss4.setSpeed(20);
                        boss4.setFlipped(true);
                        boss4.counter = 0;
                        break;
                    case 22:
                        boss4.delay++;
                        if (boss4.delay > 8) {
                            // Each new round reruns 1 to 2 passes with fresh 50% chances of a stop
                            // at either edge, and continues in the current facing.
                            bossPhase = randomInRange(1, 2);
                            firstVolleyFlag = false;
                            rightAlive = false;
                            leftFlip = rollPercent(50);
                            rightFlip = rollPercent(50);
                            boss4.counter = 0;
                            boss4.frozen = false;
                            bossHp = 0;
                            bossHp++;
                            if (boss4.flipped) {
                                boss4.setAction(2);
                                boss4.setSpeed(20);
                                break;
                            }
                            boss4.setAction(2);
                            boss4.setSpeed(21);
                        }
                        break;
                    default:
                        break;
                }
                if (forceReset && boss4.action != 5) {
                    boss4.setSpeed(5);
                    boss4.setAction(5);
                }
            }
            // Boss touch uses the same choice of target. Levels 8, 12 and 16 add a second box
            // test.
            if (useSecondPlayer) {
                if (spritesOverlap(boss4, altActor)) {
                    this.onCollision();
                }
                if ((this.level == 8 || this.level == 12 || this.level == 16) && spriteBoxesOverlap(boss4, altActor)) {
                    this.onCollision();
                }
            } else {
                if (spritesOverlap(boss4, effect)) {
                    this.onCollision();
                }
                if ((this.level == 8 || this.level == 12 || this.level == 16) && spriteBoxesOverlap(boss4, effect)) {
                    this.onCollision();
                }
            }
        }
        // The hero center is recomputed every frame, because the enemy range checks below compare
        // against it.
        heroCenterX = player.getX() + effect.anchorX;
        heroCenterY = player.getY() + effect.anchorY;
        // comboCount is the player's x plus the map offset. It is the player-side x that
        // isBlockedX compares against enemyReachX.
        comboCount = player.getX() + Math.abs(board.getMapWidth());
        Math.abs(board.getMapHeight());
        // actorSprites is indexed in step with enemies2, so it must be at least as long as
        // enemies2.
        for (int i = 0; i < enemies2.length; i++) {
            if (enemies2[i].alive) {
                // Kinds 22 and 23 fly and skip this settling. All others drop 8 px, then rise in 4
                // px steps until clear, so they settle within 4 px above the ground.
                if (enemies2[i].kind != 23 && enemies2[i].kind != 22) {
                    enemies2[i].moveBy(0, 8);
                    // Levels 4 and below also settle on the layer-4 platforms, using
                    // platformOffset.
                    if (this.level <= 4) {
                        while (board.checkCollision(enemies2[i], 4, 8, 1 - platformOffset - 2, enemies2[i].getTop() - 16, enemies2[i].getLeft() - 2)) {
                            enemies2[i].moveBy(0, -4);
                        }
                    }
                    while (board.checkCollision(enemies2[i], 1, 8, 1 + groundOffset, enemies2[i].getTop() - 16, enemies2[i].getLeft() - 2)) {
                        enemies2[i].moveBy(0, -4);
                    }
                }
                switch (enemies2[i].kind) {
                    case 20:
                        enemyCenterX = enemies2[i].getX() + actorSprites[i].anchorX;
                        enemyCenterY = enemies2[i].getY() + actorSprites[i].anchorY;
                        if (actorSprites[i].canMove) {
                            // Probe one step ahead: a change in height means a ledge, so turn around.
                            if (actorSprites[i].flipped) {
                                enemies2[i].nudge(6, 0);
                            } else {
                                enemies2[i].nudge(-6, 0);
                            }
                            int previousY = enemies2[i].getY();
                            enemies2[i].nudge(0, 8);
                            blockedAbove = false;
                            if (this.level <= 4) {
                                while (board.checkCollision(enemies2[i], 4, 8, 1 - platformOffset - 2, enemies2[i].getTop() - 16, enemies2[i].getLeft() - 2)) {
                                    enemies2[i].nudge(0, -4);
                                    blockedAbove = true;
                                }
                            }
                            while (board.checkCollision(enemies2[i], 1, 8, 1 + groundOffset, enemies2[i].getTop() - 16, enemies2[i].getLeft() - 2)) {
                                enemies2[i].nudge(0, -4);
                            }
                            // enemyCenterY is raised by platformOffset when the enemy stands on a
                            // platform, so the vertical range test compares like heights.
                            if (blockedAbove) {
                                enemyCenterY -= platformOffset;
                            }
                            if (previousY != enemies2[i].getY()) {
                                actorSprites[i].canMove = false;
                                enemies2[i].moveBy(0, -8);
                                if (!actorSprites[i].flipped) {
                                    enemies2[i].nudge(6, 0);
                                } else {
                                    enemies2[i].nudge(-6, 0);
                                }
                                actorSprites[i].setFlipped(!actorSprites[i].flipped);
                                actorSprites[i].setSpeed(0);
                                actorSprites[i].setAction(0);
                                ((Hero) enemies2[i]).actionTicks = 0;
                                actorSprites[i].delay = 0;
                                actorSprites[i].jumping = true;
                                // This break leaves the outer switch on kind, so this frame skips
                                // the stage logic and the wall check; the hit flash and the touch
                                // test below still run.
                                break;
                            }
                            if (!actorSprites[i].flipped) {
                                enemies2[i].nudge(6, 0);
                            } else {
                                enemies2[i].nudge(-6, 0);
                            }
                        }
                        // enemyReachX and coinsCollected are this enemy's x and its y plus anchor
                        // and 8, both shifted by the map offsets, as inputs for isBlockedX.
                        enemyReachX = enemies2[i].getX() + Math.abs(board.getMapWidth());
                        coinsCollected = enemies2[i].getY() + actorSprites[i].anchorY + Math.abs(board.getMapHeight()) + 8;
                        if (blockedAbove) {
                            coinsCollected -= platformOffset;
                        }
                        switch (actorSprites[i].stage) {
                            case 0:
                                actorSprites[i].delay++;
                                if (actorSprites[i].delay > enemyRanges[3]) {
                                    actorSprites[i].delay = 0;
                                    actorSprites[i].setSpeed(1);
                                    actorSprites[i].setAction(1);
                                    ((Hero) enemies2[i]).actionTicks = 0;
                                }
                                break;
                            case 1:
                                actorSprites[i].canMove = true;
                                if (actorSprites[i].active) {
                                    actorSprites[i].active = false;
                                    actorSprites[i].setFlipped(isAtMost(enemyCenterX, heroCenterX));
                                }
                                // Ledge-turn facing is kept for 10 ticks before the enemy may turn
                                // toward the hero again.
                                if (((Hero) enemies2[i]).actionTicks > 10) {
                                    actorSprites[i].jumping = false;
                                }
                                // The attack needs the hero within enemyRanges[0] horizontally and
                                // within 10 px vertically, with isBlockedX false. A jumping flag
                                // left by a ledge turn is used up here and keeps the current
                                // facing for that one attack.
                                if (Math.abs(enemyCenterX - heroCenterX) < enemyRanges[0] && Math.abs(enemyCenterY - heroCenterY) < 10 && !isBlockedX(comboCount, enemyReachX, coinsCollected)) {
                                    if (actorSprites[i].jumping) {
                                        actorSprites[i].jumping = false;
                                    } else {
                                        actorSprites[i].setFlipped(isAtMost(enemyCenterX, heroCenterX));
                                    }
                                    actorSprites[i].setSpeed(7);
                                    actorSprites[i].setAction(5);
                                }
                                // A walk lasts enemyRanges[2] ticks before the enemy idles again.
                                // Idling lasts enemyRanges[3] frames.
                                if (((Hero) enemies2[i]).actionTicks > enemyRanges[2]) {
                                    actorSprites[i].setSpeed(0);
                                    actorSprites[i].setAction(0);
                                    ((Hero) enemies2[i]).actionTicks = 0;
                                    break;
                                }
                                if (actorSprites[i].flipped) {
                                    enemies2[i].moveBy(2, 0);
                                    break;
                                }
                                enemies2[i].moveBy(-2, 0);
                                break;
                            case 3:
                                if (actorSprites[i].sheet.finished) {
                                    actorSprites[i].setSpeed(6);
                                    actorSprites[i].setAction(3);
                                }
                                break;
                            case 4:
                                if (actorSprites[i].flipped) {
                                    enemies2[i].moveBy(6, 0);
                                    break;
                                }
                                enemies2[i].moveBy(-6, 0);
                                break;
                            case 5:
                                if (actorSprites[i].sheet.finished) {
                                    enemies2[i].stepAnimation();
                                    // The explode branch breaks early, so one finished attack
                                    // never sets both exploded and dropped. Both drop points are
                                    // 10 px right and 20 px down from the enemy.
                                    if (useSecondPlayer && rollPercent(gravity)) {
                                        actorSprites[i].exploded = true;
                                        actorSprites[i].posX = enemies2[i].getX() + 10;
                                        actorSprites[i].posY = enemies2[i].getY() + 20;
                                        break;
                                    }
                                    if (rollPercent(fireChance)) {
                                        actorSprites[i].dropped = true;
                                        actorSprites[i].hitX = enemies2[i].getX() + 10;
                                        actorSprites[i].hitY = enemies2[i].getY() + 20;
                                    }
                                }
                                break;
                            case 6:
                                if (actorSprites[i].sheet.finished) {
                                    actorSprites[i].setSpeed(4);
                                    actorSprites[i].setAction(6);
                                    actorSprites[i].setFlipped(!actorSprites[i].flipped);
                                }
                                break;
                            case 7:
                                if (Math.abs(enemyCenterX - heroCenterX) < enemyRanges[1]) {
                                    if (effect.animState[1] == 2) {
                                        // The charge only starts when the hero's center is at
                                        // least enemyRanges[4] px inside a 320-wide span.
                                        // levelStartX becomes the distance to cover: for example,
                                        // heroCenterX 100 with effect flipped gives 220.
                                        if (heroCenterX > enemyRanges[4] && heroCenterX < 320 - enemyRanges[4]) {
                                            if (effect.flipped) {
                                                levelStartX = 320 - heroCenterX;
                                            } else {
                                                levelStartX = heroCenterX;
                                            }
                                            levelStartY = 0;
                                            actorSprites[i].setSpeed(8);
                                            break;
                                        }
                                        if (actorSprites[i].flipped) {
                                            enemies2[i].moveBy(6, 0);
                                        } else {
                                            enemies2[i].moveBy(-6, 0);
                                        }
                                        // Within 6 px of the hero the chase stops and the enemy
                                        // idles.
                                        if (Math.abs(enemyCenterX - heroCenterX) < 6) {
                                            actorSprites[i].setSpeed(0);
                                            actorSprites[i].setAction(0);
                                            ((Hero) enemies2[i]).actionTicks = 0;
                                        }
                                        break;
                                    }
                                    actorSprites[i].setSpeed(3);
                                    actorSprites[i].setAction(2);
                                    break;
                                }
                                if (actorSprites[i].flipped) {
                                    enemies2[i].moveBy(6, 0);
                                    break;
                                }
                                enemies2[i].moveBy(-6, 0);
                                break;
                            case 8:
                                // levelStartY counts the distance covered in 6 px steps. For a
                                // target of 220 that is 37 steps, or 222 px, before the enemy
                                // turns and idles.
                                if (levelStartY >= levelStartX) {
                                    actorSprites[i].setFlipped(!actorSprites[i].flipped);
                                    actorSprites[i].setSpeed(0);
                                    actorSprites[i].setAction(0);
                                    ((Hero) enemies2[i]).actionTicks = 0;
                                    break;
                                }
                                levelStartY += 6;
                                if (actorSprites[i].flipped) {
                                    enemies2[i].moveBy(6, 0);
                                    break;
                                }
                                enemies2[i].moveBy(-6, 0);
                                break;
                            default:
                                break;
                        }
                        if (actorSprites[i].canMove) {
                            // The wall probe uses offset 0 or 10 depending on facing. It runs
                            // after the stage logic so that this frame's move is tested.
                            boolean hitWall = board.checkCollision(enemies2[i], 1, 0, 1, 12, 30);
                            if (actorSprites[i].flipped) {
                                hitWall = board.checkCollision(enemies2[i], 1, 10, 1, 12, 30);
                            }
                            if (hitWall) {
                                enemies2[i].nudge(-Hero.stepSize, 0);
                                actorSprites[i].setFlipped(!actorSprites[i].flipped);
                                actorSprites[i].setSpeed(0);
                                actorSprites[i].setAction(0);
                                ((Hero) enemies2[i]).actionTicks = 0;
                                actorSprites[i].delay = 0;
                            }
                        }
                        break;
                    case 21:
                        enemyCenterX = enemies2[i].getX() + actorSprites[i].anchorX;
                        enemyCenterY = enemies2[i].getY() + actorSprites[i].anchorY;
                        if (actorSprites[i].canMove) {
                            if (actorSprites[i].flipped) {
                                enemies2[i].nudge(1, 0);
                            } else {
                                enemies2[i].nudge(-1, 0);
                            }
                            int previousY = enemies2[i].getY();
                            enemies2[i].nudge(0, 8);
                            blockedAbove = false;
                            if (this.level <= 4) {
                                while (board.checkCollision(enemies2[i], 4, 8, 1 - platformOffset - 2, enemies2[i].getTop() - 16, enemies2[i].getLeft() - 2)) {
                                    enemies2[i].nudge(0, -4);
                                    blockedAbove = true;
                                }
                            }
                            while (board.checkCollision(enemies2[i], 1, 8, 1 + groundOffset, enemies2[i].getTop() - 16, enemies2[i].getLeft() - 2)) {
                                enemies2[i].nudge(0, -4);
                            }
                            if (blockedAbove) {
                                enemyCenterY -= platformOffset;
                            }
                            // On a ledge, kind 21 turns into action 13 at speed 1 instead of
                            // idling, and its probe step is 1 px.
                            if (previousY != enemies2[i].getY()) {
                                actorSprites[i].canMove = false;
                                enemies2[i].moveBy(0, -8);
                                if (!actorSprites[i].flipped) {
                                    enemies2[i].nudge(1, 0);
                                } else {
                                    enemies2[i].nudge(-1, 0);
                                }
                                actorSprites[i].setFlipped(!actorSprites[i].flipped);
                                actorSprites[i].setSpeed(1);
                                actorSprites[i].setAction(13);
                                ((Hero) enemies2[i]).actionTicks = 0;
                                actorSprites[i].delay = 0;
                                actorSprites[i].jumping = true;
                                // As with kind 20, this break leaves the kind switch, so stage
                                // logic and the wall check wait until the next frame.
                                break;
                            }
                            if (!actorSprites[i].flipped) {
                                enemies2[i].nudge(1, 0);
                            } else {
                                enemies2[i].nudge(-1, 0);
                            }
                        }
                        enemyReachX = enemies2[i].getX() + Math.abs(board.getMapWidth());
                        coinsCollected = enemies2[i].getY() + actorSprites[i].anchorY + Math.abs(board.getMapHeight()) + 8;
                        if (blockedAbove) {
                            coinsCollected -= platformOffset;
                        }
                        switch (actorSprites[i].stage) {
                            case 1:
                                actorSprites[i].canMove = true;
                                if (actorSprites[i].active) {
                                    actorSprites[i].active = false;
                                    actorSprites[i].setFlipped(isAtMost(enemyCenterX, heroCenterX));
                                }
                                if (Math.abs(enemyCenterX - heroCenterX) < bonusList[0] && Math.abs(enemyCenterY - heroCenterY) < 10 && !isBlockedX(comboCount, enemyReachX, coinsCollected)) {
                                    actorSprites[i].setFlipped(isAtMost(enemyCenterX, heroCenterX));
                                    actorSprites[i].setSpeed(3);
                                    actorSprites[i].setAction(14);
                                }
                                if (actorSprites[i].flipped) {
                                    enemies2[i].moveBy(1, 0);
                                    break;
                                }
                                enemies2[i].moveBy(-1, 0);
                                break;
                            case 3:
                                if (actorSprites[i].sheet.finished) {
                                    actorSprites[i].setFlipped(isAtMost(enemyCenterX, heroCenterX));
                                    actorSprites[i].setSpeed(9);
                                    actorSprites[i].setAction(17);
                                    actorSprites[i].dying = true;
                                    actorSprites[i].hit = actorSprites[i].flipped;
                                    actorSprites[i].hurt = true;
                                    actorSprites[i].delay = 0;
                                    // The weapon starts 30 px beyond the anchor on the side the
                                    // enemy faces, and launchOffsetY above its anchor. hit records
                                    // that facing at the moment of the throw.
                                    int launchX = enemies2[i].getX() - actorSprites[i].anchorX - 30;
                                    if (actorSprites[i].hit) {
                                        launchX = enemies2[i].getX() + actorSprites[i].anchorX + 30;
                                    }
                                    int launchY = enemies2[i].getY() + actorSprites[i].anchorY - launchOffsetY;
                                    actorSprites[i].weapon.launch(launchX, launchY);
                                }
                                break;
                            case 4:
                                if (actorSprites[i].flipped) {
                                    enemies2[i].moveBy(6, 0);
                                    break;
                                }
                                enemies2[i].moveBy(-6, 0);
                                break;
                            case 5:
                                if (actorSprites[i].sheet.finished) {
                                    enemies2[i].stepAnimation();
                                    if (useSecondPlayer && rollPercent(gravity)) {
                                        actorSprites[i].exploded = true;
                                        actorSprites[i].posX = enemies2[i].getX() + 10;
                                        actorSprites[i].posY = enemies2[i].getY() + 20;
                                        break;
                                    }
                                    if (rollPercent(fireChance)) {
                                        actorSprites[i].dropped = true;
                                        actorSprites[i].hitX = enemies2[i].getX() + 10;
                                        actorSprites[i].hitY = enemies2[i].getY() + 20;
                                    }
                                }
                                break;
                            case 9:
                                actorSprites[i].delay++;
                                if (actorSprites[i].delay > 20) {
                                    actorSprites[i].delay = 0;
                                    // After 20 frames the enemy becomes kind 20, so from the next
                                    // frame on it runs the walker logic above.
                                    enemies2[i].kind = 20;
                                    actorSprites[i].stop();
                                    actorSprites[i].setAction(0);
                                    actorSprites[i].setSpeed(0);
                                    actorSprites[i].delay = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        if (actorSprites[i].canMove) {
                            boolean hitWall = board.checkCollision(enemies2[i], 1, 0, 1, 12, 30);
                            if (actorSprites[i].flipped) {
                                hitWall = board.checkCollision(enemies2[i], 1, 10, 1, 12, 30);
                            }
                            if (hitWall) {
                                enemies2[i].nudge(-Hero.stepSize, 0);
                                actorSprites[i].setFlipped(!actorSprites[i].flipped);
                                actorSprites[i].setSpeed(1);
                                actorSprites[i].setAction(13);
                                ((Hero) enemies2[i]).actionTicks = 0;
                                actorSprites[i].delay = 0;
                            }
                        }
                        break;
                    case 22:
                        enemyCenterX = enemies2[i].getX() + actorSprites[i].anchorX;
                        enemyCenterY = enemies2[i].getY() + actorSprites[i].anchorY;
                        switch (actorSprites[i].stage) {
                            case 1:
                                if (actorSprites[i].active) {
                                    actorSprites[i].active = false;
                                    actorSprites[i].setFlipped(isAtMost(enemyCenterX, heroCenterX));
                                    // velocityY stores the home height at first activation.
                                    // velocityX counts the pixels travelled, so the patrol turns
                                    // every floorY px.
                                    actorSprites[i].velocityY = enemies2[i].getY();
                                }
                                if (actorSprites[i].flipped) {
                                    enemies2[i].moveBy(1, 0);
                                } else {
                                    enemies2[i].moveBy(-1, 0);
                                }
                                actorSprites[i].velocityX += Math.abs(1);
                                if (actorSprites[i].velocityX >= floorY) {
                                    actorSprites[i].jumping = false;
                                    actorSprites[i].velocityX = 0;
                                    actorSprites[i].setFlipped(!actorSprites[i].flipped);
                                }
                                // The dive starts only within 30 px of the hero and not while
                                // jumping is set. Returning from a dive sets jumping, which blocks
                                // another dive until the current patrol leg ends.
                                if (Math.abs(enemyCenterX - heroCenterX) < 30 && !actorSprites[i].jumping) {
                                    actorSprites[i].setFlipped(isAtMost(enemyCenterX, heroCenterX));
                                    actorSprites[i].setSpeed(3);
                                }
                                break;
                            case 3:
                                // The enemy descends by retreatSpeed per frame until it is no more
                                // than 20 px above the hero's center, then switches to speed 10.
                                if (enemyCenterY - heroCenterY > -20) {
                                    actorSprites[i].setSpeed(10);
                                    break;
                                }
                                actorSprites[i].velocityX += Math.abs(1);
                                if (actorSprites[i].flipped) {
                                    enemies2[i].moveBy(1, retreatSpeed);
                                    break;
                                }
                                enemies2[i].moveBy(-1, retreatSpeed);
                                break;
                            case 5:
                                // Action 6 falls 6 px per frame until it touches ground, or a
                                // layer-4 platform on levels 4 and below. Action 7 then plays, and
                                // stepAnimation runs when that action's sheet finishes.
                                if (actorSprites[i].action == 6) {
                                    enemies2[i].moveBy(0, 6);
                                    if (this.level <= 4 && board.checkCollision(enemies2[i], 4, 8, 1 + edgeOffset, enemies2[i].getTop() - 16, enemies2[i].getLeft() - 2)) {
                                        actorSprites[i].setAction(7);
                                    }
                                    if (board.checkCollision(enemies2[i], 1, 8, 1, enemies2[i].getTop() - 16, enemies2[i].getLeft() - 2)) {
                                        actorSprites[i].setAction(7);
                                    }
                                    break;
                                }
                                if (actorSprites[i].action == 7 && actorSprites[i].sheet.finished) {
                                    enemies2[i].stepAnimation();
                                    break;
                                }
                                if (actorSprites[i].sheet.finished) {
                                    actorSprites[i].setAction(6);
                                }
                                break;
                            case 10:
                                // The enemy climbs back by retreatSpeed until it reaches the
                                // stored home height, then resumes the patrol.
                                if (enemies2[i].getY() <= actorSprites[i].velocityY) {
                                    actorSprites[i].setSpeed(1);
                                    actorSprites[i].setAction(3);
                                    actorSprites[i].jumping = true;
                                    break;
                                }
                                actorSprites[i].velocityX += Math.abs(1);
                                if (actorSprites[i].flipped) {
                                    enemies2[i].moveBy(1, -retreatSpeed);
                                    break;
                                }
                                enemies2[i].moveBy(-1, -retreatSpeed);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 23:
                        enemyCenterX = enemies2[i].getX() + actorSprites[i].anchorX;
                        enemyCenterY = enemies2[i].getY() + actorSprites[i].anchorY;
                        switch (actorSprites[i].stage) {
                            case 1:
                                if (actorSprites[i].active) {
                                    actorSprites[i].active = false;
                                    actorSprites[i].setFlipped(isAtMost(enemyCenterX, heroCenterX));
                                    actorSprites[i].velocityY = enemies2[i].getY();
                                }
                                if (actorSprites[i].flipped) {
                                    enemies2[i].moveBy(dashSpeed, 0);
                                } else {
                                    enemies2[i].moveBy(-dashSpeed, 0);
                                }
                                actorSprites[i].velocityX += Math.abs(dashSpeed);
                                if (actorSprites[i].velocityX >= floorY) {
                                    actorSprites[i].jumping = false;
                                    actorSprites[i].velocityX = 0;
                                    actorSprites[i].setFlipped(!actorSprites[i].flipped);
                                }
                                // leftFlip makes this strike fire once. The cloud starts 4 px left
                                // of the enemy or 33 px right, depending on facing, and 4 px below
                                // it.
                                if (actorSprites[i].leftFlip && Math.abs(enemyCenterX - heroCenterX) < 30 && !actorSprites[i].jumping) {
                                    actorSprites[i].setSpeed(3);
                                    actorSprites[i].dying = true;
                                    actorSprites[i].hit = actorSprites[i].flipped;
                                    if (!actorSprites[i].hit) {
                                        actorSprites[i].originX = enemies2[i].getX() - 4;
                                    } else {
                                        actorSprites[i].originX = enemies2[i].getX() + 33;
                                    }
                                    actorSprites[i].lockFrames = 0;
                                    actorSprites[i].attackTimer = 0;
                                    actorSprites[i].originY = enemies2[i].getY() + 4;
                                    actorSprites[i].hurt = true;
                                    actorSprites[i].leftFlip = false;
                                    actorSprites[i].hitSet = new Animation(cloudImage, 13, 20, 0);
                                    actorSprites[i].hitSet.setPosition(actorSprites[i].originX, actorSprites[i].originY);
                                }
                                break;
                            case 3:
                                // The enemy waits for hurt to clear, then turns to action 18 with
                                // jumping set, which blocks an immediate repeat.
                                if (!actorSprites[i].hurt) {
                                    actorSprites[i].setSpeed(1);
                                    actorSprites[i].setAction(18);
                                    actorSprites[i].jumping = true;
                                }
                                break;
                            case 5:
                                if (actorSprites[i].sheet.finished) {
                                    enemies2[i].stepAnimation();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // The hit flash lasts 5 frames.
                if (enemies2[i].hitFlash) {
                    enemies2[i].flashTimer++;
                    if (enemies2[i].flashTimer == 5) {
                        enemies2[i].flashTimer = 0;
                        enemies2[i].hitFlash = false;
                    }
                }
                // Touch damage is tested against altActor while the second player is in use, and
                // against effect otherwise.
                if (useSecondPlayer) {
                    if (spritesOverlap(actorSprites[i], altActor)) {
                        this.onCollision();
                    }
                } else if (spritesOverlap(actorSprites[i], effect)) {
                    this.onCollision();
                }
            }
        }
    }
}
