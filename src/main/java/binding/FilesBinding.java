/*
 * Immutable set of the Files tab's views, passed to the constructor in layout order and never
 * reassigned. StepTask 12 stops spinner and hides progressLayout when a scan ends.
 */
package binding;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.chip.ChipGroup;
import com.google.android.material.tabs.TabLayout;

import info.evromex.atag.util.EvromexSpinnerView;

/** Views of the Files tab layout. contentLayout is the empty-state block with title and description. */
public final class FilesBinding {
    public final LinearLayout root;
    public final ChipGroup chipGroup;
    public final LinearLayout contentLayout;
    public final TextView descriptionView;
    public final TextView titleView;
    public final RecyclerView recyclerView;
    public final LinearLayout progressLayout;
    public final EvromexSpinnerView spinner;
    public final TextView progressView;
    public final TabLayout tabLayout;
    public final SwipeRefreshLayout swipeRefresh;

    /**
     * The argument order must match the field list. Several neighbours share a type, such as
     * descriptionView and titleView or contentLayout and progressLayout, so swapping them still
     * compiles but wires the wrong view. Each argument is stored as given, with no null check.
     */
    public FilesBinding(LinearLayout root, ChipGroup chipGroup, LinearLayout contentLayout,
            TextView descriptionView, TextView titleView, RecyclerView recyclerView,
            LinearLayout progressLayout, EvromexSpinnerView spinner, TextView progressView,
            TabLayout tabLayout, SwipeRefreshLayout swipeRefresh) {
        this.root = root;
        this.chipGroup = chipGroup;
        this.contentLayout = contentLayout;
        this.descriptionView = descriptionView;
        this.titleView = titleView;
        this.recyclerView = recyclerView;
        this.progressLayout = progressLayout;
        this.spinner = spinner;
        this.progressView = progressView;
        this.tabLayout = tabLayout;
        this.swipeRefresh = swipeRefresh;
    }
}
