// Stand-in for com.amazonaws.mobileconnectors.apigateway.ApiResponse from
// aws-android-sdk-apigateway-core, which no registry here serves: the status and the body of one
// reply. The body is read in full when the reply arrives, so the content stays readable after the
// connection is closed.
package com.amazonaws.mobileconnectors.apigateway;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ApiResponse {
    private final int statusCode;
    private final String statusText;
    private final byte[] content;

    ApiResponse(int statusCode, String statusText, byte[] content) {
        this.statusCode = statusCode;
        this.statusText = statusText;
        this.content = content == null ? new byte[0] : content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusText() {
        return statusText;
    }

    /** A new stream over the whole body on every call. */
    public InputStream getRawContent() throws IOException {
        return new ByteArrayInputStream(content);
    }
}
