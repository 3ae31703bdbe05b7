package com.jalrorix.commonlib.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.jalrorix.commonlib.R;

/**
 * A screen with a title bar: a layout holding a Toolbar with the id "toolbar" gets it as its
 * action bar, with a back arrow, the screen's title and an optional image menu button. The bars
 * take the colors {@link #setThemeColor} sets.
 */
public abstract class BaseActivity extends AbsFoundationActivity {

    private static final int MENU_IMAGE = 0x3e1;

    private Toolbar toolbar;
    private int menuIcon;
    private View.OnClickListener menuListener;

    /** The title bar's and the status bar's colors, set in {@link #setThemeColor}. */
    protected int toolbarColor;
    protected int statusbarColor;
    /** The color of the title bar's title and back arrow. */
    protected int toolbarContentColor;
    /** Dark status bar icons, for a light status bar. */
    protected boolean darkStatusIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setThemeColor();
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(statusbarColor);
        }
        setDarkStatusIcon(darkStatusIcon);
    }

    /** Sets the bars' colors, the theme's by default; a screen overrides it for its own. */
    protected void setThemeColor() {
        toolbarColor = ContextCompat.getColor(this, R.color.colorPrimary);
        statusbarColor = ContextCompat.getColor(this, R.color.colorPrimaryDark);
        toolbarContentColor = Color.WHITE;
        darkStatusIcon = false;
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        View view = findViewById(R.id.toolbar);
        if (view instanceof Toolbar && view != toolbar) {
            toolbar = (Toolbar) view;
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(R.drawable.ic_action_arrow_back);
            }
            toolbar.setBackgroundColor(toolbarColor);
            toolbar.setTitleTextColor(toolbarContentColor);
            Drawable arrow = toolbar.getNavigationIcon();
            if (arrow != null) {
                arrow.mutate().setColorFilter(toolbarContentColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /** Plays a video address full screen in the player screen, titled with the name. */
    public void onVideoPlay(String url, String name) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        intent.putExtra("video_uri", uri);
        // An HLS playlist is told by its extension.
        intent.putExtra("is_hls", uri.getPath() != null && uri.getPath().endsWith(".m3u8"));
        intent.putExtra("title", name);
        intent.putExtra("auto_play", true);
        startActivity(intent);
    }

    /** Shows an image button at the end of the title bar. */
    public void setImgMenu(int iconRes, View.OnClickListener listener) {
        menuIcon = iconRes;
        menuListener = listener;
        invalidateOptionsMenu();
    }

    /** Colors the status bar with the app's color, or leaves it black (for full-screen content). */
    public void setTintManagerStatus(boolean tinted) {
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(tinted ? ContextCompat.getColor(this, R.color.colorPrimaryDark) : Color.BLACK);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menuListener != null) {
            menu.add(Menu.NONE, MENU_IMAGE, Menu.NONE, "菜单")
                    .setIcon(menuIcon)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == MENU_IMAGE && menuListener != null) {
            menuListener.onClick(toolbar);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
