// Stand-in for com.amazonaws.mobileconnectors.apigateway.ApiRequest from
// aws-android-sdk-apigateway-core, which no registry here serves: a generic API Gateway request
// (method, path relative to the endpoint, query parameters, headers, body) that a client built by
// ApiClientFactory sends with execute(ApiRequest).
package com.amazonaws.mobileconnectors.apigateway;

import com.amazonaws.http.HttpMethodName;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class ApiRequest {
    private HttpMethodName httpMethod = HttpMethodName.GET;
    private String path = "";
    private final Map<String, String> parameters = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private byte[] body;

    public ApiRequest() {
    }

    /** The API name is not used here. */
    public ApiRequest(String apiName) {
    }

    public ApiRequest withHttpMethod(HttpMethodName httpMethod) {
        this.httpMethod = httpMethod;
        return this;
    }

    public ApiRequest withPath(String path) {
        this.path = path == null ? "" : path;
        return this;
    }

    public ApiRequest withParameter(String name, String value) {
        parameters.put(name, value);
        return this;
    }

    public ApiRequest withHeaders(Map<String, String> headers) {
        if (headers != null) {
            this.headers.putAll(headers);
        }
        return this;
    }

    /** The body is sent as UTF-8. */
    public ApiRequest withBody(String body) {
        this.body = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
        return this;
    }

    public String getPath() {
        return path;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    HttpMethodName getHttpMethod() {
        return httpMethod;
    }

    Map<String, String> getHeaders() {
        return headers;
    }

    byte[] getBody() {
        return body;
    }
}
