/*
 * Runs one step of the tagged-file scan, chosen by kind and cast from target. Kinds 11 and 14 open
 * a FileScanListener, scan the public media directories with the screen's ATag service, and close
 * the store when done. Kind 12 ends a Files tab scan, and kind 13 updates a status text.
 */
package app.ui2;

import android.view.View;

import com.ixrovio.atag.ATag;

import info.evromex.atag.R;
import info.evromex.atag.TaggedFilesActivity;

import app.camera.CameraQuirkUtils;
import store.FileScanListener;
import t2.OptionsHolder;

/**
 * Steps of the device scan for tagged files. 11 scans for the Files tab and 12 ends that scan on
 * the UI thread; 14 scans for the tagged-files screen. The scans block, so they run on the
 * screen's executor. 13 is the first UI step of tagging a file (ImportTask 0).
 */
public final class StepTask implements Runnable {
    public final int kind;
    public final Object target;

    public StepTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Any kind not listed does nothing.
        switch (kind) {
            case 11: {
                FilesFragment fragment = (FilesFragment) target;
                // try-with-resources closes the store after the scan, also when scanFiles throws.
                try (FileScanListener store = new FileScanListener(fragment.requireContext())) {
                    CameraQuirkUtils.scanFiles(CameraQuirkUtils.getPublicMediaDirs(),
                            (ATag) fragment.tagService.delegate, store, new OptionsHolder(15, fragment));
                }
                return;
            }
            case 12: {
                FilesFragment fragment = (FilesFragment) ((OptionsHolder) target).delegate;
                // Cleared before the binding check, so a fragment whose view is gone still stops
                // counting as refreshing.
                fragment.refreshing = false;
                // binding is null once the fragment's view is destroyed, and the view steps are
                // skipped then.
                if (fragment.binding == null) return;
                fragment.binding.spinner.stopAnimation();
                fragment.binding.progressLayout.setVisibility(View.GONE);
                // The reload comes last, after the spinner is stopped and the progress block is
                // hidden.
                fragment.reloadFiles();
                return;
            }
            case 13:
                // First UI step of tagging (ImportTask 0): the sensor reading is done.
                ((TaskArgs) target).activity.binding.statusText.setText(R.string.scan_file_sign_help);
                return;
            case 14: {
                TaggedFilesActivity activity = (TaggedFilesActivity) target;
                try (FileScanListener store = new FileScanListener(activity)) {
                    CameraQuirkUtils.scanFiles(CameraQuirkUtils.getPublicMediaDirs(),
                            (ATag) activity.tagSource.delegate, store, new OptionsHolder(14, activity));
                }
                return;
            }
        }
    }
}
