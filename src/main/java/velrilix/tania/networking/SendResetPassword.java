package velrilix.tania.networking;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import velrilix.tania.utils.URLEventListener;

/**
 * Sends a new password with a token and key. Only a reply containing "Success" counts as success.
 */
public class SendResetPassword extends AsyncTask<String, Void, String> {

    // Logging.
    private static final String TAG = "SendResetPassword";

    // The base URL.
    private static final String resetPasswordBaseURL = "https://backend.example/resetPassword.php";

    // The callback.
    private final URLEventListener myCallback;

    // Initialize a new SendResetPassword with the given object.
    public SendResetPassword(URLEventListener callback) {
        // Get the passed callback.
        myCallback = callback;
    }

    // Check if the given string array is valid.
    private boolean validInputs(String... inputs) {
        // If the inputs differ from the length we're expecting, then notify and return false.
        if (inputs.length != 3) {
            // Exactly three non-null strings are required, in the order token, password,
            // forgotPasswordKey. Password is second here, not third as in SendLoginCredentials.
            Log.e(TAG, "Invalid string array length!");
            return false;
        }

        // If any of the elements of the strings array are null, then notify and return false.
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
    protected String doInBackground(String... strings) {
        // If strings is invalid, then notify and return null.
        if (!validInputs(strings)) {
            Log.e(TAG, "Invalid inputs given!");
            return null;
        }

        // Extract all of the strings of the strings array.
        String token = strings[0];
        String password = strings[1];
        String forgotPasswordKey = strings[2];

        // Construct a burner/temporary storage for the server's response.
        String response;

        // Every catch returns, so response is always assigned when the final check runs.
        try {
            // Create the resetPasswordJSON with the token, password, and forgotPasswordKey.
            JSONObject resetPasswordJSON = new JSONObject();
            resetPasswordJSON.put("token", token);
            resetPasswordJSON.put("password", password);
            resetPasswordJSON.put("forgotPasswordKey", forgotPasswordKey);
            Log.d(TAG, "resetPasswordJSON prepared");
            // Example: {"token":"a"} is sent as data=%7B%22token%22%3A%22a%22%7D. Spaces inside
            // values become "+".
            String data = URLEncoder.encode("data", "UTF-8") + "=" + URLEncoder.encode(resetPasswordJSON.toString(), "UTF-8");

            // Send the resetPasswordJSON and wait for a response from the server.
            URL url = new URL(resetPasswordBaseURL);
            // The cast relies on the https URL. A non-https URL throws and is reported as a
            // communication failure.
            HttpsURLConnection con = (HttpsURLConnection)url.openConnection();
            // Output must be enabled before getOutputStream, and doing so turns the request into a
            // POST.
            con.setDoOutput(true);
            // UTF-8 is explicit here, though the URL-encoded body is ASCII either way.
            Writer writer = new BufferedWriter(new OutputStreamWriter(con.getOutputStream(), StandardCharsets.UTF_8));
            writer.write(data);
            // Closing flushes the BufferedWriter. Without a flush or close the body could stay
            // buffered, and the reply can still be read afterwards.
            writer.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            // readLine strips terminators, so multi-line replies are concatenated without
            // separators.
            StringBuilder sb = new StringBuilder();
            String temp = "";
            while (temp != null) {
                sb.append(temp);
                temp = reader.readLine();
            }
            // The check below is case-sensitive, so "success" in lower case counts as failure.
            response = sb.toString();
            Log.d(TAG, "The server's response is " + response);
        } catch (JSONException e) {
            // If we couldn't create the resetPasswordJSON, then notify and return null.
            Log.e(TAG, "Couldn't prepare resetPasswordJSON!");
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            // If we couldn't encode the resetPasswordJSON, then notify and return null.
            Log.e(TAG, "Couldn't encode resetPasswordJSON!");
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            // If we couldn't communicate with the server, then notify and return null.
            Log.e(TAG, "Couldn't communicate with server while resetting password!");
            e.printStackTrace();
            return null;
        }

        // If the word "Success" is in the response, then return the same as the response.
        // Otherwise, return null.
        return response.contains("Success") ? response : null;
    }

    @Override
    protected void onPostExecute(String string) {
        // If the object wasn't properly initialized, then notify and return.
        if (myCallback == null) {
            // The field is final, so this happens only when the constructor received null.
            Log.e(TAG, "Callback wasn't initialized first!");
            return;
        }

        // Confirm if the string is null. If so, then call myCallback#onFailure and then return.
        if (string == null) {
            myCallback.onFailure(new Exception("Error occurred during transaction!"));
            return;
        }

        // If we made it this far, then the operation was probably successful.
        myCallback.onSuccess();
    }
}
