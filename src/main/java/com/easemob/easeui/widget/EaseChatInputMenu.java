/*
 * Inflates its own layout into a vertical bar and forwards user actions to the one
 * ChatInputMenuListener the fragment sets. The mode button flips which of the text field and the
 * press-to-speak button is shown. The more button toggles the panel into which
 * registerExtendMenuItem adds one view per item. Press-to-speak touches pass straight to the
 * listener, and the send button empties the field before handing its text on.
 */
package com.easemob.easeui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.easeui.R;

/**
 * The chat's input: a text field with its send button, a press-to-speak button in voice mode,
 * and the "more" panel of extend menu items that the fragment registers.
 */
public class EaseChatInputMenu extends LinearLayout {

    public interface ChatInputMenuListener {
        void onSendMessage(String content);

        /** The press-to-speak button's touches. */
        boolean onPressToSpeakBtnTouch(View v, MotionEvent event);
    }

    public interface EaseChatExtendMenuItemClickListener {
        void onClick(int itemId, View view);
    }

    private final EditText editText;
    private final View pressToSpeakButton;
    private final ViewGroup extendMenu;
    /**
     * Null until setChatInputMenuListener is called; until then sends are dropped and
     * press-to-speak touches return false.
     */
    private ChatInputMenuListener listener;

    public EaseChatInputMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.ease_chat_input_menu, this);
        editText = (EditText) findViewById(R.id.et_sendmessage);
        pressToSpeakButton = findViewById(R.id.btn_press_to_speak);
        extendMenu = (ViewGroup) findViewById(R.id.extend_menu);
        findViewById(R.id.btn_send).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = editText.getText().toString();
                // an empty message is not sent
                if (!TextUtils.isEmpty(content) && listener != null) {
                    // content already holds the text, so the field can be emptied before the
                    // callback runs.
                    editText.setText("");
                    listener.onSendMessage(content);
                }
            }
        });
        final Button modeButton = (Button) findViewById(R.id.btn_set_mode_voice);
        modeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode comes from the press-to-speak button's visibility, not a flag. If that
                // button is hidden, this press switches to voice, hides the field and relabels the
                // mode button with the keyboard text.
                boolean voice = pressToSpeakButton.getVisibility() != VISIBLE;
                pressToSpeakButton.setVisibility(voice ? VISIBLE : GONE);
                editText.setVisibility(voice ? GONE : VISIBLE);
                modeButton.setText(voice ? R.string.ease_keyboard : R.string.ease_voice);
            }
        });
        pressToSpeakButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // With no listener this returns false, so the button is left out of the rest of
                // the gesture.
                return listener != null && listener.onPressToSpeakBtnTouch(v, event);
            }
        });
        findViewById(R.id.btn_more).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                extendMenu.setVisibility(extendMenu.getVisibility() == VISIBLE ? GONE : VISIBLE);
            }
        });
    }

    public void setChatInputMenuListener(ChatInputMenuListener listener) {
        this.listener = listener;
    }

    /** Adds an item to the "more" panel. */
    public void registerExtendMenuItem(int nameRes, int drawableRes, final int itemId, final EaseChatExtendMenuItemClickListener listener) {
        // attachToRoot is false, so the item is configured before addView appends it. Items appear
        // in the order registered, and registering an id twice adds two items.
        TextView item = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.ease_chat_menu_item, extendMenu, false);
        item.setText(nameRes);
        item.setCompoundDrawablesWithIntrinsicBounds(0, drawableRes, 0, 0);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(itemId, v);
                }
            }
        });
        extendMenu.addView(item);
    }
}
