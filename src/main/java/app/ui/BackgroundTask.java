/*
 * Runs one of several unrelated jobs, chosen by kind, with its inputs passed in four untyped slots
 * that each branch casts to the types it expects. Kind 0 registers a demo user over the network
 * and posts the outcome to the DemoStateListener's handler, as UiUpdateTask or DeliveryTask. Kinds
 * 1 and 2 initialise a renderer and complete a future adapter's completer. Kind 3 tears down a
 * preview surface, kind 4 binds a thumbnail, and any other kind takes a picture. A slot holding
 * the wrong type fails with ClassCastException once the branch runs.
 */
package app.ui;

import androidx.camera.core.DynamicRange;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.SurfaceRequest;

import tasks.DeliveryTask;

import work.SessionFutureCallback;


import surface.PreviewSurface;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.Surface;

import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONObject;

import license.DemoStateListener;

import app.ui2.FileAdapter;
import app.ui2.FileViewHolder;

import com.google.common.util.concurrent.ListenableFuture;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import androidx.camera.core.processing.OpenGlRenderer;
import androidx.camera.core.processing.concurrent.DualOpenGlRenderer;

public final class BackgroundTask implements Runnable {

	public final Object second;
	public final Object first;
	public final Object fourth;
	public final Object third;
	/**
	 * Selects the branch in run; the meaning of the four slots depends entirely on this value.
	 */
	public final int kind;

	/**
	 * Slot order here is first, second, third, fourth, then kind, which differs from the order in
	 * which the fields are declared.
	 */
	public BackgroundTask(Object first, Object second, Object third, Object fourth, int kind) {
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
		this.kind = kind;
	}

	@Override
	public final void run() {
		switch (this.kind) {
			// RegisterClickListener submits this kind to the api's executor; every UI outcome is
			// posted to the api's handler instead of being touched here.
			case 0:
				String name = (String) second;
				String email = (String) third;
				DemoRegistrationCallback callback = (DemoRegistrationCallback) fourth;
				DemoStateListener n = ((DemoStateListener) this.first);
				Handler mainHandler = (Handler) n.handler;
				try {
					// The request body carries name, email and a fixed product field.
					HttpResponse response = n.request("/demo-api/register", new JSONObject().put("name", name).put("email", email).put("product", "A-Tag"));
					int statusCode = response.statusCode;
					JSONObject jsonResponse = (JSONObject) response.body;
					// Any status other than 200 counts as refused: the body's "detail" text, or
					// "Registration failed" when absent, goes to DeliveryTask kind 12.
					if (statusCode != 200) {
						String detail = jsonResponse.optString("detail", "Registration failed");
						mainHandler.post(new DeliveryTask(callback, 12, detail));
					} else {
						// Both getString calls run before saveLicense, so a missing "license_key"
						// or "expires_at" throws JSONException, nothing is saved, and the catch
						// below takes over.
						n.saveLicense(jsonResponse.getString("license_key"), jsonResponse.getString("expires_at"), email, name);
						mainHandler.post(new UiUpdateTask(callback, 0));
					}
				} catch (Exception e) {
					e.getMessage();
					mainHandler.post(new UiUpdateTask(callback, 1));
				}

				break;

			// Completes the completer with null once init returns; only a RuntimeException is
			// passed on through setException, and any other Throwable escapes run.
			case 1:
				DynamicRange request = (DynamicRange) second;
				Map keepMap = (Map) third;
				CallbackToFutureAdapter.Completer future = (CallbackToFutureAdapter.Completer) fourth;
				OpenGlRenderer holder = (OpenGlRenderer) first;
				try {
					holder.init(request, keepMap);
					future.set(null);
				} catch (RuntimeException ex) {
					future.setException(ex);
				}

				break;

			// Same pattern as kind 1, for the dual renderer.
			case 2:
				DynamicRange request2 = (DynamicRange) second;
				Map keepMap2 = (Map) third;
				CallbackToFutureAdapter.Completer future2 = (CallbackToFutureAdapter.Completer) fourth;
				DualOpenGlRenderer deviceHolder = (DualOpenGlRenderer) first;
				try {
					deviceHolder.init(request2, keepMap2);
					future2.set(null);
				} catch (RuntimeException ex) {
					future2.setException(ex);
				}

				break;

			// Cancels and clears any pending session callback before the Surface is released.
			case 3:
				PreviewSurface preview = (PreviewSurface) first;
				SessionFutureCallback savedSessionCallback = preview.sessionCallback;
				if (savedSessionCallback != null) {
					savedSessionCallback.cancel();
					preview.sessionCallback = null;
				}

				Surface savedSurface = (Surface) second;
				savedSurface.release();
				// Fields are cleared only if they still refer to the very objects this task was
				// built with, so a future or request set in the meantime survives.
				if (preview.futureValue == (ListenableFuture) third) {
					preview.futureValue = null;
				}

				if (preview.outputHolder == (SurfaceRequest) fourth) {
					preview.outputHolder = null;
				}

				break;

			// A recycled holder may now show another row; the bitmap is bound only if the view's
			// tag still equals the expected key, and a null tag never matches.
			case 4:
				FileViewHolder imgHolder = (FileViewHolder) third;
				Object imgTag = imgHolder.thumbnail.getTag();
				if (((String) second).equals(imgTag)) {
					FileAdapter.bindThumbnail(imgHolder, (Bitmap) fourth);
				}

				break;

			// Slots carry the capture use case, output options, executor and saved callback,
			// passed unchanged to takePicture.
			default:
				ImageCapture frameAnalyzer = (ImageCapture) first;
				ImageCapture.OutputFileOptions parentCallback = (ImageCapture.OutputFileOptions) second;
				Executor analyzerExecutor = (Executor) third;
				ImageCapture.OnImageSavedCallback innerCallback = (ImageCapture.OnImageSavedCallback) fourth;
				frameAnalyzer.takePicture(parentCallback, analyzerExecutor, innerCallback);
		}
	}

}
