/*
 * Sets up app-wide state when the process starts. It initialises ResearchStack storage with a
 * PinCodeConfig, an unencrypted provider, plain file access and a SQLite helper. It then asks
 * Firebase Messaging for the device token; once the token arrives it is stored in GlobalValues and
 * registered with Amazon SNS on a worker thread. Separately, a shared-preferences flag decides
 * whether GettingStartedActivity is opened. The redirect check does not wait for the token, so
 * screens that need the token observe GlobalValues instead.
 */
package velrilix.tania;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.researchstack.backbone.StorageAccess;
import org.researchstack.backbone.storage.database.sqlite.DatabaseHelper;
import org.researchstack.backbone.storage.file.PinCodeConfig;
import org.researchstack.backbone.storage.file.SimpleFileAccess;
import org.researchstack.backbone.storage.file.UnencryptedProvider;

import velrilix.tania.activities.GettingStartedActivity;

/***
 * Custom implementation of the android.app.Application class; handles global initialisation tasks
 */
public class App extends Application {

    private static final String TAG = "App";

    private static final String IDENTITY_POOL_ID = "YOUR_IDENTITY_POOL_ID";
    /**
     * These key and file names must match the literals "needsToRegister" and "prefs" that
     * AccountRecoveryActivity writes, or a successful login would never stop the redirect.
     */
    private static final String NEEDS_TO_REGISTER_KEY = "needsToRegister";
    private static final String PREFS_NAME = "prefs";

    @Override
    public void onCreate() {
        // Storage is initialised first so later code can rely on StorageAccess.
        // retrieveFirebaseToken only starts an asynchronous request, so the redirect check runs
        // right after it without waiting for the result.
        super.onCreate();

        initializeStorageAccess();
        retrieveFirebaseToken();
        checkAndRedirectForRegistration();
    }


    /**
     * Fills the StorageAccess singleton with its four collaborators; the database is opened under
     * the name "appdb" at version 1.
     */
    private void initializeStorageAccess() {

        PinCodeConfig dummyPinCodeConfig = new PinCodeConfig();
        UnencryptedProvider unencryptedProvider = new UnencryptedProvider();
        SimpleFileAccess simpleFileAccess = new SimpleFileAccess();
        DatabaseHelper dbHelper = new DatabaseHelper(this, "appdb", null, 1);
        StorageAccess.getInstance().init(dummyPinCodeConfig, unencryptedProvider, simpleFileAccess, dbHelper);

    }


    /**
     * The listener stores the token and starts SNS registration only on success. On failure,
     * GlobalValues keeps its previous token (null on first launch), and no SNS registration is
     * attempted.
     */
    private void retrieveFirebaseToken() {

        Toast.makeText(getApplicationContext(), "Waiting for token...", Toast.LENGTH_LONG).show();

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            Toast.makeText(getApplicationContext(), "Couldn't retrieve token!", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        // Must come before registerWithSNS, because SNSRegister reads the token
                        // from GlobalValues rather than taking it as an argument. Setting it also
                        // notifies observers such as ExperienceRegistrationActivity, which then
                        // enable their buttons.
                        GlobalValues.getInstance().setDeviceToken(token);

                        Log.d(TAG, "Got token");
                        Toast.makeText(getApplicationContext(), "Got token!", Toast.LENGTH_LONG).show();

                        registerWithSNS();
                    }
                });

    }

    // uses SNSRegister to register this device's token with SNS
    private void registerWithSNS() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The Cognito provider and the SNS client are built on this worker thread rather
                // than the main thread. The provider is bound to the US East 1 region.
                CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                        //Context to listen to change in authentication state, std.
                        getApplicationContext(),
                        //Cognito identity pool ID of the role/role with SNS permissions
                        IDENTITY_POOL_ID,
                        //Region were SNS role was created, Should be same used in Cognito
                        Regions.US_EAST_1);

                new SNSRegister(credentialsProvider).execute();
            }
        }).start();

    }


    /**
     * The flag defaults to true, so a first launch with no stored value is always sent to
     * GettingStartedActivity. FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
     * from the Application context, not from an Activity.
     */
    private void checkAndRedirectForRegistration() {
        // check if registration already happened
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        boolean needsToRegister = sharedPreferences.getBoolean(NEEDS_TO_REGISTER_KEY, true);

        if (needsToRegister) {
            Log.d(TAG, "Redirecting to GettingStarted");
            Intent intent = new Intent(this, GettingStartedActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

}
