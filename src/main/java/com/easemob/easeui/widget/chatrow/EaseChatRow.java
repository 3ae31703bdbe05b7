/*
 * Base of every chat list row. The constructor runs onInflatView, looks up the shared optional
 * views and then runs onFindViewById. Subclass field initializers run only after this constructor,
 * so those two hooks can rely only on the base's fields. setUpView rebinds the row to a message in
 * this order: nick, bubble listeners, the subclass's onSetUpView, then the send status. For a sent
 * message still in progress it also registers a status callback, and the row refreshes on the UI
 * thread only if it still shows that message.
 */
package com.easemob.easeui.widget.chatrow;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.easeui.R;
import com.easemob.easeui.widget.EaseChatMessageList;
import com.hyphenate.chat.Message;
import com.hyphenate.helpdesk.callback.Callback;

/**
 * One message's row in the chat list. A subclass inflates its layout for the message it is built
 * for and fills it; the base wires the bubble's clicks, the sender's nick and the send status
 * (R.id.bubble, R.id.tv_userid, R.id.progress_bar and R.id.msg_status, where the layout has them).
 */
public abstract class EaseChatRow extends LinearLayout {
    protected final Context context;
    protected final LayoutInflater inflater;
    protected final BaseAdapter adapter;
    /**
     * The message currently shown. setUpView replaces it, so one row can show different messages
     * over time.
     */
    protected Message message;
    protected int position;
    /**
     * Null until setUpView, and it may stay null. With no listener, clicks fall to onBubbleClick
     * and long presses are consumed without doing anything.
     */
    protected EaseChatMessageList.MessageListItemClickListener itemClickListener;

    /**
     * These four are looked up once in the constructor. Each is null when the subclass's layout
     * lacks that id, and every use checks for that.
     */
    private final View bubbleLayout;
    private final TextView usernickView;
    private final View progressBar;
    private final View statusView;

    public EaseChatRow(Context context, Message message, int position, BaseAdapter adapter) {
        super(context);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.message = message;
        this.position = position;
        this.adapter = adapter;
        // Must run before the lookups below, which only find the views it added.
        onInflatView();
        bubbleLayout = findViewById(R.id.bubble);
        usernickView = (TextView) findViewById(R.id.tv_userid);
        progressBar = findViewById(R.id.progress_bar);
        statusView = findViewById(R.id.msg_status);
        onFindViewById();
    }

    public void setUpView(Message message, int position, EaseChatMessageList.MessageListItemClickListener itemClickListener, boolean showUserNick) {
        this.message = message;
        this.position = position;
        this.itemClickListener = itemClickListener;
        if (usernickView != null) {
            // The nick is visible only for received messages when showUserNick is true. Its text
            // is set either way.
            boolean show = showUserNick && message.direct() == Message.Direct.RECEIVE;
            usernickView.setVisibility(show ? VISIBLE : GONE);
            usernickView.setText(message.getFrom());
        }
        if (bubbleLayout != null) {
            // Listeners are set again on each bind and read EaseChatRow.this.message at click
            // time, so they act on the most recently bound message.
            bubbleLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list's listener gets the first chance. onBubbleClick runs when there is
                    // no listener or when it returns false.
                    if (itemClickListener == null || !itemClickListener.onBubbleClick(EaseChatRow.this.message)) {
                        onBubbleClick();
                    }
                }
            });
            bubbleLayout.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onBubbleLongClick(EaseChatRow.this.message);
                    }
                    // Returning true consumes the long press even without a listener, so no click
                    // follows it.
                    return true;
                }
            });
        }
        onSetUpView();
        // Only sent messages still in progress are watched, since no other status will change
        // while the row shows them.
        if (message.direct() == Message.Direct.SEND && message.status() == Message.Status.INPROGRESS) {
            watchSendStatus();
        }
        // Runs after onSetUpView. With a null progress bar or status view, that part is skipped.
        updateStatus();
    }

    private void watchSendStatus() {
        // Keeps the message being watched so the callback can later tell whether the row has been
        // rebound to another message.
        final Message watched = message;
        watched.setMessageStatusCallback(new Callback() {
            @Override
            public void onSuccess() {
                onStatusChanged(watched);
            }

            @Override
            public void onError(int code, String error) {
                onStatusChanged(watched);
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
    }

    /**
     * The update is posted with runOnUiThread, which needs the row's context to be an Activity.
     */
    private void onStatusChanged(final Message watched) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This is a reference comparison. If the row now shows a different message, the
                // stale status is not applied to it.
                if (watched == message) {
                    updateStatus();
                    onUpdateView();
                }
            }
        });
    }

    /**
     * The progress bar shows only while INPROGRESS and the failure mark only on FAIL. Any other
     * status hides both.
     */
    private void updateStatus() {
        if (progressBar != null) {
            progressBar.setVisibility(message.status() == Message.Status.INPROGRESS ? VISIBLE : GONE);
        }
        if (statusView != null) {
            statusView.setVisibility(message.status() == Message.Status.FAIL ? VISIBLE : GONE);
        }
    }

    /** Inflates the row's layout into this view. */
    protected abstract void onInflatView();

    /**
     * Called from the constructor after the base's lookups, to find the subclass's own views.
     */
    protected abstract void onFindViewById();

    /** The send status changed. */
    protected abstract void onUpdateView();

    /** Fills the views from the message. */
    protected abstract void onSetUpView();

    /** A click on the bubble that the list's listener left to the row. */
    protected abstract void onBubbleClick();
}
