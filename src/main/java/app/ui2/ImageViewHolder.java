/*
 * Holds a list row's ivThumbnail ImageView, looked up once when the holder is created so binding
 * can set the image without searching again.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import info.evromex.atag.R;

public final class ImageViewHolder extends RecyclerView.ViewHolder {

    public final ImageView thumbnail;

    public ImageViewHolder (View v) {
        super(v);
        thumbnail = v.findViewById(R.id.ivThumbnail);
    }
}
