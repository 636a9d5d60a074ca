/*
 * Shows the list of tagged files in a fragment, with tabs switching between owned and other files,
 * date chips setting a modification cutoff and pull-to-refresh starting a rescan. Each reload runs
 * FileQueryTask on a single background thread using the current ownedOnly and modifiedSince
 * values, so callers set those fields before calling reloadFiles. onCreateView must succeed before
 * onViewCreated, which reads the binding to wire the adapter and listeners; the binding is cleared
 * when the view is destroyed and the executor is shut down when the fragment is.
 */
package app.ui2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import com.ixrovio.atag.ATag;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.tabs.TabLayout;

import info.evromex.atag.R;
import info.evromex.atag.util.EvromexSpinnerView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import binding.FilesBinding;
import t2.OptionsHolder;

public class FilesFragment extends Fragment {
    /**
     * A single thread runs queries and scan steps one after another, so a reload queued while
     * another task runs starts only after it.
     */
    public final ExecutorService loader = Executors.newSingleThreadExecutor();

    public final OptionsHolder tagService = new OptionsHolder(25);

    /**
     * True selects the owned rows of the first tab; TabSelectionListener sets it from the tab
     * position.
     */
    public boolean ownedOnly = true;

    public FileAdapter adapter;

    /**
     * Set by pull-to-refresh so a second pull is ignored while a scan is marked as running.
     */
    public boolean refreshing;
    public FilesBinding binding;

    /**
     * Lower bound in epoch milliseconds passed to each query; 0 means no date restriction.
     */
    public long modifiedSince = 0;

    /** Reload the file list on the background executor. */
    public final void reloadFiles() {
        loader.execute(new FileQueryTask(this, ownedOnly, modifiedSince, 0));
    }

    public final void updateFilterLabels() {
        final FilesBinding b = binding;
        if (b == null) {
            return;
        }

        if (ownedOnly) {
            b.titleView.setText(R.string.section_title_copyright_owned);
            b.descriptionView.setText(R.string.section_desc_copyright_owned);
        } else {
            b.titleView.setText(R.string.section_title_other_files);
            b.descriptionView.setText(R.string.section_desc_other_files);
        }
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(2131427383, container, false);

        // Bind the layout's views; a missing one fails with its resource name
        int id = 2131231032;
        // Each lookup stores its ID before searching, so breaking out of the labelled block leaves
        // id naming the first missing view for the exception below.
        bind:
        {
            // The five chips are only checked for presence and are not kept in the binding.
            if ((Chip) ViewBindings.findChildViewById(view, id) == null) break bind;
            id = 2131231033;
            if ((Chip) ViewBindings.findChildViewById(view, id) == null) break bind;
            id = 2131231034;
            if ((Chip) ViewBindings.findChildViewById(view, id) == null) break bind;
            id = 2131231035;
            if ((Chip) ViewBindings.findChildViewById(view, id) == null) break bind;
            id = 2131231036;
            if ((Chip) ViewBindings.findChildViewById(view, id) == null) break bind;
            id = 2131231037;
            final ChipGroup chipGroup = (ChipGroup) ViewBindings.findChildViewById(view, id);
            if (chipGroup == null) break bind;
            id = 2131231038;
            final LinearLayout contentLayout = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (contentLayout == null) break bind;
            id = 2131231039;
            final TextView descriptionView = (TextView) ViewBindings.findChildViewById(view, id);
            if (descriptionView == null) break bind;
            id = 2131231040;
            final TextView titleView = (TextView) ViewBindings.findChildViewById(view, id);
            if (titleView == null) break bind;
            id = 2131231041;
            final RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(view, id);
            if (recyclerView == null) break bind;
            id = 2131231042;
            final LinearLayout progressLayout = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (progressLayout == null) break bind;
            id = 2131231043;
            final EvromexSpinnerView spinner = (EvromexSpinnerView) ViewBindings.findChildViewById(view, id);
            if (spinner == null) break bind;
            id = 2131231044;
            final TextView progressView = (TextView) ViewBindings.findChildViewById(view, id);
            if (progressView == null) break bind;
            id = 2131231045;
            final TabLayout tabLayout = (TabLayout) ViewBindings.findChildViewById(view, id);
            if (tabLayout == null) break bind;
            id = 2131231046;
            final SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) ViewBindings.findChildViewById(view, id);
            if (swipeRefresh == null) break bind;

            final LinearLayout root = (LinearLayout) view;
            binding = new FilesBinding(root, chipGroup, contentLayout, descriptionView,
                    titleView, recyclerView, progressLayout, spinner, progressView,
                    tabLayout, swipeRefresh);
            return root;
        }
        throw new NullPointerException(
                "Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running task and discards queued ones; a task submitted after
        // this is rejected by the executor.
        loader.shutdownNow();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Clearing the binding is what FileQueryTask and updateFilterLabels test to skip UI work
        // once the view is gone.
        binding = null;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The list is queried again on every resume, including the first one after the view is
        // created.
        reloadFiles();
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        final Context context = requireContext();
        final ATag s = (ATag) tagService.delegate;

        s.initialize(context);

        adapter = new FileAdapter();

        // Listener to interact with the clicked items
        adapter.listener = new FilesFragmentCallbacks(this);

        final RecyclerView recyclerView = binding.recyclerView;
        // Requires an attached context before the layout manager is set
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        binding.recyclerView.setAdapter(adapter);

        final TabLayout tabs = binding.tabLayout;
        // Kind 0 makes the listener treat its target as this fragment.
        final TabSelectionListener tabListener = new TabSelectionListener(0, this);
        tabs.addOnTabSelectedListener(tabListener);
        // Separate callback objects are created per listener role, all pointing at this fragment.
        binding.chipGroup.setOnCheckedStateChangeListener(new FilesFragmentCallbacks(this));

        binding.swipeRefresh.setOnRefreshListener(new FilesFragmentCallbacks(this));

        // Apply initial filter label titles
        updateFilterLabels();
    }
}
