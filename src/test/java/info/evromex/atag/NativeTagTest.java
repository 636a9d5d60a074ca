/*
 * Drives tagging through OptionsHolder(25), whose delegate is an ATag, against a real file in the
 * app's files folder. Before each test the engine is initialised with four accelerometer readings
 * and must create ATAG.db. A 4096-byte patterned file is then written, so tests can compare bytes
 * after the tags are removed. flipByte toggles one bit in place and undoes itself when called
 * twice, so a test can alter the content and then restore it. Every call is judged by the
 * ATagStatus it returns.
 */
package info.evromex.atag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixrovio.atag.ATag;

import info.evromex.atag.data.model.ATagStatus;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import t2.OptionsHolder;

/** The native stand-in through the app's own ATagService (OptionsHolder kind 25 over ATag). */
@RunWith(RobolectricTestRunner.class)
public class NativeTagTest {
    /**
     * Times are in seconds and 5 ms apart, which matches the rate of 200 passed with them. All
     * four arrays have the length 4 that is passed as the count.
     */
    private static final float[] T = {0f, 0.005f, 0.010f, 0.015f};
    private static final float[] X = {0.12f, 0.10f, 0.15f, 0.11f};
    private static final float[] Y = {9.79f, 9.81f, 9.80f, 9.82f};
    private static final float[] Z = {0.31f, 0.29f, 0.33f, 0.30f};

    private OptionsHolder service;
    private File file;
    private byte[] original;

    @Before
    public void initialisedEngine() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        service = new OptionsHolder(25);
        // The cast fails unless this OptionsHolder's delegate is an ATag.
        ATag atag = (ATag) service.delegate;
        atag.initialize(context);
        // initializeService returns an int code, which fromCode maps to a status.
        assertEquals(ATagStatus.SUCCESS, ATagStatus.fromCode(atag.initializeService(4, T, X, Y, Z, 200f)));
        assertTrue(new File(context.getFilesDir(), "ATAG.db").exists());

        file = new File(context.getFilesDir(), "photo.jpg");
        original = new byte[4096];
        // The pattern is i*31+7 cut down to a byte. For example, i=0 gives 7 and i=9 gives 286,
        // which becomes 30, so the content varies from byte to byte.
        for (int i = 0; i < original.length; i++) {
            original[i] = (byte) (i * 31 + 7);
        }
        Files.write(file.toPath(), original);
    }

    /**
     * Reads the byte, moves back to it, and writes it with the low bit flipped.
     */
    private void flipByte(int index) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.seek(index);
            int b = raf.read();
            raf.seek(index);
            raf.write(b ^ 1);
        }
    }

    @Test
    public void tagVerifyAlteredContentAndRemoveTags() throws Exception {
        String path = file.getAbsolutePath();
        // An untagged file verifies as NOT_EXIST rather than NOT_VALID.
        assertEquals(ATagStatus.NOT_EXIST, service.verify(path));

        assertEquals(ATagStatus.SUCCESS, service.fileProcess(path, 4, T, X, Y, Z, 200f));
        assertTrue(service.isTagged(path));
        assertEquals(ATagStatus.VERIFIED, service.verify(path));

        // Flipping byte 100 makes verification fail, and flipping it back makes it pass again. So
        // verification depends on the bytes themselves, not on a stored flag.
        flipByte(100);
        assertEquals(ATagStatus.NOT_VALID, service.verify(path));
        flipByte(100);
        assertEquals(ATagStatus.VERIFIED, service.verify(path));

        // Removing all tags must restore the original 4096 bytes exactly.
        assertEquals(ATagStatus.SUCCESS, service.removeAllTags(path));
        assertFalse(service.isTagged(path));
        assertArrayEquals(original, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aFileTaggedTwiceVerifiesDoubleAndAnAlteredTagDoesNot() throws Exception {
        String path = file.getAbsolutePath();
        assertEquals(ATagStatus.SUCCESS, service.fileProcess(path, 4, T, X, Y, Z, 200f));
        assertEquals(ATagStatus.SUCCESS, service.fileProcess(path, 4, T, X, Y, Z, 200f));
        // Tagging twice gives DOUBLE_VERIFIED rather than VERIFIED.
        assertEquals(ATagStatus.DOUBLE_VERIFIED, service.verify(path));

        // The byte 20 from the end of the tagged file. Changing it also makes verification fail.
        flipByte((int) file.length() - 20);
        assertEquals(ATagStatus.NOT_VALID, service.verify(path));
    }

    @Test
    public void aKeyKeptByTheKeystoreIsNotReplacedWhenTheKeystoreProbeFails() throws Exception {
        // A device whose key is wrapped by the keystore (ATAG.bin); on this load the probe fails,
        // as Robolectric has no AndroidKeyStore.
        Context context = RuntimeEnvironment.getApplication();
        // The asserts on delete confirm that setup created atag_meta.db and core/cfg. Removing
        // both leaves only the 60-byte ATAG.bin for the new ATag to find.
        File meta = context.getDatabasePath("atag_meta.db");
        assertTrue(meta.delete());
        assertTrue(new File(context.getDir("core", Context.MODE_PRIVATE), "cfg").delete());
        Files.write(new File(context.getFilesDir(), "ATAG.bin").toPath(), new byte[60]);

        ATag atag = new ATag();
        atag.initialize(context);
        // No new meta database may be created, and fileProcess returns -1 instead of working with
        // a fresh key.
        assertFalse(meta.exists());
        assertEquals(-1, atag.fileProcess(file.getAbsolutePath(), 4, T, X, Y, Z, 200f));
    }
}
