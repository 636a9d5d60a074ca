/*
 * Wraps a CameraDevice with its CameraQuirkUtils, passing both to CameraHolderBase unchanged.
 */
package app.camera;

import holder.CameraHolderBase;

import android.hardware.camera2.CameraDevice;

public final class CameraDeviceHolder extends CameraHolderBase {
    public CameraDeviceHolder(CameraDevice cameraDevice, CameraQuirkUtils cameraQuirkUtils) {
        super(cameraDevice, cameraQuirkUtils);
    }
}
