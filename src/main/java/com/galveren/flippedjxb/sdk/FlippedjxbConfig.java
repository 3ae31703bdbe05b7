/*
 * An immutable config made only through Builder, which rejects a null or empty savePath.
 */
package com.galveren.flippedjxb.sdk;

import java.io.File;

/**
 * SDK 配置：书本文件的保存目录。
 */
public class FlippedjxbConfig {

    private final String savePath;

    private FlippedjxbConfig(Builder builder) {
        String path = builder.savePath;
        // A separator is appended only when missing, so "/sdcard/books" and "/sdcard/books/" both
        // give "/sdcard/books/".
        this.savePath = path.endsWith(File.separator) ? path : path + File.separator;
    }

    /**
     * @return 保存目录，以分隔符结尾
     */
    public String getSavePath() {
        return savePath;
    }

    public static class Builder {
        private String savePath;

        public Builder setSavePath(String savePath) {
            this.savePath = savePath;
            return this;
        }

        public FlippedjxbConfig build() {
            if (savePath == null || savePath.length() == 0) {
                throw new IllegalArgumentException("savePath is required");
            }
            return new FlippedjxbConfig(this);
        }
    }
}
