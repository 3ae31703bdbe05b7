/*
 * Renders a received robot menu row. onSetUpView reads the message's "msgtype" attribute, puts the
 * choice's title in a text view and inflates one tappable text view per item into a linear layout.
 * Each tap hands that item's name and id to sendRobotMessage on the row's context, so the row must
 * be hosted by a ChatActivity.
 */
package com.easemob.easeui.widget.chatrow;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.easeui.R;
import com.easemob.easeui.ui.ChatActivity;
import com.hyphenate.chat.Message;
import com.hyphenate.exceptions.HyphenateException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The robot's menu: its title and one line per item ("msgtype": {"choice": {"title": ...,
 * "items": [{"name": ..., "id": ...}]}}). A tap on an item sends that choice to the robot.
 */
public class ChatRowRobotMenu extends EaseChatRow {
    private TextView titleView;
    private LinearLayout itemsLayout;

    public ChatRowRobotMenu(Context context, Message message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onInflatView() {
        inflater.inflate(R.layout.ease_row_received_menu, this);
    }

    @Override
    protected void onFindViewById() {
        titleView = (TextView) findViewById(R.id.tv_chattitle);
        itemsLayout = (LinearLayout) findViewById(R.id.ll_layout);
    }

    @Override
    protected void onUpdateView() {
    }

    @Override
    protected void onSetUpView() {
        // Clears earlier item views first, because setUpView can bind this row to another message
        // and the lines would otherwise pile up.
        itemsLayout.removeAllViews();
        JSONObject choice;
        try {
            choice = message.getJSONObjectAttribute("msgtype").optJSONObject("choice");
        } catch (HyphenateException e) {
            // On a read failure the row keeps its emptied item list, and the title text from any
            // earlier binding stays.
            return;
        }
        titleView.setText(choice.optString("title"));
        JSONArray items = choice.optJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Entries that aren't JSON objects are skipped. A missing name or id becomes an empty
            // string through optString.
            if (item == null) continue;
            final String name = item.optString("name");
            final String id = item.optString("id");
            // With attachToRoot false, itemsLayout only supplies the layout params, and the
            // addView call below attaches the view.
            TextView itemView = (TextView) inflater.inflate(R.layout.ease_menu_item, itemsLayout, false);
            itemView.setText(name);
            // The name and id are final locals, so each listener captures its own item's values.
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ChatActivity) context).sendRobotMessage(name, id);
                }
            });
            itemsLayout.addView(itemView);
        }
    }

    @Override
    protected void onBubbleClick() {
    }
}
