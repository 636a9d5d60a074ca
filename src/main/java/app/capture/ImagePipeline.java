package app.capture;

import java.util.HashMap;

/** The copied camera code's capture node (camera-core's CaptureNode, package-private). */
public final class ImagePipeline {
    public Object currentRequest;
    public HashMap entries;
}
