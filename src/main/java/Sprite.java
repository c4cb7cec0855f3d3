/*
 * Loads and animates one game object whose kind, fixed at construction, selects the frame data
 * file, the images and the anchor point. Frame data is read into a per-object SpriteSet. Kinds 1,
 * 3 and 5 share the static enemyImages array and kind 2 shares enemy2Images, each filled by the
 * first constructor that needs it, while other kinds load their own images. Each draw call paints
 * the current frame and then advances two frame counters kept in step: action, frame and tick
 * choose what is drawn, and animState chooses the collision box read through getFrameBox. Most
 * public game-state fields, such as health, stage and the dropped-pickup flags, are not used by
 * this class's own methods.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 动画精灵类
 *
 */
public final class Sprite {

    /**
     * Looks up /res/<name>.png on the classpath; any failure prints a message and returns null, so
     * the array slot being filled is left null.
     */
    private static Image loadImage(String name) {
        Image image = null;
        try {
            image = Image.createImage("/res/" + name + ".png");
        } catch (Exception e) {
            System.out.println("加载" + name + "报错");
        }
        return image;
    }
    /* 精灵图片 */
    private Image[] images;
    /* 动画文件 */
    SpriteSet sheet;
    /* 当前动作,选中帧 */
    int frame, action;
    /* 当前帧已持续的时间 */
    private int tick;
    /* 敎对象类圿 */
    private int kind;

    /* 贴图是否翻转(转向不一样图片一样) */
    boolean flipped;
    /* 碰撞盒子 */
    private short[][] frameBoxes;
    /**
     * Both box tables point at the SpriteSet's plain or mirrored tables, chosen by facing in
     * setFlipped and initFlipped; rows are indexed by the frame id in animState[0].
     */
    private short[][] altFrameBoxes;
    // 动画信息 0 当前帧ID，1 动作，2 帧序号，3 帧计时
    public int[] animState = new int[4];
    // 绘制坐标，动画基准点 左上角
    int posX, posY, anchorX, anchorY;
    /* 敎对象游戏中要使用变釿 */
    // The AI state that the canvas's scripts switch on.
    public int aiState = 0;
    // 标记是否存活 及帧计数器
    public boolean active = true;
    public int delay = 0;
    // 敎对象帧计数器
    public int counter = 0;
    // 敎对象阶段
    public int stage = 0;
    // The facing at the moment of a throw, which sends the shot to that side.
    public boolean throwFlipped = false;
    public int health, maxHealth; // boss 血条容器
    // 是否处于死亡状态
    public boolean dying = false;
    public boolean invincible = false;
    public boolean frozen = false;
    public boolean hurt = false;
    public boolean dead = false;
    // Where a boss's thrown strike is, or on level 16 its offset from originX, originY.
    int strikeX = 0;
    int strikeY = 0;
    /* 筿单AI使用 */
    int originX, originY; // 原点（作为 AI 行为的参考法
    // 是否能移势
    public boolean canMove = true;
    // 是否跳跃
    public boolean jumping = false;
    // The pixels walked since the patrol last turned, and the height a flyer returns to.
    public int patrolDistance = 0, homeY = 0;
    // The shot a cloud dropper lets fall.
    Animation fallingShot;
    // 是否接触地面
    public boolean onGround = false;
    // A cloud dropper may let its shot fall.
    public boolean canDrop = true;
    // 敎对象攻凿计时
    int shootTimer = 0;
    // 标记是否显示特效
    public boolean showEffect = false;
    // 特效坐标
    public int effectX = 0, effectY = 0;
    int mapX, mapY;
    // 武器--子弹
    Animation weapon;
    // 行为阶段
    int phase = 0;
    // 攻击轮次计数
    int cycleCount = 0;
    public boolean paused = false;
    public boolean restoreDropped, heartDropped;
    // Where the dropped restore and heart pickups lie.
    int restoreX, restoreY, heartX, heartY;
    // 特效显示计时
    int effectTimer = 0;

    /**
     * This puts the anchor and aiState back to the values set by the constructor for kinds 0 to 4.
     * It also rebinds the collision tables to the current facing.
     */
    public final void resetStats() {
        // Kinds other than 4 end with aiState 1 and keep their anchors, so kinds 6, 8, 12 and 13,
        // whose constructor set aiState 0 or 12, come back with 1.
        aiState = 1;
        switch (kind) {
            case 0:
                anchorX = 12;
                anchorY = 32;
                break;
            case 1:
                anchorX = 12;
                anchorY = 43;
                break;
            case 2:
                anchorX = 23;
                anchorY = 43;
                break;
            case 3:
                anchorX = 22;
                anchorY = 43;
                break;
            case 4:
                anchorX = 23;
                anchorY = 43;
                // Three shifted left by two gives aiState 12.
                aiState = 3 << 2;
                break;
            default:
                break;
        }
        // initFlipped, not setFlipped, is used below because setFlipped returns early when the
        // facing is unchanged.
        delay = 0;
        active = true;
        // 设置翻转
        initFlipped(flipped);
    }

    /**
     * Arms the hit-spark effect and records x and y in effectX and effectY. draw then shows the
     * spark on the next 11 calls, since effectTimer counts from 1 to 11 and the effect ends once
     * it exceeds 10.
     */
    public final void startEffect(int x, int y) {
        effectTimer = 0;
        showEffect = true;
        effectX = x;
        effectY = y;
    }

    public Sprite(int kind) {
        this.kind = kind;
        // The switch overrides this for kinds 4, 6, 8, 12 and 13. Kinds 8, 9, 11, 12 and 13 set no
        // anchor, so anchorX and anchorY stay 0 for them.
        aiState = 1;
        switch (kind) {
            case 0:
                // 加载动画帧数据
                sheet = new SpriteSet();
                // Kinds 0, 1, 2, 3, 5, 7 and 10 read their frame file with loadVersioned; the
                // other kinds use load.
                sheet.loadVersioned(new DataInputStream(getClass().getResourceAsStream("/res/role.bin2")));
                // 加载图片数据
                images = new Image[1];
                images[0] = loadImage("role");
                // 设置初始基准点
                anchorX = 12;
                anchorY = 32;
                break;
            case 1:
                // 加载动画帧数据
                sheet = new SpriteSet();
                sheet.loadVersioned(new DataInputStream(getClass().getResourceAsStream("/res/enemy.bin2")));
                // 加载图片数据
                if (Sprite.enemyImages == null) {
                    Sprite.enemyImages = new Image[2];
                    Sprite.enemyImages[0] = loadImage("enemy0");
                    Sprite.enemyImages[1] = loadImage("enemy1");
                }
                // 设置初始基准点
                anchorX = 12;
                anchorY = 43;
                break;
            case 2:
                // 加载动画帧数据
                sheet = new SpriteSet();
                sheet.loadVersioned(new DataInputStream(getClass().getResourceAsStream("/res/enemy2.bin2")));
                // Kind 2 likewise shares enemy2Images and leaves images null.
                if (Sprite.enemy2Images == null) {
                    Sprite.enemy2Images = new Image[1];
                    Sprite.enemy2Images[0] = loadImage("enemy2");
                }
                // 设置初始基准点
                anchorX = 23;
                anchorY = 43;
                break;
            case 3:
                // 加载动画帧数据
                sheet = new SpriteSet();
                sheet.loadVersioned(new DataInputStream(getClass().getResourceAsStream("/res/enemy.bin2")));
                if (Sprite.enemyImages == null) {
                    Sprite.enemyImages = new Image[2];
                    Sprite.enemyImages[0] = loadImage("enemy0");
                    Sprite.enemyImages[1] = loadImage("enemy1");
                }
                // 设置初始基准点

                anchorX = 22;
                anchorY = 43;
                break;
            case 4:
                sheet = new SpriteSet();
                sheet.load(new DataInputStream(getClass().getResourceAsStream("/res/boss1.bin2")));
                images = new Image[2];
                images[0] = loadImage("boss1");
                images[1] = loadImage("boss1_xg");
                anchorX = 23;
                anchorY = 43;
                aiState = 3 << 2;
                break;
            case 5:
                // 加载动画帧数据
                sheet = new SpriteSet();
                sheet.loadVersioned(new DataInputStream(getClass().getResourceAsStream("/res/enemy.bin2")));
                // 加载图片数据
                if (Sprite.enemyImages == null) {
                    Sprite.enemyImages = new Image[2];
                    Sprite.enemyImages[0] = loadImage("enemy0");
                    Sprite.enemyImages[1] = loadImage("enemy1");
                }
                // 设置初始基准点
                anchorX = 12;
                anchorY = 43;
                // The shot takes GameCanvas.stoneImage as it is at the moment this sprite is
                // built.
                weapon = new Animation(GameCanvas.stoneImage, 27, 25, 0);
                break;
            case 6:
                sheet = new SpriteSet();
                sheet.load(new DataInputStream(getClass().getResourceAsStream("/res/boss2.bin2")));
                images = new Image[1];
                images[0] = loadImage("boss2_0");
                anchorX = 23;
                anchorY = 43;
                aiState = 0;
                break;
            case 7:
                // 加载动画帧数据
                sheet = new SpriteSet();
                sheet.loadVersioned(new DataInputStream(getClass().getResourceAsStream("/res/boss2_xg.bin2")));
                images = new Image[1];
                images[0] = loadImage("boos2_xg0");
                anchorX = 15;
                anchorY = 30;
                phase = 2;
                break;
            case 8:
                sheet = new SpriteSet();
                sheet.load(new DataInputStream(getClass().getResourceAsStream("/res/boos3_ha.bin2")));
                images = new Image[1];
                images[0] = loadImage("boos3_ha");
                aiState = 3 << 2;
                break;
            case 9:
                sheet = new SpriteSet();
                sheet.load(new DataInputStream(getClass().getResourceAsStream("/res/boos3_shui.bin2")));
                images = new Image[1];
                images[0] = loadImage("shui");
                break;
            case 10:
                // 加载动画帧数据
                sheet = new SpriteSet();
                sheet.loadVersioned(new DataInputStream(getClass().getResourceAsStream("/res/role2.bin2")));
                // 加载图片数据
                images = new Image[1];
                images[0] = loadImage("role2");
                // 设置初始基准点
                anchorX = 12;
                anchorY = 34;
                break;
            case 11:
                // 加载动画帧数据
                sheet = new SpriteSet();
                sheet.load(new DataInputStream(getClass().getResourceAsStream("/res/boss3_yu.bin2")));
                // 加载图片数据
                images = new Image[1];
                images[0] = loadImage("yu");
                break;
            case 12:
                sheet = new SpriteSet();
                sheet.load(new DataInputStream(getClass().getResourceAsStream("/res/boss4.bin2")));
                images = new Image[1];
                images[0] = loadImage("boss4");
                aiState = 0;
                break;
            case 13:
                // 加载动画帧数据
                sheet = new SpriteSet();
                sheet.load(new DataInputStream(getClass().getResourceAsStream("/res/boss_yg.bin2")));
                images = new Image[1];
                images[0] = loadImage("boss4_yg");
                aiState = 0;
                break;
            default:
                break;
        }
        delay = 0;
        active = true;
        // flipped is still false here, so this binds sheet.boxes and altBoxes; without it
        // getFrameBox would index a null table and throw NullPointerException.
        initFlipped(flipped);
    }

    /**
     * Setting the same action again keeps the animation going instead of restarting it.
     * sheet.finished is cleared, and it becomes true again once a loop of the action has finished.
     */
    public final void setAction(int newAction) {
        if (action == newAction) {
            return;
        }
        action = newAction;
        // Both counter sets restart: tick and frame drive drawing, while animState drives the box
        // lookup.
        tick = frame = 0;
        sheet.finished = false;

        animState[1] = newAction;
        animState[2] = 0;
        animState[3] = 0;
        // The actions row holds pairs: an even slot with the frame id, masked to 0-255, and an odd
        // slot with its hold time.
        animState[0] = sheet.actions[animState[1]][animState[2] << 1] & 0xFF;
    }

    /**
     * Always restarts action 0 from its first frame, even when action 0 is already running,
     * whereas setAction returns early for the action already set.
     */
    public final void resetAnimation(int newAction) {
        action = 0;
        tick = frame = 0;
        sheet.finished = false;

        animState[1] = 0;
        animState[2] = 0;
        animState[3] = 0;
        animState[0] = sheet.actions[animState[1]][animState[2] << 1] & 0xFF;
    }

    public final void setAiState(int aiState) {
        this.aiState = aiState;
        delay = 0;
    }

    public final void draw(Graphics g, int posX, int posY) {
        // 更新坐标
        this.posX = posX;
        this.posY = posY;

        // 绘制动画
        if (kind == 2) {
            // The image array depends on kind: kind 2 uses enemy2Images, kinds 1, 3 and 5 use
            // enemyImages, and every other kind uses its own images.
            sheet.draw(g, enemy2Images, posX, posY,
                    sheet.actions[action][frame << 1], flipped, false);
        } else {
            if (kind == 1 || kind == 5 || kind == 3) {
                sheet.draw(g, enemyImages, posX, posY,
                        sheet.actions[action][frame << 1], flipped, false);
            } else {
                sheet.draw(g, images, posX, posY, sheet.actions[action][frame << 1], flipped, false);
            }
        }
        g.setClip(0, 0, 320, 240);
        g.setColor(255, 0, 0);
        // 绘制出场特效
        if (showEffect) {
            g.setClip(0, 0, 320, 240); // 设置绘图裁剪区敎
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the spark's top-left corner sits at
            // posX - anchorX, posY - anchorY, not at effectX, effectY.
            g.drawImage(GameCanvas.hitSparkImage, posX - anchorX, posY - anchorY, 20); // 绘制特效
            effectTimer++;
            if (effectTimer > 10) {
                effectTimer = 0;
                showEffect = false;
            }
        }

        /* 动画帧脚本 */
        if (animState[3] < sheet.actions[animState[1]][(animState[2] << 1) + 1]) {
            // A frame whose hold time is h stays for h + 1 draws. With h = 2, animState[3] goes
            // from 0 to 1 and from 1 to 2. On the third draw it is no longer below 2, so the frame
            // index advances and the counter returns to 0.
            animState[3]++;
        } else {
            animState[3] = 0;
            animState[2]++;
            // Wrapping past the action's last frame sets sheet.finished, which stays true until
            // setAction or resetAnimation clears it.
            if (animState[2] >= sheet.actionLengths[animState[1]]) {
                animState[2] = 0;
                sheet.finished = true;
            }
            // The frame id is recomputed after every advance, so getFrameBox reads the box of the
            // frame now current.
            animState[0] = sheet.actions[animState[1]][animState[2] << 1] & 0xFF;
        }

        // The drawing counters repeat the same rule on action, frame and tick. They stay in step
        // with animState because setAction and resetAnimation reset both sets together.
        if (tick < sheet.actions[action][(frame << 1) + 1]) {
            tick++;
        } else {
            tick = 0;
            frame++;
            if (frame >= sheet.actionLengths[action]) {
                frame = 0;
                sheet.finished = true;
            }
        }
    }

    /**
     * Returns value i of the current frame's box from the table chosen by facing.
     */
    public final int getFrameBox(int i) {
        return frameBoxes[animState[0]][i];
    }

    public final int getAltFrameBox(int i) {
        return altFrameBoxes[animState[0]][i];
    }

    /**
     * Switching facing swaps both box tables to the mirrored or plain sets. A call with the
     * current facing does nothing, which is why construction and resetStats use initFlipped
     * instead.
     */
    public final void setFlipped(boolean flipped) {
        if (flipped == this.flipped) {
            return;
        }

        this.flipped = flipped;
        if (this.flipped) {
            frameBoxes = sheet.mirroredBoxes;
            altFrameBoxes = sheet.mirroredAltBoxes;
        } else {
            frameBoxes = sheet.boxes;
            altFrameBoxes = sheet.altBoxes;
        }
    }

    public final void initFlipped(boolean flipped) {
        this.flipped = flipped;
        if (this.flipped) {
            frameBoxes = sheet.mirroredBoxes;
            altFrameBoxes = sheet.mirroredAltBoxes;
        } else {
            frameBoxes = sheet.boxes;
            altFrameBoxes = sheet.altBoxes;
        }
    }
    /**
     * 资源区 精灵对象共用同一组怪物图片
     */
    public static Image[] enemyImages;
    /**
     * Filled by the first kind 2 constructor and shared by all kind 2 sprites after it.
     */
    public static Image[] enemy2Images;

}
