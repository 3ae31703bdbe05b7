/*
 * A customer-service chat screen built on the base chat fragment. onCreate reads the launch
 * arguments, and on first creation onActivityCreated sends hidden opening messages and starts
 * resolving four service host addresses in the background. Every outgoing message passes through
 * onSetMessageAttributes, which merges the visitor nickname and target queue into the message's
 * "weichat" JSON attribute. Extra input-menu items dispatch through onExtendMenuItemClick to open
 * the order page, send a device report, dial, or open the satisfaction screen, and an action event
 * can send the device report hidden. The inner row provider maps special text messages to custom
 * rows, and long presses open a copy/delete dialog that shares the dialog field with copy and
 * delete.
 */
package com.easemob.easeui.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;

import com.easemob.easeui.KefuHelper;
import com.easemob.easeui.R;
import com.easemob.easeui.domain.OrderMessageEntity;
import com.easemob.easeui.event.ChatMessageEvent;
import com.easemob.easeui.event.CsActionEvent;
import com.easemob.easeui.model.EaseDeviceInfo;
import com.easemob.easeui.widget.chatrow.ChatRowEvaluation;
import com.easemob.easeui.widget.chatrow.ChatRowPictureText;
import com.easemob.easeui.widget.chatrow.ChatRowRobotMenu;
import com.easemob.easeui.widget.chatrow.ChatRowTransferToKefu;
import com.easemob.easeui.widget.chatrow.EaseChatRow;
import com.easemob.easeui.widget.chatrow.EaseChatRowBlank;
import com.easemob.easeui.widget.chatrow.EaseCustomChatRowProvider;
import com.google.gson.Gson;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.Message;
import com.hyphenate.helpdesk.callback.Callback;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.tools.NoticeHelper;
import com.jalrorix.util.UuidHelper;
import com.jalrorix.util.CommonUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends EaseChatFragment implements EaseChatFragment.EaseChatFragmentHelper {

    public static final int REQUEST_CODE_CONTEXT_MENU = 14;
    /**
     * Request code for the satisfaction screen; onActivityResult refreshes the list only when a
     * result comes back with this code and RESULT_OK.
     */
    public static final int REQUEST_CODE_EVAL = 26;
    protected String currentUserNick;

    /**
     * Set while a transfer-to-agent message is in flight, so a repeated tap shows a toast instead
     * of sending a second request.
     */
    private boolean isToKefuing;
    /**
     * The long-press menu dialog, kept so that copy and delete can dismiss it after they act.
     */
    private AlertDialog dialog;

    private String phoneNum;
    private String orderUrl;
    private String groupId;
    private String robotMessage;
    private OrderMessageEntity order;
    /**
     * Filled by the background thread in getRealIp and read on the UI thread in
     * sendDeviceInfoMessage; volatile so the UI thread sees the finished string. It stays null
     * until the lookups finish or fail.
     */
    private volatile String realIp;

    /**
     * Ids passed with the extend menu items in registerExtendMenuItem and matched in
     * onExtendMenuItemClick.
     */
    private static final int ITEM_CHOOSE_ORDER = 12;
    private static final int ITEM_DEVICEINFO = 13;
    private static final int ITEM_MAKE_PHONECALL = 15;
    private static final int ITEM_SATISFACTION = 16;
    // 安卓发送图文
    private static final int MESSAGE_TYPE_SENT_PICTURE_TXT = 1;
    // 安卓接收图文
    private static final int MESSAGE_TYPE_RECV_PICTURE_TXT = 2;
    // 安卓发送机器人菜单
    private static final int MESSAGE_TYPE_SENT_ROBOT_MENU = 3;
    // 安卓接收机器人菜单
    private static final int MESSAGE_TYPE_RECV_ROBOT_MENU = 4;
    // 安卓发送满意度评价
    private static final int MESSAGE_TYPE_SENT_EVAL = 5;
    // 安卓接收满意度评价
    private static final int MESSAGE_TYPE_RECV_EVAL = 6;
    // 安卓发送转人工消息
    private static final int MESSAGE_TYPE_SENT_TRANSFER_TO_KEFU = 7;
    // 安卓接收转人工消息
    private static final int MESSAGE_TYPE_RECV_TRANSFER_TO_KEFU = 8;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing string arguments default to "", so the later TextUtils.isEmpty checks simply
        // turn off the matching feature (dial item, order item, skill group, opening message). A
        // missing order stays null.
        phoneNum = fragmentArgs.getString("kefu_phonenum", "");
        robotMessage = fragmentArgs.getString("kefu_robotmessage", "");
        order = (OrderMessageEntity) fragmentArgs.getSerializable("kefu_order");
        groupId = fragmentArgs.getString("kefu_group", "");
        orderUrl = fragmentArgs.getString("kefu_orderurl", "");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A non-null state means the fragment is being recreated, so the opening messages are not
        // sent again.
        if (savedInstanceState == null) {
            if (!TextUtils.isEmpty(groupId)) {
                sendRobotMessage("欢迎语");
            }
            if (!TextUtils.isEmpty(robotMessage)) {
                sendRobotMessage(robotMessage);
            }
        }

        messageList.setShowUserNick(true);
        EventBus.getDefault().register(this);
        // Starts the lookups early so that their result is usually ready by the time a device
        // report is built.
        getRealIp();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(final ChatMessageEvent event) {
        // The fallback text is used for any command not matched below.
        String message = "未知错误";
        if ("ConnectionConflict".equals(event.command)) {
            message = "客服连接被中断,您是否正在其他设备上与客服联系?";
        } else if ("CurrentAccountRemoved".equals(event.command)) {
            message = "您的账户被管理员移除";
        } else if ("JalrorixLogout".equals(event.command)) {
            message = "您的账户在其他地方登录,如不是您自己操作的,请修改密码";
        }
        easeBaseActivity.showErrorDialog(message, true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleActionMessage(final CsActionEvent event) {
        if ("device_info".equals(event.command)) {
            // Sent hidden here, whereas the menu item sends the same report visibly.
            sendDeviceInfoMessage(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onActivityCreated, so a destroyed fragment stops
        // receiving events.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void setUpView() {
        // The helper is installed before the base setup runs, so it is already in place during
        // that setup.
        setChatFragmentHelper(this);
        super.setUpView();
    }

    /**
     * 拨打客服电话
     */
    protected void makePhoneCall() {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call, so no call permission is requested.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNum));
        startActivity(intent);
    }

    @Override
    protected void registerExtendMenuItem() {
        super.registerExtendMenuItem();
        // The order and phone items appear only when their arguments were given, while the
        // device-info and satisfaction items are always added.
        if (!TextUtils.isEmpty(orderUrl)) {
            inputMenu.registerExtendMenuItem(R.string.attach_order, R.drawable.ease_chat_order, ITEM_CHOOSE_ORDER, extendMenuItemClickListener);
        }
        inputMenu.registerExtendMenuItem(R.string.attach_deviceinfo, R.drawable.ease_chat_device, ITEM_DEVICEINFO, extendMenuItemClickListener);
        inputMenu.registerExtendMenuItem(R.string.attach_satisfaction, R.drawable.ease_chat_satisfaction, ITEM_SATISFACTION, extendMenuItemClickListener);
        if (!TextUtils.isEmpty(phoneNum)) {
            inputMenu.registerExtendMenuItem(R.string.attach_makephonecall, R.drawable.ease_chat_phone, ITEM_MAKE_PHONECALL, extendMenuItemClickListener);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_EVAL) {
            messageList.refresh();
        }

    }


    @Override
    public void onEnterToChatDetails() {

    }

    @Override
    public void onAvatarClick(String username) {

    }

    @Override
    public void onSetMessageAttributes(Message message) {
        //设置用户信息
        setUserInfoAttribute(message);
        // Without a group argument the message is routed to the queue named "A".
        if (!TextUtils.isEmpty(groupId)) {
            pointToSkillGroup(message, groupId);
        } else {
            pointToSkillGroup(message, "A");
        }
    }


    @Override
    public boolean onMessageBubbleClick(Message message) {
        //消息框点击事件，这里不做处理
        return false;
    }

    @Override
    public void onMessageBubbleLongClick(Message message) {
        showMenuDialog(message);
    }

    private void showMenuDialog(Message message) {
        // No dialog is built once the host activity is finishing, since showing one on a closing
        // window would fail.
        if (!easeBaseActivity.isFinishing()) {
            View view;
            // The layout is chosen by message type, and only text messages get a copy action.
            // Every layout is expected to contain a view with the delete id, because it is wired
            // for all types below.
            switch (message.getType()) {
                case TXT:
                    view = View.inflate(getActivity(), R.layout.em_context_menu_for_text, null);
                    view.findViewById(R.id.copy).setOnClickListener(new View.OnClickListener() {
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {
                            copy();
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    });
                    break;
                case IMAGE:
                    view = View.inflate(getActivity(), R.layout.em_context_menu_for_image, null);
                    break;
                case VOICE:
                    view = View.inflate(getActivity(), R.layout.em_context_menu_for_voice, null);
                    break;
                default:
                    view = View.inflate(getActivity(), R.layout.em_context_menu_default, null);
                    break;
            }
            view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    delete();
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });

            dialog = new AlertDialog.Builder(getActivity()).setView(view).setCancelable(true).create();
            dialog.show();
        }
    }

    public void copy() {
        // The body is cast to a text body, which holds because copy is wired only in the TXT
        // layout.
        String content = ((EMTextMessageBody) contextMenuMessage.getBody()).getMessage();
        clipboard.setText(content);
        dialog.dismiss();
    }

    public void delete() {
        // The message is removed from the stored conversation first, then the list is refreshed so
        // the row disappears.
        conversation.removeMessage(contextMenuMessage.getMsgId());
        messageList.refresh();
        dialog.dismiss();
    }


    @Override
    public boolean onExtendMenuItemClick(int itemId, View view) {

        switch (itemId) {
            case ITEM_CHOOSE_ORDER://订单
                if (!TextUtils.isEmpty(orderUrl)) {
                    NoticeHelper.openUrl(orderUrl);
                }
                break;
            case ITEM_DEVICEINFO://设备信息
                sendDeviceInfoMessage();
                break;
            case ITEM_MAKE_PHONECALL:
                makePhoneCall();
                break;
            case ITEM_SATISFACTION:
                toSatisfactionActivity();
                break;
        }
        // Returns false for every item, handled or not.
        return false;
    }

    private void toSatisfactionActivity() {
        Intent intent = new Intent(easeBaseActivity, SatisfactionActivity.class);
        // The extras flag the evaluation as started by the user and name the conversation it
        // belongs to.
        intent.putExtra("isInitiative", true);
        intent.putExtra("toChatUsername", toChatUsername);
        // The result for this code is handled in onActivityResult above.
        easeBaseActivity.startActivityForResult(intent, REQUEST_CODE_EVAL);
    }

    @Override
    public EaseCustomChatRowProvider onSetCustomChatRowProvider() {
        return new CustomChatRowProvider();
    }

    // --- set message extension ---------------------
    private void setUserInfoAttribute(Message message) {
        // The nickname falls back to the logged-in user name only when none was set, and the value
        // is kept for later messages.
        if (TextUtils.isEmpty(currentUserNick))
            currentUserNick = ChatClient.getInstance().getCurrentUserName();
        JSONObject weichatObj = getWeichatJSONObject(message);
        JSONObject visitObject = new JSONObject();
        try {
            visitObject.put("userNickname", currentUserNick);
            weichatObj.put("visitor", visitObject);
            message.setAttribute("weichat", weichatObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void setVisitorInfoSrc(Message message) {
        // The result is sent as the "cmd" attribute in the shape
        // {"updateVisitorInfoSrc":{"params":{"name":...}}}.
        String name = "name-test from hxid:" + ChatClient.getInstance().getCurrentUserName();

        JSONObject select = new JSONObject();
        try {
            JSONObject updateVisitorInfoSrcObj = new JSONObject();
            JSONObject params = new JSONObject();
            params.put("name", name);
            updateVisitorInfoSrcObj.put("params", params);
            select.put("updateVisitorInfoSrc", updateVisitorInfoSrcObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        message.setAttribute("cmd", select);
    }

    private JSONObject getWeichatJSONObject(Message message) {
        // Returns the parsed existing "weichat" attribute, or a new empty object when the message
        // has none. If the stored text fails to parse, the exception is printed and null is
        // returned.
        JSONObject weichatObj = null;
        try {
            String weichatValue = message.getStringAttribute("weichat", null);
            if (weichatValue == null) {
                weichatObj = new JSONObject();
            } else {
                weichatObj = new JSONObject(weichatValue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return weichatObj;
    }

    private void pointToAgentUser(Message message, String agentUsername) {
        try {
            JSONObject obj2 = getWeichatJSONObject(message);
            // Adds the agent name to the same "weichat" object, keeping keys that were already
            // there.
            obj2.put("agentUsername", agentUsername);
            message.setAttribute("weichat", obj2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void pointToSkillGroup(Message message, String skillGroupName) {
        try {
            JSONObject weichatObj = getWeichatJSONObject(message);
            weichatObj.put("queueName", skillGroupName);
            message.setAttribute("weichat", weichatObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // --- set message extension end------------------------------------------

    private final class CustomChatRowProvider implements EaseCustomChatRowProvider {
        @Override
        public int getCustomChatRowTypeCount() {
            // The number of custom row types this provider reports.
            return 9;
        }

        // 根据消息内容和消息类型获取消息内容所对应的item
        @Override
        public int getCustomChatRowType(Message message) {
            // Checks run in a fixed order and the first match wins; getCustomChatRow repeats the
            // same order, so the type number and the row view always agree. For example, a
            // received robot-menu message gives 4 here and a ChatRowRobotMenu there.
            if (message.getType() == Message.Type.TXT) {
                if (KefuHelper.getInstance().isRobotMenuMessage(message)) {
                    return message.direct() == Message.Direct.RECEIVE ? MESSAGE_TYPE_RECV_ROBOT_MENU
                            : MESSAGE_TYPE_SENT_ROBOT_MENU;
                } else if (KefuHelper.getInstance().isEvalMessage(message)) {
                    return message.direct() == Message.Direct.RECEIVE ? MESSAGE_TYPE_RECV_EVAL
                            : MESSAGE_TYPE_SENT_EVAL;
                } else if (KefuHelper.getInstance().isPictureTxtMessage(message)) {
                    return message.direct() == Message.Direct.RECEIVE ? MESSAGE_TYPE_RECV_PICTURE_TXT
                            : MESSAGE_TYPE_SENT_PICTURE_TXT;
                } else if (KefuHelper.getInstance().isTransferToKefuMsg(message)) {
                    return message.direct() == Message.Direct.RECEIVE ? MESSAGE_TYPE_RECV_TRANSFER_TO_KEFU
                            : MESSAGE_TYPE_SENT_TRANSFER_TO_KEFU;
                } else if (message.getBooleanAttribute("hide_message", false)) {
                    // Text messages flagged "hide_message" get a row type of their own and a blank
                    // row.
                    return 9;
                }
            }
            // Non-text messages and plain text give 0, and getCustomChatRow gives null for the
            // same messages.
            return 0;
        }

        @Override
        public EaseChatRow getCustomChatRow(Message message, int position, BaseAdapter adapter) {
            if (message.getType() == Message.Type.TXT) {
                if (KefuHelper.getInstance().isRobotMenuMessage(message)) {
                    return new ChatRowRobotMenu(getActivity(), message, position, adapter);
                } else if (KefuHelper.getInstance().isEvalMessage(message)) {
                    return new ChatRowEvaluation(getActivity(), message, position,
                            adapter);
                } else if (KefuHelper.getInstance().isPictureTxtMessage(message)) {
                    return new ChatRowPictureText(getActivity(), message, position,
                            adapter);
                } else if (KefuHelper.getInstance().isTransferToKefuMsg(message)) {
                    return new ChatRowTransferToKefu(getActivity(), message, position,
                            adapter);
                } else if (message.getBooleanAttribute("hide_message", false)) {
                    return new EaseChatRowBlank(getActivity(), message, position, adapter);
                }
            }
            return null;
        }

    }

    private void sendPictureTxtMessage(int orderPosition) {

    }

    public void sendPictureTxtMessage() {
        // Nothing is sent when no order came with the launch arguments.
        if (order != null) {
            sendPictureTxtMessage(order);
        }
    }

    /**
     * 发送PictureTxtMessage图文类型
     */
    public void sendPictureTxtMessage(OrderMessageEntity order) {
        // The visible text is fixed, and the order card travels in the "msgtype" attribute. If the
        // order yields no JSON, the message is never sent.
        Message msg = Message.createTxtSendMessage("订单", toChatUsername);
        msg.setTo(toChatUsername);
        JSONObject msgObj = order.getJSONObject();

        if (msgObj != null) {
            msg.setAttribute("msgtype", msgObj);
            sendMessage(msg);
        }
    }


    public void sendRobotMessage(String message, String menuId) {
        Message msg = Message.createTxtSendMessage(message, toChatUsername);
        // With a menu id the message carries {"choice":{"menuid":id}} in "msgtype"; with an empty
        // id it goes out as plain text. A JSON error is swallowed, which leaves an empty msgtype
        // object.
        if (!TextUtils.isEmpty(menuId)) {
            JSONObject msgObj = new JSONObject();
            try {
                JSONObject choice = new JSONObject();
                choice.put("menuid", menuId);
                msgObj.put("choice", choice);
            } catch (Exception e) {

            }
            msg.setAttribute("msgtype", msgObj);
        }
        sendMessage(msg);
    }

    /**
     * 发送转人工消息
     */
    public void sendTransferToKefuMessage() {
        // Only a toast is shown while a transfer request is still pending; the flag is cleared in
        // the status callbacks below.
        if (isToKefuing) {
            String string = "正在发送转人工消息...";
            if (easeBaseActivity != null && !easeBaseActivity.isFinishing()) {
                easeBaseActivity.toast(string);
            }
        } else {
            Message message = Message.createTxtSendMessage("转人工", toChatUsername);
            // The request is flagged as hidden and routed to the group queue, or to "A" when there
            // is no group, the same way as in onSetMessageAttributes.
            message.setAttribute("hide_message", true);
            if (!TextUtils.isEmpty(groupId)) {
                pointToSkillGroup(message, groupId);
            } else {
                pointToSkillGroup(message, "A");
            }
            isToKefuing = true;
            // The status callback is attached before sending. Its UI work is posted through
            // runOnUiThread, because the toasts and the follow-up send touch views.
            message.setMessageStatusCallback(new Callback() {

                @Override
                public void onSuccess() {
                    if (easeBaseActivity != null && !easeBaseActivity.isFinishing()) {
                        easeBaseActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (easeBaseActivity != null && !easeBaseActivity.isFinishing())
                                    if (easeBaseActivity != null && !easeBaseActivity.isFinishing()) {
                                        easeBaseActivity.toast("发送成功！");
                                        // Once the transfer succeeds, the order card from the
                                        // launch arguments, if any, is sent next.
                                        sendPictureTxtMessage();
                                    }
                            }
                        });
                        isToKefuing = false;
                    }
                }

                @Override
                public void onProgress(int i, String s) {

                }

                @Override
                public void onError(int i, String s) {
                    if (easeBaseActivity != null && !easeBaseActivity.isFinishing()) {
                        easeBaseActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (easeBaseActivity != null && !easeBaseActivity.isFinishing()) {
                                    easeBaseActivity.toast("发送失败！");
                                }
                            }
                        });
                        isToKefuing = false;
                    }
                }
            });
            // Sent straight through the chat manager rather than sendMessage, so
            // onSetMessageAttributes does not run and only the attributes set above are attached.
            ChatClient.getInstance().chatManager().sendMessage(message);
            // Removed from the local conversation right after sending, so the transfer request
            // never shows in the user's list. The send itself and the callback above still go
            // ahead.
            conversation.removeMessage(message.getMsgId());

        }
    }


    private void sendRobotMessage(String message) {
        // Used for the opening messages. The message is flagged as hidden, sent through
        // sendMessage so it gets the usual attributes, and then removed from the local
        // conversation so it does not show.
        Message robotMsg = Message.createTxtSendMessage(message, toChatUsername);
        robotMsg.setAttribute("hide_message", true);
        sendMessage(robotMsg);
        conversation.removeMessage(robotMsg.getMsgId());
    }

    private void sendDeviceInfoMessage() {
        sendDeviceInfoMessage(false);
    }

    /**
     * 发送设备信息
     *
     * @param hideMsg 是否隐藏该消息
     */
    private void sendDeviceInfoMessage(boolean hideMsg) {
        Gson gson = new Gson();
        // The device description arrives as JSON and is mapped onto EaseDeviceInfo with Gson
        // before its fields are read.
        EaseDeviceInfo deviceInfo = gson.fromJson(CommonUtils.getDeviceInfo(easeBaseActivity), EaseDeviceInfo.class);
        String dns = getLocalDNS();

        // The resolved host addresses are added only once the background lookup has set them.
        // While realIp is still null, or empty after a failed lookup, the section is left out.
        if (!TextUtils.isEmpty(realIp)) {
            dns += "\n" + realIp;
        }
        // Builds one line per field. The DNS text already starts with a newline, so the network
        // line becomes, for example, "网络类型:WIFI", then "DNS:…" on the next line, followed by the
        // four address lines when present.
        String info = "设备品牌:" + deviceInfo.getHardware().getBrand()
                + "\n"
                + "设备型号:" + deviceInfo.getHardware().getModel()
                + "\n"
                + "UUID:" + new UuidHelper(getActivity()).getUuid().toString()
                + "\n"
                + "设备分辨率:" + deviceInfo.getHardware().getResolution()
                + "\n"
                + "存储空间:" + deviceInfo.getHardware().getStorage()
                + "\n"
                + "内存:" + deviceInfo.getHardware().getMemory()
                + "\n"
                + "已用缓存:" + deviceInfo.getApp_env().getCache_size()
                + "\n"
                + "系统版本:" + deviceInfo.getSys_env().getOs_name() + deviceInfo.getSys_env().getOs_version()
                + "\n"
                + "app版本:" + deviceInfo.getApp_env().getApp_version() + "(" + deviceInfo.getApp_env().getApp_version_code() + ")"
                + "\n"
                + "app渠道:" + deviceInfo.getApp_env().getApp_channel()
                + "\n"
                + "网络类型:" + deviceInfo.getSys_env().getNetwork() + dns;
        Message deviceMessage = Message.createTxtSendMessage(info, toChatUsername);
        // When hideMsg is false the report shows in the chat; when true it gets the hidden row.
        deviceMessage.setAttribute("hide_message", hideMsg);
        sendMessage(deviceMessage);
    }

    private void getRealIp() {
        // The lookups run on a separate thread, because Android forbids network access on the main
        // thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String raIp = "ra域名IP:" + InetAddress.getByName("ra.service.example").getHostAddress();
                    String rIp = "r域名IP:" + InetAddress.getByName("r.service.example").getHostAddress();
                    String uIp = "u域名IP:" + InetAddress.getByName("u.service.example").getHostAddress();
                    String fIp = "f域名IP:" + InetAddress.getByName("f.service.example").getHostAddress();
                    // All four addresses are joined into one string, each on its own line.
                    realIp = raIp + "\n"
                            + rIp + "\n"
                            + uIp + "\n"
                            + fIp;
                } catch (UnknownHostException e) {
                    // If any one host fails to resolve, the whole result becomes empty, even when
                    // earlier lookups succeeded.
                    realIp = "";
                }


            }
        }).start();
    }

    private String getLocalDNS() {
        String returnStr = null;
        Process pro = null;
        BufferedReader in = null;
        try {
            // Reads the first DNS server from the system property through a shell command, taking
            // only the first output line. If there is no output, readLine returns null and the
            // text reads "DNS:null".
            pro = Runtime.getRuntime().exec("getprop net.dns1");
            in = new BufferedReader(new InputStreamReader(pro.getInputStream()));
            returnStr = "\nDNS:" + in.readLine();
        } catch (IOException e) {
            returnStr = "\nDNS:DNS获取失败";
        } finally {
            // The reader is closed and the child process destroyed whether or not the read
            // succeeded.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (pro != null) {
                pro.destroy();
            }
        }
        return returnStr;
    }


    /**
     * 申请麦克风权限
     */
    @Override
    protected void requestMicPermission() {
        // Runtime permission checks apply from Android M onward; earlier versions grant
        // permissions at install time, so recording starts straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                // The request code 1001 is matched in onRequestPermissionsResult. Recording does
                // not start from that callback when permission is granted.
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1001);
            } else {
                voiceRecorderView.startRecording();
            }
        } else {
            voiceRecorderView.startRecording();
        }
    }

    void showPermissionDialog(String msg) {
        // Assumes the host activity is an AbsFunctionActivity; any other host makes this cast
        // throw.
        AbsFunctionActivity activity = (AbsFunctionActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.showPermissionDialog(msg, false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1001:
                // An empty grantResults array, which Android returns when the request is
                // interrupted, counts as a denial.
                if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    // 已获取录音权限
                } else {
                    showPermissionDialog("未授予录音权限，请到设置中开启");
                    // Resets the pressed state of the input menu after a denial, besides showing
                    // the settings hint.
                    inputMenu.setPressed(false);
                }
                break;
            default:
                // Request codes other than 1001 are passed on to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
