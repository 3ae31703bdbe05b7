/*
 * Binds the vod screen's views into fields of a GenseeVodActivity and removes those bindings
 * again. The constructor runs each lookup against the source view, so it needs a fully inflated
 * layout. It fills the target's fields and attaches one click listener. unbind then nulls every
 * one of those fields, detaches the listener and clears the stored target. A second unbind call
 * throws, so the binder is meant to be used once per binding.
 */
package jalrorix.gensee.ui;

import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.gensee.view.GSVideoView;
import com.jalrorix.commonlib.view.HackyViewPager;

import jalrorix.gensee.R;
import jalrorix.gensee.view.PlayerView;

/**
 * Wires the views of the vod screen layout into the activity's fields and routes clicks on ivTitleBack
 * to its back method. Every lookup is required: a missing id or a view of another type throws
 * during construction, so layout ids and field types must change together.
 */
public class GenseeVodActivity_ViewBinding<T extends GenseeVodActivity> implements Unbinder {
    /**
     * The activity whose fields are filled; it is set to null by unbind, and unbind uses that null
     * to detect a repeated call.
     */
    protected T target;
    /**
     * Kept only so unbind can detach the click listener from the back view; no field on the
     * activity holds this view.
     */
    private View backView;

    /**
     * Must run on the UI thread after the layout holding every listed id is inflated into source,
     * because the first failed lookup aborts construction and leaves the fields that follow it
     * unset.
     */
    @UiThread
    public GenseeVodActivity_ViewBinding(final T target, View source) {
        this.target = target;

        // The quoted description is only used in the exception message when the id is missing or
        // the view has the wrong type.
        target.vodGSVideoView = Utils.findRequiredViewAsType(source, R.id.vod_gsvideoview, "field 'vodGSVideoView'", GSVideoView.class);
        target.vodTabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'vodTabLayout'", TabLayout.class);
        target.vodPager = Utils.findRequiredViewAsType(source, R.id.vodPager, "field 'vodPager'", HackyViewPager.class);
        target.tvTimeNow = Utils.findRequiredViewAsType(source, R.id.tvTimeNow, "field 'tvTimeNow'", TextView.class);
        target.seekBarPlayVideo = Utils.findRequiredViewAsType(source, R.id.seekBarPlayVideo, "field 'seekBarPlayVideo'", SeekBar.class);
        target.tvTimeAll = Utils.findRequiredViewAsType(source, R.id.tvTimeAll, "field 'tvTimeAll'", TextView.class);
        target.ibPlayPause = Utils.findRequiredViewAsType(source, R.id.ibPlayPause, "field 'ibPlayPause'", ImageButton.class);
        target.llVideoProgress = Utils.findRequiredViewAsType(source, R.id.ll_vod_progress, "field 'llVideoProgress'", LinearLayout.class);
        target.ivVodBack = Utils.findRequiredViewAsType(source, R.id.iv_vod_back, "field 'ivVodBack'", ImageView.class);
        target.flVideoButtons = Utils.findRequiredViewAsType(source, R.id.flVideoButtons, "field 'flVideoButtons'", FrameLayout.class);
        target.ivVodFullscreen = Utils.findRequiredViewAsType(source, R.id.iv_vod_fullscreen, "field 'ivVodFullscreen'", ImageView.class);
        // The container is looked up as the custom PlayerView, so the layout must declare that
        // class for this id or the cast check fails.
        target.rlVodContainer = Utils.findRequiredViewAsType(source, R.id.rl_vod_container, "field 'rlVodContainer'", PlayerView.class);
        target.llConnecting = Utils.findRequiredViewAsType(source, R.id.ll_connecting, "field 'llConnecting'", LinearLayout.class);
        target.tvConnectCache = Utils.findRequiredViewAsType(source, R.id.tv_connect_cache, "field 'tvConnectCache'", TextView.class);
        target.tvError = Utils.findRequiredViewAsType(source, R.id.tv_error, "field 'tvError'", TextView.class);
        target.ivLockScreen = Utils.findRequiredViewAsType(source, R.id.ivLockScreen, "field 'ivLockScreen'", ImageView.class);
        target.tvVodReplay = Utils.findRequiredViewAsType(source, R.id.tv_vod_replay, "field 'tvVodReplay'", TextView.class);
        target.flVodReplay = Utils.findRequiredViewAsType(source, R.id.fl_vod_replay, "field 'flVodReplay'", FrameLayout.class);
        target.tvContinuePlay = Utils.findRequiredViewAsType(source, R.id.tv_continue_play, "field 'tvContinuePlay'", TextView.class);
        target.flNoWiFiHint = Utils.findRequiredViewAsType(source, R.id.flNoWiFiHint, "field 'flNoWiFiHint'", FrameLayout.class);
        target.tvVideoInfo = Utils.findRequiredViewAsType(source, R.id.tvVideoInfo, "field 'tvVideoInfo'", TextView.class);
        // Looked up without a type because the view is only needed as a click source, not stored
        // on the activity.
        backView = Utils.findRequiredView(source, R.id.ivTitleBack, "method 'back'");
        // The ButterKnife debouncing listener drops further clicks that arrive before the current
        // one is processed, so a fast double tap calls back only once.
        backView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.back(v);
            }
        });
    }

    /**
     * Drops every view reference so the activity no longer points at views of a destroyed layout.
     */
    @Override
    public void unbind() {
        T target = this.target;
        // Reading the field into a local first lets this guard catch a second unbind, because the
        // field is cleared at the end.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.vodGSVideoView = null;
        target.vodTabLayout = null;
        target.vodPager = null;
        target.tvTimeNow = null;
        target.seekBarPlayVideo = null;
        target.tvTimeAll = null;
        target.ibPlayPause = null;
        target.llVideoProgress = null;
        target.ivVodBack = null;
        target.flVideoButtons = null;
        target.ivVodFullscreen = null;
        target.rlVodContainer = null;
        target.llConnecting = null;
        target.tvConnectCache = null;
        target.tvError = null;
        target.ivLockScreen = null;
        target.tvVodReplay = null;
        target.flVodReplay = null;
        target.tvContinuePlay = null;
        target.flNoWiFiHint = null;
        target.tvVideoInfo = null;

        // The listener is detached before the reference is dropped, so the view no longer holds
        // the anonymous listener and, through it, the activity.
        backView.setOnClickListener(null);
        backView = null;

        // Cleared last so that a later call hits the guard above.
        this.target = null;
    }
}
