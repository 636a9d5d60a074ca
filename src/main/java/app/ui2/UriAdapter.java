package app.ui2;

import B.l0_2;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import info.evromex.atag.R;
import info.evromex.atag.VerifyPickActivity;

import java.util.ArrayList;

import app.ui.MultiClickListener;

public final class UriAdapter extends U0.D_2 {

    public final VerifyPickActivity activity;
    public ArrayList uris = new ArrayList<>();

    public UriAdapter (VerifyPickActivity verifyPickActivity) {
        this.activity = verifyPickActivity;
    }

    @Override
    public final int a() {
        return uris.size();
    }

    @Override
    public final void c (U0.e0_2 holder, int position) {
        ImageViewHolder uriHolder = (ImageViewHolder) holder;
        Uri uri = (Uri) uris.get(position);

        // The tag records which uri this holder is bound to. Clearing the bitmap stops a recycled
        // holder from showing its previous image while the new one decodes.
        uriHolder.thumbnail.setTag(uri);
        uriHolder.thumbnail.setImageBitmap(null);

        // Decoding runs on decodeExecutor, not inside the bind call.
        activity.decodeExecutor.execute(new l0_2(this, uri, uriHolder, 26));

        uriHolder.a.setOnClickListener(new MultiClickListener(this, 7, uri));
    }

    @Override
    public final U0.e0_2 d (ViewGroup parent) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.i_uri, parent, false);
        return new ImageViewHolder(inflate);
    }
}
