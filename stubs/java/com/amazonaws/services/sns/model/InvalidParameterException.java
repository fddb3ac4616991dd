// Stand-in for the Amazon SNS model class of that name; see AmazonSNSClient.
package com.amazonaws.services.sns.model;

public class InvalidParameterException extends RuntimeException {

    public InvalidParameterException(String errorMessage) {
        super(errorMessage);
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
