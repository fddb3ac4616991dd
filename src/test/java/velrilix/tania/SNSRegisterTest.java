/*
 * Checks SNSRegister against the in-process SNS client. A first run creates an endpoint for the
 * device token, a later run with the same token returns the same ARN, and a run after the endpoint
 * was disabled returns that ARN and sets Enabled back to true.
 */
package velrilix.tania;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;

public class SNSRegisterTest extends AppTest {

    @Test
    public void createsTheEndpoint_reusesItForTheSameToken_andReEnablesIt() throws Exception {
        // The token is random because the client keeps its endpoints in a static map for the whole
        // process. A fixed token could collide with endpoints made earlier in the same run.
        String token = "sns-" + UUID.randomUUID();
        GlobalValues.getInstance().setDeviceToken(token);
        CognitoCachingCredentialsProvider credentials = new CognitoCachingCredentialsProvider(
                RuntimeEnvironment.getApplication(), "pool", Regions.US_EAST_1);
        AmazonSNSClient sns = new AmazonSNSClient(credentials);

        String arn = new SNSRegister(credentials).execute().get();
        assertEquals(token, attributes(sns, arn).get("Token"));
        assertEquals("true", attributes(sns, arn).get("Enabled"));

        // A later start: SNS answers that the token has an endpoint, and its ARN is taken.
        assertEquals(arn, new SNSRegister(credentials).execute().get());

        // Disables the endpoint directly, as SNS may do, so the third run has to re-enable it.
        sns.setEndpointAttributes(new SetEndpointAttributesRequest().withEndpointArn(arn)
                .withAttributes(Collections.singletonMap("Enabled", "false")));
        assertEquals(arn, new SNSRegister(credentials).execute().get());
        assertEquals("true", attributes(sns, arn).get("Enabled"));
    }

    private static Map<String, String> attributes(AmazonSNSClient sns, String arn) {
        // Each call reads the stored attributes afresh, so it sees changes made by SNSRegister.
        return sns.getEndpointAttributes(new GetEndpointAttributesRequest().withEndpointArn(arn)).getAttributes();
    }
}
