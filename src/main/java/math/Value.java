/*
 * Wraps an immutable EInteger for a parser that accumulates digits in a raw array of 16-bit words.
 * addWord and usedLength work on that array, and the three-argument constructor turns it into a
 * signed value. shiftLeft, add and negate then continue on the EInteger, each returning a new
 * Value.
 */
package math;

import com.upokecenter.numbers.EInteger;

import java.util.Arrays;

/**
 * The big integer that AppUtils.parseBigInteger builds, over PeterO's EInteger (whose 16-bit word
 * helpers are private). Words are little-endian unsigned 16-bit values.
 */
public final class Value {
    public static final Value ZERO = new Value(EInteger.FromInt32(0));
    /** Per radix: decimal digits that fit in one 16-bit word, times 100 (radix 10: 481). */
    public static final int[] RADIX_DIGITS_PER_WORD = new int[37];

    static {
        for (int radix = 2; radix <= 36; radix++) {
            // The cast truncates: radix 36 gives 1600 × ln 2 / ln 36 ≈ 309.5, stored as 309.
            // Indices 0 and 1 stay 0.
            RADIX_DIGITS_PER_WORD[radix] = (int) (1600.0 * Math.log(2.0) / Math.log(radix));
        }
    }

    public final EInteger value;

    public Value(EInteger value) {
        this.value = value;
    }

    public Value(int usedLength, short[] words, boolean negative) {
        // One extra top byte stays zero, so FromBytes, which reads two's complement, always sees a
        // non-negative magnitude. The word 0x8000 becomes bytes 00 80 00 and is read as 32768, not
        // as a negative number.
        byte[] bytes = new byte[usedLength * 2 + 1];
        for (int i = 0; i < usedLength; i++) {
            // Low byte first, to match the little-endian flag passed to FromBytes below.
            bytes[i * 2] = (byte) words[i];
            bytes[i * 2 + 1] = (byte) (words[i] >> 8);
        }
        EInteger magnitude = EInteger.FromBytes(bytes, true);
        this.value = negative ? magnitude.Negate() : magnitude;
    }

    public static Value fromLong(long value) {
        return new Value(EInteger.FromInt64(value));
    }

    public static Value fromInt(int value) {
        return new Value(EInteger.FromInt32(value));
    }

    public static short[] copyOf(short[] words, int length) {
        return Arrays.copyOf(words, length);
    }

    /** Adds word at offset and carries upwards within count words; returns the carry out (0 or 1). */
    public static int addWord(short[] words, int offset, int count, short word) {
        int carry = word & 65535;
        // The loop stops once the carry is gone, so a zero word changes nothing. Adding 1 to words
        // {0xFFFF, 0x0001} at offset 0 gives {0x0000, 0x0002} and returns 0.
        for (int i = offset; i < offset + count && carry != 0; i++) {
            int sum = (words[i] & 65535) + carry;
            words[i] = (short) sum;
            carry = sum >>> 16;
        }
        return carry;
    }

    public static int usedLength(short[] words) {
        int length = words.length;
        // Counts words up to the highest non-zero one; an all-zero or empty array gives 0.
        while (length > 0 && words[length - 1] == 0) {
            length--;
        }
        return length;
    }

    public Value shiftLeft(int bits) {
        return new Value(value.ShiftLeft(bits));
    }

    public Value add(Value other) {
        return new Value(value.Add(other.value));
    }

    public Value negate() {
        return new Value(value.Negate());
    }
}
