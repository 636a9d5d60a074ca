/*
 * Turns an audio file into a compact landmark fingerprint. computeFingerprint drives the pipeline.
 * decodeAudio yields mono float PCM at TARGET_RATE. computeStft turns that into a log-magnitude
 * spectrogram using fftInPlace. constellation picks spectral peaks in frame order. pairLandmarks
 * combines nearby peak pairs into 24-bit hashes tagged with the anchor frame, and pickSamples
 * thins that list before packing. All methods are static and share only the constants and the
 * precomputed HANN_WINDOW, so no state carries over between files. A missing file, a decode
 * exception or input too short to yield a landmark ends with null.
 */
package app.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Client-side audio fingerprinting.
 *
 * <p>Pipeline: decode → downsample to 11025 Hz mono → STFT (1024/256 hop, Hann)
 * → peak pick against the 65th-percentile magnitude with a 7×7 local-maximum
 * test, at most 8 peaks per frame → pairing of each anchor with up to 8 later
 * peaks (anchor bin / 4, peak bin / 4 and delta_t, 8 bits each, packed into a
 * 32-bit hash) → up to 4000 evenly spaced entries.
 *
 * <p>Output is an opaque byte array to callers. {@link #computeFingerprint}
 * returns null on any decode/processing failure.
 */
public abstract class AudioFingerprinter {

    // ── Decoding ──
    private static final int TARGET_RATE = 11025;

    // ── STFT ──
    private static final int WINDOW = 1024;
    /**
     * Each hop advances 256 samples, about 23.2 ms at 11025 Hz, so neighbouring windows overlap by
     * 768 samples. Every frame index and delta_t counts in hops.
     */
    private static final int HOP = 256;

    /**
     * Sets one threshold for the whole spectrogram in constellation. Only cells at or above the
     * interpolated 65th-percentile log magnitude can become peaks.
     */
    private static final double PEAK_PERCENTILE = 0.65;

    // ── Pairing ──
    private static final int FAN_OUT = 8;
    /**
     * A minimum of 1 frame keeps peaks from the anchor's own frame out of its pairs.
     */
    private static final int MIN_DELTA_FRAMES = 1;
    private static final int MAX_DELTA_FRAMES = 40; // about 0.93 s at HOP=256 @ 11025 Hz

    /**
     * Returns take × 6 bytes. For example, 10000 landmarks are thinned to 4000 entries and give
     * 24000 bytes, while a count at or below MAX_SAMPLES keeps every landmark.
     */
    public static byte[] computeFingerprint(File audioFile) {
        if (audioFile == null || !audioFile.exists()) return null;
        float[] pcm;
        try {
            pcm = decodeAudio(audioFile);
        } catch (Exception e) {
            return null;
        }
        // Fewer than WINDOW samples (about 93 ms at 11025 Hz) cannot fill one STFT frame.
        // decodeAudio also returns null when the file has no audio track.
        if (pcm == null || pcm.length < WINDOW) return null;

        // STFT
        double[][] mags = computeStft(pcm);
        if (mags.length == 0) return null;

        // Pick peaks
        int[][] peaks = constellation(mags);

        // Pair peaks into landmarks
        ArrayList<long[]> landmarks = pairLandmarks(peaks);
        // There are no landmarks when every peak sits in one frame, or when no later peak lies
        // within MAX_DELTA_FRAMES of any anchor.
        if (landmarks.isEmpty()) return null;

        // Take up to MAX_SAMPLES evenly spaced landmarks
        int n = landmarks.size();
        int take = n > MAX_SAMPLES ? MAX_SAMPLES : n;
        // The indices ascend, so packed entries keep landmark order, which follows the anchors'
        // frame order.
        int[] indices = pickSamples(n, take);

        // Pack: each entry is 6 bytes (u32 hash + u16 anchor_frame, LE)
        ByteBuffer buf = ByteBuffer.allocate(take * 6).order(ByteOrder.LITTLE_ENDIAN);
        for (int idx : indices) {
            long[] lm = landmarks.get(idx);
            long h = lm[0];
            int frame = (int) (lm[1]);
            // Each hash component is at most 255, so the hash fits in 24 bits. The int cast keeps
            // it intact, and the top byte written is always zero.
            buf.putInt((int) h);
            // Frame numbers above 65535 keep only their low 16 bits. At 256 samples per hop, that
            // point lies about 1522 s into the audio.
            buf.putShort((short) (frame & 0xFFFF));
        }
        return buf.array();
    }

    // ── MediaCodec decode → 11025 Hz mono float PCM ──

    public static float[] decodeAudio(File file) throws IOException {
        // Decodes the first track whose MIME type starts with audio/ to mono float PCM at
        // TARGET_RATE, or returns null when there is none. The finally block releases the codec
        // and extractor on every path, including early returns and exceptions.
        MediaExtractor ex = new MediaExtractor();
        MediaCodec codec = null;
        try {
            ex.setDataSource(file.getAbsolutePath());
            int trackIndex = -1;
            MediaFormat format = null;
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    trackIndex = i;
                    format = f;
                    break;
                }
            }
            if (trackIndex < 0) return null;
            ex.selectTrack(trackIndex);

            int srcRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            // The channel count defaults to 1 when the container omits it. The decoder's output
            // format can still replace both this value and srcRate later.
            int channels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                    ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;

            String mime = format.getString(MediaFormat.KEY_MIME);
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            codec.start();

            ArrayList<float[]> chunks = new ArrayList<>();
            int totalSamples = 0;
            boolean inputEnded = false;
            boolean outputEnded = false;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            // Each pass feeds at most one compressed sample and drains at most one decoded buffer,
            // until end of stream appears on the output side. The 10_000 timeouts are
            // microseconds, so each dequeue waits at most 10 ms.
            while (!outputEnded) {
                if (!inputEnded) {
                    int idx = codec.dequeueInputBuffer(10_000);
                    if (idx >= 0) {
                        java.nio.ByteBuffer in = codec.getInputBuffer(idx);
                        // readSampleData returns a negative size once the extractor runs out of
                        // samples, and that becomes an empty end-of-stream input buffer. A null
                        // input buffer is handled the same way.
                        int sz = in == null ? -1 : ex.readSampleData(in, 0);
                        if (sz < 0) {
                            codec.queueInputBuffer(idx, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputEnded = true;
                        } else {
                            codec.queueInputBuffer(idx, 0, sz, ex.getSampleTime(), 0);
                            // The extractor moves to the next sample only after the current one
                            // has been queued with its presentation time.
                            ex.advance();
                        }
                    }
                }

                int outIdx = codec.dequeueOutputBuffer(info, 10_000);
                if (outIdx >= 0) {
                    // The end-of-stream buffer is still read below, because it can carry the last
                    // decoded samples.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputEnded = true;
                    }
                    if (info.size > 0) {
                        java.nio.ByteBuffer pcmBuf = codec.getOutputBuffer(outIdx);
                        if (pcmBuf != null) {
                            pcmBuf.position(info.offset);
                            pcmBuf.limit(info.offset + info.size);
                            pcmBuf.order(ByteOrder.LITTLE_ENDIAN);
                            // Output is read as interleaved little-endian 16-bit samples. When the
                            // size is not a multiple of channels, the integer division drops the
                            // trailing partial frame.
                            int samples = pcmBuf.remaining() / 2;
                            // Convert 16-bit PCM → float mono (mix channels if stereo+)
                            int frames = channels > 0 ? samples / channels : samples;
                            float[] f = new float[frames];
                            for (int i = 0; i < frames; i++) {
                                int sum = 0;
                                for (int c = 0; c < channels; c++) {
                                    sum += pcmBuf.getShort();
                                }
                                // Channels are averaged and scaled by 1/32768. For example, stereo
                                // values 16384 and 16384 give 0.5, and 16384 with -16384 gives
                                // 0.0.
                                f[i] = (sum / (float) channels) / 32768f;
                            }
                            chunks.add(f);
                            totalSamples += f.length;
                        }
                    }
                    // Every dequeued output buffer goes back to the codec, even when empty or
                    // unreadable, so the decoder keeps free output buffers.
                    codec.releaseOutputBuffer(outIdx, false);
                } else if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The decoder's actual output channel count and rate replace the container
                    // values for all later buffers and for resampling.
                    MediaFormat nf = codec.getOutputFormat();
                    if (nf.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        channels = nf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }
                    if (nf.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                        srcRate = nf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    }
                }
            }

            // Chunks are joined into one array once the total size is known, which avoids repeated
            // array growth while decoding.
            float[] src = new float[totalSamples];
            int pos = 0;
            for (float[] c : chunks) {
                System.arraycopy(c, 0, src, pos, c.length);
                pos += c.length;
            }
            if (src.length == 0) return src;

            // Resample to TARGET_RATE — linear interpolation
            if (srcRate == TARGET_RATE) return src;
            // Resamples by linear interpolation at ratio TARGET_RATE/srcRate. From 44100 Hz the
            // ratio is 0.25, so dst has floor(len/4) samples and dst[i] is exactly src[4i]. From
            // 48000 Hz, dst[1] sits at source index about 4.354, mixing src[4] and src[5] with
            // weights 0.646 and 0.354.
            double ratio = (double) TARGET_RATE / srcRate;
            int dstLen = (int) Math.floor(src.length * ratio);
            float[] dst = new float[dstLen];
            for (int i = 0; i < dstLen; i++) {
                double srcIdx = i / ratio;
                int lo = (int) Math.floor(srcIdx);
                // hi is clamped to the last sample, so the final output point never reads past
                // src.
                int hi = Math.min(lo + 1, src.length - 1);
                double frac = srcIdx - lo;
                dst[i] = (float) (src[lo] * (1 - frac) + src[hi] * frac);
            }
            return dst;
        } finally {
            if (codec != null) {
                // stop runs before release. Each call swallows its own exception, so a cleanup
                // failure neither skips the remaining releases nor replaces the exception that
                // ended decoding.
                try { codec.stop(); } catch (Exception ignore) {}
                try { codec.release(); } catch (Exception ignore) {}
            }
            try { ex.release(); } catch (Exception ignore) {}
        }
    }

    // ── STFT (Hann window, magnitude) ──

    public static final double[] HANN_WINDOW;
    static {
        // Builds a symmetric Hann window by dividing by WINDOW-1, so both ends are exactly 0 and
        // the weights rise to about 1 at the centre. It is computed once at class load and shared
        // by every STFT frame.
        HANN_WINDOW = new double[WINDOW];
        for (int i = 0; i < WINDOW; i++) {
            HANN_WINDOW[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (WINDOW - 1));
        }
    }

    // Returns the [frames][WINDOW/2+1] log-magnitude spectrogram, computed per
    // frame with an in-place radix-2 Cooley-Tukey FFT.
    private static double[][] computeStft(float[] pcm) {
        // The frame count is 1 + (len - WINDOW)/HOP; for example, 11025 samples give 1 + 10001/256
        // = 40 frames. computeFingerprint only calls this with at least WINDOW samples, so every
        // frame lies inside pcm.
        int numFrames = 1 + (pcm.length - WINDOW) / HOP;
        if (numFrames <= 0) return new double[0][];
        // Each row holds the 513 non-redundant bins of a real input. Bin k is about k × 10.77 Hz,
        // from 0 up to 5512.5 Hz.
        double[][] mags = new double[numFrames][WINDOW / 2 + 1];
        // re and im are reused for every frame. im is zeroed per frame because the FFT overwrites
        // it.
        double[] re = new double[WINDOW];
        double[] im = new double[WINDOW];

        for (int f = 0; f < numFrames; f++) {
            int off = f * HOP;
            for (int i = 0; i < WINDOW; i++) {
                re[i] = pcm[off + i] * HANN_WINDOW[i];
                im[i] = 0;
            }
            fftInPlace(re, im);
            for (int k = 0; k <= WINDOW / 2; k++) {
                // log1p keeps every value non-negative, with silence at exactly 0, before
                // constellation ranks the values for its threshold.
                double mag = Math.hypot(re[k], im[k]);
                // Log compression of the magnitude
                mags[f][k] = Math.log1p(mag);
            }
        }
        return mags;
    }

    // In-place radix-2 Cooley-Tukey FFT. Length must be a power of 2.
    private static void fftInPlace(double[] re, double[] im) {
        // Only re.length is read, so im must have the same length. The result is the unnormalised
        // forward transform.
        int n = re.length;
        // Bit-reversal permutation
        for (int i = 1, j = 0; i < n; i++) {
            // j holds the bit-reversed value of i and is updated by a reversed binary increment.
            // For n=8, i=1 gives j=4 and i=3 gives j=6; the i<j test swaps each pair once.
            int bit = n >> 1;
            while ((j & bit) != 0) { j ^= bit; bit >>= 1; }
            j ^= bit;
            if (i < j) {
                double tr = re[i]; re[i] = re[j]; re[j] = tr;
                double ti = im[i]; im[i] = im[j]; im[j] = ti;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            // Stages double the butterfly size each time. The negative angle makes the twiddles
            // e^(-2πi·j/len), which gives the forward transform.
            double ang = -2 * Math.PI / len;
            double wlenR = Math.cos(ang);
            double wlenI = Math.sin(ang);
            for (int i = 0; i < n; i += len) {
                double wR = 1, wI = 0;
                int half = len / 2;
                for (int j = 0; j < half; j++) {
                    double uR = re[i + j], uI = im[i + j];
                    double vR = re[i + j + half] * wR - im[i + j + half] * wI;
                    double vI = re[i + j + half] * wI + im[i + j + half] * wR;
                    re[i + j + half] = uR - vR;
                    im[i + j + half] = uI - vI;
                    re[i + j] = uR + vR;
                    im[i + j] = uI + vI;
                    // The twiddle advances by complex multiplication with (wlenR, wlenI) rather
                    // than a cos and sin call per butterfly.
                    double nR = wR * wlenR - wI * wlenI;
                    double nI = wR * wlenI + wI * wlenR;
                    wR = nR; wI = nI;
                }
            }
        }
    }

    // ── Peak picking: global percentile threshold + local-max 7×7 ──

    private static int[][] constellation(double[][] mags) {
        int rows = mags.length;
        // mags[0] needs at least one frame, which computeFingerprint checks before calling.
        int cols = mags[0].length;

        double[] flat = new double[rows * cols];
        int p = 0;
        for (double[] row : mags) {
            System.arraycopy(row, 0, flat, p, cols);
            p += cols;
        }
        // One threshold is taken over all cells. Quiet frames may therefore yield no peaks, while
        // loud frames are limited by MAX_PEAKS_PER_FRAME.
        java.util.Arrays.sort(flat);
        // Percentile with linear interpolation between neighbouring ranks
        double rank = (flat.length - 1) * PEAK_PERCENTILE;
        int lower = (int) Math.floor(rank);
        int upper = (int) Math.ceil(rank);
        double threshold;
        if (lower == upper) {
            threshold = flat[lower];
        } else {
            double frac = rank - lower;
            threshold = flat[upper] * frac + (1.0 - frac) * flat[lower];
        }

        ArrayList<int[]> peaks = new ArrayList<>();
        for (int t = 0; t < rows; t++) {
            double[] row = mags[t];
            ArrayList<int[]> perFrame = new ArrayList<>();
            outer:
            for (int freq = 0; freq < cols; freq++) {
                if (row[freq] < threshold) continue;
                double val = mags[t][freq];
                // The neighbourhood reaches PEAK_RADIUS cells on each side: 7×7 in the interior,
                // clipped at the spectrogram edges.
                int t0 = Math.max(0, t - PEAK_RADIUS);
                int t1 = Math.min(rows - 1, t + PEAK_RADIUS);
                int f0 = Math.max(0, freq - PEAK_RADIUS);
                int f1 = Math.min(cols - 1, freq + PEAK_RADIUS);
                for (int tt = t0; tt <= t1; tt++) {
                    for (int ff = f0; ff <= f1; ff++) {
                        if (tt == t && ff == freq) continue;
                        // Only a strictly larger neighbour rejects a cell, so equal neighbours can
                        // all become peaks.
                        if (mags[tt][ff] > val) continue outer;
                    }
                }
                perFrame.add(new int[]{freq});
            }
            // Cap per-frame peak count, keeping the strongest
            if (perFrame.size() > MAX_PEAKS_PER_FRAME) {
                // Sorting with kind 0 against this frame's row orders bins strongest first, and
                // the first MAX_PEAKS_PER_FRAME are kept.
                perFrame.sort(new SortKeyComparator(0, row));
                perFrame = new ArrayList<>(perFrame.subList(0, MAX_PEAKS_PER_FRAME));
            }
            // Peaks are appended frame by frame, so the result is ordered by time, which lets
            // pairLandmarks stop early.
            for (int[] p2 : perFrame) peaks.add(new int[]{t, p2[0]});
        }
        return peaks.toArray(new int[0][]);
    }

    private static final int PEAK_RADIUS = 3;          // neighborhood half-width in bins/frames
    private static final int MAX_PEAKS_PER_FRAME = 8;

    // ── Pairing: anchor + FAN_OUT forward peaks, delta_t constraint ──

    private static ArrayList<long[]> pairLandmarks(int[][] peaks) {
        // Each anchor pairs with up to FAN_OUT following peaks that lie between MIN_DELTA_FRAMES
        // and MAX_DELTA_FRAMES frames later. Each landmark is stored as {hash, anchor frame}.
        ArrayList<long[]> out = new ArrayList<>();
        for (int i = 0; i < peaks.length; i++) {
            int[] anchor = peaks[i];
            int added = 0;
            for (int j = i + 1; j < peaks.length && added < FAN_OUT; j++) {
                int[] peak = peaks[j];
                int dt = peak[0] - anchor[0];
                if (dt < MIN_DELTA_FRAMES) continue;
                if (dt > MAX_DELTA_FRAMES) break; // peaks are sorted by time
                // anchor bin / 4, peak bin / 4 and delta_t, 8 bits each
                int h = Math.min(255, anchor[1] / 4) << 16
                        | Math.min(255, peak[1] / 4) << 8
                        | Math.min(255, dt);
                // For example, anchor (frame 10, bin 100) with peak (frame 13, bin 200) gives
                // 25<<16 | 50<<8 | 3 = 0x193203, stored with anchor frame 10. The mask keeps the
                // value unsigned in the long.
                out.add(new long[]{ h & 0xFFFFFFFFL, anchor[0] });
                if (++added >= FAN_OUT) break;
            }
        }
        return out;
    }

    private static int[] pickSamples(int n, int take) {
        // When take is at least n, every index is returned in order.
        if (take >= n) {
            int[] idx = new int[n];
            for (int i = 0; i < n; i++) idx[i] = i;
            return idx;
        }
        int[] idx = new int[take];
        for (int i = 0; i < take; i++) {
            // The product is formed in long to avoid int overflow. Indices ascend and spread
            // evenly: n=10000 and take=4000 give 0, 2, 5, 7, 10, and so on.
            idx[i] = (int) ((long) i * n / take);
        }
        return idx;
    }

    /**
     * This caps the packed entries, so a fingerprint is at most 24000 bytes.
     */
    private static final int MAX_SAMPLES = 4000;
}
