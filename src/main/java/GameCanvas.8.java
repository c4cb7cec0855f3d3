import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas whose paint() both draws and advances a screen state machine keyed by state, on a fixed
 * 320x240 layout. Anchor 17 is HCENTER|TOP, 20 is TOP|LEFT, 36 is BOTTOM|LEFT and 40 is
 * BOTTOM|RIGHT.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	private Font font = Font.getFont ( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	private boolean isThreadRunning = false;
	private long lastFrameTime;
	private long lastTime;

	private int frameDelay2 = 45;

	/**
	 * paint() also handles many other values, such as 15, 44, 55, 88, 98, 99 and 188; each value
	 * is a screen.
	 */
	private int state = 0;
	// 0 启动
	// 1 主菜单
	// 2 游戏菜单
	// 5 游戏进行中
	private int menuIndex = 0;
	private int actionCounter = 0;
	/**
	 * paint() reads indices 1, 2, 5, 6 and 7. Index 6 matches the label drawn bottom-left and
	 * index 7 the label drawn bottom-right.
	 */
	private boolean[] keyPressed = new boolean[10];
	private int menuIndex2 = 0;
	private final Font smallFont;
	private Font bigFont;
	private int level;
	private Actor player;
	private Board board;
	private int effectCount;
	private Image[] animFrames;
	private int stepCount;
	private String accessUrl;
	private boolean isTrial;
	private boolean isActivated;
	private LicenseChecker gameJsStore;
	private static String inactiveMessage;
	private String[] messageLines;
	private LicenseChecker saveData;
	private static String bundlePrefix;
	private int mode;
	private Effect effect;
	private int bonusCount;
	private boolean dead;
	private static int frameCounter = 0;
	// 背景遮罩颜色, 透明度位于最高字节
	private static int bgOffset = GameCanvas.overlayAlpha << 24;

	private boolean confirmed;
	private int chargeTime;

	private boolean exitFlag;
	private boolean needsRedraw;
	private boolean archiveFull;
	private static boolean busy2 = false;
	private int animTimer;
	private int cameraOffset;
	private static Image digitSheet;
	private static Image hudSheet;
	private static Image loadingBarBg;
	private int loadStep;
	private Image[] cdImages;
	private Image buttonImage2;
	private Image coinIcon;
	private Image hurtImage;
	private Image deadImage;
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
	private Image music0;
	private Image music1;
	private Image music2;
	private Image music3;
	private int choice;
	private boolean introPending;
	private int pageIndex;
	private int highScore;
	private int lineHeight;
	private int savedEnergy;
	private int exitCode;
	private int frameDelay;
	private int frameElapsed;
	private Image shadowImage;
	private boolean clearScreen;
	private int[] charWidths;
	private boolean clearedA;
	private boolean clearedB;
	private int pauseReturnScreen;

	// 绘图 ==========================================================
	public final synchronized void paint ( Graphics g )
	{
		// Synchronized, so these state changes cannot interleave with other synchronized methods
		// on this canvas.
		g.setFont ( smallFont );

		switch ( state )
		{
			case 0 :
			{
				Image image;
				// Counted before drawing, so the first splash frame sees 1.
				++frameElapsed;
				int x1;
				g.setColor ( 0xffffff );
				g.fillRect ( 0, 0, 320, 240 );
				// Shows effectCount images, each for frameDelay frames. With frameDelay 30 and
				// effectCount 3, image 0 shows while the count is below 30, image 1 below 60, and
				// image 2 after that. An effectCount outside 1..4 leaves the screen plain white.
				switch ( effectCount )
				{
					case 1 :
						x1 = 160;
						image = animFrames[0];
						// (240 - height) / 2 centres vertically: a 100-pixel image is drawn at y
						// 70.
						g.drawImage ( image, x1, ( 240 - image.getHeight () ) / 2, 17 );
						break;
					case 2 :
						if ( frameElapsed < frameDelay )
						{
							x1 = 160;
							image = animFrames[0];
							g.drawImage ( image, x1, ( 240 - image.getHeight () ) / 2, 17 );
						}
						else
						{
							x1 = 160;
							image = animFrames[1];
							g.drawImage ( image, x1, ( 240 - image.getHeight () ) / 2, 17 );
						}
						break;
					case 3 :
						if ( frameElapsed < frameDelay )
						{
							x1 = 160;
							image = animFrames[0];
							g.drawImage ( image, x1, ( 240 - image.getHeight () ) / 2, 17 );
						}
						else if ( frameElapsed < ( frameDelay << 1 ) )
						{
							x1 = 160;
							image = animFrames[1];
							g.drawImage ( image, x1, ( 240 - image.getHeight () ) / 2, 17 );
						}
						else
						{
							x1 = 160;
							image = animFrames[2];
							g.drawImage ( image, x1, ( 240 - image.getHeight () ) / 2, 17 );
						}
						break;
					case 4 :
						if ( frameElapsed < frameDelay )
						{
							x1 = 160;
							image = animFrames[0];
							g.drawImage ( image, x1, ( 240 - image.getHeight () ) / 2, 17 );
						}
						else if ( frameElapsed < ( frameDelay << 1 ) )
						{
							x1 = 160;
							image = animFrames[1];
							g.drawImage ( image, x1, ( 240 - image.getHeight () ) / 2, 17 );
						}
						else if ( frameElapsed < ( frameDelay * 3 ) )
						{
							x1 = 160;
							image = animFrames[2];
							g.drawImage ( image, x1, ( 240 - image.getHeight () ) / 2, 17 );
						}
						else
						{
							x1 = 160;
							image = animFrames[3];
							g.drawImage ( image, x1, ( 240 - image.getHeight () ) / 2, 17 );
						}
						break;
				}
				// In the example above the screen is left once the count passes 90. With
				// effectCount 0 this happens on the first frame.
				if ( frameElapsed > ( frameDelay * effectCount ) )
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
				if ( archiveFull )
				{
					final int anchor = 20;
					g.drawImage ( hudSheet, 0, 0, anchor );
					g.setColor ( 0xffffff );
					g.drawString ( "\u5b58\u6863\u4e3a\u7a7a", 160, 110, 17 );
					drawButtons ( g, false, true );
					if ( keyPressed[7] )
					{
						archiveFull = false;
						clearKeys ();
					}
				}
				else
				{
					g.drawImage ( hudSheet, 0, 0, 20 );
					int x;
					g.drawImage ( shadowImage, x = 160, 97, 17 );
					g.drawImage ( cdImages[menuIndex2], x = 160, 220, 17 );
					drawImageRegion ( g, buttonImage2, 105, 221, 20 );
					g.drawImage ( buttonImage2, 205, 221, 20 );
				}
				break;
			case 2 :
				try
				{
					if ( hudSheet == null )
					{
						hudSheet = Image.createImage ( "/cg/title0.png" );
					}
				}
				catch ( IOException iE )
				{
				}
				g.drawImage ( hudSheet, 0, 0, 20 );
				Overlay.draw ( g, bgOffset, 0, 0, 320, 240 );
				drawMenu ( g );
				drawButtons ( g, true, true );
				break;
			case 3 :
				break;
			case 6 :
			case 4 :
				try
				{
					if ( hudSheet == null )
					{
						hudSheet = Image.createImage ( "/cg/title0.png" );
					}
				}
				catch ( IOException iE )
				{
				}
				g.drawImage ( hudSheet, 0, 0, 20 );
				Overlay.draw ( g, bgOffset, 0, 0, 320, 240 );
				drawMenuItems ( g, 320, 240, messageLines );
				drawButtons ( g, false, true );
				break;
			case 5 :
				// Only an activated, non-trial build whose saveData is not purchased counts frames
				// here. After 300 such frames it switches to state 65, and this frame is still
				// painted.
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
								messageLines = wrapText ( bundlePrefix, 305, smallFont, '|' );
								chargeTime = 65;
								state = 65;
							}
						}
					}
				}
				paintGame ( g );
				if ( player.status == 33 )
				{
					g.setClip ( 0, 0, 320, 240 );
					if ( animTimer > 20 )
					{
						int x;
						g.drawImage ( cursorImage, x = 160, 240 - cursorImage.getWidth () >> 1, 17 );
					}
					animTimer++;
					// The image drawn at animTimer 21 stays until the timer passes 50. Then the
					// level is reloaded and bonusCount drops by one.
					if ( animTimer > 50 )
					{
						animTimer = 0;
						bonusCount--;
						actionCounter = 0;
						// Coins are read before loadLevel and written back after it, so whatever
						// loadLevel leaves in coins is replaced.
						int savedCoins = board.tileMap.coins;
						loadLevel ();
						board.tileMap.coins = savedCoins;
						clearKeys ();
					}
				}
				// The title image is dropped while playing. Menu screens reload it when they find
				// it null.
				if ( hudSheet != null )
				{
					hudSheet = null;
				}
				g.setColor ( 0xff0000 );
				g.setClip ( 0, 0, 320, 240 );
				break;
			case 15 :
			{
				if ( actionCounter == 0 )
				{
					clearedB = false;
					clearedA = false;
					g.setColor ( 0x000000 );
					g.fillRect ( 0, 0, 320, 240 );
					g.setColor ( 0x00ffffff );
					// Levels are shown in groups of four: level 6 gives 2 and 2, and level 4 gives
					// 1 and 4. Level must be at least 1 here and in the charWidths lookup below.
					drawHudDigits ( g, ( level - 1 ) / 4 + 1, ( level - 1 ) % 4 + 1 );
				}
				else if ( ( actionCounter == 10 ) || ( actionCounter == 20 ) || ( actionCounter == 30 ) )
				{
					g.setColor ( 0x000000 );
					g.fillRect ( 0, 0, 320, 240 );
					board.render ( g, player.viewX (), player.viewY (), true );

					g.setClip ( 0, 0, 320, 240 );
					effect.draw ( g, ( ( Hero ) player ).position.x + effect.anchorX,
							( ( Hero ) player ).position.y + effect.anchorY - cameraOffset );
					
					g.setClip ( 0, 0, 320, 240 );
					{
						g.drawImage ( loseImage, 0, 2, 20 );
						// charWidths[level - 1] is passed as the number to draw, so charWidths
						// needs an entry for every level.
						drawNumber ( deadImage, charWidths[level - 1], 123, 6, g );

						g.setClip ( 0, 0, 320, 240 );
						{
							g.drawImage ( coinIcon, 240, 8, 20 );
							g.drawImage ( hurtImage, 256, 8, 20 );
							drawNumber ( deadImage, board.tileMap.coins, 272, 9, g );
						}
						if ( player.status == 1 )
						{
							g.setClip ( 0, 0, 320, 240 );
							if ( animTimer > 20 )
							{
								g.drawImage ( failImage, 160, (240 - failImage.getHeight ()) / 2, 17 );
							}
						}

						if ( actionCounter == 20 )
						{
							g.setClip ( 0, 0, 320, 240 );
							g.drawImage ( guoGuanImage, 160, ( 240 - guoGuanImage.getHeight () ) / 2, 17 );
						}

						if ( actionCounter == 30 )
						{
							g.setClip ( 0, 0, 320, 240 );
							
							g.drawImage ( failIcon, 160, ( 240 - guoGuanImage.getHeight () ) / 2, 17 );
						}

						if ( board.tileMap.pickedUp )
						{
							board.tileMap.pickedUp = false;
						}
						if ( clearScreen )
						{
							clearScreen = false;
							g.setClip ( 0, 0, 320, 240 );
							g.setColor ( 0x000000 );
							g.fillRect ( 0, 0, 320, 240 );
						}
					}
				}
				else if ( actionCounter == 30 )
				{
					g.setColor ( 0x000000 );
					g.fillRect ( 0, 0, 320, 240 );
					g.setColor ( 0x00ffffff );
					g.drawImage ( failIcon, 160, ( 240 - failIcon.getHeight () ) / 2, 17 );
				}

				if ( hudSheet != null )
				{
					hudSheet = null;
				}
				g.setColor ( 0xff0000 );
				g.setClip ( 0, 0, 320, 240 );
				break;
			}

			case 88 :
			{
				String lines[] = messageLines;
				int screenHeight = 240, screenWidth = 320;
				Graphics g1 = g;
				int lineIndex;
				// Lines scroll with frameCounter. The first line's y is 120 - 2*fh - n*(fh+2)/2 +
				// frameCounter, and each later line sits fh+2 lower.
				g1.setColor ( 0x00000001 );
				g1.fillRect ( 0, 0, 320, 240 );
				g1.setColor ( 0xffffff );
				// The clip leaves out the bottom fh+5 pixels so scrolling text never covers the
				// two labels drawn there.
				g1.setClip ( 0, 0, 320, screenHeight - bigFont.getHeight () - 5 );
				for ( lineIndex = 0; lineIndex < lines.length; lineIndex++ )
					g1.drawString ( lines[lineIndex], screenWidth >> 1, 120 - (bigFont.getHeight () << 1)
							- lines.length * (bigFont.getHeight () + 2) / 2 + frameCounter + lineIndex
							* (bigFont.getHeight () + 2), 0x11 );
				g1.setClip ( 0, 0, 320, 240 );
				g.setColor ( 0xffffff );
				g.drawString ( "\u8bbf\u95ee", 0, 240, 36 );
				g.drawString ( "\u9000\u51fa", 320, 240, 40 );
				if ( keyPressed[6] )
				{
					// Any failure of platformRequest is ignored and the MIDlet is destroyed either
					// way.
					try
					{
						( ( MIDlet ) Game.instance).platformRequest ( accessUrl );
					}
					catch ( Exception iE )
					{
					}
					exitFlag = false;
					( ( MIDlet ) Game.instance).notifyDestroyed ();
				}
				else if ( keyPressed[7] )
				{
					exitFlag = false;
					( ( MIDlet ) Game.instance).notifyDestroyed ();
				}
				// There is no break, so control falls into case 90, which only breaks.
				clearKeys ();
			}
			case 90 :
				break;
			case 96 :
				g.setColor ( 0x00000001 );
				g.fillRect ( 0, 0, 320, 240 );
				drawButtons ( g, false, true );
				g.setColor ( 0x00ffffff );
				g.drawString ( "\u6682\u505c", 160, 110, 17 );
				if ( keyPressed[7] )
				{
					// Returns to whichever screen stored pauseReturnScreen.
					state = pauseReturnScreen;
				}
				clearKeys ();
				break;
			case 98 :
				try
				{
					if ( hudSheet == null )
					{
						hudSheet = Image.createImage ( "/cg/title0.png" );
					}
				}
				catch ( IOException iE )
				{
				}
				g.drawImage ( hudSheet, 0, 0, 20 );
				Overlay.draw ( g, bgOffset, 0, 0, 320, 240 );
				g.setColor ( 0xffffff );
				g.drawString ( "\u662f\u5426\u4fdd\u5b58\uff1f", 160, 110, 17 );
				g.drawString ( "\u662f", 0, 240, 36 );
				g.drawString ( "\u5426", 320, 240, 40 );
				// Index 7 continues without saving: choice 0 goes back to play (state 5),
				// otherwise to the level intro (state 15).
				if ( keyPressed[7] )
				{
					advanceStage ();
					if ( choice == 0 )
					{
						int savedCoins = board.tileMap.coins;
						board.tileMap.coins = savedCoins;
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
					// Saving stores the next level and the current coins. Choice 0 uses pageIndex
					// and lineHeight, otherwise highScore and savedEnergy.
					if ( choice == 0 )
					{
						pageIndex = level + 1;
						lineHeight = board.tileMap.coins;
					}
					else
					{
						highScore = level + 1;
						savedEnergy = board.tileMap.coins;
					}
					exitCode = player.checkpoint;
					saveProgress ();
					// Moves to state 99, which shows the result of the save.
					state = 99;

					clearKeys ();
				}
				clearKeys ();
				break;
			case 99 :
				try
				{
					if ( hudSheet == null )
					{
						hudSheet = Image.createImage ( "/cg/title0.png" );
					}
				}
				catch ( IOException iE )
				{
				}
				g.drawImage ( hudSheet, 0, 0, 20 );
				Overlay.draw ( g, bgOffset, 0, 0, 320, 240 );
				g.setColor ( 0xffffff );
				g.drawString ( "\u4fdd\u5b58\u6210\u529f", 160, 110, 17 );
				g.drawString ( "\u786e\u5b9a", 320, 240, 40 );
				if ( keyPressed[7] )
				{
					advanceStage ();
					if ( choice == 0 )
					{
						// loadLevel runs before coins are set, so the coins stored in lineHeight
						// by state 98 take effect.
						loadLevel ();
						state = 5;
						board.tileMap.coins = lineHeight;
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
				g.drawImage ( hudSheet, 0, 0, 20 );
				g.setColor ( 0xffffff );
				g.drawString ( "\u5df2\u6709\u5b58\u6863", 160, 120 - smallFont.getHeight (), 17 );
				g.drawString ( "\u662f\u5426\u8986\u76d6\uff1f", 160, 120, 17 );
				g.drawString ( "\u662f", 0, 240, 36 );
				g.drawString ( "\u5426", 320, 240, 40 );
				// Index 7 resumes from the stored level. Index 6 zeroes both saved levels, saves,
				// and starts at level 1.
				if ( keyPressed[7] )
				{
					loadProgress ();
					level = pageIndex;
					startTransition ( 1, 5 );
					// busy2 records whether this run resumed a save.
					busy2 = true;
				}
				else if ( keyPressed[6] )
				{
					pageIndex = 0;
					highScore = 0;
					saveProgress ();
					level = 1;
					startTransition ( 1, 5 );
					busy2 = false;
				}
				clearKeys ();
				break;
			case 188 :
				g.drawImage ( hudSheet, 0, 0, 20 );
				int frameWidth = 25, topMargin = 25;
				// Two option images are stacked with a 25-pixel gap and centred vertically. With
				// an image height of 60, the first is at y = (240 - 120 - 25) / 2 = 47 and the
				// second at 47 + 25 + 60 = 132.
				int topY = 240 - ( jsFrame0.getHeight () << 1 );
				topY = ( topY - frameWidth ) / 2;
				if ( choice == 0 )
				{
					g.drawImage ( buttonBg, frameWidth, topY, 20 );
				}
				else
				{
					g.drawImage ( leftArrowActive, frameWidth, topY, 20 );
				}
				topY += frameWidth + jsFrame0.getHeight ();
				// The second option is right-aligned with a 25-pixel margin.
				frameWidth = 320 - jsFrame0.getWidth () - topMargin;
				if ( choice == 1 )
				{
					g.drawImage ( jsFrame0, frameWidth, topY, 20 );
				}
				else
				{
					g.drawImage ( arrowImage, frameWidth, topY, 20 );
				}
				g.setColor ( 0xffffff );
				drawButtons ( g, true, true );
				if ( keyPressed[6] || keyPressed[5] )
				{
					confirmed = false;
					if ( choice == 1 )
					{
						// Option 1 is gated twice. A non-trial activated build without saveData
						// purchased goes to state 65, and a non-trial build without gameJsStore
						// purchased goes to state 69. chargeTime keeps that screen so state 67 can
						// return to it.
						if ( ( !isTrial ) && isActivated && ( !saveData.isPurchased () ) )
						{
							dead = true;
							messageLines = wrapText ( new StringBuffer ().append (
									"\u5c1a\u672a\u6fc0\u6d3b\u6e38\u620f\uff0c\u8bf7\u5148\u6fc0\u6d3b\u6e38\u620f\u3002\n" ).append (
									bundlePrefix ).toString (), 305, smallFont, '|' );
							chargeTime = 65;
							state = 65;
						}
						else if ( ( !isTrial ) && ( !gameJsStore.isPurchased () ) )
						{
							messageLines = wrapText ( inactiveMessage, 305, smallFont, '|' );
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
					// Keys 1 and 2 both toggle between the two options.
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
				// Read before loadStep is incremented, so the bar shows the step being run on this
				// frame.
				int progress = loadStep;
				try
				{
					if ( loadingBarBg == null )
					{
						loadingBarBg = Image.createImage ( "/loading1.png" );
					}
					if ( digitSheet == null )
					{
						digitSheet = Image.createImage ( "/loading2.png" );
					}
				}
				catch ( IOException iE )
				{
				}
				try
				{
					if ( hudSheet == null )
					{
						hudSheet = Image.createImage ( "/cg/title0.png" );
					}
				}
				catch ( IOException iE )
				{
				}
				g.drawImage ( hudSheet, 0, 0, 20 );
				Overlay.draw ( g, bgOffset, 0, 0, 320, 240 );
				g.drawImage ( loadingBarBg, 0, 185, 20 );

				// 进度条按加载步骤逐段显示
				g.setClip ( 0, 0, progress << 5, 240 );
				g.drawImage ( digitSheet, 0, 185, 20 );

				// Steps run one per frame: step 0 releases a scene, step 5 loads returnScreen, and
				// step 10 finishes.
				switch ( loadStep )
				{
					case 0 :
						releaseScene ( saveSlotCount );
						break;
					case 5 :
						loadScene ( returnScreen );
						break;
					case 10 :
						// loadStep is set to -1 so the increment below leaves it at 0 for the next
						// load. Both bar images are released.
						loadingBarBg = digitSheet = null;
						loadStep = -1;
						state = returnScreen;
				}
				loadStep++;
				break;
			case 56 :
				try
				{
					if ( hudSheet == null )
					{
						hudSheet = Image.createImage ( "/loading0.png" );
					}
				}
				catch ( IOException iE )
				{
				}
				g.drawImage ( hudSheet, 0, 0, 20 );
				Overlay.draw ( g, bgOffset, 0, 0, 320, 240 );
				g.setColor ( 0x00ffffff );
				g.drawString ( "\u662f\u5426\u9000\u51fa?", 160, 110, 17 );
				g.drawString ( "\u662f", 0, 240, 36 );
				g.drawString ( "\u5426", 320, 240, 40 );
				if ( keyPressed[6] )
				{
					( ( MIDlet) Game.instance).notifyDestroyed ();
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
					if ( hudSheet == null )
					{
						hudSheet = Image.createImage ( "/loading0.png" );
					}
				}
				catch ( IOException iE )
				{
				}
				g.drawImage ( hudSheet, 0, 0, 20 );
				Overlay.draw ( g, bgOffset, 0, 0, 320, 240 );
				g.setColor ( 0x00ffffff );
				g.drawString ( "\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355?", 160, 110, 17 );
				g.drawString ( "\u662f", 0, 240, 36 );
				g.drawString ( "\u5426", 320, 240, 40 );
				if ( keyPressed[6] )
				{
					// Releases scene 2 before the transition to the main menu.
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
					if ( music0 == null )
					{
						music0 = Image.createImage ( "/music0.png" );
						music1 = Image.createImage ( "/music1.png" );
						music2 = Image.createImage ( "/music2.png" );
						music3 = Image.createImage ( "/music3.png" );
					}
				}
				catch ( Exception iE )
				{
				}
				try
				{
					if ( hudSheet == null )
					{
						hudSheet = Image.createImage ( "/cg/title0.png" );
					}
				}
				catch ( IOException iE )
				{
				}
				g.drawImage ( hudSheet, 0, 0, 20 );
				Overlay.draw ( g, bgOffset, 0, 0, 320, 240 );
				int x = ( 320 - music0.getWidth () ) / 2;
				// Two rows of images are centred in the top 220 pixels. For an image height of 50,
				// y = (220 - 100) / 2 = 60.
				int y = ( 220 - ( music0.getHeight () << 1 ) ) >> 1;
				drawImageRegion ( g, music3, x - 2, y - 2, 20 );
				g.drawImage ( music0, x, y, 20 );
				g.drawImage ( music2, x + 65, y + 20, 20 );
				g.setClip ( 0, 0, 320, 240 );

				y = y + 20 + music0.getHeight ();
				g.drawImage ( music1, x, y, 20 );
				g.drawImage ( music2, x + 65, y + 20, 20 );
				g.setClip ( 0, 0, 320, 240 );
				drawButtons ( g, true, false );

				clearKeys ();
				break;
			case 66 :
				needsRedraw = false;
				int w1 = 0, h1 = 0;
				g.setColor ( 0x00000001 );
				g.fillRect ( w1, h1, 320, 240 );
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
				g.fillRect ( 0, 0, 320, 240 );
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
					// Index 6 returns to the screen stored in chargeTime, which is 65 or 69.
					state = chargeTime;
				}
				clearKeys ();
				break;
			case 79 :
				try
				{
					if ( hudSheet == null )
					{
						hudSheet = Image.createImage ( "/cg/title0.png" );
					}
				}
				catch ( IOException iE )
				{
				}
				g.drawImage ( hudSheet, 0, 0, 20 );
				Overlay.draw ( g, bgOffset, 0, 0, 320, 240 );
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
}
