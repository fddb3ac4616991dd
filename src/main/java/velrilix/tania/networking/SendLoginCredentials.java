package velrilix.tania.networking;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import velrilix.tania.utils.URLEventListener;

// This class is used to send the login credentials of the user.

public class SendLoginCredentials extends AsyncTask<String, Void, String>{

    // Logging.
    private static final String TAG = "SendAccountRecovery";

    // The base URL.
    private static final String loginBaseURL = "https://backend.example/recoverAccount.php";

    // The callback.
    private final URLEventListener myCallback;

    /**
     * The field is final, so it is null only if the constructor got null. onPostExecute then logs
     * and notifies no one.
     */
    public SendLoginCredentials(URLEventListener callback) {
        // Get the passed callback.
        myCallback = callback;
    }

    // Check if the given string array is valid.
    private boolean validInputs(String... inputs) {
        // Callers must pass exactly three strings, in the order token, email, password, to match
        // the reads in doInBackground.
        if (inputs.length != 3) {
            Log.e(TAG, "Invalid string array length!");
            return false;
        }

        for (int i = 0; i < inputs.length; ++i) {
            if (inputs[i] == null) {
                Log.e(TAG, "Encountered null parameter on index " + i);
                return false;
            }
        }

        return true;
    }

    @Override
    protected String doInBackground(String... strings) {
        // First, make sure that all the inputs are valid.
        if (!validInputs(strings)) {
            Log.e(TAG, "Invalid inputs given!");
            // Null is the only failure signal. onPostExecute turns it into onFailure.
            return null;
        }

        // Get the three parameters.
        String token = strings[0];
        String email = strings[1];
        String password = strings[2];

        // Communicate with the server and recover our account using the given credentials.
        try {
            // Prepare the accountRecoverJSON from the token, email, and password.
            JSONObject accountRecoveryJSON = new JSONObject();
            accountRecoveryJSON.put("email", email);
            accountRecoveryJSON.put("password", password);
            accountRecoveryJSON.put("token", token);
            Log.d(TAG, "RecoveryJSON prepared");
            // The body is a single form field, for example {"token":"a"} is sent as
            // data=%7B%22token%22%3A%22a%22%7D.
            String data = URLEncoder.encode("data", "UTF-8") + "=" + URLEncoder.encode(accountRecoveryJSON.toString(), "UTF-8");

            // Send the JSON data to the URL.
            URL url = new URL(loginBaseURL);
            // The cast holds because the URL is https. An http URL would throw ClassCastException,
            // which is caught below as a failure.
            HttpsURLConnection con = (HttpsURLConnection)url.openConnection();
            // Enabling output makes the connection send the request as a POST.
            con.setDoOutput(true);
            // No charset is given, but URL encoding leaves only ASCII, so the platform default
            // does not change the bytes.
            OutputStreamWriter writer = new OutputStreamWriter(con.getOutputStream());
            writer.write(data);
            // The flush pushes the body out before the response is requested.
            writer.flush();

            // Wait for a reply, if any.
            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            // readLine drops line terminators, so a reply of "a\nb" is collected as "ab". The
            // empty seed adds nothing.
            StringBuilder sb = new StringBuilder();
            String temp = "";
            while (temp != null) {
                sb.append(temp);
                temp = reader.readLine();
            }
            String response = sb.toString();
            Log.d(TAG, "The server's response is: " + response);

            // If the response contains the word "Error," then return null.
            if (response.contains("Error")) {
                // "Error" anywhere in the text means failure. Any other reply, even an empty one,
                // reaches onSuccess.
                return null;
            }

            // Otherwise, return the response itself.
            return response;
        } catch (JSONException e) {
            Log.e(TAG, "Couldn't prepare accountRecoveryJSON!");
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Couldn't encode accountRecoveryJSON!");
            e.printStackTrace();
            return null;
        } catch(Exception e) {
            // This also catches getInputStream failing on an HTTP error status.
            Log.e(TAG, "Couldn't communicate with server while recovering account!");
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // If the myCallback object was not initialized, then notify and return.
        if (myCallback == null) {
            Log.e(TAG, "Callback wasn't initialized first!");
            return;
        }

        // If the result was invalid, then invoke myCallback#onFailure.
        if (result == null) {
            myCallback.onFailure(new Exception("Error occurred during transaction!"));
            return;
        }

        // If the result was good, then invoke myCallback#onSuccess, passing in the response.
        myCallback.onSuccess(result);
    }
}
