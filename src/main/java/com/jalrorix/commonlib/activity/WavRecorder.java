/*
 * Records the microphone into a 16 kHz mono 16-bit WAV file until stopped or until a maximum time.
 * start opens the microphone, blanks the file, reserves 44 bytes for the header and starts a
 * background thread that runs record. record reads tenth-second chunks, appends them as
 * little-endian bytes, turns each chunk's RMS into a 0–100 volume, and writes the real header once
 * the loop ends. Listener calls are posted through a Handler, so they run on the creating thread,
 * which must have a Looper. stop clears running, joins the thread and then releases the
 * microphone, so the file is complete when stop returns.
 */
package com.jalrorix.commonlib.activity;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into a WAV file: 16 kHz, mono, 16-bit PCM. Reports the loudness about ten
 * times a second, and stops by itself after a maximum time. Its listener is called on the thread
 * that made it.
 */
class WavRecorder {

    interface Listener {
        /** The loudness of the last tenth of a second, 0 to 100. */
        void onVolume(int volume);

        /** The maximum time was reached; the file holds what was recorded. */
        void onTimeout();
    }

    static final int SAMPLE_RATE = 16000;

    private final File file;
    private final long maxMillis;
    private final Listener listener;
    /**
     * Bound to the looper of the thread that builds the recorder; every listener call goes through
     * it.
     */
    private final Handler handler = new Handler(Looper.myLooper());
    private AudioRecord audioRecord;
    private Thread thread;
    /**
     * Volatile so that the recording thread sees the false that stop writes.
     */
    private volatile boolean running;

    WavRecorder(File file, long maxMillis, Listener listener) {
        this.file = file;
        this.maxMillis = maxMillis;
        this.listener = listener;
    }

    /** False when the microphone can't be opened (no permission, or in use). */
    boolean start() {
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // 1600 samples, a tenth of a second at 16000 Hz.
        final int chunk = SAMPLE_RATE / 10;
        try {
            // Buffer size is in bytes: at least two chunks of 2-byte samples (6400 bytes), so one
            // chunk can be read while the next fills.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, chunk * 2 * 2));
            // Construction can return without an initialized recorder; it is released so the
            // microphone is not held.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                audioRecord = null;
                return false;
            }
            // setLength(0) drops any earlier contents; the 44 zero bytes keep room for the header
            // that writeHeader fills once the data length is known.
            final RandomAccessFile out = new RandomAccessFile(file, "rw");
            out.setLength(0);
            out.write(new byte[44]);
            audioRecord.startRecording();
            // Set before the thread starts, or its loop would end at once.
            running = true;
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    record(out, chunk);
                }
            }, "WavRecorder");
            thread.start();
            return true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            return false;
        }
    }

    private void record(RandomAccessFile out, int chunk) {
        short[] samples = new short[chunk];
        byte[] bytes = new byte[chunk * 2];
        long total = 0;
        // For example, 60000 ms gives 960000 samples.
        long maxSamples = SAMPLE_RATE * maxMillis / 1000;
        boolean timedOut = false;
        try {
            while (running) {
                int n = audioRecord.read(samples, 0, chunk);
                // Zero or a negative error code adds nothing; the loop reads again while running.
                if (n <= 0) {
                    continue;
                }
                double sq = 0;
                for (int i = 0; i < n; i++) {
                    bytes[2 * i] = (byte) samples[i];
                    bytes[2 * i + 1] = (byte) (samples[i] >> 8);
                    sq += (double) samples[i] * samples[i];
                }
                out.write(bytes, 0, n * 2);
                total += n;
                // For example, an RMS of 327.67 is −40 dB, which volume maps to 33.
                final int volume = volume(Math.sqrt(sq / n));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onVolume(volume);
                    }
                });
                // Checked after each whole chunk, so the file can run up to one chunk past the
                // limit.
                if (total >= maxSamples) {
                    timedOut = true;
                    break;
                }
            }
            // Data size is samples times 2 bytes.
            writeHeader(out, total * 2);
        } catch (IOException e) {
            e.printStackTrace();
            try {
                // A failed write may have left part of a chunk; trimming to the counted samples
                // keeps the header and the data in agreement.
                out.setLength(44 + total * 2);
                writeHeader(out, total * 2);
            } catch (IOException ignored) {
            }
        } finally {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
        // Posted after the file is closed; running stays true after a timeout, so the listener
        // hears it unless stop ran first.
        if (timedOut) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (running) {
                        listener.onTimeout();
                    }
                }
            });
        }
    }

    /** Stops recording and waits until the file is complete. */
    void stop() {
        // Nothing to do when start failed or stop already ran.
        if (audioRecord == null) {
            return;
        }
        running = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The recorder is stopped only after the thread has finished reading from it.
        audioRecord.stop();
        audioRecord.release();
        audioRecord = null;
    }

    /** An RMS level as 0 (silence) to 100 (full scale), on a 60 dB scale. */
    static int volume(double rms) {
        // Also keeps log10 away from zero.
        if (rms < 1) {
            return 0;
        }
        // −60 dBFS maps to 0 and 0 dBFS to 100; for example, an RMS of 3276.7 is −20 dB, so
        // round(40·100/60) = 67.
        double db = 20 * Math.log10(rms / 32767.0);
        return (int) Math.max(0, Math.min(100, Math.round((db + 60) * 100 / 60)));
    }

    /**
     * Writes the 44-byte header: RIFF size 36 + data, a 16-byte fmt chunk (format 1 = PCM, 1
     * channel, the rate, 32000 bytes per second, block align 2, 16 bits), then the data size.
     */
    private static void writeHeader(RandomAccessFile out, long dataBytes) throws IOException {
        int byteRate = SAMPLE_RATE * 2;
        out.seek(0);
        out.writeBytes("RIFF");
        writeInt(out, (int) (36 + dataBytes));
        out.writeBytes("WAVEfmt ");
        writeInt(out, 16);
        writeShort(out, 1);
        writeShort(out, 1);
        writeInt(out, SAMPLE_RATE);
        writeInt(out, byteRate);
        writeShort(out, 2);
        writeShort(out, 16);
        out.writeBytes("data");
        writeInt(out, (int) dataBytes);
    }

    /**
     * Little-endian, lowest byte first, as WAV requires.
     */
    private static void writeInt(RandomAccessFile out, int v) throws IOException {
        out.write(new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)});
    }

    private static void writeShort(RandomAccessFile out, int v) throws IOException {
        out.write(new byte[]{(byte) v, (byte) (v >> 8)});
    }
}
