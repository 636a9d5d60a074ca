/*
 * Runs a deferred step for a SessionOwner: kinds 0, 1 and 3 call refresh, while kind 2 and any
 * other value re-post the api's expiryTask on its handler, so the expiry check repeats.
 */
package app.ui;

import tasks.SessionOwner;
import app.capture.DeferredTask;

import android.os.Handler;

import license.DemoStateListener;

public final class DelayedTask implements Runnable {

	public final int kind;
	public final SessionOwner owner;

	public DelayedTask(SessionOwner owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final void run() {
		switch (this.kind) {
			case 0:
				owner.refresh();
				break;

			case 1:
				owner.refresh();
				break;

			case 2:
				// The delay is 5 × 60 × 1000 = 300000 ms, five minutes; the long literal keeps the
				// arithmetic in long.
				DemoStateListener api = (DemoStateListener) owner.api;
				((Handler) api.handler).postDelayed((DeferredTask) api.expiryTask, 5 * 60 * 1000L);
				break;

			case 3:
				owner.refresh();
				break;

			default:
				DemoStateListener apiObj = (DemoStateListener) owner.api;
				((Handler) apiObj.handler).postDelayed((DeferredTask) apiObj.expiryTask, 5 * 60 * 1000L);
				break;
		}
	}

}
