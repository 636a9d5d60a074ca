/*
 * Holds the image, title and description views of one onboarding page, found once when the holder
 * is made so that binding a page only sets their contents.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import info.evromex.atag.R;

public final class OnboardingViewHolder extends RecyclerView.ViewHolder {
    public final ImageView imageView;
    public final TextView titleView;
    public final TextView descriptionView;

    public OnboardingViewHolder(View view) {
        super(view);
        this.imageView = view.findViewById(R.id.image);
        this.titleView = view.findViewById(R.id.title);
        this.descriptionView = view.findViewById(R.id.description);
    }
}
