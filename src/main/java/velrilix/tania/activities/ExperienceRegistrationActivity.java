/*
 * Enrols the user in the experience named by the "id" query parameter of the VIEW intent that
 * opened this screen. The enter button is enabled only while both the GlobalValues device token
 * and that id are present. Until the token arrives the screen shows loading text, and it observes
 * GlobalValues so it switches state when App sets the token. Clicking sends the token and id, and
 * on success opens MainActivity.
 */
package velrilix.tania.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Observable;
import java.util.Observer;

import velrilix.tania.GlobalValues;
import velrilix.tania.R;
import velrilix.tania.networking.SendExperienceRegistration;
import velrilix.tania.utils.URLEventListener;

public class ExperienceRegistrationActivity extends AppCompatActivity implements Observer {

    private static final String TAG = "ExperienceRegistrationActivity";

    /**
     * Stays null when the screen is launched without ACTION_VIEW, or when the link has no "id"
     * parameter.
     */
    private String EXPERIENCE_TOKEN;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_experience_registration);

        Intent intent = getIntent();
        final String action = intent.getAction();

        if (Intent.ACTION_VIEW.equals(action)) {
            final Uri data = intent.getData();
            EXPERIENCE_TOKEN = data.getQueryParameter("id");
            Log.d(TAG, "Experience Token is " + EXPERIENCE_TOKEN);
        } else {
            // On this path enableInteraction may still run below and replace the error text. The
            // button stays disabled anyway, because EXPERIENCE_TOKEN is null.
            Log.wtf(TAG, "Activity started from somewhere other than the browser!");
            disableInteraction();
        }

        // The observer is added before the token is read, so any later change reaches update().
        startObservingGlobals();
        if (GlobalValues.getInstance().getDeviceToken() == null) {
            disableInteractionTemporarily();
        } else {
            enableInteraction();
        }

        Button experienceButton = findViewById(R.id.buttonEnterExperience);
        experienceButton.setTransformationMethod(null);
        experienceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRegistrationRequest();
            }
        });

    }

    private void startObservingGlobals() {
        GlobalValues.getInstance().addObserver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the observer matters because the singleton would otherwise keep this destroyed
        // activity and keep calling findViewById on it.
        GlobalValues.getInstance().deleteObserver(this);
    }

    @Override
    public void update(Observable o, Object arg) {
        if ((o instanceof GlobalValues) && (arg instanceof GlobalValues.ValueKey)) {
            if (((GlobalValues.ValueKey) arg).getKey() == GlobalValues.ValueName.DEVICE_TOKEN) {
                if (GlobalValues.getInstance().getDeviceToken() == null) {
                    disableInteraction();
                } else {
                    enableInteraction();
                }
            }
        }
    }

    private void enableInteraction() {
        Button experienceButton = findViewById(R.id.buttonEnterExperience);
        TextView experienceDescription = findViewById(R.id.experienceRegistrationText);

        // Without an experience token from a link there is nothing to register in.
        experienceButton.setEnabled(EXPERIENCE_TOKEN != null);
        experienceDescription.setText(R.string.experienceRegistrationDescriptionText);
    }

    private void disableInteraction() {
        Button experienceButton = findViewById(R.id.buttonEnterExperience);
        TextView experienceDescription = findViewById(R.id.experienceRegistrationText);

        experienceButton.setEnabled(false);
        experienceDescription.setText(R.string.tokenErrorText);
    }

    private void disableInteractionTemporarily() {
        Button experienceButton = findViewById(R.id.buttonEnterExperience);
        TextView experienceDescription = findViewById(R.id.experienceRegistrationText);

        experienceButton.setEnabled(false);
        experienceDescription.setText(R.string.loadingText);
    }

    private void sendRegistrationRequest() {
        // Both callbacks dismiss the dialog. Only success leaves this screen; failure keeps it
        // open so the button can be pressed again.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "Registering in Experience", getString(R.string.progressDialogDescriptionText));

        new SendExperienceRegistration(new URLEventListener() {
            @Override
            public void onSuccess() {

                progressDialog.dismiss();

                Context context = ExperienceRegistrationActivity.this;
                Intent intent = new Intent(ExperienceRegistrationActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

                Toast.makeText(getApplicationContext(), "You have been registered!", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(Exception e) {
                progressDialog.dismiss();
                Toast.makeText(ExperienceRegistrationActivity.this, "Oops! Something went wrong...\nPlease try again", Toast.LENGTH_LONG).show();
                Log.e(TAG, "Error occurred while sending registration request to server...");
                e.printStackTrace();
            }
        }).execute(GlobalValues.getInstance().getDeviceToken(), EXPERIENCE_TOKEN);
    }

}
