/*
 * Robolectric tests that drive the customer-service chat screen the way a user would. They check
 * both the messages stored in the chat client's conversation and the rows the list shows. Before
 * each test the client is initialised and logs in as the device's visitor, and after each test it
 * logs out. Each test opens ChatActivity through open with the extras the app passes, then clicks
 * views or posts events or page commands. It calls idle so callbacks queued on the main looper run
 * before its assertions. Incoming messages are faked by saving them into the conversation with
 * receive.
 */
package com.easemob.easeui.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.easemob.easeui.R;
import com.easemob.easeui.domain.OrderMessageEntity;
import com.easemob.easeui.event.ChatMessageEvent;
import com.easemob.easeui.widget.chatrow.ChatRowEvaluation;
import com.easemob.easeui.widget.chatrow.ChatRowPictureText;
import com.easemob.easeui.widget.chatrow.ChatRowRobotMenu;
import com.easemob.easeui.widget.chatrow.ChatRowTransferToKefu;
import com.easemob.easeui.widget.chatrow.EaseChatRowBlank;
import com.easemob.easeui.widget.chatrow.EaseChatRowText;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.Message;
import com.hyphenate.helpdesk.callback.Callback;
import com.jalrorix.util.CommonUtils;
import com.valletix.jalrorix.AppStartTest;
import com.valletix.jalrorix.web.AbsWebViewFragment;
import com.valletix.jalrorix.web.BaseWebViewActivity;
import com.valletix.jalrorix.web.BridgeTest;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    /**
     * Callback whose outcome is ignored; the tests read results from the stored messages and views
     * after idle instead.
     */
    private static final Callback NO_RESULT = new Callback() {
        public void onSuccess() {
        }

        public void onError(int code, String error) {
        }

        public void onProgress(int progress, String status) {
        }
    };

    /**
     * A fresh name for each test instance, so each test's conversation starts empty and
     * messages().get(0) is that test's own first message.
     */
    private final String userId = "kefu" + System.nanoTime();
    /**
     * Built from the device id. servicePage_logsTheVisitorIn_opensChat expects the app to log in
     * under this same name.
     */
    private final String visitor = "visitor_" + CommonUtils.getDeviceId(RuntimeEnvironment.getApplication());
    /**
     * Order passed to the chat as kefu_order. The transfer test expects the second string as the
     * card title, and the third and fifth strings, joined by a newline, as the description.
     */
    private final OrderMessageEntity order = new OrderMessageEntity(0, "在线点读", "年级:三年级", "", "出版社:人教版", "", "");

    @Before
    public void login() {
        Context context = RuntimeEnvironment.getApplication();
        // Init runs before every test, and the login below must follow it.
        ChatClient.getInstance().init(context, new ChatClient.Options().setAppkey("test#chat").setTenantId("1"));
        ChatClient.getInstance().login(visitor, visitor, NO_RESULT);
    }

    @After
    public void logout() {
        ChatClient.getInstance().logout(true, NO_RESULT);
    }

    /** The chat as the app opens it, with the extras its service button passes. */
    private ChatActivity open(String phone) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("userId", userId)
                .putExtra("kefu_phonenum", phone)
                .putExtra("kefu_order", order)
                .putExtra("kefu_orderurl", "http://localhost/orders");
        // setup drives the activity through create, start and resume, so its views are ready when
        // it is returned.
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, where send results and list refreshes land.
        // Assertions about those results come after a call to this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Message> messages() {
        return ChatClient.getInstance().chatManager().getConversation(userId).getAllMessages();
    }

    private static String text(Message message) {
        return ((EMTextMessageBody) message.getBody()).getMessage();
    }

    /** The row the chat list shows at a position, scrolled into view. */
    private static View row(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.message_list);
        // Scrolls the position to the top and lays the list out, since ListView keeps only visible
        // rows as children. The child index is relative to the first visible row, so position 3
        // with first visible 2 gives child 1.
        list.setSelectionFromTop(position, 0);
        idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Finds the item by its shown text. When no item matches, it throws AssertionError, which the
     * phone test relies on.
     */
    private static void clickMenuItem(Activity activity, int nameRes) {
        ViewGroup menu = (ViewGroup) activity.findViewById(R.id.extend_menu);
        String name = activity.getString(nameRes);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (name.contentEquals(((TextView) menu.getChildAt(i)).getText())) {
                menu.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no menu item " + name);
    }

    private Message receive(String body, String attribute, String json) throws Exception {
        // Builds an incoming text message from the agent's id and saves it to the store without
        // sending it. The optional JSON attribute decides which row kind the chat picks, and idle
        // lets the list refresh.
        Message message = Message.createReceiveMessage(Message.Type.TXT);
        message.setFrom(userId);
        message.addBody(new EMTextMessageBody(body));
        if (attribute != null) message.setAttribute(attribute, new JSONObject(json));
        ChatClient.getInstance().chatManager().saveMessage(message);
        idle();
        return message;
    }

    @Test
    public void sendText_showsAsSent_emptyIsNotSent() throws Exception {
        ChatActivity activity = open("");
        EditText input = (EditText) activity.findViewById(R.id.et_sendmessage);
        // Sending with empty input must store nothing.
        activity.findViewById(R.id.btn_send).performClick();
        assertEquals(0, messages().size());

        input.setText("你好");
        activity.findViewById(R.id.btn_send).performClick();
        idle();
        Message sent = messages().get(0);
        assertEquals("你好", text(sent));
        assertEquals(Message.Status.SUCCESS, sent.status());
        // Each sent message carries a weichat attribute with the queue name and the visitor
        // nickname.
        JSONObject weichat = sent.getJSONObjectAttribute("weichat");
        assertEquals("A", weichat.getString("queueName"));
        assertEquals(visitor, weichat.getJSONObject("visitor").getString("userNickname"));
        View row = row(activity, 0);
        assertEquals("你好", ((TextView) row.findViewById(R.id.tv_chatcontent)).getText().toString());
        // After success, both the sending spinner and the failure mark are hidden.
        assertEquals(View.GONE, row.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.msg_status).getVisibility());
    }

    @Test
    public void longPress_copiesAndDeletes() {
        ChatActivity activity = open("");
        ((EditText) activity.findViewById(R.id.et_sendmessage)).setText("复制我");
        activity.findViewById(R.id.btn_send).performClick();
        row(activity, 0).findViewById(R.id.bubble).performLongClick();
        // The long-press dialog offers copy and delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("复制我", clipboard.getText().toString());

        row(activity, 0).findViewById(R.id.bubble).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        // Delete must remove the message from both the conversation and the list.
        assertEquals(0, messages().size());
        assertEquals(0, ((ListView) activity.findViewById(R.id.message_list)).getCount());
    }

    @Test
    public void signedInElsewhere_showsErrorAndCloses() {
        ChatActivity activity = open("");
        // A connection-conflict event on the event bus makes the chat show a dialog, and
        // confirming that dialog finishes the activity.
        EventBus.getDefault().post(new ChatMessageEvent("ConnectionConflict"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("客服连接被中断,您是否正在其他设备上与客服联系?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sendWithoutLogin_rowShowsFailure() {
        ChatActivity activity = open("");
        // Logging out before sending makes the send fail.
        ChatClient.getInstance().logout(true, NO_RESULT);
        ((EditText) activity.findViewById(R.id.et_sendmessage)).setText("你好");
        activity.findViewById(R.id.btn_send).performClick();
        ListView list = (ListView) activity.findViewById(R.id.message_list);
        // The view comes straight from the adapter instead of from the scrolled list, so the same
        // view object is checked while the send is pending and again after idle.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.progress_bar).getVisibility());
        idle();
        assertEquals(Message.Status.FAIL, messages().get(0).status());
        assertEquals(View.VISIBLE, row.findViewById(R.id.msg_status).getVisibility());
        // Once the send has failed, the spinner hides and the failure mark shows.
        assertEquals(View.GONE, row.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void transferToPerson_sendsHiddenRequestThenOrderCard() {
        ChatActivity activity = open("");
        activity.findViewById(R.id.ease_menu).performClick();
        activity.findViewById(R.id.ease_menu).performClick();
        // The sending toast appears at once, but nothing is stored until the looper runs.
        assertEquals("正在发送转人工消息...", ShadowToast.getTextOfLatestToast());
        assertEquals(0, messages().size());
        idle();
        assertEquals("发送成功！", ShadowToast.getTextOfLatestToast());
        // After idle, the first stored message is the order card rather than the transfer request,
        // and the card is sent by the visitor.
        Message card = messages().get(0);
        View row = row(activity, 0);
        assertTrue(row instanceof ChatRowPictureText);
        assertEquals("在线点读", ((TextView) row.findViewById(R.id.main_title)).getText().toString());
        assertEquals("年级:三年级\n出版社:人教版", ((TextView) row.findViewById(R.id.desc)).getText().toString());
        // The price view stays hidden for this order.
        assertEquals(View.GONE, row.findViewById(R.id.order_price).getVisibility());
        assertEquals(Message.Direct.SEND, card.direct());
    }

    /** The 订单 item opens the orders page; the order the page posts shows as a card, a post without one toasts. */
    @Test
    public void orderChosenOnWebPage_sendsCard_elseToasts() throws Exception {
        AppStartTest.restart(RuntimeEnvironment.getApplication());
        ChatActivity activity = open("");
        clickMenuItem(activity, R.string.attach_order);
        // The orders item starts the web page. That intent is built into a real web activity so
        // the page can post a command back.
        Intent orders = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AbsWebViewFragment page = Robolectric.buildActivity(BaseWebViewActivity.class, orders).setup().get().getWebViewFragment();
        // A cs_message command carrying a kefu_message object reaches the chat as an order card
        // with a title and price.
        BridgeTest.post(page, "{\"command\":\"cs_message\",\"kefu_message\":{\"title\":\"订单1\",\"price\":\"9元\"}}");
        View row = row(activity, 0);
        assertTrue(row instanceof ChatRowPictureText);
        assertEquals("订单1", ((TextView) row.findViewById(R.id.main_title)).getText().toString());
        assertEquals("9元", ((TextView) row.findViewById(R.id.order_price)).getText().toString());

        // Without kefu_message, only the failure toast shows and the message count stays at one.
        BridgeTest.post(page, "{\"command\":\"cs_message\"}");
        assertEquals("获取订单信息失败!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, messages().size());
    }

    @Test
    public void deviceInfo_sentAsVisibleText() {
        ChatActivity activity = open("");
        clickMenuItem(activity, R.string.attach_deviceinfo);
        idle();
        Message info = messages().get(0);
        assertTrue(text(info).startsWith("设备品牌:"));
        // Because the default is true, this passes only if hide_message is stored as false.
        assertFalse(info.getBooleanAttribute("hide_message", true));
        assertTrue(row(activity, 0) instanceof EaseChatRowText);
    }

    @Test
    public void robotMenuChoice_sendsMenuId() throws Exception {
        ChatActivity activity = open("");
        // A msgtype.choice attribute gives a robot menu row with the title and one entry per item.
        receive("请选择", "msgtype", "{\"choice\":{\"title\":\"您想问什么?\",\"items\":[{\"name\":\"教材问题\",\"id\":\"m1\"}]}}");
        View row = row(activity, 0);
        assertTrue(row instanceof ChatRowRobotMenu);
        assertEquals("您想问什么?", ((TextView) row.findViewById(R.id.tv_chattitle)).getText().toString());
        ((ViewGroup) row.findViewById(R.id.ll_layout)).getChildAt(0).performClick();
        Message choice = messages().get(1);
        assertEquals("教材问题", text(choice));
        assertEquals("m1", choice.getJSONObjectAttribute("msgtype").getJSONObject("choice").getString("menuid"));
        assertTrue(row(activity, 1) instanceof EaseChatRowText);
    }

    @Test
    public void rating_fromInvitation_marksItRated() throws Exception {
        ChatActivity activity = open("");
        // A weichat attribute with ctrlType inviteEnquiry gives a rating row.
        Message invite = receive("请对本次服务评价", "weichat", "{\"ctrlType\":\"inviteEnquiry\"}");
        View row = row(activity, 0);
        assertTrue(row instanceof ChatRowEvaluation);
        row.findViewById(R.id.btn_eval).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The rating screen is started for a result, using the chat fragment's eval request code.
        assertEquals(ChatFragment.REQUEST_CODE_EVAL, started.requestCode);

        SatisfactionActivity rating = Robolectric.buildActivity(SatisfactionActivity.class, started.intent).setup().get();
        ((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(4);
        rating.findViewById(R.id.submit).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(rating).getResultCode());
        Message sent = messages().get(1);
        JSONObject args = sent.getJSONObjectAttribute("weichat").getJSONObject("ctrlArgs");
        assertEquals(4, args.getInt("summary"));
        // The rating goes out in weichat.ctrlArgs, with the score as summary and the invitation's
        // message id as inviteId.
        assertEquals(invite.getMsgId(), args.getString("inviteId"));

        // Passing RESULT_OK back to the chat must disable the rate button on the invitation row.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertFalse(row(activity, 0).findViewById(R.id.btn_eval).isEnabled());
    }

    @Test
    public void ratingFromMenu_opensSatisfactionOnItsOwn() {
        ChatActivity activity = open("");
        clickMenuItem(activity, R.string.attach_satisfaction);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SatisfactionActivity.class.getName(), started.intent.getComponent().getClassName());
        // Started from the menu, the rating screen gets isInitiative true and the agent's id, with
        // no invitation behind it.
        assertTrue(started.intent.getBooleanExtra("isInitiative", false));
        assertEquals(userId, started.intent.getStringExtra("toChatUsername"));
    }

    @Test
    public void phoneCall_dialsTheGivenNumber_onlyWhenGiven() {
        ChatActivity activity = open("4001234567");
        clickMenuItem(activity, R.string.attach_makephonecall);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number passed as kefu_phonenum goes into a dial intent, not a direct call.
        assertEquals("tel:4001234567", dial.getDataString());

        ChatActivity noPhone = open("");
        // With an empty number the item must be absent, so clickMenuItem throws AssertionError. If
        // the item were found, the IllegalStateException would not be caught and the test would
        // fail.
        try {
            clickMenuItem(noPhone, R.string.attach_makephonecall);
            throw new IllegalStateException("phone item shown without a number");
        } catch (AssertionError expected) {
        }
    }

    @Test
    public void eachMessageKind_getsItsRow() throws Exception {
        ChatActivity activity = open("");
        // Four incoming messages at positions 0 to 3: transfer hint, order card, hidden message,
        // plain text.
        receive("转人工?", "weichat", "{\"ctrlType\":\"TransferToKfHint\"}");
        receive("订单", "msgtype", "{\"order\":{\"title\":\"书\",\"price\":\"9元\"}}");
        receive("隐藏", "msgtype", "{}").setAttribute("hide_message", true);
        receive("普通", null, null);
        ListView list = (ListView) activity.findViewById(R.id.message_list);
        // The adapter reports 2 plain types plus 9 custom ones, 11 in all. The transfer hint row
        // has type 9 (2 + 8 - 1), the order card has type 3 (2 + 2 - 1), and the plain received
        // text has type 1.
        ListAdapter adapter = list.getAdapter();

        View card = row(activity, 1);
        assertTrue(card instanceof ChatRowPictureText);
        assertEquals("9元", ((TextView) card.findViewById(R.id.order_price)).getText().toString());
        assertTrue(row(activity, 2) instanceof EaseChatRowBlank);
        assertTrue(row(activity, 3) instanceof EaseChatRowText);
        assertEquals(View.GONE, row(activity, 3).findViewById(R.id.order_layout).getVisibility());
        // custom types follow the two plain ones (sent, received)
        assertEquals(2 + 8 - 1, adapter.getItemViewType(0));
        assertEquals(2 + 2 - 1, adapter.getItemViewType(1));
        assertEquals(1, adapter.getItemViewType(3));
        assertEquals(2 + 9, adapter.getViewTypeCount());

        View transfer = row(activity, 0);
        assertTrue(transfer instanceof ChatRowTransferToKefu);
        // The transfer button in the hint row sends the transfer request and shows a toast on
        // success.
        transfer.findViewById(R.id.btn_transfer).performClick();
        idle();
        assertEquals("发送成功！", ShadowToast.getTextOfLatestToast());
    }

    /** A page's service command logs the app's visitor in to the chat service and opens the chat. */
    @Test
    public void servicePage_logsTheVisitorIn_opensChat() throws Exception {
        // The client logs out first, so the visitor login checked at the end must come from the
        // page command.
        ChatClient.getInstance().logout(true, NO_RESULT);
        AppStartTest.restart(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseWebViewActivity.class).putExtra("url", "http://localhost/page");
        BaseWebViewActivity page = Robolectric.buildActivity(BaseWebViewActivity.class, intent).setup().get();
        // An app_action command named kefu opens the chat and passes scene on as kefu_group.
        BridgeTest.post(page.getWebViewFragment(), "{\"command\":\"app_action\",\"name\":\"kefu\",\"scene\":\"user\"}");
        Intent chat = shadowOf(page).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("user", chat.getStringExtra("kefu_group"));
        assertEquals(visitor, ChatClient.getInstance().getCurrentUserName());
    }
}
