/*
 * Shows a chat row for an order-style picture-and-text message. onInflatView picks a layout by
 * message direction, but only when KefuHelper reports a picture-text message. onFindViewById binds
 * the views and sets a click handler. onSetUpView reads the "msgtype" JSON attribute and fills the
 * description, price, title and image. The url field links setup to the click handler.
 */
package com.easemob.easeui.widget.chatrow;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.easemob.easeui.KefuHelper;
import com.easemob.easeui.R;
import com.easemob.easeui.domain.OrderMessageEntity;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.Message;
import com.hyphenate.exceptions.HyphenateException;
import com.jalrorix.tools.NoticeHelper;

import org.json.JSONObject;

public class ChatRowPictureText extends EaseChatRow {

    TextView mTextViewDes;
    TextView mTextViewTitle;
    ImageView mImageView;
    TextView mTextViewprice;
    TextView mChatTextView;

    private OrderMessageEntity entity;
    /**
     * Set from entity.item_url in onSetUpView and read by the order_layout click handler; it stays
     * null when the message has no order, so taps do nothing.
     */
    private String url;

    public ChatRowPictureText(Context context, Message message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onInflatView() {
        // Nothing is inflated when the message is not a picture-text message; received messages
        // use ease_row_received_message and sent ones use em_row_sent_picture_new.
        if (KefuHelper.getInstance().isPictureTxtMessage(message)) {
            inflater.inflate(message.direct() == Message.Direct.RECEIVE ? R.layout.ease_row_received_message
                           : R.layout.em_row_sent_picture_new, this);
        }
    }

    @Override
    protected void onFindViewById() {
        mTextViewDes = (TextView) findViewById(R.id.desc);
        mTextViewTitle = (TextView) findViewById(R.id.main_title);
        mTextViewprice = (TextView) findViewById(R.id.order_price);
        mImageView = (ImageView) findViewById(R.id.order_picture);
        mChatTextView = (TextView) findViewById(R.id.tv_chatcontent);
        // The listener reads url when tapped rather than when attached, so it sees whatever the
        // latest onSetUpView stored; a null or empty url is ignored.
        findViewById(R.id.order_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(url)) {
                    NoticeHelper.openUrl(url);
                }
            }
        });
    }


    @Override
    protected void onUpdateView() {

    }

    @Override
    protected void onBubbleClick() {
    }

    @Override
    protected void onSetUpView() {
        EMTextMessageBody txtBody = (EMTextMessageBody) message.getBody();


        // order stays null when the attribute lookup throws, which skips all binding below.
        JSONObject order = null;
        try {
            order = message.getJSONObjectAttribute("msgtype");
        } catch (HyphenateException e) {
            // no "msgtype" attribute: not an order message
        }
        // Without an "order" key the views keep whatever text and image they already held.
        if (order != null && order.has("order")) {
            entity = OrderMessageEntity.getEntityFromJSONObject(order);
            // Example: title "Shoes" and desc "Size 42" give "Shoes\nSize 42"; an empty title with
            // the same desc gives "\nSize 42".
            String desc = entity != null ? entity.getOrder_title() : null;
            if (TextUtils.isEmpty(desc)) {
                desc = "";
            }
            if (!TextUtils.isEmpty(entity.getDesc())) {
                desc += "\n" + entity.getDesc() + "";
            }
            mTextViewDes.setText(desc);
            // The price view is only ever made visible here, never hidden.
            if (!TextUtils.isEmpty(entity.getPrice())) {
                mTextViewprice.setVisibility(View.VISIBLE);
                mTextViewprice.setText(entity.getPrice());
            }
            url = entity.item_url;
            mTextViewTitle.setText(entity.getTitle());
            // The image loads without disk caching, and the default avatar shows while loading and
            // on failure.
            Glide.with(context)
               .load(entity.getImgUrl())
               .diskCacheStrategy(DiskCacheStrategy.NONE)
               .placeholder(R.drawable.ease_ic_default_avatar)
               .error(R.drawable.ease_ic_default_avatar)
               .into(mImageView);
        }
    }

}
