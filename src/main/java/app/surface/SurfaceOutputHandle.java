package app.surface;

/** The copied camera code's surface output (camera-core's SurfaceOutputImpl, package-private). */
public abstract class SurfaceOutputHandle {
    public abstract void close();
}
