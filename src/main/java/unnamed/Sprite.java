/*
 * Builds and holds sprite assets read from IGL-format data. The instance registered in
 * ResourceCache acts as a loader: its load method checks the header and parses a new Sprite. A
 * loaded sprite holds an array of Sequences and a current sequence index. Most other methods
 * forward to the current sequence, so currentIndex must name a valid sequence before any of them
 * is called.
 */
package unnamed;

public final class Sprite extends Asset {

    /**
     * Starts at -1 until load or parse sets it to 0, and selects the sequence the forwarding
     * methods use.
     */
    public int currentIndex = -1;
    public Sequence[] sequences;

    public final StringBuffer renderCurrent(LabelTable textTable) {
        return sequences[currentIndex].renderId(textTable);
    }

    public final void setCurrent(int sequenceIndex) {
        if (currentIndex != sequenceIndex) {
            currentIndex = sequenceIndex;
        }
    }

    /**
     * Counts the frames in the current sequence's ordered list, not the number of sequences.
     */
    public final int getSequenceCount() {
        return sequences[currentIndex].getFrameCount();
    }

    public final int getCurrentIndex() {
        return sequences[currentIndex].currentIndex;
    }

    public final void setFrame(int frameIndex) {
        sequences[currentIndex].setCurrentIndex(frameIndex);
    }

    public final StringBuffer renderFrame(LabelTable textTable, int frameIndex) {
        return sequences[currentIndex].renderFrame(textTable, frameIndex);
    }

    public final StringBuffer renderById(LabelTable textTable, int frameNameId) {
        return sequences[currentIndex].renderById(textTable, frameNameId);
    }

    public final int getCurrentAction() {
        return sequences[currentIndex].getCurrentAction();
    }

    public final int getCurrentTarget() {
        return sequences[currentIndex].getCurrentTarget();
    }

    public final int getActionById(int frameNameId) {
        return sequences[currentIndex].getActionById(frameNameId);
    }

    public final int getTargetById(int frameNameId) {
        return sequences[currentIndex].getTargetById(frameNameId);
    }

    public final void previousFrame() {
        sequences[currentIndex].previousFrame();
    }

    public final void nextFrame() {
        sequences[currentIndex].nextFrame();
    }

    // Accepts only "IGL" data of the sprite kind in format version 0 or 1.
    public final Asset load(byte[] buffer, String key) {
        if (buffer[0] != 'I' || buffer[1] != 'G' || buffer[2] != 'L') {
            return null;
        }
        if (buffer[3] != ResourceCache.KIND_SPRITE.intValue()) {
            return null;
        }
        if (buffer[4] > 1) {
            return null;
        }
        // The key argument is not used, and the registered loader itself keeps no sequences.
        Sprite sprite = new Sprite();
        if (!sprite.parse(buffer)) {
            return null;
        }
        sprite.currentIndex = 0;
        return sprite;
    }

    /**
     * Layout after the 5-byte header: a 2-byte sequence count at offset 5, then per sequence a
     * 2-byte id, 2 skipped bytes, a 2-byte frame count and 8 bytes per frame. A sequence with 2
     * frames therefore takes 22 bytes, and the first sequence starts at offset 7.
     */
    private boolean parse(byte[] buffer) {
        int offset = 5;
        int sequenceCount = PakStore.readShort(buffer, 5);
        offset += 2;
        sequences = new Sequence[sequenceCount];
        int sequenceIndex = 0;

        do {
            if (sequenceIndex >= sequenceCount) {
                break;
            }
            Sequence sequence = new Sequence();
            int sequenceId = PakStore.readShort(buffer, offset);
            offset += 2;
            sequence.id = sequenceId;
            // two bytes that are not used here
            offset += 2;
            int frameCount = PakStore.readShort(buffer, offset);
            offset += 2;
            for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                // Each frame is four shorts in order (target menu, action, label id, frame name
                // id), while Frame takes them as target, label, action.
                int targetMenu = PakStore.readShort(buffer, offset);
                offset += 2;
                int action = PakStore.readShort(buffer, offset);
                offset += 2;
                int labelId = PakStore.readShort(buffer, offset);
                offset += 2;
                Frame frame = new Frame(targetMenu, labelId, action);
                int frameNameId = PakStore.readShort(buffer, offset);
                offset += 2;
                // Name id 0 puts a frame in the ordered list; any other id makes it reachable only
                // through the id table.
                if (frameNameId == 0) {
                    sequence.frames.addElement(frame);
                } else {
                    sequence.framesById.put(new Bootstrap(frameNameId), frame);
                }
            }

            // The cursor starts at the first frame, while a sequence with no frames keeps -1.
            if (frameCount > 0) {
                sequence.currentIndex = 0;
            }
            sequences[sequenceIndex] = sequence;
            sequenceIndex++;
        } while (true);
        // parse never returns false, so load rejects data only through its header checks.
        setCurrent(0);
        return true;
    }
}
