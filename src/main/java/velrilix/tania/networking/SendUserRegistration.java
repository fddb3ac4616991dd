package velrilix.tania.networking;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import velrilix.tania.models.UserModel;
import velrilix.tania.utils.URLEventListener;

/**
 * execute must get exactly one UserModel, and the server's reply is not passed on to the callback.
 */
public class SendUserRegistration extends AsyncTask<UserModel, Void, String>{

    // Logging.
    private static final String TAG = "SendUserRegistration";

    // The URL where we'll send registration data to.
    private static final String sendUserRegistrationURL = "https://backend.example/registrationAnd.php";

    // The callback.
    private final URLEventListener myCallback;

    // Create a new SendUserRegistration object with the callback specified.
    public SendUserRegistration(URLEventListener callback) {
        // Assign the callback.
        myCallback = callback;
    }

    // Check if the given inputs are valid.
    private boolean validInputs(UserModel... inputs) {
        // Verify that the length of the inputs is exactly 1. Otherwise, notify and return.
        if (inputs.length != 1) {
            // Exactly one non-null UserModel is accepted, and extra models are rejected rather
            // than ignored.
            Log.e(TAG, "Invalid array length!");
            return false;
        }

        // If the array contains any `null` values, then notify and return.
        for (int i = 0; i < inputs.length; ++i) {
            if (inputs[i] == null) {
                Log.e(TAG, "Encountered null parameter on index " + i);
                return false;
            }
        }

        // Otherwise, return true.
        return true;
    }

    @Override
    protected String doInBackground(UserModel... userModel) {
        // If the inputs are invalid, then return null.
        if (!validInputs(userModel)) {
            Log.e(TAG, "Invalid inputs given!");
            return null;
        }

        // Store the user model in a new variable to avoid complications.
        UserModel user = userModel[0];

        // Construct a temporary storage/burner for the server's response.
        String response;

        // Try to send the user registration information to the server.
        // Wait for a response and store it in the response variable.
        try {
            // Preprocess the UserModel into a JSON string using Google's GSON library.
            Gson gson = new GsonBuilder().create();
            // Gson's default builder leaves out null fields, so unset model fields are absent from
            // the JSON rather than sent as null.
            String registrationJSONObject = gson.toJson(user);
            Log.d(TAG, "RegistrationJSON prepared");
            // The JSON goes out as one form field, for example {"a":1} becomes
            // data=%7B%22a%22%3A1%7D.
            String data = URLEncoder.encode("data", "UTF-8") + "=" + URLEncoder.encode(registrationJSONObject, "UTF-8");

            // Prepare the connection to the url and send off the data.
            URL url = new URL(sendUserRegistrationURL);
            // The cast works only because the URL is https.
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            // Enabling output makes the request a POST.
            con.setDoOutput(true);
            // No charset is given, but the URL-encoded body contains only ASCII.
            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            wr.write(data);
            // The flush must happen before getInputStream, or the server may not receive the body.
            wr.flush();

            // Wait for a reply from the server, if any.
            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            // Lines are joined with their terminators removed.
            StringBuilder sb = new StringBuilder();
            String temp = "";
            while (temp != null) {
                sb.append(temp);
                temp = reader.readLine();
            }
            response = sb.toString();
            Log.d(TAG, "The server's response is: " + response);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "Failed to JSONify User!");
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Couldn't encode registrationJSON!");
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            // This catches network errors and HTTP error statuses raised by getInputStream.
            Log.e(TAG, "Couldn't communicate with server while sending user registration!" + e.getMessage());
            e.printStackTrace();
            return null;
        }

        // If the response contains "Success," then return it. Otherwise, return null.
        return response.contains("Success") ? response : null;
    }

    @Override
    protected void onPostExecute(String result) {
        // If the callback is NULL, then we shouldn't invoke methods on it.
        if (myCallback == null) {
            Log.e(TAG, "Callback wasn't initialized first!");
            return;
        }

        // If the result is NULL, then that means it wasn't successful. Invoke bad behavior, and return.
        if (result == null) {
            // Any null result, whether from bad input, an exception or no "Success", gets this
            // same generic exception.
            myCallback.onFailure(new Exception("Error occurred during transaction!"));
            return;
        }

        // If it wasn't NULL, then the command was successful.
        // We don't really need to do anything with it, so just call the event listener.
        myCallback.onSuccess();
    }
}
