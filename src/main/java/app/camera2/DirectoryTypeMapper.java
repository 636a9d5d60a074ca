/*
 * Maps a zero-based state ordinal to a one-based switch case: ordinal 0 gives 1, and ordinal 2
 * gives 3.
 */
package app.camera2;

/** The switch map of the copied audio source's state switch (DeferredTask 21). */
public final class DirectoryTypeMapper {

    /** The states, in declaration order, are the switch's cases 1, 2 and 3. */
    public static int toIndex(int state) {
        return state + 1;
    }
}
