/*
 * Finds the four corners of a dark shape in a ZXing BitMatrix. A box starts around a seed point,
 * and findCorners grows each side outwards until a full pass finds no black pixel on its borders.
 * It then scans diagonal lines in from each box corner with findEdgePoint and returns the first
 * black pixels hit, each shifted one pixel, in the order top-left, bottom-left, top-right,
 * bottom-right. NotFoundException is thrown when the start box or the grown box reaches beyond the
 * image, or when a corner finds no black pixel.
 */
package detect;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;

import app.camera.analysis.AtagUtils;

public final class PatternLocator {

    public final BitMatrix image;
    public final int width;
    public final int height;
    public final int left;
    public final int right;
    public final int top;
    public final int bottom;

    public PatternLocator(BitMatrix image, int initialSize, int x, int y) throws NotFoundException {
        this.image = image;
        // width holds the matrix's row count and height its column count, so vertical bounds (top,
        // bottom) are checked against width and horizontal bounds (left, right) against height.
        width = image.getHeight();
        height = image.getWidth();
        // Integer halving makes an odd size act like the next lower even one. Size 10 around (50,
        // 40) gives left 45, right 55, top 35 and bottom 45.
        int halfSize = initialSize / 2;
        left = x - halfSize;
        right = x + halfSize;
        top = y - halfSize;
        bottom = y + halfSize;
        if (top < 0 || left < 0 || bottom >= width || right >= height) {
            throw NotFoundException.getNotFoundInstance();
        }
    }

    public PatternLocator(BitMatrix image) throws NotFoundException {
        // Seeds a 10-pixel box at the matrix centre.
        this(image, 10, image.getWidth() / 2, image.getHeight() / 2);
    }

    /**
     * With vertical true, the second BitMatrix coordinate is fixed and the first runs from start
     * to end. With false, the first coordinate is fixed and the second runs. Both ends are
     * inclusive.
     */
    public final boolean hasBlackPixel(int start, int end, int fixed, boolean vertical) {
        BitMatrix bitMatrix = image;
        if (vertical) {
            for (int y = start; y <= end; y++) {
                if (bitMatrix.get(y, fixed)) {
                    return true;
                }
            }
        } else {
            for (int x = start; x <= end; x++) {
                if (bitMatrix.get(fixed, x)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final ResultPoint[] findCorners() throws NotFoundException {
        int left = this.left;
        int right = this.right;
        int top = this.top;
        int bottom = this.bottom;
        boolean notFoundLeft = false;
        boolean notFoundRight = false;
        boolean notFoundTop = false;
        boolean notFoundBottom = false;
        boolean found = true;
        // Grow the box outwards until none of its borders touches a black pixel.
        while (found) {
            // The outer loop repeats because moving one side lengthens the other sides' borders,
            // which may then touch black pixels.
            found = false;
            boolean b = true;
            // A side keeps moving while its flag is unset or its border is still black. It first
            // crosses white space to reach the shape, then stops at the first clear line beyond
            // it; once set, the flag stays set.
            while ((b || !notFoundRight) && right < height) {
                b = hasBlackPixel(top, bottom, right, false);
                if (b) {
                    right++;
                    found = true;
                    notFoundRight = true;
                } else if (!notFoundRight) {
                    right++;
                }
            }
            // A side that reaches the image edge means the shape is not enclosed, so each such
            // case throws.
            if (right < height) {
                b = true;
                while ((b || !notFoundBottom) && bottom < width) {
                    b = hasBlackPixel(left, right, bottom, true);
                    if (b) {
                        bottom++;
                        found = true;
                        notFoundBottom = true;
                    } else if (!notFoundBottom) {
                        bottom++;
                    }
                }
                if (bottom < width) {
                    b = true;
                    while ((b || !notFoundLeft) && left >= 0) {
                        b = hasBlackPixel(top, bottom, left, false);
                        if (b) {
                            left--;
                            found = true;
                            notFoundLeft = true;
                        } else if (!notFoundLeft) {
                            left--;
                        }
                    }
                    if (left >= 0) {
                        b = true;
                        while ((b || !notFoundTop) && top >= 0) {
                            b = hasBlackPixel(left, right, top, true);
                            if (b) {
                                top--;
                                found = true;
                                notFoundTop = true;
                            } else if (!notFoundTop) {
                                top--;
                            }
                        }
                        if (top < 0) {
                            throw NotFoundException.getNotFoundInstance();
                        }
                    } else {
                        throw NotFoundException.getNotFoundInstance();
                    }
                } else {
                    throw NotFoundException.getNotFoundInstance();
                }
            } else {
                throw NotFoundException.getNotFoundInstance();
            }
        }

        // maxSize is the box width and caps the diagonal offset tried for every corner.
        int maxSize = right - left;
        ResultPoint bottomLeft = null;
        ResultPoint topLeft = null;
        ResultPoint topRight = null;
        ResultPoint bottomRight = null;

        for (int i = 1; bottomLeft == null && i < maxSize; i++) {
            // Each attempt scans a diagonal that cuts off the corner at offset i, for example i =
            // 3 from (left, bottom-3) to (left+3, bottom). i grows until a black pixel is hit.
            bottomLeft = findEdgePoint(left, bottom - i, left + i, bottom);
        }
        if (bottomLeft == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        for (int i = 1; topLeft == null && i < maxSize; i++) {
            topLeft = findEdgePoint(left, top + i, left + i, top);
        }
        if (topLeft == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        for (int i = 1; topRight == null && i < maxSize; i++) {
            topRight = findEdgePoint(right, top + i, right - i, top);
        }
        if (topRight == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        for (int i = 1; bottomRight == null && i < maxSize; i++) {
            bottomRight = findEdgePoint(right, bottom - i, right - i, bottom);
        }
        if (bottomRight == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        float brX = bottomRight.getX();
        float blX = bottomLeft.getX();
        float trX = topRight.getX();
        float tlX = topLeft.getX();
        float brY = bottomRight.getY();
        float blY = bottomLeft.getY();
        float trY = topRight.getY();
        float tlY = topLeft.getY();
        // When the bottom-right point lies in the left half of the columns, the points are shifted
        // with a different sign pattern. Otherwise each point moves one pixel toward the box
        // centre.
        if (brX < height / 2.0F) {
            return new ResultPoint[]{
                    new ResultPoint(tlX - 1.0F, tlY + 1.0F),
                    new ResultPoint(blX + 1.0F, blY + 1.0F),
                    new ResultPoint(trX - 1.0F, trY - 1.0F),
                    new ResultPoint(brX + 1.0F, brY - 1.0F)
            };
        } else {
            return new ResultPoint[]{
                    new ResultPoint(tlX + 1.0F, tlY + 1.0F),
                    new ResultPoint(blX + 1.0F, blY - 1.0F),
                    new ResultPoint(trX - 1.0F, trY + 1.0F),
                    new ResultPoint(brX - 1.0F, brY - 1.0F)
            };
        }
    }

    public final ResultPoint findEdgePoint(float x1, float y1, float x2, float y2) {
        // Samples dist points at equal steps from (x1, y1) toward (x2, y2), rounding each to a
        // pixel; the end point itself is never sampled. With a rounded distance of 4, each step
        // covers a quarter of the span.
        int dist = AtagUtils.roundToInt(AtagUtils.distance(x1, y1, x2, y2));
        float dx = (x2 - x1) / (float) dist;
        float dy = (y2 - y1) / (float) dist;
        for (int i = 0; i < dist; i++) {
            int scanX = AtagUtils.roundToInt((float) i * dx + x1);
            int scanY = AtagUtils.roundToInt((float) i * dy + y1);
            // Returns the first set pixel along the line. It returns null when none is set, and
            // also when dist rounds to 0 because the loop then never runs.
            if (image.get(scanX, scanY)) {
                return new ResultPoint(scanX, scanY);
            }
        }
        return null;
    }
}
