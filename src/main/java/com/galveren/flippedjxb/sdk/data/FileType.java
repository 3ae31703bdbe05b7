/*
 * Downloadable file kinds, each carrying the lower-case name used by the server and in stored
 * records.
 */
package com.galveren.flippedjxb.sdk.data;

/**
 * 可下载的文件类型，value() 为服务器和记录里用的名字。
 */
public enum FileType {
    BOOK("book"),
    TEXT("text"),
    AUDIO("audio"),
    VOICE("voice"),
    PDF("pdf"),
    MP4("mp4"),
    WORD("word"),
    DICT("dict"),
    GRAMMERS("grammers");

    private final String value;

    FileType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * @return 名字对应的类型，没有时为 null
     */
    public static FileType stringToFileType(String value) {
        // Case-sensitive match: "audio" gives AUDIO, but "Audio" or null gives null, so callers
        // must check the result.
        for (FileType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
