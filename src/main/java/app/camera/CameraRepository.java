/*
 * Hands out one CameraCharacteristicsCache per camera id. The cache is created on first request
 * from the CameraManager held by the CameraHost and reused afterwards.
 */
package app.camera;

import holder.CameraHolderBase;

import androidx.camera.camera2.internal.compat.CameraAccessExceptionCompat;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.ArrayMap;

public final class CameraRepository {
    public final ArrayMap cameraCache = new ArrayMap(4);
    public final CameraHost cameraHost;
    public CameraRepository(CameraHost cameraHost) {
        this.cameraHost = cameraHost;
    }
    /**
     * The lookup and the insert run under the map's lock, so concurrent first requests for one id
     * create a single cache. A CameraAccessException is converted to CameraAccessExceptionCompat,
     * and an AssertionError becomes one with CAMERA_CHARACTERISTICS_CREATION_ERROR. Neither case
     * stores an entry, so a later call retries.
     */
    public final CameraCharacteristicsCache getCamera(String cameraId) throws CameraAccessExceptionCompat {
        CameraCharacteristicsCache cameraCharacteristicsCache;
        synchronized (this.cameraCache) {
            cameraCharacteristicsCache = (CameraCharacteristicsCache) this.cameraCache.get(cameraId);
            if (cameraCharacteristicsCache == null) {
                try {
                    CameraHolderBase host = this.cameraHost;
                    CameraCharacteristics cameraCharacteristics;
                    try {
                        cameraCharacteristics = ((CameraManager) host.service).getCameraCharacteristics(cameraId);
                    } catch (CameraAccessException e) {
                        throw CameraAccessExceptionCompat.toCameraAccessExceptionCompat(e);
                    }
                    cameraCharacteristicsCache = new CameraCharacteristicsCache(cameraCharacteristics, cameraId);
                    this.cameraCache.put(cameraId, cameraCharacteristicsCache);
                } catch (AssertionError e) {
                    throw new CameraAccessExceptionCompat(CameraAccessExceptionCompat.CAMERA_CHARACTERISTICS_CREATION_ERROR, e.getMessage(), e);
                }
            }
        }
        return cameraCharacteristicsCache;
    }
}
