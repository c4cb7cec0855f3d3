/**
 * Box with public fields, all zero at start; intersects uses inclusive comparisons, so boxes
 * sharing only an edge or corner count as overlapping.
 */
public final class Rect {

    public int width, height, x, y;

    public Rect() {
        height=0;
        x=y=width=0;
    }

    public final boolean intersects(int rectX, int rectY, int rectWidth,
            int rectHeight ) 
    {
        if (  x     <= rectX+rectWidth
                 && x+width  >= rectX
                 && y        <= rectY+rectHeight
                 && y+height >= rectY ) 
        {
            return true;
        }

        return false;
    }
}
