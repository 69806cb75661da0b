/*
 * Captures 44.1 kHz mono 16-bit PCM from the microphone. On a thread started by startStreaming it
 * reads fixed-size chunks, runs each through a simple amplitude check for voice, and feeds it to a
 * MediaCodec AAC encoder. Every encoded frame is written to the caller's stream behind a 7-byte
 * ADTS header. The constructor creates and starts both the AudioRecord and the encoder,
 * startStreaming comes next, and stopRecording or release ends the loop. The voice check drives
 * the AudioCallback: onStart on the first loud chunk, onAudio for every chunk after it until
 * endVoice, then onStop.
 */
package ai.pop.talk.language;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import logging.core.Logger2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Records audio from the microphone, reports chunks containing voice to an
 * {@link AudioCallback} and streams the audio AAC-encoded with ADTS headers.
 */
public class AacRecorder {
    /** The number of bytes read by the audio stream */
    private int bytesRead;

    /** Time of the last chunk with voice, or Long.MAX_VALUE while no voice is in progress */
    private long lastVoiceTime = Long.MAX_VALUE;

    /**
     * Wall-clock time in milliseconds at which the current voiced run began; it is set only when
     * onAudioData leaves the idle state.
     */
    private long speechStart;
    /**
     * Absolute value of the first sample above the voice threshold in the latest voiced chunk, not
     * the loudest sample in it; it keeps its old value across quiet chunks.
     */
    private int peakLevel;

    /**
     * A fresh array is made for each read in encodeChunk, so getAudioBuffer returns the latest
     * chunk and an array a caller already holds is not overwritten.
     */
    private byte[] audioBuffer;

    private final  MediaCodec  encoder;
    // Once streaming starts, the stream thread owns the encoder and releases it when recording ends.
    private volatile boolean streaming;
    /**
     * Each read asks for exactly this many bytes, and the encoder's max input size is set to it,
     * so one chunk fits one input buffer. It must stay declared above audioRecord, because field
     * initializers run in order and createAudioRecord reads it.
     */
    private final int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT);
    /**
     * Built during field initialization, before the constructor body runs; if the device cannot
     * initialize it, createAudioRecord throws and no object is created.
     */
    private final   AudioRecord audioRecord = createAudioRecord(bufferSize);
    private final AudioCallback callback;


    /**
     * READY is set once the constructor has started both the encoder and recording, RECORDING by
     * startStreaming, and STOPPED or ERROR by stopRecording and the failure paths.
     */
    public enum RecorderState {
        READY,

        /**
         * stream is recording data off the audio stream
         */
        RECORDING,

        /**
         * recorder is in an unknown state
         */
        ERROR,

        /**
         * recorder released and can be reclaimed through GC
         */
        STOPPED
    }

    private RecorderState state;
    /**
     * On return the encoder is running and the AudioRecord is already recording, but nothing is
     * read until startStreaming. If the encoder cannot be configured, the AudioRecord is released
     * and an IOException propagates. A failure while starting either one is logged, release is
     * called and the state is set to ERROR without throwing, so callers must check getState.
     */
    AacRecorder(AudioCallback callback)
            throws IOException
    {
        try {
            this.encoder = createEncoder(bufferSize);
        } catch (IOException e) {
            audioRecord.release();
            throw e;
        }
        this.callback  = callback;
        try {
            encoder.start();
            try {
                audioRecord.startRecording();
            } catch (Exception e) {
                Logger2.exception(e);
                encoder.release();
                throw new IOException(e);
            }
            setState(RecorderState.READY);

        }catch (Exception e) {
            release();
            setState(RecorderState.ERROR);
            if (e.getMessage() != null) {
                Logger2.exception(e);
            } else {
                Logger2.error("Unknown error occurred while initializing recordingData");
            }
        }
    }

    public byte[] getAudioBuffer() {
        return audioBuffer;
    }

    /**
     * Holds the result of the latest read; negative values are AudioRecord error codes.
     */
    public int getBytesRead() {
        return bytesRead;
    }

    /**
     * Voice-activity state machine, run on the stream thread when called from encodeChunk.
     * Example: from idle, a chunk containing a sample of magnitude 2000 sets speechStart and calls
     * onStart and then onAudio. Later quiet chunks still go to onAudio because lastVoiceTime is no
     * longer Long.MAX_VALUE, and only endVoice returns to idle. Quiet chunks while idle are
     * dropped.
     */
    public void onAudioData(byte[] data, int size) {
        long now = System.currentTimeMillis();
        if (hasVoice(data, size)) {

            if (lastVoiceTime == Long.MAX_VALUE) {
                // reset
                speechStart = now;
                Logger2.info("Transcription: processing voice");
                callback.onStart();
            }
            callback.onAudio(data, size);
            lastVoiceTime = now;
        } else if (lastVoiceTime != Long.MAX_VALUE) {
            callback.onAudio(data, size);
        }

    }

    /**
     * returns the current AudioRecorder state
     */
    public RecorderState getState()
    {
        return state;
    }

    private void setState(RecorderState state)
    {
        this.state = state;
    }

    /**
     * When finished with the Recorder, this method needs to be called by the client
     * to release its resources.
     */
    public synchronized void release()
    {
        if (audioRecord != null) {
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                stopRecording();
            }
            audioRecord.release();
        }
        // Stopping the AudioRecord above is what makes the stream thread's loop exit and free the
        // encoder. Here the encoder is freed only when no stream thread was started.
        if (!streaming) {
            releaseEncoder();
        }

    }

    /**
     * stop throws IllegalStateException if the codec is not in a started state; that is logged so
     * release still runs.
     */
    private void releaseEncoder() {
        try {
            encoder.stop();
        } catch (IllegalStateException e) {
            Logger2.warn(e);
        }
        encoder.release();
    }


    /**
     * Requires an initialized AudioRecord. The read/encode/drain loop runs on a new thread until
     * the AudioRecord leaves the recording state, which stopRecording or release cause. The input
     * and output buffer arrays are fetched once here and shared with that thread.
     */
    public void startStreaming(final OutputStream output) {
        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            audioRecord.startRecording();
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                setState(RecorderState.RECORDING);
                final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                final ByteBuffer[] inputBuffers = encoder.getInputBuffers();
                final ByteBuffer[] outputBuffers = encoder.getOutputBuffers();
                Thread streamThread = new Thread() {
                    @Override
                    public void run() {
                        while (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                            try {
                                boolean encoded = encodeChunk(audioRecord, encoder, inputBuffers, Thread.currentThread().isAlive());
                                // Draining follows only a full chunk; a short or failed read skips
                                // both steps and the loop reads again.
                                if (encoded) {
                                    drainEncoder(encoder, outputBuffers, info, output);
                                }
                            } catch (IOException e) {
                                // A write failure on the output stream is logged, and the loop
                                // carries on with the next chunk.
                                Logger2.warn(e);
                            }
                        }
                        // Recording stopped: nothing more is encoded, so the encoder is released.
                        releaseEncoder();
                    }
                };
                // Set before the thread starts, so a release from then on leaves the encoder to
                // that thread.
                streaming = true;
                streamThread.start();
            }
            else {
                Logger2.error("startRecording() failed");
                setState(RecorderState.ERROR);
            }
        }
        else {
            Logger2.error("start() called on illegal state");
            setState(RecorderState.ERROR);
        }
    }

    /**
     * Stops the recording, and sets the state to STOPPED.
     * In the case of an unexpected call, sets the state to ERROR.
     */
    public boolean stopRecording()
    {
        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED
                && audioRecord.getRecordingState() ==
                   AudioRecord.RECORDSTATE_RECORDING)
        {
            try
            {
                audioRecord.stop();
                // The AudioRecord is also released here, so it cannot be started again; the stream
                // loop sees that recording has stopped and exits.
                audioRecord.release();
                setState(RecorderState.STOPPED);
            }
            catch (IllegalStateException e)
            {
                Logger2.error("native stop() called in illegal state: %s ", e.getMessage());
                setState(RecorderState.ERROR);
            }
        }
        else
        {
            Logger2.error("stop() called in illegal state");
            setState(RecorderState.ERROR);
            return true;
        }
        return true;
    }

    public int getPeakLevel() {
        return peakLevel;
    }

    /**
     * Checks whether the buffer contains voice.
     * @param data byte array from the input buffer
     * @param sampleBytes number of bytes read from the input buffer
     * @return true if a sample is above the threshold; its level is stored in peakLevel
     */
    private boolean hasVoice(byte[] data, int sampleBytes) {
        // Steps two bytes per sample, so an odd trailing byte is ignored.
        for (int ix = 0; ix < sampleBytes - 1; ix += 2) {
            // Builds a little-endian signed 16-bit sample. The bytes 0xDD then 0x05 give 0x05DD =
            // 1501, which passes the check below, while 0xDC then 0x05 give exactly 1500, which
            // does not. The short cast keeps the sign, and the int holds negated -32768 as 32768
            // without overflow.
            int curSample = (short) ((data[ix + 1] << 8) | (data[ix] & 0xFF));

            // Current sample is negative
            if (curSample < 0) {

                // Make the sample positive
                curSample = (curSample * -1);
            }


            if (curSample > 1500) {
                peakLevel = curSample;
                return true;
            }

        }
        return false;
    }
    /**
     * Ends the current voiced run, so the next loud chunk starts a new one with onStart. Calling
     * it while idle does nothing, so onStop is never sent twice in a row.
     */
    public void endVoice() {

        if (lastVoiceTime != Long.MAX_VALUE) {
            lastVoiceTime = Long.MAX_VALUE;
            callback.onStop();
        }
    }
    public int getSampleRate() {
        return (audioRecord != null) ? audioRecord.getSampleRate() : 0;
    }

    /**
     * Only a read that fills all bufferSize bytes counts; error codes and short reads return
     * false. A full chunk goes to voice detection first, then into an encoder input buffer if one
     * frees up within 10 ms. If none does, the chunk is not encoded but true is still returned, so
     * pending output is still drained. The presentation time is always 0.
     */
    private boolean encodeChunk(
        AudioRecord recorder,
        MediaCodec encoder,
        ByteBuffer[] inputBuffers, boolean isRecording

    ) throws IOException
    {
        audioBuffer = new byte[bufferSize];
        bytesRead = recorder.read(audioBuffer, 0, audioBuffer.length);
        if  ((bytesRead != AudioRecord.ERROR_INVALID_OPERATION && bytesRead != AudioRecord.ERROR_BAD_VALUE && bytesRead == bufferSize) || (bytesRead == bufferSize)) {
            onAudioData(audioBuffer, bytesRead);
            int inputBufferIndex = encoder.dequeueInputBuffer(10000);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                ((Buffer) inputBuffer).clear();
                inputBuffer.put(audioBuffer);
                encoder.queueInputBuffer(
                        inputBufferIndex,
                        0, bytesRead,
                        0,
                        isRecording
                                ? 0
                                : MediaCodec.BUFFER_FLAG_END_OF_STREAM
                );
            }
            return true;
        }
        return false;
    }
    private void drainEncoder(
            MediaCodec encoder,
            ByteBuffer[] outputBuffers,
            MediaCodec.BufferInfo info,
            OutputStream output
    )
            throws IOException
    {
        // A zero timeout makes each dequeue non-blocking, so this loop writes every frame that is
        // ready now and returns on INFO_TRY_AGAIN_LATER instead of waiting.
        int outputBufferIndex = encoder.dequeueOutputBuffer(info, 0);
        while (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (outputBufferIndex >= 0) {
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                ((Buffer) outputBuffer).position(info.offset);
                ((Buffer) outputBuffer).limit(info.offset + info.size);
                // Codec-config buffers are not written, because each ADTS header already carries
                // the profile, rate and channel count. Every other frame goes out as the header
                // plus exactly info.size payload bytes, which the position and limit above select.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) !=
                    MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
                {
                    byte[] header = createAdtsHeader(info.size);
                    output.write(header);
                    byte[] data = new byte[outputBuffer.remaining()];
                    outputBuffer.get(data);
                    output.write(data);
                }
                ((Buffer) outputBuffer).clear();
                encoder.releaseOutputBuffer(outputBufferIndex, false);
            }
            else if(outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // The refreshed array is used for the rest of this drain. Any other negative code,
                // such as a format change, just leads to the next dequeue.
                outputBuffers = encoder.getOutputBuffers();
            }
            outputBufferIndex = encoder.dequeueOutputBuffer(info, 0);
        }
    }
    /**
     * These fixed fields must stay in step with createEncoder. The 13-bit frame length includes
     * the 7 header bytes and is split 2/8/3 across bytes 3 to 5. For a 100-byte frame, 107 puts 0
     * in byte 3's low bits, 107 >> 3 = 13 in byte 4 and (107 & 7) << 5 | 0x1F = 0x7F in byte 5.
     * Byte 2 comes to 0x50 and the top bits of byte 3 to 0x40. Payloads over 8184 bytes would not
     * fit the field.
     */
    private byte[] createAdtsHeader(int length) {
        int frameLength = length + 7;
        byte[] adtsHeader = new byte[7];

        int profile = 2; //AAC LC
        int freqIdx = 4; //44.1KHz
        int chanCfg = 1; //MPEG-4 Audio Channel Configuration. 1 Channel front-center
        adtsHeader[0] = (byte) 0xFF; // Sync Word
        adtsHeader[1] = (byte) 0xF1; // MPEG-4, Layer (0), No CRC
        adtsHeader[2] = (byte) ((profile - 1) << 6);
        adtsHeader[2] |= (freqIdx & 0xf) << 2;
        adtsHeader[2] |= (chanCfg & 4) >> 2;
        adtsHeader[3] = (byte) ((chanCfg & 0x3) << 6 | frameLength >> 11 & 0x3);
        adtsHeader[4] = (byte) (frameLength >> 3 & 0xFF);
        // The low five bits here and the top six bits of byte 6 set the 11-bit buffer fullness to
        // all ones, and the last two bits of byte 6 mark one raw data block per frame.
        adtsHeader[5] = (byte) ((frameLength & 0x7) << 5 | 0x1F);
        adtsHeader[6] = (byte) 0xFC;
        return adtsHeader;
    }

    /**
     * Uses the VOICE_COMMUNICATION source and an internal buffer ten times the read size, which
     * gives the stream thread slack between reads. Noise suppression and gain control are turned
     * on only when the device offers them and create returns an effect; otherwise each is skipped
     * without error.
     */
    private AudioRecord createAudioRecord(int bufferSize) {
        final AudioRecord audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                44100,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize * 10
        );
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Logger2.fatal("Unable to initialize AudioRecord");
            throw new RuntimeException("Unable to initialize AudioRecord");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
            NoiseSuppressor.isAvailable())
        {
            android.media.audiofx.AudioEffect nsEffect =
                NoiseSuppressor.create(audioRecord.getAudioSessionId());

            if (nsEffect != null) {
                nsEffect.setEnabled(true);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
            AutomaticGainControl.isAvailable())
        {
            android.media.audiofx.AudioEffect agcEffect =
                    AutomaticGainControl.create(audioRecord.getAudioSessionId());

            if (agcEffect != null) {
                agcEffect.setEnabled(true);
            }
        }

        return audioRecord;
    }
    /**
     * These settings must agree with the constants in createAdtsHeader. A configure failure
     * releases the codec and surfaces as an IOException, on which the constructor releases the
     * AudioRecord.
     */
    private MediaCodec createEncoder(int bufferSize) throws IOException{
        MediaCodec encoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 32000);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        try {
            encoder.configure(format,null,null,MediaCodec.CONFIGURE_FLAG_ENCODE);
            return encoder;
        } catch (Exception e) {
            Logger2.warn(e);
            encoder.release();
            throw new IOException(e);
        }
    }
}
