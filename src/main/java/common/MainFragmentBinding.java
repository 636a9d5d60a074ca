/*
 * View binding for the main fragment: it holds the root and five child views handed in by the
 * caller, and getRoot returns the root.
 */
package common;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;

/** Views of the sign tab (layout fragment_main). emptyView is shown when the list has no rows. */
public final class MainFragmentBinding implements ViewBinding {
    public final LinearLayout root;
    public final LinearLayout cameraItem;
    public final MaterialButton tagsButton;
    public final LinearLayout fileItem;
    public final RecyclerView recyclerView;
    public final LinearLayout emptyView;

    /**
     * Arguments are stored as given with no checks; four of them are LinearLayouts, so swapping
     * two of those still compiles but binds the wrong views.
     */
    public MainFragmentBinding(LinearLayout root, LinearLayout cameraItem, MaterialButton tagsButton,
                               LinearLayout fileItem, RecyclerView recyclerView, LinearLayout emptyView) {
        this.root = root;
        this.cameraItem = cameraItem;
        this.tagsButton = tagsButton;
        this.fileItem = fileItem;
        this.recyclerView = recyclerView;
        this.emptyView = emptyView;
    }

    @Override
    public View getRoot() {
        return root;
    }
}
