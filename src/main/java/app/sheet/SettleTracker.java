/*
 * Abstract side-sheet settling state: a posted flag, a target state, the SideSheetBehavior it
 * serves and that behaviour's ViewDragHelper. Subclasses supply settleTo.
 */
package app.sheet;

import androidx.customview.widget.ViewDragHelper;

import com.google.android.material.sidesheet.SideSheetBehavior;

/**
 * The copied Material side sheet's settling tracker (SideSheetBehavior's StateSettlingTracker,
 * package-private in the served library), with the members DeferredTask 7 uses. dragHelper is
 * the behaviour's drag helper, which the behaviour keeps private.
 */
public abstract class SettleTracker {
    public boolean posted;
    public SideSheetBehavior<?> behavior;
    public ViewDragHelper dragHelper;
    public int targetState;

    public abstract void settleTo(int state);
}
