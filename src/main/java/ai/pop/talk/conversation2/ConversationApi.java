/*
 * Sends conversation requests to the chat backend through a PopChatApiClient that ApiFactory
 * builds anew for each call. Creating a conversation and adjusting its participants both POST the
 * conversation as JSON through sendConversationRequest and return the server's copy, or null when
 * the status is not 200. Fetching by id issues a GET and throws instead on a non-200 status.
 * createGroupConversation moves the create call onto TaskRunner and reports the result through a
 * callback.
 */
package ai.pop.talk.conversation2;

import ai.pop.talk.apiclient.PopApiRequest;
import ai.pop.talk.apiclient.PopChatApiClient;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.app2.ValueCallback;
import ai.pop.talk.auth.ApiFactory;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.utils.TalkUtils;
import ai.pop.talk.utils.json.JsonUtils;

import timber.log.Timber;

import com.amazonaws.http.HttpMethodName;
import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;
import com.amazonaws.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ConversationApi {
    /**
     * Serializes the conversation into the request body with JSON headers, executes the request,
     * and parses the reply into a new Conversation rather than updating the one passed in. The
     * body is read in full before the status is checked, so it is logged on failure as well.
     */
    private static Conversation sendConversationRequest(Conversation conversation, ApiRequest apiRequest) throws IOException {
        Timber.d("getConversationWithRequest for conversation: %s",
            JsonUtils.getGson().toJson(conversation));
        Timber.d("getConversationWithRequest for request: %s", apiRequest.getPath());
        String json = JsonUtils.getGson().toJson(conversation);
        apiRequest = apiRequest.withBody(json).withHeaders(TalkUtils.buildJsonHeaders(json));
        ApiResponse apiResponse = (new ApiFactory()).build(PopChatApiClient.class).execute(apiRequest);
        String responseString;
        // try-with-resources closes the response stream even when reading fails; an IOException
        // from the read propagates to the caller.
        try (InputStream in = apiResponse.getRawContent()) {
            responseString = IOUtils.toString(in);
        }
        Timber.d("Response String: %s", responseString);
        if (apiResponse.getStatusCode() == 200) {
            return JsonUtils.getGson().fromJson(responseString, Conversation.class);
        }
        Timber.e("Failed to make getOrCreateConversation API call with status code : " +
            apiResponse.getStatusCode() +
            apiResponse.getStatusText());
        return null;
    }

    public static Conversation createConversation(Conversation conversation) throws IOException {
        return sendConversationRequest(conversation, createConversationRequest());
    }

    public static Conversation adjustParticipants(Conversation conversation) throws Exception {
        return sendConversationRequest(conversation, participantAdjustmentRequest(conversation));
    }

    /**
     * The conversation id goes into the path, so the conversation must already have one; the body
     * still carries the whole conversation.
     */
    private static ApiRequest participantAdjustmentRequest(Conversation conversation) {
        return (new PopApiRequest())
            .withHttpMethod(HttpMethodName.POST)
            .withPath(String.format("/conversation/%s/participantadjustment", conversation.getConversationId()));
    }

    private static ApiRequest createConversationRequest() {
        return (new PopApiRequest()).withHttpMethod(HttpMethodName.POST).withPath("/conversation");
    }

    public static void createGroupConversation(Conversation conversation, ValueCallback<Conversation> valueCallback) {
        TaskRunner.execute("create group conversation", () -> executeCreateGroup(conversation, valueCallback));
    }

    /**
     * The callback receives null both for a non-200 reply and for any exception from the call, so
     * callers cannot tell the two apart.
     */
    private static void executeCreateGroup(Conversation conversation, ValueCallback valueCallback) {
        try {
            valueCallback.execute(createConversation(conversation));
        } catch (Exception e) {
            Timber.i(e, "# createGroupConversation, unsuccessful");
            valueCallback.execute(null);
        }
    }

    public static Conversation getConversationFromId(String conversationId) throws Exception {
        Timber.d("getConversationFromConversationId for %s", conversationId);
        ApiRequest apiRequest = (new PopApiRequest())
                .withHttpMethod(HttpMethodName.GET)
                .withPath("/conversation/" + conversationId);
        ApiResponse apiResponse = new ApiFactory().build(PopChatApiClient.class).execute(apiRequest);
        // Unlike the POST calls, a non-200 status here is thrown as a RuntimeException rather than
        // returned as null.
        if (apiResponse.getStatusCode() != 200) {
            throw new RuntimeException("Failed to make getOrCreateConversation API call with status code : " +
                    apiResponse.getStatusCode() +
                    apiResponse.getStatusText());
        } else {
            // The body is parsed straight from the stream without being buffered or logged;
            // closing the reader closes the stream.
            try (InputStreamReader isr = new InputStreamReader(apiResponse.getRawContent())) {
                return JsonUtils.getGson().fromJson(isr, Conversation.class);
            }
        }
    }
}
