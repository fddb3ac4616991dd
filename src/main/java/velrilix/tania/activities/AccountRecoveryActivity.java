/*
 * Logs a returning user back in with email and password. On success, the server's response string
 * is Base64-decoded and written as the consent file in app-private storage. The "needsToRegister"
 * flag is then cleared so App stops redirecting to GettingStartedActivity, and MainActivity opens.
 * A second button leads to ForgotPasswordActivity. The request carries the device token from
 * GlobalValues, which is still null if Firebase has not answered yet.
 */
package velrilix.tania.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import velrilix.tania.GlobalValues;
import velrilix.tania.R;
import velrilix.tania.networking.SendLoginCredentials;
import velrilix.tania.utils.URLEventListener;

public class AccountRecoveryActivity extends AppCompatActivity {

    private static final String TAG = "AccountRecoveryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_recovery);

        Button recoverButton = findViewById(R.id.recoverButton);
        Button forgotPasswordButton = findViewById(R.id.forgotPasswordButton);
        // Passing null removes the button's default text transformation, so labels show exactly as
        // written in the resources.
        recoverButton.setTransformationMethod(null);
        forgotPasswordButton.setTransformationMethod(null);

        /* -----------
         * RECOVER BUTTON
         * */
        recoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAccountRecoveryRequest();
            }
        });

        /* -----------
         * FORGOT PASSWORD BUTTON
         * */
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountRecoveryActivity.this, ForgotPasswordActivity.class);
                startActivity(intent);
            }
        });
    }


    /**
     * Only empty strings are rejected: if either field is empty, a toast is shown and nothing is
     * sent. Whitespace-only input still goes to the server.
     */
    private void sendAccountRecoveryRequest() {
        EditText emailEditText = findViewById(R.id.emailTextRecover);
        EditText passwordEditText = findViewById(R.id.passwordTextRecover);

        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        if (!email.equals("") && !password.equals("")) {

            final ProgressDialog progressDialog = ProgressDialog.show(this, "Recovering Account", getString(R.string.progressDialogDescriptionText));

            new SendLoginCredentials(new URLEventListener() {
                @Override
                public void onSuccess(String result) {
                    // The dialog is dismissed in both callbacks, so it cannot stay on screen after
                    // the request ends.
                    progressDialog.dismiss();

                    // Errors while decoding or writing are only logged, so login still completes
                    // even if the consent file could not be restored.
                    restoreConsentForm(result);

                    final Context context = AccountRecoveryActivity.this;

                    // update shared preferences
                    SharedPreferences sharedPreferences = context.getSharedPreferences("prefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // apply() updates the in-memory preferences at once and writes to disk later,
                    // so App's next read of this key already sees false.
                    editor.putBoolean("needsToRegister", false);
                    editor.apply();

                    Intent intent = new Intent(AccountRecoveryActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);

                    Toast.makeText(getApplicationContext(), "Login successful!", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(Exception e) {
                    progressDialog.dismiss();
                    Toast.makeText(AccountRecoveryActivity.this, "Couldn't recover account!\nTry again later with the correct credentials...", Toast.LENGTH_LONG).show();
                    Log.e(TAG, "Error occurred while sending account recovery request to server...");
                    e.printStackTrace();
                }
            }).execute(GlobalValues.getInstance().getDeviceToken(), emailEditText.getText().toString(), passwordEditText.getText().toString());

        }

        else {
            Toast.makeText(this, "All fields are needed!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Decodes with NO_WRAP and writes the bytes to the file named by consentFileName, replacing
     * any earlier content. Bad Base64 raises IllegalArgumentException and leaves the file
     * untouched. The finally block closes the stream whether writing succeeded or failed.
     */
    private void restoreConsentForm(String base64ConsentForm) {
        byte[] consentDecoded;
        FileOutputStream consentFileOutputStream = null;

        try {
            consentDecoded = Base64.decode(base64ConsentForm, Base64.NO_WRAP);

            File file = new File(getFilesDir(), getString(R.string.consentFileName));
            consentFileOutputStream = new FileOutputStream(file);
            consentFileOutputStream.write(consentDecoded);

            Log.d(TAG, "Consent form restored successfully");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid Base64 string", e);
        } catch (IOException e) {
            Log.e(TAG, "Error writing consent form", e);
        } finally {
            if (consentFileOutputStream != null) {
                try {
                    consentFileOutputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing FileOutputStream", e);
                }
            }
        }
    }
}
