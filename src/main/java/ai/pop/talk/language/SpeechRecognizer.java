/*
 * Streams recorded audio to a gRPC speech service and passes each transcript to the registered
 * listeners. The constructor builds a stub over an OkHttp channel. An interceptor on that channel
 * adds the key and package headers to each call. A session opens with startRecognition, which
 * sends the configuration request first; sendAudio then pushes audio chunks on the same request
 * stream, and finishRecognition half-closes it. The volatile requestObserver is shared between
 * these callers and the gRPC response thread, where onError clears it. shutdown closes the
 * channel, after which startRecognition refuses new sessions.
 */
package ai.pop.talk.language;

import com.google.cloud.speech.v1.RecognitionConfig;
import com.google.cloud.speech.v1.SpeechGrpc;
import com.google.cloud.speech.v1.SpeechRecognitionAlternative;
import com.google.cloud.speech.v1.StreamingRecognitionConfig;
import com.google.cloud.speech.v1.StreamingRecognitionResult;
import com.google.cloud.speech.v1.StreamingRecognizeRequest;
import com.google.cloud.speech.v1.StreamingRecognizeResponse;
import com.google.protobuf.ByteString;

import ai.pop.talk.model.ServerEnv;

import io.grpc.internal.DnsNameResolverProvider;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.stub.StreamObserver;
import io.grpc.ClientInterceptor;
import io.grpc.okhttp.OkHttpChannelProvider;
import io.grpc.ForwardingClientCall;

import logging.core.Logger2;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Streams LINEAR16 audio to the Cloud Speech API over gRPC (ServerEnv.SPEECH_PORT) and passes
 * transcripts to the registered listeners. One stream runs at a time: startRecognition, then
 * sendAudio calls, then finishRecognition.
 */
public class SpeechRecognizer {

    //region variables
    private SpeechGrpc.SpeechStub stub;

    /** Ongoing transcription session */
    private volatile StreamObserver<StreamingRecognizeRequest> requestObserver;

    /** interface to be called when data is ready */
    private final ArrayList<SpeechListener> listeners = new ArrayList<>();

    /** Callback to be called when transcription data is available */
    private final StreamObserver<StreamingRecognizeResponse> responseObserver = new StreamObserver<StreamingRecognizeResponse>() {
        @Override
        public void onNext(StreamingRecognizeResponse response) {
            // Only the first result and its first alternative are read. A response with no results
            // or no alternatives leaves text null, so listeners hear nothing. An empty transcript
            // string is not null and still reaches them.
            String text = null;
            boolean isFinal = false;
            float confidence = 0;
            if (response.getResultsCount() > 0) {
                final StreamingRecognitionResult result = response.getResults(0);
                // isFinal can be true while the alternative is missing; text then stays null and
                // the final flag is not delivered.
                isFinal = result.getIsFinal();
                if (result.getAlternativesCount() > 0) {
                    final SpeechRecognitionAlternative alternative = result.getAlternatives(0);
                    text = alternative.getTranscript();
                    confidence = alternative.getConfidence();
                }
            }
            if (text != null) {
                // Listeners run on the thread gRPC delivers responses on, in the order they were
                // added.
                for (SpeechListener listener: listeners) {
                    listener.onSpeechRecognized(text, isFinal, confidence);
                }
            }
        }

        @Override
        public void onError(Throwable t) {
            Logger2.error(t);
            // The stream is dead; stop sending audio until startRecognition opens a new one.
            requestObserver = null;
        }

        @Override
        public void onCompleted() {
            // Completion from the service does not clear requestObserver; only finishRecognition
            // and onError do.
            Logger2.debug("API completed");
        }
    };

    /** API key to get correct results from Google server */
    private String keyCloudSpeech = "YOUR_API_KEY";

    //endregion

    //region constructors
    SpeechRecognizer(){
        // The stub and its channel exist from construction; shutdown is the only place that
        // releases them.
        createStub();
    }

    //endregion

    //region methods
    public void shutdown(){
        // Waits up to 5 seconds for in-flight calls to end. An interrupt is logged and the stub is
        // still dropped.
        if (stub != null) {
            final ManagedChannel channel = (ManagedChannel) stub.getChannel();
            if (channel != null && !channel.isShutdown()) {
                try {
                    channel.shutdown().awaitTermination(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Logger2.error(e);
                }
            }
            // With the stub null, startRecognition only logs a warning and opens nothing.
            stub = null;
        }
    }


    /**
     * Duplicates are allowed: a listener added twice is notified twice per response.
     */
    public void addListener(SpeechListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes one occurrence only, so a listener added twice needs two removals.
     */
    public void removeListener(SpeechListener listener) {
        listeners.remove(listener);
    }


    /**
     * sampleRate must match the raw LINEAR16 audio later given to sendAudio, since that encoding
     * carries no header. Interim results mean listeners get non-final partial text before the
     * final one. Single-utterance mode lets the service end recognition on its own after one
     * utterance.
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
        StreamingRecognizeRequest streamingRecognizeRequest = StreamingRecognizeRequest.newBuilder()
                .setStreamingConfig(streamingConfig)
                .build();

        // The config must be the stream's first message, so it goes out here before any sendAudio
        // call can add audio.
        requestObserver.onNext(streamingRecognizeRequest);
    }

    /**
     * Copies the first length bytes of buffer, so the caller may reuse buffer right away; length
     * larger than buffer.length makes copyFrom throw. Calls made before startRecognition, after
     * finishRecognition or after an error are dropped silently.
     */
    public void sendAudio(byte[] buffer, int length) {
        // Read once: onError may clear the field from the gRPC thread.
        StreamObserver<StreamingRecognizeRequest> stream = requestObserver;
        if(stream == null) {
            return;
        }
        Logger2.debug("Transcription: recognizing data %d ", length);

        stream.onNext(StreamingRecognizeRequest.newBuilder()
                .setAudioContent(ByteString.copyFrom(buffer, 0, length))
                .build());
    }

    /**
     * Half-closes the request stream so the service can send its last results, which still arrive
     * through responseObserver. A second call sees null and returns.
     */
    public void finishRecognition(){
        Logger2.debug("@@@ finishing recognizing");
        StreamObserver<StreamingRecognizeRequest> stream = requestObserver;
        if(stream == null) {
            return;
        }
        stream.onCompleted();
        requestObserver = null;
    }

    /**
     * DNS resolution is set explicitly, and the key interceptor wraps every call made on this
     * channel.
     */
    private void createStub() {
        // The speech service is the one on the app's server host (ServerEnv), spoken to in plain text.
        stub = SpeechGrpc.newStub(new OkHttpChannelProvider().builderForAddress(ServerEnv.getServerHost(), ServerEnv.SPEECH_PORT)
                        .nameResolverFactory(new DnsNameResolverProvider())
                        .usePlaintext()
                        .intercept(new ApiKeyInterceptor(keyCloudSpeech))
                        .build());
    }
    //endregion

    //region classes
    public interface SpeechListener{
        /**
         * text is never null here; isFinal false marks an interim hypothesis that later responses
         * may replace, and confidence is whatever the alternative reports, 0 when unset.
         */
        void onSpeechRecognized(String text, boolean isFinal, float confidence);
    }


    /**
     * With a null or empty key neither header is added and the call goes out without them.
     */
    private final class ApiKeyInterceptor implements ClientInterceptor {

        private final String apiKey;
        private Metadata.Key<String> apiKeyHeader = Metadata.Key.of("X-Goog-Api-Key", Metadata.ASCII_STRING_MARSHALLER);
        private Metadata.Key<String> packageHeader= Metadata.Key.of("X-Android-Package", Metadata.ASCII_STRING_MARSHALLER);

        ApiKeyInterceptor(String apiKey) {
            this.apiKey = apiKey;
        }

        @Override
        public <ReqT, RespT> io.grpc.ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method, io.grpc.CallOptions callOptions, io.grpc.Channel next) {
            final io.grpc.ClientCall<ReqT, RespT> call = next.newCall(method, callOptions);
            return new ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(call) {
                @Override
                public void start(io.grpc.ClientCall.Listener<RespT> responseListener, Metadata headers) {
                    if (apiKey != null && !apiKey.isEmpty()) {
                        // The package header is sent only together with the key.
                        headers.put(packageHeader, "ai.pop.talk.lib");
                        headers.put(apiKeyHeader, apiKey);
                    }
                    super.start(responseListener, headers);
                }
            };
        }
    }
    //endregion
}
