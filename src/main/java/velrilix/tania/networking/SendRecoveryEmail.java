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

/**
 * Only a reply containing "Success" counts as success, and the reply text is not passed on to the
 * callback.
 */
public class SendRecoveryEmail extends AsyncTask<String, String, String> {

    // Logging.
    private static final String TAG = "SendRecoveryEmail";

    // The base URL.
    private static final String emailRecoveryBaseURL = "https://backend.example/askForEmail.php";

    // The callback.
    private final URLEventListener myCallback;

    // Initialize a new SendRecoveryEmail object.
    public SendRecoveryEmail(URLEventListener callback) {
        // Get the passed callback.
        myCallback = callback;
    }

    // Check if the given inputs are valid.
    private boolean validInputs(String... inputs) {
        // If inputs' length isn't 1, then return false.
        if (inputs.length != 1) {
            // Exactly one non-null string, the email, is expected.
            Log.e(TAG, "Invalid string array length!");
            return false;
        }

        // If any of the elements is null, then return false.
        for (int i = 0; i < inputs.length; ++i) {
            if (inputs[i] == null) {
                Log.e(TAG, "Encountered null parameter on index " + i);
                return false;
            }
        }

        // Otherwise, return true (it is valid).
        return true;
    }

    @Override
    protected String doInBackground(String... strings) {
        // First, make sure that the inputs are valid.
        if (!validInputs(strings)) {
            Log.e(TAG, "Invalid inputs given!");
            return null;
        }

        // Get the email and construct a burner string for the response.
        String email = strings[0];
        // It is set only inside the try. Every catch returns, so it is assigned before the check
        // at the end.
        String response;

        try {
            // Create the recoveryEmailJSON with the email.
            JSONObject recoveryEmailJSON = new JSONObject();
            recoveryEmailJSON.put("email", email);
            Log.d(TAG, "recoveryEmailJSON is " + recoveryEmailJSON.toString());
            // Example: {"email":"a@b"} is sent as data=%7B%22email%22%3A%22a%40b%22%7D.
            String data = URLEncoder.encode("data", "UTF-8") + "=" + URLEncoder.encode(recoveryEmailJSON.toString(), "UTF-8");

            // Send the recoveryEmailJSON and wait for the response.
            URL url = new URL(emailRecoveryBaseURL);
            // The cast holds only for the https URL. Any other scheme fails here and is caught
            // below.
            HttpsURLConnection con = (HttpsURLConnection)url.openConnection();
            // Enabling output makes the connection send the request as a POST.
            con.setDoOutput(true);
            // The default charset is fine because the URL-encoded body is pure ASCII.
            OutputStreamWriter writer = new OutputStreamWriter(con.getOutputStream());
            writer.write(data);
            // The body must be flushed before getInputStream asks for the reply.
            writer.flush();
            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            // Lines are joined without separators, so "Suc\ncess" would read as "Success".
            StringBuilder sb = new StringBuilder();
            String temp = "";
            while (temp != null) {
                sb.append(temp);
                temp = reader.readLine();
            }
            // The later check is case-sensitive and matches "Success" anywhere in the joined text.
            response = sb.toString();
            Log.d(TAG, "The server's response is " + response);
        } catch (JSONException e) {
            // We were unable to prepare the recoveryEmailJSON. Return null.
            Log.e(TAG, "Couldn't prepare recoveryEmailJSON!");
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            // We were unable to encode the recoveryEmailJSON. Return null.
            Log.e(TAG, "Couldn't encode recoveryEmailJSON!");
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            // We were unable to communicate with the server while sending the recovery email.
            Log.e(TAG, "Couldn't communicate with server while sending recovery email!");
            e.printStackTrace();
            return null;
        }

        // Return the response or null if "Success" is not mentioned.
        return response.contains("Success") ? response : null;
    }

    @Override
    protected void onPostExecute(String string) {
        // If myCallback was not declared, then notify and return.
        if (myCallback == null) {
            Log.e(TAG, "Callback wasn't initialized first!");
            return;
        }

        // If the command wasn't successful, then invoke myCallback#onFailure.
        if (string == null) {
            // On success, onSuccess is called with no arguments.
            myCallback.onFailure(new Exception("Error occurred during transaction!"));
            return;
        }

        // If the command was successful, then invoke myCallback#onSuccess.
        myCallback.onSuccess();
    }
}
