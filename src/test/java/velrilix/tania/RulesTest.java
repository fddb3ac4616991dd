/*
 * Pins down the rules the app's jobs rely on: the texts UserStatusModel builds from the backend's
 * status fields, how question type codes map to names, that senders report bad input as failures,
 * and how backend refusals reach a sender's listener. Models are parsed straight from JSON with
 * Gson, so no request is needed. Each sender test hands an Outcome to the sender and then blocks
 * on it until some callback has fired.
 */
package velrilix.tania;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import example.backend.Backend;
import velrilix.tania.activities.ExperienceRegistrationActivity;
import velrilix.tania.models.AssessmentModel;
import velrilix.tania.models.EmptyUserStatusModel;
import velrilix.tania.models.QuestionModel;
import velrilix.tania.models.UserStatusModel;
import velrilix.tania.networking.FetchAssessment;
import velrilix.tania.networking.FetchUserStatus;
import velrilix.tania.networking.SendConsentForm;
import velrilix.tania.networking.SendLoginCredentials;
import velrilix.tania.networking.SendRecoveryEmail;
import velrilix.tania.utils.URLEventListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The rules that the jobs rest on. */
public class RulesTest extends AppTest {

    @Test
    public void userStatusTexts() {
        // Each value reads days:hours:minutes, and at most two units are shown. With days set,
        // hours follow unless they are zero, in which case minutes follow: 2:0:15 gives days and
        // minutes, and 1:2:3 gives days and hours. With only hours, minutes follow even when they
        // are zero.
        assertEquals("Next survey in 2 days, 15 minutes.", status("'time_to_next':'2:0:15'").getTimeToNext());
        assertEquals("Next survey in 1 days, 2 hours.", status("'time_to_next':'1:2:3'").getTimeToNext());
        assertEquals("Next survey in 3 hours, 0 minutes.", status("'time_to_next':'0:3:0'").getTimeToNext());
        assertEquals("Next survey in 7 minutes.", status("'time_to_next':'0:0:7'").getTimeToNext());
        // An all-zero value leaves no unit to print, and this is the text that results.
        assertEquals("Next survey in .", status("'time_to_next':'0:0:0'").getTimeToNext());
        // A missing part ('1:2:') or one that is not a number ('1:x:3') gives an ellipsis instead
        // of a count.
        assertEquals("Next survey in ...", status("'time_to_next':'1:2:'").getTimeToNext());
        assertEquals("Next survey in ...", status("'time_to_next':'1:x:3'").getTimeToNext());
        // A null time means no survey remains, and the text says so instead of counting down.
        assertEquals("No more surveys for now.\nCome back later!", status("'time_to_next':null").getTimeToNext());
        // available_now wins over the time value, even when that value is all zero.
        assertEquals("Survey available!", status("'time_to_next':'0:0:0','available_now':true").getTimeToNext());

        // With no survey counts in the JSON, the text says all surveys are answered. With 1
        // completed of 3 sent, it reports both numbers.
        assertEquals("You're enrolled in E, by I. You've answered all surveys. Come back later in case a new "
                + "one pops up!", status("'experiencia':'E','institucion':'I'").toString());
        assertEquals("You're enrolled in E, by I. So far, you have completed 1 out of 3 delivered surveys.",
                status("'experiencia':'E','institucion':'I','surveys_completed':1,'surveys_sent':3").toString());
        assertEquals("You are not enrolled in any experience.\nIf you think this is a mistake, contact your "
                + "supervisors.", new EmptyUserStatusModel().toString());
    }

    @Test
    public void questionTypes() {
        // Code '1' is SCALED and '2' is OPEN. An unknown code such as '9' also falls back to OPEN.
        assertEquals("SCALED", new Gson().fromJson("{'id_type':'1'}", QuestionModel.class).getType());
        assertEquals("OPEN", new Gson().fromJson("{'id_type':'2'}", QuestionModel.class).getType());
        assertEquals("OPEN", new Gson().fromJson("{'id_type':'9'}", QuestionModel.class).getType());
    }

    @Test
    public void sendersRefuseWrongInputsWithoutARequest() throws Exception {
        // Each sender below gets an input the test expects it to reject: login with these two
        // strings, consent with an empty second argument, and the status fetch with a null token.
        // failure() then asserts that the listener got an exception.
        Outcome login = new Outcome();
        new SendLoginCredentials(login).execute("token", "email");
        assertNotNull(login.failure());

        Outcome consent = new Outcome();
        new SendConsentForm(consent).execute("token", "", "2026-01-01");
        assertNotNull(consent.failure());

        Outcome status = new Outcome();
        new FetchUserStatus(status).execute((String) null);
        assertNotNull(status.failure());
    }

    @Test
    public void sendersTellTheBackendsRefusalsApart() throws Exception {
        // token() and the helpers used below come from AppTest.
        String token = token();
        Outcome noSurvey = new Outcome();
        new FetchAssessment(noSurvey).execute(token);
        // A token with no due questionnaire is refused by the backend, but the test expects that
        // refusal as a success carrying an empty assessment, not as a failure.
        assertTrue("Error:NoHa gives an empty assessment", ((AssessmentModel) noSurvey.success()).isEmpty());

        Outcome unknownEmail = new Outcome();
        // An address the backend has no participant for must reach the listener as a failure.
        new SendRecoveryEmail(unknownEmail).execute("nobody@study.example");
        assertNotNull(unknownEmail.failure());

        // The link opens the registration screen for experience id 99. Clicking enter is expected
        // to show the generic error toast rather than a success.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(Backend.EXPERIENCE_LINK + "99"));
        Activity activity = Robolectric.buildActivity(ExperienceRegistrationActivity.class, link).setup().get();
        activity.findViewById(R.id.buttonEnterExperience).performClick();
        waitForToast("Oops! Something went wrong...\nPlease try again");
    }

    private static UserStatusModel status(String fields) {
        // Braces are added around the field list. Gson's default lenient parsing accepts the
        // single-quoted names and strings used by the callers.
        return new Gson().fromJson("{" + fields + "}", UserStatusModel.class);
    }

    /** What a sender reported. */
    private static class Outcome extends URLEventListener {
        /**
         * Holds whichever callback fired last. It is volatile so that waitFor's polling sees a
         * value set from another thread. A null value means no callback has arrived yet.
         */
        private volatile Object result;

        @Override
        public void onSuccess() {
            // The no-argument success has no payload, so a marker string is stored to make the
            // result non-null.
            result = "success";
        }

        @Override
        public void onSuccess(String reply) {
            result = reply;
        }

        @Override
        public void onSuccess(UserStatusModel userStatus) {
            result = userStatus;
        }

        @Override
        public void onSuccess(AssessmentModel assessment) {
            result = assessment;
        }

        @Override
        public void onFailure(Exception e) {
            // Only failures are stored as an Exception, which is how success() and failure() tell
            // the two outcomes apart.
            result = e;
        }

        Object success() throws InterruptedException {
            // Blocks until any callback has set a result, then checks that it was the expected
            // kind.
            waitFor(() -> result != null);
            assertTrue("expected success, got " + result, !(result instanceof Exception));
            return result;
        }

        Exception failure() throws InterruptedException {
            waitFor(() -> result != null);
            assertTrue("expected failure, got " + result, result instanceof Exception);
            return (Exception) result;
        }
    }
}
