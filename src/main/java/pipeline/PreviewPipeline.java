/*
 * Holds the preview output, its surface and the session to cancel as public mutable fields for the
 * code that clears them.
 */
package pipeline;

/** The texture-view preview state that ActionRunnable kind 13 clears (CameraX keeps it package-private). */
public final class PreviewPipeline {
    public Object output;
    public Object surface;
    public Session session;

    /** Told when the preview surface is no longer in use. */
    public interface Session {
        void cancel();
    }
}
