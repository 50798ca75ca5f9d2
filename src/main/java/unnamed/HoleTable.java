package unnamed;

/**
 * The holes of a course: par and length of each, and what a challenge shows on its hole
 * (texts, targets, shots allowed).
 */
public final class HoleTable {
    public static final class Info {
        public short introTextId = -1;
        public short tipTextId = -1;
        public short labelTextId = -1;
        public int totalShots;
    }

    /**
     * Indexed by hole 0..17; these pars and lengths serve every course. Each nine is par 36, 72 in
     * all.
     */
    private static final byte[] PARS = {4, 4, 3, 4, 5, 4, 3, 4, 5, 4, 4, 3, 4, 5, 4, 3, 4, 5};
    private static final short[] YARDS = {376, 376, 178, 376, 513, 376, 178, 376, 513, 376, 376, 178, 376, 513, 376, 178, 376, 513};

    public final Info[] info = new Info[18];
    // the challenge's targets (x, z, radius) and the next one to reach; the pin when there are none
    public int[] targetX = new int[0];
    public int[] targetZ = new int[0];
    public int[] targetRadius = new int[0];
    public int target;
    public int attempt;
    public final Vector3 pin = new Vector3();

    public HoleTable() {
        for (int i = 0; i < info.length; i++) {
            info[i] = new Info();
        }
    }

    // Sets the hole's texts and targets from challenge part of the course's challenge data.
    public final void setChallenge(ModelBank bank, int part, int hole) {
        ModelPart challenge = bank.models[part];
        // Kinds 0 and 4 score the targets reached. Other kinds count shots against
        // challenge.shots.
        boolean targets = challenge.kind == 0 || challenge.kind == 4;
        Info hint = info[hole];
        hint.introTextId = challenge.introTextId;
        hint.tipTextId = (short) (targets ? 203 : 204);
        hint.labelTextId = (short) (targets ? 206 : 207);
        hint.totalShots = targets ? challenge.targetShots : challenge.shots;
        int count = targets ? bank.countVertices(part) : 0;
        targetX = new int[count];
        targetZ = new int[count];
        targetRadius = new int[count];
        // The targets test in the condition skips the loop for kinds without targets.
        for (byte g = 0; g < challenge.sampleCount && targets; g++) {
            for (byte s = 0; s < challenge.groupSizes[g]; s++) {
                // Each target lands at its offset less one, so the targets fill 0..count-1 in
                // vertexOffset order.
                int n = bank.vertexOffset(g, s, part) - 1;
                targetX[n] = bank.getXValue((byte) part, g, s);
                targetZ[n] = bank.getZValue((byte) part, g, s);
                targetRadius[n] = bank.getRadius((byte) part, g, s);
            }
        }
        target = 0;
        attempt = 0;
    }

    // Clears what a challenge set on the hole.
    public final void clear(int hole) {
        // Only targetX is emptied. getRemaining, getIndex and getCount look only at
        // targetX.length, so the other arrays go unread while it is empty.
        info[hole] = new Info();
        targetX = new int[0];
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

    // Distance from (x, y) to the next target, or to the pin.
    public final int getRemaining(int hole, int x, int y) {
        // Once every target is passed (target == length), the distance is measured to the pin
        // instead.
        int dx = (target < targetX.length ? targetX[target] : pin.x) - x;
        int dz = (target < targetX.length ? targetZ[target] : pin.z) - y;
        return TrigMath.sqrt(dx * dx + dz * dz);
    }

    // Number of the target to reach next, or of the attempt.
    public final int getIndex(int x, int y, int hole) {
        // 1-based and capped at the count: with 3 targets and target 3 it gives min(4, 3) = 3.
        return Math.min(targetX.length > 0 ? target + 1 : attempt + 1, getCount(hole));
    }

    public final int getCount(int hole) {
        return targetX.length > 0 ? targetX.length : info[hole].totalShots;
    }
}
