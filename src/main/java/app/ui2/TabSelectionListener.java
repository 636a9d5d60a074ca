/*
 * Reacts to tab selection in one of two modes chosen by kind: for a FilesFragment it switches the
 * owned filter and reloads, otherwise it shows the ViewFlipper child matching the tab.
 */
package app.ui2;

import android.widget.ViewFlipper;

import com.google.android.material.tabs.TabLayout;

public final class TabSelectionListener implements TabLayout.OnTabSelectedListener {

    public final int kind;
    public final Object target;

    public TabSelectionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onTabSelected(final TabLayout.Tab tab) {
        switch (kind) {
            case 0:
                FilesFragment f = (FilesFragment) target;

                // Position 0 is the owned tab; any other position shows files whose ownership
                // value is 0.
                f.ownedOnly = 0 == tab.getPosition();
                f.updateFilterLabels();
                f.reloadFiles();
                break;

            default:
                int position = tab.getPosition();

                ((ViewFlipper) target).setDisplayedChild(position);
        }
    }

    @Override
    public final void onTabUnselected(final TabLayout.Tab tab) {
    }

    @Override
    public final void onTabReselected(final TabLayout.Tab tab) {
    }
}
