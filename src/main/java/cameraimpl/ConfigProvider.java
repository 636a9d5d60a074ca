/*
 * A single lookup of a default config by capture type and capture mode.
 */
package cameraimpl;

/** Supplies the camera's default config for a capture type (CameraX's UseCaseConfigFactory). */
public interface ConfigProvider {
    OptionsMerger getConfig(Object captureType, int captureMode);
}
