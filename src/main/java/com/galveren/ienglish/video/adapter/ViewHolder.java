package com.galveren.ienglish.video.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galveren.ienglish.video.R;

/**
 * The views of one subtitle row (ienglish_item_subtitle): the role's avatar, the subtitle and the
 * caption line.
 */
public class ViewHolder {

    private ImageView avatarView;
    private TextView subtitleView;
    private TextView lineView;

    public ViewHolder(View view) {
        avatarView = (ImageView) view.findViewById(R.id.ivAvatar);
        subtitleView = (TextView) view.findViewById(R.id.tvSubtitle);
        lineView = (TextView) view.findViewById(R.id.tvLine);
    }

    public ImageView getAvatarView() {
        return avatarView;
    }

    public TextView getSubtitleView() {
        return subtitleView;
    }

    public TextView getLineView() {
        return lineView;
    }
}
