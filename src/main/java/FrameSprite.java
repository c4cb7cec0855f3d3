import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A body drawn as one frame of a horizontal strip of equal frames; the body is one frame in size.
 */
public class FrameSprite extends Entity {
    private final Image sheet;
    private int frame;
    /** A pickup takes shots while it is active. */
    boolean active = true;

    public FrameSprite(Image sheet, int frameWidth, int frameHeight) {
        this.sheet = sheet;
        bounds.width = frameWidth;
        bounds.height = frameHeight;
    }

    public final void setFrame(int frame) {
        this.frame = frame;
    }

    final int getFrame() {
        return frame;
    }

    /** The frame count of the strip. */
    final int getFrameCount() {
        // Integer division drops a part frame at the right edge: a strip 100 wide with frames 24
        // wide gives 4.
        return sheet.getWidth() / bounds.width;
    }

    /**
     * Clips to the body and draws the strip shifted left by the frame, so only that frame shows.
     * The clip is left on the body.
     */
    public final void draw(Graphics g) {
        g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
        // Frame 2 of frames 24 wide at x 50 draws the strip from x 2, so strip columns 48 to 71
        // land on 50 to 73.
        g.drawImage(sheet, bounds.x - frame * bounds.width, bounds.y, Graphics.LEFT | Graphics.TOP);
    }
}
