package ai.pop.talk.auth;

import ai.pop.talk.app2.AppGlobals;

import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;

/**
 * Builds API Gateway clients (such as PopChatApiClient) for the current server environment.
 */
public class ApiFactory {

    public <T> T build(Class<T> apiClass) {
        return new ApiClientFactory()
                .endpoint(AppGlobals.serverEnv.getApiEndpoint())
                .build(apiClass);
    }
}
