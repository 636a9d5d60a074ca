/*
 * Capture callback that does nothing for any kind: each event switch has only an empty default
 * branch, and the private log helpers have empty bodies, so it can fill any place that requires a
 * CaptureCallbackBase without reacting to events.
 */
package app.capture;

import app.camera.impl.CaptureCallbackBase;
import app.camera.impl.CaptureResultHolder;
import app.info.ResultInfo;

public final class NoOpCaptureCallback extends CaptureCallbackBase {

    /**
     * Stored but changes no behaviour.
     */
    public final int kind;

    public NoOpCaptureCallback(int kind) {
        this.kind = kind;
    }

    private void logStart(int i) {
    }

    private void logResult(int i, CaptureResultHolder result) {
    }

    private void logProgress(int i, ResultInfo result) {
    }

    @Override
    public void onCaptureStarted(int i) {
        switch (kind){
            default:
                break;
        }
    }

    @Override
    public void onCaptureProgressed(int i, ResultInfo cameraCaptureResult) {
        switch (kind){
            default:
                break;
        }
    }

    @Override
    public void onCaptureCompleted(int i, CaptureResultHolder result) {
        switch (kind){
            default:
                break;
        }
    }
}
