/*
 * Static helpers with no shared state, in three groups: UTF-16 and UTF-8 text handling,
 * precondition checks that throw standard exceptions, and a client for a hash lookup service.
 * verifyImageHashes and verifyFrameHashes build a JSON body of Base64 hash fields and both pass it
 * to postVerifyRequest. postVerifyRequest POSTs the body, reads the reply through
 * readStreamToString and turns the reply's status field into a FlashQuirkHelper flag. On that path
 * every encoding, network or parsing failure becomes FlashQuirkHelper(false) instead of an
 * exception.
 */
package app.camera;

import android.os.Build;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;



import app.media.FlashQuirkHelper;

import store.FrameHashes;

public abstract class ApiUtils {
    // Returns the code point at index, -1 when out of range; lone surrogates depend on mode.
    public static int codePointAt(String str, int index, int mode) {
        // Null is rejected outright, but an index outside [0, length) is reported as -1 rather
        // than thrown, so callers can probe past the end.
        if (str == null) {
            throw new NullPointerException("str");
        } else if (index >= str.length() || index < 0) {
            return -1;
        } else {
            int charAt = str.charAt(index);
            if (Character.isHighSurrogate((char) charAt)) {
                int next = index + 1;
                if (next < str.length() && Character.isLowSurrogate(str.charAt(next))) {
                    return Character.toCodePoint((char) charAt, str.charAt(next));
                }
            }
            // Chars below and above the surrogate block are returned unchanged; only a surrogate
            // that failed to pair reaches the mode checks.
            if (0 <= charAt && charAt <= 55295) {
                return charAt;
            } else {
                if (57344 <= charAt && charAt <= 65535) {
                    return charAt;
                }
                // Mode 0 substitutes the replacement character, mode 1 returns the lone surrogate
                // itself, and any other mode reports -1.
                if (mode == 0) {
                    return 65533;
                }
                if (mode != 1) {
                    return -1;
                }
                return charAt;
            }
        }
    }
    // Counts UTF-8 bytes; returns -1 on an unpaired surrogate unless allowUnpaired is set.
    public static long utf8Length(String str, boolean allowUnpaired) {
        long charBytes;
        if (str == null) {
            throw new NullPointerException("str");
        }
        long total = 0;
        int i = 0;
        // Traced on "a€😀": 'a' adds 1, '€' (8364, above 2047) adds 3, and the surrogate pair adds
        // 4 in a single step, for 8 in total.
        while (i < str.length()) {
            int charAt = str.charAt(i);
            if (charAt <= 127) {
                charBytes = 1;
            } else if (charAt > 2047) {
                // Only chars in the surrogate block need special handling; every other char above
                // 2047 is three bytes.
                if (55295 < charAt && charAt < 57344) {
                    if (charAt <= 56319) {
                        int next = i + 1;
                        // A high surrogate counts as paired only when a next char exists and lies
                        // in the low-surrogate range; the pair costs four bytes and i moves past
                        // both chars.
                        if (next >= str.length() || str.charAt(next) < 56320 || str.charAt(next) > 57343) {
                            // With allowUnpaired set, a lone surrogate falls through to charBytes
                            // = 3 and is counted like any other three-byte char.
                            if (!allowUnpaired) {
                                return -1;
                            }
                        } else {
                            total += 4;
                            i = next + 1;
                            continue;
                        }
                    } else if (!allowUnpaired) {
                        return -1;
                    }
                }
                charBytes = 3;
            } else {
                charBytes = 2;
            }
            total += charBytes;
            i++;
        }
        return total;
    }
    // Appends the decoded UTF-8 bytes to out; returns 0 on success and -1 on malformed input.
    public static int decodeUtf8(byte[] data, int bytesCount, StringBuilder out) {
        // Decoding always starts at index 0, so the real constraint is 0 <= bytesCount <=
        // data.length; a violation throws before anything is appended.
        if (data.length < 0) {
            throw new IllegalArgumentException("offset(0) is more than " + data.length);
        } else if (bytesCount < 0) {
            throw new IllegalArgumentException("bytesCount(" + bytesCount + ") is less than 0");
        } else if (bytesCount > data.length) {
            throw new IllegalArgumentException("bytesCount(" + bytesCount + ") is more than " + data.length);
        } else if (data.length < bytesCount) {
            throw new IllegalArgumentException("data.length minus offset(" + data.length + ") is less than " + bytesCount);
        } else {
            // lowerBound and upperBound give the allowed range for the next continuation byte.
            // Some lead bytes narrow that range. expected is how many continuation bytes the
            // current sequence needs in all.
            int lowerBound = 128;
            int index = 0;
            int expected = 0;
            decode:
            while (true) {
                // Each pass of the decode loop starts a fresh sequence, so seen and codePoint are
                // reset here after every complete code point.
                int seen = 0;
                int codePoint = 0;
                continuation:
                while (true) {
                    // upperBound goes back to 191 whenever the continuation loop restarts, that is
                    // after each accepted but non-final continuation byte. A narrowing set by a
                    // lead byte therefore applies only to the first continuation byte.
                    int upperBound = 191;
                    while (index < bytesCount) {
                        byte b = data[index];
                        int value = b & 255;
                        index++;
                        if (expected == 0) {
                            // A byte below 128 is plain ASCII and is appended at once.
                            if ((b & 127) == value) {
                                out.append((char) value);
                                continue;
                            }
                            // Leads 194..223 start a two-byte sequence. 192 and 193 are refused
                            // because they could only encode values below 128 (overlong forms).
                            if (194 <= value && value <= 223) {
                                codePoint = (value - 192) << 6;
                                expected = 1;
                                continue;
                            }
                            if (224 <= value && value <= 239) {
                                // For three-byte leads, 224 needs a first continuation of at least
                                // 160 to rule out overlong forms. 237 caps it at 159, so the
                                // surrogate range U+D800..U+DFFF cannot be produced.
                                lowerBound = value == 224 ? 160 : 128;
                                upperBound = value == 237 ? 159 : 191;
                                codePoint = (value - 224) << 12;
                                expected = 2;
                                continue;
                            }
                            if (240 <= value && value <= 244) {
                                // For four-byte leads, 240 needs at least 144 to rule out overlong
                                // forms. 244 caps the first continuation at 143, which keeps
                                // results at or below U+10FFFF.
                                lowerBound = value == 240 ? 144 : 128;
                                upperBound = value == 244 ? 143 : 191;
                                codePoint = (value - 240) << 18;
                                expected = 3;
                                continue;
                            }
                            // Any other lead byte makes the whole call fail, whether a stray
                            // continuation byte 128..191, 192, 193 or 245..255.
                            return -1;
                        }
                        if (value >= lowerBound && value <= upperBound) {
                            seen++;
                            // Each continuation byte adds six bits at the position still open. For
                            // E2 82 AC (226, 130, 172) the lead gives 2<<12 = 8192, then 2<<6 =
                            // 128, then 44, for 8364 (U+20AC).
                            codePoint += (value - 128) << ((expected - seen) * 6);
                            if (seen != expected) {
                                lowerBound = 128;
                                continue continuation;
                            }
                            // Code points up to 65535 fit in one char; larger ones become a
                            // surrogate pair. For 128512 the offset is 62976, giving a high char
                            // of 55296+61 = 55357 and a low char of 56320+512 = 56832.
                            if (codePoint <= 65535) {
                                out.append((char) codePoint);
                            } else {
                                int offset = codePoint - 65536;
                                out.append((char) ((offset >> 10) + 55296));
                                out.append((char) ((offset & 1023) + 56320));
                            }
                            lowerBound = 128;
                            expected = 0;
                            continue decode;
                        }
                        // A continuation byte outside the allowed range fails the call, for
                        // example an ASCII byte in mid-sequence. Chars appended to out before the
                        // failure stay there.
                        return -1;
                    }
                    // Input that ends in the middle of a sequence is malformed; text decoded
                    // before the truncated sequence remains in out.
                    if (expected != 0) {
                        return -1;
                    }
                    return 0;
                }
            }
        }
    }
    /**
     * Only ASCII A..Z are lowercased, by adding 32; every other char is kept. When no such letter
     * occurs, the same String instance is returned, and null passes through as null.
     */
    public static String toLowerAscii(String str) {
        if (str == null) {
            return null;
        }
        int length = str.length();
        for (int i = 0; i < length; i++) {
            char charAt = str.charAt(i);
            // The first uppercase letter found triggers a rebuild of the whole string from index
            // 0.
            if (charAt >= 'A' && charAt <= 'Z') {
                StringBuilder sb = new StringBuilder();
                for (int j = 0; j < length; j++) {
                    char current = str.charAt(j);
                    if (current >= 'A' && current <= 'Z') {
                        sb.append((char) (current + 32));
                    } else {
                        sb.append(current);
                    }
                }
                return sb.toString();
            }
        }
        return str;
    }
    /**
     * A null message becomes the text "null" through String.valueOf; the plain variants below
     * throw with no message at all.
     */
    public static void checkArgumentWithMessage(String str, boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException(String.valueOf(str));
        }
    }
    public static void checkArgument(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException();
        }
    }
    /**
     * Both bounds are inclusive, so value == lower and value == upper both pass. For 11 against
     * [0, 10] named "zoom", the message reads "zoom is out of range of [0, 10] (too high)".
     */
    public static void checkRange(int value, int lower, int upper, String str) {
        if (value < lower) {
            Locale locale = Locale.US;
            throw new IllegalArgumentException(str + " is out of range of [" + lower + ", " + upper + "] (too low)");
        } else if (value > upper) {
            Locale locale2 = Locale.US;
            throw new IllegalArgumentException(str + " is out of range of [" + lower + ", " + upper + "] (too high)");
        }
    }
    public static void checkNonNegative(int value) {
        if (value < 0) {
            throw new IllegalArgumentException();
        }
    }
    public static void checkNotNull(Object obj, String str) {
        if (obj == null) {
            throw new NullPointerException(String.valueOf(str));
        }
    }
    public static void checkState(String str, boolean condition) {
        if (!condition) {
            throw new IllegalStateException(str);
        }
    }
    /**
     * The lower bound is tested first. If min exceeds max, the result is min for values below min
     * and max for all others.
     */
    public static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        return value > max ? max : value;
    }
    /**
     * Returns true on API 33 and later. It also returns true on an API 32 preview build whose
     * codename sorts at or after "TIRAMISU" in a case-insensitive string comparison. Release
     * builds report "REL" and are excluded.
     */
    public static boolean isTiramisuOrLater() {
        return Build.VERSION.SDK_INT >= 33 || (Build.VERSION.SDK_INT >= 32 && !"REL".equals(Build.VERSION.CODENAME) && Build.VERSION.CODENAME.toUpperCase(Locale.ROOT).compareTo("Tiramisu".toUpperCase(Locale.ROOT)) >= 0);
    }
    /**
     * Each array is Base64-encoded with flag 2 (NO_WRAP), so the JSON values contain no line
     * breaks. Any exception while building the body gives an unverified result instead of
     * propagating.
     */
    public static FlashQuirkHelper verifyImageHashes(byte[] sha256, byte[] pdqHash, byte[] pdqHashSq30, byte[] pdqHashAbs800) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("sha256", Base64.encodeToString(sha256, 2));
            jSONObject.put("pdq_hash", Base64.encodeToString(pdqHash, 2));
            jSONObject.put("pdq_hash_sq30", Base64.encodeToString(pdqHashSq30, 2));
            jSONObject.put("pdq_hash_abs800", Base64.encodeToString(pdqHashAbs800, 2));
            return postVerifyRequest(jSONObject);
        } catch (Exception e) {
            e.getMessage();
            return new FlashQuirkHelper(false);
        }
    }
    /**
     * Builds the same request as verifyImageHashes but with hashes for each frame. "frames" is
     * left out when the list is empty, and "audio_landmarks" appears only for a non-null,
     * non-empty array. An element that is not a FrameHashes throws ClassCastException, which is
     * caught and reported as unverified.
     */
    public static FlashQuirkHelper verifyFrameHashes(byte[] sha256, ArrayList frames, byte[] audioLandmarks) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("sha256", Base64.encodeToString(sha256, 2));
            if (!frames.isEmpty()) {
                JSONArray jSONArray = new JSONArray();
                Iterator it = frames.iterator();
                while (it.hasNext()) {
                    FrameHashes frameHash = (FrameHashes) it.next();
                    JSONObject frameObject = new JSONObject();
                    frameObject.put("pdq_hash", Base64.encodeToString(frameHash.pdqHash, 2));
                    frameObject.put("pdq_hash_sq30", Base64.encodeToString(frameHash.pdqHashSq30, 2));
                    frameObject.put("pdq_hash_abs800", Base64.encodeToString(frameHash.pdqHashAbs800, 2));
                    jSONArray.put(frameObject);
                }
                jSONObject.put("frames", jSONArray);
            }
            if (audioLandmarks != null && audioLandmarks.length > 0) {
                jSONObject.put("audio_landmarks", Base64.encodeToString(audioLandmarks, 2));
            }
            return postVerifyRequest(jSONObject);
        } catch (Exception e) {
            e.getMessage();
            return new FlashQuirkHelper(false);
        }
    }
    // Posts the hashes to the lookup service; any failure counts as not verified.
    public static FlashQuirkHelper postVerifyRequest(JSONObject jSONObject) {
        try {
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL("https://api.example/verify/lookup").openConnection();
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            // Connecting and reading each time out after 12 seconds; a timeout surfaces as an
            // exception and so as an unverified result.
            httpURLConnection.setConnectTimeout(12000);
            httpURLConnection.setReadTimeout(12000);
            // Output must be enabled before getOutputStream is called for the request to carry a
            // body.
            httpURLConnection.setDoOutput(true);
            OutputStream outputStream = httpURLConnection.getOutputStream();
            // If the write fails, the stream is still closed, any close error is attached as
            // suppressed, and the write error is rethrown to the outer catch.
            try {
                outputStream.write(jSONObject.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Throwable th) {
                try {
                    outputStream.close();
                } catch (Throwable closeError) {
                    th.addSuppressed(closeError);
                }
                throw th;
            }
            // The body is fully written and the stream closed before getResponseCode, which
            // completes the request and waits for the reply.
            outputStream.close();
            // Only HTTP 200 is read; any other code returns unverified without parsing the body.
            if (httpURLConnection.getResponseCode() != 200) {
                return new FlashQuirkHelper(false);
            }
            JSONObject response = new JSONObject(readStreamToString(httpURLConnection.getInputStream()));
            // A missing status defaults to "not_tagged", which is not an accepted value, so a
            // reply without a status counts as unverified.
            String status = response.optString("status", "not_tagged");
            // Only "signed", "registered" and "match" count as verified, compared exactly and
            // case-sensitively.
            boolean verified = "signed".equals(status) || "registered".equals(status) || "match".equals(status);
            if (!response.isNull("short_id")) {
                response.optString("short_id", null);
            }
            return new FlashQuirkHelper(verified);
        } catch (Exception e) {
            e.getMessage();
            return new FlashQuirkHelper(false);
        }
    }
    /**
     * Reads the whole stream as UTF-8 and joins lines with no separator, so "a\nb" becomes "ab". A
     * null stream gives an empty string. The reader, and with it the stream, is closed on both the
     * normal path and the failing one.
     */
    public static String readStreamToString(InputStream inputStream) throws IOException {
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
}
