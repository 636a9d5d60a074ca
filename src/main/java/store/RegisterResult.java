/*
 * Pairs a result code with a message; fromCode and of map an HTTP status to a code.
 */
package store;

/**
 * Outcome of a registration request. Codes: 0 not sent (tagged locally only), 1 registered,
 * 2 short id already taken (409), 4 integrity token revoked, 5 network error, 6 any other error.
 */
public final class RegisterResult {
    public final String message;
    public final int code;

    public RegisterResult(String message, int code) {
        this.message = message;
        this.code = code;
    }

    /** From a status that is not a success: 0 gives code 0, 401/403 and any other status 6. */
    public static RegisterResult fromCode(String message, int status) {
        // Only status 0 keeps its meaning; 403 and 500 alike become 6. Codes 1, 2, 4 and 5
        // therefore come only from the constructor.
        return new RegisterResult(message, status == 0 ? 0 : 6);
    }

    public static RegisterResult of(String message, int status) {
        return fromCode(message, status);
    }
}
