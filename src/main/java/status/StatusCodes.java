/*
 * Turns a registration result code into short text. Codes without a name, such as 3 and 6, come
 * back as "error " followed by the number.
 */
package status;

/** Names of the registration result codes (store.RegisterResult.code). */
public final class StatusCodes {
    public static String describe(int code) {
        switch (code) {
            case 0: return "local";
            case 1: return "ok";
            case 2: return "short_id collision";
            case 4: return "token revoked";
            case 5: return "network error";
            default: return "error " + code;
        }
    }
}
