/*
 * CameraHost variant that reports which sets of camera ids can stream at the same time. It asks
 * the system CameraManager and converts its access error to CameraAccessExceptionCompat, the same
 * type the repository throws.
 */
package app.camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

import java.util.Set;

import androidx.camera.camera2.internal.compat.CameraAccessExceptionCompat;

public final class ConcurrentCameraHost extends CameraHost {
    @Override
    public final Set getConcurrentCameraIds() throws CameraAccessExceptionCompat {
        try {
            return ((CameraManager) this.service).getConcurrentCameraIds();
        } catch (CameraAccessException e) {
            throw CameraAccessExceptionCompat.toCameraAccessExceptionCompat(e);
        }
    }
    public ConcurrentCameraHost(Context context, ApiUtils apiUtils) {
        super(context, apiUtils);
    }
}
