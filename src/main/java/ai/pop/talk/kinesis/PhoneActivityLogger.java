package ai.pop.talk.kinesis;

import ai.pop.talk.apiclient.PopApiRequest;
import ai.pop.talk.apiclient.PopChatApiClient;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.auth.ApiFactory;
import ai.pop.talk.utils.MediaStorage;
import ai.pop.talk.utils.TalkUtils;

import com.amazonaws.http.HttpMethodName;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import org.apache.commons.io.FileUtils;

import timber.log.Timber;

/**
 * Delivers phone-activity records (PhoneActivityLog JSON) to the app's API. Records that could not
 * be delivered wait as files in MediaStorage.getPhoneLogDir(); resubmitData sends them again.
 */
public class PhoneActivityLogger {
    private static final String PATH = "/phoneactivitylog";

    private static final PhoneActivityLogger instance = new PhoneActivityLogger();

    private PhoneActivityLogger() {
    }

    public static PhoneActivityLogger getInstance() {
        return instance;
    }

    /**
     * Sends every waiting record file in the background, oldest name first; a file is deleted once
     * the API answers 200 and kept otherwise, so a later call retries it.
     */
    public void resubmitData() {
        TaskRunner.runInBackground("resubmitPhoneActivityLogs", this::submitPending);
    }

    private synchronized void submitPending() {
        File[] files = MediaStorage.getPhoneLogDir().listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null || files.length == 0) {
            return;
        }
        java.util.Arrays.sort(files);
        PopChatApiClient client = new ApiFactory().build(PopChatApiClient.class);
        for (File file : files) {
            try {
                String body = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
                ApiResponse response = client.execute(new PopApiRequest()
                        .withHttpMethod(HttpMethodName.POST)
                        .withPath(PATH)
                        .withBody(body)
                        .withHeaders(TalkUtils.buildJsonHeaders(body)));
                if (response.getStatusCode() == 200) {
                    if (!file.delete()) {
                        Timber.w("Could not delete submitted phone activity log %s", file.getName());
                    }
                } else {
                    Timber.w("Phone activity log not accepted, status %d", response.getStatusCode());
                    return;
                }
            } catch (Exception e) {
                Timber.w(e, "Phone activity log submission failed");
                return;
            }
        }
    }
}
