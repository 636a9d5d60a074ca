package app.media;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts share ids from `/v/...` URLs on any host.
 */
public abstract class ShareUrlParser {

    /**
     * Returns the 12-hex-digit id if `url` has the form
     * http(s)://<host>/v/<id>[/?#trailing], otherwise null.
     */
    public static String extractVideoId(String url) {
        // Leading and trailing whitespace is ignored. A null url throws NullPointerException.
        String s = url.trim();
        Matcher m = URL_PATTERN.matcher(s);
        return m.matches() ? m.group(1) : null;
    }

    /**
     * Only lowercase hex matches. After the 12 digits, only '/', '?', '#' or the end of the string
     * may follow.
     */
    public static final Pattern URL_PATTERN = Pattern.compile(
            "^https?://[^/]+/v/([0-9a-f]{12})(?:[/?#].*)?$");
}
