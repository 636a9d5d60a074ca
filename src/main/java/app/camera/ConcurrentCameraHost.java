package app.camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

import java.util.Set;

public final class ConcurrentCameraHost extends CameraHost {
    @Override
    public final Set getConcurrentCameraIds() throws CameraAccessFailure {
        try {
            return ((CameraManager) this.service).getConcurrentCameraIds();
        } catch (CameraAccessException e) {
            throw new CameraAccessFailure(e);
        }
    }
    public ConcurrentCameraHost(Context context, ApiUtils apiUtils) {
        super(context, apiUtils);
    }
}
