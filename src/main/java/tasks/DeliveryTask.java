/*
 * Runs with a target and a value cast according to kind. Only kind 11 is told apart; every other
 * kind takes the registration-refused path.
 */
package tasks;

import android.widget.Toast;

import app.ui.ActivityResultHandler;
import app.ui.DemoRegistrationCallback;
import app.ui.HttpResponse;

import com.google.android.material.button.MaterialButton;

import info.evromex.atag.R;

/** Hands a licence server reply to the UI on the main thread. */
public final class DeliveryTask implements Runnable {

    public final Object target;
    /** 11: feedback reply (target ActivityResultHandler, value HttpResponse); 12: registration refused (target DemoRegistrationCallback, value the server's message). */
    public final int kind;
    public final Object value;

    public DeliveryTask(Object target, int kind, Object value) {
        this.target = target;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 11:
                ((ActivityResultHandler) target).showFeedbackStatus(((HttpResponse) value).statusCode == 200);
                break;

            default:
                // The activation dialog cannot be cancelled, so the button is made usable again
                // for another try.
                DemoRegistrationCallback callback = (DemoRegistrationCallback) target;
                // The button is restored to enabled, fully opaque and showing the start label, so
                // the user can try again.
                MaterialButton button = callback.button;
                button.setEnabled(true);
                button.setAlpha(1f);
                button.setText(R.string.reg_start);
                // value is cast to String here, so a value of any other type throws only after the
                // button has already been restored.
                Toast.makeText(callback.activity, (String) value, Toast.LENGTH_LONG).show();
                break;
        }
    }
}
