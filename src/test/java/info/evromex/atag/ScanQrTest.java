/*
 * Opens the scanner without camera permission, so no camera runs and frames are supplied by hand.
 * analyze() builds an OptionsHolder(16, activity) analyzer, runs it on the activity's executor,
 * waits for it, then idles the main looper so UI work posted by the analyzer has run. Frames are
 * luminance buffers into which ZXing's QRCodeWriter draws a code, with a row stride wider than the
 * image. The activity's scanning flag must become true only once a matching link is found, and
 * every frame must be closed whatever the outcome.
 */
package info.evromex.atag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.Image;
import android.net.Uri;
import android.os.Looper;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import t2.OptionsHolder;

/**
 * The QR scanner screen: frames go to the analyzer that ImportTask kind 2 gives the camera
 * (OptionsHolder kind 16 on the activity's executor); a share link opens and ends the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanQrTest {
    /**
     * Only this exact text opens. A later test shows that the same path with its letters in upper
     * case is ignored.
     */
    private static final String SHARE_LINK = "https://registry.example/v/0123456789ab";

    private ScanQrActivity activity;

    /** Camera permission not granted: request 202 stays pending and the screen stays open. */
    @Before
    public void openScanner() {
        activity = Robolectric.buildActivity(ScanQrActivity.class).setup().get();
        assertEquals(202, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(activity.isFinishing());
        shadowOf(activity).clearNextStartedActivities(); // the permission dialog's own intent
    }

    @Test
    public void shareLinkFrameOpensTheLinkAndEndsTheScreen() throws Exception {
        Frame frame = Frame.withQr(SHARE_LINK);
        analyze(frame);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(SHARE_LINK), opened.getData());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(activity.isFinishing());
        // scanning is now true, which is what makes later frames be closed without being decoded.
        assertTrue(activity.scanning.get());
        assertTrue(frame.closed);

        // Once a link was found, later frames are only closed.
        Frame later = Frame.withQr(SHARE_LINK);
        analyze(later);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(later.closed);
    }

    @Test
    public void frameWithOtherTextOrNoCodeOrNoImageStartsNothing() throws Exception {
        // The cases are: another address, the share link with its letters in upper case, a frame
        // with no code, and a frame whose backing image is null.
        Frame[] frames = {
                Frame.withQr("https://example.org/page"),
                Frame.withQr("https://registry.example/v/0123456789AB"),
                Frame.blank(),
                Frame.withQr(SHARE_LINK).withoutImage(),
        };
        for (Frame frame : frames) {
            analyze(frame);
            assertTrue(frame.closed);
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        // None of these frames may set the scanning flag.
        assertFalse(activity.scanning.get());
    }

    @Test
    public void refusedCameraPermissionShowsTheToastAndEndsTheScreen() {
        // A denial for request 202 shows the camera-error toast and finishes the screen.
        activity.onRequestPermissionsResult(202, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.toast_error_camera), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelButtonEndsTheScreen() {
        activity.findViewById(R.id.btn_cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    /** Runs the activity's analyzer on the activity's executor, as the camera does, then the UI. */
    private void analyze(ImageProxy frame) throws Exception {
        // A fresh analyzer is built over the same activity on each call. get() blocks until the
        // analyzer returns and rethrows anything it threw, so a failure inside analyze fails the
        // test.
        OptionsHolder analyzer = new OptionsHolder(16, activity);
        activity.executor.submit(() -> analyzer.analyze(frame)).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A 640×480 luminance frame (0 dark, 255 light) with row stride 704 and an unpadded last row,
     * as camera buffers come.
     */
    private static final class Frame implements ImageProxy {
        static final int W = 640;
        static final int H = 480;
        static final int STRIDE = 704;

        /**
         * The length is 479 × 704 + 640 = 337,856 bytes, which is 64 bytes short of 480 × 704. A
         * reader that expects a full stride on the last row would run past the end.
         */
        final byte[] y = new byte[(H - 1) * STRIDE + W];
        /**
         * Non-null by default. withoutImage clears it to test the no-image path.
         */
        Image image = new BackingImage();
        /**
         * Set only by close(), so tests can check that the analyzer released the frame.
         */
        boolean closed;

        static Frame blank() {
            Frame frame = new Frame();
            // 255 is light, so a blank frame holds no code at all.
            Arrays.fill(frame.y, (byte) 255);
            return frame;
        }

        static Frame withQr(String text) throws Exception {
            Frame frame = blank();
            // With these sizes, left = (640 − 400) / 2 = 120 and top = (480 − 400) / 2 = 40, which
            // centres the code.
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
            int left = (W - qr.getWidth()) / 2;
            int top = (H - qr.getHeight()) / 2;
            for (int row = 0; row < qr.getHeight(); row++) {
                for (int col = 0; col < qr.getWidth(); col++) {
                    if (qr.get(col, row)) {
                        // Rows are stepped by STRIDE, not W, so the 64 padding bytes at the end of
                        // each row stay 255.
                        frame.y[(top + row) * STRIDE + left + col] = 0;
                    }
                }
            }
            return frame;
        }

        Frame withoutImage() {
            image = null;
            return this;
        }

        @Override public Image getImage() { return image; }
        @Override public int getWidth() { return W; }
        @Override public int getHeight() { return H; }
        @Override public int getFormat() { return android.graphics.ImageFormat.YUV_420_888; }
        @Override public void close() { closed = true; }
        /**
         * The crop is always the whole frame, and setCropRect is ignored.
         */
        @Override public Rect getCropRect() { return new Rect(0, 0, W, H); }
        @Override public void setCropRect(Rect rect) { }
        @Override public ImageInfo getImageInfo() { return null; }

        @Override
        public PlaneProxy[] getPlanes() {
            // Wraps the same array each call, so every call starts with the buffer at position 0.
            ByteBuffer buffer = ByteBuffer.wrap(y);
            return new PlaneProxy[]{new PlaneProxy() {
                @Override public int getRowStride() { return STRIDE; }
                // One byte per pixel, so pixel x of row r sits at r × STRIDE + x.
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            }};
        }
    }

    /** Stands for the camera's image behind a frame; the analyzer only asks whether it exists. */
    private static final class BackingImage extends Image {
        /**
         * Reports the frame's size and format. No planes are given, since frame data comes from
         * the ImageProxy planes instead.
         */
        @Override public int getFormat() { return android.graphics.ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return Frame.W; }
        @Override public int getHeight() { return Frame.H; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return new Plane[0]; }
        @Override public void close() { }
    }
}
