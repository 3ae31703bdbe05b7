package com.easemob.easeui;

import com.hyphenate.chat.Message;
import com.hyphenate.exceptions.HyphenateException;
import com.jalrorix.commonlib.model.AppType;

import org.json.JSONObject;

/**
 * The service chat's app-wide settings and the rules that tell the service's message kinds apart.
 * The kinds travel in the message's extension attributes: "msgtype" carries an order card
 * ("order") or a robot menu ("choice" with "items"); "weichat" carries the agent's control type
 * ("ctrlType": an invitation to rate the service, or a hint to transfer to a person).
 */
public class KefuHelper {
    public static final String CTRL_TYPE_INVITE_ENQUIRY = "inviteEnquiry";
    public static final String CTRL_TYPE_TRANSFER_HINT = "TransferToKfHint";

    private static final KefuHelper instance = new KefuHelper();

    private AppType appType;

    public static KefuHelper getInstance() {
        return instance;
    }

    /** The app the chat runs in, which picks the chat screen's title. */
    public void init(AppType appType) {
        this.appType = appType;
    }

    public AppType getAppType() {
        return appType;
    }

    public boolean isRobotMenuMessage(Message message) {
        JSONObject choice = getMsgType(message).optJSONObject("choice");
        return choice != null && choice.optJSONArray("items") != null;
    }

    public boolean isEvalMessage(Message message) {
        return CTRL_TYPE_INVITE_ENQUIRY.equals(getWeichat(message).optString("ctrlType"));
    }

    public boolean isPictureTxtMessage(Message message) {
        return getMsgType(message).has("order");
    }

    public boolean isTransferToKefuMsg(Message message) {
        return CTRL_TYPE_TRANSFER_HINT.equals(getWeichat(message).optString("ctrlType"));
    }

    private static JSONObject getMsgType(Message message) {
        return getJSONAttribute(message, "msgtype");
    }

    private static JSONObject getWeichat(Message message) {
        return getJSONAttribute(message, "weichat");
    }

    private static JSONObject getJSONAttribute(Message message, String key) {
        try {
            return message.getJSONObjectAttribute(key);
        } catch (HyphenateException e) {
            return new JSONObject();
        }
    }
}
