/*
 * Sends a feedback rating and comment with the licence key as JSON to the feedback endpoint, off
 * the main thread on the api's executor. The outcome returns to the main thread through the api's
 * handler: DeliveryTask kind 11 with the response, or DeferredTask kind 5 if the request throws.
 */
package app.ui;

import app.capture.DeferredTask;
import tasks.DeliveryTask;

import android.os.Handler;

import org.json.JSONObject;

import license.DemoStateListener;

public final class FeedbackSender implements Runnable {

	public final DemoStateListener api;
	public final String licenseKey;
	public final String comment;
	public final int rating;
	public final ActivityResultHandler callback;

	public FeedbackSender(DemoStateListener api, String licenseKey,
	                      String comment, int rating, ActivityResultHandler callback) {
		this.api = api;
		this.licenseKey = licenseKey;
		this.comment = comment;
		this.rating = rating;
		this.callback = callback;
	}

	@Override
	public final void run() {
		String k = this.licenseKey;
		String c = this.comment;
		int r = this.rating;
		ActivityResultHandler cb = this.callback;
		DemoStateListener n = this.api;
		Handler handler = (Handler) n.handler;
		try {
		  HttpResponse response = n.request("/demo-api/feedback",
          new JSONObject().put("license_key", k).put("feedback_text", c).put("rating", r));
		  // The status code is not inspected here, so every completed response, including a
		  // non-200 one, goes to DeliveryTask.
		  handler.post(new DeliveryTask(cb, 11, response));
		} catch (Exception ex) {
		  handler.post(new DeferredTask(5, cb));
		}		
	}

}
