package app.ui2;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import info.evromex.atag.OnboardingActivity;
import info.evromex.atag.R;

public final class OnboardingAdapter extends RecyclerView.Adapter {
    public final OnboardingActivity activity;

    public OnboardingAdapter(OnboardingActivity onboardingActivity) {
        super();
        this.activity = onboardingActivity;
    }

    @Override
    public final int getItemCount() {
        // Page count follows titleIds; descIds and iconIds are read at the same position
        // and must be at least as long.
        return this.activity.titleIds.length;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder itemViewHolder, int i) {
        // The cast holds because onCreateViewHolder always creates an OnboardingViewHolder.
        OnboardingViewHolder onboardingViewHolder = (OnboardingViewHolder) itemViewHolder;
        OnboardingActivity onboardingActivity = this.activity;
        onboardingViewHolder.titleView.setText(onboardingActivity.titleIds[i]);
        onboardingViewHolder.descriptionView.setText(onboardingActivity.descIds[i]);
        onboardingViewHolder.imageView.setImageResource(onboardingActivity.iconIds[i]);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false; the list attaches the page itself.
        return new OnboardingViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.onboarding_page, viewGroup, false));
    }
}
