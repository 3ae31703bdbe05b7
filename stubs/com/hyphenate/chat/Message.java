/*
 * Stand-in for the chat service SDK's message (com.hyphenate.chat, not served): body, direction,
 * send status and the extension attributes the service reads (plain values and JSON objects).
 */
package com.hyphenate.chat;

import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.helpdesk.callback.Callback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Message {
    /**
     * There are only three types here, unlike the SDK, which also has video, location, file and
     * command messages.
     */
    public enum Type {TXT, IMAGE, VOICE}

    public enum Direct {SEND, RECEIVE}

    public enum Status {CREATE, INPROGRESS, SUCCESS, FAIL}

    private final String msgId = UUID.randomUUID().toString();
    private final Type type;
    private final Direct direct;
    private final Map<String, Object> attributes = new HashMap<>();
    private EMMessageBody body;
    private String from;
    private String to;
    private volatile Status status = Status.CREATE;
    private Callback messageStatusCallback;

    private Message(Type type, Direct direct) {
        this.type = type;
        this.direct = direct;
    }

    public static Message createTxtSendMessage(String content, String to) {
        Message message = new Message(Type.TXT, Direct.SEND);
        message.body = new EMTextMessageBody(content);
        message.to = to;
        return message;
    }

    public static Message createVoiceSendMessage(String filePath, int timeLength, String to) {
        Message message = new Message(Type.VOICE, Direct.SEND);
        message.body = new EMVoiceMessageBody(filePath, timeLength);
        message.to = to;
        return message;
    }

    /** A message that came from the service side (the service's push hands it to ChatManager). */
    public static Message createReceiveMessage(Type type) {
        return new Message(type, Direct.RECEIVE);
    }

    public void addBody(EMMessageBody body) {
        this.body = body;
    }

    public EMMessageBody getBody() {
        return body;
    }

    public String getMsgId() {
        return msgId;
    }

    public Type getType() {
        return type;
    }

    public Direct direct() {
        return direct;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public Status status() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setMessageStatusCallback(Callback callback) {
        messageStatusCallback = callback;
    }

    Callback getMessageStatusCallback() {
        return messageStatusCallback;
    }

    /**
     * Only JSON objects and booleans can be set here, unlike the SDK, which also takes strings,
     * ints and longs.
     */
    public void setAttribute(String key, JSONObject value) {
        attributes.put(key, value);
    }

    public void setAttribute(String key, boolean value) {
        attributes.put(key, value);
    }

    public boolean getBooleanAttribute(String key, boolean defaultValue) {
        Object value = attributes.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    /** A JSON attribute comes back as its JSON text. */
    public String getStringAttribute(String key, String defaultValue) {
        Object value = attributes.get(key);
        return value != null ? value.toString() : defaultValue;
    }

    public JSONObject getJSONObjectAttribute(String key) throws HyphenateException {
        Object value = attributes.get(key);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof String) {
            try {
                return new JSONObject((String) value);
            } catch (JSONException e) {
                throw new HyphenateException(key + " is not a JSON object");
            }
        }
        throw new HyphenateException("no JSON attribute " + key);
    }
}
