/*
 * Forwards or records capture events according to kind. Kind 1 fans each completed result out to
 * every callback of every active use case, wrapped with that use case's tag bundle. Kind 2 caches
 * the result by key in a holder and tries matching under the holder's lock. Kind 0 reacts only to
 * failures, posting a DeferredTask to the main executor that marks the owning pipeline's current
 * request failed. Other kinds ignore events.
 */
package app.capture;

import app.camera.impl.CaptureCallbackBase;
import app.camera.impl.CaptureResultHolder;
import app.camera.impl.SessionSettings;

import java.util.HashSet;
import java.util.List;

import app.camera.analysis.AtagUtils;
import app.camera.analysis.CameraFragmentHolder;
import app.camera.analysis.CameraUseCase;

import app.results.CachedResult;
import app.session.ActiveUseCases;
import app.session.TaggedResult;

public final class CaptureListener extends CaptureCallbackBase {

    public final int kind;

    public final Object owner;

    public CaptureListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onCaptureCompleted(int requestId, CaptureResultHolder result) {
        switch (kind){
            case 1:
                // A new TaggedResult is built for each callback, carrying its own use case's tag
                // bundle around the same underlying result.
                for (CameraUseCase currentPipeline : (HashSet<CameraUseCase>) ((ActiveUseCases) owner).useCases) {
                    SessionSettings currentExecutor = currentPipeline.sessionSettings;
                    for (CaptureCallbackBase listener : (List<CaptureCallbackBase>) currentExecutor.captureConfig.callbacks) {
                        listener.onCaptureCompleted(requestId, new TaggedResult(result,
                                currentExecutor.captureConfig.tagBundle, -1L));
                    }
                }
                break;
            case 2:
                CameraFragmentHolder camera = (CameraFragmentHolder) owner;

                synchronized (camera.lock) {
                    // Results that arrive after close are dropped; storing and matching happen
                    // under one lock hold.
                    if (!camera.closed) {
                        camera.pendingResults.put(result.getKey(), new CachedResult(result));
                        camera.matchResults();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCaptureFailed(int i) {
        switch (kind){
            case 0:
                // DeferredTask kind 0 checks that it runs on the main thread, so the failure has
                // to be posted there rather than handled on the callback thread.
                AtagUtils.getMainExecutor().execute(new DeferredTask(0, this));
                break;
        }
    }
}
