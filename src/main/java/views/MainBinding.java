/*
 * Holds the main screen's views as final fields, each set once by the constructor. getRoot hands
 * out the outer FrameLayout as the binding's root view.
 */
package views;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;

import info.evromex.atag.util.EvromexSpinnerView;

/**
 * Views of the main screen (layout activity_main), looked up once in MainActivity.onCreate.
 */
public final class MainBinding implements ViewBinding {
    /**
     * The outermost view; getRoot returns it.
     */
    public final FrameLayout root;
    public final BottomNavigationView bottomNav;
    public final MaterialButton pickButton;
    public final MaterialButton scanButton;
    public final MaterialButton primaryButton;
    public final MaterialButton secondaryButton;
    public final MaterialButton tertiaryButton;
    public final MaterialButton saveButton;
    public final MaterialButton clearButton;
    public final TextView sizeText;
    public final LinearLayout infoRow;
    public final LinearLayout detailsRow;
    public final TextView nameText;
    public final FrameLayout previewContainer;
    public final TextView titleText;
    public final EvromexSpinnerView progressSpinner;
    public final FragmentContainerView fragmentContainer;
    public final LinearLayout loadingOverlay;
    public final EvromexSpinnerView loadingSpinner;
    public final TextView loadingText;
    public final LinearLayout contentLayout;
    public final ImageView zoomIcon;
    public final ImageView fallbackIcon;
    public final ImageView imagePreview;
    public final ImageView playButton;
    public final VideoView videoView;
    public final EvromexSpinnerView statusSpinner;
    public final LinearLayout switchRow;
    public final LinearLayout progressRow;
    public final ImageView statusIcon;
    public final TextView statusText;
    public final MaterialSwitch autoSwitch;
    public final LinearLayout tagBadge;

    /**
     * Stores each view exactly as given, in field order. No argument is checked, so a null passed
     * here stays null in its field.
     */
    public MainBinding(FrameLayout root, BottomNavigationView bottomNav, MaterialButton pickButton,
                       MaterialButton scanButton, MaterialButton primaryButton, MaterialButton secondaryButton,
                       MaterialButton tertiaryButton, MaterialButton saveButton, MaterialButton clearButton,
                       TextView sizeText, LinearLayout infoRow, LinearLayout detailsRow, TextView nameText,
                       FrameLayout previewContainer, TextView titleText, EvromexSpinnerView progressSpinner,
                       FragmentContainerView fragmentContainer, LinearLayout loadingOverlay,
                       EvromexSpinnerView loadingSpinner, TextView loadingText, LinearLayout contentLayout,
                       ImageView zoomIcon, ImageView fallbackIcon, ImageView imagePreview, ImageView playButton,
                       VideoView videoView, EvromexSpinnerView statusSpinner, LinearLayout switchRow,
                       LinearLayout progressRow, ImageView statusIcon, TextView statusText,
                       MaterialSwitch autoSwitch, LinearLayout tagBadge) {
        this.root = root;
        this.bottomNav = bottomNav;
        this.pickButton = pickButton;
        this.scanButton = scanButton;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
        this.tertiaryButton = tertiaryButton;
        this.saveButton = saveButton;
        this.clearButton = clearButton;
        this.sizeText = sizeText;
        this.infoRow = infoRow;
        this.detailsRow = detailsRow;
        this.nameText = nameText;
        this.previewContainer = previewContainer;
        this.titleText = titleText;
        this.progressSpinner = progressSpinner;
        this.fragmentContainer = fragmentContainer;
        this.loadingOverlay = loadingOverlay;
        this.loadingSpinner = loadingSpinner;
        this.loadingText = loadingText;
        this.contentLayout = contentLayout;
        this.zoomIcon = zoomIcon;
        this.fallbackIcon = fallbackIcon;
        this.imagePreview = imagePreview;
        this.playButton = playButton;
        this.videoView = videoView;
        this.statusSpinner = statusSpinner;
        this.switchRow = switchRow;
        this.progressRow = progressRow;
        this.statusIcon = statusIcon;
        this.statusText = statusText;
        this.autoSwitch = autoSwitch;
        this.tagBadge = tagBadge;
    }

    @Override
    public View getRoot() {
        // Always returns the FrameLayout given as root; no new lookup is made.
        return root;
    }
}
