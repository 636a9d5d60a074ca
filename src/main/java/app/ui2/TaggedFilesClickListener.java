/*
 * Lets one class serve two TaggedFilesActivity controls by storing a mode number at construction
 * and branching on it in onClick.
 */
package app.ui2;

import android.view.View;

import info.evromex.atag.TaggedFilesActivity;

public final class TaggedFilesClickListener implements View.OnClickListener {
    public final int mode;
    public final TaggedFilesActivity activity;

    public TaggedFilesClickListener(TaggedFilesActivity taggedFilesActivity, int i) {
        this.mode = i;
        this.activity = taggedFilesActivity;
    }

    @Override
    public final void onClick(View view) {
        // Mode 0 rescans the files; other modes close the screen.
        switch (this.mode) {
            case 0:
                this.activity.scanFiles();
                return;
            default:
                // finish returns to the caller with any result set earlier, or RESULT_CANCELED if
                // none was set.
                this.activity.finish();
                return;
        }
    }
}
