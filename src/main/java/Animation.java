import javax.microedition.lcdui.Image;

/**
 * A thrown or falling shot: the hero's axes, the boss axe, an enemy's weapon and the cloud. It is
 * available while it is not in flight; spawn starts a flight and deactivate ends it.
 */
public final class Animation extends FrameSprite {
    boolean available = true;
    /** The flight goes towards smaller x. */
    boolean mirrored;
    /** Rising frames taken so far, and the speeds of the arc. */
    int riseSteps;
    int speedX;
    int speedY;

    /** The last argument is the frame the shot starts on. */
    public Animation(Image sheet, int frameWidth, int frameHeight, int frame) {
        super(sheet, frameWidth, frameHeight);
        setFrame(frame);
    }

    /**
     * Starts a flight from x, y: the shot is taken until deactivate, the rise count is cleared,
     * and the arc speeds are set to 8 across and 3 up or down.
     */
    public void spawn(int x, int y) {
        setPosition(x, y);
        available = false;
        riseSteps = 0;
        speedX = 8;
        speedY = 3;
    }

    /** Turns the shot on to the next frame of its strip. */
    public void update() {
        // Wraps to frame 0 after the last one. On a strip 96 wide with frames 24 wide, frame 3
        // goes to 0.
        setFrame((getFrame() + 1) % getFrameCount());
    }

    public void deactivate() {
        available = true;
    }

    public void reset() {
        deactivate();
    }

    public int getBottom() {
        // One past the last row: y 100 and height 16 give 116.
        return bounds.y + bounds.height;
    }

    /** True when the shot overlaps the w x h box at the enemy's position moved by dx, dy. */
    public boolean hitsEnemy(Enemy enemy, int dx, int dy, int w, int h) {
        return hits(enemy, dx, dy, w, h);
    }

    public boolean hitsPickup(Pickup pickup, int dx, int dy, int w, int h) {
        return hits(pickup, dx, dy, w, h);
    }

    private boolean hits(Entity target, int dx, int dy, int w, int h) {
        // The shot's own body is tested against the target's place moved by dx, dy, with the given
        // size and not the target's own.
        return bounds.intersects(target.getX() + dx, target.getY() + dy, w, h);
    }
}
