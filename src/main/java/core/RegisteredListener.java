package core;

/** A capture result listener registered in a ListenerRegistry (ActionRunnable kind 16). */
public interface RegisteredListener {
}
