// Local stand-in for Google Cloud Speech (the v1 Speech service's StreamingRecognize call, as
// language/SpeechRecognizer streams to it). The real service can't be had here and no served package
// recognises speech, so this one recognises nothing: it serves gRPC over plain-text HTTP/2 at the host
// and port of ai.pop.talk.model.ServerEnv (loopback),
// takes each stream (the first request must carry the streaming config, as the API requires), reads the
// audio until the client half-closes, and ends the call with status OK and no results. What each call
// sends (language, sample rate, audio bytes) is kept for inspection. API keys are not checked.
package localspeech;

import ai.pop.talk.model.ServerEnv;

import com.google.cloud.speech.v1.StreamingRecognitionConfig;
import com.google.cloud.speech.v1.StreamingRecognizeRequest;

import okhttp3.internal.http2.ErrorCode;
import okhttp3.internal.http2.Header;
import okhttp3.internal.http2.Http2Connection;
import okhttp3.internal.http2.Http2Stream;
import okio.BufferedSource;
import okio.Okio;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class SpeechService {
    private static final String STREAMING_RECOGNIZE = "/google.cloud.speech.v1.Speech/StreamingRecognize";

    /** What one StreamingRecognize call has sent so far. */
    public static final class Recognition {
        public final String languageCode;
        public final int sampleRateHertz;
        private volatile long audioBytes;

        Recognition(String languageCode, int sampleRateHertz) {
            this.languageCode = languageCode;
            this.sampleRateHertz = sampleRateHertz;
        }

        public long audioBytes() {
            return audioBytes;
        }
    }

    private final ServerSocket serverSocket;
    private final List<Recognition> recognitions = Collections.synchronizedList(new ArrayList<>());
    private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean stopped;

    static {
        // OkHttp's HTTP/2 code reaches its internals through this, which OkHttpClient sets up.
        okhttp3.internal.Internal.initializeInstanceForTests();
    }

    private SpeechService(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    /** Serves at the app's server host (ServerEnv, a loopback address) on ServerEnv.SPEECH_PORT. */
    public static SpeechService start() throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(ServerEnv.getServerHost()), ServerEnv.SPEECH_PORT));
        SpeechService service = new SpeechService(socket);
        Thread acceptor = new Thread(service::acceptLoop, "speech-service");
        acceptor.setDaemon(true);
        acceptor.start();
        return service;
    }

    /** The calls that have sent their config, oldest first. */
    public List<Recognition> recognitions() {
        synchronized (recognitions) {
            return new ArrayList<>(recognitions);
        }
    }

    public void stop() {
        stopped = true;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        synchronized (sockets) {
            for (Socket s : sockets) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                Socket socket = serverSocket.accept();
                sockets.add(socket);
                Http2Connection connection = new Http2Connection.Builder(false)
                        .socket(socket)
                        .listener(new Http2Connection.Listener() {
                            @Override
                            public void onStream(Http2Stream stream) throws IOException {
                                serve(stream);
                            }
                        })
                        .build();
                connection.start();
            } catch (IOException e) {
                if (!stopped) {
                    System.err.println("SpeechService: " + e);
                }
            }
        }
    }

    /** Runs on the connection's listener thread, one per stream. */
    private void serve(Http2Stream stream) throws IOException {
        String path = stream.takeHeaders().get(Header.TARGET_PATH_UTF8);
        if (!STREAMING_RECOGNIZE.equals(path)) {
            finish(stream, 12, "Method not found: " + path); // UNIMPLEMENTED
            return;
        }
        BufferedSource in = Okio.buffer(stream.getSource());
        Recognition recognition = null;
        try {
            while (!in.exhausted()) {
                boolean compressed = in.readByte() != 0;
                byte[] message = in.readByteArray(in.readInt() & 0xffffffffL);
                if (compressed) {
                    finish(stream, 12, "Compressed messages are not supported"); // UNIMPLEMENTED
                    return;
                }
                StreamingRecognizeRequest request = StreamingRecognizeRequest.parseFrom(message);
                if (recognition == null) {
                    if (!request.hasStreamingConfig()) {
                        finish(stream, 3, "The first request must carry streaming_config"); // INVALID_ARGUMENT
                        return;
                    }
                    StreamingRecognitionConfig config = request.getStreamingConfig();
                    recognition = new Recognition(config.getConfig().getLanguageCode(),
                            config.getConfig().getSampleRateHertz());
                    recognitions.add(recognition);
                } else if (request.hasStreamingConfig()) {
                    finish(stream, 3, "streaming_config may only come first"); // INVALID_ARGUMENT
                    return;
                } else {
                    recognition.audioBytes += request.getAudioContent().size();
                }
            }
        } catch (EOFException e) {
            finish(stream, 13, "Truncated message"); // INTERNAL
            return;
        } catch (IOException e) {
            return; // the client cancelled the call (RST_STREAM) or the connection went away
        }
        finish(stream, 0, null);
    }

    /** Ends the call with a trailers-only response carrying the gRPC status. */
    private static void finish(Http2Stream stream, int status, String message) throws IOException {
        List<Header> headers = new ArrayList<>(Arrays.asList(
                new Header(Header.RESPONSE_STATUS, "200"),
                new Header("content-type", "application/grpc"),
                new Header("grpc-status", String.valueOf(status))));
        if (message != null) {
            headers.add(new Header("grpc-message", message));
        }
        try {
            stream.writeHeaders(headers, false);
            stream.getConnection().flush();
        } catch (IOException e) {
            stream.closeLater(ErrorCode.CANCEL);
        }
    }
}
