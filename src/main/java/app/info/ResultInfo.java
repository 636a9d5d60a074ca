package app.info;

/** A partial capture result, as passed to onCaptureProgressed. */
public interface ResultInfo {
}
