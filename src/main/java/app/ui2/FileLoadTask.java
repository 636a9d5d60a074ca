/*
 * Runnable that MainFragment queues on its executor, with mode picking one of two jobs: mode 0
 * queries the file store for own files and hands the list to the UI thread through an ImportTask,
 * while any other mode resizes the adapter's images to fit the list.
 */
package app.ui2;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import store.FileScanListener;

public final class FileLoadTask implements Runnable {
    public final int mode;
    public final MainFragment fragment;

    public FileLoadTask(MainFragment mainFragment, int i) {
        this.mode = i;
        this.fragment = mainFragment;
    }

    @Override
    public final void run() {
        // Mode 0 loads the latest own files; other modes size the items to the list's inner height.
        switch (this.mode) {
            case 0:
                MainFragment mainFragment = this.fragment;
                mainFragment.getClass();
                // Try-with-resources closes the FileScanListener even when the query throws.
                try (FileScanListener fileScanListener = new FileScanListener(mainFragment.requireContext())) {
                    ArrayList arrayList = fileScanListener.query("owned_by_me IN (1, -1)", 5, 0L).files;

                    // onDestroyView sets binding to null, so a query that finishes after the view
                    // is gone drops its result instead of posting it.
                    if (mainFragment.binding != null) {
                        mainFragment.requireActivity().runOnUiThread(new ImportTask(mainFragment, 4, arrayList));
                    }
                }
                return;
            default:
                MainFragment mainFragment2 = this.fragment;
                common.MainFragmentBinding mainFragmentBinding = mainFragment2.binding;
                if (mainFragmentBinding != null) {
                    // Inner height excludes padding, e.g. a 800 px list with 16 px top and 24 px
                    // bottom padding gives 760.
                    int height = ((RecyclerView) mainFragmentBinding.recyclerView).getHeight() - ((RecyclerView) mainFragmentBinding.recyclerView).getPaddingTop() - ((RecyclerView) mainFragmentBinding.recyclerView).getPaddingBottom();

                    // Before the first layout the height is 0 or less, so the adapter is left
                    // unchanged.
                    if (height > 0) {
                        mainFragment2.adapter.setImageWidth(height);
                    }
                }
                return;
        }
    }
}
