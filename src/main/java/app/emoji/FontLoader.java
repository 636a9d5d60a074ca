/*
 * Declares the shared state of one emoji font load (a lock object, the EmojiCompat loader callback
 * and a Context) and two steps that subclasses supply: fetchFont, which may throw any Exception,
 * and cleanUp.
 */
package app.emoji;

import android.content.Context;

import androidx.core.provider.FontsContractCompat;
import androidx.emoji2.text.EmojiCompat;

/**
 * The copied emoji2 font metadata loader (FontRequestEmojiCompatConfig's FontRequestMetadataLoader,
 * package-private in the served library), with the members DeferredTask 8 uses.
 */
public abstract class FontLoader {
    public final Object lock = new Object();
    public EmojiCompat.MetadataRepoLoaderCallback callback;
    public Context context;

    public abstract FontsContractCompat.FontInfo fetchFont() throws Exception;

    public abstract void cleanUp();
}
