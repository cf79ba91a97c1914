/*
 * Static helpers that clamp a float and round a positive int to a power of two, rejecting bad
 * input with IllegalArgumentException.
 */
package unnamed;

/**
 * Small numeric helpers for bitmap sizing and animation.
 */
public class MathUtils {

    public static float clamp(float value, float min, float max) {
        return value > max ? max : (value < min ? min : value);
    }

    /** The largest power of two not above n (n > 0). */
    public static int floorPowerOfTwo(int n) {
        checkArgument(n > 0);
        return Integer.highestOneBit(n);
    }

    /** The smallest power of two not below n (0 < n <= 2^30). */
    public static int ceilPowerOfTwo(int n) {
        // 2^30 is the cap because doubling anything above it overflows an int. For example, 5 has
        // highest bit 4 and so gives 8, while 8 stays 8.
        checkArgument(n > 0 && n <= (1 << 30));
        int floor = Integer.highestOneBit(n);
        return floor == n ? n : floor << 1;
    }

    public static void checkArgument(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException();
        }
    }
}
