/*
 * Mutable holder of one AudioCapture, null until assigned.
 */
package app.recorder;

import app.audio.AudioCapture;

/** Holds the audio source of the copied video code (DeferredTask 23). */
public final class AudioHolder {
    public AudioCapture audio;
}
