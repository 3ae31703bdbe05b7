/*
 * Shows a full-screen launch ad image, loaded from a cache file, for a countdown and then closes
 * itself. The intent supplies the image path, a target URL, an optional monitor URL that is
 * requested once on creation, and the countdown in seconds (3 by default). A SkipTimer updates the
 * skip label and finishes the activity when time runs out. The skip button and a tap on the image
 * both go through skipAd, which cancels the timer, records an analytics event and finishes. Back
 * presses are ignored, so the ad is left only by waiting, skipping or tapping.
 */
package com.valletix.jalrorix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.valletix.jalrorix.R;
import com.valletix.jalrorix.view.AdImageView;
import com.jalrorix.tools.NoticeHelper;
import com.jalrorix.util.FileUtils;
import com.jalrorix.util.Logger2;
import com.jalrorix.util.http.HttpClientHolder;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.io.File;
import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class AdActivity extends AppCompatActivity {

    @BindView(R.id.ad_img)
    AdImageView adImg;

    @BindView(R.id.ad_skip_btn)
    TextView adSkip;

    /**
     * Held so that skipAd can stop the countdown's ticks and its own finish() call.
     */
    private SkipTimer skipTimer;

    private String targetUrl;

    private String imagePath;

    private String monitorUrl;

    /**
     * Seconds, not milliseconds; the value is multiplied by 1000 when the timer is built.
     */
    private int countdownTime;

    @OnClick(R.id.ad_skip_btn)
    public void skipAd() {
        // Cancelling first stops further label updates and keeps the timer from calling finish() a
        // second time.
        if (skipTimer != null)
            skipTimer.cancel();
        // JSONObject.put can throw; the error is only printed, so finish() still runs.
        try {
            JSONObject data = new JSONObject();
            data.put("BootPage_URL", targetUrl);
            data.put("count_down", countdownTime);
            SensorsDataAPI.sharedInstance().track("skipBootPage", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    /**
     * The empty body swallows the back key.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);
        Intent intent = getIntent();
        targetUrl = intent.getStringExtra("url");
        imagePath = intent.getStringExtra("img");
        monitorUrl = intent.getStringExtra("monitor_url");
        countdownTime = intent.getIntExtra("countdown_time", 3);
        // The binding must come after setContentView so the views exist, and before adImg is used
        // below.
        ButterKnife.bind(this);
        // The ad image comes from a local cache file resolved from imagePath, not from the
        // network.
        final File imageFile = FileUtils.getCacheFile(this, imagePath);
        Glide.with(this).load(imageFile).listener(new RequestListener<File, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, File file, Target<GlideDrawable> target, boolean isFirstResource) {
                // A file that Glide cannot load is deleted so a broken cached image is not kept;
                // returning false leaves Glide's usual error handling in place.
                imageFile.delete();
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, File file, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                return false;
            }
        }).into(adImg);
        // With countdownTime 3, the timer runs 3000 ms and ticks every 100 ms, so the label is
        // refreshed ten times a second.
        skipTimer = new SkipTimer(countdownTime * 1000, 100);
        skipTimer.start();
        adImg.setCallback(new AdImageView.TapListener() {
            @Override
            public void onTap(float x, float y) {
                // Taps do nothing when there is no target URL.
                if (!TextUtils.isEmpty(targetUrl)) {
                    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                    int screenWidth = wm.getDefaultDisplay().getWidth();
                    int screenHeight = wm.getDefaultDisplay().getHeight();
                    String url;
                    // Screen size and tap position are appended as query parameters, joined with &
                    // when the URL already has a query and with ? otherwise, so "page?id=1"
                    // becomes "page?id=1&sw=1080&sh=1920&cx=12.5&cy=40.0".
                    if (targetUrl.contains("?")) {
                        url = targetUrl + "&sw=" + screenWidth + "&sh=" + screenHeight + "&cx=" + x + "&cy=" + y;
                        NoticeHelper.openUrl(url);
                    } else {
                        url = targetUrl + "?sw=" + screenWidth + "&sh=" + screenHeight + "&cx=" + x + "&cy=" + y;
                        NoticeHelper.openUrl(url);
                    }
                    try {
                        JSONObject data = new JSONObject();
                        data.put("BootPage_URL", url);
                        SensorsDataAPI.sharedInstance().track("BootPage", data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Leaving through skipAd also records a skipBootPage event with the plain
                    // target URL and the countdown, after the BootPage event above.
                    skipAd();
                }
            }
        });
        if (!TextUtils.isEmpty(monitorUrl)) {
            // FORCE_NETWORK bypasses any cached response, so each launch reaches the monitor URL;
            // the call is asynchronous and its outcome is only logged.
            Request monitorRequest = new Request.Builder().cacheControl(CacheControl.FORCE_NETWORK).url(monitorUrl).build();
            HttpClientHolder.getClient().newCall(monitorRequest).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        Logger2.debug("response success");
                    } else {
                        Logger2.debug("response fail:" + response.code());
                    }
                    // Closing the body releases the connection; the response content itself is
                    // never read.
                    response.body().close();
                }
            });
        }
    }

    /**
     * Drives the skip label and closes the ad when time runs out.
     */
    private class SkipTimer extends CountDownTimer {

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public SkipTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds rounded up: 2950 ms left gives 2 + 1 = 3, and 50 ms left gives 0
            // + 1 = 1.
            adSkip.setText("跳过 " + (millisUntilFinished / 1000 + 1));
        }

        @Override
        public void onFinish() {
            finish();
        }
    }

}
