/*
 * Enumerates operation outcomes, each with a fixed integer code, and maps a code back to its
 * constant, falling back to FAILED for unknown codes.
 */
package info.evromex.atag.data.model;

public enum ATagStatus {
    FAILED(0), SUCCESS(1), VERIFIED(2), NOT_ALIVE(3),
    NOT_VALID(4), EXIST(5), NOT_EXIST(6), DOUBLE_VERIFIED(7);

    private final int code;
    ATagStatus(int code) { this.code = code; }
    public int getCode() { return code; }
    public static ATagStatus fromCode(int c) {
        for (ATagStatus s : values()) { if (s.code == c) return s; }
        return FAILED;
    }
}
