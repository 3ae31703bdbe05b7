/*
 * Base RecyclerView adapter that keeps a Context and binds each row by passing getItem(position)
 * to the holder's bind method. Subclasses supply the items and create the holders, which must be
 * BaseViewHolder instances.
 */
package com.zaltero.uiextensions.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.zaltero.uiextensions.browser.adapter.viewholder.BaseViewHolder;
import com.zaltero.uiextensions.modules.panel.bean.BaseBean;

public abstract class ContextAdapter extends RecyclerView.Adapter {
    private Context context;

    public ContextAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BaseViewHolder) holder, position);
    }

    public void bindItem(BaseViewHolder holder, int position) {
        // Also skips a null holder, since instanceof is false for null.
        if (holder instanceof BaseViewHolder) {
             holder.bind(getItem(position));
        }
    }

    public abstract BaseBean getItem(int position);
}
