/*
 * Gives abstract access to numbers of a single radix. A number is split into an unsigned mantissa,
 * an exponent and flag bits, and make rebuilds a number from the same three parts. compose and
 * boundsOf scale and measure mantissas in the radix that getContext reports. The bits flagsOf
 * returns must use the layout that make accepts, so a value read apart and rebuilt keeps its sign
 * and special state.
 */
package V2;

import com.upokecenter.numbers.EInteger;

import java.util.function.Supplier;

import w2.Bounds;

/**
 * Reads and builds the numbers of one radix, as PeterO Numbers' package-private
 * IRadixMathHelper.
 */
public abstract class ValueOps {
    public int kind;

    /** The number's flags: bit 0x1 negative, 0x2 infinity, 0x4 quiet NaN, 0x8 signaling NaN. */
    public abstract int flagsOf(Object value);

    /** A number from its unsigned mantissa, its exponent and its flags. */
    public abstract Object make(EInteger mantissa, EInteger exponent, int flags);

    /** The number's unsigned mantissa. */
    public abstract Supplier<EInteger> wrapValue(Object value);

    /** The number's exponent. */
    public abstract EInteger unwrap(Object value);

    /** mantissa multiplied by the radix to the power power. */
    public abstract EInteger compose(EInteger mantissa, Bounds power);

    /** The number of digits of mantissa in the radix. */
    public abstract Bounds boundsOf(EInteger mantissa);

    /** The radix. */
    public abstract int getContext();
}
