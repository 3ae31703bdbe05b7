package com.galveren.ienglish.speech.view.slidingMenu;

import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * A FragmentActivity whose content lies over a SlidingMenu: a() gives the menu, a(layout) sets
 * what lies behind, b() opens or closes it, d(enabled) says whether the action bar slides too
 * (these screens have none). Back closes an open menu first.
 */
public class SlidingFragmentActivity extends FragmentActivity {

    private SlidingMenu slidingMenu;
    private boolean slidingActionBarEnabled = true;

    public SlidingMenu a() {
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
        a().setContent(view);
        super.setContentView(a());
    }

    /** Sets the menu behind the content. */
    public void a(int layoutResID) {
        a().setMenu(getLayoutInflater().inflate(layoutResID, null));
    }

    /** Opens the menu, or closes it when open. */
    public void b() {
        a().toggle();
    }

    public void d(boolean enabled) {
        slidingActionBarEnabled = enabled;
    }

    @Override
    public void onBackPressed() {
        if (a().isMenuShowing()) {
            a().showContent();
        } else {
            super.onBackPressed();
        }
    }
}
