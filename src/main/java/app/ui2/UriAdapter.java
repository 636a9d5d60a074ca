/*
 * RecyclerView adapter that shows one thumbnail per Uri for VerifyPickActivity. Each bind clears
 * the old image, tags the ImageView with its Uri, and queues a UriTask on the activity's
 * decodeExecutor to load the thumbnail. Taps go to a MultiClickListener carrying that Uri.
 */
package app.ui2;

import androidx.recyclerview.widget.RecyclerView;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import info.evromex.atag.R;
import info.evromex.atag.VerifyPickActivity;

import java.util.ArrayList;

import app.ui.MultiClickListener;

public final class UriAdapter extends RecyclerView.Adapter {

    public final VerifyPickActivity activity;
    /**
     * Raw list in which every element must be a Uri, since onBindViewHolder casts it.
     */
    public ArrayList uris = new ArrayList<>();

    public UriAdapter (VerifyPickActivity verifyPickActivity) {
        this.activity = verifyPickActivity;
    }

    @Override
    public final int getItemCount() {
        return uris.size();
    }

    @Override
    public final void onBindViewHolder (RecyclerView.ViewHolder holder, int position) {
        ImageViewHolder uriHolder = (ImageViewHolder) holder;
        Uri uri = (Uri) uris.get(position);

        // The tag records which Uri this holder now shows, because a recycled holder may have been
        // bound to another Uri before.
        uriHolder.thumbnail.setTag(uri);
        // Clears a recycled holder's previous thumbnail so it is not shown while the new one
        // decodes.
        uriHolder.thumbnail.setImageBitmap(null);

        activity.decodeExecutor.execute(new UriTask(this, uri, uriHolder, 26));

        uriHolder.itemView.setOnClickListener(new MultiClickListener(this, 7, uri));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
        // viewType is ignored, so every row uses i_uri. It is inflated without attaching because
        // RecyclerView adds the row itself.
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.i_uri, parent, false);
        return new ImageViewHolder(inflate);
    }
}
