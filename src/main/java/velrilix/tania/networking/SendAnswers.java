/*
 * Posts one AnsweredAssessmentModel to the backend on an AsyncTask thread and tells a
 * URLEventListener only whether it worked. doInBackground serializes the model with Gson, wraps
 * that JSON text as a string under "data" next to "os":"Android", and form-encodes the wrapper as
 * a single data field. The reply is read whole and counts as success only if it begins with
 * "Success"; any other reply or caught exception yields null. onPostExecute turns null into
 * onFailure and any other result into the no-argument onSuccess.
 */
package velrilix.tania.networking;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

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

import velrilix.tania.models.AnsweredAssessmentModel;
import velrilix.tania.utils.URLEventListener;

/**
 * Sends the "AnsweredAssessment" object
 */
public class SendAnswers extends AsyncTask<AnsweredAssessmentModel, Void, String> {
    private static final String TAG = "SendAnswers";
    private final URLEventListener myCallback;

    // Required Strings:
    private static final String sendAnswersURL = "https://backend.example/parseAnswers.php";

    public SendAnswers(final URLEventListener myCallback) {
        this.myCallback = myCallback;
    }

    /**
     * Requires exactly one non-null model.
     */
    private boolean validInputs(final AnsweredAssessmentModel... inputs) {
        if (inputs.length != 1) {
            Log.e(TAG, "Invalid array length!");
            return false;
        }
        for (int i = 0; i < inputs.length; i++) {
            AnsweredAssessmentModel received = inputs[i];
            if (received == null) {
                Log.e(TAG, "Encountered null parameter on index " + i);
                return false;
            }
        }
        return true;
    }

    @Override
    protected String doInBackground(AnsweredAssessmentModel... inputs) {
        if (!validInputs(inputs)) {
            Log.e(TAG, "Invalid inputs given!");
            return null;
        }

        final AnsweredAssessmentModel answeredAssessment = inputs[0];

        try {
            // Prepare data to send:

            /*
            Serialize the answeredAssessment to a JSON string
             */
            final GsonBuilder gsonBuilder = new GsonBuilder();
            final Gson reconstruct = gsonBuilder.create();
            // The model's JSON is later stored as a string value, so it is nested in escaped form,
            // e.g. {"os":"Android","data":"{\"q\":1}"}.
            final String reconstructedJSON = reconstruct.toJson(answeredAssessment);
            Log.d(TAG, "reconstructedJSON prepared");

            // Prepare the request HTTPS body:
            final JSONObject surveyResults = new JSONObject();
            surveyResults.put("os", "Android");
            surveyResults.put("data", reconstructedJSON);
            // Both name and value are percent-encoded, so the body looks like
            // data=%7B%22os%22%3A%22Android%22... and only ASCII characters remain.
            String request_params =
                    URLEncoder.encode(
                            "data", "UTF-8") +
                            "=" + URLEncoder.encode(surveyResults.toString(), "UTF-8");

            // Create a URL object and pass it to javax.net.ssl.HttpsURLConnection:
            final URL url = new URL(sendAnswersURL);
            // No request method is set; once output is enabled and the body written,
            // HttpURLConnection sends the request as POST instead of GET.
            final HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

            // Create an output stream to which we can write directly:
            conn.setDoOutput(true);

            // Send the body to the output stream:
            final OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
            // The writer uses the platform default charset, which does not change these bytes
            // because the encoded parameters are plain ASCII.
            out.write(request_params);
            // Flushing pushes the buffered characters into the connection before getInputStream
            // sends the request and waits for the reply.
            out.flush();

            // Use an input stream to listen for response from server:
            final InputStream backEndStream = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(backEndStream));
            StringBuilder io = new StringBuilder();
            String read_line = "";
            // Lines are joined without their line breaks; the first pass appends only the empty
            // starting value.
            while (read_line != null) {
                io.append(read_line);
                read_line = reader.readLine();
            }

            final String response = io.toString();
            Log.d(TAG, "The server's response is: " + response);

            // Do things based on string beginning
            final String successKeyword = "Success";
            // Case-sensitive prefix check: "Success: saved" passes, while "success" or " Success"
            // with a leading space falls through to the null return below.
            if (response.startsWith(successKeyword))
                return response;

        } catch (JsonSyntaxException jse) {
            Log.e(TAG, "Failed to JSONify AnsweredAssessment!");
            jse.printStackTrace();
            return null;
        } catch (JSONException je) {
            Log.e(TAG, "Failed to put AnsweredAssessment to surveyResults!");
            je.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException uee) {
            Log.e(TAG, "Couldn't encode surveyResultsJSON!");
            uee.printStackTrace();
            return null;
        } catch (Exception e) {
            // Covers everything not caught above, such as connection or read errors and a
            // non-HTTPS URL failing the cast.
            Log.e(TAG, "Couldn't communicate with server while sending answers!" + e.getMessage());
            e.printStackTrace();
            return null;
        }
        // Reached when the reply does not start with "Success", which counts as a failure.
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
        // The reply text itself is not forwarded; the listener only learns that it succeeded.
        myCallback.onSuccess();
    }
}
