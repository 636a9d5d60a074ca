/*
 * Abstract holder of two mutable camera-state fields, with a static key builder and an abstract
 * flush for subclasses.
 */
package camera2;

import androidx.camera.core.impl.UseCaseAttachState;

/**
 * The camera state of ActionRunnable kinds 20 and 21: the repeating session ({@code demoState})
 * and the use-case attach state.
 */
public abstract class DateFilterListener {
    public Object demoState;
    public UseCaseAttachState preferences;

    /**
     * The key depends only on hashCode, so a session whose hashCode is 7 gives MeteringRepeating7.
     */
    public static String keyOf(Object session) {
        return "MeteringRepeating" + session.hashCode();
    }

    public abstract void flush();
}
