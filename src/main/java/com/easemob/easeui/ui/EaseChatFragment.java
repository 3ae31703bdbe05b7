/*
 * onCreate reads the peer id, and onActivityCreated finds the views and calls setUpView, which
 * binds the list to the conversation and wires the input menu. Text comes from the send button and
 * voice from press-to-speak touches driving the recorder. Every outgoing message goes through
 * sendMessage. Between onResume and onPause, a chat-manager listener refreshes the list when the
 * peer's messages arrive.
 */
package com.easemob.easeui.ui;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.easemob.easeui.R;
import com.easemob.easeui.widget.EaseChatInputMenu;
import com.easemob.easeui.widget.EaseChatMessageList;
import com.easemob.easeui.widget.EaseVoiceRecorderView;
import com.easemob.easeui.widget.chatrow.EaseCustomChatRowProvider;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.ChatManager;
import com.hyphenate.chat.Conversation;
import com.hyphenate.chat.Message;

import java.util.List;

/**
 * The chat with one peer (argument "userId"): the conversation's messages, and the input that
 * sends text, voice and the items of the "more" panel. A helper set by the subclass adds the
 * message attributes, the custom rows and the handling of clicks.
 */
public class EaseChatFragment extends Fragment {

    /**
     * Every call site in this class checks for a null helper, so each hook is optional.
     */
    public interface EaseChatFragmentHelper {
        /**
         * Called on each outgoing message just before the chat manager sends it, so attributes set
         * here travel with it.
         */
        void onSetMessageAttributes(Message message);

        void onEnterToChatDetails();

        void onAvatarClick(String username);

        /** True if the click was handled. */
        boolean onMessageBubbleClick(Message message);

        void onMessageBubbleLongClick(Message message);

        /** True if the click was handled. */
        boolean onExtendMenuItemClick(int itemId, View view);

        /**
         * Read once in setUpView; the list keeps the provider it was given in init.
         */
        EaseCustomChatRowProvider onSetCustomChatRowProvider();
    }

    protected Bundle fragmentArgs;
    protected String toChatUsername;
    protected EaseBaseActivity easeBaseActivity;
    protected Conversation conversation;
    protected EaseChatMessageList messageList;
    protected EaseChatInputMenu inputMenu;
    protected EaseVoiceRecorderView voiceRecorderView;
    protected ClipboardManager clipboard;
    /** The message whose bubble was last long-pressed. */
    protected Message contextMenuMessage;
    protected EaseChatInputMenu.EaseChatExtendMenuItemClickListener extendMenuItemClickListener;
    /**
     * Set this before onActivityCreated runs setUpView, or the list gets no custom row provider;
     * the click hooks read the field at click time.
     */
    private EaseChatFragmentHelper chatFragmentHelper;

    /**
     * Posts to the UI thread because the list view may only be touched there. One refresh serves
     * the whole batch: refreshSelectLast reloads every message, so the loop returns at the first
     * one from the peer.
     */
    private final ChatManager.MessageListener messageListener = new ChatManager.MessageListener() {
        @Override
        public void onMessage(List<Message> messages) {
            for (Message message : messages) {
                if (toChatUsername.equals(message.getFrom())) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            messageList.refreshSelectLast();
                        }
                    });
                    return;
                }
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentArgs = getArguments();
        // The argument bundle must carry "userId"; every later step addresses the conversation by
        // this id.
        toChatUsername = fragmentArgs.getString("userId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ease_fragment_chat, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be an EaseBaseActivity; its toast reports recordings that
        // are too short.
        easeBaseActivity = (EaseBaseActivity) getActivity();
        clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        View view = getView();
        messageList = (EaseChatMessageList) view.findViewById(R.id.message_list);
        inputMenu = (EaseChatInputMenu) view.findViewById(R.id.input_menu);
        voiceRecorderView = (EaseVoiceRecorderView) view.findViewById(R.id.voice_recorder);
        extendMenuItemClickListener = new EaseChatInputMenu.EaseChatExtendMenuItemClickListener() {
            @Override
            public void onClick(int itemId, View view) {
                if (chatFragmentHelper != null) {
                    chatFragmentHelper.onExtendMenuItemClick(itemId, view);
                }
            }
        };
        setUpView();
    }

    public void setChatFragmentHelper(EaseChatFragmentHelper chatFragmentHelper) {
        this.chatFragmentHelper = chatFragmentHelper;
    }

    protected void setUpView() {
        conversation = ChatClient.getInstance().chatManager().getConversation(toChatUsername);
        messageList.init(toChatUsername, chatFragmentHelper != null ? chatFragmentHelper.onSetCustomChatRowProvider() : null);
        messageList.setItemClickListener(new EaseChatMessageList.MessageListItemClickListener() {
            @Override
            public boolean onBubbleClick(Message message) {
                return chatFragmentHelper != null && chatFragmentHelper.onMessageBubbleClick(message);
            }

            @Override
            public void onBubbleLongClick(Message message) {
                // Stored before the helper runs, so a context menu opened from the long-click hook
                // can read contextMenuMessage.
                contextMenuMessage = message;
                if (chatFragmentHelper != null) {
                    chatFragmentHelper.onMessageBubbleLongClick(message);
                }
            }
        });
        registerExtendMenuItem();
        inputMenu.setChatInputMenuListener(new EaseChatInputMenu.ChatInputMenuListener() {
            @Override
            public void onSendMessage(String content) {
                sendMessage(Message.createTxtSendMessage(content, toChatUsername));
            }

            @Override
            public boolean onPressToSpeakBtnTouch(View v, MotionEvent event) {
                // Press starts recording, release sends it, and a cancelled gesture discards it;
                // returning true on ACTION_DOWN keeps the button receiving the rest of the
                // gesture.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setPressed(true);
                        requestMicPermission();
                        return true;
                    case MotionEvent.ACTION_UP:
                        v.setPressed(false);
                        sendVoiceMessage();
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        v.setPressed(false);
                        voiceRecorderView.discardRecording();
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    /** Registers the items of the "more" panel; the subclass adds its own. */
    protected void registerExtendMenuItem() {
    }

    /** Asks for the microphone where needed and starts recording. */
    protected void requestMicPermission() {
        // The base records at once; an override that asks for permission must start the recorder
        // itself.
        voiceRecorderView.startRecording();
    }

    private void sendVoiceMessage() {
        // A positive length sends the file, 0 only toasts, and -1 (nothing was recording, for
        // example because start failed) does nothing. Released after 1800 ms gives 1 and is sent;
        // after 700 ms gives 0.
        int length = voiceRecorderView.stopRecording();
        if (length > 0) {
            sendMessage(Message.createVoiceSendMessage(voiceRecorderView.getVoiceFilePath(), length, toChatUsername));
        } else if (length == 0) {
            easeBaseActivity.toast(getString(R.string.ease_voice_too_short));
        }
    }

    protected void sendMessage(Message message) {
        if (chatFragmentHelper != null) {
            chatFragmentHelper.onSetMessageAttributes(message);
        }
        ChatClient.getInstance().chatManager().sendMessage(message);
        // Refreshing right after sending shows the outgoing message at the bottom.
        messageList.refreshSelectLast();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up messages that arrived while paused, when the listener was not registered.
        messageList.refresh();
        ChatClient.getInstance().chatManager().addMessageListener(messageListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        ChatClient.getInstance().chatManager().removeMessageListener(messageListener);
    }

    public void onBackPressed() {
        getActivity().finish();
    }
}
