/*
 * Pulls conversation history from the chat REST API and applies it locally in two independent
 * passes. The first pass fetches status changes since the saved status-call time, and the second
 * fetches received messages requested with status 0. syncStatuses is the entry point: it does
 * nothing for unregistered users, and each pass catches its own exception, so a failed status pass
 * still lets the unheard pass run. Every request is a GET PopApiRequest with the user id in the
 * path, run by a PopChatApiClient built for that call. A 200 response body is parsed with Gson
 * into a HistoryResponse, and its message list is returned.
 */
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

public class HistorySync {

  public static void syncStatuses() {
    if (!UserUtils.isUserRegistered()) {
      timber.log.Timber.w("User registration is not finished, so ignore history api calls");
      return;
    }

    try {
      // The saved status-call time is read with the current epoch UTC timestamp supplied as the
      // second argument, and the result becomes the last path segment of the status request.
      List<Message> messageStatuses = fetchStatusHistory(com.appscope.prefs.AppContextHolder.get(PreferenceKeys.lastStatusHistoryApiCallTimestamp,
          TimeFormatter.epochUtcTimestamp()));
      if (!org.apache.commons.collections4.CollectionUtils.isEmpty(messageStatuses)) {
        timber.log.Timber.d("# updating statuses of size: %s", messageStatuses.size());
        MessageDbUpdater.syncHistoryMessages(messageStatuses);
        // The call time is saved only after the database update returns. If the update throws, or
        // nothing came back, the saved time stays put and the next sync asks for the same window
        // again.
        TimeFormatter.saveStatusHistoryCallTime();
      } else {
        timber.log.Timber.v("There are no status messages to update");
      }
    } catch (Exception e) {
      timber.log.Timber.d(e);
    }

    // A separate try means an exception from the status pass above never stops the
    // unheard-messages fetch.
    try {
      fetchUnheardMessages();
    } catch (Exception e) {
      timber.log.Timber.d(e);
    }
  }

  private static void fetchUnheardMessages() throws Exception {
    timber.log.Timber.d("# getUnheardMessagesHistory");
    ApiRequest apiRequest = new PopApiRequest()
        .withHttpMethod(HttpMethodName.GET)
        .withPath("/conversation/history/" + UserUtils.getUserId() + "/received")
        .withParameter("status", "0");
    String apiCallMessage = "# getUnheardMessagesHistory, " +
        AppGlobals.serverEnv.getApiEndpoint() + apiRequest.getPath() + " parameters " + apiRequest.getParameters();
    try {
      // fetchMessageHistory swallows request and parse failures and returns null. That null falls
      // into the empty branch, so the catch below mostly sees exceptions thrown by processHistory.
      List<Message> unheardMessages =  fetchMessageHistory(apiRequest);
      if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(unheardMessages)) {
        timber.log.Timber.d("# updating messages of size: %s", unheardMessages.size());
        new HistoryMessageProcessor().processHistory(unheardMessages);
      } else {
        timber.log.Timber.v("There are no unheard messages to update");
      }
    } catch (Exception e) {
      timber.log.Timber.i(e, "Error while getting unheard messages with request ");
      // The exception is rethrown to the caller, where syncStatuses logs it.
      throw e;
    }
  }

  /**
   * Turns any exception from executeHistoryRequest into a null return: a non-200 status, an I/O
   * error or a Gson parse failure. Callers must therefore treat null as "no data".
   */
  private static List<Message> fetchMessageHistory(ApiRequest apiRequest) {
    try {
      return executeHistoryRequest(apiRequest);
    } catch (Exception e) {
      timber.log.Timber.v(e, "# doMessageHistoryApiCall, unsuccessful with request");
    }
    return null;
  }

  /**
   * Package-private. Only a 200 status is accepted, so a 201 or a 404 both throw a
   * RuntimeException that carries the status code and the request description. The reader is
   * closed by try-with-resources even when parsing throws.
   */
  static List<Message> executeHistoryRequest(ApiRequest apiRequest) throws Exception {
    PopChatApiClient apiClient = new ApiFactory().build(PopChatApiClient.class);
    String apiCallMessage = "# getUnheardMessagesHistory, " +
        AppGlobals.serverEnv.getApiEndpoint() + apiRequest.getPath() + " parameters " + apiRequest.getParameters();
    timber.log.Timber.d(apiCallMessage);
    ApiResponse response = apiClient.execute(apiRequest);
    if (response.getStatusCode() == 200) {
      try (InputStreamReader reader = new InputStreamReader(response.getRawContent())) {
        HistoryResponse historyResponse = JsonUtils.getGson().fromJson(reader, HistoryResponse.class);
        // The parsed response is serialized back to JSON purely for the log line.
        timber.log.Timber.i("getUnheardMessagesHistory: %s", JsonUtils.getGson().toJson(historyResponse));
        return historyResponse.getMessages();
      }
    } else {
      throw new RuntimeException("Failed to make API call with status code : "
          + response.getStatusCode() + " with request: " + apiCallMessage);
    }
  }

  /**
   * Requests the full history path with no status filter. Because it goes through
   * fetchMessageHistory, any failure comes back as null rather than an exception, despite the
   * throws clause.
   */
  public static List<Message> fetchAllMessages() throws Exception{
    timber.log.Timber.v("Get messages history");
    ApiRequest apiRequest =
        new PopApiRequest().withHttpMethod(HttpMethodName.GET).withPath("/conversation/history/" + UserUtils.getUserId());
    return fetchMessageHistory(apiRequest);
  }

  /**
   * Differs from executeHistoryRequest in how it fails. A null timestamp or a non-200 status is
   * logged and yields null, while network or parse exceptions propagate to syncStatuses.
   */
  private static List<Message> fetchStatusHistory(String timestamp) throws Exception {
    timber.log.Timber.d("# getStatusHistory with time: %s", timestamp);
    if (timestamp != null) {
      PopChatApiClient apiClient = new ApiFactory().build(PopChatApiClient.class);
      ApiRequest apiRequest =
          new PopApiRequest().withHttpMethod(HttpMethodName.GET).withPath("/conversation/statushistory/" + UserUtils.getUserId() + "/" + timestamp);
      String apiCallMessage = "# getUnheardMessagesHistory, " +
          AppGlobals.serverEnv.getApiEndpoint() + apiRequest.getPath() + " parameters " + apiRequest.getParameters();
      timber.log.Timber.d("# getStatusHistory %s ", apiCallMessage);
      ApiResponse response = apiClient.execute(apiRequest);
      if (response.getStatusCode() == 200) {
        List<Message> statusMessages;
        try (InputStreamReader reader = new InputStreamReader(response.getRawContent())) {
          HistoryResponse statusResponse = JsonUtils.getGson().fromJson(reader, HistoryResponse.class);
          timber.log.Timber.i("Response from history api is : %s", JsonUtils.getGson().toJson(statusResponse.getMessages()));
          statusMessages = statusResponse.getMessages();
        } catch (Exception e) {
          timber.log.Timber.i(e, "Error while parsing history api response with request");
          throw e;

        }
        return statusMessages;
      } else {
        timber.log.Timber.e("Http request Failed");
      }
    } else {
      timber.log.Timber.w(new RuntimeException("Time for status history is NULL"));
    }
    return null;
  }


}
