/*
 * Holds the views of one tagged-file list row, looked up once by ID when the holder is created so
 * FileAdapter can rebind them for each position without searching again.
 */
package app.ui2;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.evromex.atag.R;

import androidx.recyclerview.widget.RecyclerView;

public final class FileViewHolder extends RecyclerView.ViewHolder {
    public final FrameLayout thumbnailFrame;
    public final ImageView thumbnail;
    public final ImageView ownedIcon;
    public final TextView nameView;
    public final TextView detailsView;
    /** Badge shown when {@link FileItem#checked} is true. */
    public final LinearLayout badgeContainer;
    public final ImageView badgeIcon;
    public final TextView badgeText;

    /**
     * findViewById returns null for an ID absent from the inflated layout, so every field here
     * depends on the row layout having all eight views.
     */
    public FileViewHolder(final View itemView) {
        super(itemView);
        thumbnailFrame = itemView.findViewById(R.id.item_thumbnail_frame);
        thumbnail = itemView.findViewById(R.id.item_thumbnail);
        ownedIcon = itemView.findViewById(R.id.item_owned_by_me);
        nameView = itemView.findViewById(R.id.item_name);
        detailsView = itemView.findViewById(R.id.item_details);
        badgeContainer = itemView.findViewById(R.id.item_badge);
        badgeIcon = itemView.findViewById(R.id.item_badge_icon);
        badgeText = itemView.findViewById(R.id.item_badge_text);
    }
}
