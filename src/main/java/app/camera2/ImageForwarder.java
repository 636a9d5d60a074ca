/*
 * Holds the consumer images are passed to; it stays null until set.
 */
package app.camera2;

import androidx.camera.core.ImageProxy;
import androidx.core.util.Consumer;

/** Hands each latest image to target (CameraCallbacks 22). */
public final class ImageForwarder {
    public Consumer<ImageProxy> target;
}
