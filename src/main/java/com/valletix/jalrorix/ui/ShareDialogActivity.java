/*
 * Presents a share sheet that sends a web page or an image to WeChat, QQ, Qzone, Weibo or a diary
 * screen, based on the extras of the launching intent. onCreate copies the extras into fields. If
 * share_type is set, it shares straight to WeChat. Otherwise it fills a grid of ShareItems, and a
 * click copies the item's type into shareType before dispatchShare or dispatchImageShare runs.
 * shareType is the state that the WeChat/Weibo broadcast receiver and the QQ listener read to
 * label the result. Every exit goes through finishWithResult or cancel, and the success and type
 * extras tell the caller which target was used.
 */
package com.valletix.jalrorix.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.valletix.jalrorix.R;
import com.valletix.jalrorix.utils.AppUtils;
import com.valletix.jalrorix.web.ShareCZQActivity;
import com.jalrorix.util.CommonUtils;
import com.jalrorix.util.FileNameUtils;
import com.jalrorix.util.FileUtils;
import com.jalrorix.util.ImageUtils;
import com.jalrorix.util.Logger2;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered with ARouter under this path, so callers can open the sheet by route.
 */
@Route(path = "/jalrorix/showShare")
public class ShareDialogActivity extends AppCompatActivity {

    @BindView(R.id.blurImg)
    ImageView blurImg;
    @BindView(R.id.previewImg)
    ImageView previewImg;
    @BindView(R.id.grid)
    GridView gridView;

    @BindView(R.id.content)
    View contentView;

    /**
     * Set only when the shareImageFile extra is non-empty. When it is null, the QQ and Qzone web
     * page shares send imageUrl instead.
     */
    private File imageFile;
    private String imageUrl;
    private String webpageUrl;
    private String title, titleFriend;
    private String content;
    /**
     * Used as the diary URL in live mode.
     */
    private String shareClass;
    /**
     * Target code from ShareItem.type: 0 timeline, 1 WeChat friend, 2 QQ, 3 Qzone, 4 Weibo, 5 and
     * 7 diary, 6 login check. onCreate can also set it from the share_type extra.
     */
    private int shareType;

    private List<ShareItem> shareItems;

    /**
     * Built in onCreate, once the screen has its context.
     */
    private IWXAPI wxApi;
    private Tencent tencent;
    /**
     * Static so that the static ShareAdapter can read it. onCreate sets it from the intent before
     * any adapter is created, and the latest value is seen by every instance.
     */
    static boolean liveShare;


    /**
     * Closes the sheet when a local broadcast reports a WeChat or Weibo result. It is registered
     * in onCreate and removed in onDestroy, and its filter lets in only these two actions.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("jalrorix.action.wx_msg_result")) {
                boolean result = intent.getBooleanExtra("result", false);
                if (result) {
                    showToast("分享成功");
                }
                // shareType 0 is reported as wx_timeline and any other value as wx_friend.
                finishWithResult(result, shareType == 0 ? "wx_timeline" : "wx_friend");
            } else if (action.equals("jalrorix.action.wb_msg_result")) {
                boolean result = intent.getBooleanExtra("result", false);
                if (result) {
                    showToast("分享成功");
                }
                finishWithResult(result, "weibo");
            }
        }
    };

    private void showToast(String msg) {
        CommonUtils.showToast(this, msg);
    }

    /**
     * Always sets RESULT_OK, so the caller tells success from failure by the success extra and the
     * target by type. For example, a failed QQ share gives success=false, type=qq. The zero
     * animations close the sheet without a transition.
     */
    private void finishWithResult(boolean result,String from) {
        Intent data = new Intent();
        data.putExtra("success", result);
        data.putExtra("type", from);
        setResult(RESULT_OK, data);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Leaves without setting a result, so the caller receives the RESULT_CANCELED preset in
     * onCreate.
     */
    @OnClick(R.id.layout)
    public void cancel() {
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Back acts the same as tapping outside the sheet.
     */
    @Override
    public void onBackPressed() {
        cancel();
    }

    /**
     * Grid adapter over the ShareItem list. It reads the static liveShare flag to choose the row
     * layout.
     */
    static class ShareAdapter extends BaseAdapter {

        LayoutInflater inflater;
        List<ShareItem> items;

        ShareAdapter(Context context, List<ShareItem> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps the layout it was first inflated with; only newly inflated rows
            // check liveShare.
            if (convertView == null) {
                if (!liveShare){
                    convertView = inflater.inflate(R.layout.layout_share_item, parent, false);
                } else {
                    convertView = inflater.inflate(R.layout.layout_share_item_live, parent, false);
                }
            }
            ShareItem item = items.get(position);
            TextView title = (TextView) convertView.findViewById(R.id.title);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            title.setText(item.titleRes);
            icon.setImageResource(item.iconRes);
            return convertView;
        }
    }

    /**
     * type is the code that dispatchShare and dispatchImageShare switch on. titleRes and iconRes
     * are the resource ids the adapter shows.
     */
    public static class ShareItem {
        public int type, titleRes, iconRes;

        public ShareItem(int type, int titleRes, int iconRes) {
            this.type = type;
            this.titleRes = titleRes;
            this.iconRes = iconRes;
        }
    }

    /**
     * Normal mode offers types 0 to 4. Live mode offers three targets, with type 7 sending to the
     * diary screen in place of QQ, Qzone and Weibo.
     */
    private List<ShareItem> buildShareItems() {
        List<ShareItem> items = new ArrayList<ShareItem>();
        if (!liveShare){
            items.add(new ShareItem(0, R.string.share_timeline, R.drawable.ic_share_friend));
            items.add(new ShareItem(1, R.string.share_friend, R.drawable.ic_share_weixin));
            items.add(new ShareItem(2, R.string.share_qq, R.drawable.ic_share_qq));
            items.add(new ShareItem(3, R.string.share_qzone, R.drawable.ic_share_qzone));
            items.add(new ShareItem(4, R.string.share_weibo, R.drawable.ic_share_weibo));
        } else {
            items.add(new ShareItem(0, R.string.share_to_timeline, R.drawable.ic_share_friend_live));
            items.add(new ShareItem(1, R.string.share_to_friend, R.drawable.live_ic_friend));
            items.add(new ShareItem(7, R.string.share_class_zone, R.drawable.live_ic_zone));
        }
        return items;
    }

    /**
     * Image mode always uses the five normal targets regardless of liveShare, because
     * dispatchImageShare has no diary case.
     */
    private List<ShareItem> buildDefaultShareItems() {
        List<ShareItem> items = new ArrayList<ShareItem>();
        items.add(new ShareItem(0, R.string.share_timeline, R.drawable.ic_share_friend));
        items.add(new ShareItem(1, R.string.share_friend, R.drawable.ic_share_weixin));
        items.add(new ShareItem(2, R.string.share_qq, R.drawable.ic_share_qq));
        items.add(new ShareItem(3, R.string.share_qzone, R.drawable.ic_share_qzone));
        items.add(new ShareItem(4, R.string.share_weibo, R.drawable.ic_share_weibo));
        return items;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // KitKat gets a translucent status bar. Lollipop and later draw the layout under a
        // transparent status bar instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // Preset so that any exit other than finishWithResult, including cancel and back, reports
        // cancellation.
        setResult(RESULT_CANCELED);
        Intent intent = getIntent();
        // Must be read before the layout is chosen and before any adapter is built, since both
        // depend on it.
        liveShare = intent.getBooleanExtra("live_share", false);
        if (liveShare){
            setContentView(R.layout.activity_share_view_live);
        } else {
            setContentView(R.layout.activity_share_view);
            findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View view) {
                    cancel();
                    SensorsDataAutoTrackHelper.trackViewOnClick(view);
                }
            });
        }
        // Binds after setContentView so the views exist. Both layouts must contain every bound id,
        // or the required-view lookup fails.
        ButterKnife.bind(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("jalrorix.action.wx_msg_result");
        filter.addAction("jalrorix.action.wb_msg_result");
        // Paired with the unregister in onDestroy, so results arrive only while the sheet exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, filter);
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this.getApplicationContext());
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");

        // When shareImage is true, the sheet runs in image mode and uses the file rather than the
        // web page.
        boolean shareImage = intent.getBooleanExtra("shareImage", false);
        String shareImageFile = intent.getStringExtra("shareImageFile");
        if (!TextUtils.isEmpty(shareImageFile)) {
            imageFile = new File(shareImageFile);
        }
        imageUrl = intent.getStringExtra("share_imgUrl");
        webpageUrl = intent.getStringExtra("share_webpageUrl");
        title = intent.getStringExtra("share_title");
        titleFriend = intent.getStringExtra("share_titleFriend");
        content = intent.getStringExtra("share_content");
        // This local String shadows the int field, which is why the field is written as
        // this.shareType below.
        String shareType = intent.getStringExtra("share_type");
        shareClass = intent.getStringExtra("class_share");

        // A non-empty share_type skips the sheet. "sharefriend" maps to 1 (friend chat) and any
        // other text maps to 0 (timeline); the content view is then hidden while WeChat opens.
        if (!TextUtils.isEmpty(shareType)) {
            this.shareType = shareType.equals("sharefriend") ? 1 : 0;
            sendWebpageToWechat();
            contentView.setVisibility(View.GONE);
        } else if (!shareImage){

            // Web page mode: clicks route through dispatchShare.
            shareItems = buildShareItems();
            gridView.setAdapter(new ShareAdapter(this, shareItems));
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ShareDialogActivity.this.shareType = shareItems.get(position).type;
                    dispatchShare();
                    SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                }
            });
        } else {

            // Image mode: the file is loaded for the preview with both Glide caches bypassed, so
            // it is read from disk each time. A blurred, darkened copy fills the background.
            Glide.with(this).load(shareImageFile)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .error(R.drawable.default_cover)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            previewImg.setImageBitmap(resource);
                            Bitmap blur = ImageUtils.blur(resource, 4, 4f, 0x80333333);
                            blurImg.setImageBitmap(blur);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            previewImg.setImageDrawable(errorDrawable);
                            if (errorDrawable instanceof BitmapDrawable) {
                                Bitmap bitmap = ((BitmapDrawable) errorDrawable).getBitmap();
                                if (bitmap != null) {
                                    Bitmap blur = ImageUtils.blur(bitmap, 4, 4f, 0x80333333);
                                    blurImg.setImageBitmap(blur);
                                }
                            }
                        }
                    });
            shareItems = buildDefaultShareItems();
            gridView.setAdapter(new ShareAdapter(this, shareItems));
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // In image mode clicks route through dispatchImageShare, not dispatchShare.
                    ShareDialogActivity.this.shareType = shareItems.get(position).type;
                    dispatchImageShare();
                    SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
    }

    /**
     * Uses shareType to label the result: 2 gives qq and anything else gives qzone. Completion,
     * error and cancel all close the sheet, but only completion reports success.
     */
    private IUiListener qqListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            showToast("分享成功");
            finishWithResult(true, shareType == 2 ? "qq" : "qzone");
        }

        @Override
        public void onError(UiError e) {
            showToast(e.errorMessage);
            finishWithResult(false, shareType == 2 ? "qq" : "qzone");
        }

        @Override
        public void onCancel() {
            finishWithResult(false, shareType == 2 ? "qq" : "qzone");
        }
    };

    /**
     * Live mode opens the shareClass URL; normal mode opens the diary page under the app's base
     * URL. The share fields are passed along as extras.
     */
    private void shareToDiary() {
        final String share;
        if (liveShare){
            share = shareClass;
        } else {
            share = AppUtils.getBaseUrl(getApplicationContext()) + "/diary/diary_nc?redirect=/diary/diary_me";
        }
        Intent intent = new Intent(this, ShareCZQActivity.class);
        intent.putExtra("url", share);
        intent.putExtra("url_image", imageUrl);
        intent.putExtra("url_link", webpageUrl);
        intent.putExtra("share_title", title);
        intent.putExtra("share_friend", titleFriend);
        intent.putExtra("share_content", content);
        intent.putExtra("share_from", "jalrorix");
        startActivity(intent);
        // Reports success as soon as the diary screen is started, before anything is posted there.
        finishWithResult(true, "diary");
    }

    /**
     * Stops at once with a toast if WeChat is missing. Otherwise it takes the thumbnail from
     * imageFile when it exists, or else downloads imageUrl.
     */
    private void sendWebpageToWechat() {
        if (!CommonUtils.isAppInstalled(this, "com.tencent.mm")) {
            showToast("未安装微信客户端");
            cancel();
            return;
        }
        if (imageFile != null && imageFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            sendWebpageToWechat(bitmap);
        } else {
            Glide.with(this).load(CommonUtils.formatUrl(imageUrl))
                    .asBitmap()
                    .skipMemoryCache(true)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            // Passes a copy because the overload recycles its argument, which
                            // would otherwise recycle the bitmap Glide handed over.
                            sendWebpageToWechat(resource.copy(resource.getConfig(), false));
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            // If the download fails, the app launcher icon becomes the thumbnail
                            // so the share still goes out.
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                            sendWebpageToWechat(bitmap);
                        }
                    });
        }
    }

    /**
     * Returns without sending when given a recycled bitmap, which leaves the sheet open. After a
     * send, the outcome arrives later through resultReceiver.
     */
    private void sendWebpageToWechat(Bitmap bitmap) {
        if (bitmap.isRecycled()) {
            return;
        }
        // shareType 0 selects the timeline; every other value selects a single chat.
        int scene = shareType == 0 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        WXWebpageObject object = new WXWebpageObject();
        object.webpageUrl = webpageUrl;
        WXMediaMessage message = new WXMediaMessage(object);
        // the timeline uses the "titleFriend" extra as its title
        message.title = scene == SendMessageToWX.Req.WXSceneTimeline ? titleFriend : title;
        message.description = content;
        // The thumbnail has to be built before recycle(), because a recycled bitmap can no longer
        // be read.
        Bitmap thumbnail = ImageUtils.scaleBitmap(bitmap, 100, 100, false);
        bitmap.recycle();
        message.setThumbImage(thumbnail);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransactionId("webpage");
        req.message = message;
        req.scene = scene == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        wxApi.sendReq(req);
    }

    /**
     * Sends the full image from imageFile, the file image mode was opened with, together with a
     * 100x100 thumbnail.
     */
    private void shareImageToWechat() {
        if (!CommonUtils.isAppInstalled(this, "com.tencent.mm")) {
            showToast("未安装微信客户端");
            cancel();
            return;
        }
        Bitmap bmp = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        int scene = shareType == 0 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        WXImageObject imgObj = new WXImageObject(bmp);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        // Scales with filtering, and recycles bmp only after both the image object and the
        // thumbnail have been built from it.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100, 100, true);
        bmp.recycle();
        msg.setThumbImage(thumbBmp);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransactionId("img");
        req.message = msg;
        req.scene = scene == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        wxApi.sendReq(req);
    }

    /**
     * Appends the current millisecond time to the type: "img" at 12345 ms gives "img12345", and a
     * null type gives just "12345".
     */
    private String buildTransactionId(String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }


    /**
     * Shares a link card to QQ using request type 1. The result reaches qqListener through
     * onActivityResult.
     */
    private void shareWebpageToQQ() {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", content);
        params.putString("targetUrl", CommonUtils.formatUrl(webpageUrl));
        // Checks only for null, so a set but missing file is still sent as a local path.
        if (imageFile != null) {
            params.putString("imageLocalUrl", imageFile.getAbsolutePath());
        } else {
            params.putString("imageUrl", CommonUtils.formatUrl(imageUrl));
        }
        params.putString("appName", "示例应用");
        tencent.shareToQQ(this, params, qqListener);
    }

    /**
     * Sends request type 5 with cflag 1. shareImageToQQ is the same except for cflag 2 and the qq
     * label on failure.
     */
    private void shareImageToQzone() {
        Bundle params = new Bundle();
        try {
            // The SDK is given a copy at the external storage root; on any exception nothing is
            // shared and the sheet closes with a failed result.
            FileUtils.copyFile(imageFile, Environment.getExternalStorageDirectory(), imageFile.getName());
            params.putString("imageLocalUrl", new File(Environment.getExternalStorageDirectory(), imageFile.getName()).getAbsolutePath());
            params.putString("appName", "示例应用");
            params.putInt("req_type", 5);
            params.putInt("cflag", 1);
            tencent.shareToQQ(this, params, qqListener);
        } catch (Exception e) {
            e.printStackTrace();
            finishWithResult(false, "qzone");
        }
    }

    /**
     * Qzone expects the image as a list under imageUrl, so a single-entry list holds either the
     * local path or the formatted URL.
     */
    private void shareWebpageToQzone() {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", content);
        params.putString("targetUrl", CommonUtils.formatUrl(webpageUrl));
        ArrayList<String> imageUrls = new ArrayList<String>();
        if (imageFile != null) {
            imageUrls.add(imageFile.getAbsolutePath());
        } else {
            imageUrls.add(CommonUtils.formatUrl(imageUrl));
        }
        params.putStringArrayList("imageUrl", imageUrls);
        tencent.shareToQzone(this, params, qqListener);
    }

    /**
     * Copies imageFile to the external storage root and shares that copy. Any exception closes the
     * sheet with a failed qq result.
     */
    private void shareImageToQQ() {
        Bundle params = new Bundle();
        try {
            FileUtils.copyFile(imageFile, Environment.getExternalStorageDirectory(), imageFile.getName());
            params.putString("imageLocalUrl", new File(Environment.getExternalStorageDirectory(), imageFile.getName()).getAbsolutePath());
            params.putString("appName","示例应用");
            params.putInt("req_type", 5);
            params.putInt("cflag", 2);
            tencent.shareToQQ(this, params, qqListener);
        } catch (Exception e) {
            e.printStackTrace();
            finishWithResult(false, "qq");
        }
    }

    /**
     * Hands off to WBShareActivity and leaves the sheet open. resultReceiver closes it when a
     * wb_msg_result broadcast arrives.
     */
    private void shareToWeibo() {
        if (imageFile != null && imageFile.exists()) {
            Intent intent = new Intent(this, WBShareActivity.class);
            intent.putExtra("imageFilePath", imageFile.getAbsolutePath());
            intent.putExtra("webpageUrl", webpageUrl);
            intent.putExtra("content", content);
            startActivity(intent);
        } else {
            Glide.with(this).load(CommonUtils.formatUrl(imageUrl))
                    .asBitmap()
                    .skipMemoryCache(true)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            // The download is saved at JPEG-style quality 85 under the name taken
                            // from imageUrl at the storage root, and that path goes to the Weibo
                            // screen.
                            File saveFile = new File(Environment.getExternalStorageDirectory(), FileNameUtils.getFileName(imageUrl));
                            ImageUtils.saveBitmap(resource, 85, saveFile);
                            Intent intent = new Intent(ShareDialogActivity.this, WBShareActivity.class);
                            intent.putExtra("imageFilePath", saveFile.getAbsolutePath());
                            intent.putExtra("webpageUrl", webpageUrl);
                            intent.putExtra("content", content);
                            startActivity(intent);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            // If the image cannot be loaded, the Weibo screen is still opened with
                            // only the link and the text.
                            Intent intent = new Intent(ShareDialogActivity.this, WBShareActivity.class);
                            intent.putExtra("webpageUrl", webpageUrl);
                            intent.putExtra("content", content);
                            startActivity(intent);
                        }
                    });
        }
    }

    /**
     * Web page mode: routes shareType to its target. Both WeChat types share one sender, which
     * picks the scene itself.
     */
    private void dispatchShare() {
        switch (shareType) {
            case 0:
            case 1:
                sendWebpageToWechat();
                break;
            case 2:
                shareWebpageToQQ();
                break;
            case 3:
                shareWebpageToQzone();
                break;
            case 4:
                shareToWeibo();
                break;
            case 5:
            // 7 comes from the live-mode items; 5 takes the same diary route.
            case 7:
                shareToDiary();
                break;
            case 6:
                // only the login check runs for this type
                if (AppUtils.checkLogin(this)) {
                }
                break;
            default:
                Logger2.debug("not supported share: " + shareType);
                break;
        }
    }

    /**
     * Image mode: there is no diary case, so types 5 and 7 fall through to the debug log.
     */
    private void dispatchImageShare() {
        switch (shareType) {
            case 0:
            case 1:
                shareImageToWechat();
                break;
            case 2:
                shareImageToQQ();
                break;
            case 3:
                shareImageToQzone();
                break;
            case 4:
                shareToWeibo();
                break;

            case 6:
                // only the login check runs for this type
                if (AppUtils.checkLogin(this)) {
                }
                break;
            default:
                Logger2.debug("not supported share: " + shareType);
                break;
        }
    }
}
