package app.ui2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import app.databinding.ToolsBinding;

import info.evromex.atag.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Builds its view in m, wires the buttons and list in v, and starts a recent-files load in r on a
 * background executor.
 */
public class ToolsFragment extends O0.p_2 {

    public FileAdapter adapter;
    public ToolsBinding binding;
    /**
     * Loads run one at a time in submit order. The executor is never recreated, so once n has shut
     * it down, a later execute throws RejectedExecutionException.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public final View m (LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.f_tools, container, false);
        // i is updated before each lookup, so the exception below names the first id that is
        // missing.
        int i = R.id.cvBrowseDevice;
        MaterialButton browseDeviceBtn = (MaterialButton) E.k_2.p(view, i);
        if (browseDeviceBtn != null) {
            i = R.id.cvCopyLink;
            LinearLayout copyLinkCard = (LinearLayout) E.k_2.p(view, i);
            if (copyLinkCard != null) {
                i = R.id.cvScanLink;
                LinearLayout scanLinkCard = (LinearLayout) E.k_2.p(view, i);
                if (scanLinkCard != null) {
                    i = R.id.cvPickPhoto;
                    LinearLayout pickPhotoCard = (LinearLayout) E.k_2.p(view, i);
                    if (pickPhotoCard != null) {
                        i = R.id.cvOthers;
                        LinearLayout othersCard = (LinearLayout) E.k_2.p(view, i);
                        if (othersCard != null) {
                            i = R.id.rvRecentFiles;
                            RecyclerView recyclerView = (RecyclerView) E.k_2.p(view, i);
                            if (recyclerView != null) {
                                i = R.id.tvNoRecentFiles;
                                LinearLayout emptyState = (LinearLayout) E.k_2.p(view, i);
                                if (emptyState != null) {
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
        // This is reached only when one of the required child views is absent from the layout.
        throw new NullPointerException(
                "Missing required view with ID: " + view.getResources().getResourceName(i));
    }

    @Override
    public final void n () {
        k0 = true;
        // shutdownNow interrupts a running load and drops any queued ones.
        executor.shutdownNow();
    }

    @Override
    public final void o () {
        k0 = true;
        // binding is null after this point, so later work that touches it must check it first.
        binding = null;
    }

    @Override
    public final void r () {
        k0 = true;
        // Every call to r queues another load.
        executor.execute(new UntaggedFileLoadTask(this, 0));
    }

    @Override
    public final void v () {
        // These action codes must match the branches in MainMenuClickListener2.
        binding.browseDeviceCard.setOnClickListener(new MainMenuClickListener2(this, 0));
        binding.scanLinkCard.setOnClickListener(new MainMenuClickListener2(this, 1));
        binding.pickPhotoCard.setOnClickListener(new MainMenuClickListener2(this, 2));
        binding.copyLinkCard.setOnClickListener(new MainMenuClickListener2(this, 3));
        binding.othersButton.setOnClickListener(new MainMenuClickListener2(this, 4));

        adapter = new FileAdapter();
        adapter.listener = new A.k_2(26, this);
        z();
        ((RecyclerView) binding.recentFilesList).setLayoutManager(new LinearLayoutManager(RecyclerView.VERTICAL));
        ((RecyclerView) binding.recentFilesList).setAdapter(adapter);
        ((RecyclerView) binding.recentFilesList).addOnLayoutChangeListener(new a0.e_2(3, this));
    }
}
