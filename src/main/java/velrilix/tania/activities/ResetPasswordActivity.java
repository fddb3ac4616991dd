package velrilix.tania.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import velrilix.tania.GlobalValues;
import velrilix.tania.R;
import velrilix.tania.networking.SendResetPassword;
import velrilix.tania.utils.URLEventListener;

/**
 * This Activity is an extension of AppCompatActivity that handles the process of resetting
 * a user's password.
 * The user enters a new password this Activity's UI. That information, combined with the
 * forgotPasswordKey, is used to reset the user's password.
 */
public class ResetPasswordActivity extends AppCompatActivity {

    /**
     * Stays null unless the Activity was opened through an ACTION_VIEW link. It is read only when
     * the reset request is sent.
     */
    private String FORGOT_PASSWORD_KEY; // to hold the ForgotPasswordKey passed on from the resetPassword URL

    private static final String TAG = "ResetPasswordActivity";

    /**
     * This Activity will be receiving an intent containing the forgotPasswordKey
     *
     * @param savedInstanceState Bundle that holds/may hold information from previous invocation
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        // get intent that started this Activity
        Intent intent = getIntent();
        // extract forgotPasswordKey outside URL if we got one
        if(Intent.ACTION_VIEW.equals(intent.getAction())){
            // getQueryParameter returns null when the link has no forgotPasswordKey parameter, so
            // the key can still be null after this branch.
            FORGOT_PASSWORD_KEY = intent.getData().getQueryParameter("forgotPasswordKey");
            Log.d(TAG, "ForgotPasswordKey received");
        }
        else{
            Log.wtf(TAG, "Activity started from somewhere other than the browser!");
        }

        // unpack buttons
        Button resetButton = findViewById(R.id.buttonResetPassword);

        // prevent from transforming the information inside the button to uppercase
        resetButton.setTransformationMethod(null);

        // reset password onClick listener
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                sendPasswordResetRequest();
            }
        });




    }

    /**
     * This method uses the input from the user as well as the ForgotPasswordKey to send a xhr request
     * to the back-end server in order to redefine their password.
     */
    private void sendPasswordResetRequest(){

        // unpack EditText widgets
        EditText newPassEditText = findViewById(R.id.editTextNewPassword);
        EditText confPassEditText = findViewById(R.id.editTextConfirmPassword);

        // get information from EditText widgets
        String newPass = newPassEditText.getText().toString();
        String confPass = confPassEditText.getText().toString();

        // make sure input is valid
        if(!newPass.equals(confPass) || newPass.equals("")){
            // Mismatched or empty input stops here before any dialog or request. Only the exact
            // empty string is rejected: a password of spaces passes, and no length rule applies.
            Toast.makeText(this, "Both fields must match and can't be blank!", Toast.LENGTH_LONG).show();
            return;
        }

        // show progress dialog while comms. are taking place
        final ProgressDialog progressDialog = ProgressDialog.show(this, "Resetting Password",
                getString(R.string.progressDialogDescriptionText));

        // prepare xhr request
        URLEventListener urlEventListener = new URLEventListener() {

            @Override
            public void onSuccess() {
                // when succeed, dismiss progress dialog and alert user
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Success!\nYou can login with your new password now.", Toast.LENGTH_SHORT).show();
                // return to the GettingStartedActivity
                Intent intent = new Intent(getApplicationContext(), GettingStartedActivity.class);
                // The Intent is built from the application context, so it is given
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            /**
             * Prints the stack trace and notifies the user when connecting with the server
             * was not possible.
             * @param e Exception thrown in contacting the server side
             */
            @Override
            public void onFailure(Exception e) {
                // whem server error occurs, dismiss progress dialog and alert user
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "An error occurred while trying to register. Please try again.", Toast.LENGTH_LONG).show();
                // print stack trace
                Log.e(TAG, "Couldn't reset password!");
                e.printStackTrace();
            }
        };

        // send info
        SendResetPassword sendResetPassword = new SendResetPassword(urlEventListener);
        // add deviceToken to the front of the networking information array
        String deviceToken = GlobalValues.getInstance().getDeviceToken();
        // execute passes these as one array in this order: deviceToken, newPass, key. Reordering
        // them changes which value sits at each index that SendResetPassword receives.
        sendResetPassword.execute(deviceToken, newPass, FORGOT_PASSWORD_KEY);
    }
}
