/*
 * Multiplies a Value by five to the given power and returns a new Value. For example, 3 with
 * exponent 2 gives 75, and exponent 0 leaves the value unchanged.
 */
package math;

import com.upokecenter.numbers.EInteger;

/** Power-of-five scaling used by AppUtils.parseBigInteger (private in PeterO Numbers). */
public final class MathUtils {
    public static Value multiplyPow5(Value value, int exponent) {
        return new Value(value.value.Multiply(EInteger.FromInt32(5).Pow(exponent)));
    }
}
