/*
 * Robolectric tests for the live class screen, which joins a room on Site and carries chat,
 * questions, documents, roll calls, microphone invitations and notices. setUp makes Wi-Fi the
 * active network and opens room "1001" with password "secret". Each test starts the activity with
 * the extras from liveIntent(), drives the room through its Site.Room handle, and advances the
 * main looper with idle() or idleFor() so that events reach the screen. Some tests call the
 * activity's callbacks, such as onQa and onUserJoin, directly, and Site.reset() clears the rooms
 * after each test.
 */
package jalrorix.gensee;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gensee.entity.UserInfo;
import com.gensee.player.OnPlayListener;
import com.gensee.player.Site;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import jalrorix.gensee.ui.GenseeLiveActivity;

import static jalrorix.gensee.GenseeTestSupport.idle;
import static jalrorix.gensee.GenseeTestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GenseeLiveActivityTest {
    /**
     * Handle on room "1001", through which tests push events into the room and read what the
     * client sent, such as chats, questions and acknowledgements.
     */
    private Site.Room room;

    @Before
    public void setUp() {
        GenseeTestSupport.network(ConnectivityManager.TYPE_WIFI);
        room = Site.openRoom("1001", "secret", "Unit 3 Reading");
    }

    @After
    public void tearDown() {
        Site.reset();
    }

    /** The extras SimpleWebViewActivity.onOpenLive puts. */
    private static Intent liveIntent(String roomNumber) {
        // The tests vary only the room number; the password matches the one room "1001" was opened
        // with.
        Intent intent = new Intent();
        intent.putExtra("domain", "class.example.test");
        intent.putExtra("nick_name", "Lily");
        intent.putExtra("watch_password", "secret");
        intent.putExtra("room_number", roomNumber);
        intent.putExtra("service_type", "training");
        intent.putExtra("live_id", "77");
        intent.putExtra("traning_name", "Reading");
        return intent;
    }

    /**
     * Returns the controller rather than the activity so a test can drive the rest of the
     * lifecycle, as backLeavesTheRoom does.
     */
    private ActivityController<GenseeLiveActivity> start(String roomNumber) {
        ActivityController<GenseeLiveActivity> controller =
                Robolectric.buildActivity(GenseeLiveActivity.class, liveIntent(roomNumber)).setup();
        idle();
        return controller;
    }

    /**
     * Returns the first attached fragment of the given type, and fails the test with an
     * AssertionError when there is none.
     */
    private static <T> T fragment(GenseeLiveActivity activity, Class<T> type) {
        for (Object f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    @Test
    public void joinsTheRoomAndChats() {
        GenseeLiveActivity activity = start("1001").get();
        // Joining is checked on the room side, where the client is the one member.
        assertEquals(1, room.memberCount());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_player_error).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_connecting).getVisibility());
        assertEquals("Unit 3 Reading", ((TextView) activity.findViewById(R.id.tv_live_subject)).getText().toString());

        ((EditText) activity.findViewById(R.id.et_chat_msg)).setText("Good morning");
        activity.findViewById(R.id.sendBtn).performClick();
        // The message reaches the room without the looper being idled.
        assertEquals("Good morning", room.chats().get(0).getContent());

        idleFor(3000);
        room.chat(new UserInfo(2002, "Teacher", 16), "Hello everyone");
        idleFor(200);
        RecyclerView chat = (RecyclerView) activity.findViewById(R.id.chatRV);
        // own welcome hint, own message, the teacher's message
        assertEquals(3, chat.getAdapter().getItemCount());
    }

    @Test
    public void chatRefusesBlankAndLongMessages() {
        GenseeLiveActivity activity = start("1001").get();
        EditText input = (EditText) activity.findViewById(R.id.et_chat_msg);
        input.setText("   ");
        activity.findViewById(R.id.sendBtn).performClick();
        assertEquals("不能发送空白消息", ShadowToast.getTextOfLatestToast());
        // an emoticon code counts as one character: 24 letters and one code pass, 26 letters do not
        input.setText("abcdefghijklmnopqrstuvwx【微笑】");
        activity.findViewById(R.id.sendBtn).performClick();
        assertEquals("abcdefghijklmnopqrstuvwx【微笑】", room.chats().get(0).getRichText());
        // The first text counts 24 + 1 = 25 characters and is sent. 26 letters exceed the limit of
        // 25, so only the toast appears and the room still holds one chat.
        input.setText("abcdefghijklmnopqrstuvwxyz");
        activity.findViewById(R.id.sendBtn).performClick();
        assertEquals("最多输入25个字符", ShadowToast.getTextOfLatestToast());
        assertEquals(1, room.chats().size());
    }

    @Test
    public void questionAskedShowsWithItsAnswer() {
        GenseeLiveActivity activity = start("1001").get();
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(2);
        // The question input lives on the pager's third page; idling lets that page be built
        // before the input is looked up.
        idle();
        ((EditText) activity.findViewById(R.id.et_qa_msg)).setText("What does 'brave' mean?");
        activity.findViewById(R.id.sendQaBtn).performClick();
        // The room keys questions by an id of its own, so the test takes the only key there is.
        String questionId = room.questions().keySet().iterator().next();
        assertEquals("What does 'brave' mean?", room.questions().get(questionId));

        // The answer comes back as a room event under the same id. The row built from the adapter
        // shows the question with the own-question prefix and the answer as the first child of
        // ll_item_question.
        room.answer(questionId, "It means not afraid.");
        idle();
        ListView list = (ListView) activity.findViewById(R.id.lvQa);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("我的提问：What does 'brave' mean?", ((TextView) row.findViewById(R.id.tv_question)).getText().toString());
        LinearLayout answers = (LinearLayout) row.findViewById(R.id.ll_item_question);
        assertEquals("主讲人回复：It means not afraid.",
                ((TextView) answers.getChildAt(0).findViewById(R.id.tv_question)).getText().toString());
    }

    @Test
    public void qaEventsMergeByQuestionId() {
        GenseeLiveActivity activity = start("1001").get();
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(2);
        idle();
        LiveQaFragment qa = fragment(activity, LiveQaFragment.class);
        // Events for one id merge: the first carries no answer, and the next two add "Because."
        // and "And more.", giving one question with two answers. q2 arrives with its last flag set
        // and is not added, and q1 sent again with that flag is removed.
        activity.onQa("q1", "Why?", "Tom", "", "", "", 0, 0, 0, false);
        activity.onQa("q1", "Why?", "Tom", "", "Because.", "T", 0, 5, 0, false);
        activity.onQa("q1", "Why?", "Tom", "", "And more.", "T", 0, 6, 0, false);
        activity.onQa("q2", "How?", "Ann", "", "", "", 0, 0, 0, true);
        assertEquals(1, qa.getQuestions().size());
        assertEquals(2, qa.getQuestions().get(0).getAnswers().size());
        activity.onQa("q1", "Why?", "Tom", "", "", "", 0, 0, 0, true);
        assertTrue(qa.getQuestions().isEmpty());
    }

    @Test
    public void documentsSwitch() {
        GenseeLiveActivity activity = start("1001").get();
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        idle();
        // Switching to document 1 with a name shows the document view and hides the placeholder;
        // document 0 with no name reverses that.
        room.switchDoc(1, "Unit 3.ppt");
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imGlDocView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.flNoDoc).getVisibility());
        assertEquals("Unit 3.ppt", ((TextView) activity.findViewById(R.id.imGlDocView)).getText().toString());
        room.switchDoc(0, null);
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.imGlDocView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flNoDoc).getVisibility());
    }

    @Test
    public void rollCallIsAnsweredOrRunsOut() {
        start("1001");
        room.rollCall(10);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirming the roll call records a true acknowledgement and toasts success.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList(true), room.rollCallAcks());
        assertEquals("本次签到成功", ShadowToast.getTextOfLatestToast());

        // rollCall(1) lapses within the 3000 ms advanced, so its dialog is dismissed, false is
        // recorded and the missed toast shows.
        room.rollCall(1);
        idleFor(3000);
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList(true, false), room.rollCallAcks());
        assertEquals("您本次未签到", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backLeavesTheRoom() {
        ActivityController<GenseeLiveActivity> controller = start("1001");
        // Back finishes the activity; the controller then runs pause, stop and destroy, after
        // which the room must have no member.
        controller.get().findViewById(R.id.iv_back).performClick();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertEquals(0, room.memberCount());
    }

    @Test
    public void wrongOrEmptyRoomNumberShowsTheError() {
        // An unknown number and an empty one give the same error text; each pass starts a new
        // activity.
        for (String number : new String[]{"9999", ""}) {
            GenseeLiveActivity activity = start(number).get();
            TextView error = (TextView) activity.findViewById(R.id.tv_player_error);
            assertEquals(View.VISIBLE, error.getVisibility());
            assertEquals("网络异常或参数错误", error.getText().toString());
        }
        // With the room marked as not started, the screen shows a different message and does not
        // join.
        room.started = false;
        TextView error = (TextView) start("1001").get().findViewById(R.id.tv_player_error);
        assertEquals("直播未开始", error.getText().toString());
        assertEquals(0, room.memberCount());
    }

    @Test
    public void mobileDataWaitsForContinue() {
        // On mobile data the screen waits for the continue button before joining. After the click
        // it joins, and the button is removed from the view tree, so findViewById returns null.
        GenseeTestSupport.network(ConnectivityManager.TYPE_MOBILE);
        GenseeLiveActivity activity = start("1001").get();
        View continuePlay = activity.findViewById(R.id.tv_continue_play);
        assertTrue(continuePlay.isShown());
        assertEquals(0, room.memberCount());
        continuePlay.performClick();
        idle();
        assertEquals(1, room.memberCount());
        assertEquals(null, activity.findViewById(R.id.tv_continue_play));
    }

    /**
     * The user id the player holds for this client, used to address invitations, mutes and
     * removals to it.
     */
    private static long selfId(GenseeLiveActivity activity) {
        return activity.getPlayer().getSelfInfo().getUserId();
    }

    @Test
    public void aJoinBeforeTheOwnUserIsKnownShowsInTheChat() {
        // Without the continue click the client has not joined, so its own user is unknown when
        // another user's join event comes; the join still adds one chat row.
        GenseeTestSupport.network(ConnectivityManager.TYPE_MOBILE);
        GenseeLiveActivity activity = start("1001").get();
        idleFor(3000);
        activity.onUserJoin(new UserInfo(2002, "Tom", 1));
        idleFor(200);
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.chatRV)).getAdapter().getItemCount());
    }

    @Test
    public void anotherAskersQuestionIsNotLabelledAsOwn() {
        GenseeLiveActivity activity = start("1001").get();
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(2);
        idle();
        // The id holds this client's user id after a leading "9", yet the row must carry the
        // asker's name, so such an id does not mark a question as the client's own.
        activity.onQa("9" + selfId(activity) + "0c5e7a52-4b1d-4f5e-9a53-1b2c3d4e5f60", "Why?", "Tom", "", "", "", 0, 0, 0, false);
        idle();
        ListView list = (ListView) activity.findViewById(R.id.lvQa);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Tom的提问：Why?", ((TextView) row.findViewById(R.id.tv_question)).getText().toString());
    }

    @Test
    public void micInvitationIsAnsweredAndWithdrawn() {
        GenseeLiveActivity activity = start("1001").get();
        // Accepting the invitation toasts, shows the animation and records a true acknowledgement.
        room.invite(selfId(activity), 1, true);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("老师邀请你打开音频", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("音频开启", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.animationIV).getVisibility());
        assertEquals(Arrays.asList(true), room.inviteAcks());

        // Withdrawing the invitation dismisses the open dialog, hides the animation and records
        // false.
        room.invite(selfId(activity), 1, false);
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.animationIV).getVisibility());
        assertEquals(Arrays.asList(true, false), room.inviteAcks());
    }

    @Test
    public void removedOrClassEndedLeavesTheRoom() {
        GenseeLiveActivity activity = start("1001").get();
        // Being kicked out leaves the room before the dialog is answered, and confirming the
        // dialog finishes the screen.
        room.remove(selfId(activity), OnPlayListener.LEAVE_KICKOUT);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("您已被踢出直播间", shadowOf(dialog).getMessage().toString());
        assertEquals(0, room.memberCount());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());

        // A second screen checks that the class ending shows the stopped message and leaves the
        // room too.
        start("1001");
        room.end();
        idle();
        assertEquals("直播已经停止", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, room.memberCount());
    }

    @Test
    public void broadcastShowsInTheChat() {
        GenseeLiveActivity activity = start("1001").get();
        idleFor(3000);
        // The broadcast becomes a row after the welcome hint at position 0.
        room.broadcast("No class on Friday");
        idle();
        RecyclerView chat = (RecyclerView) activity.findViewById(R.id.chatRV);
        RecyclerView.Adapter adapter = chat.getAdapter();
        // own welcome hint, the broadcast
        assertEquals(2, adapter.getItemCount());
        // The row is built and bound through the adapter directly, so its text can be read without
        // laying out the RecyclerView.
        RecyclerView.ViewHolder row = adapter.createViewHolder(chat, adapter.getItemViewType(1));
        adapter.bindViewHolder(row, 1);
        assertEquals("广播消息：No class on Friday",
                ((TextView) row.itemView.findViewById(R.id.tv_system_notification)).getText().toString());
    }

    @Test
    public void liveTextIsToasted() {
        start("1001");
        // Only the text is toasted, without the sender's name.
        room.liveText("Teacher", "Open your books at page 12");
        idle();
        assertEquals("Open your books at page 12", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mutedChatAndQuestionsAreNotSent() {
        GenseeLiveActivity activity = start("1001").get();
        // Chat is muted for this client and questions for the whole room. Each send is refused
        // with its own toast, and nothing reaches the room.
        room.muteChat(selfId(activity), true);
        room.muteQa(true);
        idle();
        ((EditText) activity.findViewById(R.id.et_chat_msg)).setText("Hello");
        activity.findViewById(R.id.sendBtn).performClick();
        assertEquals("您已被禁言", ShadowToast.getTextOfLatestToast());
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(2);
        idle();
        ((EditText) activity.findViewById(R.id.et_qa_msg)).setText("Why?");
        activity.findViewById(R.id.sendQaBtn).performClick();
        assertEquals("你已被禁言", ShadowToast.getTextOfLatestToast());
        assertTrue(room.chats().isEmpty());
        assertTrue(room.questions().isEmpty());
    }

    @Test
    public void videoEndShowsTheCover() {
        GenseeLiveActivity activity = start("1001").get();
        // The video view shows at start; once the room's video ends it is hidden and the no-video
        // cover is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imvideoview).getVisibility());
        room.endVideo();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.imvideoview).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivNoVideo).getVisibility());
    }
}
