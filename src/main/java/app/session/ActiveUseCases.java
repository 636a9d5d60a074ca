/*
 * Holds a raw HashSet of use cases, created empty once and never replaced.
 */
package app.session;

import java.util.HashSet;

/** The use cases whose results CaptureListener kind 1 fans out. */
public final class ActiveUseCases {
    public final HashSet useCases = new HashSet();
}
