/*
 * Shares text and an optional image to Weibo through the Weibo share SDK and reports the outcome
 * as a local broadcast with action jalrorix.action.wb_msg_result and a boolean result extra. A
 * fresh start reads imageFilePath, webpageUrl and content from the intent and calls shareToWeibo.
 * A recreated instance or a new intent is passed to handleWeiboResponse, which calls back into
 * onResponse. Both the unsupported-client path and onResponse broadcast and then finish; a tap on
 * the content view finishes without broadcasting.
 */
package com.valletix.jalrorix.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.jalrorix.util.CommonUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;

public class WBShareActivity extends Activity implements IWeiboHandler.Response {

  private IWeiboShareAPI weiboApi = null;
  private String imagePath;
  private String webpageUrl;
  private String content;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    imagePath = intent.getStringExtra("imageFilePath");
    webpageUrl = intent.getStringExtra("webpageUrl");
    content = intent.getStringExtra("content");

    weiboApi = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
    weiboApi.registerApp();

    // A non-null state means the activity was recreated, so it checks the launch intent for a
    // response instead of sending the share request a second time.
    if (savedInstanceState != null) {
      weiboApi.handleWeiboResponse(this.getIntent(), this);
    } else {
      shareToWeibo();
    }

    findViewById(android.R.id.content).setOnClickListener(new View.OnClickListener() {
      @Override
      @SensorsDataInstrumented
      public void onClick(View v) {
        finish();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
      }
    });
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // A response arriving on a new intent goes to the same handler, which ends in onResponse.
    weiboApi.handleWeiboResponse(intent, this);
  }

  @Override
  public void onResponse(BaseResponse baseResp) {
    boolean result = false;
    if (baseResp != null) {
      // Only errCode 0 counts as success; a null response or any other code reports false.
      switch (baseResp.errCode) {
        case 0:
          result = true;
          break;
        default:
          break;
      }
    }
    Intent intent = new Intent("jalrorix.action.wb_msg_result");
    intent.putExtra("result", result);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    finish();
  }

  private void shareToWeibo() {
    if (weiboApi.isWeiboAppInstalled() && weiboApi.isWeiboAppSupportAPI()) {
      WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
      // The text object is added only when content is non-empty, so a webpageUrl without content
      // is not sent; the URL is appended with no separator.
      if (!TextUtils.isEmpty(content)) {
        TextObject textObject = new TextObject();
        textObject.text = content + (TextUtils.isEmpty(webpageUrl) ? "" : webpageUrl);
        weiboMessage.textObject = textObject;
      }
      if (!TextUtils.isEmpty(imagePath)) {
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        ImageObject imageObject = new ImageObject();
        // Each image object gets a fresh GUID as its identify value.
        imageObject.identify = Utility.generateGUID();
        imageObject.setImageObject(bitmap);
        weiboMessage.imageObject = imageObject;
      }
      SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
      // The current time in milliseconds serves as the request's transaction id.
      request.transaction = String.valueOf(System.currentTimeMillis());
      request.multiMessage = weiboMessage;
      weiboApi.sendRequest(this, request);
    } else {
      // Broadcasts false before finishing, so a listener waiting for the share result still gets
      // an answer when no usable client is installed.
      Intent intent = new Intent("jalrorix.action.wb_msg_result");
      intent.putExtra("result", false);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
      showToast("未安装微博客户端或微博客户端不支持");
      finish();
    }
  }

  private void showToast(String text) {
    CommonUtils.showToast(getApplicationContext(), text);
  }
}
