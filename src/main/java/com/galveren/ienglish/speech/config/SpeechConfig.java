package com.galveren.ienglish.speech.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Where a speech module's recordings are kept: the latest reading of each sentence under
 * "msc/", the best one under "best/", both raw 16 kHz 16-bit mono PCM named by the sentence.
 */
public class SpeechConfig implements Serializable {

    private final String recordPath;

    /** @param recordPath the module's folder, ending with a separator */
    public SpeechConfig(String recordPath) {
        this.recordPath = recordPath;
    }

    public String getLatestRecord(String name) {
        return recordPath + "msc" + File.separator + name + ".pcm";
    }

    public String getBestRecord(String name) {
        return recordPath + "best" + File.separator + name + ".pcm";
    }

    /**
     * Keeps the latest reading of name as its best.
     *
     * @return the best reading's path
     */
    public String keepBest(String name) {
        File latest = new File(getLatestRecord(name));
        File best = new File(getBestRecord(name));
        if (latest.isFile()) {
            best.getParentFile().mkdirs();
            byte[] buffer = new byte[8192];
            try {
                InputStream in = new FileInputStream(latest);
                try {
                    OutputStream out = new FileOutputStream(best);
                    try {
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                best.delete();
            }
        }
        return best.getPath();
    }
}
