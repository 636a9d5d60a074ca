/*
 * Static helpers with no shared state. parseBigInteger builds a Value from a decimal string: short
 * inputs go through a long or an array of 16-bit words, and longer ones are split in two
 * recursively and the halves combined through MathUtils. The colour helpers resolve Material theme
 * attributes, test luminance on packed ARGB ints and composite colours through AndroidX ColorUtils
 * and ContextCompat. A check for a revoked integrity token, a random hex token and a UTF-8 stream
 * reader round out the class.
 */
package app.camera;

import camera.FutureUtils;

import androidx.camera.core.ImageReaderProxys;
import androidx.camera.core.impl.ImageReaderProxy;

import androidx.core.content.ContextCompat;

import androidx.core.graphics.ColorUtils;

import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.resources.MaterialAttributes;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.ImageReader;
import android.util.TypedValue;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.json.JSONObject;

import math.MathUtils;
import math.Value;

public abstract class AppUtils {
    // Parses the decimal digits in [start, end); long inputs are split in half and recombined.
    public static Value parseBigInteger(String str, int start, int end, boolean negative) {
        // Inputs of up to 72 digits are parsed directly; longer ones take the recursive split at
        // the end. negative only flips the sign of the final result, so the characters must be
        // unsigned digits.
        int length = end - start;
        if (length <= 72) {
            Value result;
            long smallValue = 0;
            int digitCount = 0;
            // Up to 18 significant digits are accumulated in a long. Leading zeros are not
            // counted, so "000123" stays on this path. Eighteen nines stay below Long.MAX_VALUE,
            // so the long cannot overflow.
            for (int pos = start; pos < end; pos++) {
                int digit = str.charAt(pos) - '0';
                if (digit >= 10 || digit < 0) {
                    throw new NumberFormatException("Illegal character found");
                }
                // A 19th significant digit sets digitCount to -1 and abandons the long. The
                // word-array path below then re-reads the input from start.
                if (digitCount < 0 || digitCount >= 18) {
                    digitCount = -1;
                    break;
                }
                if (digitCount > 0 || digit != 0) {
                    digitCount++;
                }
                smallValue = (smallValue * 10) + digit;
            }
            if (digitCount >= 0) {
                if (negative) {
                    smallValue = -smallValue;
                }
                // For example, "00123" with negative set gives -123 here.
                result = Value.fromLong(smallValue);
            } else {
                Value value = Value.ZERO;
                // The word array is sized from the digit count and
                // Value.RADIX_DIGITS_PER_WORD[10], with a floor of 5 words. It can still grow when
                // a carry leaves the top word.
                int wordCount = (int) Math.max(Math.min(((((long) length) * 100) / ((long) Value.RADIX_DIGITS_PER_WORD[10])) + 1, 2147483647L), 5);
                short[] words = new short[wordCount];
                int pos;
                // The first 18 characters are read into head, which holds them as a non-negative
                // long.
                if (length > 18) {
                    pos = start + 18;
                } else {
                    pos = end;
                }
                long head = 0;
                for (int i = start; i < pos; i++) {
                    int digit = str.charAt(i) - '0';
                    if (digit >= 10 || digit < 0) {
                        throw new NumberFormatException("Illegal character found");
                    }
                    head = (10 * head) + ((long) digit);
                }
                // head is split into four 16-bit words, lowest first, which form the starting
                // value of the array.
                words[0] = (short) (65535 & head);
                words[1] = (short) ((head >> 16) & 65535);
                words[2] = (short) ((head >> 32) & 65535);
                words[3] = (short) (65535 & (head >> 48));
                // min is how many low words the multiply loop touches. It starts at five and grows
                // by one word each step, so the work follows the value's current size.
                int min = Math.min(wordCount, 5);
                // Remaining digits are folded in four at a time, then one at a time near the end.
                while (pos < end) {
                    short carry = 0;
                    int addend;
                    int maxLowWord;
                    // When at least four digits remain, the value is multiplied by 10000 and the
                    // four digits are added as one number; "5678" gives an addend of 5678.
                    if (pos < end - 3) {
                        int digit1 = str.charAt(pos) - '0';
                        int digit2 = str.charAt(pos + 1) - '0';
                        int digit3 = str.charAt(pos + 2) - '0';
                        int digit4 = str.charAt(pos + 3) - '0';
                        if (digit1 >= 10 || digit1 < 0 || digit2 >= 10 || digit2 < 0 || digit3 >= 10 || digit3 < 0 || digit4 >= 10 || digit4 < 0) {
                            throw new NumberFormatException("Illegal character found");
                        }
                        addend = (digit3 * 10) + (digit1 * 1000) + (digit2 * 100) + digit4;
                        pos += 4;
                        // 55536 is 65536 - 10000: a low word at or below it can take any
                        // four-digit addend without passing 16 bits, so no carry is needed.
                        maxLowWord = 55536;
                        for (int k = 0; k < min; k++) {
                            // Each word is multiplied as an unsigned 16-bit value; the low 16 bits
                            // are kept and the rest carries into the next word.
                            int product = ((words[k] & 65535) * 10000) + (carry & 65535);
                            words[k] = (short) product;
                            carry = (short) (product >> 16);
                        }
                    } else {
                        addend = str.charAt(pos) - '0';
                        if (addend >= 10 || addend < 0) {
                            throw new NumberFormatException("Illegal character found");
                        }
                        for (int k = 0; k < min; k++) {
                            int product = ((words[k] & 65535) * 10) + (carry & 65535);
                            words[k] = (short) product;
                            carry = (short) (product >> 16);
                        }
                        pos++;
                        // 65526 is 65536 - 10, the single-digit counterpart of the four-digit
                        // limit.
                        maxLowWord = 65526;
                    }
                    if (carry != 0) {
                        int wordsLength = words.length;
                        words = Value.copyOf(words, wordsLength + 1);
                        words[wordsLength] = carry;
                    }
                    // When the low word is too close to its limit, Value.addWord spreads the
                    // addend across the array. A non-zero return from it adds a new top word of 1.
                    if (addend != 0) {
                        int lowWord = words[0] & 65535;
                        if (lowWord <= maxLowWord) {
                            words[0] = (short) (lowWord + addend);
                        } else if (Value.addWord(words, 0, words.length, (short) addend) != 0) {
                            int wordsLength = words.length;
                            words = Value.copyOf(words, wordsLength + 1);
                            words[wordsLength] = 1;
                        }
                    }
                    min = Math.min(words.length, min + 1);
                }
                // Value.usedLength drops the unused high words. An all-zero result becomes
                // Value.fromInt(0), so a parsed zero never carries the negative flag.
                int usedLength = Value.usedLength(words);
                if (usedLength == 0) {
                    result = Value.fromInt(0);
                } else {
                    result = new Value(usedLength, words, negative);
                }
            }
            return result;
        }
        // Longer inputs are split at the middle and both halves parsed unsigned. The high half
        // goes through multiplyPow5 and shiftLeft by the low half's digit count, and low is then
        // added; together these supply the factor 10^n = 5^n·2^n. The sign is applied once, at the
        // end.
        int middle = length / 2 + start;
        Value high = parseBigInteger(str, start, middle, false);
        Value low = parseBigInteger(str, middle, end, false);
        int lowLength = end - middle;
        Value combined = MathUtils.multiplyPow5(high, lowLength).shiftLeft(lowLength).add(low);
        if (negative) {
            return combined.negate();
        }
        return combined;
    }
    public static ImageReaderProxy createImageReader(int width, int height, int format, int maxImages) {
        return ImageReaderProxys.createIsolatedReader(width, height, format, maxImages);
    }
    /**
     * An attribute that resolves to a colour resource is looked up through ContextCompat, and one
     * holding an inline value returns its raw data. An attribute that does not resolve gives
     * defaultColor.
     */
    public static int getThemeColor(Context context, int attrId, int defaultColor) {
        Integer num;
        TypedValue typedValue = MaterialAttributes.resolve(context, attrId);
        if (typedValue != null) {
            int resourceId = typedValue.resourceId;
            if (resourceId != 0) {
                num = Integer.valueOf(ContextCompat.getColor(context, resourceId));
            } else {
                num = Integer.valueOf(typedValue.data);
            }
        } else {
            num = null;
        }
        if (num != null) {
            return num.intValue();
        }
        return defaultColor;
    }
    /**
     * Resolves the same way as getThemeColor but has no fallback. Resolution is left to
     * resolveTypedValueOrThrow, which receives the view's canonical class name, and its result is
     * used without a null check.
     */
    public static int getViewColor(View view, int attrId) {
        Context context = view.getContext();
        TypedValue typedValue = MaterialAttributes.resolveTypedValueOrThrow(view.getContext(), attrId, view.getClass().getCanonicalName());
        int resourceId = typedValue.resourceId;
        if (resourceId != 0) {
            return ContextCompat.getColor(context, resourceId);
        }
        return typedValue.data;
    }
    // Returns true when the colour's relative luminance is above 0.5.
    public static boolean isDarkColor(int color) {
        // 0 is transparent black and returns false before any conversion; for every other colour
        // the alpha channel plays no part.
        if (color == 0) {
            return false;
        }
        // The scratch array is made on each call; ColorUtils keeps its reusable one private.
        double[] xyz = null;
        if (xyz == null) {
            xyz = new double[3];
        }
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        if (xyz.length == 3) {
            // Each 0..255 channel is scaled to 0..1 and converted from sRGB to linear light.
            // Values below 0.04045 are divided by 12.92; the rest go through the 2.4 power curve.
            double redRatio = ((double) red) / 255.0d;
            double redLinear = redRatio < 0.04045d ? redRatio / 12.92d : Math.pow((redRatio + 0.055d) / 1.055d, 2.4d);
            double greenRatio = ((double) green) / 255.0d;
            double greenLinear = greenRatio < 0.04045d ? greenRatio / 12.92d : Math.pow((greenRatio + 0.055d) / 1.055d, 2.4d);
            double blueLinear = ((double) blue) / 255.0d;
            if (blueLinear < 0.04045d) {
                blueLinear /= 12.92d;
            } else {
                blueLinear = Math.pow((blueLinear + 0.055d) / 1.055d, 2.4d);
            }
            // The comparison uses xyz[1], the Y component on a 0..100 scale. For opaque white each
            // linear channel is 1.0, Y is 100 and the result is true; for opaque black Y is 0 and
            // the result is false.
            xyz[0] = (((greenLinear * 0.3576d) + (redLinear * 0.4124d) + (blueLinear * 0.1805d)) * 100.0d);
            xyz[1] = (((redLinear * 0.2126d) + (greenLinear * 0.7152d) + (blueLinear * 0.0722d)) * 100.0d);
            xyz[2] = (((redLinear * 0.0193d) + (greenLinear * 0.1192d) + (blueLinear * 0.9505d)) * 100.0d);
            return (xyz[1] / 100.0d) > 0.5d;
        }
        throw new IllegalArgumentException("outXyz must have a length of 3.");
    }
    /**
     * Returns true only when "detail" is itself an object whose error_code is
     * "integrity_token_revoked", as in {"detail":{"error_code":"integrity_token_revoked"}}. Null
     * input, unparseable JSON, a missing detail or a detail that is a string all give false.
     */
    public static boolean isTokenRevoked(String str) {
        Object obj;
        if (str == null) {
            return false;
        }
        try {
            obj = new JSONObject(str).opt("detail");
        } catch (Exception ignored) {
            obj = null;
        }
        if (obj instanceof JSONObject) {
            return "integrity_token_revoked".equals(((JSONObject) obj).optString("error_code"));
        }
        return false;
    }
    /**
     * The overlay's own alpha is scaled by the factor before compositing over the background. An
     * overlay alpha of 200 with a factor of 0.5 becomes Math.round(100.0) = 100.
     */
    public static int blendAlpha(int backgroundColor, float alpha, int overlayColor) {
        return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(overlayColor, Math.round(((float) Color.alpha(overlayColor)) * alpha)), backgroundColor);
    }
    /**
     * Six SecureRandom bytes become twelve lowercase hex characters. Masking with 255 stops
     * negative bytes from sign-extending, so byte -1 prints as "ff".
     */
    public static String randomHexToken() {
        byte[] bytes = new byte[6];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder(12);
        for (int i = 0; i < 6; i++) {
            sb.append(String.format("%02x", new Object[]{Integer.valueOf(bytes[i] & 255)}));
        }
        return sb.toString();
    }
    /**
     * Behaves the same as ApiUtils.readStreamToString: UTF-8 lines are joined with no separator, a
     * null stream gives an empty string, and the reader is closed on success and on failure.
     */
    public static String readStream(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        while (true) {
            try {
                String readLine = bufferedReader.readLine();
                if (readLine != null) {
                    sb.append(readLine);
                } else {
                    String result = sb.toString();
                    bufferedReader.close();
                    return result;
                }
            } catch (Throwable th) {
                try {
                    bufferedReader.close();
                } catch (Throwable closeError) {
                    th.addSuppressed(closeError);
                }
                throw th;
            }
        }
    }
    public static void tintDrawable(Drawable drawable, int color) {
        DrawableCompat.setTint(drawable, color);
    }
}
