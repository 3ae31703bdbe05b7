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

import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.tools.PermissionUtils;
import com.jalrorix.util.Logger2;
import com.jalrorix.util.PrefUtils;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valletix.jalrorix.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app's screens over the common library: the theme color, location, WeChat sign-in and pay
 * (through the WeChat SDK; their outcome arrives as a {@link WeixinResult}), the video player,
 * settings and a restart.
 */
public abstract class AbsActivity extends AbsFunctionActivity {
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

    protected int themeColor;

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
        // By name: the player screen comes into the build with the common library's player.
        Intent intent = new Intent().setClassName(this, "com.jalrorix.commonlib.activity.VideoPlayerActivity");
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
