/*
 * Holds one boolean, set at construction from a Quirks set, from a static quirk registry chosen by
 * a variant number, or passed in directly. The flag gates two checks over lists of camera2
 * CaptureRequest objects. Both checks return false at once unless the flag and the caller's option
 * are both true; otherwise they stop at the first matching request. withFlashOff is static and
 * ignores the flag: it rebuilds a capture stream config with an extra option that forces the flash
 * mode off.
 */
package app.media;

import app.cameraimpl.CaptureStreamConfig;
import app.cameraimpl.CaptureSurface;
import app.cameraimpl.ConfigBuilder;
import app.cameraimpl.ConfigFactory;
import androidx.camera.core.impl.Quirks;
import app.cameraimpl.StreamConfigBuilder;

import app.camera2quirks.QuirkRegistry;
import app.camera2config.CaptureOptions;
import app.corequirks.CoreQuirkRegistry;

import android.hardware.camera2.CaptureRequest;

import androidx.camera.camera2.internal.compat.quirk.Preview3AThreadCrashQuirk;
import androidx.camera.camera2.internal.compat.quirk.StillCaptureFlashStopRepeatingQuirk;
import androidx.camera.camera2.internal.compat.quirk.TorchIsClosedAfterImageCapturingQuirk;
import androidx.camera.camera2.internal.compat.quirk.UseTorchAsFlashQuirk;
import androidx.camera.core.internal.compat.quirk.SurfaceOrderQuirk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/** Holds one camera quirk flag and the capture request checks that use it. */
public final class FlashQuirkHelper {

    /**
     * Fixed for the object's lifetime and read by both request checks.
     */
    public final boolean enabled;

    public FlashQuirkHelper(Quirks quirks, int variant) {
        // Variant 5 tests for UseTorchAsFlashQuirk. Any other value tests for
        // Preview3AThreadCrashQuirk.
        switch (variant) {
            default:
                enabled = quirks.contains(Preview3AThreadCrashQuirk.class);
                break;

            case 5:
                enabled = quirks.contains(UseTorchAsFlashQuirk.class);
                break;
        }
    }

    public FlashQuirkHelper(int variant) {
        // Variants 3 and 4 look up quirks in QuirkRegistry. Every other value tests whether
        // SurfaceOrderQuirk is present in CoreQuirkRegistry.
        switch (variant) {
            default:
                enabled = CoreQuirkRegistry.quirks.get(SurfaceOrderQuirk.class) != null;
                break;

            case 3:
                enabled = (StillCaptureFlashStopRepeatingQuirk)
                        QuirkRegistry.quirks.get(StillCaptureFlashStopRepeatingQuirk.class) != null;
                break;

            case 4:
                enabled = QuirkRegistry.quirks.get(TorchIsClosedAfterImageCapturingQuirk.class) != null ;
                break;
        }
    }

    public FlashQuirkHelper(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Only initialEnabled affects the object; the name argument is not stored.
     */
    public FlashQuirkHelper(String namePlaceholder, boolean initialEnabled) {
        this.enabled = initialEnabled;
    }

    /** Copies the config and adds an option that sets FLASH_MODE to off (0). */
    public static CaptureStreamConfig withFlashOff(CaptureStreamConfig source) {
        StreamConfigBuilder builder = new StreamConfigBuilder();
        builder.templateType = source.templateType;
        // The builder takes the source's template type, each of its surfaces and its options
        // before the flash-off option is appended.
        for (Object item : Collections.unmodifiableList(source.surfaces)) {
            CaptureSurface surface = (CaptureSurface) item;
            ((HashSet) builder.surfaces).add(surface);
        }
        builder.addOptions(source.options);
        ConfigBuilder cb = ConfigBuilder.create();
        cb.put(CaptureOptions.optionFor(CaptureRequest.FLASH_MODE), 0);
        builder.addOptions(new CaptureOptions(14, ConfigFactory.copyOf(cb)));
        return builder.build();
    }

    /** True if the flag is set, {@code option} is true and a request uses FLASH_MODE 2 (torch). */
    public boolean hasTorchRequest(ArrayList configs, boolean option) {
        if (!enabled || !option) return false;
        // The raw list is cast element by element during iteration, so a non-CaptureRequest
        // element throws ClassCastException. A request without FLASH_MODE yields null and is
        // skipped.
        for (CaptureRequest request : (ArrayList<CaptureRequest>) configs) {
            Integer value = request.get(CaptureRequest.FLASH_MODE);
            if (value != null && value == 2) {
                return true;
            }
        }
        return false;
    }

    /** True if the flag is set, {@code option} is true and a request uses AE mode 2 or 3 (auto or always flash). */
    public boolean hasFlashAutoRequest(ArrayList configs, boolean option) {
        if (!enabled || !option) return false;
        // Requests with no AE mode set are skipped.
        for (CaptureRequest request : (ArrayList<CaptureRequest>) configs) {
            Integer mode = request.get(CaptureRequest.CONTROL_AE_MODE);
            if (mode != null && (mode == 2 || mode == 3)) {
                return true;
            }
        }
        return false;
    }
}
