/*
 * Releases a CameraSession when run; kind 1 skips a null session, while kind 0 and every other
 * kind call release directly.
 */
package app.capture;

import app.camera.analysis.CameraSession;

public final class ReleaseTask implements Runnable {

    public final int kind;

    public final CameraSession task;

    public ReleaseTask(CameraSession task, int kind) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public final void run() {
        switch (kind){
            case 0:
                task.release();
                break;
            case 1:
                if(task != null) task.release();
                break;
            default:
                task.release();
        }
    }
}
