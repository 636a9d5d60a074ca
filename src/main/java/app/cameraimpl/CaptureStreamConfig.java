/*
 * An immutable description of a capture request: a template type plus lists of surfaces and option
 * sets, each stored as given.
 */
package app.cameraimpl;

import java.util.List;

/** A capture request config: template, surfaces and option sets (FlashQuirkHelper.withFlashOff). */
public final class CaptureStreamConfig {
    public final int templateType;
    public final List surfaces;
    public final List options;

    public CaptureStreamConfig(int templateType, List surfaces, List options) {
        this.templateType = templateType;
        this.surfaces = surfaces;
        this.options = options;
    }
}
