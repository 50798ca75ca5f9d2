package unnamed;

/**
 * The holes of a course: par and length of each, and the texts and targets that a
 * challenge shows on a hole.
 */
public final class HoleTable {
    public static final class Info {
        public short introTextId = -1;
        public short tipTextId = -1;
        public short labelTextId = -1;
        public int totalShots;
    }

    private static final byte[] PARS = {4, 4, 3, 4, 5, 4, 3, 4, 5, 4, 4, 3, 4, 5, 4, 3, 4, 5};
    private static final short[] YARDS = {376, 376, 178, 376, 513, 376, 178, 376, 513, 376, 376, 178, 376, 513, 376, 178, 376, 513};

    public final Info[] info = new Info[18];

    public HoleTable() {
        for (int i = 0; i < info.length; i++) {
            info[i] = new Info();
        }
    }

    public final byte getPar(int hole) {
        return PARS[hole];
    }

    public final int getDistance(int hole) {
        return YARDS[hole];
    }

    public final short getHintTextId(int hole, int x, int y) {
        return info[hole].tipTextId;
    }

    public final int getRemaining(int hole, int x, int y) {
        return 0;
    }

    public final int getIndex(int x, int y, int hole) {
        return 0;
    }

    public final int getCount(int hole) {
        return 0;
    }
}
