package com.easemob.easeui.widget.chatrow;

import android.content.Context;
import android.widget.BaseAdapter;

import com.hyphenate.chat.Message;

/**
 * The row of a hidden message: it keeps its place in the list and shows nothing.
 */
public class EaseChatRowBlank extends EaseChatRow {

    public EaseChatRowBlank(Context context, Message message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onInflatView() {
    }

    @Override
    protected void onFindViewById() {
    }

    @Override
    protected void onUpdateView() {
    }

    @Override
    protected void onSetUpView() {
    }

    @Override
    protected void onBubbleClick() {
    }
}
