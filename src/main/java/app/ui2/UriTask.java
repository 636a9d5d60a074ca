/*
 * Runs blocking work on a content Uri off the UI thread and posts the UI follow-up to the
 * activity's main handler. Kind 21 copies a picked document into the cache and finishes the
 * browser with its path and name, or posts FileBrowserTask kind 1 when the copy fails. Kind 26
 * decodes a 256-pixel thumbnail and sets it only if the holder still shows that Uri.
 */
package app.ui2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import info.evromex.atag.FileBrowserActivity;

import java.io.File;

/**
 * Work on a content Uri off the UI thread. 21: copies a document picked in the system picker into
 * the cache and returns it as the browser's result (file_path, cloud_name = its display name).
 * 26: decodes a grid thumbnail for VerifyPickActivity and shows it if the holder still shows that
 * Uri.
 */
public final class UriTask implements Runnable {
    public final Object target;
    public final Uri uri;
    public final Object extra;
    public final int kind;

    public UriTask(Object target, Uri uri, Object extra, int kind) {
        this.target = target;
        this.uri = uri;
        this.extra = extra;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 21: {
                final FileBrowserActivity activity = (FileBrowserActivity) target;
                File copy;
                try {
                    // extra holds the display name here. An exception during the copy is handled
                    // the same way as a null copy.
                    copy = activity.copyUriToCache(uri, (String) extra);
                } catch (Exception e) {
                    copy = null;
                }
                if (copy == null) {
                    activity.mainHandler.post(new FileBrowserTask(activity, 1));
                    return;
                }
                final Intent intent = new Intent();
                intent.putExtra("file_path", copy.getAbsolutePath());
                intent.putExtra("cloud_name", (String) extra);
                activity.mainHandler.post(() -> {
                    // -1 is Activity.RESULT_OK. The intent is built on the worker thread, but
                    // setResult and finish run on the main thread.
                    activity.setResult(-1, intent);
                    activity.finish();
                });
                return;
            }
            case 26: {
                UriAdapter adapter = (UriAdapter) target;
                final ImageViewHolder holder = (ImageViewHolder) extra;
                final Bitmap bitmap = adapter.activity.decodeScaledBitmap(uri, 256);
                adapter.activity.mainHandler.post(() -> {
                    // The tag is compared because a recycled holder may show another Uri by now.
                    // If the decode returned null, setImageBitmap(null) clears the image.
                    if (uri.equals(holder.thumbnail.getTag())) holder.thumbnail.setImageBitmap(bitmap);
                });
                return;
            }
        }
    }
}
