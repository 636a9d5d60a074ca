package app.ui2;

import android.view.View;
import android.widget.ImageView;

import info.evromex.atag.R;

/**
 * Holds the thumbnail view, looked up once when the holder is created.
 */
public final class ImageViewHolder extends U0.e0_2 {

    public final ImageView thumbnail;

    public ImageViewHolder (View v) {
        super(v);
        thumbnail = v.findViewById(R.id.ivThumbnail);
    }
}
