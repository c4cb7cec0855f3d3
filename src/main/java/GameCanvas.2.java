import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game screen that runs its own frame loop as a Runnable; the int field state picks which screen
 * updateState() drives each frame.
 */
public final class GameCanvas extends Canvas implements Runnable {

	private Font bigFont = Font.getFont(64, 0, 8);
	private final Font smallFont;
	private Font font;

	private int stateOne;

    private LevelMap board;

    private boolean needsRedraw;

    private Enemy enemies2[];

	private long lastTime;
	private int frameDelay3 = 45;
	private static boolean busy2 = false;
	private static int frameCounter = 0; 
	private boolean[] keyPressed = new boolean[10];

	private String helpText;

	private String[] messageLines;

	private int state = 0;
	private Player player;
	private boolean exitFlag;
	private Pickup[] effects;
	private int effectCount;

	private int choice;

	private int actionCounter = 0;
	private boolean autoRun;

	private int menuIndex = 0;
    private int stateTwo;

    private Sprite boss4;
	private long lastFrameTime;
    private Dialog dialog;
	private int bonusCount;

	private boolean confirmed;
	private Image[] cdImages;
	private int animTimer;
	private int chargeTime;
	private boolean archiveFull;

	private int pageIndex;
	private int timerValue;
	private int level;

	private int levelTimer = 0;
	private boolean finished;
	private int cameraDrift;
	private String[] menuItems;
	private int menuIndex2 = 0;

	private String infoText;
  
    private String accessUrl;
	private boolean isTrial;

	private boolean isActivated;
    
    private LicenseChecker saveData;
    private static String bundlePrefix;
  
  	private int mode;
  	private boolean bossActive;
    private boolean dead;
    private int savedCoins;
    private boolean fullScreen;
	private long lastPaymentTime;

	public final void run() {
		// The loop keeps going only while exitFlag is true; clearing it ends the thread after the
		// current frame.
		while (exitFlag) {
			lastFrameTime = System.currentTimeMillis();
			// confirmed makes the dialog for states 65, 68 and 69 get built once; it stays set
			// until something clears it, as the menu does before entering state 65.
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
			lastPaymentTime = frameDelay3 - (lastTime - lastFrameTime);
			// With frameDelay3 at 45 and a 30 ms frame, the sleep is 15 ms; a frame of 45 ms or
			// more skips the sleep, so Thread.sleep never gets a negative value, which it rejects.
			if ((lastTime - lastFrameTime) < frameDelay3) {
				try {
                    Thread.sleep(lastPaymentTime);
				} catch (Exception ex) {}
			}
		}
	}

	/**
	 * One step of the screen state machine per frame; each screen calls clearKeys() so a press
	 * acts on a single frame only.
	 */
	private synchronized void updateState() {
		switch (state) {
		case 2:
			// Selection wraps: going up from 0 lands on the last item, going down past the last
			// lands on 0.
			if (keyPressed[1]) {
				menuIndex2--;
				if (menuIndex2 < 0) {
					menuIndex2 = menuItems.length - 1;
				}
			} else if (keyPressed[2]) {
				menuIndex2++;
				if (menuIndex2 >= menuItems.length) {
					menuIndex2 = 0;
				}
			} else if (keyPressed[5] || keyPressed[6]) {
				// Item 0 resumes play in state 5 or 15 by choice; item 1 opens help with menuIndex
				// 2 so leaving help comes back here.
				if (menuIndex2 == 0) {
					releaseScene(2);
					if (choice == 0) {
                        state = 5;
                    } else {
                        state = 15;
					}
				} else if (menuIndex2 == 1) {
					messageLines = wrapText(helpText, 305, smallFont, '\n');
					state = 4;
					menuIndex = 2;
				} else if (menuIndex2 == 2) {
					state = 57;
					menuIndex2 = 0;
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
				// menuIndex records who opened help: 1 returns to the main screen, anything else
				// to the pause menu.
				if (menuIndex == 1) {
					state = 1;
				} else {
	                state = 2;
				}
			}
			clearKeys();
			return;
		case 1:
			// While archiveFull is set this screen ignores input and does not clear keys, so
			// presses stay latched.
			if (!archiveFull) {
                // Entry 1 is never left selected: it is reset to 0 here, and left and right steps
                // jump over it.
                if (menuIndex2 == 1) {
                    menuIndex2 = 0;
				}
				if (keyPressed[3]) {
					menuIndex2--;
					if (menuIndex2 == 1) {
						menuIndex2 = 0;
					}
					if (menuIndex2 < 0) {
						menuIndex2 = cdImages.length - 1;
					}
				} else if (keyPressed[4]) {
					menuIndex2++;
					if (menuIndex2 == 1) {
						menuIndex2 = 2;
					}
					if (menuIndex2 >= cdImages.length) {
						menuIndex2 = 0;
					}
				} else if (keyPressed[5] || keyPressed[6]) {
					if (menuIndex2 == 5) {
                        try {
                            ((MIDlet) Game.midlet).platformRequest(accessUrl);
                        } catch (Exception ex) {}
					} else if (menuIndex2 == 0) {
    					// The state 65 dialog opens only when not in trial, not licensed, and
    					// either not activated or activated with mode above 300; otherwise play
    					// starts in state 188.
    					if (!isTrial && !saveData.isLicensed() && (!isActivated || isActivated && mode > 300)) {
                            // Clearing confirmed lets run() build the dialog on the next frame.
                            confirmed = false;
		 					messageLines = wrapText(bundlePrefix, 305, smallFont, '|');
		 					chargeTime = 65;
		 					state = 65;
		 				} else {
							state = 188;
							busy2 = false;
		 				}
					} else if (menuIndex2 == 2) {
						messageLines = wrapText(helpText, 305, smallFont, '\n');
						state = 4;
						menuIndex = 1;
					} else if (menuIndex2 == 3) {
						messageLines = wrapText(infoText, 305, smallFont, '\n');
						state = 6;
						menuIndex = 1;
					} else if (menuIndex2 == 4) {
						state = 56;
					} else if (menuIndex2 == 1) { 
						if (pageIndex != 0) { 
							busy2 = true;
							loadProgress();
		 					level = pageIndex;
		 					startTransition(1, 5);
		 					busy2 = true;
						} else {
	 						archiveFull = true;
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
			// Returning to the menu is refused during the opening countdown, while actionCounter
			// is still 0.
			if (keyPressed[6] && actionCounter != 0) { 
                board.backgroundImage = null;
				loadScene(2);
                state = 2;
				keyPressed[6] = false;
				levelTimer = 0;
				clearKeys();
				return;
			}
			if ((player.state == 1) || (actionCounter == 30)) { 
				animTimer++;
				if (animTimer > 30) {
					animTimer = 0;
					startTransition(5, 1);
					clearKeys();
				}
			}
			// actionCounter 0 is a 20 frame countdown, about 900 ms at 45 ms per frame, before
			// play switches to 10.
			if (actionCounter == 0) { 
				levelTimer++;
				if (levelTimer == 20) {
					actionCounter = 10;
					levelTimer = 0;
				}
			} else if (actionCounter != 10 && actionCounter != 30 && actionCounter != 20) {
				if (actionCounter == 20) {
					if (level % 4 != 0) {
						finished = true;
						player.move(4, 0);
					}
					animTimer++;
					if (animTimer > 30) {
						animTimer = 0;
						actionCounter = 0;
						advanceStage();
						enterLevel();
						clearKeys();
					}
				}
			} else {
				// actionCounter 30 ends the run: the transition fires once animTimer, counted
				// above, passes 15.
				if (actionCounter == 30) { 
					finished = true;
					if (animTimer > 15) { 
						animTimer = 0;
						startTransition(5, 1);
						clearKeys();
					}
				} else if (actionCounter == 20) { 
					// Level clear: the player walks right except on levels that are multiples of
					// 4, and after 30 frames the next stage loads.
					if (level % 4 != 0) {
						finished = true;
						player.move(4, 0);
					}
					animTimer++;
					if (animTimer > 30) {
						animTimer = 0;
						actionCounter = 0;
						// Coins are saved before and restored after loading so they carry into the
						// next stage.
						savedCoins = board.tileMap.coins;
						advanceStage();
						enterLevel();
						state = 5;
						board.tileMap.coins = savedCoins;
					}
				}
				levelTimer++;
				// levelTimer wraps at 1000 so it stays bounded.
				if (levelTimer == 1000) {
					levelTimer = 0;
				}
				if (player.state != 1) {  
					// During the clear or end sequences game logic runs only once the player is on
					// the ground.
					if ((actionCounter == 30) || (actionCounter == 20)) {
                        if (player.onGround) {  
							updateGame();
						}
					} else {
						updateGame();
					}

					// On level 16, ready pickups inside x -16..320 become collected and stop
					// moving; those outside are marked not collected.
					if (level == 16) {
						for (int a = 0; a < effects.length; a++) {
							if (effects[a].getX() > -16 && effects[a].getX() < 320) {
								Pickup jewel = effects[a];
								if (jewel.ready) {
									jewel.moving = false;
									jewel.collected = true;
								}
							} else {
								effects[a].collected = false;
							}
						}
						for (int a = 0; a < effects.length; a++) {
							if (!effects[a].moving && effects[a].kind != 0) {
								Rect playerBounds = player.bounds;
								Rect pickupBounds = effects[a].bounds;
								// overlap test between the player and the pickup
								if (playerBounds.x <= pickupBounds.x + pickupBounds.width
										&& playerBounds.x + playerBounds.width >= pickupBounds.x
										&& playerBounds.y <= pickupBounds.y + pickupBounds.height
										&& playerBounds.y + playerBounds.height >= pickupBounds.y) {
									if (effects[a].kind == 0) {
										player.coins++;
										if (player.coins % 30 == 0) {
											player.lives++;
										}
									} else {
										player.energy += effects[a].variant;
                                        // Energy is capped at 9.
                                        if (player.energy > 9) {
											player.energy = 9;
										}
									}
									effects[a].reset();
								}
							}
						}
					}

					// Enemies update only while alive and inside x -50..370 and y up to 240.
					for (int a = 0; a < enemies2.length; a++) {
						if (enemies2[a].dead
								|| enemies2[a].getX() + enemies2[a].width <= -50
								|| enemies2[a].getX() >= 370
								|| enemies2[a].getY() > 240) {
							enemies2[a].active = false;
						} else {
                            enemies2[a].active = true;
						}
					}

					if (actionCounter == 10) {
						updateGame2();
					}
				} else {
					if (actionCounter != 30) {
						finished = true;
						updateGame();
					}
				}
				player.step();
			}
			// Each 100 map coins turn into one bonus, at most one per frame: 130 becomes 30 with
			// one bonus added.
			if (board.tileMap.coins > 100) {
				board.tileMap.coins -= 100;
				bonusCount++;
			}
			// The map is never scrolled above y -144; the scroll code checks the same limit.
			if (board.tileMap.getY() < -144) {
				board.tileMap.bounds.y = -144;
			}
			return;
		case 15:
			if (keyPressed[6] && actionCounter != 0) { 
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
			if (actionCounter == 0) { 
				levelTimer++;
				if (levelTimer == 20) {
					actionCounter = 10;
	 				levelTimer = 0;
				}
			} else if (actionCounter != 10 && actionCounter != 30 && actionCounter != 20) {
				if (actionCounter == 20) {
					player.move(4, 0);
					animTimer++;
					if (animTimer > 30) {
						animTimer = 0;
						actionCounter = 0;
						savedCoins = board.tileMap.coins;
						advanceStage();
						enterLevel();
						state = 5;
						board.tileMap.coins = savedCoins;
					}
				} else if (actionCounter == 30) {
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
				if (actionCounter == 20) {
					player.move(4, 0);
					animTimer++;
					if (animTimer > 30) {
						// In state 15 the next level starts with zero coins and play stays in
						// state 15.
						board.tileMap.coins = 0; 
						animTimer = 0;
						actionCounter = 0;
						level++;
						loadNextLevel();
						state = 15;
						clearKeys();
					}
				}
				if (actionCounter == 30) {
					player.move(4, 0);
					animTimer++;
					if (animTimer > 30) {
						animTimer = 0;
						startTransition(5, 1);
						clearKeys();
					}
				}
				if (player.state != 1) { 
					if ((actionCounter == 30) || (actionCounter == 20)) {
                        if (player.onGround) {
							updatePlayer();
						}
					} else {
						updatePlayer();
					}
				} else {
					// 0xf0 is 240, the same bottom limit used for enemies.
					if (player.getY() < 0xf0) {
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
    
    /**
     * Moves left 4 pixels, first undoing cameraDrift, then moving the player in boss mode, then
     * scrolling the map until its left edge is at 0, and finally moving the player down to x 0.
     */
    private void scrollBackward(int step) {
		int q;
		if (cameraDrift > 0) { 
			cameraDrift -= 4;
			player.move(-(4), 0);
		} else if (bossActive && player.getX() > 0) { 
			player.move(-(4), 0);
		} else if (!bossActive && board.tileMap.getX() < 0) {
			q = 4;
			// Scroll first, then undo it on a kind 1 collision, so the view never stays inside a
			// wall.
			scrollWorld(q, 0);
			if (board.checkCollision(player, 1, 10, 1, 12, 30)) {
				scrollWorld(-(q), 0);
            }
			// On a kind 2 hit the player is lifted 4 pixels, by scrolling the map while airborne
			// at y 60 or above the screen top, otherwise by moving the player.
			if (board.checkCollision(player, 2, 10, 1, 12, 30)) {
				if (!player.onGround) {
					if (player.getY() <= 60) {
						scrollWorld(0, q);
					} else {
                        player.move(0, -(4));
                    }
				} else {
	                player.move(0, -(4));
                }
                player.wallHit = true;
				player.touchingGround = true;
			} else {
				player.wallHit = false;
            }
			if (board.checkCollision(player, 3, 10, 1, 12, 30)) {
			    if (!board.checkCollision(player, 1, 2, 30, 12, 9)) {
    				if (!player.onGround) {
	    				if (board.tileMap.getY() > -144) {
		    				scrollWorld(0, -(q));
			    		} else {
                            player.move(0, 4);
                        }
                    } else {
    		        	player.move(0, 4);
                    }
		    		player.wallHit = true;
                    player.touchingGround = true;
				} else {
	   			    player.wallHit = false;
                }            	
            }	
			if (board.checkCollision(player, 3, 10, 17, 12, 30)) {
				fullScreen = true;
			}
		} else if (player.getX() > 0) {
            player.move(-(4), 0);
        }
	}

	/**
	 * Moves right 4 pixels: the player walks to x 144, then the map scrolls, then cameraDrift
	 * grows until the end of the map, where the clear sequence starts.
	 */
	private void scrollForward(int step) {
		int q = 4;

		if (bossActive && (player.getX() < 144 || cameraDrift != 0 && player.getX() < 294)) {  
	        player.move(4, 0);
        } else if (bossActive && level == 16 || bossActive && cameraDrift != 0) { 
			if (level == 16 && player.getX() < 294) {
	            player.move(4, 0);
			}
        } else if (player.getX() < 144) { 
        	player.move(4, 0);
			if (board.checkCollision(player, 3, 10, 1, 12, 30)) {
				fullScreen = true;
				if (!player.onGround) {
					if (player.getY() <= 60) {
						scrollWorld(0, q);
					} else {
                        player.move(0, -(4));
                    }
    			} else {
                	player.move(0, -(4));
                }
                player.wallHit = true;
        		player.touchingGround = true;
			} else {
			   	player.wallHit = false;
    		}            	
			if (board.checkCollision(player, 2, 10, 1, 12, 30)) {
 		    	if (!board.checkCollision(player, 1, 18, 30, 12, 9)) {
           			fullScreen = true;
	    			if (!player.onGround) {
		    			if (board.tileMap.getY() > -144) {
			    			scrollWorld(0, -(q));
				    	} else {
                            player.move(0, 4);
                        }
                    } else {
                		player.move(0, 4);
                    }
					player.wallHit = true;
                    player.touchingGround = true;
    			} else {
    				player.wallHit = false;
                }            	
            }
			if (board.checkCollision(player, 2, 10, 17, 12, 30)) {
				fullScreen = true;
			}
        } else if (board.tileMap.getX() > -(board.tileMap.getMapWidth()) + 160 + cameraDrift + 10) {
	    	if (board.tileMap.getX() > -(board.tileMap.getMapWidth()) + 320) {
                scrollWorld(-(q), 0);
				if (board.checkCollision(player, 1, 10, 1, 12, 30)) {
                    scrollWorld(q, 0);
				}
            } else {
	        	cameraDrift += 4;
    	        player.move(4, 0);
            }
            if (board.checkCollision(player, 3, 10, 1, 12, 30)) {
				fullScreen = true;
				if (!player.onGround) {
					if (player.getY() <= 60) {
						scrollWorld(0, q);
					} else {
                        player.move(0, -(4));
                    }
    			} else {
                	player.move(0, -(4));
                }
                player.wallHit = true;
        		player.touchingGround = true;
			} else {
			   	player.wallHit = false;
    		}            	
			if (board.checkCollision(player, 2, 10, 1, 12, 30)) {
 		    	if (!board.checkCollision(player, 1, 18, 30, 12, 9)) {
           			fullScreen = true;
	    			if (!player.onGround) {
		    			if (board.tileMap.getY() > -144) {
			    			scrollWorld(0, -(q));
				    	} else {
                            player.move(0, 4);
                        }
                    } else {
                		player.move(0, 4);
                    }
					player.wallHit = true;
                    player.touchingGround = true;
    			} else {
    				player.wallHit = false;
                }            	
            }
			if (board.checkCollision(player, 2, 10, 17, 12, 30)) {
				fullScreen = true;
			}
        } else if (level % 4 != 0 || !bossActive && autoRun && level != 16) { 
			cameraDrift = 0;
			actionCounter = 20;
			player.move(4, 0);
		}

		// boss levels switch to boss mode near the end of the map
		if (level == 8 || level == 12 || level == 4 || level == 16) { 
			if (level == 4) {
				if (!bossActive) {
			        if ((Math.abs(board.tileMap.getX()) > boss4.boundsW - 320 - 35)) {
                        bossActive = true;
                    }
        		}
			} else if (level == 12) {
    			if ((cameraDrift == q) && !bossActive) {
		        	if ((Math.abs(board.tileMap.getX()) > boss4.boundsW - 320)) {
                        bossActive = true;
       				}
        		}
   			} else if (level != 16) {  
				if (!bossActive) {
		    		if ((Math.abs(board.tileMap.getX()) > boss4.boundsW - 320)) {
       					bossActive = true;
                    }
               	}
			}
		}
	}
   
}
