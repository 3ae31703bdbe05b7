package com.easemob.easeui.ui;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.easemob.easeui.R;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;

/**
 * The base of the service chat's screens: a text menu in the title bar (R.id.ease_menu, where the
 * layout has it), and the results of the screens it starts handed on to its fragments.
 */
public class EaseBaseActivity extends AbsFunctionActivity {

    /** The chat's title bar is light: dark title, back arrow and status icons. */
    @Override
    protected void setThemeColor() {
        toolbarColor = ContextCompat.getColor(this, R.color.ease_title_bar);
        statusbarColor = toolbarColor;
        toolbarContentColor = Color.BLACK;
        darkStatusIcon = true;
    }

    /**
     * Shows a text menu in the title bar.
     *
     * @param hidden whether the menu starts hidden
     */
    public void setMenu(String text, boolean hidden, View.OnClickListener listener) {
        TextView menuView = (TextView) findViewById(R.id.ease_menu);
        if (menuView != null) {
            menuView.setText(text);
            menuView.setVisibility(hidden ? View.GONE : View.VISIBLE);
            menuView.setOnClickListener(listener);
        }
    }

    /** Asks the service for a person; the chat screen sends the request. */
    public void sendTransferToKefuMessage() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // a fragment's own requests carry its index in the upper bits and reach it already
        if ((requestCode >> 16) == 0) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
