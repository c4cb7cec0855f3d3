import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

// Part of the GameCanvas class: its fields, player movement, world scrolling,
// hit registration and small random and collision helpers.
// Used here, declared in other parts:
//   private static String[] wrapText(String, int, Font, char)

public final class GameCanvas extends Canvas implements Runnable {

    private Font font = Font.getFont(64, 0, 8);
    private long lastFrameTime;
    private long lastTime;
    private int state = 0;
    private int menuIndex = 0;
    private int actionCounter = 0;
    private boolean[] keyPressed = new boolean[10];
    private int menuIndex2 = 0;
    private String[] menuItems;
    private String helpText;
    private final Font smallFont;
    private Font bigFont;
    private Image axe2Image;
    private int level;
    private Player player;
    private LevelMap board;
    private Animation[] enemies;
    private Enemy[] enemies2;
    private Pickup[] effects;
    private int effectCount;
    private String[] messageLines;
    private static String helpText2;
    private int mode;
    private boolean useSecondPlayer;
    private boolean bossActive;
    private Sprite boss4;
    private Sprite altActor;
    private Sprite effect;
    private Sprite[] actorSprites;
    private int cameraDrift;
    private int comboCount2;
    private boolean confirmed;
    private int chargeTime;
    private int edgeOffset;
    private boolean fullScreen;
    private int cameraY;
    private int dropTimer;
    private int flashTimer;
    private boolean flashActive;
    private int lives;
    private boolean forceReset;
    private int choice;
    private boolean finished;
    private int[] charWidths;

    /**
     * Runs one frame in a fixed order: gravity, fall-out check, walking and slopes, jump input,
     * jump arc, then attack. The shot spawn at the end returns early, so any step added after it
     * is skipped on frames that fire.
     */
    private void updatePlayer() {
        if (!this.player.onSlope && !this.player.jumping) {
            // While the map can still move up (its Y above 240 minus levelWidth), the fall scrolls
            // the world; otherwise the player moves down.
            if (this.board.tileMap.getY() > 240 - this.board.levelWidth) {
                this.scrollWorld(0, -8);
                this.player.onGround = false;
                if (this.level <= 4) {
                    // Up to level 4 a second collision kind is tested with the foot probe lowered
                    // by edgeOffset; each hit backs out 4 pixels, half the 8-pixel fall.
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
                // levelWidth 400 pins Y at -160.
                if (this.board.tileMap.getY() < 240 - this.board.levelWidth) {
                    this.scrollWorld(0, 240 - this.board.levelWidth - this.board.tileMap.getY());
                }
            } else {
                this.fullScreen = false;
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

        // Below y 250 the player has left the screen; actionCounter 20 and 30 are exempt since
        // they are set on reaching the level end.
        if (this.player.getY() > 250 && this.actionCounter != 20 && this.actionCounter != 30) {
            if (this.level != 1) {
                this.comboCount2 = this.state;
                this.messageLines = wrapText(helpText2, 305, this.smallFont, '|');
                this.confirmed = false;
                this.chargeTime = 68;
                this.state = 68;
            } else {
                // On level 1, falling out kills the player outright.
                this.player.health = 0;
                this.player.state = 1;
            }
        }

        // With animation 7 the frame is held at 4 and no walking happens this frame.
        if (this.effect.animation == 7) {
            if (this.effect.frame > 3) {
                this.effect.frame = 4;
            }
        } else {
            this.player.facingLeft = false;
            if (this.useSecondPlayer) {
                this.altActor.setMirrored(false);
                if (this.altActor.animation != 1) {
                    this.altActor.setAnimation(1);
                }
            } else {
                this.effect.setMirrored(false);
                if (this.effect.animation != 1) {
                    this.effect.setAnimation(1);
                }
            }

            // The player walks across the screen until x 144 or until the map has moved 170 pixels
            // left; after that the world scrolls.
            if (this.actionCounter == 10 && this.player.state != 1) {
                int speed = 4;
                if (this.player.getX() < 144 && this.board.tileMap.getX() > -170) {
                    this.player.move(4, 0);
                    // Kind 3 at the leading edge is an upward slope: the player is lifted one
                    // step, or the world scrolls instead when the player is already at y 60 or
                    // higher.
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

                    // Kind 2 is a downward slope; the player only steps down when the probe under
                    // the feet finds no solid kind 1 tile.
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
                        this.fullScreen = true;
                    }
                } else if (this.board.tileMap.getX() > -this.board.tileMap.getWidth() + 160 + this.cameraDrift + 10) {
                    if (this.board.tileMap.getX() > -this.board.tileMap.getWidth() + 320) {
                        this.scrollWorld(-speed, 0);
                        if (this.board.checkCollision(this.player, 1, 10, 1, 12, 30)) {
                            // A solid kind 1 tile ahead undoes the scroll, so walls stop forward
                            // motion.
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
                        this.fullScreen = true;
                    }
                } else if (this.board.tileMap.progress >= this.charWidths[this.level - 1]) {
                    this.cameraDrift = 0;
                    if (this.level == 16) {
                        this.actionCounter = 30;
                    } else {
                        this.actionCounter = 20;
                    }
                } else {
                    this.player.state = 1;
                }
            }
        }

        // The key flag is cleared when read, so one press gives one jump. Input is ignored once
        // finished, in player states 33 and 1, or while effect shows animation 9.
        if (!this.finished && this.player.state != 33 && this.player.state != 1 && this.keyPressed[1]
            && this.effect.animation != 9) {
            this.keyPressed[1] = false;
            if (this.player.facingLeft) {
                this.player.setAnimation(12);
            } else {
                this.player.setAnimation(5);
            }

            // Only a grounded, non-jumping player starts a jump; in the air the press only changes
            // the animation.
            if (this.player.onGround && !this.player.jumping) {
                if (this.useSecondPlayer) {
                    if (this.altActor.animation != 2) {
                        this.altActor.setAnimation(2);
                    }
                } else {
                    this.effect.setAnimation(2);
                }

                this.player.rising = true;
                this.player.jumping = true;
                this.player.onGround = false;
                this.player.jumpProgress = 0;
            }
        }

        if (this.player.jumping) {
            // The player rises 8 pixels per frame until jumpProgress reaches jumpHeight; at y 60
            // or above the world scrolls down instead, keeping the player on screen.
            if (this.player.rising && this.player.jumpProgress < this.player.jumpHeight) {
                if (this.player.getY() > 60) {
                    this.player.move(0, -8);
                    this.player.jumpProgress += 8;
                } else {
                    this.scrollWorld(0, 8);
                    this.player.jumpProgress += 8;
                }
            } else {
                this.player.rising = false;
                if (this.board.tileMap.getY() > 240 - this.board.levelWidth) {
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

        // An attack takes two frames: the first shows 3 (10 facing left), the second shows 4 (11)
        // and ends the attack.
        if (this.player.attacking) {
            if (this.player.facingLeft) {
                if (this.player.attackFrameShown) {
                    this.player.setAnimation(11);
                    this.player.attacking = false;
                    this.player.attackFrameShown = false;
                } else {
                    this.player.setAnimation(10);
                    this.player.attackFrameShown = true;
                }
            } else if (this.player.attackFrameShown) {
                this.player.setAnimation(4);
                this.player.attacking = false;
                this.player.attackFrameShown = false;
            } else {
                this.player.setAnimation(3);
                this.player.attackFrameShown = true;
            }

            // Launch the first free shot once the attack animation reaches its release frame
            if (this.player.getAnimation() == 4) {
                for (int i = 0; i < this.enemies.length; ++i) {
                    if (this.enemies[i].free) {
                        if (this.useSecondPlayer) {
                            // For the second player the shot starts at the player's own y,
                            // otherwise 10 pixels higher.
                            this.enemies[i].spawn(this.player.getX() + 16, this.player.getY() - 10 + 10);
                        } else {
                            this.enemies[i].spawn(this.player.getX() + 16, this.player.getY() - 10);
                        }

                        this.enemies[i].facingLeft = this.player.facingLeft;
                        // The return stops after one shot; with no free slot nothing fires.
                        return;
                    }
                }
            } else if (this.player.getAnimation() == 11) {
                for (int i = 0; i < this.enemies.length; ++i) {
                    if (this.enemies[i].free) {
                        if (this.useSecondPlayer) {
                            this.enemies[i].spawn(this.player.getX(), this.player.getY() - 10 + 10);
                        } else {
                            this.enemies[i].spawn(this.player.getX(), this.player.getY() - 10);
                        }

                        this.enemies[i].facingLeft = this.player.facingLeft;
                        return;
                    }
                }
            }
        }
    }

    private void scrollWorld(int dx, int dy) {
        int dy_internal = dy;
        int dx_internal = dx;
        LevelMap lh = this.board;
        lh.tileMap.move(dx_internal, dy_internal);

        // Both layers wrap to stay within one repeat left of 0: water by its 64-pixel repeat, the
        // far background by farBgWidth.
        lh.farBgX += dx_internal;
        lh.waterX += dx_internal;
        if (dx_internal > 0 && lh.waterX > 0) {
            lh.waterX -= 64;
        } else if (dx_internal < 0 && lh.waterX < -64) {
            lh.waterX += 64;
        }

        if (dx_internal > 0 && lh.farBgX > 0) {
            lh.farBgX -= lh.farBgWidth;
        } else if (dx_internal < 0 && lh.farBgX < -lh.farBgWidth) {
            lh.farBgX += lh.farBgWidth;
        }

        lh.scrollY += dy_internal;
        lh.farBgY += dy_internal;
        lh.foamY += dy_internal;
        lh.waterY += dy_internal;
        // The near background layer moves one pixel less than dx in either direction for parallax,
        // e.g. dx 4 gives 3 and dx -4 gives -3; a dx of 1 or -1 leaves it still.
        if (dx_internal != 0) {
            if (dx_internal > 0) {
                --dx_internal;
                lh.scrollX += dx_internal;
                if (lh.scrollX > 0) {
                    lh.scrollX -= lh.bgTileWidth;
                }
            } else {
                ++dx_internal;
                lh.scrollX += dx_internal;
                if (lh.scrollX < -lh.bgTileWidth) {
                    lh.scrollX += lh.bgTileWidth;
                }
            }
        }

        // Actors and pickups move by the unreduced dx, and only when choice is 0.
        if (this.choice == 0) {
            for (int i = 0; i < this.enemies2.length; ++i) {
                // Type 23 actors carry a projectile, others an attachment; targets and anchors are
                // stored as points and shift with the world.
                if (this.enemies2[i].type == 23) {
                    if (this.actorSprites[i].projectile != null) {
                        this.actorSprites[i].projectile.move(dx, dy);
                    }
                } else if (this.actorSprites[i].attachment != null) {
                    this.actorSprites[i].attachment.move(dx, dy);
                }

                this.enemies2[i].move(dx, dy);
                if (this.actorSprites[i].hasTarget) {
                    this.actorSprites[i].targetX += dx;
                    this.actorSprites[i].targetY += dy;
                }

                if (this.actorSprites[i].hasAnchor) {
                    this.actorSprites[i].anchorX += dx;
                    this.actorSprites[i].anchorY += dy;
                }
            }
        }

        if (this.choice == 0) {
            for (int i = 0; i < this.effects.length; ++i) {
                this.effects[i].move(dx, dy);
            }
        }

        this.cameraY += dy;
        // On level 8, boss4's path endpoints shift with the world.
        if (this.level == 8) {
            this.boss4.pathStartX += dx;
            this.boss4.pathStartY += dy;
            this.boss4.pathEndX += dx;
            this.boss4.pathEndY += dy;
        }
    }

    /**
     * Same as a <= b.
     */
    private static boolean isAtMost(int a, int b) {
        return !(a > b)? true : false;
    }

    /**
     * Returns min plus 0 to |min - max|, e.g. min 3 and max 7 give 3 to 7; abs is taken after the
     * remainder, so the result is never below min.
     */
    private static int randomInRange(int min, int max) {
        Random random = new Random();
        return Math.abs(random.nextInt() % (Math.abs(min - max) + 1)) + min;
    }

    /**
     * True about p percent of the time; p of 0 or less is never true, and 100 or more is always
     * true.
     */
    private static boolean rollPercent(int p) {
        Random random = new Random();
        return Math.abs(random.nextInt() % 100) < p;
    }

    /**
     * Each hit starts a flash with the given timers and costs a life. At zero lives or fewer the
     * game is flagged finished and for reset, which also blocks jump input.
     */
    private void registerHit(int dropTimer, int flashTimer) {
        this.flashActive = true;
        this.dropTimer = dropTimer;
        this.flashTimer = flashTimer;
        --this.lives;
        if (this.lives <= 0) {
            this.forceReset = true;
            this.finished = true;
        }
    }

    // Steps from x1 towards x2 in 16-pixel tiles along row y and reports whether any tile is empty
    private boolean hasEmptyTileBetween(int x1, int x2, int y) {
        // Going right, x grows before the read, so the tile at x1 is skipped and the one reached
        // at or past x2 is read; going left, x1 is read and x2 is not. E.g. 0 to 32 reads columns
        // 1 and 2, and 32 to 0 reads 2 and 1.
        int x = x1;
        if (x1 < x2) {
            while (x < x2) {
                if (this.board.tileMap.getCell((x += 16) / 16, y / 16) == 0) {
                    return true;
                }
            }
        } else {
            for (; x > x2; x -= 16) {
                if (this.board.tileMap.getCell(x / 16, y / 16) == 0) {
                    return true;
                }
            }
        }

        return false;
    }
}
