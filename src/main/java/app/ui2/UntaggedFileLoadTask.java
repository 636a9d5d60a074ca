/*
 * Same pattern as FileLoadTask, but for ToolsFragment: mode 0 queries the file store with
 * owned_by_me = 0 and hands the list to the UI thread through an ImportTask with mode 5, while any
 * other mode resizes the adapter's images to the list's inner height.
 */
package app.ui2;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import store.FileScanListener;

public final class UntaggedFileLoadTask implements Runnable {
    public final int mode;
    public final ToolsFragment fragment;

    public UntaggedFileLoadTask(ToolsFragment pickFragment, int i) {
        this.mode = i;
        this.fragment = pickFragment;
    }

    @Override
    public final void run() {
        // Mode 0 loads the latest files not owned by the user; other modes size the items to the list's inner height.
        switch (this.mode) {
            case 0:
                ToolsFragment pickFragment = this.fragment;
                pickFragment.getClass();
                // Try-with-resources closes the FileScanListener even when the query throws.
                try (FileScanListener fileScanListener = new FileScanListener(pickFragment.requireContext())) {
                    ArrayList arrayList = fileScanListener.query("owned_by_me = 0", 5, 0L).files;

                    // A null binding means the fragment's view is gone, so the result is dropped
                    // instead of posted.
                    if (pickFragment.binding != null) {
                        pickFragment.requireActivity().runOnUiThread(new ImportTask(pickFragment, 5, arrayList));
                    }
                }
                return;
            default:
                ToolsFragment pickFragment2 = this.fragment;
                app.databinding.ToolsBinding untaggedFragmentBinding = pickFragment2.binding;
                if (untaggedFragmentBinding != null) {
                    // Inner height excludes padding, e.g. 600 px with 10 px top and bottom padding
                    // gives 580.
                    int height = ((RecyclerView) untaggedFragmentBinding.recyclerView).getHeight() - ((RecyclerView) untaggedFragmentBinding.recyclerView).getPaddingTop() - ((RecyclerView) untaggedFragmentBinding.recyclerView).getPaddingBottom();

                    // Before the first layout the height is 0 or less, so the adapter is left
                    // unchanged.
                    if (height > 0) {
                        pickFragment2.adapter.setImageWidth(height);
                    }
                }
                return;
        }
    }
}
