package com.galveren.ienglish.speech.activity;

import android.app.Activity;
import android.widget.Toast;

import com.galveren.flippedjxb.utils.FlippedjxbUtils;

/**
 * Base of the role-play screens.
 */
public class RoleBaseActivity extends Activity {

    /** A short notice at the bottom of the screen. */
    public void showMessage(String message) {
        FlippedjxbUtils.showToast(this, message, Toast.LENGTH_SHORT);
    }
}
