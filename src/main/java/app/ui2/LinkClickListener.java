/*
 * Handles a tap on one verify-proof result row by copying one field of the VerifyResult to the
 * clipboard. Mode 2 instead opens the result's URL with ACTION_VIEW.
 */
package app.ui2;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import info.evromex.atag.MainActivity;
import verification.VerifyResult;

/**
 * Shared click handler for the verify-proof result rows. One constructor takes the activity and the
 * {@link VerifyResult}; the {@code mode} selector picks the action invoked in {@link #onClick}.
 */
public final class LinkClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final VerifyResult r;

    public LinkClickListener(MainActivity activity, VerifyResult r, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.r = r;
    }

    @Override
    public final void onClick(View v) {
        final VerifyResult r = this.r;
        final MainActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                // Hash values get a 0x prefix before copying, while the transaction hash and
                // contract address are copied as stored.
                activity.copyToClipboard("Merkle Root", "0x" + r.merkleRoot);
                break;

            case 1:
                activity.copyToClipboard("Tx Hash", r.txHash);
                break;

            case 2:
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(r.polygonUrl)));
                break;

            case 3:
                activity.copyToClipboard("Contract", r.contractAddress);
                break;

            case 4:
                // Mode 4 does exactly what mode 0 does.
                activity.copyToClipboard("Merkle Root", "0x" + r.merkleRoot);
                break;

            // Mode 5 and any other value copy the leaf hash.
            default:
                activity.copyToClipboard("Leaf Hash", "0x" + r.leafHash);
                break;
        }
    }
}
