/*
 * Paints the whole screen one solid colour by filling a reusable ARGB int buffer and passing it to
 * Graphics.drawRGB. The buffer covers only a 320 by 60 strip, a quarter of the screen, so draw
 * fills it once and blits it at four stacked heights. The fill is skipped when the static
 * GameCanvas.lastFillColour already equals the requested colour, because the buffer still holds
 * that colour. draw sets that field after each fill, so changing it elsewhere forces or suppresses
 * a refill.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 帧缓冲绘制类 先将像素数据写入像素数组，然后直接绘制在屏幕上
 *
 * 分屏分块绘制
 */
public final class FrameBuffer {

    /* 屏幕部分参数 */

    private static int width = 320, height = 240;

    // 设置像素块数 四分屏每次绘制真实屏幕4分之一的高度
    private static int[] pixels = new int[width * (height >> 2)];

    /**
     * 用指定颜色填充缓冲区并绘制到屏幕
     */
    public static void draw(Graphics g, int colour, int x, int y, int areaWidth,
            int areaHeight) {
        // 1. 检查屏幕，是否需要分屏绘制
        int segmentHeight = height >> 2;
        // With these fields segmentHeight is 60, so 240 > 60 and 320 == width both hold, as does
        // 76800 > 19200; isFourScreen is true and the strip path below runs.
        boolean isFourScreen = 240 > segmentHeight && 320 == width || 320 * 240 > pixels.length;

        // 2. 填充缓冲区
        if (GameCanvas.lastFillColour != colour) {

            // size is 320 * 60 = 19200, the same as pixels.length.
            int size = width * segmentHeight;
            // 3. 写入数组所有像素
            int end1000 = size / 1000 * 1000;
            // Each pass covers 1000 pixels: the body adds 100 nine times between its ten fill100
            // calls, and the loop header adds the tenth. With size 19200, end1000 is 19000, so
            // passes start at 0, 1000, and so on up to 18000, and together they fill indices 0 to
            // 18999.
            for (int i = 0; i < end1000; i += 100) {
                fill100(i, colour);
                i += 100;
                fill100(i, colour);
                i += 100;
                fill100(i, colour);
                i += 100;
                fill100(i, colour);
                i += 100;
                fill100(i, colour);
                i += 100;
                fill100(i, colour);
                i += 100;
                fill100(i, colour);
                i += 100;
                fill100(i, colour);
                i += 100;
                fill100(i, colour);
                i += 100;
                fill100(i, colour);
            }
            // 绘制结束区域
            int end100 = end1000 + (size - end1000) / 100 * 100;
            // Remaining whole hundreds: the 200 left over give end100 = 19200, so the blocks at
            // 19000 and 19100 are filled.
            for (int i = end1000; i < end100; i += 100) {
                fill100(i, colour);
            }
            // Any remainder under 100 goes to the ten-pixel and single-pixel loops; for 19200
            // there is none, so end10 equals size and both loops run zero times.
            int end10 = end100 + (size - end100) / 10 * 10;
            //填充10个像素
            for (int i = end100; i < end10; i += 10) {
                // Writes i through i + 9; the end10 bound keeps i + 9 below size.
                int p = i;
                pixels[p] = colour;
                p++;
                pixels[p] = colour;
                p++;
                pixels[p] = colour;
                p++;
                pixels[p] = colour;
                p++;
                pixels[p] = colour;
                p++;
                pixels[p] = colour;
                p++;
                pixels[p] = colour;
                p++;
                pixels[p] = colour;
                p++;
                pixels[p] = colour;
                p++;
                pixels[p] = colour;
            }
            //填充1个像素
            for (int i = end10; i < size; i++) {
                pixels[i] = colour;
            }

            // pixels is written only inside this branch, so remembering the colour lets the next
            // call with the same colour go straight to drawing.
            GameCanvas.lastFillColour = colour;
        }
        // 根据画布大小决定是否分屏
        if (isFourScreen) {
            // The same strip is drawn at y = 0, 60, 120 and 180, tiling the 240-row screen.
            // processAlpha true makes the top byte of colour act as alpha, so a colour whose top
            // byte is 0 paints nothing.
            for (int i = 0; i < 4; i++) {
                // 4. 使用缓存将像素写入屏幕
                g.drawRGB(pixels, 0, width, 0, i * segmentHeight, width, segmentHeight, true);
            }
        } else {
            // 4. 使用缓存将像素写入屏幕
            g.drawRGB(pixels, 0, width, 0, 0, width, height, true);
        }
    }

    // 从 start 开始连续填充100个像素
    private static void fill100(int start, int colour) {
        // Writes pixels[start] through pixels[start + 99] in ten groups of ten, advancing start
        // after every write but the last. The caller must keep start + 99 below pixels.length.
        // Otherwise the write that crosses the end throws ArrayIndexOutOfBoundsException, after
        // the earlier writes have already landed.
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;

        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;

        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;

        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;

        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;

        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;

        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;

        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;

        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;

        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        pixels[start] = colour;
        start++;
        // Hundredth write, at the original start + 99; no increment follows.
        pixels[start] = colour;
    }

}
