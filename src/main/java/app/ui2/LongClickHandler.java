/*
 * Handles long clicks in one of two ways, chosen by kind. Kind 0 opens a rename dialog for a file
 * in the tagged files list, taking its owner as a FileAdapter and its data as a FileItem. Any
 * other kind opens the VerifyResult's polygon URL with a VIEW intent from MainActivity. The return
 * value tells Android whether the long click was consumed.
 */
package app.ui2;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import app.ui.DialogConfirmListener;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import info.evromex.atag.MainActivity;
import info.evromex.atag.TaggedFilesActivity;

import verification.VerifyResult;

import java.io.File;

public final class LongClickHandler implements View.OnLongClickListener {
    public final int kind;
    public final Object target;
    public final Object data;

    /**
     * The owner is stored as target: a FileAdapter for kind 0 and a MainActivity otherwise; data
     * must then be a FileItem or a VerifyResult.
     */
    public LongClickHandler(Object owner, int i, Object obj) {
        this.kind = i;
        this.target = owner;
        this.data = obj;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        boolean zCreateRenameDialog = true;
        Object obj2 = this.data;
        Object obj3 = this.target;
        // Only kind 0 has its own branch; every other value falls to the URL case.
        switch (this.kind) {
            case 0:
                FileAdapter fileAdapter = (FileAdapter) obj3;
                TaggedFilesCallbacks callbacks2 = fileAdapter.itemSelectionListener;
                // Without a selection listener nothing is shown, and the click is reported as not
                // consumed.
                if (callbacks2 != null) {
                    FileItem fileItem = (FileItem) obj2;
                    TaggedFilesActivity taggedFilesActivity = callbacks2.activity;
                    // Directories cannot be renamed here, so the click is left unconsumed.
                    if (fileItem.isDirectory) {
                        zCreateRenameDialog = false;
                    } else {
                        File file = fileItem.file;
                        String name = file.getName();
                        EditText editText = new EditText(taggedFilesActivity);
                        editText.setInputType(17);
                        editText.setText(name);
                        // The selection ends at the last occurrence of char 46; when that char is
                        // missing (-1) or is the first char (0), the whole name is selected.
                        int iLastIndexOf = name.lastIndexOf(46);
                        if (iLastIndexOf <= 0) {
                            iLastIndexOf = name.length();
                        }
                        editText.setSelection(0, iLastIndexOf);
                        // Converts 16 dp to pixels; at density 2.0 that is 32 px on the sides and
                        // 16 px on top.
                        int iDpToPx = (int) (taggedFilesActivity.getResources().getDisplayMetrics().density * 16.0f);
                        FrameLayout frameLayout = new FrameLayout(taggedFilesActivity);
                        frameLayout.setPadding(iDpToPx, iDpToPx / 2, iDpToPx, 0);
                        frameLayout.addView(editText);
                        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(taggedFilesActivity);
                        alertDialogBuilder.setTitle(2131755325);
                        alertDialogBuilder.setView(frameLayout);
                        // Confirming hands the activity, the edit field, the original name and the
                        // file to DialogConfirmListener.
                        alertDialogBuilder.setPositiveButton(2131755321, new DialogConfirmListener(taggedFilesActivity, editText, name, file));
                        alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
                        alertDialogBuilder.show();
                    }
                } else {
                    zCreateRenameDialog = false;
                }
                break;
            default:
                MainActivity mainActivity = (MainActivity) obj3;
                // This branch always reports the long click as consumed.
                mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(((VerifyResult) obj2).polygonUrl)));
                zCreateRenameDialog = true;
                break;
        }
        return zCreateRenameDialog;
    }
}
