// Stand-in for AWS Cognito's credentials provider: Amazon's servers can't be had here, so it only
// carries the region that the SNS stand-in (AmazonSNSClient) names its endpoints after.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {

    private final Regions region;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.region = region;
    }

    public Regions getRegion() {
        return region;
    }
}
