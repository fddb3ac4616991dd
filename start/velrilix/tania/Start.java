package velrilix.tania;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import example.backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: boots the app on Robolectric, its host here, as a phone does, with the backend
 * stand-in running, and prints the screen that shows with its texts and buttons.
 * Run: mvn -q test-compile exec:exec@start
 */
public class Start {

    public static void main(String[] args) throws Exception {
        Result result = new JUnitCore().run(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric creates the manifest's Application (App) before boot() runs. */
    @RunWith(RobolectricTestRunner.class)
    public static class Phone {

        @Test
        public void boot() throws Exception {
            Backend.start();
            Application app = RuntimeEnvironment.getApplication();
            Activity screen = null;
            // The launcher activity, then each screen started on top of it, as the phone shows them;
            // the system's own screens, such as its permission request, are not the app's.
            for (Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
                 intent != null; intent = shadowOf(app).getNextStartedActivity()) {
                ComponentName activity = intent.resolveActivity(app.getPackageManager());
                if (activity != null) {
                    screen = Robolectric.buildActivity(Class.forName(activity.getClassName())
                            .asSubclass(Activity.class), intent).setup().get();
                }
            }
            // The device token arrives on the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            print(screen.getWindow().getDecorView());
        }

        private static void print(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof EditText) {
                System.out.println("  [field] " + ((EditText) view).getHint());
            } else if (view instanceof Button) {
                System.out.println("  [button" + (view.isEnabled() ? "] " : ", disabled] ") + ((Button) view).getText());
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
