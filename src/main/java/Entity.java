/**
 * The body every moving thing and the tile map share: a rectangle that is placed, moved and
 * tested against the map.
 */
public class Entity {
    /** How far a body is pushed back when it walks into a wall. */
    static int stepSize = 4;

    /**
     * Every body starts at 0, 0 with size 0 until its constructor sets it.
     */
    Rect bounds = new Rect();
    /**
     * The frames a monster has spent in its current action: the monster AI counts it each frame,
     * and reads and resets it.
     */
    int actionTicks;

    public final int getX() {
        return bounds.x;
    }

    public final int getY() {
        return bounds.y;
    }

    public final int getWidth() {
        return bounds.width;
    }

    public final int getHeight() {
        return bounds.height;
    }

    /**
     * Moves from the current place; setPosition sets the place outright.
     */
    public final void move(int dx, int dy) {
        bounds.x += dx;
        bounds.y += dy;
    }

    public final void setPosition(int x, int y) {
        bounds.x = x;
        bounds.y = y;
    }
}
