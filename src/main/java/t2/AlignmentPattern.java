/*
 * Stores an alignment pattern's centre and module size, tests whether a new sighting matches it,
 * and averages a matching sighting into a new pattern.
 */
package t2;

import com.google.zxing.ResultPoint;

/**
 * A QR alignment pattern's centre and module size. ZXing's own class cannot be built outside its
 * package.
 */
public final class AlignmentPattern extends ResultPoint {
    public final float estimatedModuleSize;

    public AlignmentPattern(float x, float y, float estimatedModuleSize) {
        super(x, y);
        this.estimatedModuleSize = estimatedModuleSize;
    }

    /**
     * Row i is measured against y and column j against x, each within moduleSize; the sizes then
     * match when they differ by at most 1 or by at most the stored size (stored 4, given 6:
     * difference 2, so true).
     */
    public boolean aboutEquals(float moduleSize, float i, float j) {
        if (Math.abs(i - getY()) <= moduleSize && Math.abs(j - getX()) <= moduleSize) {
            float moduleSizeDiff = Math.abs(moduleSize - estimatedModuleSize);
            return moduleSizeDiff <= 1.0f || moduleSizeDiff <= estimatedModuleSize;
        }
        return false;
    }

    /**
     * Returns a new pattern at the midpoint with the mean size and leaves this one unchanged: (x
     * 10, y 20, size 4) with i 22, j 12, size 6 gives (11, 21, 5).
     */
    public AlignmentPattern combineEstimate(float i, float j, float newModuleSize) {
        return new AlignmentPattern((getX() + j) / 2.0f, (getY() + i) / 2.0f, (estimatedModuleSize + newModuleSize) / 2.0f);
    }
}
