/*
 * Checks the licence gate that MainActivity puts in front of its content. With no saved licence it
 * shows an activation dialog, an unexpired licence lets the main screen open, and an expired one
 * shows a dialog that offers feedback. Each test starts from TestSupport.resetAppState, so no
 * licence or preference leaks from one test into the next. Tests that reach the server trigger an
 * action and then poll with TestSupport.waitUntil until the UI shows the reply, because the reply
 * does not arrive before performClick returns.
 */
package info.evromex.atag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenceGateTest {
    /**
     * A class rule is built once and shared by every test in the class. The feedback test later
     * reads back, through TestSupport.get, what the server side recorded.
     */
    @ClassRule
    public static final WebServiceStandIn SERVICES = new WebServiceStandIn();

    /**
     * Runs before every test, so the licence that some tests grant never carries over into the
     * next test.
     */
    @Before
    public void freshProcess() {
        TestSupport.resetAppState();
    }

    /**
     * setup() runs create, start and resume, so any dialog the gate shows is already recorded. The
     * helper fails the test unless a dialog exists and is showing. Tests that expect no dialog
     * build the activity themselves instead.
     */
    private static Dialog startAndGetDialog() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void withoutKeyTheActivationDialogAsksForNameAndEmail() {
        Dialog dialog = startAndGetDialog();
        // The numbers are view ids passed to findViewById. The next tests use the first as the
        // name field, the second as the email field and the third as the start button.
        assertTrue(dialog.findViewById(2131231206) instanceof TextInputEditText);
        assertTrue(dialog.findViewById(2131231204) instanceof TextInputEditText);
        assertTrue(dialog.findViewById(2131231208) instanceof MaterialButton);
    }

    @Test
    public void emptyNameOrBadEmailIsRefusedBeforeAnyRequest() {
        Dialog dialog = startAndGetDialog();
        TextInputEditText name = dialog.findViewById(2131231206);
        TextInputEditText email = dialog.findViewById(2131231204);
        MaterialButton start = dialog.findViewById(2131231208);

        // Email filled and name empty. The refusal toast appears and the button stays enabled. The
        // filled-form test shows that a sent request disables the button, so an enabled button
        // here means nothing was sent.
        email.setText("someone@example.org");
        start.performClick();
        assertEquals("Enter a name and a valid email", ShadowToast.getTextOfLatestToast());
        assertTrue(start.isEnabled());

        name.setText("Someone");
        // Name present but the email is malformed. This is refused in the same way, with the same
        // toast.
        email.setText("not-an-address");
        start.performClick();
        assertEquals("Enter a name and a valid email", ShadowToast.getTextOfLatestToast());
        assertTrue(start.isEnabled());
    }

    @Test
    public void filledFormIsSentAndTheServersRefusalIsShown() {
        Dialog dialog = startAndGetDialog();
        ((TextInputEditText) dialog.findViewById(2131231206)).setText("Someone");
        ((TextInputEditText) dialog.findViewById(2131231204)).setText("someone@example.org");
        MaterialButton start = dialog.findViewById(2131231208);
        start.performClick();
        // The button is disabled at once when the request goes out. This is what tells a sent
        // request apart from a local refusal.
        assertFalse(start.isEnabled());

        // The reply re-enables the button. It is a refusal, so the dialog stays open and the
        // button shows its demo label.
        TestSupport.waitUntil(() -> start.isEnabled());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("never issues a licence key"));
        assertEquals("Start 3-day demo", start.getText().toString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void savedUnexpiredLicenceOpensTheMainScreen() {
        // An expiry far in the future, so the gate shows no dialog at all.
        TestSupport.grantLicence("2099-01-01T00:00:00Z");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        // binding is set only once the main content is built, so a non-null binding shows the gate
        // was passed.
        assertNotNull(activity.findViewById(2131230830));
        assertNotNull(activity.binding);
    }

    @Test
    public void expiredLicenceShowsTheExpiredDialogWhoseFeedbackReachesTheServer() throws Exception {
        // An expiry already in the past, so the expired dialog is the one that shows.
        TestSupport.grantLicence("2000-01-01T00:00:00Z");
        AlertDialog expired = (AlertDialog) startAndGetDialog();
        Button feedback = expired.getButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Send feedback", feedback.getText().toString());

        // The neutral button opens a second dialog, the rating one, rather than reusing the
        // expired dialog.
        feedback.performClick();
        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rating != expired && rating.isShowing());
        // The positive button submits the rating. The test waits for the thanks toast, then
        // expects the feedback recorded at the admin endpoint to contain the granted-in-test
        // string, which ties it to the licence saved at the start.
        rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        TestSupport.waitUntil(() -> "Thanks for the feedback!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(TestSupport.get("https://api.tagservice.example/admin/feedback").contains("granted-in-test"));
    }
}
