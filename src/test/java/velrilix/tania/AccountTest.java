/*
 * These tests drive the account screens (registration, account recovery, forgot password and
 * password reset) under Robolectric against the Backend that AppTest starts for each test. Each
 * test checks the screen opened next, the toasts shown, the "needsToRegister" preference and what
 * the backend now holds. The register helper first puts a consented, registered account on the
 * backend by posting requests directly, under a token other than this install's. The tests then
 * work the app's own screens on that account. Tests whose screens send the device token wait for
 * it with token() before acting.
 */
package velrilix.tania;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import velrilix.tania.activities.AccountRecoveryActivity;
import velrilix.tania.activities.ForgotPasswordActivity;
import velrilix.tania.activities.GettingStartedActivity;
import velrilix.tania.activities.MainActivity;
import velrilix.tania.activities.ResetPasswordActivity;
import velrilix.tania.activities.UserRegistrationActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {

    /**
     * A random address, so no test's account can collide with another's.
     */
    private final String email = UUID.randomUUID() + "@study.example";

    @Test
    public void registrationNeedsEveryField_thenRegistersAndOpensMain() throws Exception {
        // Waits until App has set the device token, which the registration request carries and the
        // final duplicate check reuses.
        String token = token();
        Activity activity = Robolectric.buildActivity(UserRegistrationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.nameEditText)).setText("Ana Tester");
        // Only the name is filled, so the form is rejected with a toast and no request is sent.
        activity.findViewById(R.id.registerButton).performClick();
        assertEquals("All fields are required!", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.birthDateText).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's month is zero-based: updateDate(2000, 2, 5) is March 5, which the label
        // shows as "3/5/2000".
        picker.updateDate(2000, 2, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the date-set callback updates the label before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3/5/2000", ((TextView) activity.findViewById(R.id.birthDateText)).getText().toString());
        activity.findViewById(R.id.femaleRadioButton).performClick();
        activity.findViewById(R.id.noJobRadioButton).performClick();
        ((EditText) activity.findViewById(R.id.emailText)).setText(email);
        ((EditText) activity.findViewById(R.id.passwordText)).setText("secret");
        activity.findViewById(R.id.registerButton).performClick();

        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The default is true, so this passes only if registration stored false.
        assertFalse(app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("needsToRegister", true));
        // ShadowLog keeps every log call, so no message may contain the password typed above.
        assertTrue("the password stays out of the log",
                ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("secret")));
        // Registering the same email and token again answers with text starting "Error", which
        // shows the first registration reached the backend.
        assertTrue(post("registrationAnd.php", "{\"email\":\"" + email + "\",\"token\":\"" + token + "\"}")
                .startsWith("Error"));
    }

    @Test
    public void recoveryWithRightCredentialsRestoresTheConsent_wrongOnesStay() throws Exception {
        // NO_WRAP keeps the Base64 on one line, so it can sit inside the JSON string as it is.
        String pdf = Base64.encodeToString("%PDF-1.4 consent".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // "old-" + email serves as the token, so the account belongs to a token other than this
        // install's.
        register("old-" + email, "secret", pdf);
        // Recovery sends this install's token, so it must exist before the button is pressed.
        token();
        Activity activity = Robolectric.buildActivity(AccountRecoveryActivity.class).setup().get();

        // A wrong password: the toast comes after the request fails, so the test waits for it.
        recover(activity, "wrong");
        waitForToast("Couldn't recover account!\nTry again later with the correct credentials...");
        // A failed recovery opens no screen.
        assertNull(shadowOf(activity).getNextStartedActivity());

        recover(activity, "secret");
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The consent posted in register comes back decoded from Base64 and is written under
        // consentFileName in the app's files directory.
        assertEquals("%PDF-1.4 consent", new String(Files.readAllBytes(
                new File(app.getFilesDir(), app.getString(R.string.consentFileName)).toPath()), StandardCharsets.UTF_8));
        // Recovery marks the install as registered, just as registration does.
        assertFalse(app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("needsToRegister", true));
    }

    @Test
    public void forgotPasswordMailsAResetKey_emptyEmailIsRejected() throws Exception {
        // An empty PDF string, since this test never reads the consent.
        register("old-" + email, "secret", "");
        Activity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        // With the email field empty, the screen shows a toast instead of sending.
        activity.findViewById(R.id.buttonSendEmail).performClick();
        assertEquals("Please enter your email to reset your password.", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.editTextEmailRecovery)).setText(email);
        activity.findViewById(R.id.buttonSendEmail).performClick();
        // Once the request is sent, the screen returns to Getting Started.
        assertEquals(GettingStartedActivity.class.getName(), nextStarted().getComponent().getClassName());
        // getLastResetLink holds the link the backend built for the mail, and it must carry a
        // forgotPasswordKey parameter.
        assertTrue(backend.getLastResetLink().contains("forgotPasswordKey="));
    }

    @Test
    public void resetLinkSetsTheNewPassword_mismatchSendsNothing() throws Exception {
        register("old-" + email, "secret", "");
        token();
        // The reset is asked for directly on the backend, so the test can build the link without
        // the forgot-password screen.
        post("askForEmail.php", "{\"email\":\"" + email + "\"}");
        // Through the package manager, the link resolves to ResetPasswordActivity, so opening it
        // from the mail starts that screen.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(backend.getLastResetLink()));
        assertEquals(ResetPasswordActivity.class.getName(),
                link.resolveActivity(app.getPackageManager()).getClassName());
        Activity activity = Robolectric.buildActivity(ResetPasswordActivity.class, link).setup().get();

        // The two fields differ, so the screen shows a toast and sends nothing.
        setPasswords(activity, "new-secret", "other");
        assertEquals("Both fields must match and can't be blank!", ShadowToast.getTextOfLatestToast());

        setPasswords(activity, "new-secret", "new-secret");
        assertEquals(GettingStartedActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The success toast and the return to Getting Started come only after the backend accepts
        // the new password.
        assertEquals("Success!\nYou can login with your new password now.", ShadowToast.getTextOfLatestToast());

        // Recovery with the new password succeeds, which shows the reset changed the stored one.
        recover(Robolectric.buildActivity(AccountRecoveryActivity.class).setup().get(), "new-secret");
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** A participant who consented and registered on another phone. */
    private void register(String token, String password, String pdf) throws Exception {
        // Stores the consent PDF for the token first, then registers the account under that same
        // token.
        post("getSignatureIOS.php", "{\"token\":\"" + token + "\",\"signatureDate\":\"2026-01-01\","
                + "\"signaturePDFBase64\":\"" + pdf + "\"}");
        post("registrationAnd.php", "{\"birthDate\":\"1/2/1990\",\"email\":\"" + email + "\",\"password\":\""
                + password + "\",\"gender\":\"Other\",\"hasJob\":\"No job\",\"token\":\"" + token + "\"}");
    }

    /**
     * Fills the recovery form with this test's email and the given password, then submits it.
     */
    private void recover(Activity activity, String password) {
        ((EditText) activity.findViewById(R.id.emailTextRecover)).setText(email);
        ((EditText) activity.findViewById(R.id.passwordTextRecover)).setText(password);
        activity.findViewById(R.id.recoverButton).performClick();
    }

    private static void setPasswords(Activity activity, String password, String confirmation) {
        ((EditText) activity.findViewById(R.id.editTextNewPassword)).setText(password);
        ((EditText) activity.findViewById(R.id.editTextConfirmPassword)).setText(confirmation);
        activity.findViewById(R.id.buttonResetPassword).performClick();
    }
}
