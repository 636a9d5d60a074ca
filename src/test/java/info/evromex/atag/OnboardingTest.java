/*
 * Walks OnboardingActivity's four pages with the Next button. For each page it checks the pager
 * position and that exactly one indicator dot uses the selected drawable. On the last page the
 * button turns to Done, and pressing it finishes the activity and stores onboarding_complete in
 * atag_prefs.
 */
package info.evromex.atag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    /**
     * Returns the index of the dot whose background was built from dot_selected, or -1 if there is
     * none. The inner assert fails if a second dot is also selected.
     */
    private static int selectedDot(OnboardingActivity activity) {
        int selected = -1;
        for (int i = 0; i < activity.dots.length; i++) {
            if (shadowOf(activity.dots[i].getBackground()).getCreatedFromResId() == R.drawable.dot_selected) {
                assertEquals(-1, selected);
                selected = i;
            }
        }
        return selected;
    }

    @Test
    public void nextWalksThePagesWithTheirDotsAndDoneEndsOnboarding() {
        ActivityController<OnboardingActivity> controller = Robolectric.buildActivity(OnboardingActivity.class).setup();
        OnboardingActivity activity = controller.get();
        ViewPager2 pager = activity.findViewById(R.id.view_pager);
        TextView next = activity.findViewById(R.id.btn_next);
        assertEquals(4, pager.getAdapter().getItemCount());
        assertEquals(0, selectedDot(activity));

        // On pages 0 to 2 the button reads Next, and each press moves both the pager and the
        // selected dot forward by one.
        for (int page = 1; page < 4; page++) {
            assertEquals(activity.getString(R.string.onboarding_next), next.getText().toString());
            next.performClick();
            assertEquals(page, pager.getCurrentItem());
            assertEquals(page, selectedDot(activity));
        }
        assertEquals(activity.getString(R.string.onboarding_done), next.getText().toString());
        assertFalse(activity.isFinishing());

        // On the last page a press stays on page 3 and finishes the activity.
        next.performClick();
        assertEquals(3, pager.getCurrentItem());
        assertTrue(activity.isFinishing());
        // The flag is read after the full teardown.
        controller.pause().stop().destroy();
        assertTrue(activity.getSharedPreferences("atag_prefs", Context.MODE_PRIVATE)
                .getBoolean("onboarding_complete", false));
    }
}
