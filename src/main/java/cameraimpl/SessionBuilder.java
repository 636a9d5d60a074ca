/*
 * Collects a session for the analysis use case: a CameraX SessionConfig.Builder, a separate option
 * bundle for repeating capture, and an optional error listener. Surfaces go straight to the
 * builder, while implementation options gather in captureConfig and reach the builder only in
 * build, together with the frame rate and the listener.
 */
package cameraimpl;

import android.util.Range;
import android.util.Size;

import androidx.camera.core.DynamicRange;
import androidx.camera.core.impl.SessionConfig;

import captureoptions.CaptureOptions;

/** Builds the session of the copied ImageAnalysis into a CameraX SessionConfig. */
public final class SessionBuilder {
    public final SessionConfig.Builder builder;
    public final SessionOptions captureConfig = new SessionOptions();
    public Cancelable errorListener;

    public SessionBuilder(SessionConfig.Builder builder) {
        this.builder = builder;
    }

    public static SessionBuilder createFrom(CameraConfig config, Size resolution) {
        SessionConfig.Builder builder = new SessionConfig.Builder();
        builder.setTemplateType(1);
        return new SessionBuilder(builder);
    }

    public void addImplementationOptions(CaptureOptions implementationOptions) {
        captureConfig.addImplementationOptions(implementationOptions);
    }

    public void addSurface(ProcessingSurface surface, DynamicRange dynamicRange, int surfaceGroupId) {
        // The null leaves the physical camera id unset; the group id comes from the caller.
        builder.addSurface(surface.surface, dynamicRange, null, surfaceGroupId);
    }

    public SessionConfig build() {
        // The frame rate is read back from the collected options; when none was given, the builder
        // keeps its own default range.
        Object frameRate = captureConfig.options.bundle.retrieveOption(CaptureStreamConfig.FRAME_RATE_RANGE.option, null);
        if (frameRate != null) {
            builder.setExpectedFrameRateRange((Range<Integer>) frameRate);
        }
        builder.addImplementationOptions(captureConfig.options.bundle);
        // Copied into a final local so the lambda uses the listener set at build time, even if
        // errorListener changes later; the sessionConfig and error arguments are dropped.
        final Cancelable listener = errorListener;
        if (listener != null) {
            builder.setErrorListener((sessionConfig, error) -> listener.onError());
        }
        return builder.build();
    }
}
