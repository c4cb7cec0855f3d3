/*
 * Holds a grid of tile ids and a parallel grid of flag values for a map of 16-pixel tiles whose
 * top-left corner is bounds.x, bounds.y. Collision queries turn a pixel box into the small range
 * of tile columns and rows beneath it. They report whether any tile carrying the requested flag
 * overlaps the box. draw paints only the tiles inside the current clip. In its coin mode it also
 * collects coins that a fixed 20 by 32 player box overlaps, counting them in coins and clearing
 * their tiles.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap extends Entity {

    private int[][] tiles;
    private int[][] flags;
    private int tileWidth;
    private int tileHeight;
    private int cols;
    private int rows;
    private Image tileset;
    private Image coinImage;
    private int tilesPerRow;
    public int coins = 0;
    public boolean pickedUp = false;
    private Vector objects;

    public TileMap(int cols, int rows, Image tileset, int tileWidth,
            int tileHeight) {

        // The tileWidth/tileHeight arguments are not read: the real tile size is fixed at 16
        // below.
        this.cols = cols;
        this.rows = rows;
        tiles = new int[cols][rows];
        flags = new int[cols][rows];

        this.tileset = tileset;
        // At 16 pixels per cell, a 256-pixel-wide tileset gives 16, putting tile index 20 in row
        // 1, column 4.
        tilesPerRow = tileset.getWidth() / 16;

        for (int x = cols - 1; x >= 0; x--) {
            for (int y = rows - 1; y >= 0; y--) {
                tiles[x][y] = 0;
            }
        }

        this.tileWidth = 16;
        this.tileHeight = 16;

        bounds.width = cols * this.tileWidth;
        bounds.height = rows * this.tileHeight;

        objects = new Vector();

        try {
            coinImage = Image.createImage("/money.png");
        } catch (Exception exception) {
        }
    }

    /**
     * Ids are 1-based: 0 is empty, n shows tileset cell n - 1, and a negative id -k is drawn as
     * the Integer at index k - 1 of objects.
     */
    public final void setTile(int x, int y, int id) {
        tiles[x][y] = id;
    }

    public final void setFlag(int tileX, int tileY, int flag) {
        flags[tileX][tileY] = flag;
    }

    /**
     * Coordinates past the right or bottom edge read as flag 1; negative ones are not caught and
     * must not be passed.
     */
    public final int getFlag(int tileX, int tileY) {
        if (tileX < flags.length && tileY < flags[0].length) {
            return flags[tileX][tileY];
        } else {
            return 1;
        }
    }

    public final boolean hitsTile(Entity sprite, int flag) {

        // The start tile is the offset divided by 16, clamped at 0; the end adds the width in
        // tiles plus one, clamped at cols - 1. A box at map x 40 that is 20 wide scans columns 2
        // to 4. A box wholly past the right or bottom edge scans nothing and returns false.
        int tilePosX = Math.max(0, (sprite.bounds.x - bounds.x) / tileWidth);
        int tilePosY = Math.max(0, (sprite.bounds.y - bounds.y) / tileHeight);

        int w2 = tilePosX + sprite.bounds.width / tileWidth + 1;
        int maxTilePosX = Math.min(w2, cols - 1);
        int h2 = tilePosY + sprite.bounds.height / tileHeight + 1;
        int maxTilePosY = Math.min(h2, rows - 1);

        int realTileX1 = bounds.x + tilePosX * tileWidth;

        for (int x = tilePosX; x <= maxTilePosX; x++) {

            int realTileY1 = bounds.y + tilePosY * tileHeight;

            for (int y = tilePosY; y <= maxTilePosY; y++) {

                if (flags[x][y] == flag) {
                    if (sprite.bounds.intersects(realTileX1, realTileY1, tileWidth,
                            tileHeight)) {
                        return true;
                    }
                }

                realTileY1 += tileHeight;
            }
            realTileX1 += tileWidth;
        }

        return false;
    }

    /**
     * Runs the hitsTile scan for a probe box of the given size, placed at the sprite's corner
     * shifted by dx, dy, so a shifted position is tested without moving the sprite.
     */
    public final boolean hitsTileAt(Entity sprite, int flag, int dx, int dy, int width,
            int height) {

        int tilePosX = Math.max(0, (sprite.bounds.x + dx - bounds.x) / tileWidth);
        int tilePosY = Math.max(0, (sprite.bounds.y + dy - bounds.y) / tileHeight);

        int w2 = tilePosX + width / tileWidth + 1;
        int maxTilePosX = Math.min(w2, cols - 1);
        int h2 = tilePosY + height / tileHeight + 1;
        int maxTilePosY = Math.min(h2, rows - 1);

        int realTileX1 = bounds.x + tilePosX * tileWidth;

        for (int x = tilePosX; x <= maxTilePosX; x++) {

            int realTileY1 = bounds.y + tilePosY * tileHeight;

            for (int y = tilePosY; y <= maxTilePosY; y++) {

                if (flags[x][y] == flag) {
                    // Inclusive comparisons: a probe that only touches a flagged tile's edge
                    // counts as a hit.
                    if (sprite.bounds.x + dx <= realTileX1 + tileWidth
                            && sprite.bounds.x + dx + width >= realTileX1
                            && sprite.bounds.y + dy <= realTileY1 + tileHeight
                            && sprite.bounds.y + dy + height >= realTileY1) {
                        return true;
                    }
                }

                realTileY1 += tileHeight;
            }
            realTileX1 += tileWidth;
        }

        return false;
    }

    public final void draw(Graphics g, boolean showCoinImage, int spriteX, int spriteY,
            int coinTile, boolean drawCoins) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        if (!bounds.intersects(clipX, clipY, clipWidth, clipHeight)) {
            return;
        }

        int tilePosX = Math.max(0, (clipX - bounds.x) / tileWidth);
        int tilePosY = Math.max(0, (clipY - bounds.y) / tileHeight);

        int maxTilePosX = Math.min(tilePosX + clipWidth / tileWidth + 1,
                cols - 1);
        int maxTilePosY = Math.min(tilePosY + clipHeight / tileHeight + 1,
                rows - 1);
        for (int x = tilePosX; x <= maxTilePosX; x++) {
            for (int y = tilePosY; y <= maxTilePosY; y++) {
                int tile = tiles[x][y];
                if (tile != 0) {
                    if (tile < 0) {
                        tile = ((Integer) objects.elementAt(-tile - 1)).intValue();
                    }
                    // Clipping to one cell and drawing the whole tileset shifted back by the
                    // cell's source offset shows only that cell; anchor 20 is TOP | LEFT.
                    g.setClip(bounds.x + x * tileWidth, bounds.y + y * tileHeight,
                            tileWidth, tileHeight);

                    // Makes the id 0-based, which is also the value coinTile is compared with. Id
                    // 5 with 16 tiles per row gives source x 64, y 0.
                    tile--;

                    int rectX = tile % tilesPerRow * tileWidth;
                    int rectY = tile / tilesPerRow * tileHeight;
                    // With drawCoins false, every tile but coins is painted. With drawCoins true,
                    // coins come from coinImage when showCoinImage is set, and everything else
                    // comes from the tileset.
                    if (!drawCoins) {
                        if (tile != coinTile) {
                            g.drawImage(tileset, bounds.x + x * tileWidth - rectX,
                                    bounds.y + y * tileHeight - rectY, 20);
                        }

                    } else if ((tile == coinTile) && showCoinImage) {
                        int coinX = bounds.x + x * tileWidth;
                        int coinY = bounds.y + y * tileHeight;
                        g.drawImage(coinImage, coinX, coinY, 20);

                        // A fixed 20 by 32 player box is tested with strict comparisons, so only
                        // touching the 16 by 16 coin's edge does not collect it.
                        if (spriteX < coinX + 16 && spriteX + 20 > coinX
                                && spriteY + 32 > coinY
                                && spriteY < coinY + 16) {
                            pickedUp = true;
                            coins++;
                            // The coin is still drawn this frame; clearing the tile stops it from
                            // being drawn or counted again.
                            tiles[x][y] = 0;
                        }
                    } else {
                        g.drawImage(tileset, bounds.x + x * tileWidth - rectX,
                                bounds.y + y * tileHeight - rectY, 20);
                    }
                }
            }
        }
        // The per-cell clips leave the clip on the last cell, so the caller's clip is restored.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
