/*
 * Home-screen fragment that binds its layout by hand, wires three menu entries to
 * MainMenuClickListener modes and shows recent files in a RecyclerView. Each onResume queues a
 * FileLoadTask on a single-thread executor, which reads the store off the main thread and posts
 * results back only while binding is set. onDestroyView clears binding so late tasks drop their
 * results, and onDestroy stops the executor.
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

import info.evromex.atag.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainFragment extends Fragment {
    public common.MainFragmentBinding binding;
    public FileAdapter adapter;
    /**
     * One worker thread means queued loads run one at a time in the order onResume queued them.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        // i tracks the id of the view being looked up, for the error message.
        int i = R.id.cameraItem;
        LinearLayout cameraItem = (LinearLayout) ViewBindings.findChildViewById(view, R.id.cameraItem);
        if (cameraItem != null) {
            i = R.id.tagsButton;
            MaterialButton tagsButton = (MaterialButton) ViewBindings.findChildViewById(view, R.id.tagsButton);
            if (tagsButton != null) {
                i = R.id.fileItem;
                LinearLayout fileItem = (LinearLayout) ViewBindings.findChildViewById(view, R.id.fileItem);
                if (fileItem != null) {
                    i = R.id.recyclerView;
                    RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(view, R.id.recyclerView);
                    if (recyclerView != null) {
                        i = R.id.spacer;
                        LinearLayout spacer = (LinearLayout) ViewBindings.findChildViewById(view, R.id.spacer);
                        if (spacer != null) {
                            LinearLayout rootView = (LinearLayout) view;
                            binding = new common.MainFragmentBinding(rootView, cameraItem, tagsButton, fileItem, recyclerView, spacer);
                            return rootView;
                        }
                    }
                }
            }
        }
        // Each step sets i before its lookup, so i names the first view not found, e.g.
        // R.id.fileItem when cameraItem and tagsButton exist but fileItem does not.
        String name = view.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running load and discards queued ones; the executor accepts no
        // tasks afterwards.
        executor.shutdownNow();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Cleared so background tasks that check binding see that the view no longer exists.
        binding = null;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // A fresh load is queued every time onResume runs.
        FileLoadTask fileLoadTask = new FileLoadTask(this, 0);
        executor.execute(fileLoadTask);
    }

    /**
     * Relies on binding set in onCreateView, which runs first; the adapter is created here, so
     * tasks that call adapter must run after this point.
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        ((LinearLayout) binding.cameraItem).setOnClickListener(new MainMenuClickListener(this, 1));
        ((LinearLayout) binding.fileItem).setOnClickListener(new MainMenuClickListener(this, 0));
        ((MaterialButton) binding.tagsButton).setOnClickListener(new MainMenuClickListener(this, 2));

        adapter = new FileAdapter();

        adapter.listener = new app.capture.CameraCallbacks(25, this);

        ((RecyclerView) binding.recyclerView).setLayoutManager(new LinearLayoutManager(requireContext()));
        ((RecyclerView) binding.recyclerView).setAdapter(adapter);
        ((RecyclerView) binding.recyclerView).addOnLayoutChangeListener(new listeners.LayoutListener(2, this));
    }
}
