package com.valletix.jalrorix.common.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.easemob.easeui.domain.OrderMessageEntity;
import com.easemob.easeui.ui.ChatActivity;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.helpdesk.callback.Callback;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.commonlib.activity.VideoPlayerActivity;
import com.jalrorix.util.CommonUtils;
import com.jalrorix.tools.PermissionUtils;
import com.jalrorix.util.Logger2;
import com.jalrorix.util.PrefUtils;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valletix.jalrorix.R;

import jalrorix.booksdk.ExoUtil;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app's screens over the common library: the theme color, an audio player, location, WeChat
 * sign-in and pay (through the WeChat SDK; their outcome arrives as a {@link WeixinResult}), the
 * video player, the service chat, settings and a restart.
 */
public abstract class AbsActivity extends AbsFunctionActivity implements ExoUtil.PlayerCallback {
    private static final String TAG = "AbsActivity";
    static final int REQUEST_VIDEO = 0x7a1;

    /** The WeChat app id, a setting (system property) like the server's address. */
    public static final String WEIXIN_APP_ID_PROPERTY = "jalrorix.weixin_app_id";

    public interface LocationCallback {
        void onLocationReceived(String address, String province, String city, String latitude, String longitude);
    }

    public interface AuthCallback {
        /** The code to exchange for the user's token; null when sign-in did not happen. */
        void onAuthResult(String code);
    }

    public interface PayCallback {
        void onPayResult(String result, String msg);
    }

    public interface VideoResultCallback {
        void onVideoResult(String url, String seektime, String videoId, String json);
    }

    /**
     * What WeChat answered a sign-in or pay request with (its BaseResp, posted on the EventBus by
     * the WeChat answer screen).
     */
    public static class WeixinResult {
        public final BaseResp resp;

        public WeixinResult(BaseResp resp) {
            this.resp = resp;
        }
    }

    /** The service chat's IM account, a setting (system property). */
    public static final String KEFU_IM_PROPERTY = "jalrorix.kefu_im";

    protected int themeColor;
    /** What the service chat opens with: its phone, the order card, the robot's question, the orders page. */
    protected String phoneNum;
    protected OrderMessageEntity kefuMessage;
    protected OrderMessageEntity kefuOrder;
    protected String robotMessage;
    protected String orderUrl;

    private WebPlayer player;

    private AuthCallback authCallback;
    private PayCallback payCallback;
    private VideoResultCallback videoCallback;
    private String videoUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        themeColor = ContextCompat.getColor(this, R.color.theme_color);
        String color = PrefUtils.getString(this, "theme_color", "");
        if (!TextUtils.isEmpty(color)) {
            try {
                themeColor = Color.parseColor(color);
            } catch (IllegalArgumentException e) {
                Logger2.warn(TAG, "bad theme color " + color);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    protected WebPlayer getExoUtil() {
        if (player == null) {
            player = new WebPlayer(this, this);
        }
        return player;
    }

    /** Pauses the page's audio, or plays it on. */
    protected void playPause() {
        getExoUtil().playOrPause();
    }

    @Override
    public void playStateChange(boolean playWhenReady, int playbackState) {
    }

    @Override
    public void playUpdate(long position, long bufferedPosition, long duration) {
    }

    @Override
    public void playError(String msg) {
    }

    @Override
    public void focusChange(boolean focused) {
    }

    /** The audio player of the pages: also plays a part of a file, and loads without playing. */
    public static class WebPlayer extends ExoUtil {
        private final RangeCallback range;

        WebPlayer(Context context, PlayerCallback callback) {
            this(context, new RangeCallback(callback));
        }

        private WebPlayer(Context context, RangeCallback range) {
            super(context, range);
            this.range = range;
            range.player = this;
        }

        @Override
        public void play(Uri uri, long positionMs) {
            range.end = -1;
            super.play(uri, positionMs);
        }

        public void play(Uri uri, boolean autoPlay) {
            play(uri);
            setPlayWhenReady(autoPlay);
        }

        /** Plays from startMs and pauses at endMs. */
        public void playRange(Uri uri, long startMs, long endMs) {
            play(uri, startMs);
            range.end = endMs;
        }
    }

    private static class RangeCallback implements ExoUtil.PlayerCallback {
        private final ExoUtil.PlayerCallback target;
        private ExoUtil player;
        private long end = -1;

        RangeCallback(ExoUtil.PlayerCallback target) {
            this.target = target;
        }

        @Override
        public void playStateChange(boolean playWhenReady, int playbackState) {
            target.playStateChange(playWhenReady, playbackState);
        }

        @Override
        public void playUpdate(long position, long bufferedPosition, long duration) {
            if (end > 0 && position >= end) {
                end = -1;
                player.setPlayWhenReady(false);
            }
            target.playUpdate(position, bufferedPosition, duration);
        }

        @Override
        public void playError(String msg) {
            target.playError(msg);
        }

        @Override
        public void focusChange(boolean focused) {
            target.focusChange(focused);
        }
    }

    // ---- the service chat

    /** Opens the service chat for the scene, logging in to the chat service first. */
    public void loginKefu2(final String scene) {
        final ChatClient client = ChatClient.getInstance();
        if (client.isLoggedInBefore()) {
            openKefu(scene);
            return;
        }
        String user = "visitor_" + CommonUtils.getDeviceId(this);
        client.login(user, user, new Callback() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openKefu(scene);
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                Logger2.warn(TAG, "chat login: " + code + " " + error);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toast("客服连接失败，请稍后再试");
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
    }

    private void openKefu(String scene) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("userId", System.getProperty(KEFU_IM_PROPERTY, "kefu"));
        intent.putExtra("kefu_phonenum", phoneNum);
        intent.putExtra("kefu_robotmessage", robotMessage);
        intent.putExtra("kefu_order", kefuOrder != null ? kefuOrder : kefuMessage);
        intent.putExtra("kefu_group", scene);
        intent.putExtra("kefu_orderurl", orderUrl);
        startActivity(intent);
    }

    public void openSettings() {
        // By name: the settings screen stands on modules that come into the build after this one.
        startActivity(new Intent().setClassName(this, "com.valletix.jalrorix.ui.SettingsActivity"));
    }

    /** Starts the app again from its launcher screen. */
    public void restartApp() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
    }

    public void vibrator() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(200);
        }
    }

    /** Plays an audio address in whatever app plays it. */
    public void openPlayOnlineAudio(String url) {
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), "audio/*");
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                toast("没有可以播放音频的应用");
            }
        }
    }

    /**
     * Plays a video full screen (the mp4 address, else the hls one); the callback hears the address,
     * the time played and whether it played ("success" or "failed").
     */
    public void playVideo(String mp4, String hls, String title, boolean autoPlay, int seekTime, int duration, long size,
                          VideoResultCallback callback) {
        String url = TextUtils.isEmpty(mp4) ? hls : mp4;
        if (TextUtils.isEmpty(url)) {
            return;
        }
        videoCallback = callback;
        videoUrl = url;
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        intent.putExtra("video_uri", Uri.parse(url));
        intent.putExtra("is_hls", TextUtils.isEmpty(mp4));
        intent.putExtra("title", title);
        intent.putExtra("auto_play", autoPlay);
        intent.putExtra("seek_time", seekTime);
        intent.putExtra("duration", duration);
        intent.putExtra("size", size);
        startActivityForResult(intent, REQUEST_VIDEO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_VIDEO) {
            VideoResultCallback callback = videoCallback;
            videoCallback = null;
            if (callback != null && data != null) {
                callback.onVideoResult(videoUrl, data.getStringExtra("duration"), null, data.getStringExtra("result"));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // ---- location

    /** Asks for the location permission, then tells the last known place (nothing when none). */
    public void requestLocation(final LocationCallback callback) {
        PermissionUtils.requestPermissions(this, new PermissionUtils.PermissionCallback() {
            @Override
            public void onGranted() {
                Location location = lastLocation();
                if (location == null) {
                    Logger2.warn(TAG, "no location");
                    return;
                }
                String address = "";
                String province = "";
                String city = "";
                try {
                    List<Address> addresses = new Geocoder(AbsActivity.this, Locale.getDefault())
                            .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        Address place = addresses.get(0);
                        address = place.getAddressLine(0) == null ? "" : place.getAddressLine(0);
                        province = place.getAdminArea() == null ? "" : place.getAdminArea();
                        city = place.getLocality() == null ? "" : place.getLocality();
                    }
                } catch (Exception e) {
                    Logger2.warn(TAG, "geocoder: " + e);
                }
                callback.onLocationReceived(address, province, city, String.valueOf(location.getLatitude()),
                        String.valueOf(location.getLongitude()));
            }
        }, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @SuppressWarnings("MissingPermission")
    private Location lastLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    // ---- WeChat and pay

    private IWXAPI weixinApi() {
        String appId = System.getProperty(WEIXIN_APP_ID_PROPERTY, "");
        IWXAPI api = WXAPIFactory.createWXAPI(getApplicationContext(), appId, true);
        api.registerApp(appId);
        return api;
    }

    /** Asks WeChat to sign the user in; without WeChat the callback hears null at once. */
    public void authWeixin(Map<String, String> request, AuthCallback callback) {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = request != null && request.get("scope") != null ? request.get("scope") : "snsapi_userinfo";
        req.state = request != null ? request.get("state") : null;
        IWXAPI api = weixinApi();
        if (api.isWXAppInstalled() && api.sendReq(req)) {
            authCallback = callback;
        } else {
            toast("请先安装微信");
            callback.onAuthResult(null);
        }
    }

    /** Asks WeChat to pay the order; without WeChat the callback hears a failure at once. */
    public void payWeixin(Map<String, String> request, PayCallback callback) {
        PayReq req = new PayReq();
        req.appId = request.get("appid");
        req.partnerId = request.get("partnerid");
        req.prepayId = request.get("prepayid");
        req.packageValue = request.get("package");
        req.nonceStr = request.get("noncestr");
        req.timeStamp = request.get("timestamp");
        req.sign = request.get("sign");
        IWXAPI api = weixinApi();
        if (api.isWXAppInstalled() && api.sendReq(req)) {
            payCallback = callback;
        } else {
            callback.onPayResult("fail", "请先安装微信");
        }
    }

    /** Alipay is not in this app: the payment is refused. */
    public void payAlipay(Map<String, String> request, PayCallback callback) {
        callback.onPayResult("fail", "不支持支付宝支付");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWeixinResult(WeixinResult result) {
        BaseResp resp = result.resp;
        if (resp instanceof SendAuth.Resp && authCallback != null) {
            AuthCallback callback = authCallback;
            authCallback = null;
            callback.onAuthResult(resp.errCode == BaseResp.ErrCode.ERR_OK ? ((SendAuth.Resp) resp).code : null);
        } else if (payCallback != null && !(resp instanceof SendAuth.Resp)) {
            PayCallback callback = payCallback;
            payCallback = null;
            String outcome = resp.errCode == BaseResp.ErrCode.ERR_OK ? "success"
                    : resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "cancel" : "fail";
            callback.onPayResult(outcome, resp.errStr);
        }
    }
}
