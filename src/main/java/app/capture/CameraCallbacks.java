/*
 * Routes callbacks from image readers, future adapters, LiveData observers and a file picker to
 * small actions, choosing the action by the integer kind and casting the single target to the type
 * that action needs. Every callback method ends in a default branch, so a kind it does not list
 * still casts target to that default type. Many attachCompleter branches hand the new future's
 * completer to the target, or to work posted on its executor, and return a string that
 * CallbackToFutureAdapter keeps only as a debug label. onTouchEvent ignores kind and always treats
 * target as a FileSelectionHandler.
 */
package app.capture;

import androidx.camera.core.impl.ImageReaderProxy;
import androidx.camera.core.ImageProxy;
import app.camera.impl.StillCaptureSubmitter;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import info.evromex.atag.CameraActivity;
import info.evromex.atag.MainActivity;

import java.io.File;
import java.util.concurrent.TimeUnit;

import app.camera2.Camera2Control;
import app.camera2.CaptureSequence;
import app.camera2.ImageForwarder;
import app.camera2.PostCaptureStep;
import app.camera2.PreCaptureStep;
import app.camera2.PrecaptureTrigger;
import app.camera2.RequestCompleteListener;
import app.camera2.ResultWaiter;
import app.camera2.StillCaptureRequest;
import app.camera2.ValueRelay;

import app.ui2.FileSelectionListener;
import app.ui2.MainFragment;
import app.ui2.ToolsFragment;

import app.camera.analysis.AtagUtils;
import app.camera.analysis.CameraFragmentHolder;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ZoomState;
import androidx.camera.core.impl.LiveDataObservable;

import tasks.ActionRunnable;
import app.audio.AudioCapture;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.camera.core.impl.utils.futures.AsyncFunction;
import androidx.camera.core.impl.utils.futures.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import androidx.camera.video.Quality;
import app.results.ResultCheck;
import app.scroll.FileSelectionHandler;
import app.surface.SettableResult;
import app.surface.SurfaceOutputHandle;
import app.view.PreviewSurface;
import app.view.TextureViewHolder;

import camera.FutureUtils;

/**
 * A hub for various camera-related callbacks that execute small, discrete logic blocks.
 *
 * Each "callback" is differentiated by a {@code kind} integer. This file is organized into several
 * logical groups corresponding to their implemented interfaces.
 *
 * IMPORTANT: The execution logic and side effects of each method are tightly coupled to their
 * specific {@code kind}. Do not alter them.
 */
public final class CameraCallbacks implements ImageReaderProxy.OnImageAvailableListener, CallbackToFutureAdapter.Resolver, // NOSONAR(kind)
                                              AsyncFunction, androidx.lifecycle.Observer, FileSelectionListener {

    /**
     * Selects the branch each callback method runs; a value only makes sense together with the
     * runtime type of target.
     */
    public final int kind;

    /**
     * Object the chosen branch casts and acts on; its required type depends on both kind and the
     * method being called.
     */
    public final Object target;

    /**
     * Nothing checks that kind and the type of target agree, so a mismatch only shows up as a cast
     * failure when a callback runs.
     */
    public CameraCallbacks(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Fixes kind at 18, the attachCompleter branch that submits a still-capture request through
     * executor2.
     */
    public CameraCallbacks(CaptureSequence executor, StillCaptureSubmitter executor2) {
        this.kind = 18;
        this.target = executor2;
    }

    /**
     * Supplies the next asynchronous step of a future chain: kind 7 forwards to the target
     * function, kind 11 returns the preview surface's state future, and every other kind reads the
     * input as a Boolean flag for a CaptureSequence.
     */
    @Override
    public ListenableFuture apply(Object waiter) throws Exception {
        switch (kind) {
            case 7:
                return ((AsyncFunction) target).apply(waiter);
            case 11:
                // The Void input carries nothing; only the surface's current future matters.
                Void key = (Void) waiter;
                return ((PreviewSurface) target).surfaceState.getFuture();

            default:
                Boolean needsNext = (Boolean) waiter;
                // The sequence supplies the timeout, the control to listen on, and the executor
                // that drives the timeout.
                CaptureSequence cpc = (CaptureSequence) target;
                ListenableFuture result;
                // Only an explicit TRUE waits for a result; false or null yields an
                // already-completed null future, so the chain continues at once.
                if (Boolean.TRUE.equals(needsNext)) {
                    long timeoutNanos = cpc.timeoutNanos;
                    ResultCheck check = new ResultCheck(3);
                    // makeTimeoutFuture takes milliseconds, so the nanosecond timeout is converted
                    // and truncated: 1,500,000,000 ns becomes 1500 ms, and 999,999 ns becomes 0.
                    long toMillis = TimeUnit.NANOSECONDS.toMillis(timeoutNanos);
                    ResultWaiter resultWaiter = new ResultWaiter(check);
                    Camera2Control control = cpc.control;
                    // The waiter is registered with the control before its future is taken, so
                    // results that arrive from now on are checked against ResultCheck.
                    control.addResultListener(resultWaiter);
                    ActionRunnable cleanup = new ActionRunnable(control, 23, resultWaiter);
                    ListenableFuture future = resultWaiter.getFuture();
                    // Once the waiter's future completes in any way, the cleanup runnable runs
                    // with this waiter on the control's executor.
                    future.addListener(cleanup, control.executor);
                    // The returned future completes with the waiter's result, or with a timeout
                    // error if none arrives within toMillis.
                    result = Futures.makeTimeoutFuture(toMillis, cpc.executor, future);
                } else {
                    result = Futures.immediateFuture(null);
                }
                return result;
        }
    }

    /**
     * Receives the completer of a new CallbackToFutureAdapter future and arranges for it to be
     * completed. Some kinds store it on the target, some post a task that carries it, and kind 17
     * completes it immediately. Any kind not listed, including 0, expects a
     * RequestCompleteListener.
     */
    @Override
    public Object attachCompleter(CallbackToFutureAdapter.Completer caller) {
        switch (kind) {
            case 1:
                LiveDataObservable makeThis = (LiveDataObservable) target;

                // The fetch runs later on the main executor with the completer; the label records
                // uptime in milliseconds at attach time, for example "...[fetch@123456]".
                AtagUtils.getMainExecutor().execute(new CompleterTask(makeThis, 8, caller));

                return makeThis + " [fetch@" + SystemClock.uptimeMillis() + "]";

            case 3:
                SettableResult makeThis1 = (SettableResult) target;

                // The future stays pending until whatever reads makeThis1.completer completes it.
                makeThis1.completer = caller;
                return "SettableFuture hashCode: " + makeThis1.hashCode();
            case 4:
                SurfaceOutputHandle surfaceOutput = (SurfaceOutputHandle) target;

                surfaceOutput.closeCompleter = caller;
                return "SurfaceOutputImpl close future complete";
            case 8:
                AudioCapture makeThis2 = (AudioCapture) target;

                // The release runs on the audio source's own executor, and the posted task
                // receives the completer, so the label returns before release happens.
                makeThis2.executor.execute(new CompleterTask(makeThis2, 29, caller));

                return "AudioSource-release";
            case 12:
                TextureViewHolder textureView = (TextureViewHolder) target;

                textureView.nextFrameCompleter.set(caller);
                return "textureViewImpl_waitForNextFrame";

            // Kinds 21 and 13 work like kind 8: work carrying the completer is posted to the
            // target's executor, and the label returns immediately.
            case 21:
                PrecaptureTrigger makeThis4 = (PrecaptureTrigger) target;

                makeThis4.executor.execute(new ActionRunnable(makeThis4, 24, caller));
                return "triggerAePrecapture";
            case 13:
                Camera2Control makeThis5 = (Camera2Control) target;

                makeThis5.executor.execute(new ActionRunnable(makeThis5, 17, caller));
                return "updateSessionConfigAsync";

            case 16:
                PreCaptureStep makeThis6 = (PreCaptureStep) target;

                // The exposure control receives the completer and becomes responsible for
                // completing the future; the shared state's precaptureTriggered flag is set right
                // after the call.
                makeThis6.controller.exposureControl.startPrecapture(caller);
                makeThis6.state.precaptureTriggered = true;
                return "AePreCapture";
            case 17:
                PostCaptureStep makeThis7 = (PostCaptureStep) target;

                // Flash handling resumes and the future completes with null at once, so this
                // future is already done when it is returned.
                makeThis7.controller.flashControl.resume();
                caller.set(null);
                return "invokePostCaptureFuture";
            case 18:
                // The request carries the completer, so this future completes only through the
                // submitter's handling of the request.
                StillCaptureRequest makeThis8 = new StillCaptureRequest(caller, 0);
                ((StillCaptureSubmitter) target).submit(makeThis8);
                return "submitStillCapture";
            case 20:
                ResultWaiter makeThis9 = (ResultWaiter) target;

                makeThis9.completer = caller;
                return "waitFor3AResult";

            default:
                RequestCompleteListener listener = (RequestCompleteListener) target;

                // The listener keeps the completer; the label embeds the listener's toString.
                listener.completer = caller;
                return "RequestCompleteListener[" + listener + "]";
        }
    }

    /**
     * Hands a newly available frame to one consumer chosen by kind; kinds 22 and 0 take only the
     * newest frame, while the default branch passes the reader on untouched.
     */
    @Override
    public void onImageAvailable(ImageReaderProxy image) {
        switch (kind) {
            case 22:
                ImageForwarder makeThis0 = (ImageForwarder) target;

                // acquireLatestImage drops older queued frames; a null result means no frame was
                // ready, and an IllegalStateException here is swallowed, so the frame is silently
                // skipped.
                try {
                    ImageProxy imageProxy = image.acquireLatestImage();
                    if (imageProxy != null) {
                        makeThis0.target.accept(imageProxy);
                    }
                } catch (IllegalStateException e) {
                    e.getMessage();
                }
                break;
            // Unlike kind 22, a missing or unreadable frame becomes an ERROR_CAPTURE_FAILED
            // capture error for the pipeline's current request; if no request is current, nothing
            // is reported.
            case 0:
                ImagePipeline makeThis1 = (ImagePipeline) target;

                try {
                    ImageProxy imageProxy = image.acquireLatestImage();
                    if(imageProxy != null){
                        makeThis1.deliver(imageProxy);
                    }else{
                        ItemLongClickListener currentRequest = (ItemLongClickListener) makeThis1.currentRequest;
                        if(currentRequest != null) makeThis1.fail(
                            new CaptureError(currentRequest.id, new ImageCaptureException(ImageCapture.ERROR_CAPTURE_FAILED, "Failed to acquire latest image", null)));
                    }
                } catch (IllegalStateException e) {
                    // Here the caught exception is attached as the cause, whereas the null-image
                    // path above passes null.
                    ItemLongClickListener currentRequest = (ItemLongClickListener) makeThis1.currentRequest;
                    if(currentRequest != null) makeThis1.fail(
                        new CaptureError(currentRequest.id, new ImageCaptureException(ImageCapture.ERROR_CAPTURE_FAILED, "Failed to acquire latest image", e)));
                }
                break;
            default:
                CameraFragmentHolder camera2BasicFragment = (CameraFragmentHolder) target;
                // The count rises under the holder's lock, and before handleImage runs, so other
                // code using that lock sees the increment first.
                synchronized(camera2BasicFragment.lock) {
                    camera2BasicFragment.imageCount++;
                }
                // The reader itself, not an acquired image, is passed on; handleImage decides what
                // to acquire.
                camera2BasicFragment.handleImage(image);
                break;
        }
    }

    /**
     * Both branches open the chosen file through the host MainActivity and do nothing when the
     * picker was canceled; they differ only in which fragment supplies the activity.
     * requireActivity throws if the fragment is no longer attached.
     */
    @Override
    public void onItemChosen(File file, boolean canceled) {
        switch (kind) {
            case 25:
                MainFragment mainFragment = (MainFragment) target;
                if(!canceled){
                    ((MainActivity) mainFragment.requireActivity()).openFile(file);
                }
                break;
            default:
                ToolsFragment toolsFragment = (ToolsFragment) target;
                if(!canceled){
                    ((MainActivity) toolsFragment.requireActivity()).openFile(file);
                }
        }
    }

    /**
     * Drives dragging of a thumb along a track for the target regardless of kind, and returns true
     * while a drag is active so that the event is consumed.
     */
    public boolean onTouchEvent(MotionEvent event) {
        // When the handler is disabled, no field is touched, including lastY, and the event is
        // left unconsumed.
        if (!((FileSelectionHandler) target).enabled) {
            return false;
        }

        final float x = event.getX();
        final float y = event.getY();
        // The bounds' top edge converts a touch y into a thumb offset below.
        final Rect rect = ((FileSelectionHandler) target).getBounds();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ((FileSelectionHandler) target).downX = x;
                ((FileSelectionHandler) target).downY = y;
                // Touch-down starts a drag only if the thumb is visible (alpha above 0) and the
                // touch lands on it; the start y and current offset then anchor later moves.
                if (((FileSelectionHandler) target).thumb.getAlpha() > 0.0f
                        && ((FileSelectionHandler) target).contains(((FileSelectionHandler) target).thumb, x, y)) {
                    ((FileSelectionHandler) target).dragStartY = y;
                    ((FileSelectionHandler) target).dragStartOffset = ((FileSelectionHandler) target).thumbOffset;
                    ((FileSelectionHandler) target).setDragging(true);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                ((FileSelectionHandler) target).setDragging(false);
                break;
            case MotionEvent.ACTION_MOVE:
                // A move starts a drag only if the press began on the track and the finger has
                // travelled vertically more than touchSlop from the down point.
                if (!((FileSelectionHandler) target).dragging
                        && ((FileSelectionHandler) target).contains(((FileSelectionHandler) target).track,
                        ((FileSelectionHandler) target).downX,
                        ((FileSelectionHandler) target).downY)
                        && Math.abs(y - ((FileSelectionHandler) target).downY) > ((FileSelectionHandler) target).touchSlop) {
                    // If the press began on the thumb, the anchor is the previous event's y and
                    // the current offset, so the next step adds only the movement since then.
                    if (((FileSelectionHandler) target).contains(((FileSelectionHandler) target).thumb,
                            ((FileSelectionHandler) target).downX,
                            ((FileSelectionHandler) target).downY)) {
                        ((FileSelectionHandler) target).dragStartY = ((FileSelectionHandler) target).lastY;
                        ((FileSelectionHandler) target).dragStartOffset = ((FileSelectionHandler) target).thumbOffset;
                    } else {
                        ((FileSelectionHandler) target).dragStartY = y;
                        // A press elsewhere on the track centres the thumb under the finger: with
                        // rect.top 100, thumbHeight 40 and y 300, the offset is (int)(300 - 100 -
                        // 20) = 180.
                        int offset = (int) (y - rect.top - ((FileSelectionHandler) target).thumbHeight / 2.0F);
                        ((FileSelectionHandler) target).dragStartOffset = offset;
                        ((FileSelectionHandler) target).scrollTo(offset);
                    }
                    ((FileSelectionHandler) target).setDragging(true);
                }
                // The offset follows the total travel since the anchor: with dragStartOffset 180,
                // dragStartY 300 and y 350, this calls scrollTo(230).
                if (((FileSelectionHandler) target).dragging) {
                    ((FileSelectionHandler) target).scrollTo(((FileSelectionHandler) target).dragStartOffset
                            + (int) (y - ((FileSelectionHandler) target).dragStartY));
                }
                break;
        }

        ((FileSelectionHandler) target).lastY = y;

        //Always handle when active
        return ((FileSelectionHandler) target).dragging;
    }

    /**
     * Kind 14 relays any value, null included, to a ValueRelay; every other kind reads it as a
     * ZoomState for CameraActivity.
     */
    @Override
    public void onChanged(Object zoom) {
        switch (kind){
            case 14:
                ((ValueRelay) target).post(zoom);
                return;
            default:
                ZoomState zoomState = (ZoomState) zoom;

                CameraActivity cameraActivity = (CameraActivity) target;
                // A null zoom state leaves both buttons' visibility unchanged.
                if(zoomState == null){
                    Quality[] qualities = CameraActivity.VIDEO_QUALITIES;
                }else{
                    // Zoom-out shows only when the minimum ratio is at most 0.85, and zoom-in only
                    // when the maximum is at least 1.7; for example, min 0.6 and max 1.0 shows
                    // only zoom-out.
                    cameraActivity.binding.zoomOutButton.setVisibility(zoomState.getMinZoomRatio() <= 0.85F ? View.VISIBLE : View.GONE);
                    cameraActivity.binding.zoomInButton.setVisibility(zoomState.getMaxZoomRatio() >= 1.7F ? View.VISIBLE : View.GONE);
                }
        }
    }
}
