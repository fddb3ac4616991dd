/*
 * Registers the device's FCM token as an Amazon SNS platform endpoint and keeps that endpoint's
 * Token and Enabled attributes current. doInBackground reads the token from GlobalValues and
 * creates an endpoint when no ARN is held. It then reads the endpoint's attributes, recreates the
 * endpoint if SNS reports it missing, and rewrites the attributes when they differ from the
 * current token. createEndpoint records the resulting ARN in this instance's arnStorage; the
 * strings passed to execute are not read.
 */
package velrilix.tania;

import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SNSRegister extends AsyncTask<String,Void,String> {

    private static final String TAG = "SNSRegister";

    AmazonSNSClient client;
    /**
     * Lives only as long as this object. Each new instance starts with null, so its first
     * doInBackground goes through createEndpoint.
     */
    String arnStorage = null;

    public SNSRegister (CognitoCachingCredentialsProvider credentialsProvider){
        client = new AmazonSNSClient(credentialsProvider);

    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }

    @Override
    protected String doInBackground(String... strings) {

        String endpointArn = retrieveEndpointArn();
        String token = GlobalValues.getInstance().getDeviceToken();

        boolean createNewEndpoint = false;
        boolean updateNeeded = false;
        if (endpointArn == null) {
            createNewEndpoint = true;
        }

        // Without a stored ARN, create the platform endpoint first; afterwards its
        // attributes are checked to make sure they are set correctly.
        if (createNewEndpoint) {
            endpointArn = createEndpoint(token);
            createNewEndpoint = false;
        }

        Log.i(TAG, "Retrieving platform endpoint data...");
        // Look up the platform endpoint and make sure the data in it is current, even if
        // it was created elsewhere
        try {
            // Runs even right after creation, so an endpoint that already existed for the token
            // still has its attributes verified.
            GetEndpointAttributesRequest geaReq =
                    new GetEndpointAttributesRequest()
                            .withEndpointArn(endpointArn);

            GetEndpointAttributesResult geaRes =
                    client.getEndpointAttributes(geaReq);

            // Either a differing token or an Enabled value other than "true" (ignoring case)
            // forces an update. For example, stored Token=old with Enabled=true, against a new
            // current token, gives updateNeeded = true.
            if ( ! geaRes.getAttributes().get("Token").equals(token)
                    || ! geaRes.getAttributes().get("Enabled").equalsIgnoreCase("true") ) {
                updateNeeded = true;
            }

        } catch (NotFoundException nfe) {
            // We had a stored ARN, but the platform endpoint associated with it
            // disappeared. Recreate it.
            createNewEndpoint = true;
        }

        // Only reached after NotFoundException, where updateNeeded is still false, so the
        // recreated endpoint is not checked again.
        if (createNewEndpoint) {
            endpointArn = createEndpoint(token);
        }

        Log.d(TAG, "updateNeeded = " + updateNeeded);

        if (updateNeeded) {
            // The platform endpoint is out of sync with the current data;
            // update the token and enable it.
            Log.d(TAG, "Updating platform endpoint " + endpointArn);
            // Both attributes go in one request, so a stale token and a disabled endpoint are
            // repaired together.
            Map<String, String> attribs = new HashMap<>();
            attribs.put("Token", token);
            attribs.put("Enabled", "true");
            SetEndpointAttributesRequest saeReq =
                    new SetEndpointAttributesRequest()
                            .withEndpointArn(endpointArn)
                            .withAttributes(attribs);
            client.setEndpointAttributes(saeReq);
        }

        // The ARN is handed to onPostExecute, which only calls the superclass.
        return endpointArn;
    }



    /**
     * SNS rejects creating a second endpoint for a token with InvalidParameterException. Its
     * message has the form "Endpoint <arn> already exists with the same token", and group 1
     * captures the run of non-space characters starting at arn:aws:sns, so the existing endpoint
     * is reused. Any other parameter error is rethrown. On both successful paths the ARN is stored
     * before returning.
     */
    private String createEndpoint(String token) {
        String endpointArn;

        try {
            Log.d(TAG, "Creating platform endpoint");
            CreatePlatformEndpointRequest cpeReq =
                    new CreatePlatformEndpointRequest()
                            .withPlatformApplicationArn("YOUR_PLATFORM_APPLICATION_ARN")
                            .withToken(token);
            CreatePlatformEndpointResult cpeRes =
                    client.createPlatformEndpoint(cpeReq);
            endpointArn = cpeRes.getEndpointArn();
        } catch (InvalidParameterException ipe) {
            String message = ipe.getErrorMessage();
            Log.d(TAG, "Exception message: " + message);
            Pattern p = Pattern.compile(".*Endpoint (arn:aws:sns[^ ]+) already exists " +
                    "with the same token.*");
            Matcher m = p.matcher(message);
            if (m.matches()) {
                // The platform endpoint already exists for this token;
                // just use the existing platform endpoint.
                endpointArn = m.group(1);
            } else {
                throw ipe;
            }
        }
        storeEndpointArn(endpointArn);
        return endpointArn;
    }

    private String retrieveEndpointArn() {
        return arnStorage;
    }

    private void  storeEndpointArn(String arn){
        arnStorage = arn;
    }


}
