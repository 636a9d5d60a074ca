/*
 * Forwards the files screen's user events to a FilesFragment: date chip changes set its
 * modification cutoff and reload, pull-to-refresh starts a rescan, and a short tap on a file opens
 * it in MainActivity.
 */
package app.ui2;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.chip.ChipGroup;

import info.evromex.atag.MainActivity;
import info.evromex.atag.R;

import java.io.File;
import java.util.List;
import java.util.Calendar;

public final class FilesFragmentCallbacks implements FileSelectionListener, ChipGroup.OnCheckedStateChangeListener, SwipeRefreshLayout.OnRefreshListener {

    public final FilesFragment fragment;

    public FilesFragmentCallbacks(final FilesFragment fragment) {
        this.fragment = fragment;
    }

    /** Date filter chip selection changed. */
    @Override
    public void onCheckedChanged(final ChipGroup group, final List selectedIds) {
        final FilesFragment fragment = this.fragment;

        // Only the first selected chip counts; an empty selection gives -1, which matches no chip
        // and so falls through to no cutoff.
        final int id = selectedIds.isEmpty() ? -1 : (Integer) selectedIds.get(0);
        final long now = System.currentTimeMillis();
        final long since;
        if (id == R.id.chip_date_today) {
            // Today means local midnight of the current day, for example 00:00:00.000 this
            // morning, not 24 hours back.
            final Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            since = cal.getTimeInMillis();
        } else if (id == R.id.chip_date_week) {
            // Week, month and year are fixed spans back from now of 7, 30 and 365 days at
            // 86,400,000 ms each, so a week is 604,800,000 ms.
            since = now - 7L * 24 * 60 * 60 * 1000;
        } else if (id == R.id.chip_date_month) {
            since = now - 30L * 24 * 60 * 60 * 1000;
        } else if (id == R.id.chip_date_year) {
            since = now - 365L * 24 * 60 * 60 * 1000;
        } else {
            since = 0; // no time restriction
        }

        fragment.modifiedSince = since;
        fragment.reloadFiles();
    }

    /** Pull-to-refresh. */
    @Override
    public void onRefresh() {
        final FilesFragment fragment = this.fragment;

        // The swipe spinner is stopped at once, since progress is shown by the fragment's progress
        // layout instead.
        fragment.binding.swipeRefresh.setRefreshing(false);

        if (fragment.refreshing)
            return;
        fragment.refreshing = true;

        fragment.binding.contentLayout.setVisibility(View.GONE);
        fragment.binding.progressLayout.setVisibility(View.VISIBLE);
        fragment.binding.spinner.startAnimation();
        fragment.binding.progressView.setText(fragment.requireContext().getResources().getString(R.string.scanning_files, 0, 0));
        // Scanning runs as StepTask 11 on the same loader thread as the queries.
        fragment.loader.execute(new StepTask(11, fragment));
    }

    @Override
    public void onItemChosen(final File file, final boolean longClick) {
        final Fragment fragment = this.fragment;

        // Long clicks are accepted but do nothing.
        if (!longClick) {
            ((MainActivity) fragment.requireActivity()).openFile(file);
        }
    }

}
