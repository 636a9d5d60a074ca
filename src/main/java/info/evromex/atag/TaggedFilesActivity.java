/*
 * Builds the screen that lists tagged files in one of two modes, "mine" or "others", chosen once
 * from the launching intent. It sets the toolbar, header and description text for that mode, then
 * wires the list adapter, fast scroller, pull-to-refresh, toolbar menu and filter chips to
 * separate TaggedFilesCallbacks instances. Loading the list and scanning both go to one
 * single-thread executor, so a query and a scan never overlap and run in the order they were
 * queued. A scan first hides the content, shows a spinner and sets the loading flag so that
 * repeated taps are ignored.
 */
package info.evromex.atag;

import binding.ActivityViews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import com.ixrovio.atag.ATag;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import me.zhanghai.android.fastscroll.FastScrollerBuilder;

import info.evromex.atag.util.EvromexSpinnerView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import t2.OptionsHolder;

import app.ui2.FileAdapter;
import app.ui2.FileQueryTask;
import app.ui2.StepTask;
import app.ui2.TaggedFilesCallbacks;

/**
 * Shows either the user's own tagged files or the files tagged by others.
 */
public class TaggedFilesActivity extends AppCompatActivity {
    /**
     * Intent extra key; only a value equal to FILTER_OTHERS switches the mode, and a missing or
     * different value leaves the screen in FILTER_MINE.
     */
    public static final String EXTRA_FILTER_MODE = "filter_mode";
    public static final String FILTER_MINE = "mine";
    public static final String FILTER_OTHERS = "others";

    public ActivityViews views;

    /**
     * Has one worker thread, so FileQueryTask and StepTask jobs queued by loadFiles and scanFiles
     * run strictly one after another.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final OptionsHolder tagSource;
    public FileAdapter adapter;

    /**
     * Starts as FILTER_MINE; onCreate changes it only when the intent asks for FILTER_OTHERS.
     */
    public String filterMode = FILTER_MINE;
    /**
     * scanFiles sets this before queuing a scan and returns early while it is true, so a second
     * request cannot queue a second scan.
     */
    public boolean loading;
    /**
     * Passed unchanged to each FileQueryTask built in loadFiles.
     */
    public long offset;

    public TaggedFilesActivity() {
        // tagSource is built here, before onCreate, because onCreate casts its delegate to ATag
        // and initializes it with this activity.
        this.tagSource = new OptionsHolder(25);
    }

    /**
     * Create the activity.
     *
     * @param savedInstanceState Saved instance state
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated with no parent; the root only joins the window through setContentView once
        // every required child has been found.
        View view = this.getLayoutInflater().inflate(R.layout.activity_tagged_files, null, false);
        ActivityViews views = null;
        // id always holds the view being looked up, so the exception below can name the one that
        // was missing.
        int id = R.id.filter_chip_1;
        // Any failed lookup breaks out of this labeled block and leaves views null. For example,
        // if recycler_view is absent, id still equals R.id.recycler_view and the message ends with
        // that resource name.
        binding:
        {
            // The five filter chips are only checked for presence and are not stored in the
            // binding.
            if ((Chip) ViewBindings.findChildViewById(view, id) == null) {
                break binding;
            }
            id = R.id.filter_chip_2;
            if ((Chip) ViewBindings.findChildViewById(view, id) == null) {
                break binding;
            }
            id = R.id.filter_chip_3;
            if ((Chip) ViewBindings.findChildViewById(view, id) == null) {
                break binding;
            }
            id = R.id.filter_chip_4;
            if ((Chip) ViewBindings.findChildViewById(view, id) == null) {
                break binding;
            }
            id = R.id.filter_chip_5;
            if ((Chip) ViewBindings.findChildViewById(view, id) == null) {
                break binding;
            }
            id = R.id.content_layout;
            LinearLayout contentLayout = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (contentLayout == null) {
                break binding;
            }
            id = R.id.description_text;
            TextView descriptionText = (TextView) ViewBindings.findChildViewById(view, id);
            if (descriptionText == null) {
                break binding;
            }
            id = R.id.action_button;
            MaterialButton actionButton = (MaterialButton) ViewBindings.findChildViewById(view, id);
            if (actionButton == null) {
                break binding;
            }
            id = R.id.header_text;
            TextView headerText = (TextView) ViewBindings.findChildViewById(view, id);
            if (headerText == null) {
                break binding;
            }
            id = R.id.recycler_view;
            RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(view, id);
            if (recyclerView == null) {
                break binding;
            }
            id = R.id.filter_group;
            ChipGroup filterGroup = (ChipGroup) ViewBindings.findChildViewById(view, id);
            if (filterGroup == null) {
                break binding;
            }
            id = R.id.loading_layout;
            LinearLayout loadingLayout = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (loadingLayout == null) {
                break binding;
            }
            id = R.id.spinner;
            EvromexSpinnerView spinner = (EvromexSpinnerView) ViewBindings.findChildViewById(view, id);
            if (spinner == null) {
                break binding;
            }
            id = R.id.loading_text;
            TextView loadingText = (TextView) ViewBindings.findChildViewById(view, id);
            if (loadingText == null) {
                break binding;
            }
            id = R.id.refresh_layout;
            SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) ViewBindings.findChildViewById(view, id);
            if (refreshLayout == null) {
                break binding;
            }
            id = R.id.toolbar;
            MaterialToolbar toolbar = (MaterialToolbar) ViewBindings.findChildViewById(view, id);
            if (toolbar == null) {
                break binding;
            }

            // Reached only after all sixteen lookups succeed; the inflated root itself is assumed
            // to be a LinearLayout.
            views = new ActivityViews(0);
            views.root = (LinearLayout) view;
            views.contentLayout = contentLayout;
            views.descriptionText = descriptionText;
            views.actionButton = actionButton;
            views.headerText = headerText;
            views.recyclerView = recyclerView;
            views.filterGroup = filterGroup;
            views.loadingLayout = loadingLayout;
            views.spinner = spinner;
            views.loadingText = loadingText;
            views.refreshLayout = refreshLayout;
            views.toolbar = toolbar;
        }
        // A null binding here can only mean that one of the lookups above failed.
        if (views == null) {
            throw new NullPointerException(
                    "Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
        }

        this.views = views;
        this.setContentView((LinearLayout) this.views.root);

        // Calling equals on the constant keeps a missing extra, which getStringExtra returns as
        // null, from throwing.
        if (FILTER_OTHERS.equals(this.getIntent().getStringExtra(EXTRA_FILTER_MODE))) {
            this.filterMode = FILTER_OTHERS;
        }

        ((ATag) this.tagSource.delegate).initialize(this);

        // Computed once; the same flag picks the title, the header and the description resources.
        boolean others = this.filterMode.equals(FILTER_OTHERS);
        ((MaterialToolbar) this.views.toolbar)
                .setTitle(others ? R.string.tagged_files_others_title : R.string.tagged_files_mine_title);
        ((TextView) this.views.headerText)
                .setText(others ? R.string.tagged_files_others_header : R.string.tagged_files_mine_header);
        ((TextView) this.views.descriptionText).setText(others
                ? R.string.tagged_files_others_description
                : R.string.tagged_files_mine_description);
        ((MaterialButton) this.views.actionButton).setOnClickListener(view1 -> this.scanFiles());

        // The adapter, refresh layout, toolbar menu and chip group each get their own
        // TaggedFilesCallbacks instance, all bound to this activity.
        this.adapter = new FileAdapter();
        this.adapter.listener = new TaggedFilesCallbacks(this);
        ((RecyclerView) this.views.recyclerView).setLayoutManager(new LinearLayoutManager(this));
        ((RecyclerView) this.views.recyclerView).setAdapter(this.adapter);

        // The fast scroller is attached only after the adapter is set; its track comes through
        // AppCompatResources and its thumb through getDrawable.
        RecyclerView recyclerView = (RecyclerView) this.views.recyclerView;
        Context context = recyclerView.getContext();
        Drawable trackDrawable = AppCompatResources.getDrawable(context, R.drawable.afs_track);

        new FastScrollerBuilder(recyclerView)
                .setTrackDrawable(trackDrawable)
                .setThumbDrawable(this.getDrawable(R.drawable.fast_scroll_thumb))
                .build();
        this.adapter.itemSelectionListener = new TaggedFilesCallbacks(this);

        ((SwipeRefreshLayout) this.views.refreshLayout).setOnRefreshListener(new TaggedFilesCallbacks(this));
        ((MaterialToolbar) this.views.toolbar).setNavigationOnClickListener(view1 -> this.finish());
        ((MaterialToolbar) this.views.toolbar).inflateMenu(R.menu.menu_tagged_files);
        ((MaterialToolbar) this.views.toolbar).setOnMenuItemClickListener(new TaggedFilesCallbacks(this));

        ((ChipGroup) this.views.filterGroup).setOnCheckedStateChangeListener(new TaggedFilesCallbacks(this));

        // The first query is queued only after every listener is in place.
        this.loadFiles();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Queued queries and scans still finish; then the worker thread ends.
        this.executor.shutdown();
    }

    /**
     * Inflate the menu.
     *
     * @param menu The menu
     *
     * @return True is inflated
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Only the action_scan item of this menu is handled locally, in onOptionsItemSelected; any
        // other item falls through to the superclass.
        this.getMenuInflater().inflate(R.menu.menu_tagged_files, menu);
        return true;
    }

    /**
     * Handle item selected.
     *
     * @param item The selected item
     *
     * @return True if item was handled
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The menu action and the action button both reach scanFiles, so its loading guard covers
        // both paths.
        if (item.getItemId() == R.id.action_scan) {
            this.scanFiles();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Load the files.
     */
    public final void loadFiles() {
        // Any mode other than FILTER_MINE queries as "others".
        boolean mine = FILTER_MINE.equals(this.filterMode);

        // The task only runs after any scan or query already waiting on the single worker.
        this.executor.execute(new FileQueryTask(this, mine, this.offset, 1));
    }

    /**
     * Scan the files.
     */
    public final void scanFiles() {
        // Returns early while a scan is in progress, leaving the screen as it is.
        if (this.loading) {
            return;
        }

        // The flag is set before the views change and before the task is queued, so a call that
        // arrives during the switch already returns early.
        this.loading = true;
        ((LinearLayout) this.views.contentLayout).setVisibility(View.GONE);
        ((LinearLayout) this.views.loadingLayout).setVisibility(View.VISIBLE);
        ((EvromexSpinnerView) this.views.spinner).startAnimation();
        ((TextView) this.views.loadingText).setText(this.getString(R.string.tagged_files_scanning_placeholder, 0, 0));

        // Queued on the same executor as the queries, so the scan starts only after any pending
        // load has finished.
        Runnable scan = new StepTask(14, this);
        this.executor.execute(scan);
    }
}
