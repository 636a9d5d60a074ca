package app.ui2;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import info.evromex.atag.OnboardingActivity;
import info.evromex.atag.R;

public final class OnboardingAdapter extends U0.D_2 {
    public final OnboardingActivity activity;

    public OnboardingAdapter(OnboardingActivity onboardingActivity) {
        super();
        this.activity = onboardingActivity;
    }

    @Override
    public final int a() {
        // Page count follows titleIds; descriptionIds and imageIds are read at the same position
        // and must be at least as long.
        return this.activity.titleIds.length;
    }

    @Override
    public final void c(U0.e0_2 itemViewHolder, int i) {
        // The cast holds because d always creates an OnboardingViewHolder.
        OnboardingViewHolder onboardingViewHolder = (OnboardingViewHolder) itemViewHolder;
        OnboardingActivity onboardingActivity = this.activity;
        onboardingViewHolder.titleView.setText(onboardingActivity.titleIds[i]);
        onboardingViewHolder.descriptionView.setText(onboardingActivity.descriptionIds[i]);
        onboardingViewHolder.imageView.setImageResource(onboardingActivity.imageIds[i]);
    }

    @Override
    public final U0.e0_2 d(ViewGroup viewGroup) {
        // attachToRoot is false; the list attaches the page itself.
        return new OnboardingViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.onboarding_page, viewGroup, false));
    }
}
