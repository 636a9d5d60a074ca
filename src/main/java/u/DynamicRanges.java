/*
 * Supplies one shared OptionsHolder, built from 1 and null, that serves as the unspecified dynamic
 * range.
 */
package u;

import t2.OptionsHolder;

/**
 * The dynamic ranges of a camera that reports no DynamicRangeProfiles (SDR only). CameraX keeps
 * its own instance of this package-private, so this one has no profiles object behind it.
 */
public final class DynamicRanges {
    public static final OptionsHolder UNSPECIFIED = new OptionsHolder(1, null);
}
