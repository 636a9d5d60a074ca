/*
 * Immutable int tag chosen at construction. It names which check applies and never changes.
 */
package app.results;

/** Which capture results a ResultWaiter accepts (the copied pipeline's check of the given kind). */
public final class ResultCheck {
    public final int kind;

    public ResultCheck(int kind) {
        this.kind = kind;
    }
}
