package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The player's profile and the game in progress: options, the menu selections, the records,
 * the round and its scorecard, and (static) the catalogue of golfers and courses with the
 * names of their paks. Kept in the record store STORE_NAME.
 */
public final class GameState {
    public static final String STORE_NAME = "tw07save";

    // golfers (A) and courses (B): pak base names; index 0 is built in
    private static final String[] CODES_A = {"tw", "vs", "jd", "rg", "jl", "cm"};
    private static final String[] CODES_B = {"peb", "bay", "sco", "saw", "tor", "pin"};
    /**
     * Shared by all callers and rewritten by each setGolferPath or setCoursePath call; copy the
     * text first if it must outlast the next call.
     */
    public static StringBuffer pathA = new StringBuffer(32);
    public static StringBuffer pathB = new StringBuffer(32);
    /**
     * Indexed like CODES_A and CODES_B, 6 entries each. write and read loop over exactly 6, and
     * the constructor always marks index 0 as present.
     */
    public static boolean[] usedA = new boolean[6];
    public static boolean[] usedB = new boolean[6];
    public static int codeA;
    public static int codeB;

    // options
    public byte soundOption;
    public byte musicOption;
    public byte vibrationOption;
    public byte unitsOption;      // distance units: 0 yards, 1 metres
    public byte languageOption;     // language
    public byte swingMode;

    // menu selections
    public byte selectionA;      // golfer
    public byte selectionB;      // course
    public byte currentIndex;    // difficulty 0..2
    public byte mode;            // hole set of a stroke play round, 5 = custom (flagBits)
    public byte matchType;       // hole set of a quick play round
    public byte itemIndex;       // challenge 0..2
    public int flagBits;         // custom holes, bit i = hole i + 1

    // round in progress; rootFlag 1 = none saved
    public byte rootFlag;
    public byte activeSlot;      // golfer of the saved round
    public byte pendingSlot;     // course of the saved round
    public byte viewMode;
    public byte gameType;
    public byte hole;
    public byte currentPlayer;
    public short ballX;
    public short ballY;
    public int holeMask;
    public int playerMask;
    /**
     * One row per player, 7 in all, and each strokes row holds 18 holes. write, read and
     * ShotScene.startRound rely on these sizes.
     */
    public int[] holesPlayed = new int[7];
    public byte[][] strokes = new byte[7][18];

    // records, per difficulty (statistics rows of MenuScreen.drawStatLine)
    public int[][] stats = new int[18][3];          // trophy, difficulty: times won
    /**
     * stats has 18 trophy rows (totalTrophies) by 3 difficulties. stats3 is challenge 0..3 by the
     * 6 courses by difficulty. These sizes fix the save layout.
     */
    public int[][][] stats3 = new int[4][6][3];     // challenge (3 = all of them), course, medal
    public int[] valuesC = new int[3];              // rounds
    public int[] valuesE = new int[3];              // holes
    public int[] valuesF = new int[3];              // best 18-hole score
    public int[] valuesG = new int[3];              // eagles or better
    public int[] valuesH = new int[3];              // best 9-hole score
    public int[] valuesJ = new int[3];              // longest drive
    public int[] valuesM = new int[3];              // top ball speed
    public int[] valuesN = new int[3];              // birdies
    public int[] valuesO = new int[3];              // pars
    public int[] valuesP = new int[3];              // bogeys
    public int[] valuesQ = new int[3];              // double bogeys or worse
    public int[] valuesX = new int[3];              // holes in one
    private int[] rounds18 = new int[3];
    private int[] total18 = new int[3];             // against par
    private int[] rounds9 = new int[3];
    private int[] total9 = new int[3];
    private int[] fairwayHits = new int[3];
    private int[] fairwayTries = new int[3];
    private int[] greenHits = new int[3];
    private int[] overPar = new int[3];
    private int[] seconds = new int[3];
    private int coursesPlayed;

    // the round being played, for its trophies
    private int roundFairways;
    private int roundFairwayTries;
    private int roundGreens;
    private boolean roundOverPar;
    private int birdieRun;

    public GameState() {
        usedA[0] = true;
        usedB[0] = true;
    }

    // Fills pathA with golfer index's pak name: "" for the built-in one, with ".pak" if flag is 1.
    public static void setGolferPath(int index, byte flag) {
        setPath(pathA, CODES_A, index, flag);
    }

    public static void setCoursePath(int index, byte flag) {
        setPath(pathB, CODES_B, index, flag);
    }

    private static void setPath(StringBuffer path, String[] codes, int index, byte flag) {
        path.setLength(0);
        // Index 0 adds no code, so the built-in entry with flag 1 gives just ".pak".
        if (index != 0) {
            path.append(codes[index]);
        }
        if (flag == 1) {
            path.append(".pak");
        }
    }

    // Counts the downloaded golfers after index first and keeps their bits in codeA.
    public static int countA(int first) {
        codeA = mask(usedA, first);
        return bitCount(codeA);
    }

    public static int countB(int first) {
        codeB = mask(usedB, first);
        return bitCount(codeB);
    }

    private static int mask(boolean[] used, int first) {
        int bits = 0;
        // Bit i stands for entry i itself, not its rank, and entries up to first are left out.
        // Example: used {T,F,T,T,F,F} with first 0 gives 0b1100 = 12, count 2.
        for (int i = first + 1; i < used.length; i++) {
            if (used[i]) {
                bits |= 1 << i;
            }
        }
        return bits;
    }

    private static int bitCount(int bits) {
        int count = 0;
        // The unsigned shift ends the loop even when bit 31 is set.
        for (; bits != 0; bits >>>= 1) {
            count += bits & 1;
        }
        return count;
    }

    // All the challenges there are (three a course), and all the trophies there are to win.
    public static int totalChallenges() {
        return 3 * CODES_B.length;
    }

    public static int totalTrophies() {
        return 18;
    }

    /**
     * Only options, selections and the saved-round flag go back to defaults. Records, gameType,
     * currentPlayer, the ball position and the static used flags keep their values.
     */
    public final void reset() {
        soundOption = 1;
        musicOption = 1;
        vibrationOption = 1;
        unitsOption = 0;
        languageOption = 0;
        swingMode = 1;
        selectionA = 0;
        selectionB = 0;
        currentIndex = 0;
        // 4 falls to the default case of ShotScene.holeSet, which plays all 18 holes.
        mode = 4;
        matchType = 0;
        itemIndex = 0;
        flagBits = 0;
        rootFlag = 1;
        activeSlot = 0;
        pendingSlot = 0;
        viewMode = 0;
        hole = 0;
    }

    // The saved round's golfer or course was deleted: the round can't go on.
    public final void resetSlots() {
        // Written at once so that a restart does not offer the round again.
        rootFlag = 1;
        applyChanges();
    }

    // 1-based number of the hole being played.
    public final int getCurrentHole() {
        return hole + 1;
    }

    // Strokes taken so far on the current hole.
    public final int getShotNumber() {
        return strokes[currentPlayer][hole];
    }

    // Challenges won with a medal (statistics row 0).
    public final int challengesWon(byte difficulty, boolean unused) {
        // Medals at any of the three difficulties count. Row 3 of stats3 (all three challenges) is
        // not part of the count.
        int count = 0;
        for (int c = 0; c < 3; c++) {
            for (int course = 0; course < 6; course++) {
                if (stats3[c][course][0] + stats3[c][course][1] + stats3[c][course][2] > 0) {
                    count++;
                }
            }
        }
        return count;
    }

    // Trophies won at the difficulty (statistics row 1).
    public final int trophiesWon(int difficulty) {
        int count = 0;
        for (int i = 0; i < stats.length; i++) {
            if (stats[i][difficulty] > 0) {
                count++;
            }
        }
        return count;
    }

    // Average 18-hole score against par.
    public final byte averageScore18(byte difficulty) {
        // Integer division truncates toward zero: -7 over 2 rounds gives -3, and no rounds gives
        // 0. The byte cast wraps averages outside -128..127.
        return (byte) (rounds18[difficulty] == 0 ? 0 : total18[difficulty] / rounds18[difficulty]);
    }

    // Average 9-hole score against par.
    public final byte averageScore9(byte difficulty) {
        return (byte) (rounds9[difficulty] == 0 ? 0 : total9[difficulty] / rounds9[difficulty]);
    }

    // Fairways hit from the tee of par 4s and 5s, in percent.
    public final int fairwayPercent(byte difficulty) {
        return percent(fairwayHits[difficulty], fairwayTries[difficulty]);
    }

    // Greens hit in regulation, in percent.
    public final int greenPercent(byte difficulty) {
        return percent(greenHits[difficulty], valuesE[difficulty]);
    }

    // Minutes played.
    public final int minutesPlayed(byte difficulty) {
        return seconds[difficulty] / 60;
    }

    // Handicap: strokes over par for 18 holes, from all the holes played.
    public final int handicap(byte difficulty) {
        // Scaled to 18 holes: 20 over par in 40 holes gives 20 * 18 / 40 = 9.
        return valuesE[difficulty] == 0 ? 0 : overPar[difficulty] * 18 / valuesE[difficulty];
    }

    private static int percent(int part, int whole) {
        // Truncated: 3 of 8 gives 37. A zero whole gives 0 instead of dividing.
        return whole == 0 ? 0 : part * 100 / whole;
    }

    /**
     * Adds one each time, so a trophy's value counts its wins, not just whether it is held.
     * currentIndex must be 0..2.
     */
    private void win(int trophy) {
        stats[trophy][currentIndex]++;
    }

    public final void startRecords() {
        roundFairways = 0;
        roundFairwayTries = 0;
        roundGreens = 0;
        roundOverPar = false;
        birdieRun = 0;
    }

    // A shot was struck: its launch speed and, from the tee, the drive's length and lie.
    public final void recordShot(int speed, int drive, int lie, int par) {
        int d = currentIndex;
        valuesM[d] = Math.max(valuesM[d], speed);
        // Only a tee shot passes a drive above 0. Fairway tries count only on holes with par over
        // 3, and lie 2 is the hit.
        if (drive > 0) {
            valuesJ[d] = Math.max(valuesJ[d], drive);
            if (drive > 4242) {
                win(3);
            }
            if (par > 3) {
                fairwayTries[d]++;
                roundFairwayTries++;
                if (lie == 2) {
                    fairwayHits[d]++;
                    roundFairways++;
                }
            }
        }
    }

    // The green was reached in regulation.
    public final void recordGreen() {
        greenHits[currentIndex]++;
        roundGreens++;
    }

    // A hole was holed: the score and how the last shot was played.
    public final void recordHole(int score, int par, int lastLie, int lastDistance, int wind, int time) {
        int d = currentIndex;
        int toPar = score - par;
        valuesE[d]++;
        overPar[d] += toPar;
        seconds[d] += time;
        // A par-3 ace has toPar -2, so on that one hole it also counts as an eagle and wins
        // trophies 12, 4 and 1.
        if (score == 1) {
            valuesX[d]++;
            win(12);
        }
        if (toPar <= -2) {
            valuesG[d]++;
            win(4);
        }
        // Any score of -3 or better has already passed the -2 test, so trophy 11 always comes with
        // trophy 4.
        if (toPar <= -3) {
            win(11);
        }
        if (toPar == -1) {
            valuesN[d]++;
        } else if (toPar == 0) {
            valuesO[d]++;
        } else if (toPar == 1) {
            valuesP[d]++;
        } else if (toPar > 1) {
            valuesQ[d]++;
        }
        if (toPar < 0) {
            win(1);
            // The trophy is won on reaching exactly three in a row. A fourth birdie does not win
            // it again until a par or worse resets the run; startRecords also clears it.
            if (++birdieRun == 3) {
                win(14);
            }
        } else {
            birdieRun = 0;
        }
        if (toPar > 0) {
            roundOverPar = true;
        }
        if (toPar <= 0 && wind > 219) {
            win(2);
        }
        if (toPar < 0 && wind > 292) {
            win(5);
        }
        // ShotScene passes the distance from the last stroke's start to the hole.
        if (lastLie == 3 && lastDistance > 160) {
            win(8);
        }
        if (lastLie == 5 || lastLie == 6) {
            win(13);
        }
    }

    // The round is over: its score against par over the number of holes played.
    public final void recordRound(int holes, int toPar, int score) {
        int d = currentIndex;
        valuesC[d]++;
        // Trophy 0 counts every recorded round, whatever its length.
        win(0);
        // Only 9 and 18 holes feed the averages and best scores; a round of any other length only
        // counts as a round.
        if (holes == 18) {
            rounds18[d]++;
            total18[d] += toPar;
            // 0 stands for no score yet, so the first round sets it and after that the lowest
            // stays.
            valuesF[d] = valuesF[d] == 0 ? score : Math.min(valuesF[d], score);
            if (toPar < 0) {
                win(10);
            }
        } else if (holes == 9) {
            rounds9[d]++;
            total9[d] += toPar;
            valuesH[d] = valuesH[d] == 0 ? score : Math.min(valuesH[d], score);
        }
        // At least one try is needed, so a round of par 3s alone never wins the all-fairways
        // trophy.
        if (roundFairwayTries > 0 && roundFairways == roundFairwayTries) {
            win(6);
        }
        if (roundGreens == holes) {
            win(7);
        }
        if (!roundOverPar) {
            win(9);
        }
        // One bit per course in selectionB. Once all 6 are set (63), every later round wins trophy
        // 15 again.
        coursesPlayed |= 1 << selectionB;
        if (coursesPlayed == (1 << CODES_B.length) - 1) {
            win(15);
        }
    }

    // A challenge of the course won at the difficulty: its medal, and the course's when all three are won.
    public final void winChallenge(int challenge, int course, int difficulty) {
        // Set to 1 rather than counted, so winning again changes nothing here. Trophies 16 and 17
        // below are counted again on each win.
        stats3[challenge][course][difficulty] = 1;
        boolean all = true;
        boolean medals = true;
        boolean golds = true;
        for (int c = 0; c < 3; c++) {
            all &= stats3[c][course][difficulty] > 0;
            // all needs each of the three challenges at this difficulty. medals needs each one won
            // at some difficulty, and golds needs each one won at difficulty 2.
            medals &= stats3[c][course][0] + stats3[c][course][1] + stats3[c][course][2] > 0;
            golds &= stats3[c][course][2] > 0;
        }
        if (all) {
            stats3[3][course][difficulty] = 1;
        }
        if (medals) {
            win(16);
        }
        if (golds) {
            win(17);
        }
    }

    // Statistics and their running totals, in the order they are saved.
    private int[][] statistics() {
        // This order is the save order. Each call builds a new array holding the same arrays, so
        // clearing or reading through it changes the fields. Adding, removing or moving an entry
        // changes the layout, and older saves then read wrongly or fail.
        return new int[][] {valuesC, valuesE, valuesF, valuesG, valuesH, valuesJ, valuesM, valuesN, valuesO, valuesP, valuesQ, valuesX,
                rounds18, total18, rounds9, total9, fairwayHits, fairwayTries, greenHits, overPar, seconds};
    }

    // Reset all records.
    public final void resetRecords() {
        resetStatistics();
        resetAwards();
        resetTrophies();
    }

    // Reset statistics.
    public final void resetStatistics() {
        int[][] values = statistics();
        for (int i = 0; i < values.length; i++) {
            clear(values[i]);
        }
        coursesPlayed = 0;
    }

    // Reset awards.
    public final void resetAwards() {
        for (int c = 0; c < stats3.length; c++) {
            for (int course = 0; course < stats3[c].length; course++) {
                clear(stats3[c][course]);
            }
        }
    }

    // Reset trophies.
    public final void resetTrophies() {
        for (int i = 0; i < stats.length; i++) {
            clear(stats[i]);
        }
    }

    private static void clear(int[] values) {
        for (int i = 0; i < values.length; i++) {
            values[i] = 0;
        }
    }

    // First start: creates the record store with the current values.
    public final void saveState() {
        // Writes only when the store is absent, so existing saved data is never overwritten here.
        if (!PakStore.exists(STORE_NAME)) {
            applyChanges();
        }
    }

    // Reads the record store; the sound choice made at this start is kept.
    public final void loadState() {
        byte[] data = PakStore.load(null, STORE_NAME);
        // With no store yet, the current values stay.
        if (data == null) {
            return;
        }
        byte sound = soundOption;
        try {
            read(new DataInputStream(new ByteArrayInputStream(data)));
        } catch (Exception e) {
            // reset() restores only options and selections; records read before the failure keep
            // what was read.
            reset();
        }
        soundOption = sound;
    }

    // Writes the state to the record store.
    public final boolean applyChanges() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            write(new DataOutputStream(bytes));
            byte[] data = bytes.toByteArray();
            // Returns false on a failed store or on any exception while writing.
            return PakStore.store(STORE_NAME, data, data.length, false);
        } catch (Exception e) {
            return false;
        }
    }

    private void write(DataOutputStream out) throws java.io.IOException {
        // 19 bytes in this exact order, which read takes back at the same positions. The whole
        // save is 19 + 4 + 4 + 8 + 12 + 154 + 216 + 288 + 252 + 4 = 961 bytes.
        byte[] bytes = {soundOption, musicOption, vibrationOption, unitsOption, languageOption, swingMode,
                selectionA, selectionB, currentIndex, mode, matchType, itemIndex,
                rootFlag, activeSlot, pendingSlot, viewMode, gameType, hole, currentPlayer};
        out.write(bytes);
        out.writeInt(flagBits);
        out.writeShort(ballX);
        out.writeShort(ballY);
        out.writeInt(holeMask);
        out.writeInt(playerMask);
        for (int i = 0; i < 6; i++) {
            // usedA and usedB are interleaved per index.
            out.writeBoolean(usedA[i]);
            out.writeBoolean(usedB[i]);
        }
        for (int p = 0; p < 7; p++) {
            out.writeInt(holesPlayed[p]);
            // Each player takes an int and then 18 stroke bytes: 22 bytes, 154 for all 7.
            out.write(strokes[p]);
        }
        for (int i = 0; i < 18; i++) {
            writeInts(out, stats[i]);
        }
        for (int c = 0; c < 4; c++) {
            for (int course = 0; course < 6; course++) {
                writeInts(out, stats3[c][course]);
            }
        }
        int[][] values = statistics();
        for (int i = 0; i < values.length; i++) {
            writeInts(out, values[i]);
        }
        out.writeInt(coursesPlayed);
    }

    private void read(DataInputStream in) throws java.io.IOException {
        byte[] bytes = new byte[19];
        // A shorter store throws EOFException here or later, which loadState catches.
        in.readFully(bytes);
        soundOption = bytes[0];
        musicOption = bytes[1];
        vibrationOption = bytes[2];
        unitsOption = bytes[3];
        languageOption = bytes[4];
        swingMode = bytes[5];
        selectionA = bytes[6];
        selectionB = bytes[7];
        currentIndex = bytes[8];
        mode = bytes[9];
        matchType = bytes[10];
        itemIndex = bytes[11];
        rootFlag = bytes[12];
        activeSlot = bytes[13];
        pendingSlot = bytes[14];
        viewMode = bytes[15];
        gameType = bytes[16];
        hole = bytes[17];
        currentPlayer = bytes[18];
        flagBits = in.readInt();
        ballX = in.readShort();
        ballY = in.readShort();
        holeMask = in.readInt();
        playerMask = in.readInt();
        for (int i = 0; i < 6; i++) {
            usedA[i] = in.readBoolean();
            usedB[i] = in.readBoolean();
        }
        for (int p = 0; p < 7; p++) {
            holesPlayed[p] = in.readInt();
            in.readFully(strokes[p]);
        }
        for (int i = 0; i < 18; i++) {
            readInts(in, stats[i]);
        }
        for (int c = 0; c < 4; c++) {
            for (int course = 0; course < 6; course++) {
                readInts(in, stats3[c][course]);
            }
        }
        int[][] values = statistics();
        for (int i = 0; i < values.length; i++) {
            readInts(in, values[i]);
        }
        coursesPlayed = in.readInt();
    }

    private static void writeInts(DataOutputStream out, int[] values) throws java.io.IOException {
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    private static void readInts(DataInputStream in, int[] values) throws java.io.IOException {
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
    }
}
