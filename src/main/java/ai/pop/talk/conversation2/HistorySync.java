package ai.pop.talk.conversation2;

import ai.pop.talk.apiclient.PopApiRequest;
import ai.pop.talk.apiclient.PopChatApiClient;
import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.auth.ApiFactory;
import ai.pop.talk.model.HistoryResponse;
import ai.pop.talk.model.Message;
import ai.pop.talk.statemachine.receiver.HistoryMessageProcessor;
import ai.pop.talk.utils.TimeFormatter;
import ai.pop.talk.utils.UserUtils;
import ai.pop.talk.utils.json.JsonUtils;

import com.amazonaws.http.HttpMethodName;
import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;

import java.io.InputStreamReader;
import java.util.List;

/**
 * Pulls status changes since the last saved time and the received messages still unheard from the
 * history API.
 */
public class HistorySync {

  /**
   * The two steps are independent: a failure in the status sync does not stop the unheard fetch.
   */
  public static void syncStatuses() {
    if (!UserUtils.isUserRegistered()) {
      c.a.a_2.d("User registration is not finished, so ignore history api calls");
      return;
    }

    try {
      // With no stored timestamp this defaults to the current UTC epoch time, so the first sync
      // asks only for changes from now on.
      List<Message> messageStatuses = fetchStatusHistory(com.a.a.b_2.a(PreferenceKeys.lastStatusHistoryApiCallTimestamp,
          TimeFormatter.epochUtcTimestamp()));
      if (!org.apache.commons.collections4.b_2.a(messageStatuses)) {
        c.a.a_2.b("# updating statuses of size: %s", messageStatuses.size());
        MessageDbUpdater.syncHistoryMessages(messageStatuses);
        // The time is saved only after a non-empty result was applied. A failed or empty call
        // leaves the old time, so the next call retries from the same point.
        TimeFormatter.saveStatusHistoryCallTime();
      } else {
        c.a.a_2.a("There are no status messages to update");
      }
    } catch (Exception e) {
      c.a.a_2.b(e);
    }

    try {
      fetchUnheardMessages();
    } catch (Exception e) {
      c.a.a_2.b(e);
    }
  }

  private static void fetchUnheardMessages() throws Exception {
    c.a.a_2.b("# getUnheardMessagesHistory");
    ApiRequest apiRequest = new PopApiRequest()
        .withHttpMethod(HttpMethodName.GET)
        .withPath("/conversation/history/" + UserUtils.getUserId() + "/received")
        .withParameter("status", "0");
    String apiCallMessage = "# getUnheardMessagesHistory, " +
        AppGlobals.serverEnv.getApiEndpoint() + apiRequest.getPath() + " parameters " + apiRequest.getParameters();
    try {
      // fetchMessageHistory returns null on any failure, so API errors end in the "no unheard
      // messages" branch rather than the catch below.
      List<Message> unheardMessages =  fetchMessageHistory(apiRequest);
      if (org.apache.commons.collections4.b_2.b(unheardMessages)) {
        c.a.a_2.b("# updating messages of size: %s", unheardMessages.size());
        new HistoryMessageProcessor().processHistory(unheardMessages);
      } else {
        c.a.a_2.a("There are no unheard messages to update");
      }
    } catch (Exception e) {
      c.a.a_2.c(e, "Error while getting unheard messages with request ");
      throw e;
    }
  }

  /**
   * Never throws; it logs and returns null on any failure.
   */
  private static List<Message> fetchMessageHistory(ApiRequest apiRequest) {
    try {
      return executeHistoryRequest(apiRequest);
    } catch (Exception e) {
      c.a.a_2.a(e, "# doMessageHistoryApiCall, unsuccessful with request");
    }
    return null;
  }

  /**
   * Only HTTP 200 is accepted. Any other code throws, with the request path and parameters in the
   * message.
   */
  static List<Message> executeHistoryRequest(ApiRequest apiRequest) throws Exception {
    PopChatApiClient apiClient = new ApiFactory().build(PopChatApiClient.class);
    String apiCallMessage = "# getUnheardMessagesHistory, " +
        AppGlobals.serverEnv.getApiEndpoint() + apiRequest.getPath() + " parameters " + apiRequest.getParameters();
    c.a.a_2.b(apiCallMessage);
    ApiResponse response = apiClient.execute(apiRequest);
    if (response.getStatusCode() == 200) {
      InputStreamReader reader = new InputStreamReader(response.getRawContent());
      HistoryResponse historyResponse = JsonUtils.getGson().fromJson(reader, HistoryResponse.class);
      c.a.a_2.c("getUnheardMessagesHistory: %s", JsonUtils.getGson().toJson(historyResponse));
      return historyResponse.getMessages();
    } else {
      throw new RuntimeException("Failed to make API call with status code : "
          + response.getStatusCode() + " with request: " + apiCallMessage);
    }
  }

  /**
   * Full history for the user. It returns null on failure instead of throwing.
   */
  public static List<Message> fetchAllMessages() throws Exception{
    c.a.a_2.a("Get messages history");
    ApiRequest apiRequest =
        new PopApiRequest().withHttpMethod(HttpMethodName.GET).withPath("/conversation/history/" + UserUtils.getUserId());
    return fetchMessageHistory(apiRequest);
  }

  /**
   * The timestamp is placed in the path. Returns null when the timestamp is null or the status is
   * not 200; parse errors are rethrown.
   */
  private static List<Message> fetchStatusHistory(String timestamp) throws Exception {
    c.a.a_2.b("# getStatusHistory with time: %s", timestamp);
    if (timestamp != null) {
      PopChatApiClient apiClient = new ApiFactory().build(PopChatApiClient.class);
      ApiRequest apiRequest =
          new PopApiRequest().withHttpMethod(HttpMethodName.GET).withPath("/conversation/statushistory/" + UserUtils.getUserId() + "/" + timestamp);
      String apiCallMessage = "# getUnheardMessagesHistory, " +
          AppGlobals.serverEnv.getApiEndpoint() + apiRequest.getPath() + " parameters " + apiRequest.getParameters();
      c.a.a_2.b("# getStatusHistory %s ", apiCallMessage);
      ApiResponse response = apiClient.execute(apiRequest);
      if (response.getStatusCode() == 200) {
        List<Message> statusMessages;
        try {
          InputStreamReader reader = new InputStreamReader(response.getRawContent());
          HistoryResponse statusResponse = JsonUtils.getGson().fromJson(reader, HistoryResponse.class);
          c.a.a_2.c("Response from history api is : %s", JsonUtils.getGson().toJson(statusResponse.getMessages()));
          statusMessages = statusResponse.getMessages();
        } catch (Exception e) {
          c.a.a_2.c(e, "Error while parsing history api response with request");
          throw e;

        }
        return statusMessages;
      } else {
        c.a.a_2.e("Http request Failed");
      }
    } else {
      c.a.a_2.d(new RuntimeException("Time for status history is NULL"));
    }
    return null;
  }


}
