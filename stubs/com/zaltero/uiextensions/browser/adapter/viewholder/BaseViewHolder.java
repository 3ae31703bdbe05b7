/*
 * Stand-in for the PDF library's list row holder (com.zaltero.uiextensions.browser.adapter
 * .viewholder): a RecyclerView row that shows one bean.
 */
package com.zaltero.uiextensions.browser.adapter.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zaltero.uiextensions.modules.panel.bean.BaseBean;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(BaseBean data);
}
