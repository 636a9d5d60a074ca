/*
 * Runs one deferred action, chosen by kind, on a target object, so a single Runnable type posted
 * to handlers and executors can trigger release, retry, UI refresh, font loading and license-check
 * steps. Each case acts only on what its target holds, and any kind not listed falls to the
 * default branch, which calls onDone on a SessionFutureCallback.
 */
package app.capture;

import app.camera.impl.PendingRelease;
import app.camera.impl.SessionFutureCallback;
import app.camera.impl.SessionTask;

import app.recorder.AudioHolder;
import app.recorder.CameraController;
import app.recorder.OpenRetry;
import app.recorder.Reopener;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Process;

import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import java.nio.MappedByteBuffer;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import license.DemoStateListener;
import app.camera2.DirectoryTypeMapper;
import app.camera2.OpenTimeout;
import app.camera2.ReopenTask;

import androidx.activity.ComponentDialog;
import androidx.appcompat.app.AppCompatActivity;
import app.audio.AudioCapture;
import app.camera.analysis.AtagUtils;
import java.util.concurrent.Future;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.customview.widget.ViewDragHelper;
import app.emoji.FontLoader;
import androidx.core.provider.FontsContractCompat.FontInfo;
import androidx.camera.core.impl.utils.futures.FutureChain;
import app.layout.PendingUpdate;
import com.google.common.util.concurrent.ListenableFuture;
import androidx.emoji2.text.MetadataRepo;
import app.pending.PendingRunnable;
import app.preview.PreviewUpdater;
import app.results.ResultTask;
import app.sheet.SettleTracker;
import app.surface.CloseTracker;
import java.util.HashMap;
import app.surface.ReleasableSurface;
import app.surface.SurfaceEntry;
import app.surface.SurfaceOutputHandle;
import app.textfield.ClearIconHandler;
import app.textfield.DropdownIconHandler;
import androidx.camera.core.impl.utils.Threads;
import androidx.core.os.TraceCompat;
import androidx.core.graphics.TypefaceCompat;
import app.ui.ActivityResultHandler;
import app.ui.DelayedTask;
import app.ui.GestureOrientationListener;

import camera.FutureUtils;
import androidx.emoji2.text.EmojiCompat;
import tasks.SessionOwner;

public final class DeferredTask implements Runnable { // NOSONAR(kind)

    /**
     * Selects the branch of run; the type of target must match the branch chosen.
     */
    public final int kind;

    public final Object target;

    public DeferredTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Always builds kind 22, whose branch in run does nothing.
     */
    public DeferredTask(ViewHolderCallbacks callback, boolean doNothing){
        this.kind = 22;
        this.target = callback;
    }

    @Override
    public final void run() {
        switch (kind){
            default:
                ((SessionFutureCallback) target).onDone();
                break;
            case 23:
                AudioCapture audio = ((AudioHolder) target).audio;
                // The pending flag is set unconditionally, and release runs at once only when
                // state equals 2.
                audio.releasePending = true;
                if (audio.state == 2) {
                    audio.release();
                }
                break;
            case 11:
                PendingRelease pendingRelease = (PendingRelease) target;

                pendingRelease.release();
                break;
            case 21:
                AudioCapture audioSource = (AudioCapture) target;
                // start runs only when the mapped state index is 1; state is set to 1 just before
                // the call.
                if(DirectoryTypeMapper.toIndex(audioSource.state) == 1){
                    audioSource.state = 1;
                    audioSource.start();
                }
                break;
            case 12:
                SurfaceEntry diskEntry = null;
                GestureOrientationListener gestureOrientationListener = (GestureOrientationListener) target;

                final HashMap snapshot = (HashMap) gestureOrientationListener.pendingEntries;
                if (snapshot != null) {
                    // The update clause releases each entry right after next() fetches it, so
                    // every value in the map is released in turn; a null map does nothing.
                    for (Iterator iterator = snapshot.values().iterator(); iterator.hasNext(); diskEntry.release()) {
                        diskEntry = (SurfaceEntry) iterator.next();
                    }
                }
                break;
            case 17:
                AbstractMap pipelineEntries = (HashMap) ((ImagePipeline) target).entries;
                // Same release sweep as kind 12, over the pipeline's entries.
                if (pipelineEntries != null) {
                    for (SurfaceEntry entry : (Collection<SurfaceEntry>) pipelineEntries.values()) {
                        entry.release();
                    }
                }
                break;
            case 19:
                Reopener reopener = (Reopener) target;
                reopener.reopen();
                break;
            case 15:
                ((TextInputLayout) this.target).getEditText().requestLayout();
                break;
            case 20:
                CloseTracker closeTracker = (CloseTracker) target;
                // Completes the tracker's close future with null; a completer must already be
                // stored.
                CallbackToFutureAdapter.Completer delegate = (CallbackToFutureAdapter.Completer) closeTracker.completer;
                delegate.set(null);
                break;
            case 14:
                DropdownIconHandler dropdown = (DropdownIconHandler) this.target;
                // Both the icon and the stored flag follow the popup's state at run time, not at
                // posting time.
                boolean currentPopupState = dropdown.autoCompleteView.isPopupShowing();
                dropdown.updateIcon(currentPopupState);
                dropdown.popupShowing = currentPopupState;
                break;
            case 13:
                ClearIconHandler clearIcon = (ClearIconHandler) this.target;
                clearIcon.setIconVisible(true);
                break;
            case 6:
                // Sets the calling thread to audio priority before running the wrapped runnable;
                // the priority stays on that thread after run returns.
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                Runnable rr = (Runnable) target;
                rr.run();
                break;
            case 18:
                ViewHolderCallbacks callbacks = (ViewHolderCallbacks) target;
                OpenRetry retry = (OpenRetry) callbacks.pendingRetry;
                // A cancelled retry does nothing. Otherwise closing starts, and only once the
                // close future completes does a SessionTask with the retry's request and state
                // callback run on the controller's executor.
                if(!retry.cancelled){
                    CameraController controller = retry.camera;
                    Objects.toString(controller.cameraId);
                    CloseTracker controllerClosing = controller.closeTracker;
                    controllerClosing.close();
                    FutureChain.from((ListenableFuture) controllerClosing.future).addListener(new SessionTask(retry, retry.request, retry.stateCallback, 7), controller.executor);
                }
                break;
            case 22:
                // Nothing to do.
                break;
            case 9:
                SurfaceOutputHandle surfaceOutput = (SurfaceOutputHandle) target;

                surfaceOutput.close();
                break;
            case 10:
                ReleasableSurface releasableSurface = (ReleasableSurface) target;
                // The flag is set first, so tryRelease runs with it already true.
                releasableSurface.released = true;
                releasableSurface.tryRelease();
                break;
            case 16:
                PendingUpdate pendingUpdate = (PendingUpdate) target;
                pendingUpdate.ready = true;
                pendingUpdate.process();
                break;
            case 8:
                // Loads the emoji font on the calling thread and reports through the loader's
                // callback; a cleared callback skips the fetch entirely.
                FontLoader fontLoader = (FontLoader) target;

                synchronized (fontLoader.lock) {
                    if (fontLoader.callback == null) {
                        return;
                    }
                }

                try{
                    FontInfo fontInfo = fontLoader.fetchFont();
                    int resultCode = fontInfo.getResultCode();
                    if (resultCode == 2) {
                        synchronized (fontLoader.lock) {
                        }
                    }

                    // Any result code other than 0 throws, and the throw reaches onFailed through
                    // the catch below.
                    if (resultCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }

                    MetadataRepo payload;
                    try {
                        // The trace sections are nested, and each finally closes its own section,
                        // so tracing stays balanced even when building the typeface or the repo
                        // throws.
                        TraceCompat.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");

                        Typeface typeface = TypefaceCompat.createFromFontInfo(fontLoader.context, null, new FontInfo[]{ fontInfo }, 0);

                        MappedByteBuffer tempBuffer = AtagUtils.mapUriToBuffer(fontLoader.context, fontInfo.getUri());

                        // Both the typeface and the memory-mapped font file are required; missing
                        // either one is reported as a failure.
                        if (tempBuffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }

                        try {
                            TraceCompat.beginSection("EmojiCompat.MetadataRepo.create");

                            payload = MetadataRepo.create(typeface, tempBuffer);
                        } finally {
                            TraceCompat.endSection();
                        }
                    } finally {
                        TraceCompat.endSection();
                    }
                    // The callback is read again under the lock; if it was cleared while the font
                    // loaded, the result is dropped.
                    synchronized (fontLoader.lock) {
                        EmojiCompat.MetadataRepoLoaderCallback readyCallback = fontLoader.callback;
                        if (readyCallback != null) {
                            readyCallback.onLoaded(payload);
                        }
                    }
                    fontLoader.cleanUp();
                }catch (Throwable t){
                    synchronized (fontLoader.lock) {
                        EmojiCompat.MetadataRepoLoaderCallback failedCallback = fontLoader.callback;
                        if (failedCallback != null) {
                            failedCallback.onFailed(t);
                        }
                    }
                    fontLoader.cleanUp();
                }
                break;
            case 0:
                // The target is the CaptureListener that posted this task, and its owner is the
                // ImagePipeline whose current request gets marked.
                ItemLongClickListener pipelineRequest = (ItemLongClickListener) ((ImagePipeline) ((CaptureListener) target).owner).currentRequest;
                if (pipelineRequest != null) {
                    CaptureState captureState = pipelineRequest.state;
                    // checkMainThread throws off the main thread, so this branch must be posted
                    // there.
                    Threads.checkMainThread();
                    // A request that is already finished or failed is left untouched.
                    if (!captureState.finished && !captureState.failed) {
                        captureState.failed = true;
                    }
                }
                break;
            case 1:
                OpenTimeout openTimeout = (OpenTimeout) target;

                // Acts only if the camera's state is still 4 when this runs; otherwise it does
                // nothing.
                if(openTimeout.camera.state == 4){
                    openTimeout.camera.closeCamera(false);
                }
                break;
            case 2:
                ReopenTask reopenTask = (ReopenTask) target;

                // Reopens only if the state is still 9 at run time.
                if(reopenTask.camera.state == 9){
                    reopenTask.camera.reopen();
                }
                break;
            case 3:
                ((Future) target).cancel(true);
                break;
            case 5:
                ActivityResultHandler dialog = (ActivityResultHandler) target;
                dialog.showFeedbackStatus(false);
                break;
            case 4:
                DemoStateListener demoStateListener = (DemoStateListener) target;
                SessionOwner callbackTask = new SessionOwner(8, demoStateListener);
                // Without a stored key, the callback task is posted to the handler inside a
                // DelayedTask; with a key, a SessionTask using that key runs on the executor and
                // receives the same callback task.
                String s = ((SharedPreferences) demoStateListener.preferences).getString("license_key", null);

                if(s == null) {
                    ((Handler) demoStateListener.handler).post(new DelayedTask(callbackTask, 1));
                } else {
                    SessionTask licenseTask = new SessionTask(demoStateListener, s, callbackTask, 1);
                    ((ExecutorService) demoStateListener.executor).execute(licenseTask);
                }
                break;
            case 26:
                PendingRunnable demoMode = (PendingRunnable) target;
                Runnable r = demoMode.runnable;
                // The runnable is cleared only after it returns, so running this again does
                // nothing until a new one is set.
                if(r != null){
                    r.run();
                    demoMode.runnable = null;
                }
                break;
            case 27:
                // The back-press fallback of a dialog (Dialog.onBackPressed, which the served
                // ComponentDialog reaches only through its dispatcher): cancel it.
                ((ComponentDialog) target).cancel();
                break;
            case 25:
                AppCompatActivity themedActivity = (AppCompatActivity) target;
                themedActivity.invalidateOptionsMenu();
                break;
            case 24:
                ((PreviewUpdater) target).update();
                break;
            case 28:
                ((ResultTask) target).finish();
                break;
            case 7:
                SettleTracker tracker = (SettleTracker) target;
                // posted is reset first, so the tracker reads as not scheduled during this step.
                tracker.posted = false;

                SideSheetBehavior<?> behavior = (SideSheetBehavior<?>) tracker.behavior;
                ViewDragHelper dragger = tracker.dragHelper;
                // While the drag helper still has settling to do, settleTo is called again with
                // the same target; once settling stops, a sheet still in state 2 is set to the
                // target state.
                if (dragger != null && dragger.continueSettling(true)) {
                    tracker.settleTo(tracker.targetState);
                } else if (behavior.getState() == 2) {
                    behavior.setState(tracker.targetState);
                }
                break;
        }
    }
}
