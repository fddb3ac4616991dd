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
 * Sends only the token. Success requires the reply to begin with "Success", which is stricter than
 * the contains checks in the other senders.
 */
public class SendWithdrawal extends AsyncTask<String, Void, String> {

    // Logging.
    private static final String TAG = "SendWithdrawal";

    // The URL for the withdrawal.
    private static final String withdrawalURL = "https://backend.example/withdrawal.php";

    // The callback.
    private final URLEventListener myCallback;

    // Create a new SendWithdrawal object.
    public SendWithdrawal(URLEventListener callback) {
        // Get the passed callback.
        myCallback = callback;
    }

    // Check if the given inputs are valid.
    private boolean validInputs(String... strings) {
        // If the inputs' length differs from what we're expecting, then notify and return false.
        if (strings.length != 1) {
            // Exactly one non-null string, the token, is expected.
            Log.e(TAG, "Invalid string array length!");
            return false;
        }

        // If any one of the elements of strings is null, then notify and return false.
        for (int i = 0; i < strings.length; ++i) {
            if (strings[i] == null) {
                Log.e(TAG, "Encountered null parameter on index " + i);
                return false;
            }
        }

        // Otherwise, return true. The inputs are valid!
        return true;
    }

    @Override
    protected String doInBackground(String... strings) {
        // If the given strings are invalid, then notify and return null.
        if (!validInputs(strings)) {
            Log.e(TAG, "Invalid inputs given!");
            return null;
        }

        // The token is the only parameter we need.
        String token = strings[0];

        // Construct a temporary storage/burner for the server's response.
        String response;

        // Send request to URL to make withdrawal.
        try {
            // Construct the withdrawJSON for the query using the token.
            JSONObject withdrawJSON = new JSONObject();
            withdrawJSON.put("token", token);
            Log.d(TAG, "withdrawJSON prepared");
            // Example: {"token":"a"} is sent as data=%7B%22token%22%3A%22a%22%7D.
            String data = URLEncoder.encode("data", "UTF-8") + "=" + URLEncoder.encode(withdrawJSON.toString(), "UTF-8");

            // Send the withdrawJSON to the server and wait for a response.
            URL url = new URL(withdrawalURL);
            // The cast holds only because the URL is https.
            HttpsURLConnection con = (HttpsURLConnection)url.openConnection();
            // Enabling output makes the request a POST.
            con.setDoOutput(true);
            Writer wr = new BufferedWriter(new OutputStreamWriter(con.getOutputStream(), StandardCharsets.UTF_8));
            wr.write(data);
            // Closing flushes the BufferedWriter, so the body is complete before the reply is
            // read.
            wr.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            // Lines are joined without terminators, so a reply "\nSuccess" becomes "Success" and
            // passes the prefix check.
            StringBuilder sb = new StringBuilder();
            String temp = "";
            while (temp != null) {
                sb.append(temp);
                temp = reader.readLine();
            }
            // The check below uses startsWith, so leading spaces or any text before "Success" make
            // it fail.
            response = sb.toString();
            Log.d(TAG, "The server's response is: " + response);
        } catch (JSONException e) {
            // We were unable to JSONify withdrawJSON. Return null.
            Log.e(TAG, "Couldn't construct withdrawJSON!");
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            // We were unable to encode withdrawJSON for usage. Return null.
            Log.e(TAG, "Couldn't encode withdrawJSON!");
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            // We were unable to communicate with the server during the withdrawal.
            Log.e(TAG, "Couldn't communicate with server during withdrawal!");
            e.printStackTrace();
            return null;
        }

        // If the response starts with Success, then we'll return the same value.
        // Otherwise, return null.
        return response.startsWith("Success") ? response : null;
    }

    @Override
    protected void onPostExecute(String result) {
        // If the myCallback object is null, then notify and return.
        if (myCallback == null) {
            Log.e(TAG, "Callback wasn't initialized first!");
            return;
        }

        // If result is null, then the query wasn't successful. Notify with an exception.
        if (result == null) {
            // A null result covers bad input, exceptions and a reply without the "Success" prefix
            // alike.
            myCallback.onFailure(new Exception("Error occurred during transaction!"));
            return;
        }

        // If we made it this far, then we probably have a successful query.
        myCallback.onSuccess();
    }
}
