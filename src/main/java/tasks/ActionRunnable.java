/*
 * Runs one of many small, unrelated deferred tasks, chosen by an integer action code. The target
 * and argument are stored untyped and cast to whatever the selected case expects. Cases cover
 * several jobs: removing camera and encoder listeners, forwarding encoder errors and format
 * changes, handing surfaces to outputs, and tearing down preview pipelines. Others scan
 * directories for tagged files, verify media by cryptographic and perceptual hashes, build a
 * proof-details dialog and initialize the tagging service. Several cases hand follow-up work to
 * another executor, the main handler or the UI thread, including case 8, which re-dispatches a new
 * instance with action 9.
 */
package tasks;

import analysis.SurfaceOutput;

import app.camera.ApiUtils;

import camera.FutureUtils;

import camera2.Camera2Session;
import camera2.CaptureHelper;
import camera2.CaptureListener;
import camera2.DateFilterListener;
import androidx.camera.core.SurfaceRequest;
import camera2.ImageFileSource;
import camera2.PendingRequest;
import camera2.SessionTask;

import app.capture.CameraCallbacks;
import app.capture.DeferredTask;
import capture.SurfaceTask;
import app.capture.ViewHolderCallbacks;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import androidx.camera.core.impl.Observable;
import core.RegisteredListener;
import core.ResultData;
import core.ResultHandler;
import core.SessionFutureCallback;
import androidx.camera.core.impl.utils.futures.Futures;

import com.google.zxing.BarcodeFormat;
import dialog.RunGuard;

import encoder.CaptureSession;
import androidx.camera.video.internal.encoder.EncoderCallback;
import androidx.camera.video.internal.encoder.EncodedData;
import encoder.Encoder;
import encoder.SessionListener;

import androidx.core.content.res.ResourcesCompat;

import com.google.zxing.qrcode.QRCodeWriter;


import com.google.common.util.concurrent.ListenableFuture;

import com.google.zxing.EncodeHintType;

import info.evromex.atag.CameraActivity;
import info.evromex.atag.FileBrowserActivity;
import info.evromex.atag.MainActivity;
import info.evromex.atag.R;
import info.evromex.atag.data.model.ATagStatus;

import com.google.zxing.common.BitMatrix;

import app.media.AudioFingerprinter;
import app.media.FlashQuirkHelper;
import app.media.PerceptualHash;
import app.media.TagParams;

import pipeline.ListenerRegistry;
import pipeline.PreviewPipeline;

import processing.ProcessingCallback;
import processing.SurfaceState;

import androidx.camera.lifecycle.ProcessCameraProvider;

import app.ui2.FileBrowserTask;
import app.ui2.FileUpdateTask;
import app.ui2.LinkClickListener;
import app.ui2.LongClickHandler;
import app.ui2.TabSelectionListener;
import app.ui2.TaskArgs;
import app.ui2.UiUpdater;
import app.ui2.ViewUpdateTask;

import store.FileScanListener;
import store.FrameHashes;
import verification.VerifyResult;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.ui.MultiClickListener;


import view.PreviewHolder;
import view.ScanRunnable;
import view.ZoomState;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.camera2.TotalCaptureResult;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.camera.view.PreviewView;

import com.ixrovio.atag.ATag;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances are immutable, so one can be queued on an executor or handler and run later, on
 * another thread, with the same inputs it was built with.
 */
public final class ActionRunnable implements Runnable {
    /**
     * Selects the branch in run(): codes 0 through 28 have explicit cases, and any other value
     * falls into the default branch, which treats the target as TaskArgs.
     */
    public final int action;
    /**
     * Usually the object the task acts on; its expected type depends entirely on the action code,
     * and a mismatched type fails with ClassCastException only when run() executes.
     */
    public final Object target;
    /**
     * Second input, whose type also depends on the action code; depending on the case it may be a
     * listener to remove, data to deliver, a completer to fulfil or a file to process.
     */
    public final Object argument;

    /**
     * Parameters arrive as target, action, argument, which is not the field order; for example
     * case 8 builds new ActionRunnable(codecCallback, 9, mediaFormat).
     */
    public ActionRunnable(Object target, int action, Object argument) {
        this.action = action;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        int i = this.action;
        switch (i) {
            case 0:
                Object obj = this.target;
                Object obj2 = this.argument;
                ((ZoomState) ((ViewHolderCallbacks) obj2).zoomState).zoom = ((ZoomSource) obj).zoomValue;
                return;
            case 1:
                ((CaptureSession) this.target).listeners.remove((SessionListener) this.argument);
                return;
            case 2:
                Encoder encoder = (Encoder) this.argument;
                ((Executor) this.target).execute(new DeferredTask(24, encoder));
                return;
            case 3:
                ((CaptureSession) this.target).errorListeners.remove((CallbackToFutureAdapter.Completer) this.argument);
                return;
            case 4:
                ((Observable.Observer) ((Map.Entry) this.target).getKey()).onNewData(this.argument);
                return;
            case 5:
                ((Observable.Observer) this.target).onNewData(this.argument);
                return;
            case 6:
                ((androidx.camera.video.internal.encoder.Encoder.ByteBufferInput) this.target).removeObserver((Observable.Observer) this.argument);
                return;
            case 7:
                Encoder encoder2 = (Encoder) this.target;
                MediaCodec.CodecException codecException = (MediaCodec.CodecException) this.argument;
                // Session state decides the outcome: states 0, 7 and 8 ignore the codec error,
                // states 1 to 6 fail the session with code 1 and the exception's message, and any
                // other value throws IllegalStateException.
                CaptureSession captureSession = encoder2.session;
                switch (captureSession.state) {
                    case 0:
                    case 7:
                    case 8:
                        return;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        captureSession.fail(1, codecException.getMessage(), codecException);
                        return;
                    default:
                        throw new IllegalStateException("Unknown state: " + captureSession.state);
                }
            case 8:
                Encoder encoder3 = (Encoder) this.target;
                MediaFormat mediaFormat = (MediaFormat) this.argument;
                // A released encoder drops the format update entirely instead of passing it on.
                if (encoder3.released) {
                    Objects.toString(encoder3.session.name);
                    return;
                }
                switch (encoder3.session.state) {
                    case 0:
                    case 7:
                    case 8:
                        return;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        EncoderCallback codecCallback = null;
                        Executor executor = null;
                        // Callback and executor are read together under the session lock so the
                        // pair is consistent; the callback is then dispatched outside the lock, so
                        // it never runs while the lock is held.
                        synchronized (encoder3.session.lock) {
                            CaptureSession captureSession2 = encoder3.session;
                            EncoderCallback codecCallback2 = captureSession2.callback;
                            Executor executor2 = captureSession2.executor;
                            codecCallback = codecCallback2;
                            executor = executor2;
                        }
                        try {
                            // Re-dispatches as action 9 so that onOutputConfigUpdate runs on the
                            // session's executor; if that executor rejects the task, the update is
                            // dropped without rethrowing.
                            executor.execute(new ActionRunnable(codecCallback, 9, mediaFormat));
                            return;
                        } catch (RejectedExecutionException e) {
                            Objects.toString(encoder3.session.name);
                            return;
                        }
                    default:
                        throw new IllegalStateException("Unknown state: " + encoder3.session.state);
                }
            case 9:
                ((EncoderCallback) this.target).onOutputConfigUpdate(() -> (MediaFormat) this.argument);
                return;
            case 10:
                ((EncoderCallback) this.target).onEncodedData((EncodedData) this.argument);
                return;
            case 11:
                SessionFutureCallback sessionFutureCallback = (SessionFutureCallback) this.target;
                Surface surface = (Surface) this.argument;
                SurfaceState surfaceState = (SurfaceState) sessionFutureCallback.surfaceState;
                CallbackToFutureAdapter.Completer completer = (CallbackToFutureAdapter.Completer) sessionFutureCallback.completer;
                // Surface state 0, 2 or 4 completes the future with null; state 1 hands the
                // surface to the output; state 3 only forwards it to a listener; any other value
                // throws IllegalStateException.
                switch (surfaceState.state) {
                    case 0:
                    case 2:
                    case 4:
                        completer.set(null);
                        return;
                    case 1:
                        SurfaceOutput surfaceOutput = (SurfaceOutput) sessionFutureCallback.outputHolder;
                        // When the output is already closed, the future completes with null and
                        // the surface state is closed rather than providing the surface.
                        if (surfaceOutput.isClosed()) {
                            Objects.toString(surfaceOutput, "EMPTY");
                            completer.set(null);
                            surfaceState.close();
                            return;
                        }
                        // Records the surface before providing it; moving to state 4 afterwards
                        // means a later surface arriving for this state completes with null
                        // instead of being provided twice.
                        surfaceState.surface = surface;
                        Objects.toString(surface);
                        surfaceOutput.provide(surface, (Executor) surfaceState.executor, new ProcessingCallback(2, surfaceState));
                        surfaceState.state = 4;
                        // Completes the future with the session held by the surface state, which
                        // is what a caller waiting on this completer receives.
                        completer.set((CaptureSession) surfaceState.session);
                        return;
                    default:
                        throw new IllegalStateException("State " + surfaceState.state + " is not handled");
                    case 3:
                        // The surface is forwarded only when both an output config and a listener
                        // executor are present; this branch does not complete the completer.
                        if (surfaceState.outputConfig != null) {
                            Executor listenerExecutor = (Executor) surfaceState.listenerExecutor;
                            if (listenerExecutor != null) {
                                listenerExecutor.execute(new SurfaceTask(surfaceState, 25, surface));
                            }
                        }
                        Objects.toString(surface);
                        return;
                }
            case 12:
                PreviewView previewView = (PreviewView) ((PreviewHolder) this.target).view;
                // Passes the surface request straight to the preview view's own surface provider.
                previewView.getSurfaceProvider().onSurfaceRequested((SurfaceRequest) this.argument);
                return;
            case 13:
                PreviewPipeline previewPipeline = (PreviewPipeline) this.target;
                Object obj3 = this.argument;
                // Reference equality means the output and surface are cleared only when the
                // argument is the very output currently held, so a callback for an older output
                // leaves a newer one untouched.
                if (previewPipeline.output != null && previewPipeline.output == obj3) {
                    previewPipeline.output = null;
                    previewPipeline.surface = null;
                }
                // Any running session is cancelled and dropped whether or not the output matched
                // above.
                if (previewPipeline.session != null) {
                    previewPipeline.session.cancel();
                    previewPipeline.session = null;
                    return;
                }
                return;
            case 14:
                RunGuard runGuard = (RunGuard) this.target;
                Runnable runnable = (Runnable) this.argument;
                try {
                    // The guard is released in finally, so it is freed even when the wrapped
                    // runnable throws; the exception still propagates to the caller.
                    runnable.run();
                    return;
                } finally {
                    runGuard.release();
                }
            case 15:
                ((ResourcesCompat.FontCallback) this.target).onFontRetrieved((Typeface) this.argument);
                return;
            case 16:
                ListenerRegistry listenerRegistry = ((Camera2Session) this.target).registry;
                RegisteredListener registeredListener = (RegisteredListener) this.argument;
                ((HashSet) listenerRegistry.set).remove(registeredListener);
                ((ArrayMap) listenerRegistry.map).remove(registeredListener);
                return;
            case 17:
                Camera2Session camera2Session = (Camera2Session) this.target;
                CallbackToFutureAdapter.Completer listener2 = (CallbackToFutureAdapter.Completer) this.argument;
                // Captures the timestamp at the moment this task runs, builds a SessionTask with
                // it, and forwards that future's result or failure to the completer in the
                // argument.
                long currentNanos = camera2Session.currentNanos();
                SessionTask sessionTask = new SessionTask(camera2Session, currentNanos);
                Futures.propagate(CallbackToFutureAdapter.getFuture(sessionTask), listener2);
                return;
            case 18:
                CaptureHelper captureHelper = (CaptureHelper) this.target;
                Object obj4 = this.argument;
                // Matching listeners are gathered first and removed afterwards, because removing
                // from the set while iterating it would throw ConcurrentModificationException.
                HashSet hashSet = new HashSet();
                for (CaptureListener captureListener : (HashSet<CaptureListener>) captureHelper.pending) {
                    // Each pending listener decides for itself whether the capture result in the
                    // argument satisfies it.
                    if (captureListener.matches((TotalCaptureResult) obj4)) {
                        hashSet.add(captureListener);
                    }
                }
                if (!hashSet.isEmpty()) {
                    ((HashSet) captureHelper.pending).removeAll(hashSet);
                    return;
                }
                return;
            case 19:
                ((Surface) this.target).release();
                ((SurfaceTexture) this.argument).release();
                return;
            case 20:
                DateFilterListener dateFilterListener = (DateFilterListener) this.target;
                CallbackToFutureAdapter.Completer resultCallback = (CallbackToFutureAdapter.Completer) this.argument;
                // With no demo state the completer receives false; otherwise it receives whether
                // the preferences report the use case keyed by that state as attached.
                if (dateFilterListener.demoState == null) {
                    resultCallback.set(false);
                    return;
                } else {
                    resultCallback.set(dateFilterListener.preferences.isUseCaseAttached(DateFilterListener.keyOf(dateFilterListener.demoState)));
                    return;
                }
            case 21:
                String str = (String) this.argument;
                DateFilterListener dateFilterListener2 = (DateFilterListener) this.target;
                dateFilterListener2.toString();
                // Marks the named use case inactive in preferences and then flushes the listener
                // so the change takes effect.
                dateFilterListener2.preferences.setUseCaseInactive(str);
                dateFilterListener2.flush();
                return;
            case 22:
                ResultData resultData = (ResultData) this.argument;
                ((ResultHandler) this.target).handle(resultData);
                return;
            case 23:
                Camera2Session camera2Session2 = (Camera2Session) this.target;
                ((HashSet) camera2Session2.pendingHolder.set).remove((PendingRequest) this.argument);
                return;
            case 24:
                ((ImageFileSource) this.target).load((CallbackToFutureAdapter.Completer) this.argument);
                return;
            case 25:
                final CameraActivity cameraActivity = (CameraActivity) this.target;
                final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = (ListenableFuture<ProcessCameraProvider>) this.argument;
                try {
                    // Future.get() blocks until the provider is ready; any exception, including
                    // interruption or a failed future, shows a short toast and finishes the
                    // activity instead of binding use cases.
                    cameraActivity.cameraProvider = cameraProviderFuture.get();
                    cameraActivity.bindCameraUseCases();
                    return;
                } catch (Exception e2) {
                    Toast.makeText(cameraActivity, 2131755106, 0).show();
                    cameraActivity.finish();
                    return;
                }
            case 26:
                final FileBrowserActivity fileBrowserActivity = (FileBrowserActivity) this.target;
                final File file = (File) this.argument;
                // listFiles() returns null when the path is not a readable directory; that case
                // posts a FileBrowserTask with code 0 instead of a listing.
                File[] listFiles = file.listFiles();
                if (listFiles != null) {
                    final ArrayList arrayList = new ArrayList();
                    ArrayList arrayList2 = new ArrayList();
                    for (File file2 : listFiles) {
                        // Entries whose names start with a dot are skipped; the rest are split
                        // into directories and plain files.
                        if (!file2.getName().startsWith(".")) {
                            if (file2.isDirectory()) {
                                arrayList.add(file2);
                            } else {
                                arrayList2.add(file2);
                            }
                        }
                    }
                    final HashMap hashMap = new HashMap();
                    Iterator it = arrayList2.iterator();
                    while (it.hasNext()) {
                        File file3 = (File) it.next();
                        try {
                            // Tag presence is checked per file, and a check that throws is
                            // recorded as untagged so one bad file does not stop the scan.
                            hashMap.put(file3.getAbsolutePath(), fileBrowserActivity.atag.isTagged(file3.getAbsolutePath()));
                        } catch (Exception e3) {
                            hashMap.put(file3.getAbsolutePath(), false);
                        }
                    }
                    // The listing with tag flags is posted to the UI before any signature work, so
                    // it appears at once and verification badges arrive afterwards.
                    fileBrowserActivity.mainHandler.post(new ScanRunnable(fileBrowserActivity, file, arrayList, arrayList2, hashMap, 1));
                    FileScanListener fileScanListener = new FileScanListener(fileBrowserActivity);
                    for (Map.Entry entry : (Set<Map.Entry>) hashMap.entrySet()) {
                        if (Boolean.TRUE.equals(entry.getValue())) {
                            // Stop once the user has navigated to another directory
                            if (file != fileBrowserActivity.currentDir) {
                                return;
                            }
                            String str2 = (String) entry.getKey();
                            File file4 = new File(str2);
                            // Classification 1 means verified and 0 means not verified without
                            // further work; any other value runs a signature check, treats an
                            // exception as false, and stores the outcome for reuse.
                            int classify = fileScanListener.classify(file4);
                            boolean z = true;
                            if (classify == 1) {
                                z = true;
                            } else if (classify == 0) {
                                z = false;
                            } else {
                                try {
                                    z = ((ATag) fileBrowserActivity.atagHolder.delegate).verifyMySignature(str2);
                                } catch (Exception e4) {
                                    z = false;
                                }
                                fileScanListener.store(file4, z, null);
                            }
                            // Posts each tagged file's verification result to the UI with updater
                            // code 0, tied to the directory it was scanned from.
                            fileBrowserActivity.mainHandler.post(new UiUpdater(0, fileBrowserActivity, file, str2, z));
                        }
                    }
                    return;
                }
                fileBrowserActivity.mainHandler.post(new FileBrowserTask(fileBrowserActivity, 0));
                return;
            case 27:
                final MainActivity mainActivity = (MainActivity) this.target;
                final File file5 = (File) this.argument;
                // Tag presence decides whether the stored-status path is tried before falling back
                // to hash matching.
                final boolean isTagged = ((ATag) mainActivity.atagHolder.delegate).isTagged(file5.getAbsolutePath());
                FlashQuirkHelper flashQuirkHelper = null;
                if (isTagged) {
                    ATagStatus verify = mainActivity.atagHolder.verify(file5.getAbsolutePath());
                    // z2 is true only for DOUBLE_VERIFIED.
                    final boolean z2 = verify == ATagStatus.DOUBLE_VERIFIED;
                    // z3 is true only when the status is neither VERIFIED nor DOUBLE_VERIFIED and
                    // the own-signature check passes; short-circuiting means that check runs only
                    // in that situation.
                    boolean z3 = (verify == ATagStatus.DOUBLE_VERIFIED || verify == ATagStatus.VERIFIED || !((ATag) mainActivity.atagHolder.delegate).verifyMySignature(file5.getAbsolutePath())) ? false : true;
                    // If any of these holds, the result goes straight to the UI and hashing is
                    // skipped; a tagged file that fails all three continues to hash matching like
                    // an untagged file.
                    if (verify == ATagStatus.VERIFIED || verify == ATagStatus.DOUBLE_VERIFIED || z3) {
                        mainActivity.runOnUiThread(new FileUpdateTask(mainActivity, file5, z2, z3));
                        return;
                    }
                }
                try {
                    // Streams the whole file through SHA-256 in 8192-byte chunks; if reading
                    // fails, the stream is closed and any close error is attached as suppressed
                    // before rethrowing.
                    MessageDigest instance = MessageDigest.getInstance("SHA-256");
                    FileInputStream fileInputStream = new FileInputStream(file5);
                    try {
                        byte[] bArr = new byte[8192];
                        while (true) {
                            int read = fileInputStream.read(bArr);
                            if (read == -1) {
                                break;
                            }
                            instance.update(bArr, 0, read);
                        }
                    } catch (Throwable th2) {
                        try {
                            fileInputStream.close();
                        } catch (Throwable th3) {
                            th2.addSuppressed(th3);
                        }
                        throw th2;
                    }
                    fileInputStream.close();
                    byte[] digest = instance.digest();
                    // Images are matched by the digest plus three perceptual hashes, videos by the
                    // digest plus per-frame hashes and an audio fingerprint, and any other file
                    // type gets a negative result.
                    if (MainActivity.isImageFile(file5)) {
                        flashQuirkHelper = ApiUtils.verifyImageHashes(digest, PerceptualHash.hashFile(file5), PerceptualHash.hashFileScaled(file5), PerceptualHash.hashFileFixedSize(file5));
                    } else if (MainActivity.isVideoFile(file5)) {
                        ArrayList arrayList3 = FutureUtils.extractFrames(file5);
                        ArrayList arrayList4 = new ArrayList();
                        // The extracted frames are recycled whether or not hashing succeeds
                        try {
                            Iterator it2 = arrayList3.iterator();
                            while (it2.hasNext()) {
                                Bitmap bitmap = (Bitmap) it2.next();
                                // Each frame yields three hashes: the full bitmap, a scaled
                                // version and a 500-pixel centre crop.
                                byte[] computeHash = PerceptualHash.computeHash(bitmap);
                                byte[] hashBitmapScaled = PerceptualHash.hashBitmapScaled(bitmap);
                                Bitmap cropCenter = PerceptualHash.cropCenter(bitmap, 500);
                                byte[] computeHash2;
                                try {
                                    computeHash2 = PerceptualHash.computeHash(cropCenter);
                                } catch (Throwable th) {
                                    // The crop may be the same bitmap as the frame, so it is
                                    // recycled only when it is a distinct object; the frame itself
                                    // is recycled once in the finally block below.
                                    if (cropCenter != bitmap) {
                                        cropCenter.recycle();
                                    }
                                    throw th;
                                }
                                if (cropCenter != bitmap) {
                                    cropCenter.recycle();
                                }
                                arrayList4.add(new FrameHashes(computeHash, hashBitmapScaled, computeHash2));
                            }
                        } finally {
                            Iterator it3 = arrayList3.iterator();
                            while (it3.hasNext()) {
                                // Recycling errors are ignored so that every extracted frame still
                                // gets a recycle attempt.
                                try {
                                    ((Bitmap) it3.next()).recycle();
                                } catch (Exception e5) {
                                }
                            }
                        }
                        byte[] bArr2 = null;
                        try {
                            // Fingerprint failure leaves the value null, and verification then
                            // proceeds with the digest and frame hashes alone.
                            bArr2 = AudioFingerprinter.computeFingerprint(file5);
                        } catch (Exception e6) {
                        }
                        flashQuirkHelper = ApiUtils.verifyFrameHashes(digest, arrayList4, bArr2);
                    } else {
                        flashQuirkHelper = new FlashQuirkHelper(false);
                    }
                } catch (Exception e7) {
                    // Any exception during hashing or matching produces a negative
                    // FlashQuirkHelper instead of propagating.
                    e7.getMessage();
                    flashQuirkHelper = new FlashQuirkHelper(false);
                }
                // Posts the match outcome with updater code 2 to the UI thread, together with
                // whether the file carried a tag.
                mainActivity.runOnUiThread(new UiUpdater(2, mainActivity, file5, flashQuirkHelper, isTagged));
                return;
            case 28:
                final MainActivity mainActivity2 = (MainActivity) this.target;
                final VerifyResult tagInfo = (VerifyResult) this.argument;
                // The details dialog is built only when there is no error message, the proof is
                // valid and the tag is anchored; every other combination shows one of the status
                // messages at the end.
                if (tagInfo.errorMessage == null && tagInfo.proofValid && tagInfo.anchored) {
                    mainActivity2.showError(2131165396, 2131755328, 2131034890);
                    View inflate = mainActivity2.getLayoutInflater().inflate(2131427381, (ViewGroup) null);
                    ((ImageView) inflate.findViewById(2131230821)).setImageResource(2131165396);
                    TextView textView = (TextView) inflate.findViewById(2131230822);
                    textView.setText(2131755069);
                    textView.setTextColor(mainActivity2.getColor(2131034890));
                    TabLayout tabLayout = (TabLayout) inflate.findViewById(2131230823);
                    final ViewFlipper viewFlipper = (ViewFlipper) inflate.findViewById(2131230815);

                    // Two tabs on the flipper: the first one added is selected.
                    TabLayout.Tab firstTab = tabLayout.newTab();
                    // The overview tab is added first and so starts selected; the listener flips
                    // the view flipper when the user changes tabs.
                    tabLayout.addTab(firstTab.setText(R.string.proof_tab_overview));
                    TabLayout.Tab secondTab = tabLayout.newTab();
                    tabLayout.addTab(secondTab.setText(R.string.proof_tab_technical));
                    TabSelectionListener tabSelectionListener = new TabSelectionListener(1, viewFlipper);
                    tabLayout.addOnTabSelectedListener(tabSelectionListener);
                    TextView textView2 = (TextView) inflate.findViewById(2131230817);
                    String str3 = tagInfo.merkleRoot;
                    // Roots longer than 20 characters are abbreviated: a 64-character root becomes
                    // "0x" plus the first 10, "..." and the last 8, 23 characters in all; shorter
                    // roots are shown whole with the prefix.
                    if (str3 != null && str3.length() > 20) {
                        textView2.setText("0x" + str3.substring(0, 10) + "..." + str3.substring(str3.length() - 8));
                    } else {
                        textView2.setText(str3 != null ? "0x".concat(str3) : "N/A");
                    }
                    if (str3 != null) {
                        // The click listener is attached only when a root exists, so the "N/A"
                        // text is not clickable.
                        textView2.setOnClickListener(new LinkClickListener(mainActivity2, tagInfo, 0));
                    }
                    TextView textView3 = (TextView) inflate.findViewById(2131230812);
                    if (tagInfo.anchorTimestamp > 0) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm z", Locale.US);
                        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        // The anchor timestamp is in seconds and is multiplied by 1000 for Date;
                        // it is formatted in UTC with a US locale, and zero or negative values
                        // show "N/A".
                        textView3.setText(simpleDateFormat.format(new Date(tagInfo.anchorTimestamp * 1000)));
                    } else {
                        textView3.setText("N/A");
                    }
                    TextView textView4 = (TextView) inflate.findViewById(2131230824);
                    String str4 = tagInfo.txHash;
                    if (str4 != null && str4.length() > 16) {
                        // Hashes longer than 16 characters keep the first 10 and last 6 around
                        // "..."; a 66-character hash becomes 19 characters, and no "0x" prefix is
                        // added here.
                        textView4.setText(str4.substring(0, 10) + "..." + str4.substring(str4.length() - 6));
                    } else {
                        textView4.setText(str4 != null ? str4 : "N/A");
                    }
                    final String str5 = tagInfo.polygonUrl;
                    // A click handler needs only the hash, while the long-click handler also
                    // requires the URL.
                    if (str4 != null) {
                        textView4.setOnClickListener(new LinkClickListener(mainActivity2, tagInfo, 1));
                        if (str5 != null) {
                            textView4.setOnLongClickListener(new LongClickHandler(mainActivity2, 1, tagInfo));
                        }
                    }
                    ImageView imageView = (ImageView) inflate.findViewById(2131230820);
                    if (str5 != null) {
                        Bitmap bitmap2 = null;
                        try {
                            EnumMap enumMap = new EnumMap(EncodeHintType.class);
                            enumMap.put(EncodeHintType.MARGIN, 1);
                            // Encodes the URL as a 512 by 512 QR code with a one-module margin and
                            // paints each pixel opaque black or white; if encoding throws, the
                            // image view keeps its inflated state without a click listener.
                            BitMatrix encode = new QRCodeWriter().encode(str5, BarcodeFormat.QR_CODE, 512, 512, enumMap);
                            bitmap2 = Bitmap.createBitmap(512, 512, Bitmap.Config.RGB_565);
                            for (int i4 = 0; i4 < 512; i4++) {
                                for (int i5 = 0; i5 < 512; i5++) {
                                    bitmap2.setPixel(i4, i5, encode.get(i4, i5) ? -16777216 : -1);
                                }
                            }
                        } catch (Exception e8) {
                            bitmap2 = null;
                        }
                        if (bitmap2 != null) {
                            imageView.setImageBitmap(bitmap2);
                            imageView.setOnClickListener(new LinkClickListener(mainActivity2, tagInfo, 2));
                        }
                    } else {
                        // Without a URL the QR image is hidden with GONE, so it takes no space in
                        // the layout.
                        imageView.setVisibility(8);
                    }
                    TextView textView5 = (TextView) inflate.findViewById(2131230813);
                    String str6 = tagInfo.chainName;
                    // Shows the chain name with its id in parentheses, or "N/A" when no name is
                    // present.
                    textView5.setText(str6 != null ? str6 + " (" + tagInfo.chainId + ")" : "N/A");
                    TextView textView6 = (TextView) inflate.findViewById(2131230814);
                    if (tagInfo.contractAddress != null) {
                        textView6.setText(tagInfo.contractAddress);
                        textView6.setOnClickListener(new LinkClickListener(mainActivity2, tagInfo, 3));
                    } else {
                        textView6.setText("N/A");
                    }
                    TextView textView7 = (TextView) inflate.findViewById(2131230818);
                    if (str3 != null) {
                        textView7.setText("0x".concat(str3));
                        textView7.setOnClickListener(new LinkClickListener(mainActivity2, tagInfo, 4));
                    } else {
                        textView7.setText("N/A");
                    }
                    TextView textView8 = (TextView) inflate.findViewById(2131230816);
                    if (tagInfo.leafHash != null) {
                        textView8.setText("0x".concat(tagInfo.leafHash));
                        textView8.setOnClickListener(new LinkClickListener(mainActivity2, tagInfo, 5));
                    } else {
                        textView8.setText("N/A");
                    }
                    TextView textView9 = (TextView) inflate.findViewById(2131230819);
                    if (tagInfo.merkleProof != null) {
                        try {
                            // The proof is a JSON array of objects with "position" and "hash";
                            // "right" maps to R and anything else to L. Two strings are built:
                            // numbered steps for display and a compact form for the click
                            // listener.
                            JSONArray jSONArray = new JSONArray(tagInfo.merkleProof);
                            StringBuilder sb = new StringBuilder();
                            StringBuilder sb2 = new StringBuilder();
                            for (int i4 = 0; i4 < jSONArray.length(); i4++) {
                                JSONObject jSONObject = jSONArray.getJSONObject(i4);
                                String str7 = jSONObject.getString("position").equals("right") ? "R" : "L";
                                String string = jSONObject.getString("hash");
                                sb.append("Step ").append(i4 + 1).append(" (").append(str7).append("): 0x").append(string);
                                sb2.append(str7).append(":0x").append(string);
                                if (i4 < jSONArray.length() - 1) {
                                    sb.append("\n");
                                    sb2.append("\n");
                                }
                            }
                            // An empty array leaves both builders empty, so a single-leaf message
                            // is shown and no click listener is attached; malformed JSON shows
                            // "N/A".
                            if (sb.length() > 0) {
                                textView9.setText(sb.toString());
                                textView9.setOnClickListener(new MultiClickListener(mainActivity2, 6, sb2));
                            } else {
                                textView9.setText("Single leaf (no sibling proof needed)");
                            }
                        } catch (Exception e9) {
                            textView9.setText("N/A");
                        }
                    } else {
                        textView9.setText("N/A");
                    }
                    MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(mainActivity2);
                    alertDialogBuilder.setView(inflate);
                    alertDialogBuilder.setPositiveButton(2131755035, null);
                    alertDialogBuilder.show();
                    return;
                }
                // An error mentioning "not yet anchored" and the case with no error, not anchored,
                // share one set of resources; any other error, or an anchored proof that is not
                // valid, uses the other.
                if (tagInfo.errorMessage != null && tagInfo.errorMessage.contains("not yet anchored")) {
                    mainActivity2.showError(2131165395, 2131755337, 2131034891);
                } else if (tagInfo.errorMessage != null || tagInfo.anchored) {
                    mainActivity2.showError(2131165394, 2131755327, 2131034888);
                } else {
                    mainActivity2.showError(2131165395, 2131755337, 2131034891);
                }
                return;
            default:
                TaskArgs taskArgs = (TaskArgs) this.target;
                // The default branch initializes the tagging service from the tag parameters,
                // converts the returned code to a status, checks the database file in the app's
                // files directory, then posts ViewUpdateTask code 2 to the UI thread.
                MainActivity mainActivity3 = taskArgs.activity;
                TagParams tagParams = (TagParams) this.argument;
                float[] values = tagParams.secondaryValues;
                float scale = tagParams.options;
                Objects.toString(ATagStatus.fromCode(((ATag) mainActivity3.atagHolder.delegate).initializeService(tagParams.mode, tagParams.level, tagParams.flags, tagParams.primaryValues, values, scale)));
                File databasePath = new File(mainActivity3.getFilesDir(), "ATAG.db");
                databasePath.exists();
                databasePath.length();
                mainActivity3.runOnUiThread(new ViewUpdateTask(taskArgs, 2));
                return;
        }
    }
}
