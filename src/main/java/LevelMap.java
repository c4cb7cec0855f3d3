/*
 * Builds and draws one level of a tile-based scrolling view. loadLevel maps an overall level
 * number to a world (1 to 4) and a map file, loads that world's images, and copies the map bytes
 * into a TileMap with a tile ID and a collision flag for each cell. It then fills the monster and
 * trap lists with SpawnPoint objects placed relative to the map's top edge. The constructor
 * converts the built-in spawn tables from tile units to pixels once, so every later loadLevel
 * reads pixels. render paints the backdrop layers, the tile map and, in world 3, water and foam,
 * while hitsTile and checkCollision pass queries to the TileMap; all of them need a prior
 * successful loadLevel.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The scroll offsets, far-backdrop and water positions, levelHeight, tileMap and the spawn lists
 * have package access, so other classes in the package can read or move them between render calls.
 */
public final class LevelMap {
    /**
     * Tile sheet handed to TileMap; it is loaded only while this field is still null.
     */
    private Image levelImage;
    /**
     * Near backdrop, drawn three times side by side by render; loadLevel copies its width into
     * bgTileWidth.
     */
    Image backgroundImage;
    /**
     * Second backdrop, loaded for worlds 2 to 4; world 1 never loads it, and render skips it while
     * it is null.
     */
    private Image farBackgroundImage;
    /**
     * Water and foam frames, four of each, loaded together for world 3 and picked by waterFrame %
     * 4.
     */
    private Image[] waterImages;
    private Image[] foamImages;

    TileMap tileMap;
    /**
     * Stream over the current .MAP resource; its first two bytes give the width and height in
     * tiles, followed by the cell bytes.
     */
    private InputStream mapStream = null;
    /**
     * Row-major tile IDs, mapWidth * mapHeight bytes; as Java bytes, raw values above 127 read as
     * negative.
     */
    private byte[] mapData;
    private int mapWidth;
    private int mapHeight;
    /**
     * Copied from tileMap.getHeight() as the last step of a successful loadLevel.
     */
    int levelHeight;
    /**
     * Position of the first far-backdrop copy. render spaces the copies by fixed steps (214, 256
     * or 236) matching the negative starting farBgX values set in loadLevel.
     */
    int farBgX;
    int farBgY;
    int farBgWidth;

    /**
     * 1 to 4 for levels 1 to 16, since each world holds four levels; it selects the images, tile
     * rules, fill colour and coin tile. It is 0 until loadLevel runs.
     */
    private int worldIndex;
    /**
     * 0 to 3 within the world; used only to build the map file name.
     */
    private int levelIndex;
    /**
     * Placement of the world-3 water strip; the foam strip is drawn at foamY + 24 and shares
     * waterX.
     */
    int waterX = 0;
    int waterY = 0;
    int foamY = 0;

    /**
     * Both lists are cleared and refilled by each loadLevel that gets past the table lookups,
     * holding SpawnPoint objects in table order.
     */
    Vector traps;
    Vector monsters;

    /**
     * Trap spawns indexed by level - 1; of its 18 rows, only row 15 (level 16) holds an entry.
     */
    private int[][] trapData;
    private int tileWidth;
    private int tileHeight;
    /**
     * Monster spawns indexed by level - 1, 16 rows, each a run of triples; scaled to pixels in
     * place by the constructor.
     */
    private int[][] monsterData;
    /**
     * Tile IDs that get flag 0. The row depends on the world: world 1 uses row 3, world 2 row 1,
     * world 3 row 2 and world 4 row 0.
     */
    private int[][] emptyTileSets;
    /**
     * Only row 3 holds IDs; it is checked for world 1 alone and gives flag 4.
     */
    private int[][] platformTileSets;
    /**
     * Top-left of the first near-backdrop copy; loadLevel resets it for each world.
     */
    int scrollX;
    int scrollY;

    /**
     * Step between the three near-backdrop copies, equal to the backdrop image width.
     */
    int bgTileWidth;
    /**
     * Counts water animation steps; it is only ever used modulo 4.
     */
    private int waterFrame;
    /**
     * Counts world-3 render calls, so that the water advances on every third one.
     */
    private int frameCounter;
    /**
     * One tile ID per world, passed to tileMap.draw: world 1 gets 55, world 2 gets 47, world 3
     * gets 23 and world 4 gets 48.
     */
    private int[] coinTileIds;
    /**
     * Static, so every LevelMap shares it; render cycles it through 0 to 5.
     */
    private static int frameTick;

    /**
     * Linear scan that returns false for an empty array. Callers pass a map byte widened to int,
     * so a negative byte never matches, since every table entry is non-negative.
     */
    private static boolean contains(int value, int[] dataArray) {
        for (int i = 0; i < dataArray.length; i++) {
            if (value == dataArray[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the spawn and tile tables and scales spawn positions to pixels. The scaling happens
     * only here, so the tables stay in pixels for the life of the instance.
     */
    public LevelMap() {
        this.traps = new Vector<Object>();
        this.monsters = new Vector<Object>();
        this.trapData = new int[][]{
            new int[0], new int[0], new int[0],
            new int[0], new int[0], new int[0],
            new int[0], new int[0], new int[0],
            new int[0], new int[0], new int[0],
            new int[0], new int[0], new int[0],
            {145, 331, 0}, new int[0], new int[0]
        };
        // Cells are 16 by 16 pixels; the same values scale the spawn tables and size the TileMap.
        this.tileWidth = 16;
        this.tileHeight = 16;
        this.monsterData = new int[][]{
            {12, 18, 20, 19, 17, 20, 24, 15, 20, 31, 16, 21, 46, 17, 20, 57, 13, 21, 68, 15, 20, 74, 12, 20, 82, 15, 21, 93, 7, 21, 105, 9, 20, 112, 6, 21, 120, 18, 20, 127, 15, 21, 135, 19, 20, 143, 19, 21, 13, 10, 22, 30, 10, 23, 50, 10, 22, 77, 6, 23, 121, 9, 22, 131, 9, 23},
            {12, 19, 20, 19, 11, 20, 26, 17, 21, 29, 17, 20, 27, 9, 20, 37, 16, 20, 49, 10, 21, 56, 17, 20, 57, 10, 20, 66, 13, 20, 77, 14, 20, 90, 13, 20, 99, 13, 20, 109, 13, 21, 121, 17, 20, 128, 16, 20, 137, 19, 21, 143, 19, 21, 10, 14, 22, 37, 8, 23, 50, 5, 22, 73, 7, 23, 90, 8, 22, 105, 8, 23, 130, 9, 22},
            {14, 19, 20, 22, 16, 21, 29, 13, 21, 36, 16, 20, 42, 14, 20, 54, 14, 20, 60, 11, 21, 56, 20, 20, 70, 18, 21, 75, 18, 20, 81, 10, 20, 97, 8, 20, 103, 11, 21, 101, 18, 20, 111, 18, 20, 126, 18, 21, 146, 18, 20, 134, 11, 21, 127, 14, 20, 18, 11, 22, 37, 9, 23, 70, 9, 22, 111, 6, 23, 126, 8, 22},
            {14, 17, 21, 22, 17, 20, 32, 17, 20, 41, 17, 21, 50, 14, 20, 63, 10, 21, 65, 15, 20, 74, 15, 20, 83, 13, 21, 91, 16, 20, 101, 14, 20, 110, 12, 21, 119, 18, 20, 124, 18, 21, 13, 12, 22, 26, 11, 23, 40, 10, 22, 75, 7, 22, 105, 7, 23},
            {10, 16, 20, 14, 9, 20, 9, 5, 22, 21, 15, 20, 25, 7, 23, 30, 17, 21, 36, 14, 20, 33, 8, 22, 44, 6, 23, 44, 11, 20, 54, 18, 20, 61, 15, 21, 54, 10, 20, 60, 6, 23, 66, 15, 20, 76, 14, 20, 75, 8, 22, 82, 10, 21, 91, 6, 20, 96, 14, 21, 98, 19, 22, 110, 7, 23, 111, 14, 20, 117, 14, 21, 129, 10, 22, 142, 9, 23, 135, 14, 20, 145, 17, 21, 128, 18, 21},
            {17, 16, 20, 25, 13, 20, 31, 17, 20, 24, 13, 21, 40, 13, 21, 41, 19, 20, 49, 9, 20, 52, 15, 21, 70, 11, 20, 80, 14, 21, 88, 6, 20, 92, 18, 20, 94, 18, 21, 103, 15, 20, 114, 11, 21, 126, 16, 21, 138, 16, 20, 144, 16, 20, 8, 9, 23, 23, 9, 22, 38, 8, 22, 62, 7, 23, 75, 7, 22, 93, 4, 22, 108, 7, 23, 124, 9, 22},
            {9, 15, 20, 15, 12, 21, 19, 12, 20, 30, 16, 20, 36, 13, 21, 43, 9, 20, 52, 13, 20, 60, 12, 20, 68, 9, 21, 76, 9, 20, 92, 15, 20, 100, 13, 20, 103, 13, 21, 99, 8, 20, 106, 5, 21, 123, 13, 20, 122, 7, 21, 133, 17, 21, 143, 17, 20, 8, 8, 23, 19, 8, 22, 31, 6, 23, 53, 6, 22, 71, 4, 22, 89, 6, 23, 112, 4, 22, 139, 7, 23},
            {11, 17, 20, 22, 16, 21, 14, 8, 22, 31, 5, 23, 28, 14, 21, 37, 12, 20, 47, 10, 20, 55, 13, 20, 62, 9, 21, 69, 12, 20, 68, 19, 21, 76, 19, 20, 77, 10, 20, 68, 5, 23, 84, 12, 20, 91, 9, 22, 98, 17, 21, 108, 15, 20, 116, 14, 21, 127, 16, 21},
            {10, 17, 20, 18, 13, 20, 25, 10, 21, 16, 8, 22, 26, 17, 20, 30, 17, 21, 40, 9, 20, 43, 5, 23, 53, 7, 22, 51, 12, 21, 63, 12, 20, 78, 7, 22, 70, 12, 21, 85, 17, 20, 91, 10, 22, 114, 7, 23, 110, 12, 21, 116, 12, 20, 122, 12, 20, 133, 10, 20, 139, 7, 21, 133, 5, 22},
            {13, 14, 20, 10, 9, 23, 19, 16, 21, 28, 18, 20, 22, 11, 22, 35, 13, 20, 43, 11, 23, 45, 18, 20, 51, 18, 21, 58, 18, 20, 64, 11, 22, 74, 10, 20, 82, 10, 21, 89, 15, 20, 93, 10, 22, 99, 17, 20, 108, 14, 21, 117, 9, 23, 122, 18, 21, 131, 10, 22, 132, 15, 20, 144, 18, 21},
            {9, 17, 21, 13, 11, 22, 18, 18, 20, 18, 10, 23, 27, 14, 20, 40, 16, 21, 45, 10, 22, 48, 16, 20, 54, 12, 20, 55, 18, 21, 69, 11, 23, 67, 18, 20, 74, 14, 21, 77, 8, 22, 88, 16, 21, 93, 8, 22, 97, 10, 23, 102, 18, 21, 112, 13, 20, 115, 8, 23, 123, 17, 20, 137, 10, 22, 144, 17, 20},
            {10, 17, 20, 13, 10, 22, 17, 13, 20, 29, 12, 20, 25, 8, 22, 39, 8, 20, 38, 17, 21, 45, 14, 20, 50, 9, 23, 59, 11, 22, 61, 18, 21, 73, 10, 22, 76, 17, 20, 82, 13, 21, 89, 13, 20, 94, 9, 23, 97, 17, 20, 105, 17, 21},
            {25, 19, 21, 45, 19, 21, 62, 16, 21, 93, 14, 21, 25, 9, 23, 147, 18, 21, 141, 18, 21, 29, 7, 22, 56, 9, 23, 92, 8, 23, 105, 6, 22, 134, 4, 23, 10, 19, 21, 17, 19, 20, 28, 19, 20, 35, 15, 20, 35, 9, 20, 42, 19, 20, 46, 19, 20, 53, 19, 20, 60, 16, 20, 69, 13, 20, 71, 19, 20, 82, 14, 20, 92, 14, 20, 104, 12, 20, 112, 9, 20, 114, 16, 20, 120, 7, 20, 126, 18, 20, 138, 11, 20, 141, 18, 20},
            {5, 19, 20, 19, 13, 20, 26, 13, 20, 12, 10, 22, 38, 15, 20, 38, 10, 23, 50, 44, 22, 62, 7, 20, 70, 4, 20, 69, 11, 20, 72, 2, 20, 86, 19, 20, 94, 11, 23, 106, 15, 20, 120, 15, 20, 111, 11, 22, 129, 15, 20, 139, 10, 23, 145, 10, 22, 146, 15, 20},
            {11, 15, 20, 21, 11, 20, 22, 7, 22, 28, 11, 20, 36, 8, 20, 40, 19, 20, 42, 6, 23, 54, 10, 23, 48, 16, 20, 56, 19, 20, 62, 16, 20, 70, 13, 20, 71, 19, 20, 83, 14, 20, 80, 9, 22, 87, 10, 23, 93, 14, 20, 105, 7, 22, 108, 12, 20, 116, 16, 20, 131, 11, 20, 139, 9, 20, 137, 18, 20, 131, 18, 20},
            {14, 15, 20, 19, 11, 20, 28, 15, 20, 43, 17, 20, 51, 15, 20, 59, 13, 20, 66, 13, 20, 76, 13, 20, 84, 17, 20, 90, 13, 20, 94, 8, 20, 110, 13, 20, 119, 15, 20, 9, 9, 22, 17, 7, 23},
        };
        this.emptyTileSets = new int[][]{
            {0, 1, 3, 4, 5, 6, 8, 11, 12, 13, 14, 17, 19, 20, 21, 22, 24, 26, 30, 31, 38, 39, 49},
            {0, 43, 44, 45, 46, 2, 3, 4, 5, 6, 30, 25, 1, 48},
            {0, 2, 4, 3, 13, 1, 15, 16, 20, 21, 22, 23, 24},
            {0, 3, 4, 18, 17, 3, 4, 5, 14, 8, 15, 56, 46, 47, 48, 55}
        };
        this.platformTileSets = new int[][]{
            new int[0], new int[0], new int[0],
            {51, 52, 53, 54}
        };
        this.waterFrame = 0;
        this.frameCounter = 0;
        this.coinTileIds = new int[]{55, 47, 23, 48};
        // spawn data is stored as (column, row, type) triples; convert columns and rows to pixels
        for (int i = 0; i < this.monsterData.length; i++) {
            for (int j = 0; j < this.monsterData[i].length; j++) {
                // With 16-pixel tiles, the first triple of monsterData[0], (12, 18, 20), becomes
                // (192, 288, 20); the third value of each triple is left as is.
                if (j % 3 == 0) {
                    this.monsterData[i][j] *= this.tileWidth;
                    continue;
                }
                if (j % 3 != 1) continue;
                this.monsterData[i][j] *= this.tileHeight;
            }
        }
        // only the column of each trap entry is scaled
        for (int i = 0; i < this.trapData.length; i++) {
            for (int j = 0; j < this.trapData[i].length; j++) {
                if (j % 3 != 0) continue;
                // The single trap entry (145, 331, 0) becomes (2320, 331, 0).
                this.trapData[i][j] *= this.tileWidth;
            }
        }
    }

    /**
     * Expects level 1 or higher. Any exception is caught and printed as a fixed message, and the
     * fields already assigned before the failure keep their new values.
     */
    public final void loadLevel(int level) {
        // Example: level 6 gives worldIndex 1 + 5 / 4 = 2 and levelIndex 5 % 4 = 1, so the map
        // read is /map/2_1.MAP.
        this.worldIndex = 1 + (level - 1) / 4;
        this.levelIndex = (level - 1) % 4;
        try {
            // getResourceAsStream returns null when the file is absent; the first read below then
            // throws a NullPointerException, which the catch handles.
            this.mapStream = this.getClass().getResourceAsStream(new StringBuffer().append("/map/").append(this.worldIndex).append("_").append(this.levelIndex).append(".MAP").toString());
            // Each world loads only the images whose fields are still null, then resets its scroll
            // offsets and reads the image widths, which must come after the loads.
            switch (this.worldIndex) {
                case 1: {
                    if (this.levelImage == null) {
                        this.levelImage = ImageLoader.load("/map/1guan.png");
                    }
                    if (this.backgroundImage == null) {
                        this.backgroundImage = ImageLoader.load("/map/1_bg0.png");
                    }
                    // World 1 has no far backdrop and leaves farBgX and farBgY at whatever they
                    // held before.
                    this.scrollY = -120;
                    this.scrollX = 0;
                    this.bgTileWidth = this.backgroundImage.getWidth();
                    break;
                }
                case 2: {
                    if (this.levelImage == null) {
                        this.levelImage = ImageLoader.load("/map/2guan.png");
                    }
                    if (this.backgroundImage == null) {
                        this.backgroundImage = ImageLoader.load("/map/2_bg0.png");
                    }
                    if (this.farBackgroundImage == null) {
                        this.farBackgroundImage = ImageLoader.load("/map/2_bg1.png");
                    }
                    this.scrollY = -120;
                    this.farBgY = 20;
                    this.scrollX = 0;
                    this.farBgX = -214;
                    this.bgTileWidth = this.backgroundImage.getWidth();
                    this.farBgWidth = this.farBackgroundImage.getWidth();
                    break;
                }
                case 3: {
                    if (this.levelImage == null) {
                        this.levelImage = ImageLoader.load("/map/3guan.png");
                    }
                    if (this.backgroundImage == null) {
                        this.backgroundImage = ImageLoader.load("/map/3_bg0.png");
                    }
                    if (this.farBackgroundImage == null) {
                        this.farBackgroundImage = ImageLoader.load("/map/3_bg1.png");
                    }
                    // The eight water and foam frames are loaded as a set, guarded by waterImages
                    // alone.
                    if (this.waterImages == null) {
                        this.waterImages = new Image[4];
                        this.foamImages = new Image[4];
                        for (int i = 0; i < 4; ++i) {
                            this.waterImages[i] = ImageLoader.load(new StringBuffer().append("/map/q3_water").append(i).append(".png").toString());
                            this.foamImages[i] = ImageLoader.load(new StringBuffer().append("/map/3_b").append(i).append(".png").toString());
                        }
                    }
                    this.scrollY = -96;
                    this.scrollX = 0;
                    this.farBgX = -256;
                    this.waterX = 0;
                    // With these values the water strip starts at y 139 and the foam strip is
                    // drawn at y 180.
                    this.foamY = 156;
                    this.waterY = 139;
                    this.bgTileWidth = this.backgroundImage.getWidth();
                    this.farBgWidth = this.farBackgroundImage.getWidth();
                    this.farBgY = 20;
                    break;
                }
                case 4: {
                    if (this.levelImage == null) {
                        this.levelImage = ImageLoader.load("/map/4guan.png");
                    }
                    if (this.backgroundImage == null) {
                        this.backgroundImage = ImageLoader.load("/map/bg0.png");
                    }
                    if (this.farBackgroundImage == null) {
                        this.farBackgroundImage = ImageLoader.load("/map/bg1.png");
                    }
                    this.scrollX = 0;
                    this.farBgX = -236;
                    this.scrollY = -90;
                    this.farBgY = 20;
                    this.bgTileWidth = this.backgroundImage.getWidth();
                    this.farBgWidth = this.farBackgroundImage.getWidth();
                }
            }
            // read returns one unsigned byte each, so a map is at most 255 by 255 tiles. A missing
            // header byte reads as -1, and the allocation or readFully below then throws into the
            // catch.
            this.mapWidth = this.mapStream.read();
            this.mapHeight = this.mapStream.read();
            this.mapData = new byte[this.mapWidth * this.mapHeight];
            // readFully fills the whole array or throws EOFException if the file is shorter.
            new DataInputStream(this.mapStream).readFully(this.mapData);
            this.mapStream.close();
            this.tileMap = new TileMap(this.mapWidth, this.mapHeight, this.levelImage, this.tileWidth, this.tileHeight);
            // Aligns the bottom of the map with the bottom of the 240-pixel screen: with 20 rows,
            // y is 240 - 320 = -80. loadObjects reads this y, so it must run after this call.
            this.tileMap.setPosition(0, 240 - this.tileHeight * this.mapHeight);
            // Cell i maps to column i % mapWidth and row i / mapWidth; with width 150, i = 301 is
            // column 1, row 2. IDs above a cap for each world are drawn as tile 0, but the flag is
            // still chosen from the raw ID. The first rule that matches wins, and flag 1 is the
            // fallback.
            switch (this.worldIndex) {
                case 1: {
                    for (int i = 0; i < this.mapData.length; ++i) {
                        if (this.mapData[i] > 56) {
                            this.tileMap.setTile(i % this.mapWidth, i / this.mapWidth, 0);
                        } else {
                            this.tileMap.setTile(i % this.mapWidth, i / this.mapWidth, this.mapData[i]);
                        }
                        // Example for world 1: ID 57 is above the cap of 56, so it is drawn as
                        // tile 0. It is in neither set and is not one of the four single IDs, so
                        // it still gets flag 1.
                        if (LevelMap.contains(this.mapData[i], this.emptyTileSets[3])) {
                            this.tileMap.setFlag(i % this.mapWidth, i / this.mapWidth, 0);
                            continue;
                        }
                        if (LevelMap.contains(this.mapData[i], this.platformTileSets[3])) {
                            this.tileMap.setFlag(i % this.mapWidth, i / this.mapWidth, 4);
                            continue;
                        }
                        if (this.mapData[i] == 13 || this.mapData[i] == 22) {
                            this.tileMap.setFlag(i % this.mapWidth, i / this.mapWidth, 2);
                            continue;
                        }
                        if (this.mapData[i] == 16 || this.mapData[i] == 23) {
                            this.tileMap.setFlag(i % this.mapWidth, i / this.mapWidth, 3);
                            continue;
                        }
                        this.tileMap.setFlag(i % this.mapWidth, i / this.mapWidth, 1);
                    }
                    break;
                }
                case 2: {
                    for (int i = 0; i < this.mapData.length; ++i) {
                        // World 2 has no platform rule, so its cells only get flags 0 to 3.
                        if (this.mapData[i] > 48) {
                            this.tileMap.setTile(i % this.mapWidth, i / this.mapWidth, 0);
                        } else {
                            this.tileMap.setTile(i % this.mapWidth, i / this.mapWidth, this.mapData[i]);
                        }
                        if (LevelMap.contains(this.mapData[i], this.emptyTileSets[1])) {
                            this.tileMap.setFlag(i % this.mapWidth, i / this.mapWidth, 0);
                            continue;
                        }
                        if (this.mapData[i] == 36 || this.mapData[i] == 12) {
                            this.tileMap.setFlag(i % this.mapWidth, i / this.mapWidth, 2);
                            continue;
                        }
                        if (this.mapData[i] == 7 || this.mapData[i] == 31) {
                            this.tileMap.setFlag(i % this.mapWidth, i / this.mapWidth, 3);
                            continue;
                        }
                        this.tileMap.setFlag(i % this.mapWidth, i / this.mapWidth, 1);
                    }
                    break;
                }
                case 3: {
                    for (int i = 0; i < this.mapData.length; ++i) {
                        // World 3 has the lowest cap: IDs 25 and above are drawn as tile 0.
                        if (this.mapData[i] > 24) {
                            this.tileMap.setTile(i % this.mapWidth, i / this.mapWidth, 0);
                        } else {
                            this.tileMap.setTile(i % this.mapWidth, i / this.mapWidth, this.mapData[i]);
                        }
                        if (LevelMap.contains(this.mapData[i], this.emptyTileSets[2])) {
                            this.tileMap.setFlag(i % this.mapWidth, i / this.mapWidth, 0);
                            continue;
                        }
                        if (this.mapData[i] == 17) {
                            this.tileMap.setFlag(i % this.mapWidth, i / this.mapWidth, 2);
                            continue;
                        }
                        if (this.mapData[i] == 7) {
                            this.tileMap.setFlag(i % this.mapWidth, i / this.mapWidth, 3);
                            continue;
                        }
                        this.tileMap.setFlag(i % this.mapWidth, i / this.mapWidth, 1);
                    }
                    break;
                }
                case 4: {
                    for (int i = 0; i < this.mapData.length; ++i) {
                        // World 4 uses the same cap as world 1 but reads its empty IDs from row 0.
                        if (this.mapData[i] > 56) {
                            this.tileMap.setTile(i % this.mapWidth, i / this.mapWidth, 0);
                        } else {
                            this.tileMap.setTile(i % this.mapWidth, i / this.mapWidth, this.mapData[i]);
                        }
                        if (LevelMap.contains(this.mapData[i], this.emptyTileSets[0])) {
                            this.tileMap.setFlag(i % this.mapWidth, i / this.mapWidth, 0);
                            continue;
                        }
                        if (this.mapData[i] == 25) {
                            this.tileMap.setFlag(i % this.mapWidth, i / this.mapWidth, 2);
                            continue;
                        }
                        if (this.mapData[i] == 34) {
                            this.tileMap.setFlag(i % this.mapWidth, i / this.mapWidth, 3);
                            continue;
                        }
                        this.tileMap.setFlag(i % this.mapWidth, i / this.mapWidth, 1);
                    }
                }
            }
            // Uses level, the overall level number, not the 0..3 field levelIndex.
            // An out-of-range level throws on this row lookup before either list is cleared, so
            // both lists and levelHeight keep the previous level's contents.
            this.loadObjects(this.monsterData[level - 1], this.monsters);
            this.loadObjects(this.trapData[level - 1], this.traps);
            this.levelHeight = this.tileMap.getHeight();
        }
        catch (Exception e) {
            System.out.println("\u5f02\u5e38\u4e86");
            return;
        }
    }

    /**
     * Clears the list, then adds one SpawnPoint per triple: x as stored, y shifted by the map's
     * current y so that it counts from the map top, and the type. Example: (192, 288, 20) with map
     * y -80 becomes SpawnPoint(192, 208, 20). The loop reads i + 1 and i + 2, so a row whose
     * length is not a multiple of three throws.
     */
    private void loadObjects(int[] objectData, Vector objectVector) {
        objectVector.removeAllElements();
        for (int i = 0; i < objectData.length; ++i) {
            if (i % 3 != 0) continue;
            objectVector.addElement(new SpawnPoint(objectData[i], objectData[i + 1] + this.tileMap.getY(), objectData[i + 2]));
        }
    }

    public final int getMapX() {
        return this.tileMap.getX();
    }

    public final int getMapY() {
        return this.tileMap.getY();
    }

    /**
     * Passes the query to the TileMap of the last loaded level; flag is one of the per-cell values
     * set in loadLevel.
     */
    public final boolean hitsTile(Entity body, int flag) {
        return this.tileMap.hitsTile(body, flag);
    }

    /**
     * Passes the offset and size through to the TileMap unchanged.
     */
    public final boolean checkCollision(Entity body, int flag, int dx, int dy, int width, int height) {
        return this.tileMap.hitsTileAt(body, flag, dx, dy, width, height);
    }

    /**
     * Layers are drawn in this order: solid fill, near backdrop, far backdrop, water (world 3),
     * tile map, then foam (world 3), so later layers cover earlier ones. Each call also advances
     * the static frameTick, so more than one call per frame speeds up its cycle.
     */
    public final void render(Graphics graphics, int heroX, int heroY, boolean drawMap) {
        int i;
        // Reloads a near backdrop that is still null for the current world; with worldIndex 0,
        // before loadLevel, no case matches.
        if (this.backgroundImage == null) {
            switch (this.worldIndex) {
                case 1: {
                    if (this.backgroundImage != null) break;
                    this.backgroundImage = ImageLoader.load("/map/1_bg0.png");
                    break;
                }
                case 2: {
                    if (this.backgroundImage != null) break;
                    this.backgroundImage = ImageLoader.load("/map/2_bg0.png");
                    break;
                }
                case 3: {
                    if (this.backgroundImage != null) break;
                    this.backgroundImage = ImageLoader.load("/map/3_bg0.png");
                    break;
                }
                case 4: {
                    if (this.backgroundImage != null) break;
                    this.backgroundImage = ImageLoader.load("/map/bg0.png");
                }
            }
        }
        switch (this.worldIndex) {
            case 1: {
                graphics.setColor(123, 16, 0);
                graphics.fillRect(0, 0, 320, 240);
                if (this.backgroundImage == null) break;
                // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so each coordinate is the
                // image's top-left corner.
                graphics.drawImage(this.backgroundImage, this.scrollX, this.scrollY, 20);
                graphics.drawImage(this.backgroundImage, this.scrollX + this.bgTileWidth, this.scrollY, 20);
                // bgTileWidth << 1 is twice the image width, so the three copies cover three image
                // widths starting at scrollX.
                graphics.drawImage(this.backgroundImage, this.scrollX + (this.bgTileWidth << 1), this.scrollY, 20);
                break;
            }
            case 2: {
                graphics.setColor(0, 140, 57);
                graphics.fillRect(0, 0, 320, 240);
                if (this.backgroundImage != null) {
                    graphics.drawImage(this.backgroundImage, this.scrollX, this.scrollY, 20);
                    graphics.drawImage(this.backgroundImage, this.scrollX + this.bgTileWidth, this.scrollY, 20);
                    graphics.drawImage(this.backgroundImage, this.scrollX + (this.bgTileWidth << 1), this.scrollY, 20);
                }
                if (this.farBackgroundImage == null) break;
                graphics.drawImage(this.farBackgroundImage, this.farBgX, this.farBgY, 20);
                // Copies are 214 pixels apart; from the initial farBgX of -214, they start at
                // -214, 0 and 214.
                graphics.drawImage(this.farBackgroundImage, this.farBgX + 214, this.farBgY, 20);
                graphics.drawImage(this.farBackgroundImage, this.farBgX + 428, this.farBgY, 20);
                break;
            }
            case 3: {
                graphics.setColor(0, 123, 214);
                graphics.fillRect(0, 0, 320, 240);
                if (this.backgroundImage != null) {
                    graphics.drawImage(this.backgroundImage, this.scrollX, this.scrollY, 20);
                    graphics.drawImage(this.backgroundImage, this.scrollX + this.bgTileWidth, this.scrollY, 20);
                    graphics.drawImage(this.backgroundImage, this.scrollX + (this.bgTileWidth << 1), this.scrollY, 20);
                }
                if (this.farBackgroundImage != null) {
                    graphics.drawImage(this.farBackgroundImage, this.farBgX, this.farBgY, 20);
                    // World 3 uses four copies 256 pixels apart, starting at the initial farBgX of
                    // -256.
                    graphics.drawImage(this.farBackgroundImage, this.farBgX + 256, this.farBgY, 20);
                    graphics.drawImage(this.farBackgroundImage, this.farBgX + 512, this.farBgY, 20);
                    graphics.drawImage(this.farBackgroundImage, this.farBgX + 768, this.farBgY, 20);
                }
                // advance the water animation every third frame
                ++this.frameCounter;
                // frameCounter values 1, 2 and 3 advance the frame only on 3, so each water image
                // shows for three calls and the four images repeat every 12 calls.
                if (this.frameCounter % 3 == 0) {
                    ++this.waterFrame;
                }
                // Seven 64-pixel strips cover 448 pixels from waterX.
                for (int i2 = 0; i2 < 7; ++i2) {
                    graphics.drawImage(this.waterImages[this.waterFrame % 4], this.waterX + i2 * 64, this.waterY, 20);
                }
                break;
            }
            case 4: {
                graphics.setColor(0, 123, 214);
                graphics.fillRect(0, 0, 320, 240);
                if (this.backgroundImage != null) {
                    graphics.drawImage(this.backgroundImage, this.scrollX, this.scrollY, 20);
                    graphics.drawImage(this.backgroundImage, this.scrollX + this.bgTileWidth, this.scrollY, 20);
                    graphics.drawImage(this.backgroundImage, this.scrollX + (this.bgTileWidth << 1), this.scrollY, 20);
                }
                if (this.farBackgroundImage == null) break;
                graphics.drawImage(this.farBackgroundImage, this.farBgX, this.farBgY, 20);
                graphics.drawImage(this.farBackgroundImage, this.farBgX + 236, this.farBgY, 20);
                graphics.drawImage(this.farBackgroundImage, this.farBgX + 472, this.farBgY, 20);
            }
        }
        // frameTick <= 2 is true for ticks 0 to 2 and false for 3 to 5, so the flag flips every
        // three calls. The coin ID comes from the current world, for example 23 in world 3.
        this.tileMap.draw(graphics, frameTick <= 2, heroX, heroY, this.coinTileIds[this.worldIndex - 1], true);
        switch (this.worldIndex) {
            case 3: {
                for (i = 0; i < 7; ++i) {
                    // foamY - 16 + 40 equals foamY + 24. The foam is drawn after the tile map, so
                    // it covers the tiles beneath it.
                    graphics.drawImage(this.foamImages[this.waterFrame % 4], this.waterX + i * 64, this.foamY - 16 + 40, 20);
                }
            }
        }
        // Wraps at 6, keeping frameTick within 0 to 5 for the test above.
        ++frameTick;
        if (frameTick == 6) {
            frameTick = 0;
        }
    }
}
