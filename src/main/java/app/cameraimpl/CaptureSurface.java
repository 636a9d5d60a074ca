package app.cameraimpl;

/** A surface of a CaptureStreamConfig. */
public interface CaptureSurface {
}
