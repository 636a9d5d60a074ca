/*
 * Tools screen with five action cards and a list of recent files that has an empty-state view.
 * View lookup, click wiring and list setup happen once per view, while a new UntaggedFileLoadTask
 * is queued on the fragment's own single-thread executor each time it resumes. binding is valid
 * only between onCreateView and onDestroyView, and the executor lives until onDestroy.
 */
package app.ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import app.databinding.ToolsBinding;

import info.evromex.atag.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Builds its view in onCreateView, wires the buttons and list in onViewCreated, and starts a
 * recent-files load in onResume on a background executor.
 */
public class ToolsFragment extends Fragment {

    /**
     * Created anew in each onViewCreated, so it belongs to the current view. CameraCallbacks is
     * attached as its listener.
     */
    public FileAdapter adapter;
    /**
     * Non-null only from onCreateView until onDestroyView, so code that runs after the view is
     * gone must check for null.
     */
    public ToolsBinding binding;
    /**
     * Loads run one at a time in submit order. The executor is never recreated, so once onDestroy has shut
     * it down, a later execute throws RejectedExecutionException.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_tools, container, false);
        // i holds the id being looked up at each step, so when a lookup returns null the exception
        // names that id; a layout without cvScanLink, for example, fails with that resource name.
        int i = R.id.cvBrowseDevice;
        MaterialButton browseDeviceBtn = (MaterialButton) ViewBindings.findChildViewById(view, i);
        if (browseDeviceBtn != null) {
            i = R.id.cvCopyLink;
            LinearLayout copyLinkCard = (LinearLayout) ViewBindings.findChildViewById(view, i);
            if (copyLinkCard != null) {
                i = R.id.cvScanLink;
                LinearLayout scanLinkCard = (LinearLayout) ViewBindings.findChildViewById(view, i);
                if (scanLinkCard != null) {
                    i = R.id.cvPickPhoto;
                    LinearLayout pickPhotoCard = (LinearLayout) ViewBindings.findChildViewById(view, i);
                    if (pickPhotoCard != null) {
                        i = R.id.cvOthers;
                        LinearLayout othersCard = (LinearLayout) ViewBindings.findChildViewById(view, i);
                        if (othersCard != null) {
                            i = R.id.rvRecentFiles;
                            RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(view, i);
                            if (recyclerView != null) {
                                i = R.id.tvNoRecentFiles;
                                LinearLayout emptyState = (LinearLayout) ViewBindings.findChildViewById(view, i);
                                if (emptyState != null) {
                                    // The binding is built only after all seven children are
                                    // found, with the inflated root as its root view.
                                    this.binding = new ToolsBinding((LinearLayout) view,
                                            browseDeviceBtn, copyLinkCard, scanLinkCard,
                                            pickPhotoCard, othersCard, recyclerView, emptyState);
                                    return (LinearLayout) view;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached when any required child is missing, with i still holding that child's id.
        throw new NullPointerException(
                "Missing required view with ID: " + view.getResources().getResourceName(i));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running load and drops queued ones instead of letting them run
        // after the fragment is gone.
        executor.shutdownNow();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Cleared so the destroyed view hierarchy is not kept reachable from the fragment, which
        // can outlive its view.
        binding = null;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Every call to onResume queues another load.
        executor.execute(new UntaggedFileLoadTask(this, 0));
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // These action numbers match the branches in MainMenuClickListener2: 0 browse, 1 scan, 2
        // pick, 3 copy link, 4 others.
        binding.browseDeviceCard.setOnClickListener(new MainMenuClickListener2(this, 0));
        binding.scanLinkCard.setOnClickListener(new MainMenuClickListener2(this, 1));
        binding.pickPhotoCard.setOnClickListener(new MainMenuClickListener2(this, 2));
        binding.copyLinkCard.setOnClickListener(new MainMenuClickListener2(this, 3));
        binding.othersButton.setOnClickListener(new MainMenuClickListener2(this, 4));

        adapter = new FileAdapter();
        adapter.listener = new app.capture.CameraCallbacks(26, this);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        binding.recyclerView.setAdapter(adapter);
        binding.recyclerView.addOnLayoutChangeListener(new listeners.LayoutListener(3, this));
    }
}
