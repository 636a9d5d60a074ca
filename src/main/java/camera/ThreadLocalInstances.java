/*
 * Gives each thread its own lazily created object of the type chosen by kind: a date format, an
 * executor bound to the thread's Looper, a Random, an AES Cipher from Tink's EngineFactory, or a
 * SecureRandom. ThreadLocal calls initialValue once per thread on the first get, so each thread
 * gets its own SimpleDateFormat or Cipher, neither of which is safe to share between threads.
 */
package camera;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.camera.core.impl.utils.executor.CameraXExecutors;

import com.google.crypto.tink.subtle.EngineFactory;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;

/**
 * Per-thread instances; {@code kind} selects which object each thread gets.
 */
public final class ThreadLocalInstances<T>
extends ThreadLocal<T>
{
	public final int kind;

	public ThreadLocalInstances(int inst) {
		kind = inst;
	}

	@SuppressWarnings("unchecked")
	@Override @Nullable
	public T initialValue() {
		switch (kind) {
			case 0: return (T) new SimpleDateFormat("yyyy:MM:dd",  Locale.US);
			case 1: return (T) new SimpleDateFormat("HH:mm:ss",    Locale.US);
			case 2: return (T) new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
			// A thread with no Looper gets null. ThreadLocal stores that null like any other
			// value, so a Looper prepared later is not picked up unless the value is removed
			// first.
			case 3: if (Looper.myLooper() == Looper.getMainLooper())
						return (T) CameraXExecutors.mainThreadExecutor();
					else if (Looper.myLooper() != null)
						return (T) CameraXExecutors.newHandlerExecutor(new Handler(Looper.myLooper()));
					else
						return null;
			case 4: return (T) new Random();
			// If the algorithm is unavailable, get() throws an unchecked IllegalStateException
			// that wraps the GeneralSecurityException.
			case 5: try { return (T) EngineFactory.CIPHER.getInstance("AES/GCM-SIV/NoPadding"); }
					catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
			case 6: try { return (T) EngineFactory.CIPHER.getInstance("AES/CTR/NoPadding"); }
					catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
			case 7: try { return (T) EngineFactory.CIPHER.getInstance("AES/ECB/NOPADDING"); }
					catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
			case 8: try { return (T) EngineFactory.CIPHER.getInstance("AES/CTR/NOPADDING"); }
					catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
			case 9: try { return (T) EngineFactory.CIPHER.getInstance("AES/GCM/NoPadding"); }
					catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
			default: // Draw one value so the generator is seeded before it is handed out
					 var random = new SecureRandom();
					 random.nextLong();
					 return (T) random;
		}
	}
}
