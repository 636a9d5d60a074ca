/*
 * Keeps the onboarding page dots and the Next button's label in step with the page that ViewPager2
 * reports as selected.
 */
package paging;

import androidx.viewpager2.widget.ViewPager2;

import info.evromex.atag.OnboardingActivity;
import info.evromex.atag.R;

/** Highlights the dot of the shown onboarding page; on the last page Next reads Done. */
public final class PageChangeCallback extends ViewPager2.OnPageChangeCallback {
    public final OnboardingActivity activity;

    public PageChangeCallback(OnboardingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageSelected(int position) {
        for (int i = 0; i < activity.dots.length; i++) {
            // Every dot is reset each time, so the previously selected one goes back to
            // unselected.
            activity.dots[i].setBackgroundResource(i == position ? R.drawable.dot_selected : R.drawable.dot_unselected);
        }
        // With three titles, only position 2 shows Done; moving back from it restores Next.
        activity.nextButton.setText(position == activity.titleIds.length - 1
                ? R.string.onboarding_done : R.string.onboarding_next);
    }
}
