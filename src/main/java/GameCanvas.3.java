import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private boolean started = false;
    private long lastFrameTime;
    private long lastTime;
    private int frameDelay2 = 45;
    private int state = 0;
    private int menuIndex = 0;
    private int actionCounter = 0;
    private int levelTimer = 0;
    private boolean[] keyPressed = new boolean[10];
    private int menuIndex2 = 0;
    private String helpText;
    private final Font smallFont;
    private Font bigFont;
    private Image axe2Image;
    private int level;
    private Player player;
    private LevelMap board;
    private Animation boss2;
    private Animation[] enemies;
    private Enemy[] enemies2;
    private Pickup[] effects;
    private int effectCount;
    private int coinsPerLevel;
    private String[] messageLines;
    private static String bundlePrefix;
    private static String helpText2;
    private int mode;
    private boolean useSecondPlayer;
    private boolean[] blocked;
    private Sprite[] enemies3;
    private Sprite boss3;
    private boolean bossActive;
    private boolean jumping;
    private Sprite boss4;
    private Sprite altActor;
    private Sprite effect;
    private Sprite[] actorSprites;
    private boolean autoRun;
    private int bonusCount;
    private int comboCount2;
    private static int threshold = 117;
    private boolean confirmed;
    private int chargeTime;
    private int edgeOffset;
    private boolean canFireRight;
    private boolean canFireLeft;
    private boolean fullScreen;
    private boolean hasSaved;
    private int cameraX;
    private boolean flashActive;
    private int frameW;
    private int frameH;
    private int exitCode;
    private int bossX;
    private int dialogY;
    private int bossY;
    private int dialogHeight;
    private boolean bossFiring;
    private boolean phaseArmedB;
    private boolean bossHit;
    private boolean dashArmedB;
    private boolean finished;
    private boolean clearedA;
    private boolean clearedB;
    private int fireCooldown;
    
    /**
     * Runs one frame of play in a fixed order: gravity, falling out of the map, carried movement,
     * walking, jumping, charged and plain shots, the attack key, then the attack animation. The
     * returns in the last section only cut that section short, because every earlier step has
     * already run by then.
     */
    private void updateGame() {
        int deltaY;
        
        if (player.suspended || player.jumping) {
            // no gravity while suspended or jumping
        } else if (fullScreen || board.tileMap.getOffsetY() <= 240 - board.levelWidth) {
            player.move(0, 8);
            player.onGround = false;

            if (level <= 4) {
                // Gravity moves 8 down and then backs off in steps of 4 while the player overlaps.
                // A player 6 px into the floor is lifted 8 and ends 2 px above it. Collision kind
                // 4 is tested only on levels up to 4, and there edgeOffset extends the probe
                // height.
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

            // deltaY is the distance from the current offset back to the limit. With levelWidth
            // 400 the limit is -160, so an offset of -164 gives a deltaY of 4. This keeps
            // scrolling from carrying the map past its limit.
            deltaY = 240 - board.levelWidth - board.tileMap.getOffsetY();
            if (board.tileMap.getOffsetY() < 240 - board.levelWidth) {
                scrollWorld(0, deltaY);
            }
        }
        
        fullScreen = false;
        
        // The player has dropped below y 240. State 33 and actionCounter 20 or 30 keep this from
        // firing again. With bonusCount 0, the current state is kept in comboCount2 before the
        // message state 68 takes over. On level 1 only player.state is set to 1.
        if (player.state != 33 && player.getY() > 240 && actionCounter != 20 && actionCounter != 30) {
            player.velocityY = 0;
            if (bonusCount == 0) {
                if (level != 1) {
                    comboCount2 = state;
                    messageLines = replaceToken(helpText2, 305, smallFont, '|');
                    confirmed = false;
                    chargeTime = 68;
                    state = 68;
                } else {
                    player.state = 1;
                }
            } else {
                player.state = 33;
                exitCode = 3;
                saveProgress();
            }
        }

        // Both flags are reset every frame. A carried movement that already scrolled clears its
        // flag, so the walk key cannot add a second step of 4 in the same frame.
        canFireRight = true;
        canFireLeft = true;

        // === CONTINUED MOVEMENT (no input) ===
        if (!finished && player.state != 33 && player.state != 1 && clearedB) {
            if (!useSecondPlayer && effect.action == 3
                    || useSecondPlayer && altActor.action == 3) {
                // blocked while in action 3
            } else {
                player.facingRight = true;
                if (useSecondPlayer) {
                    altActor.setFlipped(true);
                    if (altActor.action != 1) {
                        altActor.setAction(1);
                    }
                } else {
                    effect.setFlipped(true);
                    if (effect.action != 1) {
                        effect.setAction(1);
                    }
                }
                fireCooldown++;
                if (fireCooldown > 22) {
                    fireCooldown = 0;
                    clearedB = false;
                }
                if (fireCooldown > 1 && player.onGround) {
                    fireCooldown = 0;
                    clearedB = false;
                } else {
                    scrollBackward(4);
                    canFireRight = false;
                }
            }
        }
        if (!finished && player.state != 33 && player.state != 1 && clearedA) {
            if (!useSecondPlayer && effect.action == 3
                    || useSecondPlayer && altActor.action == 3) {
                // blocked while in action 3
            } else {
                player.facingRight = false;
                if (useSecondPlayer) {
                    altActor.setFlipped(false);
                    if (altActor.action != 1) {
                        altActor.setAction(1);
                    }
                } else {
                    effect.setFlipped(false);
                    if (effect.action != 1) {
                        effect.setAction(1);
                    }
                }
                fireCooldown++;
                if (fireCooldown > 22) {
                    fireCooldown = 0;
                    clearedA = false;
                }
                if (fireCooldown > 1 && player.onGround) {
                    fireCooldown = 0;
                    clearedA = false;
                } else {
                    scrollForward(4);
                    canFireLeft = false;
                }
            }
        }

        // === WALK ===
        if (actionCounter != 20 && actionCounter != 30 && !finished) {
            if (canFireRight && !clearedB && player.state != 33 && player.state != 1 && keyPressed[3]) {
                if (!useSecondPlayer && effect.action == 3
                        || useSecondPlayer && altActor.action == 3) {
                    // blocked while in action 3
                } else {
                    // A direction key restarts the shared fireCooldown and cancels the carry in
                    // the opposite direction. Carry and key then never push both ways.
                    fireCooldown = 0;
                    clearedA = false;
                    // While a full charge is held, a direction key releases the shot instead of
                    // walking.
                    if (useSecondPlayer && altActor.action == 5) {
                        altActor.dying = true;
                        altActor.setAction(6);
                    } else if (!useSecondPlayer && effect.action == 4) {
                        effect.dying = true;
                        effect.setAction(10);
                    } else if (level != 16 || boss4.speed != 12 || !bossActive) {
                        player.facingRight = true;
                        if (useSecondPlayer) {
                            altActor.setFlipped(true);
                            if (altActor.action != 1) {
                                altActor.setAction(1);
                            }
                        } else {
                            effect.setFlipped(true);
                            if (effect.action != 1) {
                                effect.setAction(1);
                            }
                        }
                        scrollBackward(4);
                    }
                }
            } else if (canFireLeft && !clearedA && player.state != 33 && player.state != 1 && keyPressed[4]) {
                if (!useSecondPlayer && effect.action == 3
                        || useSecondPlayer && altActor.action == 3) {
                    // blocked while in action 3
                } else {
                    fireCooldown = 0;
                    clearedB = false;
                    if (useSecondPlayer && altActor.action == 5) {
                        altActor.dying = true;
                        altActor.setAction(6);
                    } else if (!useSecondPlayer && effect.action == 4) {
                        effect.dying = true;
                        effect.setAction(10);
                    } else if (level != 16 || boss4.speed != 12 || !bossActive) {
                        player.facingRight = false;
                        if (useSecondPlayer) {
                            altActor.setFlipped(false);
                            if (altActor.action != 1) {
                                altActor.setAction(1);
                            }
                        } else {
                            effect.setFlipped(false);
                            if (effect.action != 1) {
                                effect.setAction(1);
                            }
                        }
                        scrollForward(4);
                    }
                }
            }
        }

        // === ACTION B: Jump ===
        if (!(level == 16 && boss4.speed == 12 && bossActive)) {
            if (!finished && player.state != 33 && player.state != 1 && keyPressed[1]) {
                // The jump key is consumed, so holding it down does not jump again on landing. A
                // jump starts only from the ground.
                keyPressed[1] = false;
                if (player.onGround && !player.jumping) {
                    if (useSecondPlayer) {
                        if (altActor.action != 2) {
                            altActor.setAction(2);
                        }
                    } else {
                        effect.setAction(2);
                    }
                    player.rising = true;
                    player.jumping = true;
                    player.onGround = false;
                    player.jumpHeight = 0;
                }
            }
        }

        // === JUMP UPDATE ===
        if (player.jumping) {
            if (player.rising && player.jumpHeight < player.maxJumpHeight) {

                // The player rises 8 per frame until jumpHeight reaches maxJumpHeight. At y 60 or
                // less the world scrolls down instead, which keeps the sprite out of the top 60
                // px. jumpHeight counts both kinds of step.
                if (player.getY() > 60) {
                    player.move(0, -8);
                    player.jumpHeight += 8;
                } else {
                    scrollWorld(0, 8);
                    player.jumpHeight += 8;
                }

            } else {
                player.rising = false;

                // At the scroll limit, jumpHeight is not lowered while falling, so only a
                // collision ends the jump.
                if (board.tileMap.getOffsetY() <= 240 - board.levelWidth) {
                    player.move(0, 8);
                    if (level <= 4 && board.checkCollision(player, 4, 10, 30 + edgeOffset, 12, 1)) {
                        player.move(0, -8);
                        player.jumpHeight = 0;
                        player.jumping = false;
                        player.onGround = true;
                    }
                    if (board.checkCollision(player, 1, 10, 30, 12, 1)) {
                        player.move(0, -8);
                        player.jumpHeight = 0;
                        player.jumping = false;
                        player.onGround = true;
                    }

                } else {
                    scrollWorld(0, -8);
                    if (level <= 4 && board.checkCollision(player, 4, 10, 30 + edgeOffset, 12, 1)) {
                        scrollWorld(0, 8);
                        player.jumpHeight = 0;
                        player.jumping = false;
                    }
                    // A collision sets jumpHeight to 0, and the line below then makes it -8. The
                    // == 0 check does not fire, so onGround is left to the gravity step of the
                    // next frame.
                    if (board.checkCollision(player, 1, 10, 30, 12, 1)) {
                        scrollWorld(0, 8);
                        player.jumpHeight = 0;
                        player.jumping = false;
                    }
                    player.jumpHeight -= 8;
                }

                if (player.jumpHeight == 0) {
                    player.jumping = false;
                    player.onGround = true;
                }
            }
        }

        // === FIRE PROJECTILE ===
        if (hasSaved) {
            hasSaved = false;
            if (player.getAction() == 4) {
                if (boss2.available) {
                    if (useSecondPlayer) {
                        boss2.spawn(player.getX(), player.getY() - 25 + 5);
                    } else {
                        boss2.spawn(player.getX(), player.getY() - 25);
                    }
                    boss2.mirrored = player.facingRight;
                }
            } else if (player.getAction() == 11) {
                if (boss2.available) {
                    if (useSecondPlayer) {
                        boss2.spawn(player.getX(), player.getY() - 25 + 5);
                    } else {
                        boss2.spawn(player.getX(), player.getY() - 25);
                    }
                    boss2.mirrored = player.facingRight;
                }
            }
        }

        // Flight arc: for 3 frames the shot moves up by speedY. After that speedY is
        // pre-incremented and divided by 3 with integer division. Starting from 3, the drop per
        // frame goes 1, 1, 2, 2, 2, 3, and so on. mirrored moves toward smaller x.
        if (!boss2.available) {
            if (boss2.mirrored) {
                if (boss2.riseSteps < 3) {
                    boss2.riseSteps++;
                    boss2.move(-boss2.speedX, -boss2.speedY);
                } else {
                    boss2.move(-boss2.speedX, ++boss2.speedY / 3);
                }
            } else {
                if (boss2.riseSteps < 3) {
                    boss2.riseSteps++;
                    boss2.move(boss2.speedX, -boss2.speedY);
                } else {
                    boss2.move(boss2.speedX, ++boss2.speedY / 3);
                }
            }
            boss2.update();
            // The shot is removed on collision kind 4 or 1, or when x leaves 0..320.
            if (board.canMoveTo(boss2, 4) || board.canMoveTo(boss2, 1) || boss2.getX() < 0 || boss2.getX() > 320) {
                boss2.remove();
            }
            // enemies2 and actorSprites are parallel arrays sharing index i. Type 17 is tested
            // against a fixed 46×46 box and has no death action here. For other types, speed 5
            // marks a sprite already dying, and it takes no more hits.
            for (int i = 0; i < enemies2.length; i++) {
                if (enemies2[i].type == 17) {
                    if (boss2.hitsEnemy(enemies2[i], 0, 0, 46, 46) && !enemies2[i].dead) {
                        boss2.remove();
                        enemies2[i].health--;
                        enemies2[i].hit = true;
                        if (enemies2[i].health <= 0) {
                            enemies2[i].kill();
                        }

                    }
                } else if (collidesWithSprite(actorSprites[i], boss2) && !enemies2[i].dead) {
                    if (actorSprites[i].speed != 5) {
                        boss2.remove();
                        actorSprites[i].startEffect(boss2.getX(), boss2.getY());
                        // The charged shot takes 2 health where a plain shot takes 1.
                        enemies2[i].health--;
                        enemies2[i].health--;
                        if (enemies2[i].health <= 0) {
                            switch (enemies2[i].type) {
                                case 20:
                                    actorSprites[i].setSpeed(5);
                                    actorSprites[i].setAction(4);
                                    break;
                                case 21:
                                    actorSprites[i].setSpeed(5);
                                    actorSprites[i].setAction(16);
                                    break;
                                case 22:
                                    actorSprites[i].setSpeed(5);
                                    actorSprites[i].setAction(4);
                                    break;
                                case 23:
                                    actorSprites[i].setSpeed(5);
                                    actorSprites[i].setAction(21);
                                    break;
                            }
                        }

                        break;
                    }
                }
            }

            // The scan stops at the first inactive pickup unless autoRun is already true. This
            // relies on active entries coming first.
            for (int i = 0; i < effects.length && (autoRun || effects[i].active); i++) {
                if (boss2.hitsPickup(effects[i], 0, 0, effects[i].getWidth(), effects[i].getHeight()) && !effects[i].collected) {
                    autoRun = true;

                    break;
                }
            }

            // Boss hits apply only on levels 4, 8, 12 and 16. The charged shot calls registerHit
            // twice and a plain shot once.
            if (bossActive) {
                switch (level) {
                    case 4:
                        if (isHitBySprite(boss4, boss2) && !flashActive) {
                            boss2.deactivate();
                            registerHit(boss2.getX(), boss2.getY());
                            registerHit(boss2.getX(), boss2.getY());
                        }
                        for (int i = 0; i < enemies3.length; i++) {
                            if (isHitBySprite(enemies3[i], boss2)) {
                                boss2.deactivate();
                                enemies3[i].startEffect(boss2.getX(), boss2.getY());
                                enemies3[i].setSpeed(5);
                                blocked[i] = false;
                                // Setting i to the length ends the loop, so one shot stops at the
                                // first enemies3 it hits.
                                i = enemies3.length;
                            }
                        }
                        break;
                    case 8:
                        if (isHitBySprite(boss4, boss2) && !flashActive) {
                            boss2.remove();
                            registerHit(boss2.getX(), boss2.getY());
                            registerHit(boss2.getX(), boss2.getY());
                        }
                        // boss3 shields boss4 while boss4.invincible is true. Each charged hit
                        // takes 2 phase. At 0 or below, it unshields boss4 directly.
                        if (boss4.invincible && collidesWithSprite(boss3, boss2)) {
                            boss3.startEffect(boss2.getX(), boss2.getY());
                            boss3.onGround = true;
                            boss3.phase -= 2;

                            if (boss3.phase <= 0) {
                                boss4.invincible = false;
                                boss4.frozen = false;
                            }
                        }
                        break;
                    case 12:
                        if (isHitBySprite(boss4, boss2) && !flashActive) {
                            boss2.deactivate();
                            registerHit(boss2.getX(), boss2.getY());
                            registerHit(boss2.getX(), boss2.getY());
                        }
                        break;
                    case 16:
                        if (collidesWithSprite(boss4, boss2) && !flashActive) {
                            boss2.remove();
                            registerHit(boss2.getX(), boss2.getY());
                            registerHit(boss2.getX(), boss2.getY());
                        }
                        // The two level 16 targets are frameW×frameH rectangles at (bossX, bossY)
                        // and (dialogY, dialogHeight). A charged hit here sets the flags without
                        // checking whether the count reached 0.
                        if (boss4.dying && rectsIntersect(boss2.getX(), boss2.getY(), boss2.getWidth(), boss2.getHeight(), bossX, bossY, frameW, frameH)) {
                            boss2.deactivate();
                            boss4.health--;
                            bossFiring = true;
                            bossHit = false;
                            boss4.hurt = false;
                        }
                        if (boss4.invincible && rectsIntersect(boss2.getX(), boss2.getY(), boss2.getWidth(), boss2.getHeight(), dialogY, dialogHeight, frameW, frameH)) {
                            boss2.deactivate();
                            boss4.maxHealth--;
                            phaseArmedB = true;
                            dashArmedB = false;
                            boss4.dead = false;
                        }
                        break;
                }
            }
        }

        // === SHOOTING ===
        if (player.shooting) {

            if (player.facingRight) {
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

            // One plain shot comes from the first free slot in enemies, and i = enemies.length
            // stops the search. Action 4 spawns 16 px to the right of the player and action 11
            // spawns 16 px to the left.
            if (player.getAction() == 4) {
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].available) {
                        if (useSecondPlayer) {
                            enemies[i].spawn(player.getX() + 16, player.getY() - 10 + 5);
                        } else {
                            enemies[i].spawn(player.getX() + 16, player.getY() - 10);
                        }
                        enemies[i].mirrored = player.facingRight;
                        i = enemies.length;
                    }
                }

            } else if (player.getAction() == 11) {
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].available) {
                        if (useSecondPlayer) {
                            enemies[i].spawn(player.getX() - 16, player.getY() - 10 + 5);
                        } else {
                            enemies[i].spawn(player.getX() - 16, player.getY() - 10);
                        }
                        enemies[i].mirrored = player.facingRight;
                        i = enemies.length;
                    }
                }
            }

        }

        for (int i = 0; i < enemies.length; i++) {
            if (!enemies[i].available) {
                if (enemies[i].mirrored) {
                    // Plain shots rise a fixed 1 px for their first 3 frames instead of speedY.
                    if (enemies[i].riseSteps < 3) {
                        enemies[i].riseSteps++;
                        enemies[i].move(-enemies[i].speedX, -1);
                    } else {
                        enemies[i].move(-enemies[i].speedX, ++enemies[i].speedY / 3);
                    }
                } else {
                    if (enemies[i].riseSteps < 3) {
                        enemies[i].riseSteps++;
                        enemies[i].move(enemies[i].speedX, -1);
                    } else {
                        enemies[i].move(enemies[i].speedX, ++enemies[i].speedY / 3);
                    }
                }
                enemies[i].update();
                if (board.canMoveTo(enemies[i], 4) || board.canMoveTo(enemies[i], 1) || enemies[i].getX() < 0 || enemies[i].getX() > 320) {
                    enemies[i].deactivate();
                }
                for (int i2 = 0; i2 < enemies2.length; i2++) {
                    if (enemies2[i2].type == 17) {
                        if (enemies[i].hitsEnemy(enemies2[i2], 0, 0, 46, 46) && !enemies2[i2].dead) {
                            enemies[i].deactivate();
                            enemies2[i2].health--;
                            enemies2[i2].hit = true;
                            if (enemies2[i2].health <= 0) {
                                enemies2[i2].kill();
                            }

                        }
                    } else if (collidesWithSprite(actorSprites[i2], enemies[i]) && !enemies2[i2].dead) {
                        if (actorSprites[i2].speed != 5) {
                            enemies[i].deactivate();
                            actorSprites[i2].startEffect(enemies[i].getX(), enemies[i].getY());
                            enemies2[i2].health--;
                            if (enemies2[i2].health <= 0) {
                                switch (enemies2[i2].type) {
                                    case 20:
                                        actorSprites[i2].setSpeed(5);
                                        actorSprites[i2].setAction(4);
                                        break;
                                    case 21:
                                        actorSprites[i2].setSpeed(5);
                                        actorSprites[i2].setAction(16);
                                        break;
                                    case 22:
                                        actorSprites[i2].setSpeed(5);
                                        actorSprites[i2].setAction(4);
                                        break;
                                    case 23:
                                        actorSprites[i2].setSpeed(5);
                                        actorSprites[i2].setAction(21);
                                        break;
                                }
                            }

                            break;
                        }
                    }
                }

                for (int i2 = 0; i2 < effects.length && (autoRun || effects[i2].active); i2++) {
                    if (enemies[i].hitsPickup(effects[i2], 0, 0, effects[i2].getWidth(), effects[i2].getHeight()) && !effects[i2].collected) {
                        autoRun = true;

                        break;
                    }
                }

                if (bossActive) {
                    switch (level) {
                        case 4:
                            if (isHitBySprite(boss4, enemies[i]) && !flashActive) {
                                enemies[i].deactivate();
                                registerHit(enemies[i].getX(), enemies[i].getY());
                            }
                            break;
                        case 8:
                            if (isHitBySprite(boss4, enemies[i]) && !flashActive) {
                                enemies[i].deactivate();
                                registerHit(enemies[i].getX(), enemies[i].getY());
                                boss4.setSpeed(17);
                                boss4.setAction(3);
                            }
                            if (boss4.invincible && collidesWithSprite(boss3, enemies[i])) {
                                enemies[i].deactivate();
                                boss3.startEffect(enemies[i].getX(), enemies[i].getY());
                                boss3.onGround = true;
                                boss3.phase--;
                                if (boss3.phase <= 0) {
                                    boss3.setSpeed(5);
                                    boss3.setAction(6);
                                }
                            }
                            break;
                        case 12:
                            if (isHitBySprite(boss4, enemies[i]) && !flashActive) {
                                enemies[i].deactivate();
                                registerHit(enemies[i].getX(), enemies[i].getY());
                            }
                            break;
                        case 16:
                            if (collidesWithSprite(boss4, enemies[i]) && !flashActive) {
                                enemies[i].deactivate();
                                registerHit(enemies[i].getX(), enemies[i].getY());
                            }
                            if (boss4.dying && rectsIntersect(enemies[i].getX(), enemies[i].getY(), enemies[i].getWidth(), enemies[i].getHeight(), bossX, bossY, frameW, frameH)) {
                                enemies[i].deactivate();
                                boss4.health--;
                                // health is compared with == 0, so only the hit that brings it
                                // exactly to 0 fires the boss. Earlier hits set only bossHit.
                                if (boss4.health == 0) {

                                    bossFiring = true;
                                    bossHit = false;
                                    boss4.hurt = false;
                                } else {
                                    bossHit = true;
                                }
                            }
                            if (boss4.invincible && rectsIntersect(enemies[i].getX(), enemies[i].getY(), enemies[i].getWidth(), enemies[i].getHeight(), dialogY, dialogHeight, frameW, frameH)) {
                                enemies[i].deactivate();
                                boss4.maxHealth--;
                                if (boss4.maxHealth == 0) {
                                    phaseArmedB = true;
                                    dashArmedB = false;
                                    boss4.dead = false;
                                } else {
                                    dashArmedB = true;
                                }
                            }
                            break;
                    }
                }
            }
        }

        // === ATTACK KEY ===
        if (!(level == 16 && boss4.speed == 12 && bossActive)) {
            if (!finished) {
                if (player.state != 33 && player.state != 1 && keyPressed[5] && effect.action != 9) {

                    // A new attack starts only once shotTimer equals shotDelay. It is not allowed
                    // during the attack, charge or release actions.
                    if (player.shotTimer == player.shotDelay) {
                        if (useSecondPlayer) {

                            if (altActor.action != 3
                                    && altActor.action != 4
                                    && altActor.action != 5
                                    && altActor.action != 10) {

                                if (useSecondPlayer) {
                                    altActor.dying = true;
                                    altActor.setAction(3);
                                } else {
                                    effect.dying = true;
                                    effect.setAction(3);
                                }
                            }
                        } else if (effect.action != 3
                                && effect.action != 6
                                && effect.action != 4
                                && effect.action != 10) {
                            if (useSecondPlayer) {
                                altActor.dying = true;
                                altActor.setAction(3);
                            } else {
                                effect.dying = true;
                                effect.setAction(3);
                            }
                        }
                    }

                } else if (player.state != 33) {
                    if (useSecondPlayer) {
                        if (altActor.action == 4) {
                            altActor.dying = true;
                            altActor.setAction(0);
                            cameraX = 0;
                        } else if (altActor.action == 5) {
                            altActor.dying = true;
                            altActor.setAction(6);
                        }
                    } else if (effect.action == 6) {
                        effect.dying = true;
                        effect.setAction(0);
                        cameraX = 0;
                    } else if (effect.action == 4) {
                        effect.dying = true;
                        effect.setAction(10);
                    }
                }
            }
        }

        // === ATTACK ANIMATION STATE ===
        if (player.state != 33 && player.state != 1) {
            if (useSecondPlayer) {
                if (altActor.action == 3) {
                    if (altActor.frame == 0 && altActor.dying) {
                        altActor.dying = false;
                        player.shotTimer = 0;
                        player.shooting = true;
                    }
                    if (altActor.sheet.enabled) {
                        if (keyPressed[5]) {
                            altActor.dying = true;
                            altActor.setAction(4);
                            cameraX = 0;
                            return;
                        } else {
                            altActor.dying = true;
                            altActor.setAction(0);
                            cameraX = 0;
                            return;
                        }
                    }
                } else if (altActor.action == 4) {
                    cameraX++;
                    if (cameraX >= 20) {
                        altActor.setAction(5);
                        return;
                    }
                } else if (altActor.action != 5) {
                    if (altActor.action == 6) {
                        if (altActor.frame == 0 && altActor.dying) {
                            altActor.dying = false;
                            hasSaved = true;
                        }
                        if (altActor.sheet.enabled) {
                            altActor.dying = true;
                            altActor.setAction(0);
                            cameraX = 0;
                            return;
                        }

                    } else if (!keyPressed[3] && !keyPressed[4] && !effect.onGround) {
                        altActor.setAction(0);
                        return;
                    }
                }
            } else if (effect.action == 3) {

                // frame 0 with dying set is the first frame of action 3. Resetting shotTimer here
                // makes the attack key wait until shotTimer reaches shotDelay again, and it starts
                // the two-frame shooting windup.
                if (effect.frame == 0 && effect.dying) {
                    effect.dying = false;
                    player.shotTimer = 0;
                    player.shooting = true;
                }

                if (effect.sheet.enabled) {
                    if (keyPressed[5]) {
                        effect.dying = true;
                        effect.setAction(6);
                        cameraX = 0;
                        return;
                    } else {
                        effect.dying = true;
                        effect.setAction(0);
                        cameraX = 0;
                        return;
                    }
                }

            } else if (effect.action == 6) {
                // cameraX counts the frames that action 6 is held. After 20 frames the charge is
                // full and action 4 stays until the key is released. Every path that leaves the
                // charge sets cameraX back to 0.
                cameraX++;
                if (cameraX >= 20) {
                    effect.setAction(4);
                    return;
                }
            } else if (effect.action != 4) {
                if (effect.action == 10) {
                    // dying is set together with setAction and cleared here on frame 0, so each
                    // action 10 sets hasSaved once. The fire step checks hasSaved earlier in the
                    // method, so the charged shot spawns on the next call.
                    if (effect.frame == 0 && effect.dying) {
                        effect.dying = false;

                        hasSaved = true;

                    }

                    if (effect.sheet.enabled) {
                        effect.dying = true;
                        effect.setAction(0);
                        cameraX = 0;
                        return;
                    }

                } else if (!keyPressed[3] && !keyPressed[4]
                        && (level != 16 || effect.action != 9 || effect.speed == 12)
                        && !effect.onGround) {
                    effect.setAction(0);

                }
            }
        }
    }
    
}
