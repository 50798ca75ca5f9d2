/*
 * Holds one sequence of frames in two forms: unnamed frames in an ordered list walked by a cursor
 * that wraps at both ends, and named frames in a table looked up by id. Each frame yields a label
 * through a LabelTable, an action and a target menu. Lookups return null or -1 when nothing is
 * found.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class Sequence {

    public int id;
    /**
     * Starts at -1 until a loader sets it, and becomes 0 even when every frame went into the named
     * table.
     */
    public int currentIndex;
    public Vector frames;
    public Hashtable framesById;
    /**
     * Reused for every table lookup, so no key object is allocated per call.
     */
    public Bootstrap lookupKey;

    public Sequence() {
        currentIndex = -1;
        frames = new Vector();
        framesById = new Hashtable();
        lookupKey = new Bootstrap();
    }

    public final StringBuffer renderId(LabelTable hashTable) {
        return hashTable.getLabel(id);
    }

    public final int getFrameCount() {
        return frames.size();
    }

    public final void setCurrentIndex(int index) {
        if (currentIndex != index) {
            currentIndex = index;
        }
    }

    public final StringBuffer renderFrame(LabelTable textTable, int frameIndex) {
        if (frames.size() == 0) {
            return null;
        }
        Frame frame = (Frame) frames.elementAt(frameIndex);
        return frame.render(textTable);
    }

    public final StringBuffer renderById(LabelTable textTable, int frameId) {
        lookupKey.key = frameId;
        Frame frame = (Frame) framesById.get(lookupKey);
        if (frame == null) {
            return null;
        }
        return frame.render(textTable);
    }

    public final int getCurrentAction() {
        // Only an empty list is guarded; otherwise the frame at the cursor is read.
        if (frames.size() == 0) {
            return -1;
        }
        Frame frame = (Frame) frames.elementAt(currentIndex);
        return frame.action;
    }

    public final int getCurrentTarget() {
        if (frames.size() == 0) {
            return -1;
        }
        Frame frame = (Frame) frames.elementAt(currentIndex);
        return frame.targetMenu;
    }

    public final int getActionById(int frameId) {
        lookupKey.key = frameId;
        Frame frame = (Frame) framesById.get(lookupKey);
        if (frame == null) {
            return -1;
        }
        return frame.action;
    }

    public final int getTargetById(int frameId) {
        lookupKey.key = frameId;
        Frame frame = (Frame) framesById.get(lookupKey);
        if (frame == null) {
            return -1;
        }
        return frame.targetMenu;
    }

    public final void previousFrame() {
        // Wraps backwards, e.g. with 3 frames index 0 becomes 2.
        if (frames.size() > 0) {
            currentIndex--;
            if (currentIndex < 0) {
                currentIndex = frames.size() - 1;
            }
        }
    }

    public final void nextFrame() {
        if (frames.size() > 0) {
            // With 3 frames index 2 becomes 0.
            currentIndex = (currentIndex + 1) % frames.size();
        }
    }
}
