/*
 * Runnable that applies a finished result to one of several screens, chosen by kind, with arg0 as
 * the screen and arg1, arg2 and flag as the payload. Kind 0 sets one path's tag flag in the file
 * browser, and kind 1 fills the files fragment's list. Kind 2 updates the main screen's status for
 * a file, and any other kind fills the tagged files list. Kinds 0 to 2 first check that the result
 * still applies and drop it otherwise.
 */
package app.ui2;

import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import info.evromex.atag.FileBrowserActivity;
import info.evromex.atag.MainActivity;
import info.evromex.atag.TaggedFilesActivity;
import info.evromex.atag.R;
import info.evromex.atag.util.EvromexSpinnerView;

import app.media.FlashQuirkHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class UiUpdater implements Runnable {
    public final int kind;
    public final Object arg0;
    public final Object arg1;
    public final Object arg2;
    public final boolean flag;

    public UiUpdater(int i, Object obj, Object obj2, Object obj3, boolean z) {
        this.kind = i;
        this.arg0 = obj;
        this.arg1 = obj2;
        this.arg2 = obj3;
        this.flag = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        boolean z = this.flag;
        Object obj = this.arg2;
        Object obj2 = this.arg1;
        Object obj3 = this.arg0;
        switch (this.kind) {
            case 0:
                FileBrowserActivity fileBrowserActivity = (FileBrowserActivity) obj3;
                // This is an identity comparison: the result applies only if the browser still
                // holds the very File object the work was started for, not merely an equal path.
                if (((File) obj2) == fileBrowserActivity.currentDir) {
                    fileBrowserActivity.selectionStates.put((String) obj, Boolean.valueOf(z));
                    fileBrowserActivity.fileAdapter.setTagState((String) obj, z);
                    return;
                }
                return;
            case 1:
                FilesFragment filesFragment = (FilesFragment) obj3;
                // Nothing is shown when binding is null.
                if (filesFragment.binding != null) {
                    List<File> list = (List) obj2;
                    boolean isEmpty = list.isEmpty();
                    // An empty list shows contentLayout and hides the swipe list, and a non-empty
                    // one does the reverse.
                    filesFragment.binding.contentLayout.setVisibility(isEmpty ? 0 : 8);
                    filesFragment.binding.swipeRefresh.setVisibility(!isEmpty ? 0 : 8);
                    filesFragment.binding.swipeRefresh.setRefreshing(false);
                    filesFragment.adapter.setFiles(list);
                    HashMap hashMap = (HashMap) obj;
                    filesFragment.adapter.updateOwnedFlags(hashMap);
                    // Every listed path gets the same flag value.
                    for (File file : list) {
                        filesFragment.adapter.setTagState(file.getAbsolutePath(), z);
                    }
                    return;
                }
                return;
            case 2:
                MainActivity mainActivity = (MainActivity) obj3;
                // Compared by absolute path, so a result for a file that is no longer the current
                // one is ignored.
                if (mainActivity.currentFile != null && ((File) obj2).getAbsolutePath().equals(mainActivity.currentFile.getAbsolutePath())) {
                    // There are three outcomes. An enabled FlashQuirkHelper shows the match-found
                    // warning and hides the spinner, switch row and badge. Otherwise flag chooses
                    // between the two updateStatusUi states, each with its own showError call.
                    if (((FlashQuirkHelper) obj).enabled) {
                        mainActivity.binding.titleText.setText(R.string.status_match_found);
                        mainActivity.binding.titleText.setTextColor(mainActivity.getColor(R.color.status_warn));
                        mainActivity.binding.progressSpinner.stopAnimation();
                        mainActivity.binding.progressSpinner.setVisibility(8);
                        mainActivity.binding.switchRow.setVisibility(8);
                        mainActivity.binding.tagBadge.setVisibility(8);
                        mainActivity.showError(2131165396, 2131755339, 2131034891);
                        return;
                    } else if (z) {
                        mainActivity.updateStatusUi(true, Boolean.FALSE);
                        mainActivity.showError(2131165394, 2131755338, 2131034888);
                        return;
                    } else {
                        mainActivity.updateStatusUi(false, Boolean.FALSE);
                        mainActivity.showError(2131165395, 2131755334, 2131034891);
                        return;
                    }
                }
                return;
            default:
                TaggedFilesActivity taggedFilesActivity = (TaggedFilesActivity) obj3;
                // The spinner is stopped only when loading is false. While still loading, the list
                // is filled anyway and the spinner keeps running.
                if (!taggedFilesActivity.loading) {
                    ((EvromexSpinnerView) taggedFilesActivity.views.spinner).stopAnimation();
                    ((LinearLayout) taggedFilesActivity.views.loadingLayout).setVisibility(8);
                }
                FileAdapter fileAdapter = taggedFilesActivity.adapter;
                ArrayList arrayList = (ArrayList) obj2;
                fileAdapter.setFiles(arrayList);
                HashMap hashMap2 = (HashMap) obj;
                fileAdapter.updateOwnedFlags(hashMap2);
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    File file2 = (File) it.next();
                    fileAdapter.setTagState(file2.getAbsolutePath(), z);
                }
                // contentLayout shows only for an empty list once loading has finished, and the
                // list view shows whenever there are items.
                boolean isEmpty2 = arrayList.isEmpty();
                ((LinearLayout) taggedFilesActivity.views.contentLayout).setVisibility(isEmpty2 && !taggedFilesActivity.loading ? 0 : 8);
                ((RecyclerView) taggedFilesActivity.views.recyclerView).setVisibility(isEmpty2 ? 8 : 0);
                return;
        }
    }
}
