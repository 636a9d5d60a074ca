/*
 * Keeps the next-frame completer in an AtomicReference, so setting and taking it are single atomic
 * steps across threads. It starts empty.
 */
package app.view;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import java.util.concurrent.atomic.AtomicReference;

/** The copied preview's texture-view implementation (camera-view's TextureViewImplementation, package-private). */
public final class TextureViewHolder {
    public final AtomicReference<CallbackToFutureAdapter.Completer> nextFrameCompleter = new AtomicReference<>();
}
