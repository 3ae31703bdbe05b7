/*
 * Replacement for SimpleLame (com.uraroji.garage.android.lame, the LAME MP3 encoder over JNI; not
 * served). The encoding is done by Debian's "lame" program: the input file (a WAV or raw 16-bit
 * PCM recording) is fed to it as it is read, so the callback hears how many bytes are encoded.
 */
package com.uraroji.garage.android.lame;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SimpleLame {

    public interface Callback {
        /** The input bytes encoded so far. */
        void onProgress(int bytes);
    }

    private static int inSampleRate;
    private static int outSampleRate;
    private static int outChannels;
    private static int outBitrate;
    private static int quality;

    public static void init(int inSampleRate, int outChannel, int outSampleRate, int outBitrate, int quality) {
        SimpleLame.inSampleRate = inSampleRate;
        SimpleLame.outChannels = outChannel;
        SimpleLame.outSampleRate = outSampleRate;
        SimpleLame.outBitrate = outBitrate;
        SimpleLame.quality = quality;
    }

    /** Encodes inPath to the MP3 file outPath; throws when the encoder fails. */
    public static void convert(String inPath, String outPath, Callback callback) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add("lame");
        command.add("--quiet");
        command.add("-b");
        command.add(String.valueOf(outBitrate));
        command.add("-q");
        command.add(String.valueOf(quality));
        command.add("-m");
        command.add(outChannels == 1 ? "m" : "j");
        command.add("--resample");
        command.add(String.valueOf(outSampleRate / 1000f));
        try (InputStream in = new FileInputStream(inPath)) {
            byte[] head = new byte[4];
            // a WAV file says its format in its header; raw PCM is 16-bit at the input rate
            if (in.read(head) < 4 || !"RIFF".equals(new String(head, "US-ASCII"))) {
                command.add("-r");
                command.add("-s");
                command.add(String.valueOf(inSampleRate / 1000f));
                command.add("--bitwidth");
                command.add("16");
            }
        }
        command.add("-");
        command.add(outPath);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (InputStream in = new FileInputStream(inPath); OutputStream out = process.getOutputStream()) {
            byte[] buffer = new byte[8192];
            int total = 0;
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
                total += len;
                callback.onProgress(total);
            }
        }
        int exit = process.waitFor();
        if (exit != 0) {
            throw new IOException("lame exited with " + exit);
        }
    }

    public static void close() {
    }
}
