/*
 * Fetches a user's status for a token and hands it to a URLEventListener, doing the network work
 * on an AsyncTask background thread and the delivery in onPostExecute. doInBackground adds the
 * token to the tk query parameter, reads the whole reply and parses it as a JSONArray. The
 * server's "No hay nada" reply becomes an empty array, and a URL, I/O or JSON failure becomes
 * null. onPostExecute then picks one outcome: null goes to onFailure, an empty array yields an
 * EmptyUserStatusModel, and otherwise Gson decodes the first array element into a UserStatusModel
 * for onSuccess.
 */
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velrilix.tania.models.EmptyUserStatusModel;
import velrilix.tania.models.UserStatusModel;
import velrilix.tania.utils.URLEventListener;

/**
 * FetchUserStatus parses the data we receive from the backend into its usable pieces
 */
public class FetchUserStatus extends AsyncTask<String, Void, JSONArray> {
    private static final String TAG = "FetchUserStatus";
    /**
     * Listener told the outcome once, in onPostExecute; if it is null the outcome is only logged.
     */
    private final URLEventListener myCallBack;

    // Required Strings:
    private static final String userStatusBaseURL = "https://backend.example/status.php?tk=";

    public FetchUserStatus(final URLEventListener myCallBack) {
        this.myCallBack = myCallBack;
    }

    /**
     * Accepts exactly one non-null token; an empty string passes and leaves tk with no value.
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

    @Override
    protected JSONArray doInBackground(String... inputs) {
        if (!validInputs(inputs)) {
            Log.e(TAG, "Invalid inputs given!");
            return null;
        }

        final String token = inputs[0];

        try {
            // The token is concatenated onto the query as it stands, with no URL encoding.
            final URL url = new URL(userStatusBaseURL + token);
            final HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            final InputStream backEndStream = conn.getInputStream();
            final BufferedReader reader =
                    new BufferedReader(new InputStreamReader(backEndStream));
            final StringBuilder io = new StringBuilder();
            // Starting at "" makes the first append a no-op; readLine drops line breaks, so a body
            // "[{\"a\":1},\n{\"b\":2}]" is joined into one line before parsing.
            String read_line = "";
            while (read_line != null) {
                io.append(read_line);
                read_line = reader.readLine();
            }

            final String result = io.toString();
            Log.d(TAG, "rawString:" + result);

            // When we receive "No hay nada", return an empty JSONArray.
            if (result.contains("No hay nada")) {
                // contains, not startsWith, so the marker matches anywhere in the body; the empty
                // array later selects EmptyUserStatusModel.
                return new JSONArray("[]");
            }

            // Worked like a charm: return it
            return new JSONArray(result);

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

        // Reached only after one of the caught exceptions, and onPostExecute reports it as a
        // failure.
        return null;
    }

    @Override
    protected void onPostExecute(JSONArray result) {
        super.onPostExecute(result);
        if (myCallBack == null) {
            Log.e(TAG, "Callback wasn't initialized first!");
            return;
        }
        if (result == null) {
            myCallBack.onFailure(new Exception("Something went wrong with FetchUserStatus.doInBackground()!"));
            return;
        }


        // An empty array comes either from the "No hay nada" marker or from the server sending a
        // literal [].
        if (result.length() == 0) {
            Log.d(TAG, "SENT EMPTY USER STATUS");
            final EmptyUserStatusModel emptyUserStatus = new EmptyUserStatusModel();
            myCallBack.onSuccess(emptyUserStatus);
            return;
        }

        // Prepare to send
        try {
            // Only the first element is decoded and any further elements are ignored; a first
            // element that is not an object, as in [1], throws JSONException.
            final JSONObject rawJSON = result.getJSONObject(0);
            Log.d(TAG, "rawString:" + rawJSON.toString());
            final GsonBuilder gsonBuilder = new GsonBuilder();
            // Pretty printing only shapes the toJson text logged below; it has no effect on
            // fromJson.
            gsonBuilder.setPrettyPrinting();
            final UserStatusModel userStatus =
                    gsonBuilder.create()
                            .fromJson(rawJSON.toString(), UserStatusModel.class);
            Log.d(TAG, "reconstructedJSON:\n" + gsonBuilder.create().toJson(userStatus));

            // Send'm to wherever they need to go... :D
            myCallBack.onSuccess(userStatus);

        } catch (JsonSyntaxException jse) {
            // Thrown when the element's fields do not fit the types in UserStatusModel.
            myCallBack.onFailure(new Exception("Something went wrong during Gson decoding step in " +
                    "FetchUserStatus.onPostExecute()!"));
        } catch (JSONException e) {
            myCallBack.onFailure(new Exception("Something went wrong during JSONObject extraction step " +
                    "in FetchUserStatus.onPostExecute()!"));
        }


    }
}
