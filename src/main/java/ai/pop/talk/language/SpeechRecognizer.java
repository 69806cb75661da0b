package ai.pop.talk.language;

import com.google.cloud.speech.v1.RecognitionConfig;
import com.google.cloud.speech.v1.SpeechGrpc;
import com.google.cloud.speech.v1.SpeechRecognitionAlternative;
import com.google.cloud.speech.v1.StreamingRecognitionConfig;
import com.google.cloud.speech.v1.StreamingRecognitionResult;
import com.google.cloud.speech.v1.StreamingRecognizeRequest;
import com.google.cloud.speech.v1.StreamingRecognizeResponse;
import com.google.protobuf.ByteString;

import io.grpc.a.v;
import io.grpc.aa;
import io.grpc.ac;
import io.grpc.ad;
import io.grpc.c.g;
import io.grpc.f;
import io.grpc.okhttp.OkHttpChannelProvider;
import io.grpc.u;

import logging.core.Logger2;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Streams LINEAR16 audio to the Cloud Speech API over gRPC on speech.googleapis.com:443 and passes
 * transcripts to the registered listeners. One stream runs at a time: startRecognition, then
 * sendAudio calls, then finishRecognition.
 */
public class SpeechRecognizer {

    //region variables
    private SpeechGrpc.SpeechStub stub;

    /** Ongoing transcription session */
    private g<StreamingRecognizeRequest> requestObserver;

    /** interface to be called when data is ready */
    private final ArrayList<SpeechListener> listeners = new ArrayList<>();

    /** Callback to be called when transcription data is available */
    private final g<StreamingRecognizeResponse> responseObserver = new g<StreamingRecognizeResponse>() {
        @Override
        public void a(StreamingRecognizeResponse response) {
            String text = null;
            boolean isFinal = false;
            float confidence = 0;
            // Only the first result and its first alternative are used. A response without any
            // alternative reaches no listener.
            if (response.getResultsCount() > 0) {
                final StreamingRecognitionResult result = response.getResults(0);
                isFinal = result.getIsFinal();
                if (result.getAlternativesCount() > 0) {
                    final SpeechRecognitionAlternative alternative = result.getAlternatives(0);
                    text = alternative.getTranscript();
                    confidence = alternative.getConfidence();
                }
            }
            if (text != null) {
                for (SpeechListener listener: listeners) {
                    listener.onSpeechRecognized(text, isFinal, confidence);
                }
            }
        }

        @Override
        public void a(Throwable t) {
            Logger2.error(t);
        }

        @Override
        public void a() {
            Logger2.debug("API completed");
        }
    };

    /** API key to get correct results from Google server */
    private String keyCloudSpeech = "YOUR_API_KEY";

    //endregion

    //region constructors
    SpeechRecognizer(){
        createStub();
    }

    //endregion

    //region methods
    public void shutdown(){
        // After this, stub stays null, so startRecognition only logs a warning and returns.
        // Streaming again needs a new SpeechRecognizer.
        if (stub != null) {
            final aa channel = (aa) stub.getChannel();
            if (channel != null && !channel.c()) {
                try {
                    channel.b().a(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Logger2.error(e);
                }
            }
            stub = null;
        }
    }


    public void addListener(SpeechListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SpeechListener listener) {
        listeners.remove(listener);
    }


    /**
     * Does nothing once shutdown has run. The first request on a stream carries only the
     * configuration, and audio follows in later requests through sendAudio.
     */
    public void startRecognition(int sampleRate, String languageCode) {
        if (stub == null) {
            Logger2.warn("API not ready. Ignoring the request.");
            return;
        }

        Logger2.debug("Transcription: Selected Language Code %s ", languageCode);

        // Configure the API for transcription
        requestObserver = stub.streamingRecognize(responseObserver);

        // Create the transcription request
        StreamingRecognitionConfig streamingConfig = StreamingRecognitionConfig.newBuilder()
                .setConfig(RecognitionConfig.newBuilder()
                                        .setLanguageCode(languageCode)
                                        .setEncoding(RecognitionConfig.AudioEncoding.LINEAR16)
                                        .setSampleRateHertz(sampleRate)
                                        .build())
                .setInterimResults(true)
                .setSingleUtterance(true)
                .build();
        // With interim results on, listeners get partial text flagged as not final. Single
        // utterance lets the server end recognition after one phrase.
        StreamingRecognizeRequest streamingRecognizeRequest = StreamingRecognizeRequest.newBuilder()
                .setStreamingConfig(streamingConfig)
                .build();

        requestObserver.a(streamingRecognizeRequest);
    }

    /**
     * Ignored before startRecognition and after finishRecognition. Only the first length bytes are
     * copied, so the caller may reuse the buffer afterwards.
     */
    public void sendAudio(byte[] buffer, int length) {
        if(requestObserver == null) {
            return;
        }
        Logger2.debug("Transcription: recognizing data %d ", length);

        requestObserver.a(StreamingRecognizeRequest.newBuilder()
                .setAudioContent(ByteString.copyFrom(buffer, 0, length))
                .build());
    }

    public void finishRecognition(){
        Logger2.debug("@@@ finishing recognizing");
        if(requestObserver == null) {
            return;
        }
        requestObserver.a();
        // Later sendAudio and finishRecognition calls do nothing until startRecognition opens a
        // new stream.
        requestObserver = null;
    }

    private void createStub() {
        stub = SpeechGrpc.newStub(new OkHttpChannelProvider().a("speech.googleapis.com", 443)
                        .a(new v())
                        .a(new ApiKeyInterceptor(keyCloudSpeech))
                        .c());
    }
    //endregion

    //region classes
    public interface SpeechListener{
        void onSpeechRecognized(String text, boolean isFinal, float confidence);
    }


    private final class ApiKeyInterceptor implements f {

        private final String apiKey;
        private ac.e<String> apiKeyHeader = ac.e.a("X-Goog-Api-Key", ac.b);
        private ac.e<String> packageHeader= ac.e.a("X-Android-Package", ac.b);

        ApiKeyInterceptor(String apiKey) {
            this.apiKey = apiKey;
        }

        @Override
        public <ReqT, RespT> io.grpc.e<ReqT, RespT> a(ad<ReqT, RespT> method, io.grpc.c_2 callOptions, io.grpc.d next) {
            final io.grpc.e<ReqT, RespT> call = next.a(method, callOptions);
            return new u.a_2<ReqT, RespT>(call) {
                @Override
                public void a(io.grpc.e.a_2<RespT> responseListener, ac headers) {
                    // Both headers are added only for a non-empty key. Otherwise the call goes out
                    // without them.
                    if (apiKey != null && !apiKey.isEmpty()) {
                        headers.a(packageHeader, "ai.pop.talk.lib");
                        headers.a(apiKeyHeader, apiKey);
                    }
                    super.a(responseListener, headers);
                }
            };
        }
    }
    //endregion
}
