/*
 * Holds the camera system object a holder wraps: the context's camera service for a host, or the
 * open CameraDevice itself for a device holder. The concurrent-camera query always reports none.
 */
package holder;

import android.content.Context;
import android.hardware.camera2.CameraDevice;

import androidx.camera.camera2.internal.compat.CameraAccessExceptionCompat;

import java.util.Collections;
import java.util.Set;

/**
 * The camera service behind CameraHost (the CameraManager) or CameraDeviceHolder (the device).
 * CameraX's own base classes for these are package-private.
 */
public class CameraHolderBase {
    /**
     * Either the object getSystemService returned or the CameraDevice passed in, so callers must
     * cast it to whichever one their constructor stored.
     */
    public final Object service;

    public CameraHolderBase(Context context, Object params) {
        this.service = context.getSystemService(Context.CAMERA_SERVICE);
    }

    public CameraHolderBase(CameraDevice cameraDevice, Object params) {
        this.service = cameraDevice;
    }

    /** Without API 30 support there are no concurrent cameras. */
    public Set getConcurrentCameraIds() throws CameraAccessExceptionCompat {
        return Collections.emptySet();
    }
}
