/*
 * Static pass-through to CameraX's Threads.checkMainThread, which throws when called off the main
 * thread.
 */
package executors;

import androidx.camera.core.impl.utils.Threads;

/** The main-thread check of the copied ImageAnalysis. */
public final class MainExecutorHolder {
    public static void checkMainThread() {
        Threads.checkMainThread();
    }
}
