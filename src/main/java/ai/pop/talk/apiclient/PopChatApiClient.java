package ai.pop.talk.apiclient;

import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;

/**
 * The app's REST API (API Gateway). Built by auth.ApiFactory against ServerEnv.getApiEndpoint();
 * execute sends any request and returns the reply whatever its status.
 */
public interface PopChatApiClient {
    ApiResponse execute(ApiRequest request);
}
