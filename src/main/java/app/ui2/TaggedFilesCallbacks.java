/*
 * One listener object for TaggedFilesActivity that handles four events: period chips set a start
 * time and reload, swipe-to-refresh and the scan menu item start a rescan, and choosing a file
 * returns its path to the caller. It keeps no state of its own; every handler reads or writes the
 * activity's fields.
 */
package app.ui2;

import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.chip.ChipGroup;

import info.evromex.atag.R;
import info.evromex.atag.TaggedFilesActivity;

import java.io.File;
import java.util.List;
import java.util.Calendar;

public final class TaggedFilesCallbacks implements ChipGroup.OnCheckedStateChangeListener, FileSelectionListener, Toolbar.OnMenuItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    public final TaggedFilesActivity activity;

    public TaggedFilesCallbacks(TaggedFilesActivity taggedFilesActivity) {
        this.activity = taggedFilesActivity;
    }

    @Override
    public final void onCheckedChanged(ChipGroup group, List arrayList) {
        long j;
        TaggedFilesActivity taggedFilesActivity = this.activity;
        taggedFilesActivity.getClass();
        // Only the first checked chip counts; with none checked, -1 matches no branch, so j
        // becomes 0.
        int intValue = arrayList.isEmpty() ? -1 : ((Integer) arrayList.get(0)).intValue();
        long currentTimeMillis = System.currentTimeMillis();
        // Start of today, or 7, 30 or 365 days back; 0 when no period is selected.
        if (intValue == 2131230874) {
            // Calendar fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, so zeroing
            // them gives local midnight of today.
            Calendar instance = Calendar.getInstance();
            instance.set(11, 0);
            instance.set(12, 0);
            instance.set(13, 0);
            instance.set(14, 0);
            j = instance.getTimeInMillis();
        } else if (intValue == 2131230875) {
            // 604800000 ms = 7 × 86,400,000 ms per day.
            j = currentTimeMillis - 604800000L;
        } else if (intValue == 2131230873) {
            // 2592000000 ms = 30 days; the L suffix is needed because the value exceeds the int
            // range.
            j = currentTimeMillis - 2592000000L;
        } else if (intValue != 2131230876) {
            j = 0;
        } else {
            // 31536000000 ms = 365 days.
            j = currentTimeMillis - 31536000000L;
        }
        taggedFilesActivity.offset = j;
        taggedFilesActivity.loadFiles();
    }

    @Override
    public final void onRefresh() {
        TaggedFilesActivity taggedFilesActivity = this.activity;
        ((SwipeRefreshLayout) taggedFilesActivity.views.refreshLayout).setRefreshing(false);
        taggedFilesActivity.scanFiles();
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        TaggedFilesActivity taggedFilesActivity = this.activity;
        taggedFilesActivity.getClass();
        boolean z = false;
        if (menuItem.getItemId() == R.id.action_scan) {
            taggedFilesActivity.scanFiles();
            z = true;
        }
        // Returns true only for action_scan, so other menu items are left to other handlers.
        return z;
    }

    @Override
    public final void onItemChosen(File file, boolean z) {
        TaggedFilesActivity taggedFilesActivity = this.activity;
        taggedFilesActivity.getClass();
        // Only a false flag ends the screen: it sets result -1 (RESULT_OK) with the file_path
        // extra and finishes, while true does nothing here.
        if (!z) {
            Intent intent = new Intent();
            intent.putExtra("file_path", file.getAbsolutePath());
            taggedFilesActivity.setResult(-1, intent);
            taggedFilesActivity.finish();
        }
    }
}
