/*
 * Lets tests show file URIs in image views by sending the native file-descriptor decoder to the
 * shadow's stream decoder, which Robolectric installs in place of ImageDecoder.
 */
package info.evromex.atag;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Robolectric's legacy ImageDecoder shadow has no entry for the file-descriptor decoder that SDK 35
 * uses for file URIs (it gained a length argument), so ImageView.setImageURI(file) fails there.
 * This reads the descriptor through the shadow's stream decoder instead.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class FileImageDecoderShadow extends ShadowImageDecoder {
    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
            ImageDecoder.Source src) {
        // The descriptor is read as a plain stream, so length and preferAnimation go unused; the
        // array is the scratch buffer that the stream decoder reads through.
        return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[8192], src);
    }
}
