/*
 * Presents a share screen for one page whose image URL, link, titles and description arrive as
 * intent extras in onCreate and stay in fields that every share path reads. A tap on one of six
 * buttons goes through onClick to a per-target method. WeChat and Weibo first load the image with
 * Glide and then send it or hand it off. QQ and QZone pass URLs straight to the Tencent SDK, and
 * the last button opens a separate share screen. Outcomes return as local broadcasts to
 * resultReceiver or, for QQ and QZone, through onActivityResult into qqListener; the receiver
 * registered in onCreate must be unregistered in onDestroy.
 */
package com.valletix.jalrorix.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.valletix.jalrorix.R;
import com.valletix.jalrorix.common.app.BaseActivity;
import com.valletix.jalrorix.utils.AppUtils;
import com.valletix.jalrorix.web.ShareCZQActivity;
import com.jalrorix.util.CommonUtils;
import com.jalrorix.util.FileNameUtils;
import com.jalrorix.util.ImageUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;

/**
 * Registered under this path so the router can open the screen by path rather than by class.
 */
@Route(path = "/jalrorix/dubShare")
public class DubShareActivity extends BaseActivity {

    private String shareImgUrl;
    private String shareWebpageUrl;
    /**
     * Filled once from the launching intent in onCreate and read later by the share methods; any
     * of them is null if the caller left that extra out.
     */
    private String shareTitle, shareTitleFriend, shareContent;

    /**
     * Set per tap in onClick before shareToWeixin runs. When true, sendBitmapToWx uses
     * shareTitleFriend and the timeline scene; otherwise it uses shareTitle and the chat session
     * scene.
     */
    private boolean shareToFriend;
    private IWXAPI wxApi2;
    private Tencent tencent;

    /**
     * Receives WeChat and Weibo share results over the local broadcast manager. Both actions are
     * handled the same way, with a toast only when the boolean extra "result" is true; a missing
     * extra counts as false.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("jalrorix.action.wx_msg_result")) {
                boolean result = intent.getBooleanExtra("result", false);
                if (result) {
                    toast("分享成功");
                }
            } else if (action.equals("jalrorix.action.wb_msg_result")) {
                boolean result = intent.getBooleanExtra("result", false);
                if (result) {
                    toast("分享成功");
                }
            }
        }
    };

    /**
     * Passed to every Tencent share call and to Tencent.onActivityResultData. Completion toasts
     * success, an error shows the SDK's message, and a cancel shows nothing.
     */
    private IUiListener qqListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            toast("分享成功");
        }

        @Override
        public void onError(UiError error) {
            toast(error.errorMessage);
        }

        @Override
        public void onCancel() {

        }
    };

    // Hook for a finished share; currently does nothing.
    private void onShared(boolean success, String type) {
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the result as cancelled up front, and no line in this class changes it afterwards.
        setResult(Activity.RESULT_CANCELED);
        setContentView(R.layout.activity_dub_share);
        // Binding must follow setContentView, because the generated binding looks up the share
        // buttons in the inflated layout and throws if one is missing.
        ButterKnife.bind(this);

        Intent intent = getIntent();
        shareImgUrl = intent.getStringExtra("share_imgUrl");
        shareWebpageUrl = intent.getStringExtra("share_webpageUrl");
        shareTitle = intent.getStringExtra("share_title");
        shareTitleFriend = intent.getStringExtra("share_titleFriend");
        shareContent = intent.getStringExtra("share_content");

        setTitle("口语训练营");

        // Both result actions are listened for until onDestroy; with the local manager, only
        // broadcasts sent inside this app's process arrive.
        IntentFilter filter = new IntentFilter();
        filter.addAction("jalrorix.action.wx_msg_result");
        filter.addAction("jalrorix.action.wb_msg_result");
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, filter);

        // The SDK handles are created once per screen and reused by every share tap.
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        wxApi2 = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");

        // The menu action only closes the screen, leaving the cancelled result set above.
        showMenu("完成", true, new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the manager would keep a reference
        // to this destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // QQ and QZone report back through this activity's result, so the result is forwarded to
        // the SDK, which then calls qqListener.
        Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
    }

    @OnClick({R.id.share_friend, R.id.share_weixin, R.id.share_qq, R.id.share_qzone, R.id.share_weibo, R.id.share_czq})
    @SensorsDataInstrumented
    public void onClick(View view) {
        // shareToFriend must be set before shareToWeixin, because the image load is asynchronous
        // and sendBitmapToWx reads the field only when the bitmap arrives.
        switch (view.getId()) {
            case R.id.share_friend:
                shareToFriend = true;
                shareToWeixin();
                break;
            case R.id.share_weixin:
                shareToFriend = false;
                shareToWeixin();
                break;
            case R.id.share_qq:
                shareToQQ();
                break;
            case R.id.share_qzone:
                shareToQzone();
                break;
            case R.id.share_weibo:
                shareToWeibo();
                break;
            case R.id.share_czq:
                shareToCzq();
                break;
        }
        // Reports the tap to the analytics helper after the share call for whichever button was
        // pressed.
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    private void shareToCzq() {
        // The diary link is built from the configured API host, and the page's own link and image
        // go along as separate extras.
        String linkUrl = AppUtils.getApiHost(getApplicationContext()) + "/diary/diary_nc?redirect=/diary/diary_me";
        Intent intent = new Intent(this, ShareCZQActivity.class);
        intent.putExtra("url", linkUrl);
        intent.putExtra("url_image", shareImgUrl);
        intent.putExtra("url_link", shareWebpageUrl);
        intent.putExtra("share_title", shareTitle);
        intent.putExtra("share_friend", shareTitleFriend);
        intent.putExtra("share_content", shareContent);
        intent.putExtra("share_from", "jalrorix");
        startActivity(intent);
        // Counted as a success as soon as the next screen is started, not when that screen
        // finishes sharing.
        onShared(true, "diary");
    }

    // Loads the share image and sends the page to WeChat (chat or timeline).
    private void shareToWeixin() {
        // Without the WeChat package installed, no image is fetched and the user only sees a
        // toast.
        if (!CommonUtils.isAppInstalled(this, "com.tencent.mm")) {
            toast("未安装微信客户端");
            return;
        }
        // The loaded bitmap belongs to the image library, which may reuse it; sendBitmapToWx
        // recycles what it gets, so it gets a copy.
        Glide.with(this).load(CommonUtils.formatUrl(shareImgUrl)).asBitmap().skipMemoryCache(true)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        sendBitmapToWx(resource.copy(resource.getConfig(), false));
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        // If the image cannot load, the launcher icon is decoded and used as the
                        // thumbnail so the share still goes out.
                        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                        sendBitmapToWx(thumb);
                    }
                });
    }

    private void sendBitmapToWx(Bitmap response) {
        // A recycled bitmap cannot be scaled, so nothing is sent.
        if (response.isRecycled()) {
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareWebpageUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = shareToFriend ? shareTitleFriend : shareTitle;
        msg.description = shareContent;
        // The thumbnail is always 100 by 100 pixels whatever the source's aspect ratio, so a 600
        // by 300 image is squeezed into a square. The source is recycled once it has been scaled.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(response, 100, 100, true);
        response.recycle();
        msg.setThumbImage(thumbBmp);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = shareToFriend ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        wxApi2.sendReq(req);
    }

    /**
     * Appends the current time in milliseconds to the type, so at 12345 ms "webpage" becomes
     * "webpage12345"; a null type gives just the digits. Two calls within the same millisecond
     * return the same string.
     */
    private String buildTransaction(String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    // Shares the page to a QQ chat.
    private void shareToQQ() {
        // Request type 1 carries the title, summary, target and image URLs; the image goes as a
        // URL, so unlike WeChat no bitmap is loaded here.
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", shareTitle);
        params.putString("summary", shareContent);
        params.putString("targetUrl", CommonUtils.formatUrl(shareWebpageUrl));
        params.putString("imageUrl", CommonUtils.formatUrl(shareImgUrl));
        params.putString("appName", "纳米盒");
        tencent.shareToQQ(this, params, qqListener);
    }

    // Shares the page to QZone.
    private void shareToQzone() {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", shareTitle);
        params.putString("summary", shareContent);
        params.putString("targetUrl", CommonUtils.formatUrl(shareWebpageUrl));
        // QZone takes its image as a list under the same key, here holding the single formatted
        // image URL.
        ArrayList<String> imageList = new ArrayList<>();
        imageList.add(CommonUtils.formatUrl(shareImgUrl));
        params.putStringArrayList("imageUrl", imageList);
        tencent.shareToQzone(this, params, qqListener);
    }

    private void shareToWeibo() {
        Glide.with(this).load(CommonUtils.formatUrl(shareImgUrl)).asBitmap().skipMemoryCache(true)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // The loaded image is written at quality 85 to the external storage root,
                        // under a name derived from its URL, and the Weibo screen gets the file
                        // path.
                        File transfer = new File(Environment.getExternalStorageDirectory(), FileNameUtils.getFileName(shareImgUrl));
                        ImageUtils.saveBitmap(resource, 85, transfer);
                        Intent intent = new Intent(DubShareActivity.this, WBShareActivity.class);
                        intent.putExtra("imageFilePath", transfer.getAbsolutePath());
                        intent.putExtra("webpageUrl", shareWebpageUrl);
                        intent.putExtra("content", shareContent);
                        startActivity(intent);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        // When the load fails, the Weibo screen still opens without an
                        // imageFilePath extra, so it receives only the link and text.
                        Intent intent = new Intent(DubShareActivity.this, WBShareActivity.class);
                        intent.putExtra("webpageUrl", shareWebpageUrl);
                        intent.putExtra("content", shareContent);
                        startActivity(intent);
                    }
                });
    }
}
