/*
 * Handles the positive button of two dialogs, with the mode fixed by which constructor was used.
 * Mode 0 collects a rating and comment and submits a FeedbackSender to the api's executor. Mode 1
 * validates a new name, renames the file on disk, submits a RenameTask and swaps the matching
 * adapter item, so the list reflects the new file.
 */
package app.ui;

import work.RenameTask;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import info.evromex.atag.MainActivity;
import info.evromex.atag.R;
import info.evromex.atag.TaggedFilesActivity;

import java.io.File;
import java.util.concurrent.ExecutorService;

import license.DemoStateListener;

import app.ui2.FileItem;

public final class DialogConfirmListener implements DialogInterface.OnClickListener {

	/**
	 * The second, third and fourth slots hold different types per mode; see the two constructors.
	 */
	public final int mode;
	public final Object second;
	public final Object third;
	public final Object fourth;
	public final EditText text;

	/**
	 * Feedback dialog: mode 0, with the api, the rating bar and the activity in the slots.
	 */
	public DialogConfirmListener(EditText text, DemoStateListener api, RatingBar ratingBar, MainActivity activity) {
		this.mode = 0;
		this.text = text;
		this.second = api;
		this.third = ratingBar;
		this.fourth = activity;
	}

	/**
	 * Rename dialog: mode 1, with the activity, the original name and the source file in the
	 * slots.
	 */
	public DialogConfirmListener(TaggedFilesActivity activity, EditText newName, String originalName, File source) {
		this.mode = 1;
		this.second = activity;
		this.text = newName;
		this.third = originalName;
		this.fourth = source;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (this.mode) {
			case 0:
				String feedbackText = text.getText().toString().trim();
				// An empty or blank comment is sent as "(no comment)".
				if (feedbackText.isEmpty()) feedbackText = "(no comment)";
				// The rating is truncated and floored at 1: zero stars gives 1 and 3.0 gives 3.
				final int rating = Math.max(1, (int) ((RatingBar) this.third).getRating());
				final String comment = feedbackText;
				// The handler here only serves as the target for feedback status; its mode is not
				// read on this path.
				final ActivityResultHandler callback = new ActivityResultHandler((MainActivity) this.fourth, 1);
				DemoStateListener api = ((DemoStateListener) this.second);
				String licenseKey = ((SharedPreferences) api.preferences).getString("license_key", null);
				// Without a stored licence key no request is made and failure is shown at once.
				if (licenseKey == null) {
					callback.showFeedbackStatus(false);
				} else {
					((ExecutorService) api.executor).execute(new FeedbackSender(api, licenseKey, comment, rating, callback));
				}

				break;

			default:
				TaggedFilesActivity activity = (TaggedFilesActivity) this.second;
				String newName = text.getText().toString().trim();
				// An empty or unchanged name closes the dialog silently.
				if (newName.isEmpty() || newName.equals(this.third)) return;
				// A slash would move the file into another directory and NUL cannot occur in a
				// file name, so both are refused with a toast.
				if (newName.contains("/") || newName.contains("\0")) {
					Toast.makeText(activity, R.string.tagged_rename_invalid, Toast.LENGTH_SHORT).show();
					return;
				}

				File source = (File) this.fourth;
				File target = new File(source.getParentFile(), newName);
				// Existing files are never overwritten.
				if (target.exists()) {
					Toast.makeText(activity, R.string.tagged_rename_exists, Toast.LENGTH_SHORT).show();
					return;
				}

				// renameTo reports failure only through its return value; on false the list is
				// left unchanged.
				if (!source.renameTo(target)) {
					Toast.makeText(activity, R.string.tagged_rename_failed, Toast.LENGTH_SHORT).show();
					return;
				}

				// Follow-up work for the source and target pair runs on the activity's executor,
				// only after the disk rename has succeeded.
				activity.executor.execute(new RenameTask(activity, source, target, 25));
				// Only the first item whose file equals the source is replaced, carrying over
				// checked, hidden and the cached thumbnail; if none matches, the list stays as it
				// is.
				for (int i = 0; i < activity.adapter.items.size(); i++) {
					if (((FileItem) activity.adapter.items.get(i)).file.equals(source)) {
						FileItem previous = (FileItem) activity.adapter.items.get(i);
						FileItem replacement = new FileItem(target);
						replacement.checked = previous.checked;
						replacement.hidden = previous.hidden;
						replacement.thumbnail = previous.thumbnail;
						activity.adapter.items.set(i, replacement);
						activity.adapter.notifyItemChanged(i);
						break;
					}
				}
		}
	}

}
