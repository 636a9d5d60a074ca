/*
 * Holds references to the file browser's views: a home scroll view of shortcut cards, a list area
 * with empty and progress views, a swipe-to-refresh wrapper and a toolbar. It does not implement
 * ViewBinding, so there is no getRoot and callers read root directly.
 */
package databinding;

import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.MaterialToolbar;

/** Views of the file browser layout, in the order FileBrowserActivity looks them up. */
public final class FileBrowserBinding {
    public final LinearLayout root;
    public final LinearLayout emptyView;
    public final RecyclerView fileList;
    public final FrameLayout listContainer;
    public final LinearLayout directoriesCard;
    public final LinearLayout progressView;
    public final LinearLayout downloadsShortcut;
    public final LinearLayout dcimShortcut;
    public final LinearLayout documentsShortcut;
    public final LinearLayout internalCard;
    public final LinearLayout messagingShortcut;
    public final LinearLayout videosShortcut;
    public final LinearLayout picturesShortcut;
    public final LinearLayout mediaCard;
    public final ScrollView homeView;
    /**
     * A SwipeRefreshLayout keeps showing its spinner until the caller sets refreshing back to
     * false.
     */
    public final SwipeRefreshLayout swipeRefresh;
    public final MaterialToolbar toolbar;

    /**
     * Seventeen arguments are stored as given, and twelve of them are LinearLayouts, so swapping
     * two shortcut arguments still compiles but hooks up the wrong views.
     */
    public FileBrowserBinding(LinearLayout root, LinearLayout emptyView, RecyclerView fileList,
            FrameLayout listContainer, LinearLayout directoriesCard, LinearLayout progressView,
            LinearLayout downloadsShortcut, LinearLayout dcimShortcut, LinearLayout documentsShortcut,
            LinearLayout internalCard, LinearLayout messagingShortcut, LinearLayout videosShortcut,
            LinearLayout picturesShortcut, LinearLayout mediaCard, ScrollView homeView,
            SwipeRefreshLayout swipeRefresh, MaterialToolbar toolbar) {
        this.root = root;
        this.emptyView = emptyView;
        this.fileList = fileList;
        this.listContainer = listContainer;
        this.directoriesCard = directoriesCard;
        this.progressView = progressView;
        this.downloadsShortcut = downloadsShortcut;
        this.dcimShortcut = dcimShortcut;
        this.documentsShortcut = documentsShortcut;
        this.internalCard = internalCard;
        this.messagingShortcut = messagingShortcut;
        this.videosShortcut = videosShortcut;
        this.picturesShortcut = picturesShortcut;
        this.mediaCard = mediaCard;
        this.homeView = homeView;
        this.swipeRefresh = swipeRefresh;
        this.toolbar = toolbar;
    }
}
