/*
 * Provides integer-only math: shift-based scale conversions, sine and cosine from a quarter-wave
 * table, Newton square roots, an arctangent built on a polynomial arcsine, a linear congruential
 * random generator, and an in-place recursive sort of Depth items. In the angle convention,
 * toFixed2(360) = 1440 units make a full turn, so 4 units make one degree, and sin, cos and atan2
 * all use it.
 */
package unnamed;

public final class TrigMath {

    /**
     * Indexed by half an angle unit; sin folds each angle into the first quarter turn, so the
     * index runs from 0 at zero to 180 at a quarter turn.
     */
    private static final short[] sineTable = {
            0, 2, 4, 7, 9, 11, 13, 16, 18, 20, 22, 25, 27, 29, 31, 33, 36, 38,
            40, 42, 44, 47, 49, 51, 53, 55, 58, 60, 62, 64, 66, 68, 71, 73, 75,
            77, 79, 81, 83, 85, 88, 90, 92, 94, 96, 98, 100, 102, 104, 106, 108,
            110, 112, 114, 116, 118, 120, 122, 124, 126, 128, 130, 132, 134,
            136, 138, 139, 141, 143, 145, 147, 149, 150, 152, 154, 156, 158,
            159, 161, 163, 165, 166, 168, 170, 171, 173, 175, 176, 178, 179,
            181, 183, 184, 186, 187, 189, 190, 192, 193, 195, 196, 198, 199,
            200, 202, 203, 204, 206, 207, 208, 210, 211, 212, 213, 215, 216,
            217, 218, 219, 221, 222, 223, 224, 225, 226, 227, 228, 229, 230,
            231, 232, 233, 234, 235, 236, 237, 237, 238, 239, 240, 241, 241,
            242, 243, 243, 244, 245, 245, 246, 247, 247, 248, 248, 249, 249,
            250, 250, 251, 251, 252, 252, 252, 253, 253, 254, 254, 254, 254,
            255, 255, 255, 255, 255, 256, 256, 256, 256, 256, 256, 256, 256
    };

    /**
     * Shifts multiply or divide by powers of two; right shifts are arithmetic, so negative values
     * round toward minus infinity, e.g. fromFixed(-1) is -1.
     */
    public static final int toFixed(final int value)
    {
        return value << 4;
    }

    public static final int fromFixed(final int value)
    {
        return value >> 4;
    }

    public static final int fromFixedAlt(final int value)
    {
        return value >> 4;
    }

    public static final int toFixedAlt(final int value)
    {
        return value << 4;
    }

    public static final int fromFixed12(final int value)
    {
        return value >> 12;
    }

    public static final int toInt(final int value)
    {
        return value >> 8;
    }

    public static final int toFixed8(final int value)
    {
        return value << 8;
    }

    public static final int toFixed2(final int value)
    {
        return value << 2;
    }

    public static final int identityA(final int value)
    {
        return value;
    }

    public static final int toFixed4(final int value)
    {
        return value << 4;
    }

    public static final int identityB(final int value)
    {
        return value;
    }

    /**
     * Runs 16 Newton steps toward the square root of value*256, starting from (value+256)/2, and
     * returns 0 for negative input; e.g. 256 starts at 256 and stays there, since (256 +
     * 65536/256)/2 = 256.
     */
    public static final int sqrt256(final int value)
    {
        final long limit = value;
        long cand = (limit + 256L) >> 1;
        if (value < 0)
            return 0;
        for (int iter = 16; iter > 0; --iter)
        {
            if (cand == 0L)
                return 0;
            cand = (cand + (limit * 256L) / cand) >> 1;
        }
        return (int) cand;
    }

    /**
     * Same as sqrt256 with scale 1024, so it approaches the square root of value*1024.
     */
    public static final int sqrt1024(final int value)
    {
        final long limit = value;
        long cand = (limit + 1024L) >> 1;
        if (value < 0)
            return 0;
        for (int iter = 16; iter > 0; --iter)
        {
            if (cand == 0L)
                return 0;
            cand = (cand + (limit * 1024L) / cand) >> 1;
        }
        return (int) cand;
    }

    /**
     * Plain integer square root by 16 Newton steps from (value+1)/2, with no negative check; e.g.
     * 16 goes 8, 5, 4, 4. A zero candidate ends early with 0.
     */
    public static final int sqrt(final int value)
    {
        final long limit = value;
        long cand = (limit + 1L) >> 1;
        for (int iter = 16; iter > 0; --iter)
        {
            if (cand == 0L)
                return 0;
            cand = (cand + limit / cand) >> 1;
        }
        return (int) cand;
    }

    public static final int sin(int value)
    {
        boolean negative = false;
        // Sine is odd, so the sign is set aside and the angle made positive.
        if (value < 0)
        {
            negative = true;
            value = -value;
        }

        int lookup = value % toFixed2(360);

        // Folds each quadrant onto the first and flips the sign in the third and fourth; e.g. 400
        // units (100 degrees) becomes 320, table index 160, positive.
        if (lookup > toFixed2(270))
        {
            lookup = toFixed2(360) - lookup;
            negative = !negative;
        }
        else if (lookup > toFixed2(180))
        {
            lookup = lookup - toFixed2(180);
            negative = !negative;
        }
        else if (lookup > toFixed2(90))
        {
            lookup = toFixed2(180) - lookup;
        }

        return negative ? -sineTable[lookup >> 1] : sineTable[lookup >> 1];
    }

    public static final int cos(final int value)
    {
        // Cosine is sine shifted forward a quarter turn of 360 units.
        return sin(value + toFixed2(90));
    }

    public static final int mulDiv(final int a, final int b, final int c)
    {
        // Multiplies in long so a*b cannot overflow before the division; c of zero throws
        // ArithmeticException, and the quotient is truncated back to int.
        return (int) (((long) a * (long) b) / c);
    }

    /**
     * Approximates an arcsine in angle units for input in -256..256; sqrt256 returns 0 when the
     * magnitude passes 256.
     */
    private static int asinApprox(int value)
    {
        boolean negative = false;
        if (value < 0)
        {
            negative = true;
            value = -value;
        }
        final int alt = sqrt256(256 - value);
        int result = 0;
        // Horner evaluation of a cubic in value/256, each step truncating with integer division.
        result = -4 * value / 256;
        result += 19;
        result = result * value / 256;
        result -= 54;
        result = result * value / 256;
        result += 402;
        // Example: input 0 gives alt 256 and polynomial 402, so 360 - 256*402*720/205824 = 0.
        result = toFixed2(90) - alt * result * toFixed2(180) / 205824;
        return negative ? -result : result;
    }

    /**
     * Turns a tangent scaled by 256 into the matching sine, ratio*256/sqrt(65536 + ratio²), before
     * taking its arcsine; squaring ratio/16 keeps the product in int.
     */
    private static int atanRatio(final int value)
    {
        final int alt = sqrt256(256 + (value >> 4) * (value >> 4));
        if (alt == 0)
            return toFixed2(90);
        return asinApprox((value * 256) / alt);
    }

    public static final int atan2(final int y, final int x)
    {
        if (y == 0)
        {
            return x >= 0 ? 0 : toFixed2(180);
        }
        if (x == 0)
        {
            return y > 0 ? toFixed2(90) : -toFixed2(90);
        }

        // Ratio of y to x scaled by 256 and truncated. Example: y = x = 1 gives 256, sine 181, and
        // 180 units, which is 45 degrees.
        final int alt = (256 * y) / x;
        final int ratio = atanRatio(Math.abs(alt));

        if (x > 0)
        {
            if (y > 0)
                return ratio;
            return -ratio;
        }

        // With x negative, the angle is mirrored across the y axis, so results fall in (-720,
        // 720].
        return y > 0 ? toFixed2(180) - ratio : ratio - toFixed2(180);
    }

    public static final void nextSeed(final Point2 seed)
    {
        // Linear congruential step: int multiplication wraps modulo 2^32, and bits 16..30 of the
        // new state become a result in 0..32767 stored in x.
        seed.y = seed.y * 1103515245 + 12345;
        seed.x = (seed.y >> 16) & 0x00007FFF;
    }

    public static final int nextRandom(final IntBox seed)
    {
        // Same step as nextSeed, but the state lives in an IntBox and the result is returned.
        seed.value = seed.value * 1103515245 + 12345;
        return (seed.value >> 16) & 0x00007FFF;
    }

    /**
     * Quicksorts arr[begin..end] inclusive in place around the middle element, moving items behind
     * the pivot left and items in front of it right; a range of one or no items is left untouched.
     */
    public static void sortItems(final int begin, final int end, final Depth[] arr)
    {
        int left = begin;
        int right = end;
        Depth temp = null;

        if (end > begin)
        {
            final Depth pivot = arr[(begin + end) / 2];
            while (left <= right)
            {
                // The bounds checks stop the scans at the range ends even when every item compares
                // the same way.
                while ((left < end) && (arr[left].isBehind(pivot)))
                {
                    left++;
                }
                while ((right > begin) && (arr[right].isInFrontOf(pivot)))
                {
                    right--;
                }
                // Swapping and stepping past both indices keeps the loop moving when both items
                // equal the pivot.
                if (left <= right)
                {
                    temp = arr[left];
                    arr[left] = arr[right];
                    arr[right] = temp;
                    left++;
                    right--;
                }
            }
            // Recurses only on sides that still hold more than one item.
            if (begin < right)
            {
                sortItems(begin, right, arr);
            }
            if (left < end)
            {
                sortItems(left, end, arr);
            }
        }
    }

}
