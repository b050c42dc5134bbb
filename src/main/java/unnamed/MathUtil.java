/*
 * Converts and combines fixed-point ints, widening products and quotients to long so intermediates
 * cannot overflow; sqrt and trig go through double.
 */
package unnamed;

/** Fixed-point arithmetic with 12 fraction bits. */
public final class MathUtil {

    public static final int ONE = 4096;

    /** Fixed degrees to fixed radians (pi / 180). */
    public static final int ANGLE_UNIT = 71;

    public static final int toFixed(int i) {
        return i << 12;
    }

    public static final int toInt(int f) {
        // The arithmetic shift floors toward negative infinity, so toInt(-1) is -1.
        return f >> 12;
    }

    public static final int multiply(int a, int b) {
        // For example, multiply(8192, 2048) = 16777216 >> 12 = 4096, which is 2.0 times 0.5 giving
        // 1.0.
        return (int) (((long) a * b) >> 12);
    }

    public static final int divide(int a, int b) {
        // A zero b throws ArithmeticException.
        return (int) (((long) a << 12) / b);
    }

    public static final int sqrt(int f) {
        // Scaling by ONE keeps 12 fraction bits: sqrt(16384) computes sqrt(16384*4096) = 8192,
        // which is 2.0.
        return (int) Math.sqrt((double) f * ONE);
    }

    public static final int sin(int rad) {
        return (int) (Math.sin((double) rad / ONE) * ONE);
    }

    public static final int cos(int rad) {
        return (int) (Math.cos((double) rad / ONE) * ONE);
    }

    /** Parses a decimal string such as "0.5" or "-12". */
    public static final int parse(String s) {
        return (int) (Double.parseDouble(s) * ONE);
    }
}
