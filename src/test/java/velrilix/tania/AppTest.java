package velrilix.tania;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import example.backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: Robolectric has created App (velrilix.tania.App) and run its onCreate; the
 * backend stand-in runs on this machine. Helpers wait on the app's threads and find its views.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected final Context app = RuntimeEnvironment.getApplication();
    protected Backend backend;
    /** The screen that App.onCreate started, taken off the list of started screens. */
    protected Intent startedByApp;

    @Before
    public void freshProcess() throws Exception {
        backend = Backend.start();
        // GlobalValues is a process singleton; screens of earlier tests must not observe it.
        Field instance = GlobalValues.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        startedByApp = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs the main thread until the condition holds, letting background work finish. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out; latest toast: " + ShadowToast.getTextOfLatestToast());
            }
            Thread.sleep(20);
        }
    }

    /** The device token that App got for this install. */
    protected static String token() throws InterruptedException {
        waitFor(() -> GlobalValues.getInstance().getDeviceToken() != null);
        return GlobalValues.getInstance().getDeviceToken();
    }

    /** The next screen that the app started, once it has. */
    protected static Intent nextStarted() throws InterruptedException {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Sets up the backend's state for a test, as earlier requests from a phone would have. */
    protected static String post(String endpoint, String json) throws Exception {
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL("https://backend.example/" + endpoint).openConnection();
        connection.setDoOutput(true);
        try (OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8)) {
            out.write("data=" + URLEncoder.encode(json, "UTF-8"));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    protected static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Presses a button of the dialog on top, such as AlertDialog.BUTTON_POSITIVE. */
    protected static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Activity activity, String buttonText) {
        for (Button button : views(activity.getWindow().getDecorView(), Button.class)) {
            if (button.getText().toString().equals(buttonText)) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("No button " + buttonText);
    }
}
