/*
 * A session config holding one capture config, whose callbacks list and tag bundle are untyped and
 * set by callers.
 */
package app.camera.impl;

import java.util.List;

/** The session config of an active use case: its repeating capture callbacks and tag bundle. */
public final class SessionSettings {
    public Capture captureConfig;

    public static final class Capture {
        public List callbacks;
        public Object tagBundle;
    }
}
