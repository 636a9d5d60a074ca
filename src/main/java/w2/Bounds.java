/*
 * Wraps a replaceable EInteger. extend changes this instance and returns it, so calls can chain;
 * each change stores the new EInteger that the arithmetic returns.
 */
package w2;

import com.upokecenter.numbers.EInteger;

/**
 * A mutable integer (a digit count or an exponent), as PeterO Numbers' package-private
 * FastInteger.
 */
public final class Bounds {
    public EInteger value;

    public Bounds(int value) {
        this.value = EInteger.FromInt32(value);
    }

    /**
     * Starts at 0 and then replaces the value, so the stored EInteger is the very one passed in.
     */
    public static Bounds of(EInteger value) {
        Bounds bounds = new Bounds(0);
        bounds.value = value;
        return bounds;
    }

    /** Subtracts other from this value. */
    public Bounds extend(Bounds other) {
        this.value = this.value.Subtract(other.value);
        return this;
    }

    /** The sign of the value: -1, 0 or 1. */
    public int size() {
        return this.value.signum();
    }

    /**
     * Orders by value, as EInteger.compareTo does: negative, zero or positive.
     */
    public int compareTo(Bounds other) {
        return this.value.compareTo(other.value);
    }

    public EInteger toValue() {
        return this.value;
    }
}
