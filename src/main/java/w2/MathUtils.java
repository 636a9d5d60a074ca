/*
 * Static helpers on EInteger mantissas. solve changes the Bounds objects it is given in place, so
 * callers see the new exponent and digit count through their own objects.
 */
package w2;

import V2.ValueOps;

import com.upokecenter.numbers.EInteger;

/**
 * Digit helpers of PeterO Numbers' package-private NumberUtility.
 */
public final class MathUtils {
    public static final EInteger[] EMPTY_VALUES = new EInteger[0];

    /** A lower and an upper bound of the digit count of mantissa; here both are exact. */
    public static Bounds[] splitBounds(ValueOps arithmetic, EInteger mantissa) {
        // The same Bounds object fills both slots, so a change made through one entry shows
        // through the other.
        Bounds digits = arithmetic.boundsOf(mantissa);
        return new Bounds[]{digits, digits};
    }

    /**
     * Drops trailing zero digits (in radix) from mantissa and raises exponent by their count.
     * It stops when digits reaches precision or exponent reaches idealExponent (each when
     * given); digits, when given, is lowered with each digit dropped.
     */
    public static EInteger solve(EInteger mantissa, Bounds exponent, int radix, Bounds digits, Bounds precision, Bounds idealExponent) {
        // Zero has no trailing digits to drop, and its exponent is reset to 0 whatever it was
        // before.
        if (mantissa.isZero()) {
            exponent.value = EInteger.FromInt32(0);
            return mantissa;
        }
        EInteger bigRadix = EInteger.FromInt32(radix);
        while (!mantissa.isZero()) {
            // If precision is given, digits must be given too, because digits is compared here
            // without a null check.
            if (precision != null && digits.compareTo(precision) == 0) break;
            if (idealExponent != null && exponent.compareTo(idealExponent) == 0) break;
            // A nonzero remainder means the last digit is not 0. For example, 1200 in radix 10
            // becomes 12 with the exponent raised by 2; with idealExponent 1 and an exponent
            // starting at 0, it stops at 120 with exponent 1.
            EInteger[] divRem = mantissa.DivRem(bigRadix);
            if (!divRem[1].isZero()) break;
            mantissa = divRem[0];
            exponent.value = exponent.value.Add(1);
            if (digits != null) digits.value = digits.value.Subtract(1);
        }
        return mantissa;
    }
}
