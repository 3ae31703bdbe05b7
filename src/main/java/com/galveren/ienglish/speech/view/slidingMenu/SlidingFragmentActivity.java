package com.galveren.ienglish.speech.view.slidingMenu;

import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * A FragmentActivity whose content lies over a SlidingMenu: getSlidingMenu() gives the menu,
 * setBehindContentView(layout) sets what lies behind, toggle() opens or closes it,
 * setSlidingActionBarEnabled(enabled) says whether the action bar slides too (these screens have
 * none). Back closes an open menu first.
 */
public class SlidingFragmentActivity extends FragmentActivity {

    private SlidingMenu slidingMenu;
    private boolean slidingActionBarEnabled = true;

    public SlidingMenu getSlidingMenu() {
        if (slidingMenu == null) {
            slidingMenu = new SlidingMenu(this);
        }
        return slidingMenu;
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        getSlidingMenu().setContent(view);
        super.setContentView(getSlidingMenu());
    }

    /** Sets the menu behind the content. */
    public void setBehindContentView(int layoutResID) {
        getSlidingMenu().setMenu(getLayoutInflater().inflate(layoutResID, null));
    }

    /** Opens the menu, or closes it when open. */
    public void toggle() {
        getSlidingMenu().toggle();
    }

    public void setSlidingActionBarEnabled(boolean enabled) {
        slidingActionBarEnabled = enabled;
    }

    @Override
    public void onBackPressed() {
        if (getSlidingMenu().isMenuShowing()) {
            getSlidingMenu().showContent();
        } else {
            super.onBackPressed();
        }
    }
}
