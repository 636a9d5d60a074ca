/*
 * Static helpers grouped in one class: a blocking, multithreaded directory walk that counts files
 * and hands already-tagged ones to FileScanTask workers, then reports the totals to the UI; a
 * flash-availability check; drawable layering, tinting and color conversion; a list of public
 * media directories; and a builder that assembles a CameraX Quirks list for one camera. The walk
 * shares two atomic counters between the walking thread and a pool of four workers, and only the
 * walking thread touches the visited set and the running file count. Quirk assembly reads the
 * hardware level and lens facing from a CameraCharacteristicsCache and passes each default verdict
 * through one QuirkSettings snapshot. The public static logLevel is the only field, and only
 * isLoggable reads it.
 */
package app.camera;

import app.capture.CameraCallbacks;

import androidx.camera.core.impl.QuirkSettingsHolder;
import androidx.camera.core.impl.Quirks;
import androidx.camera.core.impl.QuirkSettings;
import androidx.camera.camera2.internal.compat.CameraCharacteristicsCompat;
import androidx.camera.camera2.internal.compat.quirk.CameraQuirks;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ColorStateListDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;

import androidx.camera.camera2.internal.compat.quirk.AbnormalStreamWhenImageAnalysisBindWithTemplateRecordQuirk;
import androidx.camera.camera2.internal.compat.quirk.AeFpsRangeLegacyQuirk;
import androidx.camera.camera2.internal.compat.quirk.AfRegionFlipHorizontallyQuirk;
import androidx.camera.camera2.internal.compat.quirk.AspectRatioLegacyApi21Quirk;
import androidx.camera.camera2.internal.compat.quirk.CamcorderProfileResolutionQuirk;
import androidx.camera.camera2.internal.compat.quirk.CameraNoResponseWhenEnablingFlashQuirk;
import androidx.camera.camera2.internal.compat.quirk.CaptureNoResponseQuirk;
import androidx.camera.camera2.internal.compat.quirk.CaptureSessionStuckQuirk;
import androidx.camera.camera2.internal.compat.quirk.ConfigureSurfaceToSecondarySessionFailQuirk;
import androidx.camera.camera2.internal.compat.quirk.FlashAvailabilityBufferUnderflowQuirk;
import androidx.camera.camera2.internal.compat.quirk.FlashTooSlowQuirk;
import androidx.camera.camera2.internal.compat.quirk.ImageCaptureFailWithAutoFlashQuirk;
import androidx.camera.camera2.internal.compat.quirk.ImageCaptureFailedForVideoSnapshotQuirk;
import androidx.camera.camera2.internal.compat.quirk.ImageCaptureFailedWhenVideoCaptureIsBoundQuirk;
import androidx.camera.camera2.internal.compat.quirk.ImageCaptureFlashNotFireQuirk;
import androidx.camera.camera2.internal.compat.quirk.ImageCaptureWashedOutImageQuirk;
import androidx.camera.camera2.internal.compat.quirk.ImageCaptureWithFlashUnderexposureQuirk;
import androidx.camera.camera2.internal.compat.quirk.IncorrectCaptureStateQuirk;
import androidx.camera.camera2.internal.compat.quirk.JpegCaptureDownsizingQuirk;
import androidx.camera.camera2.internal.compat.quirk.JpegHalCorruptImageQuirk;
import androidx.camera.camera2.internal.compat.quirk.LegacyCameraOutputConfigNullPointerQuirk;
import androidx.camera.camera2.internal.compat.quirk.LegacyCameraSurfaceCleanupQuirk;
import androidx.camera.camera2.internal.compat.quirk.PreviewDelayWhenVideoCaptureIsBoundQuirk;
import androidx.camera.camera2.internal.compat.quirk.PreviewOrientationIncorrectQuirk;
import androidx.camera.camera2.internal.compat.quirk.PreviewStretchWhenVideoCaptureIsBoundQuirk;
import androidx.camera.camera2.internal.compat.quirk.TemporalNoiseQuirk;
import androidx.camera.camera2.internal.compat.quirk.TorchFlashRequiredFor3aUpdateQuirk;
import androidx.camera.camera2.internal.compat.quirk.YuvImageOnePixelShiftQuirk;

import com.ixrovio.atag.ATag;

import info.evromex.atag.TaggedFilesActivity;

import java.io.File;
import java.nio.BufferUnderflowException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.ui2.FilesFragment;
import app.ui2.StepTask;
import app.ui2.TaggedFilesCountUpdater;

import androidx.core.graphics.drawable.DrawableCompat;
import t2.OptionsHolder;
import androidx.camera.camera2.internal.compat.quirk.DeviceQuirks;
import store.FileScanListener;
import scan.DirectoryEntry;
import task.FileScanTask;

    /**
     * Holds only static members; being abstract, it cannot be instantiated directly.
     */
    public abstract class CameraQuirkUtils {

        /**
         * Threshold for isLoggable: any level at or above it passes without asking Log.isLoggable.
         * It is public and mutable, so code anywhere can change it at run time. With the default
         * DEBUG (3), the levels DEBUG, INFO, WARN, ERROR and ASSERT pass, and VERBOSE (2) falls
         * through to the platform check.
         */
        public static int logLevel = Log.DEBUG;

        /**
         * Walks each root depth-first with an explicit stack and counts every regular file whose
         * name does not start with a dot. For each file aTag already reports as tagged, it submits
         * a FileScanTask to a pool. It then blocks while the pool drains, for at most two minutes,
         * and finally hands the result to options.delegate on the UI thread. All of this runs on
         * the caller's thread, which stays busy for the whole walk and the wait.
         */
        public static void scanFiles(File[] scanPaths, ATag aTag, FileScanListener listener, OptionsHolder options) {
            // A new pool of four threads is made on each call and shut down at the end, so no
            // threads outlive the wait.
            ExecutorService executor = Executors.newFixedThreadPool(4);
            // Every FileScanTask receives this counter and runs on a pool thread, which is why it
            // is an atomic rather than a plain int.
            AtomicInteger taggedCount = new AtomicInteger(0);
            // Written by the walking thread and handed to each task, so a worker can read the
            // running total while the walk continues.
            AtomicInteger totalCount = new AtomicInteger(0);
            // Holds canonical paths across all roots, so a directory reachable from two roots or
            // through a symbolic link is listed once. This also stops link cycles from looping
            // forever. Only the walking thread uses this plain HashSet.
            Set<String> visitedDirs = new HashSet<>();
            // Running count of files seen, kept as a plain int because only this thread changes
            // it. Its final value is the total reported at the end.
            int scanned = 0;

            for (
                    File root : scanPaths
            ) {
                // Null, missing or non-directory roots are skipped without any report. Directories
                // from getExternalStoragePublicDirectory are not guaranteed to exist on a given
                // device.
                if (root == null || !root.exists() || !root.isDirectory()) continue;

                // One stack per root. Because push and pop both work at the head, the child pushed
                // last is listed first.
                ArrayDeque<DirectoryEntry> dirs = new ArrayDeque<>();
                // The root starts at depth 0. Example: a file in root/a/b sits in a directory at
                // depth 2. A directory at depth 13 is popped but discarded, so neither its files
                // nor anything below it are counted.
                dirs.push(new DirectoryEntry(root, 0));

                while (!dirs.isEmpty()) {
                    DirectoryEntry entry = dirs.pop();
                    // Skip directories nested deeper than 12 levels
                    if (entry.depth > 12) continue;

                    String canonical;
                    try {
                        // The canonical path resolves symbolic links and "..", so two routes to
                        // one directory give the same key in visitedDirs.
                        canonical = entry.file.getCanonicalPath();
                    } catch (Exception ignored) {
                        // getCanonicalPath can throw, for example an IOException. Falling back to
                        // the absolute path keeps the directory in the walk, but two links to it
                        // then yield different keys and it may be listed twice.
                        canonical = entry.file.getAbsolutePath();
                    }

                    // Set.add returns false when the path is already present, which is how repeat
                    // visits are skipped.
                    if (!visitedDirs.add(canonical)) continue;

                    // listFiles returns null when the path cannot be listed, for example when read
                    // permission is denied. Such a directory is dropped without error.
                    File[] children = entry.file.listFiles();
                    if (children == null) continue;

                    for (File child : children) {
                        String name = child.getName();
                        // The dot test comes before the directory check, so hidden directories are
                        // never descended into and hidden files are never counted.
                        if (name.startsWith(".")) continue;

                        if (child.isDirectory()) {
                            // A child gets its parent's depth plus one. The depth limit is checked
                            // when the entry is popped, not here, so over-deep entries still
                            // occupy the stack briefly.
                            dirs.push(new DirectoryEntry(child, entry.depth + 1));
                        } else {
                            // The 1-based ordinal of this file across all roots; for example, the
                            // seventh file seen gives total 7.
                            int total = scanned + 1;
                            // Set before any task for this file is submitted, so a worker reading
                            // totalCount sees a value that counts at least this file.
                            totalCount.set(total);

                            try {
                                boolean alreadyTagged;
                                // The FileScanTask workers receive the same aTag instance. Locking
                                // it here serializes this lookup with any worker code that also
                                // locks on it.
                                synchronized (aTag) {
                                    alreadyTagged = aTag.isTagged(child.getAbsolutePath());
                                }

                                // Only files aTag already reports as tagged get a task. Every
                                // other file adds to the total and nothing more.
                                if (alreadyTagged) {
                                    executor.execute(
                                        new FileScanTask(
                                                aTag,
                                                child,
                                                listener,
                                                taggedCount,
                                                options,
                                                totalCount,
                                                2
                                        )
                                    );
                                }
                            } catch (Exception ignored) {
                                // Ignora errori singoli
                            }

                            // Aggiorna il progresso
                            if (total % 5 == 0) {
                                // Progress is posted after every fifth file, at totals 5, 10, 15
                                // and so on. taggedCount may lag here because workers are still
                                // running. A total that is not a multiple of five reaches the UI
                                // only through the final update after the pool drains.
                                options.postUpdate(
                                        total, taggedCount.get()
                                );
                            }
                            // This runs after the try block, so a failing tag check still advances
                            // the count and the walk continues with the next file.
                            scanned = total;
                        }
                    }
                }
            }

            // shutdown accepts no new tasks but lets queued ones finish. If two minutes pass
            // first, the method goes on to report whatever count exists at that moment.
            executor.shutdown();
            try {
                executor.awaitTermination(2, TimeUnit.MINUTES);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag that awaitTermination cleared, so code higher up can
                // still see it. Reporting still proceeds.
                Thread.currentThread().interrupt();
            }

            // Snapshot taken after the wait; only the default branch uses it.
            int count = taggedCount.get();
            // The kind value decides what the delegate is cast to. Kind 15 expects a FilesFragment
            // and every other kind expects a TaggedFilesActivity; a mismatch fails with
            // ClassCastException.
            switch (options.kind) {
                case 15: {
                    FilesFragment fragment = (FilesFragment) options.delegate;
                    // A null binding ends the method without queuing any UI update.
                    // requireActivity would also throw if the fragment has no activity.
                    if (fragment.binding == null) break;

                    // The update runs on the main thread via runOnUiThread, since this method runs
                    // on the caller's thread.
                    fragment.requireActivity().runOnUiThread(new StepTask(12, options));
                    break;
                }

                // Posts the final tagged count and the final file count, scanned, through the
                // activity's main Handler, so the counter update runs on the main thread.
                default:
                    ((TaggedFilesActivity) options.delegate).mainHandler.post(
                        new TaggedFilesCountUpdater(
                                options,
                                count,
                                scanned,
                                1
                        )
                    );
                    break;
            }
        }

        /**
         * Reads FLASH_INFO_AVAILABLE from the cache held in cameraCallbacks.target, which must be
         * a CameraCharacteristicsCache or the cast throws. An absent key and a
         * BufferUnderflowException both yield false, so callers get a plain boolean in every case.
         */
        public static boolean isFlashAvailable(CameraCallbacks cameraCallbacks) {
            Boolean flashAvailable;

            try {
                flashAvailable = (Boolean) ((CameraCharacteristicsCache) cameraCallbacks.target).getCharacteristic(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            } catch (BufferUnderflowException underflowException) {
                // DeviceQuirks reports whether this device has the known flash buffer-underflow
                // quirk; either branch ends by treating flash as unavailable.
                if (DeviceQuirks.get(FlashAvailabilityBufferUnderflowQuirk.class) != null) {
                    String.format(
                        "Device is known to throw an exception while checking flash availability. Flash is not available. [Manufacturer: %s, Model: %s, API Level: %d].",
                        Build.MANUFACTURER,
                        Build.MODEL,
                        Build.VERSION.SDK_INT
                    );
                } else {
                    String.format(
                        "Exception thrown while checking for flash availability on device not known to throw exceptions during this check. Please file an issue at https://issuetracker.google.com/issues/new?component=618491&template=1257717 with this error message [Manufacturer: %s, Model: %s, API Level: %d].\n" +
                                "Flash is not available.",
                        Build.MANUFACTURER,
                        Build.MODEL,
                        Build.VERSION.SDK_INT
                    );
                }

                // Any underflow means no flash, whether or not the device was expected to throw.
                flashAvailable = false;
            }

            // A missing key gives null, which is mapped to false instead of being unboxed.
            return flashAvailable != null ? flashAvailable : false;
        }

        /**
         * Stacks overlay centered on top of baseImage. A width or height of -1 means "use the
         * intrinsic size", and the overlay is shrunk to fit the base while keeping its own aspect
         * ratio. If either drawable is null the other is returned, so two nulls give null.
         */
        public static Drawable layerDrawables(
                Drawable baseImage,
                Drawable overlay,
                int width,
                int height
        ) {
            if (baseImage == null) {
                return overlay;
            }

            if (overlay == null) {
                return baseImage;
            }

            //Calculate width and height for the overlay
            if (width == -1) {
                // getIntrinsicWidth returns -1 for drawables with no natural size, such as a
                // ColorDrawable. In that case the overlay takes the base's width.
                width = overlay.getIntrinsicWidth();
                if (width == -1) {
                    width = baseImage.getIntrinsicWidth();
                }
            }

            // Height is resolved the same way as width: the requested value, then the overlay's
            // own height, then the base's height.
            if (height == -1) {
                height = overlay.getIntrinsicHeight();
                if (height == -1) {
                    height = baseImage.getIntrinsicHeight();
                }
            }

            //Keep the aspect ratio
            if (
                (width > baseImage.getIntrinsicWidth()) ||
                (height > baseImage.getIntrinsicHeight())
            ) {
                // Example: base 100x50 (ratio 2) and overlay 200x200 (ratio 1); since 1 < 2,
                // height becomes 50 and width 1×50 = 50. With an overlay of 300x100 (ratio 3 ≥ 2),
                // width becomes 100 and height (int)(100/3) = 33.
                float ratioOverlay = (float) width / (float) height;
                float ratioBase = (float) baseImage.getIntrinsicWidth() / (float) baseImage.getIntrinsicHeight();

                // A ratio at least as wide as the base means width is the limiting side, so the
                // overlay is pinned to the base width; otherwise it is pinned to the base height.
                if (ratioOverlay >= ratioBase) {
                    width = baseImage.getIntrinsicWidth();
                    height = (int) ((float) width / (float) ratioOverlay);
                } else {
                    height = baseImage.getIntrinsicHeight();
                    width = (int) ((float) ratioOverlay * (float) height);
                }
            }

            // The base is layer 0 and the overlay is layer 1. The index 1 in the two calls below
            // depends on this order.
            LayerDrawable layeredDrawable =
                new LayerDrawable(new Drawable[]{
                    baseImage, overlay
                });
            layeredDrawable.setLayerSize(1, width, height);
            // CENTER places the resized overlay in the middle of the base's bounds instead of
            // stretching it to fill them.
            layeredDrawable.setLayerGravity(1, Gravity.CENTER);

            return layeredDrawable;
        }

        /**
         * Applies tintList and, optionally, mode to drawable and returns it. A null drawable gives
         * null. A null tintList returns the input untouched, not even mutated, and mode is ignored
         * then.
         */
        public static Drawable tintDrawable(Drawable drawable, ColorStateList tintList, PorterDuff.Mode mode) {
            if (drawable == null) return null;

            if (tintList != null) {
                // mutate gives this drawable its own state, so the tint does not spread to other
                // drawables loaded from the same resource. Callers must use the returned object,
                // which may differ from the one passed in.
                drawable = drawable.mutate();
                DrawableCompat.setTintList(drawable, tintList);
                if (mode != null) {
                    DrawableCompat.setTintMode(
                        drawable,
                        mode
                    );
                }
            }

            return drawable;
        }

        /**
         * Builds a new array on each call with six standard public directories in a fixed order.
         * The paths come from the platform and may not exist on the device.
         */
        public static File[] getPublicMediaDirs() {
            return new File[]{
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
            };
        }

        /**
         * Builds the Quirks for one camera. For each quirk class it computes a default verdict
         * from build fields, the hardware level, lens facing or CameraX's own per-camera list,
         * then lets QuirkSettings.shouldEnableQuirk keep or override that verdict. The resulting
         * order follows the order of checks below. LENS_FACING is unboxed with an int cast, so the
         * cache must report it for this camera.
         */
        public static Quirks getDeviceQuirks(CameraCharacteristicsCache cameraCharacteristicsCache) {
            // Retrieve the current QuirkSettings
            QuirkSettingsHolder settingsHolder = QuirkSettingsHolder.instance();
            QuirkSettings quirkSettings;
            // Fetched once, so every decision in this call uses the same settings snapshot.
            quirkSettings = settingsHolder.get();
            // Built from the raw characteristics and the camera id. Some quirk constructors below
            // need it, and so does the CameraX quirk lookup.
            final CameraCharacteristicsCompat characteristicsCompat = CameraCharacteristicsCompat.toCameraCharacteristicsCompat(
                    (CameraCharacteristics) cameraCharacteristicsCache.characteristics.source, cameraCharacteristicsCache.cameraId);
            // CameraX keeps the affected-device lists of several quirks private; those checks ask
            // its own quirk list for this camera instead.
            final Quirks cameraQuirks = CameraQuirks.get(cameraCharacteristicsCache.cameraId, characteristicsCompat);

            // Collects enabled quirk instances in the order the checks run; it is wrapped into a
            // Quirks object at the end.
            final List quirks = new ArrayList<>();

            CameraCharacteristics.Key<Integer> infoSupportedHardwareLevelKey =
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL;
            // Null when the key is absent. Every hardware-level test below checks for null first,
            // so a missing level counts as not legacy.
            Integer hardwareLevel = (Integer) ((CameraCharacteristicsCache)cameraCharacteristicsCache).getCharacteristic(infoSupportedHardwareLevelKey);
            if (
                quirkSettings.shouldEnableQuirk(
                    AeFpsRangeLegacyQuirk.class,
                    hardwareLevel != null
                    && hardwareLevel
                    ==
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
                )
            ) {
                quirks.add(new AeFpsRangeLegacyQuirk(characteristicsCompat));
            }

            hardwareLevel = (Integer) ((CameraCharacteristicsCache)cameraCharacteristicsCache).getCharacteristic(infoSupportedHardwareLevelKey);
            // The default verdict is false, so this quirk is added only when QuirkSettings forces
            // it on.
            if (
                    quirkSettings.shouldEnableQuirk(
                            AspectRatioLegacyApi21Quirk.class,
                            false
                    )
            ) {
                quirks.add(new AspectRatioLegacyApi21Quirk());
            }

            // The default verdict is CameraX's own answer for this camera.
            if (
                quirkSettings.shouldEnableQuirk(
                    JpegHalCorruptImageQuirk.class,
                    cameraQuirks.contains(JpegHalCorruptImageQuirk.class)
                )
            ) {
                quirks.add(new JpegHalCorruptImageQuirk());
            }

            // True only when CameraX lists the quirk for this camera and the lens faces the front;
            // a back camera on a listed device gets false.
            final boolean canJpegDownsizingQuirk =
                    cameraQuirks.contains(JpegCaptureDownsizingQuirk.class)
                    && (int) ((CameraCharacteristicsCache)cameraCharacteristicsCache).getCharacteristic(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
            if (
                    quirkSettings.shouldEnableQuirk(
                            JpegCaptureDownsizingQuirk.class,
                            canJpegDownsizingQuirk
                    )
            ) {
                quirks.add(new JpegCaptureDownsizingQuirk());
            }

            hardwareLevel = (Integer) ((CameraCharacteristicsCache)cameraCharacteristicsCache).getCharacteristic(infoSupportedHardwareLevelKey);
            if (
                    quirkSettings.shouldEnableQuirk(
                            CamcorderProfileResolutionQuirk.class,
                            hardwareLevel != null
                                    && hardwareLevel
                                    ==
                                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
                    )
            ) {
                quirks.add(new CamcorderProfileResolutionQuirk(characteristicsCompat));
            }

            final String hardware = Build.HARDWARE;
            // Matches two hardware board names case-insensitively, and only for the back-facing
            // camera.
            boolean isCaptureNoResponseQuirk =
                ("samsungexynos7420".equalsIgnoreCase(hardware) || "universal7420".equalsIgnoreCase(hardware)) &&
                ((int) ((CameraCharacteristicsCache)cameraCharacteristicsCache).getCharacteristic(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK);
            if (quirkSettings.shouldEnableQuirk(CaptureNoResponseQuirk.class, isCaptureNoResponseQuirk)) {
                quirks.add(new CaptureNoResponseQuirk());
            }

            hardwareLevel = (Integer) ((CameraCharacteristicsCache)cameraCharacteristicsCache).getCharacteristic(infoSupportedHardwareLevelKey);
            // Computed once for the next quirk. The quirk after it uses a fixed false default and
            // is therefore added only if settings force it.
            boolean isLegacy =
                hardwareLevel != null &&
                hardwareLevel ==
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
            if (quirkSettings.shouldEnableQuirk(LegacyCameraOutputConfigNullPointerQuirk.class, isLegacy)) {
                quirks.add(new LegacyCameraOutputConfigNullPointerQuirk());
            }
            if (quirkSettings.shouldEnableQuirk(LegacyCameraSurfaceCleanupQuirk.class, false)) {
                quirks.add(new LegacyCameraSurfaceCleanupQuirk());
            }
            // Device models are upper-cased with Locale.US before lookup, so the check is
            // case-insensitive as long as BUILD_MODELS holds upper-case names. It also requires
            // the back camera.
            if (
                quirkSettings.shouldEnableQuirk(
                    ImageCaptureWashedOutImageQuirk.class,
                    ImageCaptureWashedOutImageQuirk.BUILD_MODELS.contains(
                        Build.MODEL.toUpperCase(Locale.US)
                    )
                    && (int) ((CameraCharacteristicsCache)cameraCharacteristicsCache).getCharacteristic(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
                ))
            {
                quirks.add(new ImageCaptureWashedOutImageQuirk());
            }

            // Same pattern as the previous check: an upper-cased model looked up in
            // AFFECTED_MODELS, and only for the back-facing lens.
            if (
                    quirkSettings.shouldEnableQuirk(
                            CameraNoResponseWhenEnablingFlashQuirk.class,
                            CameraNoResponseWhenEnablingFlashQuirk.AFFECTED_MODELS.contains(
                                    Build.MODEL.toUpperCase(Locale.US)
                            )
                                    && (int) ((CameraCharacteristicsCache)cameraCharacteristicsCache).getCharacteristic(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
                    )
            ) {
                quirks.add(new CameraNoResponseWhenEnablingFlashQuirk());
            }

            // True for any of six brand and model pairs, each compared case-insensitively; lens
            // facing plays no part.
            boolean isYuvImageOnePixelShiftQuirk =
                    ("motorola".equalsIgnoreCase(Build.BRAND) && "MotoG3".equalsIgnoreCase(Build.MODEL)) ||
                    ("samsung".equalsIgnoreCase(Build.BRAND) && "SM-G532F".equalsIgnoreCase(Build.MODEL)) ||
                    ("samsung".equalsIgnoreCase(Build.BRAND) && "SM-J700F".equalsIgnoreCase(Build.MODEL)) ||
                    ("samsung".equalsIgnoreCase(Build.BRAND) && "SM-A920F".equalsIgnoreCase(Build.MODEL)) ||
                    ("samsung".equalsIgnoreCase(Build.BRAND) && "SM-J415F".equalsIgnoreCase(Build.MODEL)) ||
                    ("xiaomi".equalsIgnoreCase(Build.BRAND) && "Mi A1".equalsIgnoreCase(Build.MODEL));
            if (quirkSettings.shouldEnableQuirk(YuvImageOnePixelShiftQuirk.class, isYuvImageOnePixelShiftQuirk)) {
                quirks.add(new YuvImageOnePixelShiftQuirk());
            }

            boolean isFlashTooSlowQuirk = false;
            // The loop runs over an empty array when CameraX does not list the quirk, and
            // otherwise once over the device's own model. A model always starts with itself, so
            // the flag ends up true exactly when the quirk is listed and the lens faces back.
            for (String model : cameraQuirks.contains(FlashTooSlowQuirk.class) ? new String[]{Build.MODEL.toUpperCase(Locale.US)} : new String[0]) {
                if (
                        Build.MODEL
                                .toUpperCase(Locale.US)
                                .startsWith(model)
                        &&
                        (int) ((CameraCharacteristicsCache)cameraCharacteristicsCache).getCharacteristic(CameraCharacteristics.LENS_FACING)
                        == CameraCharacteristics.LENS_FACING_BACK
                ) {
                    isFlashTooSlowQuirk = true;
                    break;
                }
            }

            if (quirkSettings.shouldEnableQuirk(FlashTooSlowQuirk.class, isFlashTooSlowQuirk)) {
                quirks.add(new FlashTooSlowQuirk());
            }

            // All three conditions must hold: the brand matches case-insensitively, the SDK level
            // is below 33, and the camera faces the front.
            final boolean isCorrectBrand =
                Build.BRAND.equalsIgnoreCase("SAMSUNG");
            final boolean isCorrectApi = Build.VERSION.SDK_INT < 33;

            if (
                    quirkSettings.shouldEnableQuirk(
                            AfRegionFlipHorizontallyQuirk.class,
                            isCorrectBrand &&
                                    isCorrectApi &&
                                    (int) ((CameraCharacteristicsCache)cameraCharacteristicsCache).getCharacteristic(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
                    )
            ) {
                quirks.add(new AfRegionFlipHorizontallyQuirk());
            }

            hardwareLevel = (Integer) ((CameraCharacteristicsCache)cameraCharacteristicsCache).getCharacteristic(infoSupportedHardwareLevelKey);
            // Legacy-level cameras get this quirk by default; other levels, or a missing level, do
            // not.
            if (
                    quirkSettings.shouldEnableQuirk(
                            ConfigureSurfaceToSecondarySessionFailQuirk.class,
                            hardwareLevel != null
                                    && hardwareLevel
                                    == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
                    )
            ) {
                quirks.add(new ConfigureSurfaceToSecondarySessionFailQuirk());
            }
            hardwareLevel = (Integer) ((CameraCharacteristicsCache)cameraCharacteristicsCache).getCharacteristic(infoSupportedHardwareLevelKey);
            // Same legacy-level rule as the quirk above.
            if (
                    quirkSettings.shouldEnableQuirk(
                            PreviewOrientationIncorrectQuirk.class,
                            hardwareLevel != null
                                    && hardwareLevel
                                    == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
                    )
            ) {
                quirks.add(new PreviewOrientationIncorrectQuirk());
            }
            hardwareLevel = (Integer) ((CameraCharacteristicsCache)cameraCharacteristicsCache).getCharacteristic(infoSupportedHardwareLevelKey);
            // Same legacy-level rule again; the value is re-read from the cache before each such
            // check.
            if (
                    quirkSettings.shouldEnableQuirk(
                            CaptureSessionStuckQuirk.class,
                            hardwareLevel != null
                                    && hardwareLevel
                                    == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
                    )
            ) {
                quirks.add(new CaptureSessionStuckQuirk());
            }

            // Evaluates true exactly when CameraX's list contains this quirk, for either lens
            // facing.
            boolean isImageCaptureFlashNotFireQuirk =
                    (
                        cameraQuirks.contains(ImageCaptureFlashNotFireQuirk.class) &&
                            (int) ((CameraCharacteristicsCache)cameraCharacteristicsCache).getCharacteristic(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
                    ) ||
                cameraQuirks.contains(ImageCaptureFlashNotFireQuirk.class);

            if (
                    quirkSettings.shouldEnableQuirk(
                            ImageCaptureFlashNotFireQuirk.class,
                            isImageCaptureFlashNotFireQuirk
                    )
            ) {
                quirks.add(new ImageCaptureFlashNotFireQuirk());
            }

            // Unlike the other model lookups, this one lower-cases the model, so it matches only
            // if BUILD_MODELS holds lower-case names. It also requires the back camera.
            if (
                    quirkSettings.shouldEnableQuirk(
                            ImageCaptureWithFlashUnderexposureQuirk.class,
                            ImageCaptureWithFlashUnderexposureQuirk.BUILD_MODELS.contains(
                                    Build.MODEL.toLowerCase(Locale.US)
                            )
                                    && (int) ((CameraCharacteristicsCache)cameraCharacteristicsCache).getCharacteristic(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
                    )
            ) {
                quirks.add(new ImageCaptureWithFlashUnderexposureQuirk());
            }

            // Needs both CameraX's listing and a front-facing lens.
            boolean isImageCaptureFailWithAutoFlashQuirk =
                cameraQuirks.contains(ImageCaptureFailWithAutoFlashQuirk.class) &&
                    (int) ((CameraCharacteristicsCache)cameraCharacteristicsCache).getCharacteristic(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
            if (
                    quirkSettings.shouldEnableQuirk(
                            ImageCaptureFailWithAutoFlashQuirk.class,
                            isImageCaptureFailWithAutoFlashQuirk
                    )
            ) {
                quirks.add(new ImageCaptureFailWithAutoFlashQuirk());
            }

            // Legacy-level cameras get this quirk by default.
            hardwareLevel = (Integer) ((CameraCharacteristicsCache)cameraCharacteristicsCache).getCharacteristic(infoSupportedHardwareLevelKey);
            if (
                    quirkSettings.shouldEnableQuirk(
                            IncorrectCaptureStateQuirk.class,
                            hardwareLevel != null
                                    && hardwareLevel
                                    == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
                    )
            ) {
                quirks.add(new IncorrectCaptureStateQuirk());
            }

            boolean isTorchFlashRequiredFor3aUpdateQuirk = false;
            // Same single-pass loop as the flash check above, but with equals and the front lens.
            // The flag is true exactly when CameraX lists the quirk and the camera faces the
            // front.
            for (String model : cameraQuirks.contains(TorchFlashRequiredFor3aUpdateQuirk.class) ? new String[]{Build.MODEL.toUpperCase(Locale.US)} : new String[0]) {
                if (
                        Build.MODEL.toUpperCase(Locale.US).equals(model) &&
                                (int) ((CameraCharacteristicsCache)cameraCharacteristicsCache).getCharacteristic(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
                ) {
                    isTorchFlashRequiredFor3aUpdateQuirk = true;
                    break;
                }
            }
            if (quirkSettings.shouldEnableQuirk(TorchFlashRequiredFor3aUpdateQuirk.class, isTorchFlashRequiredFor3aUpdateQuirk)) {
                // This quirk takes the compat characteristics in its constructor, unlike most of
                // the others here.
                quirks.add(new TorchFlashRequiredFor3aUpdateQuirk(characteristicsCompat));
            }

            // Each of the six manufacturer and model checks can only set the flag, never clear it,
            // so any one match enables the default.
            boolean isPreviewStretchWhenVideoCaptureIsBoundQuirk = false;
            if ("HUAWEI".equalsIgnoreCase(Build.MANUFACTURER) && "HUAWEI ALE-L04".equalsIgnoreCase(Build.MODEL)) {
                isPreviewStretchWhenVideoCaptureIsBoundQuirk = true;
            }

            if ("Samsung".equalsIgnoreCase(Build.MANUFACTURER) && "sm-j320f".equalsIgnoreCase(Build.MODEL)) {
                isPreviewStretchWhenVideoCaptureIsBoundQuirk = true;
            }

            if ("Samsung".equalsIgnoreCase(Build.MANUFACTURER) && "sm-j700f".equalsIgnoreCase(Build.MODEL)) {
                isPreviewStretchWhenVideoCaptureIsBoundQuirk = true;
            }

            if ("Samsung".equalsIgnoreCase(Build.MANUFACTURER) && "sm-j111f".equalsIgnoreCase(Build.MODEL)) {
                isPreviewStretchWhenVideoCaptureIsBoundQuirk = true;
            }

            if ("OPPO".equalsIgnoreCase(Build.MANUFACTURER) && "A37F".equalsIgnoreCase(Build.MODEL)) {
                isPreviewStretchWhenVideoCaptureIsBoundQuirk = true;
            }

            if ("Samsung".equalsIgnoreCase(Build.MANUFACTURER) && "sm-j510fn".equalsIgnoreCase(Build.MODEL)) {
                isPreviewStretchWhenVideoCaptureIsBoundQuirk = true;
            }

            if (quirkSettings.shouldEnableQuirk(PreviewStretchWhenVideoCaptureIsBoundQuirk.class, isPreviewStretchWhenVideoCaptureIsBoundQuirk)) {
                quirks.add(new PreviewStretchWhenVideoCaptureIsBoundQuirk());
            }

            // The manufacturer alone decides the default here, for every model and either lens.
            if (quirkSettings.shouldEnableQuirk(PreviewDelayWhenVideoCaptureIsBoundQuirk.class, "Huawei".equalsIgnoreCase(Build.MANUFACTURER))) {
                quirks.add(new PreviewDelayWhenVideoCaptureIsBoundQuirk());
            }
            // Combines the quirk's own static device checks with two inline ones; one of those
            // requires API level 29 exactly, not 29 or above.
            if (quirkSettings.shouldEnableQuirk(
                    ImageCaptureFailedWhenVideoCaptureIsBoundQuirk.class,
                    ImageCaptureFailedWhenVideoCaptureIsBoundQuirk.isBluStudioX10() ||
                            ImageCaptureFailedWhenVideoCaptureIsBoundQuirk.isItelW6004() ||
                            ImageCaptureFailedWhenVideoCaptureIsBoundQuirk.isVivo1805() ||
                            ImageCaptureFailedWhenVideoCaptureIsBoundQuirk.isPositivoTwist2Pro() ||
                            ("pixel 4 xl".equalsIgnoreCase(Build.MODEL) && Build.VERSION.SDK_INT == 29) ||
                            ("motorola".equalsIgnoreCase(Build.BRAND) && "moto e13".equalsIgnoreCase(Build.MODEL)) ||
                            ImageCaptureFailedWhenVideoCaptureIsBoundQuirk.isSamsungTabA8()
            )) {
                quirks.add(new ImageCaptureFailedWhenVideoCaptureIsBoundQuirk());
            }

            // One model, compared case-insensitively, and only for the front-facing lens.
            boolean isTemporalNoiseQuirk =
                "Pixel 8".equalsIgnoreCase(Build.MODEL) &&
                (int) ((CameraCharacteristicsCache)cameraCharacteristicsCache).getCharacteristic(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
            if (quirkSettings.shouldEnableQuirk(TemporalNoiseQuirk.class, isTemporalNoiseQuirk)) {
                quirks.add(new TemporalNoiseQuirk());
            }

            // True if CameraX lists the quirk for this camera, or any of four build checks
            // matches. Because && binds tighter than ||, the last brand and model pair forms a
            // single term.
            if (quirkSettings.shouldEnableQuirk(
                ImageCaptureFailedForVideoSnapshotQuirk.class,
                cameraQuirks.contains(ImageCaptureFailedForVideoSnapshotQuirk.class) ||
                (Build.VERSION.SDK_INT >= 31 && "Spreadtrum".equalsIgnoreCase(Build.SOC_MANUFACTURER)) ||
                Build.HARDWARE.toLowerCase(Locale.US).startsWith("ums") ||
                ("itel".equalsIgnoreCase(Build.BRAND) && Build.HARDWARE.toLowerCase(Locale.US).startsWith("sp")) ||
                "HUAWEI".equalsIgnoreCase(Build.BRAND) && "FIG-LX1".equalsIgnoreCase(Build.MODEL)
            )) {
                quirks.add(new ImageCaptureFailedForVideoSnapshotQuirk());
            }
            // The default comes solely from the quirk's own static device check.
            if (quirkSettings.shouldEnableQuirk(AbnormalStreamWhenImageAnalysisBindWithTemplateRecordQuirk.class, AbnormalStreamWhenImageAnalysisBindWithTemplateRecordQuirk.isSamsungM55())) {
                quirks.add(new AbnormalStreamWhenImageAnalysisBindWithTemplateRecordQuirk());
            }

            // Wraps the collected instances into the Quirks object that is returned.
            final Quirks quirkList = new Quirks(quirks);
            Quirks.toString(quirkList);

            return quirkList;
        }

        // Adds an "checked" state to the provided state set. It will return the same state set
        // if it already contains "checked" state.
        public static int[] addCheckedState(int[] stateSet) {
            // Scans for either the checked state or the first zero entry, since state arrays can
            // carry unused zero slots at the end. Example: {A, 0, 0} becomes {A, checked, 0}, and
            // {A, B} becomes {A, B, checked}. An empty array skips the loop and becomes {checked}.
            for (int i = 0; i < stateSet.length; i++) {
                int state = stateSet[i];
                if (state == android.R.attr.state_checked) {
                    // Already contains "checked" state. No-op.
                    return stateSet;
                } else if (state == 0) {
                    // Found a place to insert the "checked" state.
                    int[] checkedStateSet = stateSet.clone();
                    // The clone leaves the caller's array unchanged; only the copy receives the
                    // new state.
                    checkedStateSet[i] = android.R.attr.state_checked;
                    return checkedStateSet;
                }
            }
            // Reached only when no entry is checked and none is zero. The copy is one entry
            // longer, and the new last entry receives the state.
            int[] checkedStateSet = Arrays.copyOf(stateSet, stateSet.length + 1);
            checkedStateSet[stateSet.length] = android.R.attr.state_checked;
            return checkedStateSet;
        }

        /**
         * Converts a {@link ColorDrawable} or a {@link ColorStateListDrawable} to {@link ColorStateList}.
         *
         * @param drawable the drawable to be converted.
         * @return The {@link ColorStateList}. {@code null} if the drawable is not a {@link ColorDrawable}
         * or a {@link ColorStateListDrawable}.
         */
        public static ColorStateList toColorStateList(Drawable drawable) {
            // A ColorDrawable yields a list with its single color for every state. Any other type,
            // or null, falls through to the null result, since instanceof is false for null.
            if (drawable instanceof ColorDrawable) {
                return ColorStateList.valueOf(((ColorDrawable) drawable).getColor());
            } else if (drawable instanceof ColorStateListDrawable) {
                return ((ColorStateListDrawable) drawable).getColorStateList();
            }
            return null;
        }

        /**
         * True when level is at or above the static threshold, or when the platform enables the
         * tag at that level. Example: with logLevel at DEBUG (3), an ERROR (6) call passes at
         * once, while VERBOSE (2) depends on Log.isLoggable for the tag.
         */
        public static boolean isLoggable(String tag, int level) {
            return logLevel <= level || Log.isLoggable(tag, level);
        }

    }
