package app.ui2;

import android.widget.ViewFlipper;

import J1.d_2;
import J1.g_2;

public final class TabSelectionListener implements d_2 {

    public final int kind;
    public final Object target;

    public TabSelectionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void a(final g_2 tab) {
        switch (kind) {
            case 0:
                FilesFragment f = (FilesFragment) target;

                // Tab position 0 selects owned files and any other tab selects the rest. Labels
                // are updated before the reload.
                f.ownedOnly = 0 == tab.d;
                f.updateFilterLabels();
                f.reloadFiles();
                break;

            default:
                // The tab position is used directly as the child index, so tabs and flipper
                // children must be in the same order.
                int position = tab.d;

                ((ViewFlipper) target).setDisplayedChild(position);
        }
    }
}
