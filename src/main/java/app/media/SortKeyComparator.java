/*
 * Orders objects in one of three ways fixed by kind, with target supplying the data each ordering
 * needs. Kind 0 treats elements as one-element int arrays of bin indices and target as their
 * magnitudes. Kind 1 ranks SurfaceEntry objects by the container class of their surface. Any other
 * kind ranks Size objects by their distance from a Rect target.
 */
package app.media;

import android.graphics.Rect;
import android.media.MediaCodec;
import android.util.Size;

import java.util.Comparator;

import app.media.FlashQuirkHelper;
import app.camera.analysis.PreviewUseCase;

import app.cameraimpl.SurfaceEntry;

/** Comparator with three orderings, selected by {@code kind}. */
public final class SortKeyComparator implements Comparator {
    public final int kind;
    public final Object target;

    public SortKeyComparator(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        switch (this.kind) {
            case 0:
                // Peak bins by magnitude, strongest first
                int[] firstPeak = (int[]) first;
                int i = ((int[]) second)[0];
                double[] magnitudes = (double[]) this.target;
                // The arguments are swapped so larger magnitudes sort first. With
                // magnitudes[3]=2.0 and magnitudes[7]=1.5, comparing {3} with {7} gives -1.
                return Double.compare(magnitudes[i], magnitudes[firstPeak[0]]);
            case 1:
                // Preview surfaces first, MediaCodec surfaces last
                SurfaceEntry firstEntry = (SurfaceEntry) first;
                SurfaceEntry secondEntry = (SurfaceEntry) second;
                ((FlashQuirkHelper) this.target).getClass();
                Class firstClass = firstEntry.surface.containerClass;
                // Ranks are 0 for PreviewUseCase, 1 for any other class and 2 for MediaCodec, and
                // the rank difference sorts ascending.
                int i2 = firstClass == MediaCodec.class ? 2 : firstClass == PreviewUseCase.class ? 0 : 1;
                Class secondClass = secondEntry.surface.containerClass;
                return i2 - (secondClass == MediaCodec.class ? 2 : secondClass == PreviewUseCase.class ? 0 : 1);
            default:
                // Sizes by distance from the target rectangle's size
                Size size = (Size) first;
                Size size2 = (Size) second;
                Rect rect = (Rect) this.target;
                // A smaller sum of width and height differences sorts first. For a 640×480 target,
                // 640×480 scores 0 and 1280×720 scores 880.
                return (Math.abs(size.getHeight() - rect.height()) + Math.abs(size.getWidth() - rect.width())) - (Math.abs(size2.getHeight() - rect.height()) + Math.abs(size2.getWidth() - rect.width()));
        }
    }
}
