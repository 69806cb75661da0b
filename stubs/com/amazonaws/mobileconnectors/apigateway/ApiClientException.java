// Stand-in for com.amazonaws.mobileconnectors.apigateway.ApiClientException from
// aws-android-sdk-apigateway-core, which no registry here serves: thrown when an API call cannot be
// made or its reply cannot be read.
package com.amazonaws.mobileconnectors.apigateway;

import com.amazonaws.AmazonServiceException;

public class ApiClientException extends AmazonServiceException {
    private static final long serialVersionUID = 1L;

    public ApiClientException(String message) {
        super(message);
    }

    public ApiClientException(String message, Exception cause) {
        super(message, cause);
    }
}
