/*
 * Positioned multi-frame image whose frames are arrays of 16-bit pixels, drawn one frame at a time
 * through the Nokia direct graphics API.
 */
import com.nokia.mid.ui.DirectGraphics;

public class Sprite
{
    public int width;
    public int height;
    
    public int spare;
    
    public int x;
    public int y;

    public int frame = 0;
    public int frameCount;
    public short [][] pixels;
    public byte [][] colorPlanes;
    public byte [][] maskPlanes;

    public Sprite ()
    {
    }
    
    /**
     * The copy shares the pixel arrays but starts at position 0,0 and frame 0.
     */
    public Sprite (Sprite reference)
    {
        pixels = reference.pixels;
        frameCount = reference.frameCount;
        width = reference.width;
        height = reference.height;
    }
    
    public void setPosition (int x, int y)
    {
        this.x = x;
        this.y = y;
    }
    
    public void setFrame (int index)
    {
        this.frame = index;
    }
    
    public void draw (DirectGraphics g)
    {
        // Uses the width as the scanline length and honours per-pixel alpha.
        g.drawPixels (pixels [frame], true, 0, width, x, y, 
            width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }
}
