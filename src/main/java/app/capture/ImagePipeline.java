/*
 * An abstract capture node that holds the request in progress and a map of entries. Subclasses
 * decide how an image is delivered and how a request is failed.
 */
package app.capture;

import java.util.HashMap;

/** The copied camera code's capture node (camera-core's CaptureNode, package-private). */
public abstract class ImagePipeline {
    public Object currentRequest;
    public HashMap entries;

    /** Hands a captured image on (CameraCallbacks 0). */
    public abstract void deliver(androidx.camera.core.ImageProxy image);

    /** Fails the current request (CameraCallbacks 0). */
    public abstract void fail(CaptureError error);
}
