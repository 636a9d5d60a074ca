package app.ui2;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import info.evromex.atag.R;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.MultiClickListener;

public final class FileAdapter extends RecyclerView.Adapter {

    /**
     * SimpleDateFormat is not thread-safe and this instance is shared. Only format with it on the
     * main thread, as the bind method does.
     */
    public static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("MMM d, yyyy", Locale.US);

    /** Pool of background threads for thumbnail loading. */
    public static final ExecutorService THUMBNAIL_EXECUTOR =
            Executors.newFixedThreadPool(3);
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread.
     */
    public static final Handler MAIN_HANDLER =
            new Handler(Looper.getMainLooper());

    public TaggedFilesCallbacks itemSelectionListener;
    public FileSelectionListener listener;

    public final ArrayList<FileItem> items = new ArrayList<>();

    /**
     * Both at 0 means no size-based height. Binding uses them only when both are positive.
     */
    public int imageWidth = 0;
    public int imageHeight = 0;

    /**
     * Convert a density-independent pixel count to actual pixels using the
     * display density of the holder's item view context.
     */
    public static int dpToPx(final FileViewHolder h, final int dp) {
        // The cast truncates toward zero: 10 dp at density 2.75 gives 27 px, not 28.
        return (int) (dp * h.itemView.getContext().getResources().getDisplayMetrics().density);
    }


    /** Format a file size into a human-readable string. */
    public static String formatSize(final long bytes) {
        // Steps are powers of 1024. For example, 1023 stays "1023 B" and 1536 gives "1.5 KB".
        // Negative sizes fall into the byte branch. Locale.US keeps the decimal point a dot.
        final double kb = bytes / 1024.0;
        if (kb < 1.0) return bytes + " B";
        if (kb < 1024.0) return String.format(Locale.US, "%.1f KB", kb);
        final double mb = kb / 1024.0;
        if (mb < 1024.0) return String.format(Locale.US, "%.1f MB", mb);
        final double gb = mb / 1024.0;
        return String.format(Locale.US, "%.1f GB", gb);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        return new FileViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tagged_file, parent, false));
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final FileViewHolder h = (FileViewHolder) holder;
        final FileItem item = items.get(position);
        final File f = item.file;

        h.nameView.setText(f.getName());

        h.ownedIcon.setVisibility(item.isVideo ? View.VISIBLE : View.GONE);

        final View v = h.itemView;
        final boolean isFolder = item.isDirectory;
        final TextView details = h.detailsView;
        final ImageView thumb = h.thumbnail;

        // Holders are recycled, so every branch resets background, image, padding and scale type.
        // Anything left unset keeps the previous row's value.
        if (isFolder) {
            h.thumbnailFrame.setBackgroundResource(R.drawable.bg_thumbnail_frame_folder);
            thumb.setImageResource(R.drawable.ic_folder);
            thumb.setPadding(dpToPx(h, 8), dpToPx(h, 8), dpToPx(h, 8), dpToPx(h, 8));
            thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            thumb.setClipToOutline(false);
            ImageViewCompat.setImageTintList(thumb, ColorStateList.valueOf(
                    ContextCompat.getColor(v.getContext(), R.color.md_dynamic_folder_icon)));
            details.setVisibility(View.GONE);
        } else {
            final boolean isMedia = item.isImage || item.isVideo;
            final Bitmap cachedThumb = item.thumbnail;
            final long modified = item.lastModified;
            final long itemSize = item.length;

            if (isMedia && cachedThumb != null) {
                // Thumbnail is already cached — bind it directly, no background fetch
                bindThumbnail(h, cachedThumb);
            } else if (isMedia) {
                // Bind placeholder while the background decode runs
                bindPlaceholder(h);

                // Kick off background thumbnail load into the item's field
                final String itemId = f.getAbsolutePath();
                // The path is stored on the view before the task is submitted, so the tag names
                // this item while the load runs.
                thumb.setTag(itemId);
                // Runs on one of three pool threads. The holder may be rebound to another item
                // before the task ends.
                THUMBNAIL_EXECUTOR.execute(new ThumbnailTask2(this, item.isVideo, item, itemId, h));
            } else {
                bindPlaceholder(h);
            }

            // File metadata
            details.setVisibility(View.VISIBLE);
            // Size and date are joined by a spaced middle dot, e.g. "2.0 KB  ·  " followed by the
            // US-format date.
            details.setText(formatSize(itemSize)
                    + "  ·  " + DATE_FORMAT.format(new Date(modified)));
        }

        // ── Applied badge ──────────────────────────────────
        final boolean showBadge = !isFolder && Boolean.TRUE.equals(item.checked);
        // Only Boolean.TRUE shows the badge. Null and false both hide it, and folders never show
        // it.
        if (showBadge) {
            h.badgeContainer.setVisibility(View.VISIBLE);
            h.badgeText.setText(R.string.applied_history);
            // hidden has three states: null gives the neutral pill, true the violet pill with its
            // icon, false the grey pill. Each branch sets icon visibility so a recycled row
            // doesn't keep the old one.
            if (item.hidden == null) {
                h.badgeContainer.setBackgroundResource(R.drawable.bg_pill_neutral);
                h.badgeText.setTextColor(ContextCompat.getColor(v.getContext(), R.color.md_dynamic_icon_muted));
                h.badgeIcon.setVisibility(View.GONE);
            } else if (item.hidden) {
                h.badgeContainer.setBackgroundResource(R.drawable.bg_pill_violet);
                h.badgeText.setTextColor(ContextCompat.getColor(v.getContext(), R.color.md_dynamic_primary));
                h.badgeIcon.setVisibility(View.VISIBLE);
            } else {
                h.badgeContainer.setBackgroundResource(R.drawable.bg_pill_grey);
                h.badgeText.setTextColor(ContextCompat.getColor(v.getContext(), R.color.md_dynamic_muted));
                h.badgeIcon.setVisibility(View.GONE);
            }
        } else {
            h.badgeContainer.setVisibility(View.GONE);
        }

        // Tap / long-tap
        v.setOnClickListener(new MultiClickListener(this,
                3, item));
        // Listeners are recreated on every bind so they capture the item now at this position.
        v.setOnLongClickListener(new LongClickHandler(this, 0, item));

        // Item height: at least 56dp, or imageWidth / imageHeight when both are set and larger.
        final ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp != null) {
            final int minHeight = dpToPx(h, 56);
            int newHeight = minHeight;

            if (imageWidth > 0 && imageHeight > 0) {
                // Integer division. With setImageWidth fixing the height at 5, a width of 1080
                // gives 216 px. That beats 56 dp at density 3 (168 px), so the row is 216 px tall.
                newHeight = Math.max(newHeight, imageWidth / imageHeight);
            }

            // Skips setLayoutParams when the height is unchanged, so an unchanged bind triggers no
            // extra layout pass.
            if (lp.height != newHeight) {
                lp.height = newHeight;
                v.setLayoutParams(lp);
            }
        }
    }

    /**
     * Bind a pre-loaded thumbnail bitmap directly to the ImageView.
     *
     * @param h the view holder
     * @param b a non-null, already-decoded thumbnail bitmap
     */
    public static void bindThumbnail(final FileViewHolder h, final Bitmap b) {
        h.thumbnailFrame.setBackgroundResource(0);
        final ImageView thumb = h.thumbnail;
        thumb.setImageBitmap(b);
        thumb.setPadding(0, 0, 0, 0);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setClipToOutline(true);
        // Rounded 10 dp corners need both this outline provider and clipToOutline set to true.
        thumb.setOutlineProvider(new RoundOutlineProvider(dpToPx(h, 10)));
        ImageViewCompat.setImageTintList(thumb, null);
    }

    /** Bind the placeholder icon (image icon) to the ImageView. */
    public static void bindPlaceholder(final FileViewHolder h) {
        h.thumbnailFrame.setBackgroundResource(R.drawable.bg_thumbnail_frame);
        final ImageView thumb = h.thumbnail;
        thumb.setImageResource(R.drawable.ic_image);
        thumb.setPadding(dpToPx(h, 10), dpToPx(h, 10),
                dpToPx(h, 10), dpToPx(h, 10));
        thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        final View v = h.itemView;
        ImageViewCompat.setImageTintList(thumb, ColorStateList.valueOf(
                ContextCompat.getColor(v.getContext(), R.color.md_dynamic_hint)));
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    /**
     * Replace the current dataset, wrapping each file in a
     * {@link FileItem}.
     */
    public final void setFiles(final List<File> files) {
        // Old FileItems are discarded along with their cached thumbnails and checked/hidden state.
        items.clear();
        for (final File f : files) {
            items.add(new FileItem(f));
        }
        notifyDataSetChanged();
    }

    /** Sets imageWidth and fixes imageHeight at 5, refreshing when either changes. */
    public final void setImageWidth(final int width) {
        // The height is always 5, so calling again with the same width does nothing.
        if (this.imageWidth == width && this.imageHeight == 5) return;
        this.imageWidth = width;
        this.imageHeight = 5;
        notifyDataSetChanged();
    }

    /**
     * Update the tag state of the first non-folder item with the given path.
     * If the item is already in the requested state, no change is made.
     *
     * @param absolutePath the absolute path of the file to update
     * @param hidden       the new state
     */
    public final void setTagState(final String absolutePath, final boolean hidden) {
        for (int i = 0; i < items.size(); i++) {
            final FileItem item = items.get(i);
            if (!item.isDirectory && item.file.getAbsolutePath().equals(absolutePath)) {
                // A null state counts as different, so the first call for an item always stores
                // the value and refreshes the row.
                if (item.hidden == null || item.hidden != hidden) {
                    item.hidden = hidden;
                    notifyItemChanged(i);
                }
                // Stops at the first match. A later item with the same path is never updated.
                break;
            }
        }
    }

    /**
     * Batch-update the "applied history" flag of all items in the adapter after a DB query.
     *
     * @param checkedPaths map of absolute paths to their new flag; items without an entry are left unchanged.
     */
    public final void updateOwnedFlags(final HashMap<String, Boolean> checkedPaths) {
        for (int i = 0; i < items.size(); i++) {
            final FileItem item = items.get(i);
            if (item.isDirectory)
                continue;

            // Keys must be absolute paths. A canonical path for the same file won't match.
            final Boolean checked = checkedPaths.get(item.file.getAbsolutePath());
            // Missing entries and unchanged values are skipped, so only rows whose flag actually
            // changes are refreshed.
            if (null == checked || checked.equals(item.checked))
                continue;

            item.checked = checked;
            notifyItemChanged(i);
        }
    }

}
