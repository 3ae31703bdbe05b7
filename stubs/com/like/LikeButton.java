/*
 * Replacement for LikeButton (com.like, not served): an icon button that shows its "liked" or its
 * "unliked" drawable; a click toggles the state.
 */
package com.like;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class LikeButton extends FrameLayout implements View.OnClickListener {
    private final ImageView icon;
    private int likeDrawableRes;
    private int unlikeDrawableRes;
    private boolean isChecked;

    public LikeButton(Context context) {
        this(context, null);
    }

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        icon = new ImageView(context);
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setOnClickListener(this);
    }

    public void setLikeDrawableRes(int resId) {
        likeDrawableRes = resId;
        showState();
    }

    public void setUnlikeDrawableRes(int resId) {
        unlikeDrawableRes = resId;
        showState();
    }

    public void setLiked(Boolean status) {
        isChecked = status != null && status;
        showState();
    }

    public boolean isLiked() {
        return isChecked;
    }

    /**
     * A click only swaps the drawable here, unlike the real LikeButton, which plays its burst
     * animation and tells its OnLikeListener.
     */
    @Override
    public void onClick(View v) {
        if (isEnabled()) {
            setLiked(!isChecked);
        }
    }

    private void showState() {
        int res = isChecked ? likeDrawableRes : unlikeDrawableRes;
        if (res != 0) {
            icon.setImageResource(res);
        } else {
            icon.setImageDrawable(null);
        }
    }
}
