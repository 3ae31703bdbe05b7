/*
 * Stand-in for the JPush SDK's JPushMessage (cn.jpush, push service, not served): the result of an
 * alias or tag operation as the JPushInterface stand-in answers it.
 */
package cn.jpush.android.api;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class JPushMessage {
    private final int sequence;
    private final String alias;
    private final Set<String> tags;
    private final int errorCode;

    public JPushMessage(int sequence, String alias, String[] tags, int errorCode) {
        this.sequence = sequence;
        this.alias = alias;
        this.tags = tags == null ? null : new HashSet<>(Arrays.asList(tags));
        this.errorCode = errorCode;
    }

    public String getAlias() {
        return alias;
    }

    public Set<String> getTags() {
        return tags;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "JPushMessage{sequence=" + sequence + ", alias=" + alias + ", tags=" + tags + ", errorCode=" + errorCode + "}";
    }
}
