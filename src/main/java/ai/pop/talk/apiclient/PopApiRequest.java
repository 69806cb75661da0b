package ai.pop.talk.apiclient;

import com.amazonaws.mobileconnectors.apigateway.ApiRequest;

/**
 * A request to PopChatApiClient; callers set method, path, parameters, headers and body.
 */
public class PopApiRequest extends ApiRequest {
    public PopApiRequest() {
        super(PopChatApiClient.class.getSimpleName());
    }
}
