/*
 * Confirms alignment-pattern candidates in a ZXing BitMatrix, inside the window given by startX,
 * startY, width and height. crossCheck takes a row candidate's three run lengths, finds its middle
 * column and re-measures the runs vertically there. A match whose size agrees with the module size
 * becomes a centre. Centres build up in possibleCenters across calls: the first sighting only
 * records, and a later matching one returns the combined estimate. The shared cross-check buffer
 * limits an instance to one thread at a time.
 */
package t2;

import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;

/**
 * The search window and candidate checks for OptionsHolder.findAlignmentPattern (ZXing's
 * AlignmentPatternFinder, which is package-private there). A candidate is a 1:1:1 run of
 * dark/light/dark modules in a row, confirmed down its column.
 */
public final class AlignmentFinder {
    public final BitMatrix image;
    public final ArrayList possibleCenters = new ArrayList(5);
    public final int startX;
    public final int startY;
    public final int width;
    public final int height;
    public final float moduleSize;
    private final int[] crossCheckStateCount = new int[3];

    public AlignmentFinder(BitMatrix image, int startX, int startY, int width, int height, float moduleSize) {
        this.image = image;
        this.startX = startX;
        this.startY = startY;
        this.width = width;
        this.height = height;
        this.moduleSize = moduleSize;
    }

    private static float centerFromEnd(int[] stateCount, int end) {
        // end is the index just past the third run. Runs 2, 3, 2 ending at 20 give 20 − 2 − 1.5 =
        // 16.5, the middle of the second run.
        return (end - stateCount[2]) - stateCount[1] / 2.0f;
    }

    /** True when each of the three runs is within half a module of the module size. */
    public boolean isPatternFound(int[] stateCount) {
        float maxVariance = moduleSize / 2.0f;
        for (int i = 0; i < 3; i++) {
            // With moduleSize 4 the limit is 2. A run of 3 passes and a run of 6 fails, as does a
            // run exactly 2 away, because the test is >=.
            if (Math.abs(moduleSize - stateCount[i]) >= maxVariance) {
                return false;
            }
        }
        return true;
    }

    private float crossCheckVertical(int startI, int centerJ, int maxCount, int originalStateCountTotal) {
        int maxI = image.getHeight();
        int[] stateCount = crossCheckStateCount;
        stateCount[0] = 0;
        stateCount[1] = 0;
        stateCount[2] = 0;
        int i = startI;
        // Counts set pixels upward from startI into the middle run. Running off the top edge
        // leaves no unset run above, so the result is NaN.
        while (i >= 0 && image.get(centerJ, i) && stateCount[1] <= maxCount) {
            stateCount[1]++;
            i--;
        }
        if (i < 0 || stateCount[1] > maxCount) {
            return Float.NaN;
        }
        while (i >= 0 && !image.get(centerJ, i) && stateCount[0] <= maxCount) {
            stateCount[0]++;
            i--;
        }
        if (stateCount[0] > maxCount) {
            return Float.NaN;
        }
        // Then counts down from the row below startI, adding to the same middle count, followed by
        // the unset run below it.
        i = startI + 1;
        while (i < maxI && image.get(centerJ, i) && stateCount[1] <= maxCount) {
            stateCount[1]++;
            i++;
        }
        if (i == maxI || stateCount[1] > maxCount) {
            return Float.NaN;
        }
        while (i < maxI && !image.get(centerJ, i) && stateCount[2] <= maxCount) {
            stateCount[2]++;
            i++;
        }
        if (stateCount[2] > maxCount) {
            return Float.NaN;
        }
        int stateCountTotal = stateCount[0] + stateCount[1] + stateCount[2];
        // The vertical total must be within 40% of the horizontal one. With 9 horizontally, 12
        // passes (5·3 < 18) but 13 fails (5·4 ≥ 18).
        if (5 * Math.abs(stateCountTotal - originalStateCountTotal) >= 2 * originalStateCountTotal) {
            return Float.NaN;
        }
        return isPatternFound(stateCount) ? centerFromEnd(stateCount, i) : Float.NaN;
    }

    /**
     * Checks the candidate ending at column x of row down its column. A centre seen before is
     * returned, averaged with this one; a new one is kept in possibleCenters and null returned.
     */
    public AlignmentPattern crossCheck(int row, int x, int[] stateCount) {
        int stateCountTotal = stateCount[0] + stateCount[1] + stateCount[2];
        float centerJ = centerFromEnd(stateCount, x);
        // Allows twice the horizontal middle run, so a stretched module still gets through to the
        // finer checks. The centre column is truncated, so 16.5 becomes 16.
        float centerI = crossCheckVertical(row, (int) centerJ, 2 * stateCount[1], stateCountTotal);
        if (!Float.isNaN(centerI)) {
            float estimatedModuleSize = stateCountTotal / 3.0f;
            for (Object center : possibleCenters) {
                if (((AlignmentPattern) center).aboutEquals(estimatedModuleSize, centerI, centerJ)) {
                    return ((AlignmentPattern) center).combineEstimate(centerI, centerJ, estimatedModuleSize);
                }
            }
            possibleCenters.add(new AlignmentPattern(centerJ, centerI, estimatedModuleSize));
        }
        return null;
    }
}
