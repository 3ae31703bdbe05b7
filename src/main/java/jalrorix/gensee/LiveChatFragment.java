/*
 * Runs the chat panel of a live session: public chat, join notices and broadcasts are posted to a
 * main-thread Handler, appended to one list and shown in a RecyclerView. onCreateView must run
 * first, because it takes the Player from the host activity, registers this fragment as its chat
 * listener and builds every view the Handler touches. Other users' items take a 100 ms delayed
 * path that drops them until a counter reaches 30; onResume forces the counter there after 3
 * seconds. The user's own sends and own join notice skip that gate. Scroll flags decide whether a
 * new item auto-scrolls or shows a new-message tip.
 */
package jalrorix.gensee;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gensee.chat.gif.SpanResource;
import com.gensee.entity.ChatMsg;
import com.gensee.player.OnChatListener;
import com.gensee.player.Player;
import com.gensee.view.ChatEditText;
import com.gensee.view.MyTextViewEx;
import com.jalrorix.commonlib.view.PageIndicator;
import com.jalrorix.util.PrefUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.UUID;

import jalrorix.gensee.bean.UserInfo;
import jalrorix.gensee.ui.GenseeLiveActivity;
import jalrorix.gensee.util.GenseeInitializer;

public class LiveChatFragment extends Fragment implements View.OnClickListener, OnChatListener {

    /**
     * Preference key for the mute flag, so the flag survives recreation: onCreateView reads it and
     * onMute writes it.
     */
    private static final String USER_MUTE_KEY = "user_mute_key";
    private GenseeLiveActivity activity;
    private Player mPlayer;
    private RecyclerView recyclerView;
    /**
     * Backing list read directly by ChatAdapter; the delayed path and the send path trim it to 300
     * entries by dropping the oldest first.
     */
    private ArrayList<UserInfo> msgs;
    private ChatAdapter chatAdapter;
    /**
     * View-type codes returned by getItemViewType, which createHolder and MessageViewHolder use to
     * pick a layout and the matching child view.
     */
    private static final int WELCOME_NOTIFICATION = 0;
    private static final int SYSTEM_NOTIFICATION = 1;
    private static final int CHAT_MESSAGE = 2;
    private LinearLayout lyExpression;
    private ChatViewPageAdapter chatViewPageAdapter;
    private ViewPager viewPager;
    private PageIndicator pageIndicator;

    private TextView tvNewMessage;
    private ChatEditText chatEditText;
    private Button sendBtn;
    private boolean isMute;
    /**
     * Recomputed on every scroll; while true, a newly arrived item shows tvNewMessage instead of
     * scrolling the list.
     */
    private boolean unSeekToBottom; //不用滚动到最后
    /**
     * True only while the user's finger drags the list, so an item arriving mid-drag does not jump
     * the list to the end.
     */
    private boolean isDragging;

    /**
     * Handler codes: ON_RECEIVE_MESSAGE_DELAYED goes through the counter gate, the 300 cap and the
     * scroll logic, while ON_RECEIVE_MESSAGE only appends and refreshes.
     */
    private static final int ON_RECEIVE_MESSAGE_DELAYED = 0;
    private static final int SHOW_HIDE_NEW_MESSAGE = 1;
    private static final int START_RECEIVE_MESSAGE = 2;
    private static final int ON_RECEIVE_MESSAGE = 3; //自己的消息，不走延时
    private static final int RERFRESH_ADAPTER = 4;

    public static LiveChatFragment newInstance() {
        return new LiveChatFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast means the fragment must be hosted by GenseeLiveActivity; any other host throws
        // ClassCastException here.
        activity = (GenseeLiveActivity) getContext();
        mPlayer = activity.getPlayer();
        msgs = new ArrayList<>();
        chatAdapter = new ChatAdapter();
        // From here on, the player delivers onChatWithPublic and onMute to this fragment.
        mPlayer.setOnChatListener(this);
        GenseeInitializer.init(activity);

        View view = inflater.inflate(R.layout.fragment_chat, null);
        recyclerView = (RecyclerView) view.findViewById(R.id.chatRV);

        chatEditText = (ChatEditText) view.findViewById(R.id.et_chat_msg);
        sendBtn = (Button)view.findViewById(R.id.sendBtn);
        sendBtn.setOnClickListener(this);

        chatEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d("LiveChatFragment : ", hasFocus + ", View = " + v);
                // Losing focus hides the keyboard, so clearFocus() is also the way other code
                // dismisses it.
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(activity.INPUT_METHOD_SERVICE);
                if (!hasFocus) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                }
            }
        });

        recyclerView.setAdapter(chatAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, OrientationHelper.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                isDragging = newState == RecyclerView.SCROLL_STATE_DRAGGING;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                int childCount = layoutManager.getChildCount();
                int itemCount = layoutManager.getItemCount();
                // Example: with 50 items, a last visible index of 49 gives false (at bottom) and
                // 40 gives true; no laid-out children also count as not at bottom.
                unSeekToBottom = childCount <= 0 || lastVisibleItem < itemCount - 1;
                // This message can only hide the tip once the user is back at the bottom; showing
                // it happens only when a delayed item arrives.
                mHandler.sendEmptyMessage(SHOW_HIDE_NEW_MESSAGE);
            }
        });

        //表情
        lyExpression = (LinearLayout) view.findViewById(R.id.viewpagerexpressionlinear);
        viewPager = (ViewPager) view.findViewById(R.id.expression_viewpager);
        pageIndicator = (PageIndicator) view.findViewById(R.id.viewpager_indicator);
        ImageButton btnExpression = (ImageButton) view.findViewById(R.id.expressionbuttton);
        btnExpression.setOnClickListener(this);
        // Needs viewPager and pageIndicator, so it has to stay after their lookups.
        initExpression();

        chatEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only restyles the button; whitespace-only text still looks enabled, and onClick
                // rejects it separately.
                if (!TextUtils.isEmpty(s)) {
                    sendBtn.setBackgroundResource(R.drawable.btn_send_ennabled);
                    sendBtn.setTextColor(Color.WHITE);
                } else {
                    sendBtn.setBackgroundResource(R.drawable.btn_send_disabled);
                    sendBtn.setTextColor(Color.parseColor("#999999"));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        tvNewMessage = (TextView) view.findViewById(R.id.tv_new_message);
        tvNewMessage.setOnClickListener(this);
        isMute = PrefUtils.getBoolean(activity, USER_MUTE_KEY, false);

        return view;
    }

    @Override
    @SensorsDataInstrumented
    public void onResume() {
        // Each resume re-posts the 3000 ms timer that opens the incoming-message gate; onDestroy
        // cancels it if it is still pending.
        mHandler.sendEmptyMessageDelayed(START_RECEIVE_MESSAGE, 3000);
        super.onResume();
        SensorsDataAutoTrackHelper.trackFragmentResume(LiveChatFragment.this);
    }

    /**
     * Gate counter for ON_RECEIVE_MESSAGE_DELAYED: while below 30, each arriving item is dropped
     * and the counter goes up. Example: starting at 0, if 30 items arrive before the 3 s timer,
     * all 30 are lost and the 31st is shown.
     */
    private int count;
    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears pending delayed items and the start timer so none reach the views after the
        // fragment is gone.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Created with the default looper of the constructing thread, so its work on msgs and the
     * views is serialised there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // The user's own join notice: no gate, no 300 cap and no scrolling.
                case ON_RECEIVE_MESSAGE:
                    UserInfo message = (UserInfo) msg.obj;
                    msgs.add(message);
                    chatAdapter.notifyDataSetChanged();
                    break;

                case ON_RECEIVE_MESSAGE_DELAYED:
                    // Items are dropped, not queued, while the gate is closed.
                    if (count < 30)
                        count++;
                    else {
                        UserInfo message1 = (UserInfo) msg.obj;
                        msgs.add(message1);
                        // Caps the list at 300; example: at 300 entries, one more add removes
                        // index 0.
                        while (msgs.size() > 300) {
                            msgs.remove(0);
                        }
                        // At the bottom, the list follows new items unless a drag is under way;
                        // otherwise the tip shows that unseen items exist.
                        if (!unSeekToBottom) {
                            tvNewMessage.setVisibility(View.GONE);
                            if (!isDragging)
                                recyclerView.scrollToPosition(msgs.size() - 1);
                        } else {
                            tvNewMessage.setVisibility(View.VISIBLE);
                        }
                        chatAdapter.notifyDataSetChanged();
                    }
                    break;

                case SHOW_HIDE_NEW_MESSAGE:
                    if (!unSeekToBottom)
                        tvNewMessage.setVisibility(View.GONE);
                    break;

                case START_RECEIVE_MESSAGE:
                    // Opens the gate at once, whatever the counter held.
                    count = 30;
                    break;

                case RERFRESH_ADAPTER:
                    chatAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @SensorsDataInstrumented
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.sendBtn) {
            // The rich form feeds the span conversion and the outgoing ChatMsg; the plain form is
            // used for the empty and length checks.
            String msg = chatEditText.getRichText();
            String msg1 = chatEditText.getText().toString();
            // Catches whitespace-only input, which the text watcher still styles as sendable.
            if(TextUtils.isEmpty(msg1.trim())){
                Toast.makeText(activity.getApplicationContext(), "不能发送空白消息", Toast.LENGTH_SHORT).show();
                chatEditText.setText("");
                clearFocus();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                return;
            }

            if (!isMute) {
                // Each emoji token matched by SpanResource.matchString counts as one character: 20
                // letters plus two tokens count as 22 and pass the 25 limit.
                String letter = msg1.replaceAll(SpanResource.matchString, "a");
                if (letter.length() > 25) {
                    Toast.makeText(activity.getApplicationContext(), "最多输入25个字符", Toast.LENGTH_SHORT).show();
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    return;
                }

                // If getSelfInfo returns null, nothing is echoed or sent and the text stays in the
                // box.
                com.gensee.entity.UserInfo user = mPlayer.getSelfInfo();
                CharSequence spanned = SpanResource.convetToSpan(msg, activity);
                String text = spanned.toString();
                if(null != user){
                    // Local echo goes into the list at once instead of waiting for the player to
                    // deliver it back.
                    msgs.add(new UserInfo(user.getUserId(), user.getName(), user.getRole(), user.getChatId(), text));
                    while (msgs.size() > 300) {
                        msgs.remove(0);
                    }
                    // A random UUID serves as the id of each outgoing message.
                    String id = UUID.randomUUID().toString();
                    ChatMsg chatMsg = new ChatMsg(msg1, text, 0, id);
                    mPlayer.chatToPublic(chatMsg, null);
                    chatEditText.setText("");
                    chatAdapter.notifyDataSetChanged();
                    // Sending always jumps to the newest item and resets the tip, even if the user
                    // had scrolled up.
                    recyclerView.scrollToPosition(msgs.size() - 1);
                    unSeekToBottom = false;
                    tvNewMessage.setVisibility(View.GONE);
                }
            } else {
                Toast.makeText(activity.getApplicationContext(), "您已被禁言", Toast.LENGTH_SHORT).show();
            }
            clearFocus();
        } else if (viewId == R.id.expressionbuttton) {
            // Toggles the expression panel; opening it also hides the keyboard so the two do not
            // overlap.
            if (lyExpression.getVisibility() == View.VISIBLE) {
                lyExpression.setVisibility(View.GONE);
            } else {
                lyExpression.setVisibility(View.VISIBLE);
                InputMethodManager imm = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        } else if (viewId == R.id.tv_new_message) {
            // Tapping the tip jumps to the newest item and resets the at-bottom flag.
            recyclerView.scrollToPosition(msgs.size() - 1);
            unSeekToBottom = false;
            tvNewMessage.setVisibility(View.GONE);
        }

        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    private void initExpression() {
        // Built only once, so a second call leaves the pager and indicator as they are.
        if (null == chatViewPageAdapter) {
            chatViewPageAdapter = new ChatViewPageAdapter(activity, new ChatViewPageAdapter.OnBrowClickListener() {
                @Override
                public void onBrowClick(String text) {
                    // The chosen expression is converted to a span and inserted at the start of
                    // the current selection.
                    int index = chatEditText.getSelectionStart();
                    chatEditText.getText().insert(index, SpanResource.convetToSpan(text, activity));
                }
            });
            viewPager.setAdapter(chatViewPageAdapter);
            pageIndicator.setViewPager(viewPager);
        }
    }

    @Override
    public void onChatWithPerson(ChatMsg msg) {
    }

    @Override
    public void onChatWithPublic(ChatMsg msg) {
        // Wraps the player's message in the local UserInfo, keeping its rich text.
        UserInfo user = new UserInfo(msg.getSenderId(), msg.getSender(), msg.getSenderRole(), msg.getChatId(), msg.getRichText());
        Message delayedMessage = Message.obtain();
        delayedMessage.obj = user;
        delayedMessage.what = ON_RECEIVE_MESSAGE_DELAYED;
        // Public chat always takes the delayed, gated path.
        mHandler.sendMessageDelayed(delayedMessage, 100);
    }

    @Override
    public void onMute(boolean mute) {
        Log.d("LiveChatFragment", "onMute : " + mute);
        // Stored for the send check in onClick and saved so the state survives recreation.
        isMute = mute;
        PrefUtils.putBoolean(activity, USER_MUTE_KEY, mute);
    }

    @Override
    public void onRoomMute(boolean muteAll) {
        Log.d("LiveChatFragment", "onRoomMute : " + muteAll);
    }

    @Override
    public void onReconnection() {

    }

    @Override
    public void onPublish(boolean open) {

    }

    @Override
    public void onChatcensor(String publishId, String msgId) {

    }

    /**
     * Reads msgs directly, so every change must be followed by a notify call for the rows to
     * update.
     */
    private class ChatAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MessageViewHolder h = (MessageViewHolder) holder;
            bindHolder(h, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public MessageViewHolder createHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view;
            if (viewType == WELCOME_NOTIFICATION) {
                view = layoutInflater.inflate(R.layout.item_welcome_hint, parent, false);
            } else if (viewType == SYSTEM_NOTIFICATION) {
                view = layoutInflater.inflate(R.layout.item_system_notification, parent, false);
            } else {
                view = layoutInflater.inflate(R.layout.item_chat_msg, parent, false);
            }
            // Tapping any row closes the expression panel and clears focus, which hides the
            // keyboard through the focus listener.
            view.setOnClickListener(new View.OnClickListener() {
                @SensorsDataInstrumented
                @Override
                public void onClick(View v) {
                    lyExpression.setVisibility(View.GONE);
                    clearFocus();
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
            return new MessageViewHolder(view, viewType);
        }

        public void bindHolder(MessageViewHolder holder, final int position) {
            UserInfo message = msgs.get(position);
            int viewType = getItemViewType(position);
            if (viewType == WELCOME_NOTIFICATION) {
                holder.welcomeHint.setText(message.getText());
            } else if (viewType == SYSTEM_NOTIFICATION) {
                holder.systemNotification.setText(message.getText());
            } else {
                String nameColor = "#00b9ff";   //昵称颜色
                String icon = "";
                // Role 16 gets a different name colour and role 7 gets a leading image tag; every
                // other role keeps the default colour and no icon.
                if (message.getRole() == 16) {
                    nameColor = "#ffa54f";
                } else if (message.getRole() == 7) {
                    icon = "<IMG src=\"emotion\\gensee.admin.png\" custom=\"false\">";
                }
                // Only the sender name is HTML-escaped; the message text is appended as-is, since
                // it already carries rich markup from the player or the span conversion.
                String text = icon + "<font color='" + nameColor + "'>" + TextUtils.htmlEncode(String.valueOf(message.getName())) + "：</font>" + message.getText();
                holder.chatMsg.setRichText(text);
            }
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever older rows are trimmed or removed.
            return position;
        }

        @Override
        public int getItemCount() {
            return msgs.size();
        }

        @Override
        public int getItemViewType(int position) {
            UserInfo message = msgs.get(position);
            int viewType;
            if (message.isWelcomeHint()) {
                viewType = WELCOME_NOTIFICATION;
            } else if (message.isSystemNotification()) {
                viewType = SYSTEM_NOTIFICATION;
            } else {
                // The fallback for any message that is neither a welcome hint nor a system
                // notification.
                viewType = CHAT_MESSAGE;
            }
            return viewType;
        }
    }

    /**
     * Only the view for the holder's type is looked up and the other two stay null, so binding
     * must use the field that matches getItemViewType.
     */
    static class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView welcomeHint;
        TextView systemNotification;
        MyTextViewEx chatMsg;

        public MessageViewHolder(View itemView, int viewType) {
            super(itemView);
            if (viewType == WELCOME_NOTIFICATION) {
                welcomeHint = (TextView) itemView.findViewById(R.id.tv_welcome_hint);
            } else if (viewType == SYSTEM_NOTIFICATION) {
                systemNotification = (TextView) itemView.findViewById(R.id.tv_system_notification);
            } else {
                chatMsg = (MyTextViewEx) itemView.findViewById(R.id.tv_chat_msg);
            }
        }
    }

    public void clearFocus(){
        // Guards calls made before onCreateView has assigned the edit text.
        if(null != chatEditText){
            chatEditText.clearFocus();
        }
    }

    /**
     * Turns a join event into a welcome-hint row whose text is the user's name. Only the user's
     * own join is shown at once; other joins take the delayed, gated path and are dropped before
     * the gate opens.
     */
    public void onUserJoin(com.gensee.entity.UserInfo user) {
        if(null != user) {
            UserInfo userInfo = new UserInfo();
            userInfo.setUserId(user.getUserId());
            userInfo.setName(user.getName());
            userInfo.setWelcomeHint(true);
            userInfo.setText(userInfo.getName());
            // Both getSelfInfo calls must return non-null before the ids are compared; otherwise
            // the join is treated as someone else's.
            if(null != mPlayer.getSelfInfo() && user.getUserId() == mPlayer.getSelfInfo().getUserId()){
                Message message = Message.obtain();
                message.obj = userInfo;
                message.what = ON_RECEIVE_MESSAGE;
                mHandler.sendMessage(message);
            }else{
                sendMessage(userInfo);
            }

        }
    }

    /**
     * Shared by joins and broadcasts: posts the item to the gated path after 100 ms.
     */
    private void sendMessage(UserInfo userInfo){
        Message delayedMessage = Message.obtain();
        delayedMessage.obj = userInfo;
        delayedMessage.what = ON_RECEIVE_MESSAGE_DELAYED;
        mHandler.sendMessageDelayed(delayedMessage, 100);
    }

    /**
     * The broadcast becomes a system-notification row whose text gets a fixed prefix.
     */
    public void onLiveBroadcast(String content){
        UserInfo userInfo = new UserInfo();
        userInfo.setSystemNotification(true);
        userInfo.setText("广播消息：" + content);
        sendMessage(userInfo);
    }

    /**
     * Removes at most one row: the first entry in msgs whose user id matches, which may be a chat
     * line or a welcome hint.
     */
    public void onUserLeave(com.gensee.entity.UserInfo user) {
        if (null != user) {
            long userId = user.getUserId();
            for (UserInfo userInfo : msgs) {
                if (userInfo.getUserId() == userId) {
                    // The break right after removal ends the for-each loop before it can touch the
                    // changed list again.
                    msgs.remove(userInfo);
                    mHandler.sendEmptyMessage(RERFRESH_ADAPTER);
                    break;
                }
            }
        }
    }

    /**
     * Passes the hidden state to the analytics helper after the normal handling.
     */
    @SensorsDataInstrumented
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        SensorsDataAutoTrackHelper.trackOnHiddenChanged(LiveChatFragment.this,hidden);
    }

    /**
     * Reports view creation to the analytics helper after the base class has run.
     */
    @SensorsDataInstrumented
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SensorsDataAutoTrackHelper.onFragmentViewCreated(LiveChatFragment.this,view,savedInstanceState);
    }

    /**
     * Passes the visibility hint to the analytics helper after the base class records it.
     */
    @SensorsDataInstrumented
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        SensorsDataAutoTrackHelper.trackFragmentSetUserVisibleHint(LiveChatFragment.this,isVisibleToUser);
    }
}
