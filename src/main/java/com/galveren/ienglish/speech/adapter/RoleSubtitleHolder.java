/*
 * Looks up the five views of a role-play caption row once, when the holder is built. An adapter
 * can keep the holder with a recycled row and reach the avatar, speaker, line text, score box and
 * score text through getters without searching the view again.
 */
package com.galveren.ienglish.speech.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galveren.ienglish.speech.R;

/**
 * The views of one caption line in the role-play list.
 */
class RoleSubtitleHolder {

    private final ImageView avatarView;
    private final TextView speakerView;
    private final TextView contentView;
    private final View scoreLayout;
    private final TextView scoreView;

    RoleSubtitleHolder(View view) {
        avatarView = (ImageView) view.findViewById(R.id.role_subtitle_avatar);
        speakerView = (TextView) view.findViewById(R.id.role_subtitle_speaker);
        contentView = (TextView) view.findViewById(R.id.role_subtitle_content);
        // The box around the score is separate from the score text, so it can be shown or hidden
        // as a whole.
        scoreLayout = view.findViewById(R.id.role_subtitle_score_ll);
        scoreView = (TextView) view.findViewById(R.id.role_subtitle_score);
    }

    ImageView getAvatarView() {
        return avatarView;
    }

    TextView getSpeakerView() {
        return speakerView;
    }

    TextView getContentView() {
        return contentView;
    }

    View getScoreLayout() {
        return scoreLayout;
    }

    TextView getScoreView() {
        return scoreView;
    }
}
