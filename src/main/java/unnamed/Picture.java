package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wrapper of MIDP javax.microedition.lcdui.Image
 */
public final class Picture extends Asset
{
    public Picture() {}

    /**
     * Trivial synchronous image load constructor.
     *
     * @param path Absolute path or resource name of asset to load.
     */
    public Picture(String path)
    {
        // Any failure is swallowed. image then stays null, and width and height stay 0.
        try {
            image = Image.createImage(path);
            width = image.getWidth();
            height = image.getHeight();
        }
        catch(Exception ure) {}
    }

    
    /**
     * Returns a new Picture. Neither this instance nor the name argument is used.
     */
    public final Asset load(byte[] bytes, String ignore)
    {
        Picture pic = new Picture();
        pic.image = Image.createImage(bytes, 0, bytes.length);
        pic.width = pic.image.getWidth();
        pic.height = pic.image.getHeight();
        return pic;
    }

    /**
     * Save current clip from the Graphics engine.
     * 
     * @param g  Graphics engine
     */
    private void saveClip( Graphics g )
    {
        this.clipX = g.getClipX();
        this.clipY = g.getClipY();
        this.clipWidth = g.getClipWidth();
        this.clipHeight = g.getClipHeight();
    }

    /**
     * Restore the clip saved by a previous "saveClip()".
     * 
     * @param g   Graphics engine
     */
    private void restoreClip( Graphics g )
    {
        g.setClip( this.clipX, this.clipY, this.clipWidth, this.clipHeight );
    }

    /**
     * Paint a part of this image, clipped to the given rectangle.
     * 
     * @param g        Graphics engine
     * @param x        Leftmost pixel of the clip rectangle
     * @param y        Topmost pixel of the clip rectangle
     * @param visWidth Visible width of the clip rectangle
     * @param visHeight Visible height of the clip rectangle
     * @param sourceX  Horizontal offset into the image
     * @param sourceY  Vertical offset into the image
     */
    public final void drawClipped( Graphics g, int x, int y, int visWidth, int visHeight, int sourceX, int sourceY )
    {
        saveClip( g );
        // clipRect intersects with the current clip, so only the overlap of the two rectangles is
        // drawn.
        g.clipRect( x, y, visWidth, visHeight );
        // Shifting by the source offset puts image pixel (sourceX, sourceY) at (x, y).
        g.drawImage( image, x-sourceX, y-sourceY, Graphics.TOP | Graphics.LEFT );
        restoreClip( g );
    }

    /**
     * Trivial (x,y) blit.  The clip is set to the image bounds while drawing
     * and restored afterwards.
     * 
     * @param g Graphics engine
     * @param x x-coordinate of screen blit location
     * @param y y-coordinate of screen blit location
     */
    public final void draw( Graphics g, int x, int y )
    {
        saveClip( g );
        // setClip replaces the caller's clip instead of intersecting with it, so the whole image
        // may be drawn outside that clip. restoreClip then puts the caller's clip back.
        g.setClip( x, y, width, height );
        g.drawImage( image, x, y, Graphics.TOP | Graphics.LEFT );
        restoreClip( g );
    }

    public int width;
    public int height;

    private Image image;

    /**
     * The saved clip lives on the instance, so each saveClip must be paired with restoreClip
     * before this Picture draws again.
     */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
}
