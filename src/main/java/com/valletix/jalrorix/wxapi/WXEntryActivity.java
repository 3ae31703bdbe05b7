package com.valletix.jalrorix.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valletix.jalrorix.common.app.AbsActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * The screen WeChat starts with its answer to a request of the app: a share's goes to the share
 * screens as a "jalrorix.action.wx_msg_result" broadcast, a sign-in's or a pay's to the page's
 * screen as an {@link AbsActivity.WeixinResult}.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, System.getProperty(AbsActivity.WEIXIN_APP_ID_PROPERTY, ""));
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendMessageToWX.Resp) {
            Intent intent = new Intent("jalrorix.action.wx_msg_result");
            intent.putExtra("result", resp.errCode == BaseResp.ErrCode.ERR_OK);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            EventBus.getDefault().post(new AbsActivity.WeixinResult(resp));
        }
        finish();
    }
}
