/**
 * Where a monster or a trap of a level starts, in pixels, and its type.
 */
public final class SpawnPoint {
    int x;
    int y;
    int type;

    /**
     * The values are kept as given; nothing checks the type or the range.
     */
    public SpawnPoint(int x, int y, int type) {
        this.x = x;
        this.y = y;
        this.type = type;
    }
}
