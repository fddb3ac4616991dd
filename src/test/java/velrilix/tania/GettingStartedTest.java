/*
 * These tests cover the launch routing in App.onCreate and the Getting Started screen. A new
 * install lands on Getting Started while a registered one is sent on to Main, and the Create
 * Account and Recover buttons stay disabled until GlobalValues holds a device token. Create
 * Account opens the ResearchStack consent task. runConsent builds that task as its own activity
 * and steps it past its five sections. Robolectric builds each activity separately, so
 * returnResult hands the task's result code and intent back to Getting Started with receiveResult.
 * The tests then check the stored PDF, the consent preferences and the next screen.
 */
package velrilix.tania;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.researchstack.backbone.ui.ViewTaskActivity;
import org.researchstack.backbone.ui.step.layout.ConsentSignatureStepLayout;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import androidx.appcompat.app.AlertDialog;
import velrilix.tania.activities.GettingStartedActivity;
import velrilix.tania.activities.MainActivity;
import velrilix.tania.activities.UserRegistrationActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GettingStartedTest extends AppTest {

    /**
     * The same "prefs" file the app reads for needsToRegister and alreadyConsented.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE);

    @Test
    public void newInstallGoesToGettingStartedWithToken_registeredOneStays() throws Exception {
        // AppTest took this intent off the started list before the test began, so it is the one
        // App.onCreate started.
        assertEquals(GettingStartedActivity.class.getName(), startedByApp.getComponent().getClassName());
        assertNotNull(token());

        // commit writes at once, so the onCreate call below already reads false and starts no
        // screen.
        prefs.edit().putBoolean("needsToRegister", false).commit();
        ((App) app).onCreate();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Getting Started, opened again later (as after a password reset), sends them on to Main.
        Activity activity = Robolectric.buildActivity(GettingStartedActivity.class).setup().get();
        // A registered participant who opens Getting Started is sent on to Main at once.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The screen also finishes itself.
        assertTrue("Back from Main doesn't return to it", activity.isFinishing());
    }

    @Test
    public void buttonsWaitForTheToken_privacyLinkOpensTheBrowser() throws Exception {
        token();
        // The token is cleared after App set it, so the screen is built without one.
        GlobalValues.getInstance().setDeviceToken(null);
        ActivityController<GettingStartedActivity> screen =
                Robolectric.buildActivity(GettingStartedActivity.class).setup();
        Activity activity = screen.get();
        Button create = activity.findViewById(R.id.buttonCreateAccount);
        Button recover = activity.findViewById(R.id.buttonRecoverAccount);
        // With no token, both buttons start disabled.
        assertFalse(create.isEnabled() || recover.isEnabled());

        GlobalValues.getInstance().setDeviceToken("token-1");
        // Setting the token enables the buttons with no further call, so the screen must observe
        // GlobalValues.
        assertTrue(create.isEnabled() && recover.isEnabled());

        activity.findViewById(R.id.privacy_policy_link).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The privacy link opens this exact address in a browser through an ACTION_VIEW intent.
        assertEquals("https://study-portal.example/privacy_policy.html", browser.getDataString());
        // Destroying the screen must remove its observer, or GlobalValues would keep a reference
        // to a closed screen.
        screen.destroy();
        assertEquals("a closed screen stops observing", 0, GlobalValues.getInstance().countObservers());
    }

    @Test
    public void signedConsentMakesThePdf_uploadsIt_andOpensRegistration() throws Exception {
        token();
        Activity activity = Robolectric.buildActivity(GettingStartedActivity.class).setup().get();
        Activity task = runConsent(activity);
        // Agree opens a confirmation dialog, whose positive button lets the task go on.
        click(task, "Agree");
        clickDialog(AlertDialog.BUTTON_POSITIVE);

        ConsentSignatureStepLayout signature =
                views(task.getWindow().getDecorView(), ConsentSignatureStepLayout.class).get(0);
        // Done before any name or stroke must leave the task open.
        click(task, "Done");
        assertFalse("an unsigned consent can't be passed", task.isFinishing());
        views(signature, EditText.class).get(0).setText("Ana Tester");
        // The pad is the second child of the signature layout.
        View pad = signature.getChildAt(1);
        // A down, move and up gesture draws one stroke from (20, 20) to (300, 100), so the
        // signature is no longer empty.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 300, 100, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 300, 100, 0));
        click(task, "Done");

        // returnResult first checks that Done finished the task, then delivers the task's result
        // to Getting Started.
        returnResult(activity, task);
        assertEquals(UserRegistrationActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Consent form sent!", ShadowToast.getTextOfLatestToast());
        byte[] pdf = Files.readAllBytes(new File(app.getFilesDir(), app.getString(R.string.consentFileName)).toPath());
        // A PDF file starts with the bytes "%PDF".
        assertEquals("%PDF", new String(pdf, 0, 4));
        // ISO_8859_1 maps each byte to one char, so the binary PDF can be searched as text, and
        // "/Subtype/Image" marks an embedded image.
        assertTrue("the drawn signature is in the PDF",
                new String(pdf, StandardCharsets.ISO_8859_1).contains("/Subtype/Image"));
        // A signed consent sets alreadyConsented and stores the signature and the date.
        assertTrue(prefs.getBoolean("alreadyConsented", false));
        assertNotNull(prefs.getString("consentSignature", null));
        assertNotNull(prefs.getString("consentDate", null));
    }

    @Test
    public void declinedConsentSendsNothing() throws Exception {
        token();
        Activity activity = Robolectric.buildActivity(GettingStartedActivity.class).setup().get();
        Activity task = runConsent(activity);
        // Disagree ends the task without a signature.
        click(task, "Disagree");

        returnResult(activity, task);
        // Runs any work posted in reaction to the result before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(prefs.getBoolean("alreadyConsented", false));
        assertFalse(new File(app.getFilesDir(), app.getString(R.string.consentFileName)).exists());
    }

    @Test
    public void createAccountAfterConsentOpensRegistration() throws Exception {
        // With consent already recorded and a token set, Create Account skips the consent task and
        // opens registration.
        prefs.edit().putBoolean("alreadyConsented", true).commit();
        GlobalValues.getInstance().setDeviceToken("token-1");
        Activity activity = Robolectric.buildActivity(GettingStartedActivity.class).setup().get();

        activity.findViewById(R.id.buttonCreateAccount).performClick();
        assertEquals(UserRegistrationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the consent task and goes through its five sections. */
    private static Activity runConsent(Activity activity) {
        // Without consent stored, Create Account starts ViewTaskActivity for a result.
        activity.findViewById(R.id.buttonCreateAccount).performClick();
        Intent taskIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewTaskActivity.class.getName(), taskIntent.getComponent().getClassName());
        // The task is built from the captured intent, so it gets the same steps the app passed.
        Activity task = Robolectric.buildActivity(ViewTaskActivity.class, taskIntent).setup().get();
        // Each of the five sections has its own Next button.
        for (int i = 0; i < 5; i++) {
            click(task, "Next");
        }
        return task;
    }

    private static void returnResult(Activity activity, Activity task) {
        // A task that has not finished has no result to deliver.
        assertTrue(task.isFinishing());
        ShadowActivity shadowTask = shadowOf(task);
        // getNextStartedActivityForResult gives back the request the screen made, request code
        // included, so the result reaches the screen's handler.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                shadowTask.getResultCode(), shadowTask.getResultIntent());
    }
}
