/*
 * Caches lookups against one camera's CameraCharacteristics, which is held inside a
 * ThumbnailLoader and read back through its source field. getCharacteristic serves values from a
 * map guarded by the instance lock. getStreamConfigurationMap uses it to fetch the scaler stream
 * configuration map. It wraps that map, with an OutputSizesCorrector for this camera id, in a
 * ConfigMapWrapper that is built once and then reused.
 */
package app.camera;

import app.ui.ConfigMapWrapper;

import core.ThumbnailLoader;

import androidx.camera.camera2.internal.compat.workaround.OutputSizesCorrector;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;

import java.util.HashMap;

public final class CameraCharacteristicsCache {
    /**
     * Keyed by CameraCharacteristics.Key; read and written only inside synchronized (this) in
     * getCharacteristic.
     */
    public final HashMap cache = new HashMap();
    public final String cameraId;
    public final ThumbnailLoader characteristics;
    public ConfigMapWrapper streamConfigMap = null;
    public CameraCharacteristicsCache(CameraCharacteristics cameraCharacteristics, String cameraId) {
        this.characteristics = new ThumbnailLoader(27, cameraCharacteristics);
        this.cameraId = cameraId;
    }
    // Sensor orientation is always read fresh; other keys are cached once non-null.
    public final Object getCharacteristic(CameraCharacteristics.Key key) {
        if (key.equals(CameraCharacteristics.SENSOR_ORIENTATION)) {
            return ((CameraCharacteristics) this.characteristics.source).get(key);
        }
        synchronized (this) {
            Object obj = this.cache.get(key);
            if (obj != null) {
                return obj;
            }
            Object fetched = ((CameraCharacteristics) this.characteristics.source).get(key);
            // Null results are not stored, so a key the camera lacks is queried again on every
            // call.
            if (fetched != null) {
                this.cache.put(key, fetched);
            }
            return fetched;
        }
    }
    /**
     * A null map, and a NullPointerException or AssertionError from the lookup, all surface as
     * IllegalArgumentException, so callers handle one exception type.
     */
    public final ConfigMapWrapper getStreamConfigurationMap() {
        if (this.streamConfigMap == null) {
            StreamConfigurationMap streamConfigurationMap = null;
            try {
                streamConfigurationMap = (StreamConfigurationMap) getCharacteristic(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            } catch (NullPointerException | AssertionError e) {
                throw new IllegalArgumentException(e.getMessage());
            }
            if (streamConfigurationMap != null) {
                this.streamConfigMap = new ConfigMapWrapper(streamConfigurationMap, new OutputSizesCorrector(this.cameraId));
            } else {
                throw new IllegalArgumentException("StreamConfigurationMap is null!");
            }
        }
        return this.streamConfigMap;
    }
}
