// Stand-in for the Amazon SNS model class of that name; see AmazonSNSClient.
package com.amazonaws.services.sns.model;

public class NotFoundException extends RuntimeException {

    public NotFoundException(String errorMessage) {
        super(errorMessage);
    }
}
