/*
 * Runnable that reruns resolution setup for an ImageAnalysisUseCase target.
 */
package cameraimpl;

import app.camera.analysis.ImageAnalysisUseCase;

/** Kind 3: on a session error, rebuilds the ImageAnalysisUseCase pipeline from its attached output. */
public final class Canceller implements Runnable {
    public final int kind;
    public final Object target;

    public Canceller(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        // The target must be an ImageAnalysisUseCase, or the cast throws.
        ImageAnalysisUseCase useCase = (ImageAnalysisUseCase) target;
        // Does nothing when the use case has no camera or no stored stream values, so an error
        // that arrives after detach is ignored.
        if (useCase.getCamera() != null && useCase.attachedValues != null) {
            useCase.updateSuggestedResolution(useCase.attachedValues, null);
        }
    }
}
