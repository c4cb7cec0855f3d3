/*
 * Collectible sprite whose kind picks a starting frame and a variant; it starts hidden, moving and
 * jumping.
 */
import javax.microedition.lcdui.Image;

public final class Pickup extends FrameSprite {
    int kind;
    boolean jumping;
    boolean moving;
    boolean shown;

    int variant;

    public Pickup(Image sheet, int frameWidth, int frameHeight, int x, int y,
            int type) {
        // Frames are cut at 32 by 25 pixels whatever sizes are passed; kinds outside 0 to 4 keep
        // the default frame and variant 0.
        super(sheet, 32, 25);
        kind = type;
        if (kind == 0) {
            setFrame(0);
            variant = 0;
        } else if (kind == 1) {
            setFrame(2);
            variant = 1;
        } else if (kind == 2) {
            setFrame(3);
            variant = 1;
        } else if (kind == 3) {
            setFrame(4);
            variant = 1;
        } else if (kind == 4) {
            setFrame(5);
            variant = 2;
        }
        setPosition(x, y);
        jumping = true;
        moving = true;
        shown = false;
    }

    /**
     * Unlike construction, reset leaves moving false.
     */
    public final void reset() {
        jumping = true;
        moving = false;
        shown = false;
    }
}
