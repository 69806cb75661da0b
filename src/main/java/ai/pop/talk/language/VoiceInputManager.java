/*
 * Runs one voice-recording session at a time. The audio is written to a file through AacRecorder
 * and, when a transcription language is given, streamed to SpeechRecognizer. Calls follow prepare,
 * startRecording, stopRecording, then getTranscript. An out-of-order call releases the recorder
 * and sets ERROR, from which prepare recovers. Recorder callbacks drive the recognizer's start,
 * audio and finish steps. Final texts are appended to one shared transcript, and every non-empty
 * text, partial or final, is pushed to transcriptSubject. stopRecording hands the transcript to
 * resultFuture on the single background executor, and getTranscript waits on that future.
 */
package ai.pop.talk.language;

import ai.pop.talk.utils.AnalyticsEvents;

import android.text.TextUtils;

import com.google.common.util.concurrent.SettableFuture;

import logging.core.Logger2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class VoiceInputManager {

    /**
     * isRecording treats RECORDING and PROCESSING alike; a successful stopRecording returns
     * straight to IDLE.
     */
    public enum RecordingState {
        IDLE,
        INITIALIZED,
        RECORDING,
        PROCESSING,
        ERROR
    }

    private static VoiceInputManager instance;
    private StringBuilder transcript = new StringBuilder();
    private RecordingState state = null;
    private float confidence;
    private String languageCode;
    private String sessionId;
    /**
     * One thread shared by all instances, so publishResult and processing tasks run strictly in
     * submission order and a processing job delays any result queued after it.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Created fresh by each stopRecording and cleared by getTranscript after one read.
     */
    private SettableFuture<String> resultFuture;
    /**
     * True after an interim result with no final one yet; stopRecording uses it to choose between
     * flushing audio and publishing at once.
     */
    private boolean waitingForFinalSegment;

    //region recorder stuff
    private SpeechRecognizer speechRecognizer;
    private AacRecorder recorder;

    /** interface to be called when data is ready */
    private AudioCallback recorderListener = new AudioCallback() {
        @Override
        public void onStart() {
            Logger2.debug("Transcription: on voice start");
            // Runs once streaming has begun, so recorder was already assigned in prepareRecorder
            // and supplies the real sample rate.
            if(speechRecognizer != null)
                speechRecognizer.startRecognition(recorder.getSampleRate(), languageCode);
        }

        @Override
        public void onAudio(byte[] buffer, int length) {
            // Without a transcription language the recognizer is null and audio only goes to the
            // file.
            if(speechRecognizer != null)
                speechRecognizer.sendAudio(buffer, length);
        }

        @Override
        public void onStop() {
            if(speechRecognizer != null)
                speechRecognizer.finishRecognition();
        }
    };

    /** interface to be called when data is ready */
    private SpeechRecognizer.SpeechListener speechListener = (text, isFinal, confidence) -> onTranscriptResult(text, isFinal, confidence);

    /**
     * Called on the recognizer's response thread. Example: interim "hel", interim "hello", then
     * final "hello world" leaves transcript as "hello world " and publishes all three strings.
     */
    private void onTranscriptResult(String text, boolean isFinal, float confidence) {
        if (isFinal) {
            waitingForFinalSegment = false;

            // accumulate complete transcript
            if (!TextUtils.isEmpty(text)) {
                transcript.append(text);
                // The trailing space separates successive final segments, so the result always
                // ends with a space when non-empty.
                transcript.append(" ");
            }
            // Only the latest final segment's confidence is kept, not an average.
            this.confidence = confidence;
            // The recorder is told on every final result, even one with empty text.
            recorder.endVoice();
        } else {
            waitingForFinalSegment = true;
        }

        // Subscribers see interim and final versions of the same words, with no flag telling them
        // apart.
        if (!TextUtils.isEmpty(text))
            transcriptSubject.onNext(text);

        Logger2.debug("@@@ transcript data %s isWaitingForFinalSegment %s ", transcript.toString(), waitingForFinalSegment);
    }
    //endregion


    //region Rx mechanisms to publish the transcription
    /**
     * publish subject that will be published when a new transcription has been done.
     */
    public static final io.reactivex.subjects.PublishSubject<String> transcriptSubject =
            io.reactivex.subjects.PublishSubject.create();
    //endregion

    //region constructors

    private VoiceInputManager() {
        setState(RecordingState.IDLE);
    }

    /**
     * Not synchronized; the first call creates the instance and later calls return it.
     */
    public static VoiceInputManager getInstance() {
        if (instance == null)
            instance = new VoiceInputManager();
        return instance;
    }
    //endregion

    //region methods

    public RecordingState getState() {
        return state;
    }

    private void setState(RecordingState state){
        this.state = state;
    }

    public boolean isRecording(){
        RecordingState state = getState();
        return state == RecordingState.RECORDING || state == RecordingState.PROCESSING;
    }

    /**
     * Reports 0 when no recorder exists, such as before startRecording or after an error.
     */
    public float getAudioLevel() {
        if(recorder == null) return 0;
        return recorder.getPeakLevel();
    }

    public boolean prepare() {
        // Allowed only from IDLE or ERROR. Example: calling prepare twice makes the second call
        // release the recorder and set ERROR, so a third call succeeds again.
        if ((state != RecordingState.IDLE) && (state != RecordingState.ERROR)) {
            handleError();
            return false;
        }

        setState(RecordingState.INITIALIZED);
        return true;
    }

    public boolean startRecording(File file, String sessionId, String languageCode, String source) {

        this.sessionId = sessionId;
        this.languageCode = languageCode;

        // An empty language code or the NO_TRANSCRIPT code skips transcription. The recognizer is
        // set up before the state check and stays attached until releaseSpeechRecognizer.
        if(!TextUtils.isEmpty(languageCode) && !languageCode.equals(SpeechLanguage.NO_TRANSCRIPT.getLocaleCode())) {
            speechRecognizer = new SpeechRecognizer();
            speechRecognizer.addListener(speechListener);
        }


        if (state != RecordingState.INITIALIZED) {
            handleError();
            return false;
        }

        try {
            // Fresh transcript and flag per session so text from an earlier session does not carry
            // over.
            transcript = new StringBuilder();
            waitingForFinalSegment = false;
            // A null or unopenable file raises a RuntimeException from openOutputStream that is
            // not caught here, leaving the state INITIALIZED.
            prepareRecorder(file, sessionId, languageCode, source);
            setState(RecordingState.RECORDING);
            return true;

        } catch (IOException e) {
            handleError();
            return false;
        }
    }

    public boolean stopRecording() {

        // Only valid while RECORDING with a live recorder.
        if ((state != RecordingState.RECORDING) || (recorder == null)) {
            handleError();
            return false;
        }

        // Going straight to IDLE lets prepare start the next session.
        setState(RecordingState.IDLE);

        resultFuture = SettableFuture.create();

        // If the last result was interim, startProcessing resends buffered audio and waits for the
        // final text before completing the future; otherwise the transcript is published as it
        // stands.
        if(waitingForFinalSegment){
            // complete the pending sound
            startProcessing();
        }else{
            executor.execute(this::publishResult);
        }

        // log the event
        AnalyticsEvents.logFinishTranscribeAudio(sessionId, waitingForFinalSegment, transcript.length() == 0);

        // Returns the recorder's own stop result, independent of the transcript outcome.
        return recorder.stopRecording();
    }

    /**
     * return the transcription result
     */
    private void publishResult(){
        resultFuture.set(transcript.toString());
    }

    /**
     * open input streams, starts AacRecorder
     * @throws IOException
     */
    private void prepareRecorder(File file, String sessionId, String languageCode, String source) throws IOException{
        // Any state but READY after construction, ERROR included, is a failure, and any state but
        // RECORDING after startStreaming is one too.
        recorder = new AacRecorder(recorderListener);
        if (recorder.getState() != AacRecorder.RecorderState.ERROR) {
            if(recorder.getState() != AacRecorder.RecorderState.READY)
                throw new IOException("Error while creating recorder");
        }else
            throw new IOException("Error while creating recorder");

        // The output stream is handed to the recorder, which writes the recording through it.
        recorder.startStreaming(openOutputStream(file));
        if (recorder.getState() != AacRecorder.RecorderState.RECORDING)
            throw new IOException("Error while creating recorder");

        // start with the event logging
        AnalyticsEvents.logBeginTranscription(sessionId, languageCode, source);
    }

    /**
     * release recorder
     */
    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Handler error situation cleaning recorder and changing the state ot ERROR
     */
    private void handleError(){
        // Leaves the recognizer untouched; only the recorder is released.
        releaseRecorder();
        setState(RecordingState.ERROR);
    }

    /**
     *  returns the OutputStream from the File
     */
    private OutputStream openOutputStream(File output) {
        if(output == null) throw new RuntimeException("file is null !");

        try {
            return new FileOutputStream(output);
        } catch (FileNotFoundException e) {
            throw new RuntimeException("could not build OutputStream from this file " + output.getName(), e);
        }
    }

    /**
     * Detaching the listener before shutdown keeps late responses from reaching
     * onTranscriptResult.
     */
    public void releaseSpeechRecognizer() {
        if(speechRecognizer != null) {
            speechRecognizer.removeListener(speechListener);
            speechRecognizer.shutdown();
            speechRecognizer = null;
        }
    }

    private void startProcessing() {
        // Runs on the shared executor so stopRecording returns without waiting. Two passes each
        // resend the recorder's current buffer and then sleep 2 seconds, so the future completes
        // about 4 seconds later, inside getTranscript's 10 second wait.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // stop recording
                recorder.endVoice();
                // process sound
                processAudio();
                // provide final result
                resultFuture.set(transcript.toString());
            }

            private void processAudio() {
                // finishing buffered voice.
                for(int i = 0; i < 2;i++){
                    if(speechRecognizer != null) {
                        Logger2.debug("@@@ process voice");
                        // Feeds the recorder's last buffer back through onAudioData so trailing
                        // speech reaches the service.
                        recorder.onAudioData(recorder.getAudioBuffer(), recorder.getBytesRead());
                        try {
                            // The pause gives the service time to return results before the next
                            // pass or the stream close.
                            Thread.sleep(2 * 1000);
                        } catch (InterruptedException e) {
                            Logger2.error(e);
                        }
                    }
                }

                // close the recognition stream
                if(speechRecognizer != null)
                    speechRecognizer.finishRecognition();
            }
        });
    }

    /**
     * Blocks up to 10 seconds for stopRecording's result; timeout, interrupt or failure return
     * null. The future is cleared either way, so a second call returns null without waiting.
     */
    public String getTranscript() {
        if(resultFuture != null) {
            try {
                return resultFuture.get(10, TimeUnit.SECONDS);
            } catch (TimeoutException | InterruptedException | ExecutionException e) {
                Logger2.error(e);
            } finally {
                resultFuture = null;
            }
        }
        return null;
    }

    /**
     * Not reset by startRecording, so a session with no final result reports the previous
     * session's value.
     */
    public float getConfidence() {
        return confidence;
    }
    //endregion
}
