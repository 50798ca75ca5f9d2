/*
 * Samples a 24 by 24 height map around a point, projects the samples through a camera and draws
 * the edges between neighbouring drawable samples. setDetailLevel must run first, since it
 * allocates the 576-entry per-cell buffers and loads the height map. rebuildGrid fills heights,
 * screen points and drawable flags for a heading. drawShadedEdges and drawColoredEdges then read
 * those buffers to draw a moving dot or a height-coloured gradient on edges in a central band.
 * Every height lookup is relative to height-map cell 275 (column 11, row 11).
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class TerrainGrid {
    /**
     * 576 signed bytes, indexed column + row * 24.
     */
    private byte[] heightMap;
    /**
     * Height multiplier for heightAt and fillCorners, while rebuildGrid uses zoomLevel; both apply
     * as (scale * delta) >> 4.
     */
    private int baseScale;
    private int zoomLevel;
    /**
     * Only the constructor sets this, to 0.
     */
    private int rotation;
    public int gridX, gridY;
    /**
     * Per-cell buffers indexed gx + gy * 24: world heights, projected points, and a flag that is 0
     * where the cell is drawable.
     */
    private int[] heights;
    private Point2[] points;
    private byte[] hiddenFlags;
    /**
     * Dot positions, 0 to 512, on the edge to the next column (h) or next row (v).
     */
    private int[] hEdgeState;
    private int[] vEdgeState;

    /**
     * Copied from the camera on each rebuild; only drawColoredEdges subtracts them.
     */
    public int offsetX;
    public int offsetY;

    // Walks the line with Bresenham steps and plots only the single pixel at the given position (0..512 along the line).
    private static void drawDotOnLine(Graphics g, int x1, int y1, int x2, int y2, int param) {
        int oldColor = g.getColor();
        g.setColor(0xFFFFFF);
        int dx = x2 - x1, dy = y2 - y1;
        int absDx = Math.abs(dx), absDy = Math.abs(dy);

        if(absDx >= absDy) {
            // param is measured from the first end point before any swap: from (0,0) to (100,20),
            // param 256 puts the dot at x = 50. If the walk never meets the pivot, nothing is
            // drawn.
            int pivot = x1 + param * dx / 512;
            if(x1 > x2) {
                int tx = x1; x1 = x2; x2 = tx;
                int ty = y1; y1 = y2; y2 = ty;
            }
            int ystep = y1 > y2 ? -1 : 1;
            int error = absDx;
            int edx = absDx << 1, edy = absDy << 1;
            while(x1 <= x2) {
                if(pivot == x1) { g.drawLine(x1, y1, x1, y1); break; }
                error -= edy; x1++;
                if(error < 0) { y1 += ystep; error += edx; }
            }
            g.setColor(oldColor);
        } else {
            // The y-major case measures back from the second end point: y from 0 to 100 with param
            // 128 gives pivot 100 - 25 = 75.
            int pivot = y2 + param * -dy / 512;
            if(y1 > y2) {
                int tx = x1; x1 = x2; x2 = tx;
                int ty = y1; y1 = y2; y2 = ty;
            }
            int ystep = x1 > x2 ? -1 : 1;
            int error = absDy;
            int edx = absDx << 1, edy = absDy << 1;
            while(y1 <= y2) {
                if(y1 == pivot) { g.drawLine(x1, y1, x1, y1); break; }
                error -= edx; y1++;
                if(error < 0) { x1 += ystep; error += edy; }
            }
            g.setColor(oldColor);
        }
    }

    /**
     * Draws a Bresenham line pixel by pixel, blending from c1 at the first end to c2 at the
     * second, with channels stepped equally along the major axis.
     */
    private static void drawGradientLine(Graphics g, int x1, int y1, int x2, int y2, int c1, int c2) {
        int oldColor = g.getColor();
        int dx = x2 - x1, dy = y2 - y1;
        int absDx = dx, absDy = dy;
        int rDelta = 0, gDelta = 0, bDelta = 0;

        int r1 = (byte)(c1 >> 16) & 0xFF, g1 = (byte)(c1 >> 8) & 0xFF, b1 = (byte)c1 & 0xFF;
        int r2 = (byte)(c2 >> 16) & 0xFF, g2 = (byte)(c2 >> 8) & 0xFF, b2 = (byte)c2 & 0xFF;

        // Channels are kept in 8.8 fixed point. Red 0 to 255 over absDx 10 gives rDelta 6528, so
        // the first pixel, stepped before drawing, has red 6528 >> 8 = 25.
        int curR = r1 << 8, curG = g1 << 8, curB = b1 << 8;
        int lineR = r2 << 8, lineG = g2 << 8, lineB = b2 << 8;

        if(absDx < 0) absDx = -absDx;
        if(absDy < 0) absDy = -absDy;

        if(absDx >= absDy) {
            if(x1 > x2) {
                int tx = x1; x1 = x2; x2 = tx;
                int ty = y1; y1 = y2; y2 = ty;
                // Colours swap with the end points, so each stays attached to its own end.
                int tr = curR; curR = lineR; lineR = tr;
                int tg = curG; curG = lineG; lineG = tg;
                int tb = curB; curB = lineB; lineB = tb;
            }
            if(absDx > 0) {
                rDelta = (lineR - curR) / absDx;
                gDelta = (lineG - curG) / absDx;
                bDelta = (lineB - curB) / absDx;
            }
            int ystep = y1 > y2 ? -1 : 1;
            int error = absDx;
            int edx = absDx << 1, edy = absDy << 1;
            while(x1 <= x2) {
                curR += rDelta; curG += gDelta; curB += bDelta;
                int color = 0;
                color += curR >> 8 << 16;
                color += curG >> 8 << 8;
                color += curB >> 8;
                g.setColor(color);
                g.drawLine(x1, y1, x1, y1);
                error -= edy; x1++;
                if(error < 0) { y1 += ystep; error += edx; }
            }
        } else {
            if(y1 > y2) {
                int tx = x1; x1 = x2; x2 = tx;
                int ty = y1; y1 = y2; y2 = ty;
                int tr = curR; curR = lineR; lineR = tr;
                int tg = curG; curG = lineG; lineG = tg;
                int tb = curB; curB = lineB; lineB = tb;
            }
            if(absDy > 0) {
                rDelta = (lineR - curR) / absDy;
                gDelta = (lineG - curG) / absDy;
                bDelta = (lineB - curB) / absDy;
            }
            int xstep = x1 > x2 ? -1 : 1;
            int error = absDy;
            int edx = absDx << 1, edy = absDy << 1;
            while(y1 <= y2) {
                curR += rDelta; curG += gDelta; curB += bDelta;
                int color = 0;
                color += curR >> 8 << 16;
                color += curG >> 8 << 8;
                color += curB >> 8;
                g.setColor(color);
                g.drawLine(x1, y1, x1, y1);
                error -= edx; y1++;
                if(error < 0) { x1 += xstep; error += edy; }
            }
        }
        g.setColor(oldColor);
    }

    // Maps a grid cell to the height map according to the current rotation (quarter turns).
    private void rotateGrid(int col, int row) {
        int x = col, y = row;
        switch(rotation) {
            case 1: x = row; y = 24 - col - 1; break;
            case 2: x = 24 - col - 1; y = 24 - row - 1; break;
            case 3: x = 24 - row - 1; y = col; break;
        }
        // Callers read gridX and gridY right after the call; for rotation 1, cell (0, 5) maps to
        // (5, 23).
        gridX = x;
        gridY = y;
    }

    private static int clampColumn(int v) {
        if(v < 0) return 0;
        if(v >= 24) return 23;
        return v;
    }

    private static int clampRow(int v) {
        if(v < 0) return 0;
        if(v >= 24) return 23;
        return v;
    }

    /**
     * Maps the x distance from base to pt to a column in 32-unit steps, counting down from 11 and
     * clamped to 0..23. Division truncates toward zero, so offsets over 32 and all negative
     * offsets take one extra step: dx 10 gives 11, 40 gives 9, -10 gives 12, -40 gives 13.
     */
    private int columnOf(Vector3 base, Vector3 pt) {
        int dx = pt.x - base.x;
        int col = 11 - dx / 32;
        if(dx > 0) {
            if(dx > 32) col -= 1;
        } else if(dx < 0 && dx < 32) {
            col += 1;
        }
        return clampColumn(col);
    }

    private int rowOf(Vector3 base, Vector3 pt) {
        int dz = pt.z - base.z;
        int row = 11 - dz / 32;
        if(dz > 0) {
            if(dz > 32) row -= 1;
        } else if(dz < 0 && dz < 32) {
            row += 1;
        }
        return clampRow(row);
    }

    // Picks a colour from the height difference to the reference height; warm tones when not below it.
    private static int edgeColor(int a, int b) {
        int diff = b - a;
        if(diff < 0) diff = -diff;
        // a = 10, b = 4 gives diff 6 at or above the reference, 0xDF1E1E; a = 4, b = 8 is below
        // with diff 4, 0x07AB77.
        if(a >= b) {
            if(diff >= 6) return 0xDF1E1E;
            if(diff >= 4) return 0xDF901E;
            if(diff >= 3) return 0xCED91C;
            if(diff >= 1) return 0x8DBA37;
            if(diff >= 0) return 0x71A139;
        }
        if(diff >= 6) return 0x3A72D0;
        if(diff >= 4) return 0x07AB77;
        if(diff >= 3) return 0x48BCC6;
        if(diff >= 1) return 0x07AB77;
        if(diff >= 0) return 0x71A139;
        return 0;
    }

    public boolean disabled;

    /**
     * Reused for every per-cell intersection test in rebuildGrid.
     */
    public SessionState tracer = new SessionState();

    static {
        new Random();
    }

    /**
     * Buffers and the height map are created only while null. Levels 11, 13 and 15 give zoomLevel
     * 15, 17 and 19; other levels leave it unchanged.
     */
    public final void setDetailLevel(int level) {
        if(heights == null) heights = new int[0x240];
        if(points == null) {
            points = new Point2[0x240];
            for(int i = 0; i < 0x240; i++) points[i] = new Point2();
        }
        if(hiddenFlags == null) hiddenFlags = new byte[0x240];
        if(hEdgeState == null) hEdgeState = new int[0x240];
        if(vEdgeState == null) vEdgeState = new int[0x240];
        if(heightMap == null) heightMap = PakStore.loadPak("green.grn");

        switch(level) {
            case 11: zoomLevel = 15; break;
            case 13: zoomLevel = 17; break;
            case 15: zoomLevel = 19; break;
        }
    }

    public final void rebuildGrid(Vector3 origin, HoleRenderer camera, int hdg) {
        offsetX = camera.originX;
        offsetY = camera.originY;
        // The offsets are copied before this return, so they follow the camera even while
        // disabled.
        if(disabled) return;

        Vector3 tmp = new Vector3();
        int sinH = TrigMath.sin(hdg);
        int cosH = TrigMath.cos(hdg);

        for(int gy = 0; gy < 24; gy++) {
            for(int gx = 0; gx < 24; gx++) {
                int idx = gx + gy * 24;
                // Cells are 32 units apart, from -368 at index 0 to 368 at index 23, centred on
                // origin.
                int dx = gx * 32 - 368;
                int dz = gy * 32 - 368;
                // Rotates the offset by the heading, shifting right by 8 to drop the fixed-point
                // scale of the sin and cos products.
                tmp.x = (dx * cosH - dz * sinH) >> 8;
                tmp.z = (dx * sinH + dz * cosH) >> 8;
                tmp.x += origin.x;
                tmp.z += origin.z;
                // Here base is the sample and pt is origin, so dx = origin.x - tmp.x, the reverse
                // of heightAt.
                rotateGrid(columnOf(tmp, origin), rowOf(tmp, origin));
                int col = this.gridX;
                int row = this.gridY;
                // With zoomLevel 15, a cell 4 above cell 275 adds (15 * 4) >> 4 = 3.
                tmp.y = (zoomLevel * (heightMap[col + row * 24] - heightMap[275])) >> 4;
                tmp.y += origin.y;
                heights[idx] = tmp.y;
                // A cell becomes drawable only if it projects and the test leaves mode 3;
                // otherwise the draw methods ignore its point.
                hiddenFlags[idx] = 1;
                if(!camera.projectPoint(tmp, points[idx])) continue;
                tracer.options.copyFrom(tmp);
                SoftRasterizer.intersectFace(camera.camera, tracer);
                if(tracer.mode == 3) {
                    hiddenFlags[idx] = 0;
                }
            }
        }

        // Edges with both ends drawable restart at 256, the middle of the dot range, and other
        // edges keep their state. The second check transposes the indices to reach column gy, rows
        // gx and gx + 1.
        for(int gy = 0; gy < 23; gy++) {
            for(int gx = 0; gx < 23; gx++) {
                int idx = gx + gy * 24;
                int right = idx + 1;
                if(hiddenFlags[idx] == 0 && hiddenFlags[right] == 0) {
                    hEdgeState[idx] = 0x100;
                }
                idx = gy + gx * 24;
                right = gy + (gx + 1) * 24;
                if(hiddenFlags[idx] == 0 && hiddenFlags[right] == 0) {
                    vEdgeState[idx] = 0x100;
                }
            }
        }
    }

    /**
     * Uses baseScale, takes dx as pt minus base and applies no heading; returns 1 when disabled.
     */
    public final int heightAt(Vector3 base, Vector3 pt) {
        if(disabled) return 1;
        rotateGrid(columnOf(base, pt), rowOf(base, pt));
        int col = this.gridX;
        int row = this.gridY;
        int idx = col + row * 24;
        return ((baseScale * (heightMap[idx] - heightMap[275])) >> 4) + pt.y;
    }

    /**
     * Fills samples 0 to 3 with the cell under pt, column + 1, column + 1 and row + 1, and row +
     * 1. Neighbours are clamped, so on column or row 23 a corner repeats its neighbour. An
     * exception leaves the later samples unchanged.
     */
    public final void fillCorners(Vector3 base, Vector3 pt, CornerSample[] samples) {
        try {
            rotateGrid(columnOf(base, pt), rowOf(base, pt));
            int col = this.gridX;
            int row = this.gridY;
            int h;

            h = heightMap[col + row * 24];
            h = baseScale * (h - heightMap[275]);
            h >>= 4;
            h += pt.y;
            samples[0].height = h;
            samples[0].column = col;
            samples[0].row = row;

            h = clampColumn(col + 1);
            h = heightMap[h + row * 24];
            h = baseScale * (h - heightMap[275]);
            h >>= 4;
            h += pt.y;
            samples[1].height = h;
            samples[1].column = clampColumn(col + 1);
            samples[1].row = row;

            h = clampColumn(col + 1);
            int r = clampRow(row + 1);
            h = heightMap[h + r * 24];
            h = baseScale * (h - heightMap[275]);
            h >>= 4;
            h += pt.y;
            samples[2].height = h;
            samples[2].column = clampColumn(col + 1);
            samples[2].row = clampRow(row + 1);

            r = clampRow(row + 1);
            h = heightMap[col + r * 24];
            h = baseScale * (h - heightMap[275]);
            h >>= 4;
            h += pt.y;
            samples[3].height = h;
            samples[3].column = col;
            samples[3].row = clampRow(row + 1);
        } catch(Exception e) {}
    }

    /**
     * Covers edges to the next column from columns 10 to 12 in rows 0 to 13, and edges to the next
     * row in columns 10 to 13 from rows 0 to 12, with points used unshifted.
     */
    public final void drawShadedEdges(Graphics g) {
        if(disabled) return;

        for(int gy = 0; gy < 23; gy++) {
            for(int gx = 0; gx < 23; gx++) {
                int idx = gx + gy * 24;
                int right = idx + 1;
                if(gy < 14 && gx >= 10 && gx <= 12 && hiddenFlags[idx] == 0 && hiddenFlags[right] == 0) {
                    int diff = heights[idx] - heights[right];
                    // Each call moves the dot by four times the height drop and wraps at either
                    // end: a drop of 3 adds 12, so from 256 it wraps to 0 on the 22nd call.
                    hEdgeState[idx] += diff << 2;
                    if(hEdgeState[idx] > 512) {
                        hEdgeState[idx] = 0;
                    } else if(hEdgeState[idx] < 0) {
                        hEdgeState[idx] = 512;
                    }
                    drawDotOnLine(g, points[idx].x, points[idx].y, points[right].x, points[right].y, hEdgeState[idx]);
                }
                idx = gy + gx * 24;
                right = gy + (gx + 1) * 24;
                if(gx < 13 && gy >= 10 && gy <= 13 && hiddenFlags[idx] == 0 && hiddenFlags[right] == 0) {
                    int absX = Math.abs(points[right].x - points[idx].x);
                    int absY = Math.abs(points[right].y - points[idx].y);
                    int diff = heights[idx] - heights[right];
                    // The sign flips when the screen segment is y-major, the case in which
                    // drawDotOnLine measures from the second end point.
                    if(absX >= absY) {
                        vEdgeState[idx] += diff << 2;
                    } else {
                        vEdgeState[idx] -= diff << 2;
                    }
                    if(vEdgeState[idx] < 0) {
                        vEdgeState[idx] = 512;
                    } else if(vEdgeState[idx] > 512) {
                        vEdgeState[idx] = 0;
                    }
                    drawDotOnLine(g, points[idx].x, points[idx].y, points[right].x, points[right].y, vEdgeState[idx]);
                }
            }
        }
    }

    public final void drawColoredEdges(Graphics g) {
        if(disabled) return;
        // Grid cell 0x113 is column 11, row 11; both ends of every edge are coloured by their
        // height against it.
        int hRef = heights[0x113];

        for(int gy = 0; gy < 23; gy++) {
            for(int gx = 0; gx < 23; gx++) {
                int idx = gx + gy * 24;
                int right = idx + 1;
                if(gy < 14 && gx >= 10 && gx <= 12 && hiddenFlags[idx] == 0 && hiddenFlags[right] == 0) {
                    if(heights[idx] != heights[right]) {
                        drawGradientLine(g, this.points[idx].x - offsetX, this.points[idx].y - offsetY, this.points[right].x - offsetX, this.points[right].y - offsetY,
                            edgeColor(heights[idx], hRef), edgeColor(heights[right], hRef));
                    } else {
                        // Equal heights use the first point's screen y for both ends, so the edge
                        // is drawn level.
                        drawGradientLine(g, this.points[idx].x - offsetX, this.points[idx].y - offsetY, this.points[right].x - offsetX, this.points[idx].y - offsetY,
                            edgeColor(heights[idx], hRef), edgeColor(heights[right], hRef));
                    }
                }
                idx = gy + gx * 24;
                right = gy + (gx + 1) * 24;
                if(gx < 13 && gy >= 10 && gy <= 13 && hiddenFlags[idx] == 0 && hiddenFlags[right] == 0) {
                    drawGradientLine(g, this.points[idx].x - offsetX, this.points[idx].y - offsetY, this.points[right].x - offsetX, this.points[right].y - offsetY,
                        edgeColor(heights[idx], hRef), edgeColor(heights[right], hRef));
                }
            }
        }
    }

    public TerrainGrid() {
        baseScale = 0xB;
        zoomLevel = 0xF;
        rotation = 0;
    }
}
