/*
 * Two queries about the attached camera: its id, and a rotation that depends on the mirroring
 * flag.
 */
package cameraimpl;

/** The camera a use case of the copied ImageAnalysis is attached to. */
public interface CameraInfo {
    String getCameraId();

    /** Rotation of the camera output relative to the target rotation, in degrees. */
    int getRelativeRotation(boolean mirroring);
}
