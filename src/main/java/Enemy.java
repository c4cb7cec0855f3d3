/**
 * A monster's body: types 20 (walker), 21 (thrower), 22 (flyer) and 23 (cloud dropper). Its sprite
 * is drawn and driven by the canvas.
 */
public final class Enemy extends Entity {
    int type;
    /** A plain axe takes 1, a charged axe 2. */
    int health = 2;
    boolean dead;
    /** On screen and alive; the canvas sets it each frame. */
    boolean active;
    /** The flash after a hit, and its frame count. */
    boolean hitFlash;
    int flashTimer;

    /**
     * The body is sized before it is placed. The type is kept as given and is not checked against
     * 20 to 23.
     */
    public Enemy(int width, int height, int x, int y, int type) {
        bounds.width = width;
        bounds.height = height;
        setPosition(x, y);
        this.type = type;
    }

    public void kill() {
        dead = true;
    }
}
