/*
 * These tests drive the Main screen and its bottom-navigation tabs: assessments status and
 * surveys, the consent PDF, and withdrawal, plus the experience link that enrolls a participant.
 * open() grants the notification permission and builds MainActivity. select() switches tabs
 * through the BottomNavigationView and runs pending fragment transactions, so the new fragment is
 * attached by the time it returns. The tests change backend state with post() between refreshes,
 * and waitForStatus polls the status text until the background fetch has shown its result.
 * GlobalValues.countObservers shows that closed screens and hidden fragments stop listening for
 * the token.
 */
package velrilix.tania;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.researchstack.backbone.ui.ViewTaskActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import example.backend.Backend;
import velrilix.tania.activities.ExperienceRegistrationActivity;
import velrilix.tania.activities.GettingStartedActivity;
import velrilix.tania.activities.MainActivity;
import velrilix.tania.fragments.AssessmentsFragment;
import velrilix.tania.fragments.ConsentFragment;
import velrilix.tania.fragments.WithdrawFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainTest extends AppTest {

    /**
     * The enrolled status opens with this sentence and a second sentence follows it, so tests
     * append the count or the all-answered text.
     */
    private static final String ENROLLED = "You're enrolled in Daily Well-being, by Velrilix University.";
    private static final String NOT_ENROLLED = "You are not enrolled in any experience.\n"
            + "If you think this is a mistake, contact your supervisors.";

    @Test
    public void experienceLinkEnrollsTheParticipant() throws Exception {
        String token = token();
        // EXPERIENCE_LINK followed by "1" is the link for experience id 1, and the app declares
        // ExperienceRegistrationActivity as its handler.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(Backend.EXPERIENCE_LINK + "1"));
        assertEquals(ExperienceRegistrationActivity.class.getName(),
                link.resolveActivity(app.getPackageManager()).getClassName());
        ActivityController<ExperienceRegistrationActivity> screen =
                Robolectric.buildActivity(ExperienceRegistrationActivity.class, link).setup();
        Activity activity = screen.get();
        assertEquals(app.getString(R.string.experienceRegistrationDescriptionText),
                ((TextView) activity.findViewById(R.id.experienceRegistrationText)).getText().toString());

        // Entering the experience sends the enrollment and then opens Main.
        activity.findViewById(R.id.buttonEnterExperience).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Once enrollment is done, the backend's status for the token names the experience.
        assertTrue(post("status.php?tk=" + token, "{}").contains("Daily Well-being"));
        // Destroying the screen must remove its token observer.
        screen.destroy();
        assertEquals("a closed screen stops observing", 0, GlobalValues.getInstance().countObservers());
    }

    @Test
    public void mainShowsTheTitleAndEachTabsFragment() throws Exception {
        token();
        MainActivity main = open();
        // The toolbar title is "TANIA".
        assertEquals("TANIA", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
        // The assessments tab is shown first.
        assertTrue(tab(main) instanceof AssessmentsFragment);
        // Lets the first status fetch finish before the tabs are switched.
        waitForStatus(main, NOT_ENROLLED);
        assertTrue(tab(select(main, R.id.nav_consent)) instanceof ConsentFragment);
        assertTrue(tab(select(main, R.id.nav_settings)) instanceof WithdrawFragment);
        assertTrue(tab(select(main, R.id.nav_assessments)) instanceof AssessmentsFragment);
        // After all three tabs have been shown, only the fragment on screen still observes the
        // token.
        assertEquals("only the shown tab observes", 1, GlobalValues.getInstance().countObservers());
    }

    @Test
    public void statusShowsNotEnrolled_available_answered_andAFailedFetch() throws Exception {
        String token = token();
        MainActivity main = main(R.id.nav_assessments);
        waitForStatus(main, NOT_ENROLLED);
        // Not enrolled: the survey button is hidden and refresh is offered.
        assertButtons(main, View.INVISIBLE, View.VISIBLE);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.nextSurveyTextView).getVisibility());

        // Enrolls the token directly on the backend, and refresh then picks up the change.
        post("inscripcionExperiencia.php", "{\"token\":\"" + token + "\",\"id_experiencia\":\"1\"}");
        main.findViewById(R.id.refreshButton).performClick();
        // One survey has been delivered and none answered, so the survey button shows and refresh
        // hides.
        waitForStatus(main, ENROLLED + " So far, you have completed 0 out of 1 delivered surveys.");
        assertEquals("Survey available!", text(main, R.id.nextSurveyTextView));
        assertButtons(main, View.VISIBLE, View.INVISIBLE);

        // The answer is sent as a JSON string nested inside the outer JSON, hence the doubly
        // escaped quotes, and "preguntas" is empty.
        post("parseAnswers.php", "{\"os\":\"Android\",\"data\":\"{\\\"id_subquestionnair\\\":\\\"11\\\","
                + "\\\"token\\\":\\\"" + token + "\\\",\\\"preguntas\\\":[]}\"}");
        main.findViewById(R.id.refreshButton).performClick();
        waitForStatus(main, ENROLLED + " You've answered all surveys. Come back later in case a new one pops up!");
        // The next survey is about a day away, and the pattern accepts either "23 hours, 59
        // minutes" or "1 days, 0 minutes".
        assertTrue(text(main, R.id.nextSurveyTextView).matches("Next survey in (23 hours, 59|1 days, 0) minutes\\."));
        assertButtons(main, View.INVISIBLE, View.VISIBLE);

        // The tab is left and opened again: only the shown fragment reacts to the failure.
        select(select(main, R.id.nav_consent), R.id.nav_assessments);
        // With this token the status request fails, which brings up the error text and the "Can't
        // verify identity!" toast.
        GlobalValues.getInstance().setDeviceToken("%zz");
        main.findViewById(R.id.refreshButton).performClick();
        waitForStatus(main, app.getString(R.string.userStatusErrorText));
        assertEquals("Can't verify identity!", ShadowToast.getTextOfLatestToast());
        // After a failure only refresh is offered.
        assertButtons(main, View.INVISIBLE, View.VISIBLE);

        // The token's return fetches the status again.
        GlobalValues.getInstance().setDeviceToken(token);
        waitForStatus(main, ENROLLED + " You've answered all surveys. Come back later in case a new one pops up!");
    }

    @Test
    public void surveyIsAnsweredAndSent_aFailedSendOffersRetry() throws Exception {
        String token = token();
        post("inscripcionExperiencia.php", "{\"token\":\"" + token + "\",\"id_experiencia\":\"1\"}");
        MainActivity main = main(R.id.nav_assessments);
        // The survey button appears only after the status fetch reports an available survey.
        waitFor(() -> main.findViewById(R.id.surveyButton).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.surveyButton).performClick();

        // The survey button starts ViewTaskActivity for a result.
        Intent taskIntent = nextStarted();
        Activity task = Robolectric.buildActivity(ViewTaskActivity.class, taskIntent).setup().get();
        // The first Next passes the opening step and reaches the first question.
        click(task, "Next");
        List<String> choices = new ArrayList<>();
        for (RadioButton choice : views(task.getWindow().getDecorView(), RadioButton.class)) {
            choices.add(choice.getText().toString());
        }
        // The question offers five choices, and only the ends carry labels.
        assertEquals(Arrays.asList("1 Not at all", "2", "3", "4", "5 Extremely"), choices);
        click(task, "Next");
        // Next with no choice made keeps the same step, so the same five buttons are still there.
        assertEquals("an unanswered question can't be passed", 5,
                views(task.getWindow().getDecorView(), RadioButton.class).size());
        // Index 2 is the choice "3", which is checked in the sent answers below.
        views(task.getWindow().getDecorView(), RadioButton.class).get(2).performClick();
        click(task, "Next");
        views(task.getWindow().getDecorView(), EditText.class).get(0).setText("Lunch with friends");
        click(task, "Done");

        // The participant is withdrawn meanwhile, so the first send fails.
        post("withdrawal.php", "{\"token\":\"" + token + "\"}");
        ShadowActivity shadowTask = shadowOf(task);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowTask.getResultCode(), shadowTask.getResultIntent());
        // The failure shows an AlertDialog, and the test waits until it is on screen.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Couldn't send answers!", 
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // Re-enrolls first, so the retry from the dialog's positive button succeeds.
        post("inscripcionExperiencia.php", "{\"token\":\"" + token + "\",\"id_experiencia\":\"1\"}");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        waitForStatus(main, ENROLLED + " You've answered all surveys. Come back later in case a new one pops up!");
        assertEquals("Answers sent!", ShadowToast.getTextOfLatestToast());
        // The last stored answer set is the one the retry sent.
        JsonObject sent = backend.getAnswers().get(backend.getAnswers().size() - 1);
        assertEquals(token, sent.get("token").getAsString());
        // The choice picked above goes as its label "3", and the free text goes as typed.
        assertEquals("3", sent.getAsJsonArray("preguntas").get(0).getAsJsonObject().get("question_answer").getAsString());
        assertEquals("Lunch with friends",
                sent.getAsJsonArray("preguntas").get(1).getAsJsonObject().get("question_answer").getAsString());
    }

    @Test
    public void consentTabHandsTheStoredPdfToTheViewer_orToastsWhenMissing() throws Exception {
        token();
        MainActivity main = main(R.id.nav_consent);
        // With no consent file, the tab shows a toast and the viewer stays recycled, with nothing
        // loaded.
        assertEquals("Consent file not found", ShadowToast.getTextOfLatestToast());
        assertTrue(((PDFView) main.findViewById(R.id.pdf_viewer)).isRecycled());

        // Writes a file that starts with a PDF header, so the tab finds a consent to open.
        Files.write(new File(app.getFilesDir(), app.getString(R.string.consentFileName)).toPath(),
                "%PDF-1.4".getBytes());
        // Clears the earlier toast, so the null check below shows this visit made none.
        ShadowToast.reset();
        // Selecting the tab again makes it look for the file anew.
        select(main, R.id.nav_consent);
        // Pdfium's renderer needs a device: on the JVM the viewer gets as far as opening the file.
        waitFor(() -> ShadowLog.getLogsForTag("PDFView").stream().anyMatch(log -> log.throwable != null
                && String.valueOf(log.throwable.getMessage()).contains("nativeOpenDocument")));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withdrawSendsOnConfirmOnly() throws Exception {
        String token = token();
        post("inscripcionExperiencia.php", "{\"token\":\"" + token + "\",\"id_experiencia\":\"1\"}");
        MainActivity main = main(R.id.nav_settings);
        // The settings tab shows the withdraw description.
        assertEquals(app.getString(R.string.withdrawDescriptionText), text(main, R.id.withdrawText));

        main.findViewById(R.id.withdrawButton).performClick();
        // Cancel sends nothing, so the backend still lists the experience.
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(post("status.php?tk=" + token, "{}").contains("Daily Well-being"));

        main.findViewById(R.id.withdrawButton).performClick();
        // Lets the confirmation dialog appear before its button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        // Confirm sends the request, and the participant leaves the tab before the server answers.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // runOneTask runs just the next queued main-thread task instead of idling the looper, and
        // the tab is switched before the rest run.
        shadowOf(Looper.getMainLooper()).runOneTask();
        select(main, R.id.nav_assessments);
        // The withdrawal still ends on Getting Started after the tab was left.
        assertEquals(GettingStartedActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The default is false, so this passes only if withdrawal stored true.
        assertTrue(app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("needsToRegister", false));
        assertTrue("the token stays out of the log",
                ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(token)));
        // "No hay nada" is the backend's status reply once the token is withdrawn.
        assertEquals("No hay nada", post("status.php?tk=" + token, "{}"));
    }

    private MainActivity main(int tab) {
        // Opens Main and switches straight to the given tab.
        return select(open(), tab);
    }

    private static MainActivity open() {
        // The permission is granted before the screen is built, so Main starts with it already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Attaches the first tab's fragment now, not on a later looper pass.
        main.getSupportFragmentManager().executePendingTransactions();
        return main;
    }

    private static MainActivity select(MainActivity main, int tab) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation_menu)).setSelectedItemId(tab);
        main.getSupportFragmentManager().executePendingTransactions();
        return main;
    }

    private static Fragment tab(MainActivity main) {
        // Returns whichever fragment currently fills the mainFragment container.
        return main.getSupportFragmentManager().findFragmentById(R.id.mainFragment);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitForStatus(Activity activity, String status) throws InterruptedException {
        // The status text is set after the background fetch, so it is polled until it matches
        // exactly.
        waitFor(() -> status.equals(text(activity, R.id.statusTextView)));
    }

    /**
     * A visible button must also be enabled, and a hidden one is checked for visibility only.
     */
    private static void assertButtons(Activity activity, int survey, int refresh) {
        Button surveyButton = activity.findViewById(R.id.surveyButton);
        Button refreshButton = activity.findViewById(R.id.refreshButton);
        assertEquals(survey, surveyButton.getVisibility());
        assertTrue(survey != View.VISIBLE || surveyButton.isEnabled());
        assertEquals(refresh, refreshButton.getVisibility());
        assertTrue(refresh != View.VISIBLE || refreshButton.isEnabled());
    }
}
