package app.ui2;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import db.FileScanListener;

public final class UntaggedFileLoadTask implements Runnable {
    public final int mode;
    public final PickFragment fragment;

    public UntaggedFileLoadTask(PickFragment pickFragment, int i) {
        this.mode = i;
        this.fragment = pickFragment;
    }

    @Override
    public final void run() {
        // Mode 0 loads the latest files not owned by the user; other modes size the items to the list's inner height.
        switch (this.mode) {
            case 0:
                PickFragment pickFragment = this.fragment;
                pickFragment.getClass();
                try (FileScanListener fileScanListener = new FileScanListener(pickFragment.z())) {
                    // Only owned_by_me = 0; rows with 1 or -1 go to the main list instead.
                    ArrayList arrayList = fileScanListener.queryFiles("owned_by_me = 0", 5, 0L).items;

                    // This runs on the executor thread; once binding is nulled the results are
                    // dropped.
                    if (pickFragment.binding != null) {
                        pickFragment.y().runOnUiThread(new ImportTask(pickFragment, 5, arrayList));
                    }
                }
                return;
            default:
                PickFragment pickFragment2 = this.fragment;
                bindings.UntaggedFragmentBinding untaggedFragmentBinding = pickFragment2.binding;
                if (untaggedFragmentBinding != null) {
                    int height = ((RecyclerView) untaggedFragmentBinding.recyclerView).getHeight() - ((RecyclerView) untaggedFragmentBinding.recyclerView).getPaddingTop() - ((RecyclerView) untaggedFragmentBinding.recyclerView).getPaddingBottom();

                    // Height is 0 or less before layout; e.g. 400 high with 16 top and 16 bottom
                    // padding gives 368.
                    if (height > 0) {
                        pickFragment2.adapter.setImageWidth(height);
                    }
                }
                return;
        }
    }
}
