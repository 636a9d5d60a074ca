/*
 * A Runnable whose kind selects the work and how the three untyped fields are cast; only kind 1
 * does anything. Kind 1 sends the stored licence key to the check endpoint and updates the stored
 * expiry from the reply. It then picks the next step from that expiry and posts a DelayedTask
 * carrying the step to the API's handler. The step is posted even when the request throws, so the
 * owner always gets an answer.
 */
package app.camera.impl;

import android.content.SharedPreferences;

import app.ui.DelayedTask;
import app.ui.HttpResponse;

import java.time.Instant;

import org.json.JSONObject;

import license.DemoStateListener;
import tasks.SessionOwner;

/**
 * Kind 1 is the licence check of the expiry watch (DeferredTask 4), run on the licence executor.
 * Kind 7 is the camera reopen listener of DeferredTask 18, which nothing in the app creates.
 */
public final class SessionTask implements Runnable {

    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public SessionTask(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
                // first is the DemoStateListener, second the licence key string, and third the
                // SessionOwner that receives the next step.
                DemoStateListener api = (DemoStateListener) first;
                SessionOwner owner = (SessionOwner) third;
                SharedPreferences preferences = api.preferences;
                int next;
                try {
                    HttpResponse response = api.request("/demo-api/check",
                            new JSONObject().put("license_key", (String) second));
                    // Replies of 500 and above leave the stored expiry untouched, so a server
                    // fault never ends the licence by itself.
                    if (response.statusCode == 200) {
                        // The server may move the end of the licence.
                        String expiresAt = response.body.optString("expires_at", null);
                        // A 200 reply without expires_at keeps the expiry already stored.
                        if (expiresAt != null) {
                            // apply changes the in-memory preferences at once and writes to disk
                            // later, so later reads of preferences already see the new expiry.
                            preferences.edit().putString("expires_at", expiresAt).apply();
                        }
                    } else if (response.statusCode < 500) {
                        // The server refused the key: the licence ends now.
                        preferences.edit().putString("expires_at", Instant.now().toString()).apply();
                    }
                    // 2 waits for the next check, 0 refreshes into the expired dialog.
                    next = api.isDemoValid() ? 2 : 0;
                } catch (Exception e) {
                    // Unreachable server: the stored expiry still decides.
                    next = api.isDemoValid() ? 2 : 3;
                }
                // Posting through handler runs the DelayedTask on the handler's thread, not on the
                // thread that made the request.
                api.handler.post(new DelayedTask(owner, next));
                break;

            // Every other kind, 7 included, does nothing when run.
            default:
                break;
        }
    }
}
