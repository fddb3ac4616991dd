package velrilix.tania.activities;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

import velrilix.tania.GlobalValues;
import velrilix.tania.R;
import velrilix.tania.models.UserModel;
import velrilix.tania.networking.SendUserRegistration;
import velrilix.tania.utils.URLEventListener;

/**
 * This Activity is an extension of AppCompatActivity that handles the process of requesting
 * personal information from the user.
 *
 * The User's information will include the following:
 *
 * -Name (User will choose)
 * -Date of Birth (User will choose)
 * -Gender (User will choose)
 * -Employment Status (User will choose)
 * -Email (User will choose)
 * -Password (User will choose)
 * -DeviceToken (App will get)
 *
 * After this process is complete, the MainActivity is opened.
 *
 */

public class UserRegistrationActivity extends AppCompatActivity {

    /**
     * The tag differs from the class name, so this screen's logs appear under "RegisterActivity".
     */
    private static final String TAG = "RegisterActivity"; // used for debugging purposes

    /**
     * This onCreate references the registration layout and sets the listeners on
     * its widgets.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_registration);

        // this is the text widget that is used to call the date pick dialog when clicked on
        final TextView birthEditText = findViewById(R.id.birthDateText);

        // the listener for when the text widget is clicked on
        birthEditText.setOnClickListener(view -> {
            // open a DatePickerDialog popup
            openDatePickerNew();
        });

        //with this you have a grab to the Register button:
        Button btnRegister = findViewById(R.id.registerButton);
        // this prevents the button from forcing the text inside to uppercase
        btnRegister.setTransformationMethod(null);
        // Validation runs inside sendRegistrationData, so every click reaches it, but a request
        // goes out only when all fields are filled.
        btnRegister.setOnClickListener(view -> {
            // when clicked send the data to back-end
            sendRegistrationData();
        });



    }

    /**
     * This method uses a DatePickerDialog to get the information of the user's date of birth.
     */
    private void openDatePickerNew(){
        // DEFINITIONS

        // unpack the TextView widget
        final TextView birthEditText = findViewById(R.id.birthDateText);
        // create DatePickerDialog
        DatePickerDialog picker =
                new DatePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog_MinWidth);


        // do something when the DatePickerDialog changes
        picker.setOnDateSetListener((view, year, monthV, dayOfMonth) -> {
            // month starts at 0
            int month = monthV+1;
            // The date picker gives zero-based months, hence month = monthV + 1. For example, 5
            // March 2000 arrives as monthV=2 and is shown as "3/5/2000". There is no zero-padding,
            // so the stored string has the form M/D/YYYY.
            Log.d(TAG, "onDateSet: mm/dd/yyy: " + month + "/" + dayOfMonth + "/" + year);
            // update the TextView with the unpacked data from what the user picked
            birthEditText.setText(month + "/" + dayOfMonth + "/" + year);
        });

        // COSMETICS ON THE DIALOG

        // make sure we have some sort of window
        Objects.requireNonNull(picker.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // show dialog
        picker.show();
    }


    /**
     * This method handles whether the inputs in the registration activity are valid or not.
     * It only checks for empty data.
     *
     * @return A boolean representing validity. true: registration data from user is valid.
     *         false: registration data from user is INVALID.
     */
    private boolean validInputs(){
        // DEFINITIONS

        // unpack name EditText Widget
        final EditText nameEditText = findViewById(R.id.nameEditText);

        // unpack date of birth TextView Widget
        final TextView birthEditText = findViewById(R.id.birthDateText);

        // unpack gender radio buttons
        final RadioButton radioButtonMale = findViewById(R.id.maleRadioButton);
        final RadioButton radioButtonFemale = findViewById(R.id.femaleRadioButton);
        final RadioButton radioButtonNotSay = findViewById(R.id.notSayRadioButton);
        final RadioButton radioButtonOther = findViewById(R.id.otherRadioButton);

        final RadioButton radioButtonPartTime = findViewById(R.id.partTimeRadioButton);
        final RadioButton radioButtonFullTime = findViewById(R.id.fullTimeRadioButton);
        final RadioButton radioButtonNoJobTime = findViewById(R.id.noJobRadioButton);

        // unpack email EditText Widget
        final EditText emailEditText = findViewById(R.id.emailText);

        // unpack password EditText widget
        final EditText passwordEditText = findViewById(R.id.passwordText);

        // THE ALGORITHM:


        // if name editText is empty then return invalid input
        if(nameEditText.getText().toString().equals("")){
            // Each field is checked only against the empty string. Text made of spaces counts as
            // filled, and no format (for example, of the email) is checked.
            return false;
        }

        // if birth editText is empty
        if(birthEditText.getText().toString().equals("")){
            return false;
        }

        // if email editText is empty
        if(emailEditText.getText().toString().equals("")){
            return false;
        }

        // if password editText is empty
        if(passwordEditText.getText().toString().equals("")){
            return false;
        }
        
        // if no btns picked for gender
        if(!radioButtonMale.isChecked() &&
                !radioButtonFemale.isChecked() &&
                !radioButtonNotSay.isChecked() &&
                !radioButtonOther.isChecked()
        ){
            // This only requires that at least one of the four gender buttons is checked.
            return false;
        }
        
        // if no btns picked for job status
        if(!radioButtonPartTime.isChecked() &&
                !radioButtonFullTime.isChecked() &&
                !radioButtonNoJobTime.isChecked()
        ){
            // Same rule for job status: at least one of the three buttons must be checked.
            return false;
        }

        return true;
    }

    /**
     * This method sends the user registration data to the back-end in order to register
     * the user. The name is saved locally in the shared preferences.
     */
    private void sendRegistrationData(){
        // DEFINITIONS

        // unpack name EditText Widget
        final EditText nameEditText = findViewById(R.id.nameEditText);

        // unpack date of birth TextView Widget
        final TextView birthEditText = findViewById(R.id.birthDateText);

        // unpack gender radio buttons
        final RadioButton radioButtonMale = findViewById(R.id.maleRadioButton);
        final RadioButton radioButtonFemale = findViewById(R.id.femaleRadioButton);
        final RadioButton radioButtonNotSay = findViewById(R.id.notSayRadioButton);
        final RadioButton radioButtonOther = findViewById(R.id.otherRadioButton);

        final RadioButton radioButtonPartTime = findViewById(R.id.partTimeRadioButton);
        final RadioButton radioButtonFullTime = findViewById(R.id.fullTimeRadioButton);
        final RadioButton radioButtonNoJobTime = findViewById(R.id.noJobRadioButton);

        // unpack email EditText Widget
        final EditText emailEditText = findViewById(R.id.emailText);

        // unpack password EditText widget
        final EditText passwordEditText = findViewById(R.id.passwordText);


        // ALGORITHM

        // if inputs valid
        if(validInputs()){
            // extract data from EditText widgets

            // get the name
            String name = nameEditText.getText().toString();
            // get date of birth
            String dateOfBirth = birthEditText.getText().toString();
            // get user email
            String email = emailEditText.getText().toString();
            // get user password
            String pass = passwordEditText.getText().toString();

            // get the deviceToken from global values
            String deviceToken = GlobalValues.getInstance().getDeviceToken();
            // get string to send to the DB for the checkedRadioButton (gender)
            String gender;

            // check gender
            if(radioButtonMale.isChecked()){
                // These literal strings are what goes into the UserModel, so changing their
                // spelling changes the values sent.
                gender = "Male";
            }
            else if(radioButtonFemale.isChecked()){
                gender = "Female";
            }
            else if(radioButtonNotSay.isChecked()){
                gender = "Prefer not to say";
            }
            else if(radioButtonOther.isChecked()){
                gender = "Other";
            }
            else{
                // THIS SHOULD NEVER PRINT, since validInputs() requires a checked button
                Log.wtf(TAG, "Unknown radio button case for gender!");
                // Reachable only if validInputs stops requiring a gender. The request then goes
                // out as "Other" instead of failing.
                gender = "Other";
            }

            // get string to send to the DB for the checkedRadioButton (job status)
            String jobType;

            // check job status
            if(radioButtonPartTime.isChecked()){
                jobType = "Part time";
            }
            else if(radioButtonFullTime.isChecked()){
                jobType = "Full time";
            }
            else if(radioButtonNoJobTime.isChecked()){
                jobType = "No job";
            }
            else{
                // THIS SHOULD NEVER PRINT, since validInputs() requires a checked button
                Log.wtf(TAG, "Unknown radio button case for job type!");
                // Same fallback for job status: the request goes out as "No job".
                jobType = "No job";
            }

            // prepare UserModel to be sent:
            UserModel userModelToSend = new UserModel(
                    dateOfBirth,
                    email,
                    pass,
                    gender,
                    jobType,
                    deviceToken
            );

            // save name in shared prefs
            SharedPreferences.Editor sharedPrefsEditor = getSharedPreferences("prefs", MODE_PRIVATE).edit();
            // The name is written before the request and is not part of the UserModel. It stays on
            // the device even when registration fails.
            sharedPrefsEditor.putString("consentName", name);
            // apply() writes to disk asynchronously, but later reads in this process see the new
            // value at once.
            sharedPrefsEditor.apply();

            // send data to server side
            sendUserRegistrationRequest(userModelToSend);
        }
        else{
            // alert user that they need to have all the fields filled
            Toast.makeText(this, "All fields are required!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This method sends an XHR request to the back-end in the cloud to supply that server
     * with the user's personal information.
     *
     * @param userModelToSend UserModel that is to be sent to the back-end
     */
    private void sendUserRegistrationRequest(UserModel userModelToSend){


        // show progress dialog
        final ProgressDialog progressDialog = ProgressDialog.show(this, "Registering User",
                getString(R.string.progressDialogDescriptionText));

        // prepare xhr request
        URLEventListener urlEventListener = new URLEventListener() {
            /**
             * Dismisses progress dialog and then goes to main activity while toasting a
             * welcome message.
             */
            @Override
            public void onSuccess() {
                // when succeed, dismiss progress dialog and alert user
                progressDialog.dismiss();

                // save the app context
                final Context context = getApplicationContext();

                // alert user
                Toast.makeText(getApplicationContext(), "Welcome to TANIA!", Toast.LENGTH_LONG).show();




                // save in sharedPreferences that registration is complete
                SharedPreferences.Editor sharedPrefsEditor = context.getSharedPreferences("prefs", MODE_PRIVATE).edit();
                // This is set only on success, so a failed attempt leaves the flag unchanged.
                sharedPrefsEditor.putBoolean("needsToRegister", false);
                sharedPrefsEditor.apply();

                // continue to MainActivity now that the user is set & registered
                Intent startMainActivityIntent = new Intent(context, MainActivity.class);
                // context is the application context, not an Activity. Starting an Activity from
                // it requires FLAG_ACTIVITY_NEW_TASK, otherwise Android throws.
                startMainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(startMainActivityIntent);
                finish();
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
                // Only the dialog is dismissed. The screen and its filled-in fields stay as they
                // were, so the user can press Register again.
                Toast.makeText(getApplicationContext(), "An error occurred while trying to register. Please start again.", Toast.LENGTH_LONG).show();
                // print stack trace
                Log.e(TAG, "An error occurred while trying to register user!");
                e.printStackTrace();
            }
        };

        // send info
        SendUserRegistration sendUserRegistration = new SendUserRegistration(urlEventListener);
        // The UserModel is built only after validInputs passed, so every field in it is non-empty.
        sendUserRegistration.execute(userModelToSend);
    }
}
