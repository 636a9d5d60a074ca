/*
 * Forwards open, close and warnIfOpen of GuardedCloseable unchanged to the one
 * android.util.CloseGuard created with each wrapper.
 */
package camera;

import android.util.CloseGuard;

/**
 * A wrapper class of <code>CloseGuard</code>.
 */
public final class CloseGuardWrapper implements GuardedCloseable
{
	public final CloseGuard guard = new CloseGuard();

	@Override
	public void close() {
		guard.close();
	}

	@Override
	public void warnIfOpen() {
		guard.warnIfOpen();
	}

	@Override
	public void open(String closeMethodName) {
		guard.open(closeMethodName);
	}
}
