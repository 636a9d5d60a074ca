/*
 * Builds MainActivity through Robolectric's full lifecycle while the SERVICES rule is in place,
 * then lets the main looper run whatever setup posted. It then takes the window the user would
 * see: a showing dialog, or else the activity. The visible texts of that window are printed
 * depth-first. The same view is measured, laid out and drawn into a bitmap, which is saved as a
 * PNG.
 */
package info.evromex.atag;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): Robolectric creates the launcher activity as the device would, with
 * the stand-ins running, prints the texts the screen shows and writes target/start/screen.png.
 * Not part of the test run (see pom.xml); run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @ClassRule
    public static final WebServiceStandIn SERVICES = new WebServiceStandIn();

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs tasks posted during setup; a dialog shown from such a task would not exist yet when
        // getLatestDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog draws in its own window, so its decor view, not the activity's, holds what is
        // on top; a dialog that was dismissed falls back to the activity.
        View screen = dialog != null && dialog.isShowing()
                ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        System.out.println("== Screen texts:");
        printTexts(screen);

        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Width is fixed to the display width while height may shrink to the content, so a short
        // screen gives a short image; layout must follow measure, since draw uses the laid-out
        // bounds.
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        screen.layout(0, 0, screen.getMeasuredWidth(), screen.getMeasuredHeight());
        // createBitmap throws when either measured size is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getMeasuredWidth(), screen.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start/screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Skips a view that is not VISIBLE together with its whole subtree; a TextInputLayout with a
     * hint prints it tagged [field] and its children are still walked, so the inner field's own
     * text prints too when it is not empty.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextInputLayout && ((TextInputLayout) view).getHint() != null) {
            System.out.println("[field] " + ((TextInputLayout) view).getHint());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
