/*
 * Collects an email address and asks the server, through SendRecoveryEmail, to send a
 * password-reset message. On success it opens GettingStartedActivity; on failure it shows an error
 * toast and stays, so the user can correct the address and retry.
 */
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

import velrilix.tania.R;
import velrilix.tania.networking.SendRecoveryEmail;
import velrilix.tania.utils.URLEventListener;

public class ForgotPasswordActivity extends AppCompatActivity {

    private static final String TAG = "ForgotPasswordActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        Button sendEmailButton = findViewById(R.id.buttonSendEmail);
        // Passing null removes the button's default text transformation, so the label shows as
        // written.
        sendEmailButton.setTransformationMethod(null);

        /* -----------
         * SEND EMAIL BUTTON
         * */
        sendEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRecoveryEmail();
            }
        });

    }


    private void sendRecoveryEmail() {
        String email = ((EditText)findViewById(R.id.editTextEmailRecovery)).getText().toString();

        // Only the empty string is rejected locally. Any other text, including a malformed
        // address, is sent, and a server rejection ends in the onFailure toast.
        if (email.equals("")) {
            Toast.makeText(getApplicationContext(), "Please enter your email to reset your password.", Toast.LENGTH_LONG).show();
        } else {
            final ProgressDialog progressDialog = ProgressDialog.show(this, "Verifying Email", getString(R.string.progressDialogDescriptionText));

            new SendRecoveryEmail(new URLEventListener() {
                @Override
                public void onSuccess() {

                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Thanks!\nWe'll send you an email to reset your password.", Toast.LENGTH_SHORT).show();
                    // This activity is not finished, so it stays on the back stack behind
                    // GettingStartedActivity.
                    Intent intent = new Intent(ForgotPasswordActivity.this, GettingStartedActivity.class);
                    startActivity(intent);
                }

                @Override
                public void onFailure(Exception e) {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Error!\nPlease try again (make sure to write your email correctly)", Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "Couldn't send recovery email to server!");
                    e.printStackTrace();
                }
            }).execute(email);

        }

    }

}
