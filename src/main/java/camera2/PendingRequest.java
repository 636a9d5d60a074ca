package camera2;

/** A pending request removed by ActionRunnable kind 23. */
public interface PendingRequest {
}
