/*
 * Click handler for the onboarding buttons that reads the pager position and page count from
 * OnboardingActivity, so it keeps no state beyond its mode.
 */
package app.ui2;

import android.view.View;

import info.evromex.atag.OnboardingActivity;

public final class OnboardingClickListener implements View.OnClickListener {
    public final int mode;
    public final OnboardingActivity activity;

    public OnboardingClickListener(OnboardingActivity onboardingActivity, int i) {
        this.mode = i;
        this.activity = onboardingActivity;
    }

    @Override
    public final void onClick(View view) {
        // Mode 0 advances to the next page or finishes on the last one; other modes finish.
        switch (this.mode) {
            case 0:
                OnboardingActivity onboardingActivity = this.activity;
                // The last page index is titleIds.length - 1; with 3 titles, pages 0 and 1 advance
                // and page 2 finishes.
                if (onboardingActivity.viewPager.getCurrentItem() < onboardingActivity.titleIds.length - 1) {
                    onboardingActivity.viewPager.setCurrentItem(onboardingActivity.viewPager.getCurrentItem() + 1);
                    return;
                } else {
                    onboardingActivity.finish();
                    return;
                }
            default:
                this.activity.finish();
                return;
        }
    }
}
