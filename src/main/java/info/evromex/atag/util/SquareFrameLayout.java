/*
 * A frame layout that measures with the width spec in both dimensions, so its height follows its
 * width.
 */
package info.evromex.atag.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {
    public SquareFrameLayout(Context context, AttributeSet attrs) { super(context, attrs); }
    @Override public final void onMeasure(int w, int h) {
        super.onMeasure(w, w);
    }
}
