package velrilix.tania.networking;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import velrilix.tania.models.AssessmentModel;
import velrilix.tania.models.EmptyAssessmentModel;
import velrilix.tania.utils.URLEventListener;

/**
 * Similar to {@link FetchUserStatus}
 */
public class FetchAssessment extends AsyncTask<String, Void, JSONObject> {
    private static final String TAG = "FetchAssessment";
    private final URLEventListener myCallBack;

    // Required Strings:
    private static final String assessmentBaseURL = "https://backend.example/getSubQ2.php?tk=";

    public FetchAssessment(final URLEventListener myCallBack) {
        this.myCallBack = myCallBack;
    }

    /*
    Checks whether correct amount of inputs were given. Exactly one input, the token, is accepted;
    an empty string still passes and is appended to the URL as it is.
     */
    private boolean validInputs(final String... inputs) {
        if (inputs.length != 1) {
            Log.e(TAG, "Invalid string array length!");
            return false;
        }
        for (int i = 0; i < inputs.length; i++) {
            final String input = inputs[i];
            if (input == null) {
                Log.e(TAG, "Encountered null parameter on index " + i);
                return false;
            }
        }
        return true;
    }

    /*
    Takes a token, communicates with our servers and returns an "Assessment" as a JSON object.
     */
    @Override
    protected JSONObject doInBackground(String... inputs) {
        // A null return reaches onPostExecute, which reports it through onFailure.
        if (!validInputs(inputs)) {
            Log.e(TAG, "Invalid inputs given!");
            return null;
        }

        final String token = inputs[0];

        try {
            final URL url = new URL(assessmentBaseURL + token);
            final HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            final InputStream backEndStream = conn.getInputStream();
            final BufferedReader reader =
                    new BufferedReader(new InputStreamReader(backEndStream));
            final StringBuilder io = new StringBuilder();
            String read_line = "";
            // The loop starts with an empty string, so the first append adds nothing. readLine
            // drops line endings, so the lines "ab" and "cd" are joined as "abcd".
            while (read_line != null) {
                io.append(read_line);
                read_line = reader.readLine();
            }

            final String result = io.toString();
            // Math.min keeps the substring in range for short bodies: a 4-character body logs all
            // 4 characters instead of throwing.
            Log.d(TAG, result.substring(0, Math.min(10, result.length())));

            if (result.startsWith("Error:NoHa")) {  // Server's marker for no assessment: send an empty object
                // onPostExecute turns an empty object into EmptyAssessmentModel, so a body that is
                // literally "{}" gets the same treatment.
                return new JSONObject("{}");
            }

            // Worked like a charm: return it
            return new JSONObject(result);

        } catch (MalformedURLException e) {  // If the URL is faulty:
            Log.e(TAG, "Wrong URL used!");
            e.printStackTrace();
        } catch (IOException e) {  // If can't connect:
            Log.e(TAG, "IOStream error occurred!");
            e.printStackTrace();
        } catch (JSONException e) {  // If cant' construct returnJSON:
            Log.e(TAG, "Couldn't construct return JSON!");
            e.printStackTrace();
        }
        // Every caught failure ends here with null.
        return null;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // onPostExecute runs on the main thread. Without a callback the result is dropped, apart
        // from this log line.
        if (myCallBack == null) {
            Log.e(TAG, "Callback wasn't initialized first!");
            return;
        }
        if (result == null) {
            myCallBack.onFailure(new Exception("An error occurred during FetchAssessment!"));
            return;
        }

        // Check if we received an emptyAssessment instead of a real one:
        if (result.length() == 0) {
            Log.d(TAG, "SENT EMPTY ASSESSMENT MODEL");
            final EmptyAssessmentModel emptyAssessment = new EmptyAssessmentModel();
            myCallBack.onSuccess(emptyAssessment);
            return;
        }

        // Prepare to send data onward:
        try {
            Log.d(TAG, "rawString:" + result.toString());
            final GsonBuilder gsonBuilder = new GsonBuilder();
            // Pretty printing only shapes the logged toJson output; fromJson ignores it.
            gsonBuilder.setPrettyPrinting();
            // The object goes back to text because Gson parses strings, not org.json objects.
            final AssessmentModel assessmentModel =
                    gsonBuilder.create().fromJson(result.toString(),
                            AssessmentModel.class);
            Log.d(TAG, "reconstructedJSON:\n" + gsonBuilder.create().toJson(assessmentModel));

            // Send'm to wherever they need to go... :D
            myCallBack.onSuccess(assessmentModel);

        } catch (JsonSyntaxException jse) {
            // Only Gson syntax errors are caught here, and onFailure gets a fixed message without
            // the cause.
            myCallBack.onFailure(new Exception("Something went wrong during data " +
                    "preparation step in FetchAssessment.onPostExecute()!"));
        }

    }
}
