/*
 * Uploads a signed consent form, made of a device token, a Base64 page and a signature date, as a
 * form-encoded POST. It uses its own single-thread executor instead of AsyncTask. execute queues
 * doInBackground followed by onPostExecute on that executor, so repeated calls on one instance run
 * one after another, and the listener is called on the executor thread. doInBackground builds a
 * JSON object, sends it as the data field with 15 second timeouts, and reads the reply from the
 * error stream or the normal stream depending on the status. It returns the text only for a status
 * below 400 whose body has no "error" in it; otherwise it returns null, which onPostExecute
 * reports through onFailure.
 */
package velrilix.tania.networking;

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
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import velrilix.tania.utils.URLEventListener;

/**
 * Sends the signed consent form, running the work on a single-thread executor
 */
public class SendConsentForm {
    private static final String TAG = "SendConsentForm";
    private final URLEventListener myCallback;
    /**
     * One worker thread per instance, created when the object is built; tasks from several execute
     * calls wait in its queue.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    // Required Strings:
    private static final String consentFormBaseURL = "https://backend.example/getSignatureIOS.php";

    public SendConsentForm(final URLEventListener myCallback) {
        this.myCallback = myCallback;
    }

    /**
     * Expects exactly three strings in the order token, Base64 page, date; unlike the other
     * senders it also rejects a null array and empty strings.
     */
    private boolean validInputs(final String... inputs) {
        if (inputs == null || inputs.length != 3) {
            Log.e(TAG, "Invalid string array length!");
            return false;
        }
        for (int i = 0; i < inputs.length; i++) {
            String input = inputs[i];
            if (input == null || input.isEmpty()) {
                Log.e(TAG, "Encountered null or empty parameter on index " + i);
                return false;
            }
        }
        return true;
    }

    /**
     * Executes the task in a background thread
     */
    public void execute(final String... inputs) {
        // The whole task, including the listener call, runs off the main thread, so any UI work in
        // the listener has to be moved to the main thread by the listener.
        executor.execute(() -> {
            // Run the background work
            String result = doInBackground(inputs);
            // Hand the result to the callback (still on the executor thread)
            onPostExecute(result);
        });
    }

    private String doInBackground(final String... inputs) {
        Log.d(TAG, "doInBackground: Starting method execution");

        if (!validInputs(inputs)) {
            Log.e(TAG, "doInBackground: Invalid inputs given!");
            return null;
        }

        String deviceToken = inputs[0];
        String consentFormPageBase64 = inputs[1];
        String signatureDate = inputs[2];

        // Only the lengths of the token and the Base64 page are logged; the date is logged as it
        // is.
        Log.d(TAG, "doInBackground: Extracted variables - " +
                "deviceToken length: " + deviceToken.length() +
                ", consentFormBase64 length: " + consentFormPageBase64.length() +
                ", signatureDate: " + signatureDate);

        // Declared outside the try so the finally block can disconnect on every path.
        HttpsURLConnection conn = null;

        try {
            // Prepare user inputted data to be sent via URL:
            JSONObject consentFormJSON = new JSONObject();
            consentFormJSON.put("token", deviceToken);
            consentFormJSON.put("signatureDate", signatureDate);
            consentFormJSON.put("signaturePDFBase64", consentFormPageBase64);

            Log.d(TAG, "doInBackground: ConsentFormJSON created successfully");

            // This is the HTTPS body:
            String request_params =
                    URLEncoder.encode(
                            "data", "UTF-8") + "=" +
                            URLEncoder.encode(consentFormJSON.toString(), "UTF-8");

            // Base64 characters '+', '/' and '=' become %2B, %2F and %3D, so the encoded body is
            // longer than the raw Base64.
            Log.d(TAG, "doInBackground: Request body encoded, length: " + request_params.length());

            // Create a URL object and pass it to javax.net.ssl.HttpsURLConnection:
            URL url = new URL(consentFormBaseURL);
            Log.d(TAG, "doInBackground: Attempting to connect to URL: " + consentFormBaseURL);

            // Open secure connection
            conn = (HttpsURLConnection) url.openConnection();

            // Configure the connection
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // A connect or read timeout throws, and the general catch below turns it into a null
            // result.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);

            Log.d(TAG, "doInBackground: Connection opened, writing request body");

            // Write the request body
            try (Writer writer = new BufferedWriter(
                    new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8))) {
                // Try-with-resources closes the writer, which flushes the body and closes the
                // output stream before the response is requested.
                writer.write(request_params);
            }

            Log.d(TAG, "doInBackground: Request body written successfully");

            // Get the response code
            int responseCode = conn.getResponseCode();
            Log.d(TAG, "doInBackground: Received response code: " + responseCode);

            // Read the response
            StringBuilder response = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream()))) {
                String read_line;
                // Unlike the other readers in this package there is no empty first append, but
                // line breaks are still dropped.
                while ((read_line = reader.readLine()) != null) {
                    response.append(read_line);
                }
            }

            String responseText = response.toString();
            Log.d(TAG, "doInBackground: Server response: " + responseText);

            // Successful when the response code is below 400 and the body mentions no error
            if (responseCode < 400 && !responseText.toLowerCase().contains("error")) {
                // Example: status 200 with "OK" succeeds, while status 200 with "Error: bad token"
                // fails because the lowercased text contains "error", as would any word containing
                // it.
                Log.d(TAG, "doInBackground: Successful response received");
                return responseText;
            } else {
                Log.e(TAG, "doInBackground: Error response received");
                return null;
            }

        } catch (JSONException je) {
            Log.e(TAG, "doInBackground: Couldn't prepare consentFormJSON", je);
            return null;
        } catch (UnsupportedEncodingException uee) {
            Log.e(TAG, "doInBackground: Couldn't encode consentFormJSON", uee);
            return null;
        } catch (Exception e) {
            // Catches everything left, including I/O errors, timeouts and the cast of a non-HTTPS
            // connection.
            Log.e(TAG, "doInBackground: Couldn't communicate with server", e);
            return null;
        } finally {
            // Runs after the return value is fixed, so the connection is released on success, on a
            // failed status and after exceptions.
            if (conn != null) {
                conn.disconnect();
                Log.d(TAG, "doInBackground: Connection closed");
            }
        }
    }

    /**
     * Called on the executor thread right after doInBackground; a null listener means the result
     * is only logged.
     */
    private void onPostExecute(String result) {
        if (myCallback == null) {
            Log.e(TAG, "Callback wasn't initialized first!");
            return;
        }
        if (result == null) {
            myCallback.onFailure(new Exception("Error occurred during transaction!"));
        } else {
            myCallback.onSuccess();
        }
    }
}
