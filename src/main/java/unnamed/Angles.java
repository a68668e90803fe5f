/*
 * Converts a two-dimensional vector into an even direction index on a 32-step scale and estimates
 * its length, using integer trigonometry tables scaled by 10000. directionIndex picks the quadrant
 * from the component signs, scans TAN_TABLE with the ratio of the components and rounds the hit
 * down to an even index. directionOf then divides the components by the matching SIN_TABLE and
 * COS_TABLE entries and packs the index and distance into a Heading. normalizeAngle separately
 * wraps any int into 0..31.
 */
package unnamed;

public class Angles {

    // lookup tables for 32 directions, values scaled by 10000
    private static final int[] TAN_TABLE = {0, 1989, 4142, 6682, 10000, 14966, 24142, 50273, Integer.MAX_VALUE, -50273, -24142, -14966, -10000, -6682, -4142, -1989, 0, 1989, 4142, 6682, 10000, 14966, 24142, 50273, Integer.MAX_VALUE, -50273, -24142, -14966, -10000, -6682, -4142, -1989};
    private static final int[] SIN_TABLE = {0, 1951, 3827, 5556, 7071, 8315, 9239, 9808, 10000, 9808, 9239, 8315, 7071, 5556, 3827, 1951, 0, -1951, -3827, -5556, -7071, -8315, -9239, -9808, -10000, -9808, -9239, -8315, -7071, -5556, -3827, -1951};
    private static final int[] COS_TABLE = {10000, 9808, 9239, 8315, 7071, 5556, 3827, 1951, 0, -1951, -3827, -5556, -7071, -8315, -9239, -9808, -10000, -9808, -9239, -8315, -7071, -5556, -3827, -1951, 0, 1951, 3827, 5556, 7071, 8315, 9239, 9808};

    public static int normalizeAngle(int angle) {
        // Shifting right then left by 5 rounds toward negative infinity to a multiple of 32, so
        // the difference lies in 0..31 even for negative input: -5 gives -5 - (-32) = 27, and 37
        // gives 5.
        int result = angle - (angle >> 5 << 5);
        if (result < 0) {
            result += 32;
        }

        return result;
    }

    /**
     * Axes give 0 for negative y, 8 for positive x, 16 for positive y and 24 for negative x; exact
     * diagonals give 4, 12, 20 and 28; a zero vector gives 0. Components above 214748 in magnitude
     * overflow the times-10000 products.
     */
    public static int directionIndex(int x, int y) {

        if (x > 0) {
            if (y > 0) {
                if (x > y) {
                    // Negating puts the ratio below -10000, matching the negative run from index
                    // 9: x=3, y=1 gives -30000, which passes -50273 and stops at 10.
                    int ratio = -1 * x * 10000 / y;
                    int index;

                    for (index = 9; ratio > TAN_TABLE[index]; ++index) {
                    }

                    // Clearing the low bit rounds odd indices down, so only 16 of the 32
                    // directions are returned.
                    return index >> 1 << 1;
                } else if (x < y) {
                    int ratio = -1 * x * 10000 / y;
                    int index;

                    for (index = 13; ratio > TAN_TABLE[index]; ++index) {
                    }

                    return index >> 1 << 1;
                } else {
                    return 12;
                }
            } else if (y < 0) {
                int absY = y * -1;
                if (x > absY) {
                    int ratio = x * 10000 / absY;
                    int index;

                    for (index = 5; ratio > TAN_TABLE[index]; ++index) {
                    }

                    return index >> 1 << 1;
                } else if (x < absY) {
                    int ratio = x * 10000 / absY;
                    int index;

                    // Here x is below |y|, so the ratio stays under 10000 and the scan ends by
                    // index 4: x=1, y=-2 gives 5000, stopping at 3 and returning 2.
                    for (index = 1; ratio > TAN_TABLE[index]; ++index) {
                    }

                    return index >> 1 << 1;
                } else {
                    return 4;
                }
            } else {
                return 8;
            }
        } else if (x < 0) {
            int absX = x * -1;
            if (y > 0) {
                if (absX > y) {
                    int ratio = absX * 10000 / y;
                    int index;

                    for (index = 21; ratio > TAN_TABLE[index]; ++index) {
                    }

                    return index >> 1 << 1;
                } else if (absX < y) {
                    int ratio = absX * 10000 / y;
                    int index;

                    for (index = 17; ratio > TAN_TABLE[index]; ++index) {
                    }

                    return index >> 1 << 1;
                } else {
                    return 20;
                }
            } else if (y < 0) {
                int absY = y * -1;
                if (absX > absY) {
                    int ratio = -1 * absX * 10000 / absY;
                    int index;

                    for (index = 25; ratio > TAN_TABLE[index]; ++index) {
                    }

                    return index >> 1 << 1;
                } else if (absX < absY) {
                    int ratio = -1 * absX * 10000 / absY;
                    int index;

                    // The index < 31 bound keeps the scan inside the table; a ratio still above
                    // TAN_TABLE[31] is nearest direction 0.
                    for (index = 29; ratio > TAN_TABLE[index] && index < 31; ++index) {
                    }

                    // wrap around to direction 0
                    if (ratio > TAN_TABLE[index]) {
                        index = 0;
                    }

                    return index >> 1 << 1;
                } else {
                    return 28;
                }
            } else {
                return 24;
            }
        } else if (y < 0) {
            return 0;
        } else if (y > 0) {
            return 16;
        }

        return 0;
    }

    public static Heading directionOf(int x, int y) {
        int direction = directionIndex(x, y);
        int distance;

        // On an axis one table entry is zero, so the length is taken directly from the nonzero
        // component instead of dividing.
        if (direction != 0 && direction != 16) {
            if (direction != 24 && direction != 8) {
                // Because + binds tighter than >>, the two estimates are summed, then halved: (3,
                // -4) has direction 4, both entries 7071, giving (4 + 5) >> 1 = 4.
                distance = Math.abs(x * 10000 / SIN_TABLE[direction]) + Math.abs(y * 10000 / COS_TABLE[direction]) >> 1;
            } else {
                distance = Math.abs(x);
            }
        } else {
            distance = Math.abs(y);
        }

        return new Heading(direction, distance);
    }
}
