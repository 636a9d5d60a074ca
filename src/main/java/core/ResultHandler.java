/*
 * Single-callback consumer; handle receives one ResultData per call.
 */
package core;

/** Receives a ResultData (ActionRunnable kind 22). */
public interface ResultHandler {
    void handle(ResultData data);
}
