package core;

/** The value handed to a ResultHandler (ActionRunnable kind 22). */
public class ResultData {
}
