/*
 * load reads the whole file into memory, chooses a parser from its first bytes, and copies the
 * per-frame gains into an int array that the object afterwards only hands out. ADTS input is
 * walked frame by frame from offset 0. For MP4 input the parser searches for the first AAC track,
 * and that track's sample table gives each frame's position and size. Every frame then goes
 * through globalGain, which reads the AAC bitstream with a BitReader up to the first channel
 * element and returns -1 where it cannot. An unreadable frame repeats the previous value, so the
 * result keeps one entry per frame.
 */
package ai.pop.talk.waveform;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * The loudness outline of an AAC audio message, one value per AAC frame (1024 samples), read
 * without decoding: each frame's global gain (its overall scale, in 1.5 dB steps) stands for how
 * loud that frame is. Both forms the app meets are read: raw ADTS frames (what AacRecorder writes)
 * and an MP4/M4A container (what the volume normalizer's ffmpeg pass writes back).
 */
public class SoundFile {

    /** The file is not AAC in ADTS or MP4 form, or holds no audio frame. */
    public static class InvalidInputException extends Exception {
        public InvalidInputException(String message) {
            super(message);
        }
    }

    /** Audio messages are short; anything larger than this is not one. */
    private static final long MAX_FILE_BYTES = 64L * 1024 * 1024;

    /**
     * These are the AAC raw_data_block syntactic element ids, 3 bits each; any id not listed here
     * makes globalGain give up with -1.
     */
    private static final int ELEMENT_SCE = 0;
    private static final int ELEMENT_CPE = 1;
    private static final int ELEMENT_LFE = 3;
    private static final int ELEMENT_DSE = 4;
    private static final int ELEMENT_FIL = 6;
    /**
     * This is the window_sequence value for eight short windows, the only case whose ics_info has
     * grouping bits.
     */
    private static final int EIGHT_SHORT_SEQUENCE = 2;

    /**
     * Holds one entry per AAC frame in stream order, set once by load.
     */
    private final int[] frameGains;

    private SoundFile(int[] frameGains) {
        this.frameGains = frameGains;
    }

    /**
     * A path that is not a regular file gives IOException; the size check comes before reading, so
     * the byte array stays at most 64 MiB and every offset fits an int.
     */
    public static SoundFile load(String path) throws IOException, InvalidInputException {
        File file = new File(path);
        if (!file.isFile()) {
            throw new IOException("No audio file at " + path);
        }
        if (file.length() > MAX_FILE_BYTES) {
            throw new InvalidInputException("Audio file too large: " + file.length() + " bytes");
        }
        byte[] data = FileUtils.readFileToByteArray(file);

        List<Integer> gains;
        // ADTS is recognised by the sync bits at byte 0 alone; MP4 is recognised by a first box of
        // type ftyp in bytes 4..7.
        if (isAdts(data, 0)) {
            gains = readAdtsGains(data);
        } else if (data.length >= 8 && "ftyp".equals(boxType(data, 4))) {
            gains = readMp4Gains(data);
        } else {
            throw new InvalidInputException("Not an AAC (ADTS or MP4) file: " + path);
        }
        // The list is empty when, for example, the first ADTS header announces a frame longer than
        // the file, or the AAC track's sample table lists no samples.
        if (gains.isEmpty()) {
            throw new InvalidInputException("No AAC frames in " + path);
        }
        int[] result = new int[gains.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = gains.get(i);
        }
        return new SoundFile(result);
    }

    public int getNumFrames() {
        return frameGains.length;
    }

    /** Global gain of each frame, 0..255; higher is louder. */
    public int[] getFrameGains() {
        // Returns the stored array itself, so writes by a caller change what later calls see.
        return frameGains;
    }

    // ---- ADTS ----

    private static boolean isAdts(byte[] data, int offset) {
        // A full 7-byte header must lie in range; the masks require the 12-bit sync word and layer
        // bits 00, leaving the version and protection bits free.
        return offset + 7 <= data.length
                && (data[offset] & 0xFF) == 0xFF
                && (data[offset + 1] & 0xF6) == 0xF0;
    }

    private static List<Integer> readAdtsGains(byte[] data) {
        List<Integer> gains = new ArrayList<>();
        int offset = 0;
        int lastGain = 0;
        while (isAdts(data, offset)) {
            // When protection_absent is 0, a 2-byte CRC follows the 7-byte header, which gives a
            // 9-byte header.
            boolean protectionAbsent = (data[offset + 1] & 0x01) == 1;
            // frame_length is 13 bits spread over bytes 3 to 5 and includes the header; for
            // example, bytes 0x00, 0x2E, 0x20 give 0 | 368 | 1 = 369 bytes.
            int frameLength = ((data[offset + 3] & 0x03) << 11)
                    | ((data[offset + 4] & 0xFF) << 3)
                    | ((data[offset + 5] & 0xE0) >> 5);
            int headerLength = protectionAbsent ? 7 : 9;
            // A length shorter than its own header, or one running past the file, ends the walk;
            // the frames already read are kept.
            if (frameLength < headerLength || offset + frameLength > data.length) {
                break;
            }
            // Only the first raw data block after the header is read, so each ADTS frame gives
            // exactly one gain.
            int gain = globalGain(data, offset + headerLength, offset + frameLength);
            // An unreadable frame repeats the last good gain (0 before any), so the count still
            // matches the number of frames.
            lastGain = gain >= 0 ? gain : lastGain;
            gains.add(lastGain);
            offset += frameLength;
        }
        return gains;
    }

    // ---- MP4 ----

    private static String boxType(byte[] data, int offset) {
        // Four bytes decoded as ISO-8859-1 give exactly four chars; when fewer bytes remain, the
        // result matches no box type.
        if (offset + 4 > data.length) {
            return "";
        }
        return new String(data, offset, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /**
     * Reads a big-endian unsigned 32-bit value as a long; for example, 00 00 01 08 is 264. The
     * first byte is widened to long before its shift, so values of 2^31 and up stay positive.
     */
    private static long u32(byte[] data, int offset) {
        return ((long) (data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    /**
     * The high word is at offset and the low word at offset + 4.
     */
    private static long u64(byte[] data, int offset) {
        return (u32(data, offset) << 32) | u32(data, offset + 4);
    }

    /** A box's [content start, end) in data, found by walking a path of box types; null if absent. */
    private static int[] findBox(byte[] data, int start, int end, String type) {
        // Only sibling boxes in [start, end) are examined, never their insides; findPath does the
        // descending.
        int offset = start;
        while (offset + 8 <= end) {
            long size = u32(data, offset);
            int headerSize = 8;
            // A size of 1 means a 64-bit size follows the type, making the header 16 bytes; a size
            // of 0 means the box runs to end.
            if (size == 1) {
                if (offset + 16 > end) {
                    return null;
                }
                size = u64(data, offset + 8);
                headerSize = 16;
            } else if (size == 0) {
                size = end - offset;
            }
            // A size smaller than its header or reaching past end stops the search, which also
            // keeps the int casts below in range. For example, a moov box at offset 32 with size
            // 1000 yields content [40, 1032).
            if (size < headerSize || offset + size > end) {
                return null;
            }
            if (type.equals(boxType(data, offset + 4))) {
                return new int[] {offset + headerSize, (int) (offset + size)};
            }
            offset += (int) size;
        }
        return null;
    }

    private static List<Integer> readMp4Gains(byte[] data) throws InvalidInputException {
        // Only top-level boxes are searched for moov.
        int[] moov = findBox(data, 0, data.length, "moov");
        if (moov == null) {
            throw new InvalidInputException("MP4 file without a moov box");
        }
        // The first track whose sample description is AAC audio ('mp4a').
        int offset = moov[0];
        while (offset + 8 <= moov[1]) {
            // Each call finds the next trak at or after offset, skipping other boxes; offset then
            // moves past that trak, so tracks are tried in file order.
            int[] trak = findBox(data, offset, moov[1], "trak");
            if (trak == null) {
                break;
            }
            // The sample table sits at moov/trak/mdia/minf/stbl; a track missing any level is
            // passed over.
            int[] stbl = findPath(data, trak, "mdia", "minf", "stbl");
            if (stbl != null && isAacTrack(data, stbl)) {
                return readTrackGains(data, stbl);
            }
            offset = trak[1];
        }
        throw new InvalidInputException("MP4 file without an AAC track");
    }

    private static int[] findPath(byte[] data, int[] box, String... types) {
        int[] current = box;
        for (String type : types) {
            current = findBox(data, current[0], current[1], type);
            if (current == null) {
                return null;
            }
        }
        return current;
    }

    private static boolean isAacTrack(byte[] data, int[] stbl) {
        // Only the first sample description entry is checked.
        int[] stsd = findBox(data, stbl[0], stbl[1], "stsd");
        // version/flags (4) and entry count (4), then the first entry's size (4) and type (4).
        return stsd != null && stsd[0] + 16 <= stsd[1] && "mp4a".equals(boxType(data, stsd[0] + 12));
    }

    private static List<Integer> readTrackGains(byte[] data, int[] stbl) throws InvalidInputException {
        // All four tables are children of stbl; co64 is used only when there is no stco.
        int[] stsz = findBox(data, stbl[0], stbl[1], "stsz");
        int[] stsc = findBox(data, stbl[0], stbl[1], "stsc");
        int[] stco = findBox(data, stbl[0], stbl[1], "stco");
        int[] co64 = findBox(data, stbl[0], stbl[1], "co64");
        if (stsz == null || stsc == null || (stco == null && co64 == null)) {
            throw new InvalidInputException("MP4 track without a sample table");
        }

        // The stsz content is version/flags, then a fixed sample size and the sample count; a
        // fixed size of 0 means a 4-byte size per sample follows.
        int fixedSize = (int) u32(data, stsz[0] + 4);
        int sampleCount = (int) u32(data, stsz[0] + 8);
        int[] sizes = new int[sampleCount];
        for (int i = 0; i < sampleCount; i++) {
            int at = stsz[0] + 12 + 4 * i;
            // The bound is checked only when the table is read, since a fixed size needs no table.
            if (fixedSize == 0 && at + 4 > stsz[1]) {
                throw new InvalidInputException("Truncated stsz box");
            }
            sizes[i] = fixedSize != 0 ? fixedSize : (int) u32(data, at);
        }

        boolean wide = stco == null;
        int[] chunkBox = wide ? co64 : stco;
        // Chunk offsets are absolute file positions, 4 bytes each in stco and 8 in co64, following
        // version/flags and the count.
        int chunkCount = (int) u32(data, chunkBox[0] + 4);
        long[] chunkOffsets = new long[chunkCount];
        for (int i = 0; i < chunkCount; i++) {
            int at = chunkBox[0] + 8 + (wide ? 8 : 4) * i;
            if (at + (wide ? 8 : 4) > chunkBox[1]) {
                throw new InvalidInputException("Truncated chunk offset box");
            }
            chunkOffsets[i] = wide ? u64(data, at) : u32(data, at);
        }

        // stsc: runs of chunks (first chunk, 1-based, and samples per chunk).
        int runCount = (int) u32(data, stsc[0] + 4);
        long[] firstChunks = new long[runCount];
        long[] samplesPerChunk = new long[runCount];
        for (int i = 0; i < runCount; i++) {
            // Each stsc entry is 12 bytes; its third field, the sample description index, is not
            // needed here.
            int at = stsc[0] + 8 + 12 * i;
            if (at + 12 > stsc[1]) {
                throw new InvalidInputException("Truncated stsc box");
            }
            firstChunks[i] = u32(data, at);
            samplesPerChunk[i] = u32(data, at + 4);
        }

        List<Integer> gains = new ArrayList<>();
        int sample = 0;
        int run = 0;
        int lastGain = 0;
        // Chunks are walked in order; samples within a chunk lie back to back from the chunk's
        // offset and take their sizes in sample order.
        for (int chunk = 0; chunk < chunkCount && sample < sampleCount; chunk++) {
            // firstChunks is 1-based, hence chunk + 1. For example, with runs {1, 10} and {3, 5},
            // chunks 1 and 2 hold 10 samples each; at chunk index 2, run moves to 1, giving 5
            // samples per chunk from then on.
            while (run + 1 < runCount && firstChunks[run + 1] <= chunk + 1) {
                run++;
            }
            long offset = chunkOffsets[chunk];
            // With no stsc entries, no chunk yields samples and the list stays empty.
            long perChunk = runCount == 0 ? 0 : samplesPerChunk[run];
            for (long s = 0; s < perChunk && sample < sampleCount; s++, sample++) {
                long end = offset + sizes[sample];
                // A sample running past the file ends reading, returning the gains found so far.
                if (end > data.length) {
                    return gains;
                }
                // The check above keeps offset and end within the array, so both casts fit an int.
                int gain = globalGain(data, (int) offset, (int) end);
                lastGain = gain >= 0 ? gain : lastGain;
                gains.add(lastGain);
                offset = end;
            }
        }
        return gains;
    }

    // ---- AAC raw data block ----

    /**
     * The global gain of the first audio channel in an AAC raw_data_block at data[start, end), or
     * -1 when it can't be read (e.g. an element this reader does not walk).
     */
    private static int globalGain(byte[] data, int start, int end) {
        // Elements are read in order until the first channel element; fill and data stream
        // elements in front of it are skipped over.
        BitReader bits = new BitReader(data, start, end);
        try {
            while (true) {
                int element = bits.read(3);
                switch (element) {
                    case ELEMENT_SCE:
                    case ELEMENT_LFE:
                        bits.read(4); // element_instance_tag
                        // In a single-channel or LFE element, the channel stream begins with its
                        // 8-bit global gain right after the 4-bit tag.
                        return bits.read(8);
                    case ELEMENT_CPE:
                        bits.read(4);
                        // With common_window set, ics_info and the M/S mask come before the first
                        // channel's stream; without it, that stream, and so global_gain, starts at
                        // once.
                        boolean commonWindow = bits.read(1) == 1;
                        if (commonWindow) {
                            int[] windowInfo = skipIcsInfo(bits);
                            int msMaskPresent = bits.read(2);
                            // Only ms_mask_present 1 carries mask bits, one per group and scale
                            // factor band; for example, 3 groups by 12 bands skips 36 bits.
                            if (msMaskPresent == 1) {
                                bits.skip(windowInfo[0] * windowInfo[1]);
                            }
                        }
                        return bits.read(8);
                    case ELEMENT_DSE: {
                        bits.read(4);
                        boolean align = bits.read(1) == 1;
                        int count = bits.read(8);
                        // A count of 255 adds an 8-bit extension; for example, 255 + 10 = 265
                        // bytes.
                        if (count == 255) {
                            count += bits.read(8);
                        }
                        if (align) {
                            // Alignment is to the array's byte grid, which matches the block's own
                            // grid because every block starts on a byte.
                            bits.byteAlign();
                        }
                        bits.skip(8 * count);
                        break;
                    }
                    case ELEMENT_FIL: {
                        int count = bits.read(4);
                        // A count of 15 adds an 8-bit escape minus one; for example, escape 20
                        // gives 15 + 20 - 1 = 34 bytes.
                        if (count == 15) {
                            count += bits.read(8) - 1;
                        }
                        bits.skip(8 * count);
                        break;
                    }
                    default:
                        return -1;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // Both running past the frame in the reader and the predictor case in skipIcsInfo end
            // here.
            return -1;
        }
    }

    /** Skips ics_info; returns {window groups, max_sfb}, which size the M/S mask that follows. */
    private static int[] skipIcsInfo(BitReader bits) {
        bits.read(1); // ics_reserved_bit
        int windowSequence = bits.read(2);
        bits.read(1); // window_shape
        if (windowSequence == EIGHT_SHORT_SEQUENCE) {
            int maxSfb = bits.read(4);
            int grouping = bits.read(7);
            int groups = 1;
            // scale_factor_grouping holds one bit each for windows 2 to 8, and each 0 bit starts a
            // new group; for example, 1011011 has two zeros, so there are 3 groups.
            for (int i = 6; i >= 0; i--) {
                if (((grouping >> i) & 1) == 0) {
                    groups++;
                }
            }
            return new int[] {groups, maxSfb};
        }
        // Long windows use a 6-bit max_sfb and a single group, followed by the
        // predictor_data_present bit.
        int maxSfb = bits.read(6);
        if (bits.read(1) == 1) {
            // Prediction data exists only in profiles the app never records; stop here.
            throw new IndexOutOfBoundsException("predictor data");
        }
        return new int[] {1, maxSfb};
    }

    /**
     * Reads bits most significant first, limited to the byte range [start, end); positions are bit
     * counts held in a long, so 8 times end cannot overflow.
     */
    private static final class BitReader {
        private final byte[] data;
        private final long endBit;
        private long position;

        BitReader(byte[] data, int start, int end) {
            this.data = data;
            this.position = 8L * start;
            this.endBit = 8L * end;
        }

        int read(int count) {
            // The bound is checked before reading, so a failed read leaves position unchanged. For
            // example, reading 3 bits from the start of byte 0b10110000 gives 0b101 = 5.
            if (position + count > endBit) {
                throw new IndexOutOfBoundsException("past the end of the frame");
            }
            int value = 0;
            for (int i = 0; i < count; i++) {
                int b = data[(int) (position >> 3)] & 0xFF;
                value = (value << 1) | ((b >> (7 - (int) (position & 7))) & 1);
                position++;
            }
            return value;
        }

        void skip(long count) {
            if (position + count > endBit) {
                throw new IndexOutOfBoundsException("past the end of the frame");
            }
            position += count;
        }

        void byteAlign() {
            // Rounds up to the next multiple of 8, for example 19 to 24; the result can land past
            // endBit, in which case the next read or skip throws.
            position = (position + 7) & ~7L;
        }
    }
}
