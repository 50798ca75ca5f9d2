/*
 * Parses a course data pack, chosen by id, into up to three reusable ModelPart slots and serves
 * their values by index. loadModel walks the buffer with one running offset, so fields are read
 * strictly in file order. Each part's kind byte decides which optional block comes before its goal
 * and tee values.
 */
package unnamed;

public final class ModelBank {

    /**
     * Slots are reused across loads: existing parts are reset, not replaced, so a file may hold at
     * most three parts.
     */
    public ModelPart[] models = new ModelPart[3];
    public int selectedTee;
    public int selectedGoal;

    public final void loadModel(byte id) {
        byte[] data = null;

        switch(id) {
            case 0: data = PakStore.loadPak("peb.chd"); break;
            case 1: data = PakStore.loadPak("bay/bay.chd"); break;
            case 2: data = PakStore.loadPak("sco/sco.chd"); break;
            case 3: data = PakStore.loadPak("saw/saw.chd"); break;
            case 4: data = PakStore.loadPak("tor/tor.chd"); break;
            case 5: data = PakStore.loadPak("pin/pin.chd"); break;
        }

        // Skips a three-byte header; offset 3 holds the part count.
        int ptr = 3;
        int count = data[ptr++] & 0xFF;

        for(int i = 0; i < count; i++) {
            if(models[i] == null) models[i] = new ModelPart();
            else models[i].reset();

            // One byte before each kind is skipped.
            ptr++;
            models[i].kind = (byte)(data[ptr++] & 0xFF);

            models[i].introTextId = readShort(data, ptr);
            ptr += 2;

            models[i].hole = readShort(data, ptr);
            ptr += 2;

            // Kinds 1 and 2 read one shots byte; kinds 0 and 4 read sample groups, kind 4 after a
            // time limit; other kinds read nothing extra. Fields a kind skips keep the values from
            // an earlier load of that slot.
            if(models[i].kind != 0 && models[i].kind != 4) {
                if(models[i].kind != 3 && (models[i].kind == 1 || models[i].kind == 2)) {
                    models[i].shots = (byte)(data[ptr++] & 0xFF);
                }
            } else {
                if(models[i].kind == 4) {
                    models[i].timeLimit = readShort(data, ptr);
                    ptr += 2;
                }

                models[i].targetShots = (byte)(data[ptr++] & 0xFF);
                models[i].sampleCount = (byte)(data[ptr++] & 0xFF);

                models[i].groupIds   = new byte[models[i].sampleCount];
                models[i].groupSizes = new byte[models[i].sampleCount];

                models[i].xValues = new short[models[i].sampleCount][];
                models[i].yValues = new short[models[i].sampleCount][];
                models[i].zValues = new short[models[i].sampleCount][];
                models[i].radii = new short[models[i].sampleCount][];

                // Each group is an id byte, a size byte, then size records of four shorts (x, y,
                // z, radius), 8 bytes each; 2 groups of 3 samples take 2*2 + 6*8 = 52 bytes.
                for(int g = 0; g < models[i].sampleCount; g++) {
                    models[i].groupIds[g] = (byte)(data[ptr++] & 0xFF);
                    models[i].groupSizes[g] = (byte)(data[ptr++] & 0xFF);

                    models[i].xValues[g] = new short[models[i].groupSizes[g]];
                    models[i].yValues[g] = new short[models[i].groupSizes[g]];
                    models[i].zValues[g] = new short[models[i].groupSizes[g]];
                    models[i].radii[g] = new short[models[i].groupSizes[g]];

                    for(int v = 0; v < models[i].groupSizes[g]; v++) {
                        models[i].xValues[g][v] = readShort(data, ptr);
                        ptr += 2;

                        models[i].yValues[g][v] = readShort(data, ptr);
                        ptr += 2;

                        models[i].zValues[g][v] = readShort(data, ptr);
                        ptr += 2;

                        models[i].radii[g][v] = readShort(data, ptr);
                        ptr += 2;
                    }
                }
            }

            // All kinds end with three goals and then three tees, indexed by difficulty 0 to 2.
            models[i].goals[0] = readShort(data, ptr);
            ptr += 2;

            models[i].goals[1] = readShort(data, ptr);
            ptr += 2;

            models[i].goals[2] = readShort(data, ptr);
            ptr += 2;

            models[i].tees[0] = readShort(data, ptr);
            ptr += 2;

            models[i].tees[1] = readShort(data, ptr);
            ptr += 2;

            models[i].tees[2] = readShort(data, ptr);
            ptr += 2;
        }
    }

    // Little-endian 16-bit value.
    private static short readShort(byte[] buf, int ptr) {
        // Bytes 0x34, 0x12 give 0x1234; values from 0x8000 up come back negative.
        return (short)((buf[ptr + 1] & 0xFF) << 8 | buf[ptr] & 0xFF);
    }

    /**
     * Valid only for parts of kind 0 or 4, whose group arrays are filled.
     */
    public final short getRadius(byte part, byte group, byte sample) {
        return models[part].radii[group][sample];
    }

    public final short getXValue(byte part, byte group, byte sample) {
        return models[part].xValues[group][sample];
    }

    public final short getYValue(byte part, byte group, byte sample) {
        return models[part].yValues[group][sample];
    }

    public final short getZValue(byte part, byte group, byte sample) {
        return models[part].zValues[group][sample];
    }

    public final void selectDifficulty(int part, int difficulty) {
        selectedTee = models[part].tees[difficulty];
        selectedGoal = models[part].goals[difficulty];
    }

    public final int countVertices(int part) {
        int n = 0;
        for(int i = 0; i < models[part].sampleCount; i++) {
            n += models[part].groupSizes[i];
        }
        return n;
    }

    /**
     * Note the group, sample, part order. Returns the sizes of earlier groups plus sample + 1, a
     * 1-based flat index: with sizes {4, 3}, group 1, sample 0 gives 5.
     */
    public final int vertexOffset(int group, int sample, int part) {
        int n = 0;
        for(int i = 0; i < group; i++) {
            n += models[part].groupSizes[i];
        }
        return n + (sample + 1);
    }
}
