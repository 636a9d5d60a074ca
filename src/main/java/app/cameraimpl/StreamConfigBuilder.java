/*
 * Collects a template, a set of surfaces and a list of option sets, then builds a
 * CaptureStreamConfig from new lists made from both collections.
 */
package app.cameraimpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/** Builds a CaptureStreamConfig; option sets are kept in the order added. */
public final class StreamConfigBuilder {
    public int templateType;
    /**
     * A HashSet, so a surface added twice is kept once, and build lists the surfaces in no fixed
     * order.
     */
    public final HashSet surfaces = new HashSet();
    public final List options = new ArrayList();

    public void addOptions(Object optionSet) {
        // A collection is flattened into its elements; anything else, null included, is added as a
        // single entry.
        if (optionSet instanceof Collection) {
            options.addAll((Collection) optionSet);
        } else {
            options.add(optionSet);
        }
    }

    public CaptureStreamConfig build() {
        return new CaptureStreamConfig(templateType, new ArrayList(surfaces), new ArrayList(options));
    }
}
