// Stand-in for com.amazonaws.mobileconnectors.apigateway.ApiClientFactory from
// aws-android-sdk-apigateway-core, which no registry here serves. build(Class) returns a client for
// an interface whose execute(ApiRequest) method sends the request over real HTTP (OkHttp) to the
// endpoint given with endpoint(String) and returns the reply whatever its status. Unlike the AWS
// library it signs nothing (no SigV4, no API key).
package com.amazonaws.mobileconnectors.apigateway;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Builds a JDK dynamic proxy for an API interface; endpoint(String) must be called before
 * build(Class), and each execute(ApiRequest) call on the proxy becomes a blocking request through
 * one shared OkHttp client with a 15 s connect timeout and 30 s read and write timeouts.
 */
public class ApiClientFactory {
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    private String endpoint;

    /** Base URL of the API, e.g. "http://127.0.0.1:8080" or "https://host/stage". */
    public ApiClientFactory endpoint(String endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public <T> T build(Class<T> apiClass) {
        if (apiClass == null || !apiClass.isInterface()) {
            throw new IllegalArgumentException("apiClass must be an interface");
        }
        if (endpoint == null || endpoint.isEmpty()) {
            throw new IllegalStateException("No endpoint set for " + apiClass.getName());
        }
        final String base = endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
        InvocationHandler handler = (proxy, method, args) -> invoke(base, apiClass, proxy, method, args);
        return apiClass.cast(Proxy.newProxyInstance(apiClass.getClassLoader(), new Class<?>[]{apiClass}, handler));
    }

    private static Object invoke(String base, Class<?> apiClass, Object proxy, Method method, Object[] args) {
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return apiClass.getName() + "@" + base;
            }
        }
        if ("execute".equals(method.getName()) && args != null && args.length == 1 && args[0] instanceof ApiRequest) {
            return execute(base, (ApiRequest) args[0]);
        }
        // Methods other than execute(ApiRequest) throw here, unlike the AWS library, whose client
        // handler also turns annotated operation methods into requests.
        throw new UnsupportedOperationException(method.getName() + " is not supported by this client");
    }

    static ApiResponse execute(String base, ApiRequest request) {
        String path = request.getPath().startsWith("/") ? request.getPath() : "/" + request.getPath();
        HttpUrl url = HttpUrl.parse(base + path);
        if (url == null) {
            throw new ApiClientException("Invalid URL: " + base + path);
        }
        HttpUrl.Builder urlBuilder = url.newBuilder();
        for (Map.Entry<String, String> parameter : request.getParameters().entrySet()) {
            urlBuilder.addQueryParameter(parameter.getKey(), parameter.getValue());
        }

        Request.Builder builder = new Request.Builder().url(urlBuilder.build());
        String contentType = null;
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            if ("Content-Length".equalsIgnoreCase(header.getKey())) {
                continue; // OkHttp sets it from the body.
            }
            if ("Content-Type".equalsIgnoreCase(header.getKey())) {
                contentType = header.getValue();
            }
            builder.header(header.getKey(), header.getValue());
        }

        String method = request.getHttpMethod().name();
        RequestBody body = null;
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            byte[] content = request.getBody() == null ? new byte[0] : request.getBody();
            body = RequestBody.create(contentType == null ? null : MediaType.parse(contentType), content);
        }
        builder.method(method, body);

        try (Response response = HTTP.newCall(builder.build()).execute()) {
            ResponseBody responseBody = response.body();
            byte[] content = responseBody == null ? new byte[0] : responseBody.bytes();
            return new ApiResponse(response.code(), response.message(), content);
        } catch (IOException e) {
            throw new ApiClientException("Error calling " + method + " " + base + path + ": " + e.getMessage(), e);
        }
    }
}
