/*
 * Click handler for the tools screen, one instance per card, with action choosing what the tap
 * does. The actions open the file browser or ask for all-files access, open the QR scanner or the
 * verify picker, copy a verify link, or open the tagged-files list filtered to others. Branches 0
 * and 4 launch through MainActivity's filePickerLauncher, so the result is delivered back to
 * MainActivity. The others start activities or use the clipboard directly.
 */
package app.ui2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import info.evromex.atag.FileBrowserActivity;
import info.evromex.atag.MainActivity;
import info.evromex.atag.R;
import info.evromex.atag.ScanQrActivity;
import info.evromex.atag.TaggedFilesActivity;
import info.evromex.atag.VerifyPickActivity;

public final class MainMenuClickListener2 implements View.OnClickListener {

    public final int action;
    public final ToolsFragment fragment;

    public MainMenuClickListener2 (ToolsFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                // The cast requires the fragment to be hosted by MainActivity, and requireActivity
                // throws if the fragment is not attached.
                MainActivity mainActivity = (MainActivity) fragment.requireActivity();
                // processNextPick is set before the storage check, so it is already true whether
                // the browser opens or requestManageStorage runs.
                mainActivity.processNextPick = true;
                // Below Android 11 (API 30) no all-files access is needed. From 11 on, the browser
                // opens only when MANAGE_EXTERNAL_STORAGE is granted; otherwise
                // requestManageStorage is called.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R
                        || Environment.isExternalStorageManager()) {
                    Intent browserIntent = new Intent(mainActivity, FileBrowserActivity.class);
                    mainActivity.filePickerLauncher.launch(browserIntent);
                } else {
                    mainActivity.requestManageStorage();
                }
                break;
            case 1:
                Context context = fragment.requireActivity();
                context.startActivity(new Intent(context, ScanQrActivity.class));
                break;
            case 2:
                Context context1 = fragment.requireActivity();
                context1.startActivity(new Intent(context1, VerifyPickActivity.class));
                break;
            case 3:
                ClipboardManager cm = (ClipboardManager)
                        fragment.requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // If the clipboard service is unavailable, nothing is copied and no toast is
                // shown.
                if (cm != null) {
                    cm.setPrimaryClip(ClipData.newPlainText("A-Tag verify link", "https://tags.example/verify"));
                    Toast.makeText(fragment.requireContext(),
                            R.string.link_copied, Toast.LENGTH_SHORT).show();
                }
                break;
            // Action 4 and any other unlisted value land here.
            default:
                MainActivity mainActivity1 = (MainActivity) fragment.requireActivity();
                Intent othersIntent = new Intent(mainActivity1, TaggedFilesActivity.class);
                othersIntent.putExtra("filter_mode", "others");
                mainActivity1.filePickerLauncher.launch(othersIntent);
        }
    }
}
