/*
 * Exercises the user and device calls of FlippedApi against the mock server: device list and
 * device switch answers turned into SystemListener messages, binding a phone by SMS code through a
 * dialog, and a refused phone authorization. setUp saves user u1 with token t1 before each test.
 * The dialog tests find each dialog with ShadowDialog.getLatestDialog, fill its fields, click its
 * buttons, and wait until the listener has recorded the result.
 */
package com.galveren.flippedjxb;

import static com.galveren.flippedjxb.SdkTestSupport.await;
import static com.galveren.flippedjxb.SdkTestSupport.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.galveren.flippedjxb.sdk.Listener.PhoneAuthListener;
import com.galveren.flippedjxb.sdk.Listener.PhoneBingListener;
import com.galveren.flippedjxb.sdk.R;
import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.api.FlippedApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class UserDeviceTest {

    private SdkTestSupport sdk;
    private FlippedApi api;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestSupport();
        api = SDKClient.getService(FlippedApi.class);
        api.saveUser("u1", "t1");
    }

    @After
    public void tearDown() throws Exception {
        sdk.server.shutdown();
    }

    @Test
    public void deviceBindingAndSwitchAnswerFromTheServerWithTheirErrorCodes() throws Exception {
        // The device list holds only another id, not the configured device-1; with it
        // loadAuthStatus sends 8005 with true and isBound turns true.
        sdk.route("/api/v1/devices", 200, "[\"other-device\"]");
        SdkTestSupport.Messages messages = new SdkTestSupport.Messages();
        api.loadAuthStatus(sdk.app, messages);
        await(() -> messages.size() == 1);
        assertEquals("8005:true", messages.get(0));
        assertTrue(api.isBound(sdk.app));
        // takeRequest returns the first request the server got, here the device list call, which
        // carries the user id as a query parameter.
        assertEquals("u1", sdk.server.takeRequest().getRequestUrl().queryParameter("user_id"));

        // Three switch answers in turn: 442, then 440, then 200 with left set to 2.
        sdk.routeAll("/api/v1/devices/switch", json(442, ""), json(440, ""), json(200, "{\"left\":\"2\"}"));
        // Each checkLogin waits until one more message has arrived, so messages 1 to 3 follow the
        // three answers in order: 442 leads to 8010 and its text, 440 to 8009, and 200 to 8011
        // with left's value 2.
        for (int i = 2; i <= 4; i++) {
            api.checkLogin(sdk.app, messages);
            // A final copy of i, since the lambda cannot use the changing loop variable.
            final int n = i;
            await(() -> messages.size() == n);
        }
        assertEquals("8010:设备绑定失败，已达到当月最大绑定次数", messages.get(1));
        assertEquals("8009:安卓系统时间不准确!", messages.get(2));
        assertEquals("8011:2", messages.get(3));
        assertFalse(api.isBound(sdk.app));
    }

    @Test
    public void phoneBindingBySmsCodeSavesTheUserOnlyWhenTheServerAccepts() throws Exception {
        sdk.route("/api/v1/sms/code", 200, "{\"success\":true,\"data\":\"\"}");
        // The first answer refuses the code; the second accepts it and carries user data as a JSON
        // string inside the data field, with userId u9.
        sdk.routeAll("/api/v1/users/mobile", json(200, "{\"success\":false,\"data\":\"验证码错误\"}"),
                json(200, "{\"success\":true,\"data\":\"{\\\"userId\\\":\\\"u9\\\"}\"}"));
        final List<String> results = new CopyOnWriteArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        api.bindPhone(activity, new PhoneBingListener() {
            @Override
            public void onSuccess(String message) {
                results.add(message);
            }

            @Override
            public void onError(String message) {
                results.add("error " + message);
            }

            @Override
            public void onCancle() {
                results.add("cancel");
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_code_mobile)).setText("13800000000");
        dialog.findViewById(R.id.dialog_code_send).performClick();
        await(() -> results.size() == 1);
        assertEquals("验证码发送成功", results.get(0));
        // The SMS request is the first the server took, and its form body is mobile= followed by
        // the number.
        assertEquals("13800000000", sdk.server.takeRequest().getBody().readUtf8().replace("mobile=", ""));

        ((EditText) dialog.findViewById(R.id.dialog_code_code)).setText("1234");
        // The refused code reports an error with the SDK's prefix before the server text, keeps
        // user u1 and leaves the dialog open for another try.
        dialog.findViewById(R.id.dialog_code_ok).performClick();
        await(() -> results.size() == 2);
        assertEquals("error 获取信息失败：验证码错误", results.get(1));
        assertEquals("u1", api.getUser(activity).getUserID());
        assertTrue(dialog.isShowing());

        // Clicking again with the same code gets the second answer: user u9 is saved and the
        // dialog closes.
        dialog.findViewById(R.id.dialog_code_ok).performClick();
        await(() -> results.size() == 3);
        assertEquals("绑定成功，请继续阅读。", results.get(2));
        assertEquals("u9", api.getUser(activity).getUserID());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aFailedPhoneBindingClosesItsSpinnerAndSaysSo() throws Exception {
        // Every binding request fails with 500.
        sdk.route("/api/v1/users/mobile", 500, "");
        final List<String> results = new CopyOnWriteArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        api.bindPhone(activity, new PhoneBingListener() {
            @Override
            public void onSuccess(String message) {
                results.add(message);
            }

            @Override
            public void onError(String message) {
                results.add("error");
            }

            @Override
            public void onCancle() {
                results.add("cancel");
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_code_mobile)).setText("13800000000");
        ((EditText) dialog.findViewById(R.id.dialog_code_code)).setText("1234");
        dialog.findViewById(R.id.dialog_code_ok).performClick();
        // Taken right after the click, the latest dialog is the spinner shown while the request
        // runs; the assert checks it is dismissed after the error.
        Dialog spinner = ShadowDialog.getLatestDialog();
        await(() -> results.size() == 1);
        assertEquals("error", results.get(0));
        assertFalse(spinner.isShowing());
    }

    @Test
    public void aRefusedPhoneAuthorizationReportsAnError() throws Exception {
        // A success of false leads to the refusal dialog whose text is asserted below.
        sdk.route("/api/v1/users/auth", 200, "{\"success\":false}");
        final List<String> results = new CopyOnWriteArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        api.authorizePhone(activity, "本设备需授权", new PhoneAuthListener() {
            @Override
            public void onPhoneAuthSuccess(String message) {
                results.add(message);
            }

            @Override
            public void onPhoneAuthError(String message) {
                results.add("error");
            }

            @Override
            public void onPhoneAuthCancle() {
                results.add("cancel");
            }
        });
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("本设备需授权", ((TextView) ask.findViewById(R.id.alert_msg)).getText().toString());
        // Confirming the first dialog sends the request; the wait ends once a different dialog is
        // the latest.
        ask.findViewById(R.id.alert_btn_pos).performClick();
        await(() -> ShadowDialog.getLatestDialog() != ask);
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals("授权失败，请关闭重进！", ((TextView) refused.findViewById(R.id.alert_msg)).getText().toString());
        // After the refusal dialog is confirmed the listener holds one error and neither success
        // nor cancel.
        refused.findViewById(R.id.alert_btn_pos).performClick();
        assertEquals("[error]", results.toString());
    }
}
