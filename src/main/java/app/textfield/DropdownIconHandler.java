/*
 * Abstract dropdown end icon: the AutoCompleteTextView it serves, a popupShowing flag, and
 * updateIcon, which subclasses implement.
 */
package app.textfield;

import android.widget.AutoCompleteTextView;

/** The copied Material dropdown end icon (package-private in the served library; DeferredTask 14). */
public abstract class DropdownIconHandler {
    public AutoCompleteTextView autoCompleteView;
    public boolean popupShowing;

    public abstract void updateIcon(boolean popupShowing);
}
