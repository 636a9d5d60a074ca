/*
 * Holds a raw HashMap of pending entries, null until assigned.
 */
package app.ui;

import java.util.HashMap;

/** Holds the pending surface entries that DeferredTask 12 releases. */
public final class GestureOrientationListener {
	public HashMap pendingEntries;
}
