import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Game screen that loads and frees images per screen id, handles the confirm and back keys, and
 * keeps progress in a single RMS record.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private Image buttonImage2,
            cursorImage,
            loseImage,
            digitImage,
            guoGuanImage,
            failImage,
            heartImage,
            bulletImage,
            bonusImage,
            coinIcon,
            hurtImage,
            deadImage,
            shadowImage,
            axeImage,
            axe2Image,
            backgroundImage,
            buttonImage,
            cloudImage,
            failIcon,
            bagImage,
            blockImage,
            cgImages[],
            cgImages1[],
            cdImages[],
            cdkImages[],
            cdSmallImages[],
            animFrames[],
            musicIcon0,
            musicIcon1,
            musicIcon2,
            musicIcon3,
            jsFrame0,
            arrowImage,
            buttonBg,
            leftArrowActive,
            bossImg1,
            bossImg2,
            doorImage,
            backImage;
    public static Image explosionImage = null;
    public static Image bigMonsterImage = null;

    private Font gameFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private long lastFrameTime;
    private int frameDelay2 = 45;
    private LevelMap board;
    private Player player;
    private Animation[] enemies;
    private int jumpCount, state = 0, menuIndex = 0, actionCounter = 0, levelTimer = 0, menuIndex2 = 0;

    private String helpText, recordName;
    private int level;
    private int[] cgX, cgY;
    private int effectCount, gravity, mode, bonusCount, comboCount2, chargeTime, cgStep, cgDelay, cameraShake, saveSlotCount, returnScreen, choice, pageIndex, highScore, lineHeight, savedEnergy, exitCode;
    private boolean dead, hasMoreCards, isActivated, introPending, fading, bgmPlaying;
    private static int frameCounter = 0;
    /**
     * Parallel to resourceSizes: entry k is the logical name of the file stored as "/k", and
     * resourceSizes[k] is its length in bytes.
     */
    private static String[] resourceNames;
    private static int[] resourceSizes;
    private static Image hudSheet;
    private static boolean busy2 = false;
    private static DataInputStream resourceStream = null;

    // 根据场景加载图片
    private void loadScene(int screenId) {
        try {
            switch (screenId) {
                case 0:
                    // The frame count is taken from effectCount, which must be set before scene 0
                    // loads; a count of zero gives an empty array.
                    animFrames = new Image[effectCount];
                    // 加载LOGO图片
                    for (int i = 0; i < effectCount; i++) {
                        try {
                            String name = "logo" + i + ".png";
                            // 从资源表读取并还原数据
                            byte[] data = null;
                            for (int k = 0; k < resourceNames.length; k++) {
                                if (name.equals(resourceNames[k])) {
                                    // The jar file is named by its index in the resource table,
                                    // not by its logical name, so a name found at table index 7 is
                                    // read from "/7".
                                    resourceStream = new DataInputStream(name.getClass().getResourceAsStream("/" + k));
                                    // The buffer size comes from resourceSizes and must match the
                                    // file length; readFully throws EOFException if the file is
                                    // shorter, and any trailing bytes beyond the size are never
                                    // read.
                                    byte[] buf = new byte[resourceSizes[k]];
                                    resourceStream.readFully(buf);
                                    resourceStream.close();
                                    resourceStream = null;
                                    for (int b = 0; b < buf.length; b++) {
                                        // Stored resource bytes are offset by 8, and subtracting 8
                                        // with byte wraparound restores them, so a stored 0x03
                                        // becomes 0xFB.
                                        buf[b] -= 8;
                                    }
                                    data = buf;
                                    break;
                                }
                            }
                            // If the name is not in the table, data stays null and createImage
                            // throws; the catch below leaves this frame null and the loop goes on
                            // with the next index.
                            animFrames[i] = Image.createImage(data, 0, data.length);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 1:
                    try {
                        // Music icons are loaded only while absent; releasing screen 1 or 2 clears
                        // them, so they load again on the next visit. A failure here is ignored,
                        // and any icon not yet loaded stays null.
                        if (musicIcon0 == null) {
                            musicIcon0 = Image.createImage("/music0.png");
                            musicIcon1 = Image.createImage("/music1.png");
                            musicIcon2 = Image.createImage("/music2.png");
                            musicIcon3 = Image.createImage("/music3.png");
                        }
                    } catch (Exception e) {
                    }
                    shadowImage = Image.createImage("/cg/title3.png");
                    jsFrame0 = Image.createImage("/js0.png");
                    arrowImage = Image.createImage("/js1.png");
                    buttonBg = Image.createImage("/pt0.png");
                    leftArrowActive = Image.createImage("/pt1.png");
                    hudSheet = Image.createImage("/cg/title0.png");
                    buttonImage2 = Image.createImage("/cdjt.png");
                    // With hasMoreCards the menu gets a sixth entry, the more.png image, so
                    // cdImages holds 6 images instead of 5, and code that indexes it must allow
                    // for either length.
                    if (hasMoreCards) {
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
                    enemies = new Animation[3];
                    bonusCount = 0;
                    loseImage = Image.createImage("/xuQiu.png");
                    failIcon = Image.createImage("/tongGuan.png");
                    guoGuanImage = Image.createImage("/guoGuan.png");
                    failImage = Image.createImage("/fail.png");
                    cdSmallImages = new Image[3];
                    cdSmallImages[0] = Image.createImage("/cd1.png");
                    cdSmallImages[1] = Image.createImage("/cd2.png");
                    cdSmallImages[2] = Image.createImage("/cd5.png");
                    cdkImages = new Image[2];
                    cdkImages[0] = Image.createImage("/cdk0.png");
                    cdkImages[1] = Image.createImage("/cdk1.png");
                    bigMonsterImage = Image.createImage("/res/daGuai.png");
                    blockImage = Image.createImage("/res/dang.png");
                    bagImage = Image.createImage("/res/bz0.png");
                    cloudImage = Image.createImage("/res/zd.png");
                    explosionImage = Image.createImage("/res/shitou1.png");
                    Image.createImage("/res/shitou2.png");
                    backgroundImage = Image.createImage("/tou.png");
                    buttonImage = Image.createImage("/xing.png");
                    axeImage = Image.createImage("/axe.png");
                    axe2Image = Image.createImage("/axe2.png");
                    Image.createImage("/numbers.png");
                    heartImage = Image.createImage("/res/live.png");
                    coinIcon = Image.createImage("/money2.png");
                    hurtImage = Image.createImage("/moneyX.png");
                    deadImage = Image.createImage("/moneyNum.png");
                    digitImage = Image.createImage("/guan.png");
                    player = new Player(32, 32, 13);
                    level = 1;
                    enterLevel();
                    // Coins are cleared after enterLevel, so a game entered through scene 15
                    // starts at zero.
                    board.tileMap.coins = 0;
                    return;
                case 5:
                    enemies = new Animation[3];
                    if (pageIndex == 0) {
                        bonusCount = 1;
                    }
                    cursorImage = Image.createImage("/die.png");
                    failIcon = Image.createImage("/tongGuan.png");
                    guoGuanImage = Image.createImage("/guoGuan.png");
                    failImage = Image.createImage("/fail.png");
                    bulletImage = Image.createImage("/prop1.png");
                    bonusImage = Image.createImage("/prop2.png");
                    bigMonsterImage = Image.createImage("/res/daGuai.png");
                    blockImage = Image.createImage("/res/dang.png");
                    bagImage = Image.createImage("/res/bz0.png");
                    cloudImage = Image.createImage("/res/zd.png");
                    explosionImage = Image.createImage("/res/shitou1.png");
                    Image.createImage("/res/shitou2.png");
                    backgroundImage = Image.createImage("/tou.png");
                    buttonImage = Image.createImage("/xing.png");
                    axeImage = Image.createImage("/axe.png");
                    axe2Image = Image.createImage("/axe2.png");
                    Image.createImage("/numbers.png");
                    heartImage = Image.createImage("/res/live.png");
                    coinIcon = Image.createImage("/money2.png");
                    hurtImage = Image.createImage("/moneyX.png");
                    deadImage = Image.createImage("/moneyNum.png");
                    digitImage = Image.createImage("/guan.png");
                    player = new Player(32, 32, 13);
                    loadLevel();
                    // busy2 decides whether saved values carry over: with choice 0 lives come from
                    // exitCode and coins from lineHeight, otherwise only coins come from
                    // savedEnergy; without busy2 the level starts with zero coins.
                    if (busy2) {
                        if (choice == 0) {
                            player.lives = exitCode;
                            board.tileMap.coins = lineHeight;
                        } else {
                            board.tileMap.coins = savedEnergy;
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
                    cgImages1 = new Image[5];
                    for (int i = 0; i < cgImages1.length; i++) {
                        cgImages1[i] = Image.createImage("/cg/cg1_" + i + ".png");
                    }
                    cgX = new int[5];
                    cgY = new int[5];
                    cameraShake = 0;
                    cgX[0] = 0;
                    cgY[0] = 0;
                    // Centred on a 320-pixel-wide screen: an image 200 wide gets x = 60.
                    cgX[1] = (320 - cgImages1[0].getWidth()) / 2;
                    // Starts fully above the top edge, with its bottom at y = 0.
                    cgY[1] = -cgImages1[0].getHeight();
                    cgX[2] = (320 - cgImages1[1].getWidth()) / 2;
                    // Placed so its bottom edge sits at y = 80.
                    cgY[2] = 80 - cgImages1[1].getHeight();
                    cgStep = 0;
                    cgDelay = 0;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // An exception anywhere above ends this scene's loading early; fields assigned before
            // it keep their new images and later fields keep their previous values.
            System.out.println("图片加载错误");
        }
    }

    // 根据场景释放图片
    private void releaseScene(int screenId) {
        // Dropping references lets the garbage collector reclaim image memory between screens;
        // screen ids without a case here keep their images.
        try {
            switch (screenId) {
                case 0:
                    animFrames = null;
                    break;
                case 1:
                    shadowImage = null;
                    musicIcon0 = null;
                    musicIcon1 = null;
                    musicIcon2 = null;
                    musicIcon3 = null;
                    jsFrame0 = null;
                    arrowImage = null;
                    buttonBg = null;
                    leftArrowActive = null;
                    hudSheet = null;
                    buttonImage2 = null;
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
                    // Scene 15 loads into the same fields, so this case also frees what scene 15
                    // loaded; board and the static Sprite image arrays are dropped as well.
                    enemies = null;
                    cursorImage = null;
                    failIcon = null;
                    guoGuanImage = null;
                    failImage = null;
                    bulletImage = null;
                    bonusImage = null;
                    cdSmallImages = null;
                    cdkImages = null;
                    bigMonsterImage = null;
                    blockImage = null;
                    bagImage = null;
                    cloudImage = null;
                    explosionImage = null;
                    backgroundImage = null;
                    buttonImage = null;
                    axeImage = null;
                    axe2Image = null;
                    heartImage = null;
                    coinIcon = null;
                    hurtImage = null;
                    deadImage = null;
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
                    cgImages1 = null;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            System.out.println("图片释放错误");
        }
    }

    // 切换状态
    private void startTransition(int screenId, int returnScreenId) {
        // Clears the fade and music flags, then stores the target screen in saveSlotCount and the
        // return screen in returnScreen before switching to state 55.
        fading = false;
        bgmPlaying = false;
        saveSlotCount = screenId;
        returnScreen = returnScreenId;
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
                        // Screen 2's menu images are freed before moving to scene 5.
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
                        // Clearing busy2 makes the next load of scene 5 start at zero coins
                        // instead of restoring saved values.
                        busy2 = false;
                    } else {
                        state = 5;
                    }
                }
                break;
            case 68:
                if (comboCount2 == 5) {
                    exitCode = 3;
                    bonusCount = 1;
                    saveProgress();
                    actionCounter = 0;
                    // Coins are read before loadLevel and written back after, so the reload keeps
                    // the count collected so far.
                    int scoreCache = board.tileMap.coins;
                    loadLevel();
                    board.tileMap.coins = scoreCache;
                    state = 5;
                } else {
                    actionCounter = 0;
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
        // Images load on first use; if ok.png fails, doorImage stays null and the next call tries
        // again.
        if (doorImage == null) {
            try {
                doorImage = Image.createImage("/ok.png");
                backImage = Image.createImage("/back.png");
            } catch (Exception e) {
            }
        }
        if (hasLeft) {
            // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the buttons sit in the bottom
            // corners of a 320x240 area.
            g.drawImage(doorImage, 0, 240, 36);
        }
        if (hasRight) {
            g.drawImage(backImage, 320, 240, 40);
        }
    }

    private void loadProgress() {
        RecordStore rs = null;
        try {
            // The store is opened with createIfNecessary false, so a missing store throws and
            // takes the reset path below.
            rs = RecordStore.openRecordStore(recordName, false);
            if (rs == null) {
                throw new Exception();
            }
            if (rs.getNumRecords() != 1) {
                throw new Exception();
            }
            // Progress lives in record 1, the ID RMS assigns to the first record added to a new
            // store; the read order here must match encodeProgress exactly.
            byte[] data = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            introPending = dis.readBoolean();
            pageIndex = dis.readInt();
            highScore = dis.readInt();
            lineHeight = dis.readInt();
            savedEnergy = dis.readInt();
            bonusCount = dis.readInt();
            exitCode = dis.readInt();
            rs.closeRecordStore();
        } catch (Exception e) {
            // Any failure, including a missing store, a record count other than one, or a record
            // too short for all fields, deletes the store and writes defaults, so unreadable
            // progress starts over.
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
            pageIndex = 0;
            highScore = 0;
            lineHeight = 0;
            savedEnergy = 0;
            bonusCount = 1;
            saveProgress();
        }
    }

    private void saveProgress() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordName, true);
            // With no record yet, addRecord creates record 1; with exactly one record, that record
            // is overwritten in place.
            if (rs.getNumRecords() != 1) {
                byte[] data = encodeProgress();
                rs.addRecord(data, 0, data.length);
            } else {
                byte[] data = encodeProgress();
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // When saving fails, the store is still closed and no exception reaches the caller.
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * The layout is one boolean byte followed by six 4-byte ints, 25 bytes in all; changing the
     * order or adding a field makes existing saves unreadable, and loadProgress then resets them.
     */
    private byte[] encodeProgress() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeBoolean(introPending);
        dos.writeInt(pageIndex);
        dos.writeInt(highScore);
        dos.writeInt(lineHeight);
        dos.writeInt(savedEnergy);
        dos.writeInt(bonusCount);
        dos.writeInt(exitCode);
        return baos.toByteArray();
    }

}
