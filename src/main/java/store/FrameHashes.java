/*
 * An immutable holder for one frame's three hash arrays. The constructor stores the arrays it is
 * given without copying them, so later changes to those arrays show through.
 */
package store;

/** The three PDQ hashes of one video frame. */
public final class FrameHashes {
    public final byte[] pdqHash;
    public final byte[] pdqHashSq30;
    public final byte[] pdqHashAbs800;

    public FrameHashes(byte[] pdqHash, byte[] pdqHashSq30, byte[] pdqHashAbs800) {
        this.pdqHash = pdqHash;
        this.pdqHashSq30 = pdqHashSq30;
        this.pdqHashAbs800 = pdqHashAbs800;
    }
}
