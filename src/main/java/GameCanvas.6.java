import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 继承 Canvas
public final class GameCanvas extends Canvas implements Runnable
{
	private Font font=Font.getFont(64, 0, 8);
	private boolean started=false;
	private long lastTime;
	private int frameDelay = 45;
    private int state = 0;

    private int actionCounter = 0;

    private int levelTimer;
    private int menuIndex2 = 0;
    
    private final Font smallFont;
    private Image axeImage;
    private Animation[] enemies;
    private Image axe2Image;
    private Animation boss2;
    /*当前关卡*/
    private int level;
    /*玩家*/
    private Player player;
    private LevelMap board;
    
    private SpawnPoint spawn;
    private Enemy[] enemies2;
    //陷阱
    private Pickup[] effects;
    private int effectCount;
    private boolean hasMoreCards;
    private int mode;
    private boolean useSecondPlayer;
    private Sprite boss;
    private int[][] enemyPositions;
    private int[][] enemySpeeds;
    private boolean[] blocked;
    private Sprite[] enemies3;
    private Sprite boss3;
    
    private boolean bossActive;
    
    private boolean jumping;
    private int cameraX2;
    private int cameraY2;
    private Sprite boss4;
    private Sprite altActor;
    private Sprite effect;
    
    
    private Sprite[] actorSprites;
    private int cameraDrift;
    private boolean autoRun;
    private int countdown;
    private int gravity;
    private int fireChance;
    private int bossTimer;
    private static int frameCounter=0;
    // 半透明黑色遮罩（alpha 在最高字节）
    private static int bgOffset=GameCanvas.overlayAlpha << 24;
    private boolean hintShown;
    private boolean clearFlag;
    private int cameraOffset;
    private int cameraY;
    private int lives;
    private boolean forceReset;
    private int menuCols;
    private int frameW;
    private int frameH;
    private Image bossImg1;
    private Image bossImg2;
    private Image blockImage;
    private int cameraShake;
    private int cgStep;
    private int cgDelay;
    private int endTick;
    private int[] cgX;
    private int[] cgY;
    private boolean scrolling;
    private Image[] cgImages;
    private Image[] cgImages1;
    private int groundOffset;
    private boolean hasLoaded;
    private boolean finished;
    private boolean flagN;
    private boolean clearScreen;
    private boolean clearedA;
    private boolean clearedB;
	/**
	 * Draws number using a horizontal strip of 11 equal glyph cells, with digit d in cell d. Each
	 * character is clipped to its own cell and the strip is shifted left by d cells.
	 */
	private static void drawNumber(Graphics g, int number, Image underlineSprite, int x, int y) {
        String text = number+"";
        int textLen = text.length();
        // sw is the cell height and sh the cell width, so a 110-pixel-wide strip gives 10-pixel
        // cells.
        int sw = underlineSprite.getHeight();
        int sh = underlineSprite.getWidth() / 11;
        for(int i = 0; i < textLen; i++)//个十百千万
        {
            // For 305 with 10-pixel cells, the '0' at i=1 clips to x+10..x+20 and draws the strip
            // at x+10, so cell 0 lands in the clip.
            int l = text.charAt(i)-48;
            g.setClip(x+i*sh, y, sh, sw);
            g.drawImage(underlineSprite, x+(i-l)*sh, y, 0);
        }
        // The clip is restored to the full 320x240 screen, so later drawing is not limited to the
        // last digit's cell.
        g.setClip(0, 0, 320, 240);
    }
	/*按计时绘制横向帧条中的一帧，最后一帧播放完时返回 true*/
	private boolean drawFrame(int st, Image mskull, Graphics g, int timer, int waitTime, int countDown2)
	{
	    if(st==0)
	    {
	        frameW = 27;
	        frameH = 25;
	    }
	    else if(st==1)
	    {
	        frameW = 13;
	        frameH = 13;
	    }
	    g.setClip(waitTime,countDown2, frameW, frameH);
	    if(st==1)
	    {
	        // Each frame is held for menuCols ticks. With menuCols 5 and st 1, ticks 0-4, 5-9 and
	        // 10-14 show frames 0, 1 and 2, and true is returned only at tick 14 exactly.
	        if(timer<menuCols)
	        {
	            g.drawImage(mskull, waitTime, countDown2, 20);
	        }
	        else if(timer<(menuCols<<1))
	        {
	            waitTime= (waitTime-frameW);
	            g.drawImage(mskull, waitTime,countDown2, 20);
	        }
	        else
	        {
	             waitTime= (waitTime-(frameW<<1));
	             g.drawImage(mskull,waitTime,countDown2, 20);
	             // This is an equality test, so a timer that skips the last tick never reports
	             // completion.
	             if(timer==3*menuCols-1)
	            {
	                return true;
	            }
	        }
	    }
	    else{
	        if(timer<menuCols)
	        {
	            g.drawImage(mskull, waitTime, countDown2, 20);
	        }
	        else if(timer<(menuCols<<1))
	        {
	            waitTime= (waitTime-frameW);
	            g.drawImage(mskull, waitTime,countDown2, 20);
	        }
	        else if(timer<3*menuCols)
	        {
	             waitTime= (waitTime-(frameW<<1));
	             g.drawImage(mskull,waitTime,countDown2, 20);
	        }
	        else
	        {
	             waitTime= (waitTime-(frameW*3));
	             g.drawImage(mskull,waitTime,countDown2, 20);
	             // For st 0 completion is tick 4*menuCols-1, for example 19 when menuCols is 5.
	             if(timer==4*menuCols-1)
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
        boss2 = null;
        board = null;
        effects = null;
        enemies2 = null;
        boss4 = null;
        boss3 = null;
        boss = null;
        enemies3 = null;
        enemySpeeds=null;
        blocked=null;
        blocked = null;
        effect = null;
        altActor = null;
        actorSprites = null;
    }

    private void enterLevel()
    {
    	// Old sprites and maps are dropped before the new LevelMap is built, so both levels' data
    	// are not held at once.
    	releaseResources();
    	clearScreen = true;
    	cameraDrift = 0;
        countdown = 0;
        hasLoaded = false;
        hintShown = false;
        bossTimer = 0;
        clearedB = (clearedA = false);
        if (level > 4)
        {
            cameraOffset = 0;
            groundOffset = 0;
        }
        else
        {
            cameraOffset = 6;
            groundOffset = 4;
        }
        levelTimer = 0;
        finished = false;
        flagN = false;
        clearFlag = false;
        bossActive = false;
        autoRun = false;
        board = new LevelMap();
        levelTimer = 0;
        actionCounter = 0;
        player.setup(0);
        // (level-1)/4+1 groups levels in fours, so levels 5-8 give 2. The horizontal player range
        // set here differs from loadLevel for groups 3 and 4.
        switch((level-1)/4+1){
        case 1:player.setRange(0,180);break;
        case 2:player.setRange(0,180);break;
        case 3:player.setRange(0,180);break;
        case 4:player.setRange(0,160);
        }
        board.loadLevel(level);
        effect = new Sprite(0);
        effect.setAction(1);
        board.tileMap.value = 0;
        useSecondPlayer = false;
    }
    
    private void loadLevel()
    {
    	clearScreen = true;
        cameraY = 0;
        jumping = false;
        releaseResources();
        cameraDrift = 0;
        countdown = 0;
        hasLoaded = false;
        hintShown = false;
        bossTimer = 0;
        clearedB = (clearedA = false);
        // Levels 1-4 use camera offset 6 and ground offset 4, and later levels use 0.
        if (level > 4)
        {
            cameraOffset = 0;
            groundOffset = 0;
        }
        else
        {
            cameraOffset = 6;
            groundOffset = 4;
        }
        levelTimer = 0;
        finished = false;
        flagN = false;
        clearFlag = false;
        bossActive = false;
        autoRun = false;
        board = new LevelMap();
        levelTimer = 0;
        actionCounter = 0;
        player.setup(0);
        switch((level-1)/4+1){
        case 1:player.setRange(0,180);break;
        case 2:player.setRange(0,180);break;
        case 3:player.setRange(0,120);break;
        case 4:player.setRange(0,180);break;
        }
        //初始化射出的斧头
        for (int i = 0; i < enemies.length; i++) enemies[i] = new Animation(axeImage, 20, 21, 0);
        //初始化首领射出的斧头
        boss2 = new Animation(axe2Image, 36, 39, 1);
        //清空动画点
        for (int i = 0; i < enemies.length; i++) enemies[i].reset();
        
        // The map must be loaded before its trap and monster lists are read below.
        board.loadLevel(level);
        
        //陷阱的出生---获取地图的陷阱点
        effects = new Pickup[board.traps.size()];
        for (int i = 0; i < effects.length; i++)
        {
            spawn = ((SpawnPoint)board.traps.elementAt(i));
            effects[i] = new Pickup(blockImage, 32, 25, spawn.x, spawn.y, spawn.type);
        }
        
        // Every group 1-4 builds enemies the same way. A spawn type outside 20-23 leaves that
        // enemies2 slot null.
        int r = (level-1)/4+1;
        //敌人的出生--获取敌人的出生点
        enemies2 = new Enemy[board.monsters.size()];

        switch(r){
        case 2:
        case 1:
        case 3:
        case 4:
         	for (int i = 0; i < enemies2.length; i++)
            {
                spawn = ((SpawnPoint)board.monsters.elementAt(i));
                switch(spawn.type){
                case 20:enemies2[i] = new Enemy(24, 40, spawn.x, spawn.y, 20); break;
                case 21:enemies2[i] = new Enemy(24, 40, spawn.x, spawn.y, 21); break;
                case 22:enemies2[i] = new Enemy(24, 40, spawn.x, spawn.y, 22); break;
                case 23:enemies2[i] = new Enemy(24, 40, spawn.x, spawn.y, 23); break;
                }
            }
            break;
        }
        // Every fourth level is a boss level, which starts with 20 lives and forceReset cleared.
        if(level%4 == 0){
        	forceReset = false;
        	lives = 20;
        }
        switch(level){
        case 4:
        	boss4 = new Sprite(12);
        	boss4.setAction(0);
            boss4.boundsW = 2336;
            boss4.boundsH = 152;
            boss4.flipped = true;
            boss4.setFlipped(boss4.flipped);
            enemies3 = new Sprite[3];
            for (int i = 0; i < enemies3.length; i++) enemies3[i] = new Sprite(13);
            enemyPositions = new int[enemies3.length][2];
            enemySpeeds = new int[enemies3.length][2];
            blocked = new boolean[enemies3.length];
            break;
        case 8:
        	boss4 = new Sprite(6);
        	boss4.setAction(0);
            boss4.boundsW = 2304;
            boss4.boundsH = 138;
            boss3 = new Sprite(7);
        	boss3.setAction(1);
        	// A failed image load is ignored, leaving bossImg1 and bossImg2 as they were.
        	try{
        		bossImg1 = Image.createImage("/res/boss2_1.png");
        		bossImg2 = Image.createImage("/res/boos2_2.png");
        	}catch(Exception e){}
            break;
        case 12:
        	boss4 = new Sprite(8);
        	boss4.setAction(0);
            boss4.boundsW = 2272;
            boss4.boundsH = 192;
            boss = new Sprite(9);
            boss.setAction(0);
            enemies3 = new Sprite[5];
            for (int i = 0; i < enemies3.length; i++) enemies3[i] = new Sprite(11);
            enemyPositions = new int[enemies3.length][2];
            enemySpeeds = new int[enemies3.length][2];
            blocked = new boolean[enemies3.length];
            break;
        case 16:
        	cameraX2 = -65;
        	cameraY2 = 185;
        	boss4 = new Sprite(4);
        	boss4.setAction(1);
        	try{
        		Image.createImage("/map/po.png");
	        	Image.createImage("/map/shu.png");
	        	Image.createImage("/map/qiuRole.png");
	        	Image.createImage("/map/girls.png");
        	}catch(Exception e){}
        	break;
        }
        effect = new Sprite(0);
        effect.setAction(1);
        altActor = new Sprite(10);
        altActor.setAction(1);
        
        // actorSprites is sized by the monster list, so index i pairs with enemies2[i]. A type
        // outside 20-23 leaves the slot null.
        actorSprites = new Sprite[board.monsters.size()];
        for (int i = 0; i < actorSprites.length; i++)
        {
        switch(enemies2[i].type){
        case 20:
            actorSprites[i] = new Sprite(1);
            actorSprites[i].setAction(1);
        	break;
        case 21:
        	actorSprites[i] = new Sprite(5);
        	actorSprites[i].setAction(13);
        	break;
        case 22:
        	actorSprites[i] = new Sprite(2);
        	actorSprites[i].setAction(3);
        	break;
        case 23:
        	actorSprites[i] = new Sprite(3);
        	actorSprites[i].setAction(18);
        	break;
        default:
        	break;
        }
        }
        // Transitioning is cleared only after every level object has been built.
        setTransitioning(false);
    }
    private void paintOpening(Graphics g){
        // cameraShake selects the opening phase: 0 is the first scene and 1 the title scene.
        switch(cameraShake){
        case 0:{
	    		if(cgStep==5){
		    		g.drawImage(cgImages[1], cgX[0], 0, 20);
		    	}else if(cgStep>=6){
		    		if(cgStep>9){
		    			// From step 10, cgDelay counts frames and odd frames draw 1 pixel up and
		    			// left to shake the image.
		    			cgDelay++;
			    		if(cgDelay%2 == 0){
			    			g.drawImage(cgImages[2], cgX[0], 0, 20);
			    		}else{
			    			g.drawImage(cgImages[2], cgX[0]-1, -1, 20);
			    		}
		    		}else g.drawImage(cgImages[2], cgX[0], 0, 20);
			    }else{
			    	// Anchor 20 is TOP|LEFT. Anchor 17, used below, is TOP|HCENTER, so x 160
			    	// centres on the 320-wide screen.
			    	g.drawImage(cgImages[0], cgX[0], cgY[0], 20);
			    }
	    		// The first image rises 3 pixels per frame until its bottom meets the screen
	    		// bottom. Until then the method returns early.
	    		if(cgY[0]-3 < 240-cgImages[0].getHeight()){
	    			cgY[0] = 240-cgImages[0].getHeight();
	    			// Once the image is in place this branch runs every frame, so steps 1-9 last
	    			// one frame each.
	    			cgStep++;
	    		}else{
	    			cgY[0] -= 3;
	    			return;
	    		}
	    		if(cgStep<=9)
	    		g.drawImage(cgImages1[0], cgX[1], cgY[1], 20);
	    		if(cgStep == 1){
	    		}else if(cgStep == 2){
	    			cgY[1] += 20;
	    		}else if(cgStep == 3){
	    			cgY[1] += 30;
	    		}else if(cgStep == 4){
	    			cgY[1] += 30;
	    		}else if(cgStep == 5){
	    			g.drawImage(cgImages1[1], cgX[2], cgY[2], 20);
	    		}else if(cgStep == 6){
	    			FrameBuffer.draw(g, bgOffset, 0, 0, 320,
	                         240);
	    			cgX[2] = (320-cgImages1[2].getWidth())/2;
	    			cgY[2] = 80-cgImages1[2].getHeight();
	                g.drawImage(cgImages1[2], cgX[2], cgY[2], 20);
	    		}else if(cgStep == 7){
	    			FrameBuffer.draw(g, bgOffset, 0, 0, 320,
                            240);
	    			cgX[2] = (320-cgImages1[3].getWidth())/2;
	    			cgY[2] = 80-cgImages1[3].getHeight();
	               g.drawImage(cgImages1[3], cgX[2], cgY[2], 20);
	    		}else if(cgStep == 8){
	    			g.setColor(0xFFFFFF);
	                g.fillRect(0, 0, 320, 240);
	    		}else if(cgStep == 9){
	    			FrameBuffer.draw(g, bgOffset, 0, 0, 320,
	                        240);
	    			g.drawImage(cgImages[2], cgX[0], 0, 20);
	    		}else{
	    			cgX[2] = (320-cgImages1[4].getWidth())/2;
	    			cgY[2] = 80-cgImages1[4].getHeight();
	    			if(cgDelay%2 == 0){
		                g.drawImage(cgImages1[4], cgX[2], cgY[2], 20);
	    			}else{
	    				g.drawImage(cgImages1[4], cgX[2]-1, cgY[2]-1, 20);
	    			}
		            // After 13 shaking frames the second phase starts. cgImages and cgImages1 are
		            // replaced, and cgImages1 then holds only indices 0-3.
		            if(cgDelay>12){
		            	cameraShake = 1;
            			cgStep = 0;
            			cgDelay = 0;
            			try{
            			cgImages = new Image[5];
	    	    		for(int i=0;i<5;i++)cgImages[i] = Image.createImage("/cg/cg2_"+i+".png");
	    	    		cgImages1 = new Image[4];
	    	    		for(int i=0;i<4;i++)cgImages1[i] = Image.createImage("/cg/title"+i+".png");
            			}catch(Exception e){}
	    	    		cgX[0] = 0;
	    	            cgY[0] = 240 - cgImages[0].getHeight();
	    	            cgX[1] = 160;
	    	            cgY[1] = -cgImages[1].getHeight();
	    	            cgX[2] = 160;
	    	            cgY[2] = -cgImages[2].getHeight();
	    	            cgX[3] = 160;
	    	            cgY[3] = -cgImages[2].getHeight()-cgImages[3].getHeight();
	    	            scrolling = false;
	    	            cgX[4] = 0;
	    	            cgY[4] = -cgImages[4].getHeight();
		            }
	    		}
        	}
        	break;
        case 1:{
        	// Colour 1 is 0x000001, effectively black.
        	g.setColor(1);
	    	g.fillRect(0,0,320,240);
	    	int off=0;
	    	if(scrolling){
	    		cgDelay++;
	    		if(cgDelay%2 == 0)off = 1;
	    	}
	    	g.drawImage(cgImages[0], cgX[0]-off, cgY[0]-off, 20);
        	// The image slides down 3 pixels per frame until y reaches -1. Until then the rest of
        	// the scene waits.
        	if(cgY[0]+3 > -1){scrolling = true;
        					  cgY[0] = -1;
        					  cgStep++;
        					  }else{cgY[0] += 3;return;}
        	
        	// Images 2 and 3 start falling only once image 1 is past y 230. Image 1 stops
        	// advancing after passing 240.
        	if(cgY[1]>230){
        		cgY[2] +=14;
        		cgY[3] +=19;
        	}
        	if(cgY[1]<=240)cgY[1] +=14;
        	g.drawImage(cgImages[1], cgX[1], cgY[1], 17);
        	
        	g.drawImage(cgImages[2], cgX[2], cgY[2], 17);
        	
        	g.drawImage(cgImages[3], cgX[3], cgY[3], 17);
        	
        	if(cgY[2]>=240){
        		scrolling = false;
        		// The title is clipped to the area above the falling image, up to 27 pixels short
        		// of its bottom edge.
        		if(cgY[4]+cgImages[4].getHeight()>27){
	        		g.setClip(0, 0, 320, (cgY[4]+cgImages[4].getHeight())-27);
		            g.drawImage(cgImages1[0], 0, 0, 20);
        		}
		        g.setClip(0, 0, 320, 240);
        		g.drawImage(cgImages[4], cgX[4], cgY[4], 20);
        		cgY[4] += 15;
        		if(cgY[4] >= 240){
        			endTick++;
        			// Title frames 1, 2 and 3 cycle over ticks 1-6, then frame 3 stays.
        			if(endTick == 1 || endTick ==4){
        				g.drawImage(cgImages1[1], 160, 117, 17);
        			}else if(endTick == 2 || endTick ==5){
	        			g.drawImage(cgImages1[2], 160, 117, 17);
	        		}else if(endTick == 3 || endTick ==6){
	        			g.drawImage(cgImages1[3], 160, 117, 17);
	        		}else{
	        			g.drawImage(cgImages1[3], 160, 117, 17);
	        		}
        			// The equality test makes the transition start once, at tick 30.
        			if(endTick==30)startTransition(44,1);}
	        	}
        	}
        break;
        default:break;
        }
    }
}
