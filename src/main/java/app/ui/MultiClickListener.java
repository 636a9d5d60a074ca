/*
 * Handles view clicks for several screens, with the branch set by kind and its inputs held in two
 * untyped slots. Kind 0 builds the rating dialog that leads to DialogConfirmListener mode 0. The
 * other kinds wrap a snackbar action, toggle video playback, report a chosen file, open an image
 * full screen, start a video, copy a proof text, or import a URI on an IO executor.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RatingBar;
import android.widget.VideoView;

import info.evromex.atag.CameraActivity;
import info.evromex.atag.FullScreenImageActivity;
import info.evromex.atag.MainActivity;
import info.evromex.atag.VerifyPickActivity;

import license.DemoStateListener;

import app.ui2.FileAdapter;
import app.ui2.FileItem;
import app.ui2.FileSelectionListener;
import app.ui2.ImportTask;
import app.ui2.UriAdapter;

import app.camera.analysis.AtagUtils;

import com.google.android.material.snackbar.Snackbar;

import actions.SnackbarAction;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;


public final class MultiClickListener implements View.OnClickListener {

	/**
	 * Slot types depend on kind; each branch casts them and fails with ClassCastException if they
	 * do not match.
	 */
	public final Object second;
	public final Object first;
	public final int kind;

	public MultiClickListener(Object first, int kind, Object second) {
		this.first = first;
		this.second = second;
		this.kind = kind;
	}

	@Override
	public final void onClick(View v) {
		switch (this.kind) {
			// DialogShowListener attaches this kind with the api in the second slot.
			case 0:
				MainActivity activity = (MainActivity) this.first;
				LinearLayout container = new LinearLayout(activity);
				container.setOrientation(LinearLayout.VERTICAL);
				int padding = AtagUtils.dpToPx(activity, 22);
				// Sides get 22dp of padding, the top 10dp and the bottom none, each converted to
				// pixels for this device.
				container.setPadding(padding, AtagUtils.dpToPx(activity, 10), padding, 0);

				final RatingBar ratingBar = new RatingBar(activity);
				ratingBar.setNumStars(5);
				ratingBar.setStepSize(1f);
				// Starts at five whole stars, so sending without touching the bar gives a rating
				// of 5.
				ratingBar.setRating(5f);
				LinearLayout.LayoutParams ratingParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT
				);
				ratingParams.gravity = Gravity.CENTER_HORIZONTAL;
				ratingBar.setLayoutParams(ratingParams);
				container.addView(ratingBar);

				final EditText feedbackField = new EditText(activity);
				feedbackField.setHint("Optional comments");
				feedbackField.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				container.addView(feedbackField);

				MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity);
				dialogBuilder.setTitle("How was it?");
				dialogBuilder.setView(container);
				DialogConfirmListener confirmListener = new DialogConfirmListener(feedbackField,
						(DemoStateListener) this.second, ratingBar, activity);
				dialogBuilder.setPositiveButton("Send", confirmListener);
				// A null listener means Cancel only closes the dialog.
				dialogBuilder.setNegativeButton("Cancel", null);
				dialogBuilder.show();
				break;

			case 1:
				Snackbar helper = (Snackbar) this.first;
				((SnackbarAction) this.second).onClick(v);
				// The wrapped action runs first, then the snackbar is dismissed.
				helper.dismiss();
				break;

			// Pausing also removes playbackTicker from the handler so position updates stop;
			// resuming posts it once to restart them.
			case 2:
				CameraActivity videoActivity = (CameraActivity) this.first;
				VideoView videoView = (VideoView) this.second;
				if (videoView.isPlaying()) {
					videoView.pause();
					videoActivity.setPlayPauseIcon(false);
					videoActivity.mainHandler.removeCallbacks(videoActivity.playbackTicker);
				} else {
					// Within 50 ms of the end counts as finished: with a duration of 10000 and a
					// position of 9960, playback restarts from 0.
					if (videoView.getCurrentPosition() >= videoView.getDuration() - 50) {
						videoView.seekTo(0);
					}

					videoView.start();
					videoActivity.setPlayPauseIcon(true);
					videoActivity.mainHandler.post(videoActivity.playbackTicker);
				}
				break;

			// With no listener set the click is ignored.
			case 3:
				FileSelectionListener listener = ((FileAdapter) this.first).listener;
				if (listener != null) {
					FileItem item = (FileItem) second;
					listener.onItemChosen(item.file, item.isDirectory);
				}
				break;

			case 4:
				MainActivity mainActivity = (MainActivity) this.first;
				Intent viewIntent = new Intent(mainActivity, FullScreenImageActivity.class);
				// The path goes to the viewer as the "image_path" extra.
				viewIntent.putExtra("image_path", (String) second);
				mainActivity.startActivity(viewIntent);
				break;

			case 5:
				// Hides the overlay play button, starts playback and then shows the media
				// controller.
				MainActivity videoHost = (MainActivity) this.first;
				videoHost.binding.playButton.setVisibility(View.GONE);
				videoHost.binding.videoView.start();
				((MediaController) this.second).show();
				break;

			case 6:
				MainActivity clipboardActivity = (MainActivity) this.first;
				// The text is read from the builder at click time, so later appends are included.
				clipboardActivity.copyToClipboard("Merkle Proof", ((StringBuilder) this.second).toString());
				break;

			default:
				// The URI is imported by ImportTask kind 7 on the picker's IO executor, off the
				// main thread.
				UriAdapter adapter = (UriAdapter) this.first;
				VerifyPickActivity picker = adapter.activity;
				picker.ioExecutor.execute(new ImportTask(picker, 7, (Uri) this.second));
				break;
		}
	}
}
