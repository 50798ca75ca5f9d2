package unnamed;

import FendaRio.EASports.Mobile;

import javax.microedition.lcdui.Graphics;

/**
 * The 3-D hole behind the menus and the scorecard: HoleRenderer draws the loaded hole from
 * its camera into the rasterizer, and the picture is kept until reset() asks for a new one.
 */
public final class Background {
    /**
     * Drawn in front of the hole each time the picture is redrawn.
     */
    private ItemStack face;
    private boolean dirty = true;

    // The face drawn in front of the others (none in the menus).
    public final void setFace(ItemStack face) {
        this.face = face;
    }

    // The camera has moved: draw the hole anew on the next paint.
    public final void reset() {
        dirty = true;
    }

    public final void paint(Graphics g) {
        HoleRenderer hole = Mobile.getInstance().holeRenderer;
        if (hole == null) {
            return;
        }
        // Both checks keep dirty set until the hole has finished loading and has a camera, so a
        // reset made earlier still leads to one redraw.
        if (dirty && hole.state == 100 && hole.camera != null) {
            hole.drawFrame(face);
            hole.renderer.flush();
            dirty = false;
        }
        // The kept picture is painted on every call, whether or not it was redrawn.
        hole.renderer.paint(g);
    }
}
