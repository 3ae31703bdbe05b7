package com.valletix.jalrorix.web;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.jalrorix.util.Logger2;
import com.jalrorix.util.PrefUtils;
import com.valletix.jalrorix.model.BridgeMessage;

/**
 * A web page with a video whose watching posture may be followed (the page's "readsense" flag and
 * the settings' detection switch): whether the mascot's tips and the face guide show, whether the
 * camera may be used, and the detection paused and resumed with the video. The posture events
 * themselves (YmEvent) come from the detector that runs while detecting is on.
 */
public abstract class AbsFaceActivity extends AbsWebViewActivity {
    private static final String TAG = "AbsFaceActivity";

    /** Tips and the face guide show for this video. */
    protected boolean animationEnabled;
    protected boolean showFaceGuideEnabled;
    /** The camera was asked for on this screen. */
    protected boolean permissionRequested;
    /** The detection runs (the video plays and the camera may be used). */
    protected boolean detecting;

    public abstract String getPageName();

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onInit();
    }

    protected void onInit() {
        Logger2.debug(TAG, "page " + getPageName());
    }

    public AbsWebViewFragment getWebFragment() {
        return getWebViewFragment();
    }

    /** The page tells whether its video follows the posture; the settings' switch must be on too. */
    protected void setReadsense(boolean readsense) {
        animationEnabled = readsense && PrefUtils.getBoolean(this, "is_detect", true);
        showFaceGuideEnabled = animationEnabled && PrefUtils.getBoolean(this, "show_face_guide", true);
    }

    protected boolean isPermissionGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    protected void pausePlayer() {
        detecting = false;
    }

    protected void resumePlayer() {
        detecting = animationEnabled && isPermissionGranted();
    }

    // The video screen's page opens no games, keeps no login of its own and sends no custom events.

    @Override
    public void openLevelCard(String title, String vocab_id, String jsedu_url) {
    }

    @Override
    public void openPkRoom(String title, String vocab_id, String jsedu_url) {
    }

    @Override
    public void openGame(String title, String url, String check_url) {
    }

    @Override
    public String getExtraInfo() {
        return null;
    }

    @Override
    public String getImPassword(String imPassword) {
        return null;
    }

    @Override
    public void onLoginStatusChanged(BridgeMessage event) {
    }

    @Override
    public void onFragmentEvent(AbsWebViewFragment fragment, BridgeMessage event) {
    }

    @Override
    public void onCustomEvent(BridgeMessage event) {
    }

    @Override
    public void onPageReady() {
    }

    @Override
    public void onJsMessage(String s) {
    }

    @Override
    public String getExtraParams() {
        return "";
    }

    @Override
    public void onPageExit() {
    }
}
