/*
 * Draws a bordered window with a title line, corner images and scroll arrows, after loading a font
 * and seven images one at a time through ResourceCache. waitForLoad calls loadNextAsset repeatedly
 * until it reports 100 or the time budget runs out, so loading can be spread across frames. All
 * drawing methods use the loaded pictures and must wait until loading has finished. Screen size is
 * read once, at construction, from the main canvas.
 */
package unnamed;

import FendaRio.EASports.Mobile;

import javax.microedition.lcdui.Graphics;

public final class WindowFrame {

    /**
     * Read once here, so later canvas size changes are not picked up.
     */
    public int screenWidth = Mobile.getInstance().canvas.getWidth();
    public int screenHeight = Mobile.getInstance().canvas.getHeight();
    private BitmapFont font;
    private Picture titleLine;
    private Picture cornerTopLeft;
    private Picture cornerTopRight;
    private Picture cornerBottomLeft;
    private Picture cornerBottomRight;
    private Picture arrowUp;
    private Picture arrowDown;

    /**
     * A failed asset gives -1, which is below 99, so the loop retries that same asset until the
     * budget ends and then returns -1. Only the call after the last asset loads returns 100, so a
     * short budget stops at the last value reached.
     */
    public final int waitForLoad(long budgetMs) {
        int progress = 0;
        long start = System.currentTimeMillis();
        while ((progress = loadNextAsset()) < 99 && System.currentTimeMillis() - start < budgetMs);
        return progress;
    }

    /**
     * Everything is drawn in black, and the caller's color is restored at the end. totalHeight
     * adds half the top-left corner height and the 2-pixel border to height, e.g. a 10-pixel
     * corner and a height of 50 put the bottom corners at topY + 57.
     */
    public final void paintFrame(Graphics g, int topY, int height, StringBuffer title) {
        int prevColor = g.getColor();
        g.setColor(0);
        // Width of the top bar between the two top corners.
        int width = screenWidth - cornerTopLeft.width - cornerTopRight.width;
        cornerTopLeft.draw(g, 0, topY);
        cornerTopRight.draw(g, screenWidth - cornerTopRight.width, topY);
        int totalHeight = height + ((cornerTopLeft.height >> 1) + getBorderWidth());
        g.fillRect(cornerTopLeft.width, topY, width, cornerTopRight.height);
        g.fillRect(0, topY + cornerTopLeft.height, getBorderWidth(), totalHeight - cornerBottomRight.height);
        g.fillRect(screenWidth - cornerTopRight.width, topY + cornerTopRight.height, screenWidth - 1, totalHeight - cornerBottomRight.height);
        cornerBottomLeft.draw(g, 0, topY + totalHeight);
        cornerBottomRight.draw(g, screenWidth - cornerBottomRight.width, topY + totalHeight);
        g.fillRect(cornerBottomLeft.width, topY + totalHeight + cornerBottomRight.height - 2, screenWidth - cornerBottomRight.width - cornerBottomRight.width, getBorderWidth());
        titleLine.draw(g, getBorderWidth(), topY + cornerTopRight.height);
        if (title != null) {
            // The title text starts 8 pixels above topY.
            font.drawText(g, title, 0, topY - 8, 0, 2);
        }
        g.setColor(prevColor);
    }

    /**
     * Shows the up arrow unless position is 0 and the down arrow until position reaches end -
     * start; arrowX is passed on as the vertical start and size as the track height.
     */
    public final void paintArrows(Graphics g, int arrowX, int size, int start, int end, int position) {
        int total = end - start;
        if (position > 0) {
            paintArrowUp(g, arrowX);
        }
        if (position < total) {
            paintArrowDown(g, arrowX, size);
        }
    }

    public final void paintArrowUp(Graphics g, int startY) {
        // Subtraction binds before the shift, so the arrow is centred in the right corner column,
        // e.g. screen 176, corner 12 and arrow 6 give x = 164 + 3 = 167.
        arrowUp.draw(g, screenWidth - cornerTopRight.width + (cornerTopRight.width - arrowUp.width >> 1), startY + cornerTopRight.height + getBorderWidth());
    }

    public final void paintArrowDown(Graphics g, int atY, int trackHeight) {
        // The down arrow sits below the track, at atY plus trackHeight plus the border, centred
        // the same way as the up arrow.
        arrowDown.draw(g, screenWidth - cornerBottomRight.width + (cornerBottomRight.width - arrowDown.width >> 1), atY + trackHeight + getBorderWidth());
    }

    public final int getTitleHeight() {
        return cornerTopRight.height;
    }

    public final int getArrowWidth() {
        return cornerBottomLeft.width >> 1;
    }

    public static int getBorderWidth() {
        return 2;
    }

    public final int getTrackX() {
        return screenWidth - cornerBottomRight.width;
    }

    // Loads one missing asset per call; returns the progress in percent, or -1 if loading failed.
    private int loadNextAsset() {
        if (font == null) {
            font = (BitmapFont) ResourceCache.load(ResourceCache.KIND_FONT, "font.fnt");
            if (font == null) {
                return -1;
            }
            // Font setup runs once, right after the font first loads.
            font.setState((byte) 1);
            font.setSize(screenWidth, screenHeight);
            return 20;
        }
        // Each later branch runs only after every earlier asset exists, so the returned
        // percentages rise in a fixed order from 30 to 90.
        if (titleLine == null) {
            titleLine = (Picture) ResourceCache.load(ResourceCache.KIND_PNG, "win_title_line.raw");
            if (titleLine != null) {
                return 30;
            }
            return -1;
        }
        if (cornerTopLeft == null) {
            cornerTopLeft = (Picture) ResourceCache.load(ResourceCache.KIND_PNG, "win_crn_topleft.raw");
            if (cornerTopLeft != null) {
                return 40;
            }
            return -1;
        }
        if (cornerTopRight == null) {
            cornerTopRight = (Picture) ResourceCache.load(ResourceCache.KIND_PNG, "win_crn_topright.raw");
            if (cornerTopRight != null) {
                return 50;
            }
            return -1;
        }
        if (cornerBottomLeft == null) {
            cornerBottomLeft = (Picture) ResourceCache.load(ResourceCache.KIND_PNG, "win_crn_botleft.raw");
            if (cornerBottomLeft != null) {
                return 60;
            }
            return -1;
        }
        if (cornerBottomRight == null) {
            cornerBottomRight = (Picture) ResourceCache.load(ResourceCache.KIND_PNG, "win_crn_botright.raw");
            if (cornerBottomRight != null) {
                return 70;
            }
            return -1;
        }
        if (arrowUp == null) {
            arrowUp = (Picture) ResourceCache.load(ResourceCache.KIND_PNG, "arwu.raw");
            if (arrowUp != null) {
                return 80;
            }
            return -1;
        }
        if (arrowDown == null) {
            arrowDown = (Picture) ResourceCache.load(ResourceCache.KIND_PNG, "arwd.raw");
            if (arrowDown != null) {
                return 90;
            }
            return -1;
        }
        // Reached only on a call made after all eight assets exist.
        return 100;
    }
}
