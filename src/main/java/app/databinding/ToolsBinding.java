/*
 * Holds the views of one inflated verify-tab layout, so code reaches them through fields instead
 * of view lookups. root is the outermost LinearLayout. browseDeviceCard is a MaterialButton, while
 * the other cards and othersButton are LinearLayouts. recyclerView holds the list rows. The
 * constructor only stores the references it is given, and nothing here inflates, shows or hides
 * any view.
 */
package app.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;

/** Views of the verify tab (layout f_tools). emptyView is shown when the list has no rows. */
public final class ToolsBinding implements ViewBinding {
    public final LinearLayout root;
    public final MaterialButton browseDeviceCard;
    public final LinearLayout copyLinkCard;
    public final LinearLayout scanLinkCard;
    public final LinearLayout pickPhotoCard;
    public final LinearLayout othersButton;
    public final RecyclerView recyclerView;
    public final LinearLayout emptyView;

    public ToolsBinding(LinearLayout root, MaterialButton browseDeviceCard, LinearLayout copyLinkCard,
                        LinearLayout scanLinkCard, LinearLayout pickPhotoCard, LinearLayout othersButton,
                        RecyclerView recyclerView, LinearLayout emptyView) {
        this.root = root;
        this.browseDeviceCard = browseDeviceCard;
        this.copyLinkCard = copyLinkCard;
        this.scanLinkCard = scanLinkCard;
        this.pickPhotoCard = pickPhotoCard;
        this.othersButton = othersButton;
        this.recyclerView = recyclerView;
        this.emptyView = emptyView;
    }

    @Override
    public View getRoot() {
        // Returns the outermost view stored at construction, as ViewBinding requires.
        return root;
    }
}
