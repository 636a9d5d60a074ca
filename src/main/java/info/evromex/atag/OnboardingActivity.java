/*
 * Walks the user through four intro pages in a ViewPager2, with a row of dots beneath it, one per
 * page. The adapter and the page callback receive this activity and can read its parallel title,
 * description and icon arrays and its dots. The Next and Skip buttons get listeners that pick
 * their action from the int passed in.
 */
package info.evromex.atag;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.button.MaterialButton;

import androidx.appcompat.app.AppCompatActivity;

import paging.PageChangeCallback;

import java.util.ArrayList;

import app.ui2.OnboardingClickListener;
import app.ui2.OnboardingAdapter;

public class OnboardingActivity extends AppCompatActivity {

    public static final int DEFAULT_INDEX = 0;

    /**
     * Parallel arrays: index i of each one describes page i, so all three must keep the same
     * length, and the length of titleIds sets the number of dots.
     */
    public final int[] titleIds = {R.string.onboarding_title1, R.string.onboarding_title2, R.string.onboarding_title3, R.string.onboarding_title4};
    public final int[] descIds = {R.string.onboarding_desc1, R.string.onboarding_desc2, R.string.onboarding_desc3, R.string.onboarding_desc4};
    public final int[] iconIds = {R.drawable.ic_nfc, R.drawable.ic_camera, R.drawable.ic_folder_open, R.drawable.ic_settings};
    public ViewPager2 viewPager;
    public MaterialButton nextButton;
    public View[] dots;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        viewPager = findViewById(R.id.view_pager);
        nextButton = findViewById(R.id.btn_next);
        MaterialButton skipButton = findViewById(R.id.btn_skip);
        LinearLayout dotsLayout = findViewById(R.id.layout_dots);

        OnboardingAdapter adapter = new OnboardingAdapter(this);
        viewPager.setAdapter(adapter);

        dots = new View[titleIds.length];
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new View(this);
            // Sizes and margins are raw pixels, not dp.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(10, 10);
            params.setMargins(6, 0, 6, 0);
            dots[i].setLayoutParams(params);
            dots[i].setBackgroundResource(R.drawable.dot_unselected);
            dotsLayout.addView(dots[i]);
        }

        // The first page starts selected
        for (int i = 0; i < dots.length; i++) {
            dots[i].setBackgroundResource(i == 0 ? R.drawable.dot_selected : R.drawable.dot_unselected);
        }

        PageChangeCallback pageChangeCallback = new PageChangeCallback(this);
        viewPager.registerOnPageChangeCallback(pageChangeCallback);

        nextButton.setOnClickListener(new OnboardingClickListener(this, 0));
        skipButton.setOnClickListener(new OnboardingClickListener(this, 1));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Runs on every destruction, including a recreation after a rotation, so the flag is saved
        // the first time the activity is torn down, whether or not the last page was reached.
        getSharedPreferences("atag_prefs", MODE_PRIVATE)
                .edit()
                .putBoolean("onboarding_complete", true)
                .apply();
    }

}
