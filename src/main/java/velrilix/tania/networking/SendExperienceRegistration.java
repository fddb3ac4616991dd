/*
 * Registers a device token for an experience by sending a form-encoded request on an AsyncTask
 * thread, then reports success or failure to a URLEventListener. doInBackground builds a JSON
 * object with token and id_experiencia, percent-encodes it as the single data field, posts it, and
 * reads the whole reply. Only a reply starting with "Success" is returned; any other reply or
 * caught exception ends in null. onPostExecute maps null to onFailure and anything else to the
 * no-argument onSuccess.
 */
package velrilix.tania.networking;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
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
 * Sends the "ExperienceRegistration" object
 */
public class SendExperienceRegistration extends AsyncTask<String, Void, String> {
    private static final String TAG = "SendActivateExperience";
    private final URLEventListener myCallback;

    // Required Strings:
    private static final String activateExperienceURL =
            "https://backend.example/inscripcionExperiencia.php";

    public SendExperienceRegistration(final URLEventListener myCallback) {
        this.myCallback = myCallback;
    }

    /**
     * Requires exactly two non-null strings, the token and then the experience ID; empty strings
     * pass.
     */
    private boolean validInputs(final String... inputs) {
        if (inputs.length != 2) {
            Log.e(TAG, "Invalid string array length!");
            return false;
        }
        for (int i = 0; i < inputs.length; i++) {
            String input = inputs[i];
            if (input == null) {
                Log.e(TAG, "Encountered null parameter on index " + i);
                return false;
            }
        }
        return true;
    }

    @Override
    protected String doInBackground(String... inputs) {
        if (!validInputs(inputs)) {
            Log.e(TAG, "Invalid inputs given!");
            return null;
        }

        final String deviceToken = inputs[0];
        final String experienceID = inputs[1];

        try {
            // Prepare user inputted data to be sent via URL:
            final JSONObject experienceRegistrationJSON = new JSONObject();

            /*
            Prepare the following JSON-format string:
            {
                "token":"<token>",
                "id_experiencia":"1"
            }
             */
            experienceRegistrationJSON.put("token", deviceToken);
            // The ID is put as a String, so it is sent quoted, "1" and not 1, whatever the caller
            // passed.
            experienceRegistrationJSON.put("id_experiencia", experienceID);

            // Logs the experience ID but not the token.
            Log.d(TAG, "Prepared JSON for experience: " + experienceID);

            // This is the HTTPS body:
            String request_params =
                    URLEncoder.encode(
                            "data", "UTF-8") + "=" +
                            URLEncoder.encode(experienceRegistrationJSON.toString(), "UTF-8");

            // Create a URL object and pass it to javax.net.ssl.HttpsURLConnection:
            final URL url = new URL(activateExperienceURL);
            // No request method is set; writing a body with output enabled makes HttpURLConnection
            // send the request as POST.
            final HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

            // Create an output stream to which we can write directly:
            conn.setDoOutput(true);

            // Send the body to the output stream:
            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
            // The default-charset writer leaves these bytes unchanged because the URL-encoded
            // parameters are pure ASCII.
            out.write(request_params);
            // Flushing sends the buffered body into the connection before getInputStream makes the
            // request and reads the reply.
            out.flush();

            // Use an input stream to listen for response from server:
            final InputStream backEndStream = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(backEndStream));
            StringBuilder io = new StringBuilder();
            String read_line = "";
            // Lines are concatenated without their breaks, after a harmless first append of the
            // empty starting value.
            while (read_line != null) {
                io.append(read_line);
                read_line = reader.readLine();
            }

            final String response = io.toString();
            Log.d(TAG, "The server's response is: " + response);

            // Do things based on string beginning
            final String successKeyword = "Success";
            // Case-sensitive prefix match; any other reply skips this return and reaches the null
            // at the end.
            if (response.startsWith(successKeyword))
                return response;

        } catch (JSONException je) {
            Log.e(TAG, "Couldn't prepare experienceRegistrationJSON!");
            je.printStackTrace();
        } catch (UnsupportedEncodingException uee) {
            Log.e(TAG, "Couldn't encode experienceRegistrationJSON!");
            uee.printStackTrace();
        } catch (Exception e) {
            // Catches connection and read errors, and the cast failing if the URL were not HTTPS.
            Log.e(TAG, "Couldn't communicate with server while activating experience!");
            e.printStackTrace();
        }
        // Shared exit for a reply without the "Success" prefix and for every caught exception.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        if (myCallback == null) {
            Log.e(TAG, "Callback wasn't initialized first!");
            return;
        }
        if (result == null) {
            myCallback.onFailure(new Exception("Error occurred during transaction!"));
            return;
        }
        // The reply text is dropped here; the listener only learns that the request succeeded.
        myCallback.onSuccess();
    }
}
