/*
 * Shows an eye-rest reminder with two variants: usage time, or screen brightness. onCreate reads
 * the minutes of use and the variant from the starting intent, builds the styled tip text and adds
 * tappable balls to the ball view. Its selection callback opens an article, the settings screen or
 * a brightness change. In the usage-time variant a 15-second countdown runs on the close button
 * and enables it at the end. In the brightness variant the button is enabled at once.
 */
package com.valletix.jalrorix.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valletix.jalrorix.R;
import com.valletix.jalrorix.utils.AppUtils;
import com.valletix.jalrorix.view.BallView;
import com.jalrorix.simplifyspan.SpanBuilder;
import com.jalrorix.simplifyspan.unit.TextUnit;
import com.jalrorix.tools.NoticeHelper;
import com.jalrorix.util.PrefUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class ScreenSaveActivity extends AppCompatActivity {
    @BindView(R.id.tips_text)
    TextView tipsText;
    @BindView(R.id.close_btn)
    TextView closeBtn;
    @BindView(R.id.ball_view)
    BallView ballView;

    /**
     * Set to true in onCreate and to false at the end of onDestroy, so other code can read whether
     * a reminder is up.
     */
    public static boolean isShowing;

    /**
     * Runs for 15000 ms with a tick every 100 ms. It is started only in the usage-time branch of
     * onCreate and cancelled in onDestroy.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(15000, 100) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds rounded up. With 14950 ms left this gives 14 + 1 = 15, and with
            // 900 ms left it gives 0 + 1 = 1, so the label never shows 0 before onFinish.
            String text = String.valueOf(millisUntilFinished / 1000 + 1);
            closeBtn.setText(text);
        }

        @Override
        public void onFinish() {
            closeBtn.setText("关闭");
            closeBtn.setEnabled(true);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_save);
        ButterKnife.bind(this);

        isShowing = true;
        Intent intent = getIntent();
        // A missing time extra reads as 0 minutes. A missing arg_brightness extra reads as true,
        // and true selects the usage-time text, not the brightness text.
        int totalTime = intent.getIntExtra("arg_time", 0);
        boolean isTimer = intent.getBooleanExtra("arg_brightness", true);

        SpanBuilder spanBuilder = new SpanBuilder(this, tipsText);
        if (isTimer) {
            spanBuilder.append("您已连续使用纳米盒超过");
            spanBuilder.append(new TextUnit(totalTime + "分钟").setTextSize(18F).setTextStyle(3).setTextColor(Color.RED));
            spanBuilder.append("啦，要注意保护眼睛哦，让眼睛休息一会吧~");
            countDownTimer.start();
        } else {
            spanBuilder.append("屏幕亮度");
            spanBuilder.append(new TextUnit("太高或太低").setTextSize(19F).setTextStyle(3).setTextColor(Color.RED));
            spanBuilder.append("对眼睛不好哦，您已连续使用纳米盒超过");
            spanBuilder.append(new TextUnit(totalTime + "分钟").setTextSize(19F).setTextStyle(3).setTextColor(Color.RED));
            spanBuilder.append("啦，让眼睛休息一会吧~");
            closeBtn.setText("关闭");
            closeBtn.setEnabled(true);
        }
        tipsText.setText(spanBuilder.build());

        Drawable dashixueTxt = ContextCompat.getDrawable(this, R.drawable.ic_ball_blue);
        Drawable yisutongTxt = ContextCompat.getDrawable(this, R.drawable.ic_ball_purple);
        Drawable yijianTxt = ContextCompat.getDrawable(this, R.drawable.ic_ball_yellow);
        ballView.addBall(0, 0.25f, 0.7f, 0, 2800, dashixueTxt, "护眼专栏");
        ballView.addBall(1, 0.75f, 0.6f, 500, 3000, yisutongTxt, "护眼设置");
        // 仅在亮度提醒时显示一键调节亮度
        if (!isTimer) {
            ballView.addBall(2, 0.5f, 0.3f, 1000, 3200, yijianTxt, "一键调节亮度");
        }

        // Positions 0 and 1 exist in both variants, while position 2 is added only for the
        // brightness reminder, so the third branch can fire only there.
        ballView.setCallback(new BallView.SelectCallback() {
            @Override
            public void onBallSelected(int position) {
                if (position == 0) {
                    openArticle();
                } else if (position == 1) {
                    Intent intent1 = new Intent(ScreenSaveActivity.this, SettingsActivity.class);
                    startActivity(intent1);
                } else if(position == 2) {
                    // From API 23, writing system brightness needs the user-granted write-settings
                    // permission. Without it, a dialog sends the user to the system grant screen,
                    // and brightness stays unchanged until the ball is tapped again.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (Settings.System.canWrite(ScreenSaveActivity.this)) {
                            setSafeBrightness();
                        } else {
                            new AlertDialog.Builder(ScreenSaveActivity.this)
                                    .setMessage("修改亮度需要系统权限，请在弹出的界面中选中纳米盒")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @SensorsDataInstrumented
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS));
                                            SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                                        }
                                    })
                                    .create().show();
                        }
                    } else {
                        setSafeBrightness();
                    }
                }
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View view) {
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
    }

    /**
     * 跳转到指定的文章
     */
    private void openArticle(){
        NoticeHelper.openUrl(AppUtils.getApiHost(this) + "/v/push/d/jct3content/001387");
    }

    private void setSafeBrightness() {
        int start = PrefUtils.getInt(this, "safe_brightness_start", 4);
        int end = PrefUtils.getInt(this, "safe_brightness_end", 6);
        // Treats start and end as points on a 0–10 scale and maps their average to 0–255. The
        // defaults 4 and 6 give (10 × 255) / 20 = 127 after integer division.
        int brightness = ((start + end) * 255 / 20);
        // Stored values outside the expected range are clamped before writing; for example, 10 and
        // 12 give 5610 / 20 = 280, which becomes 255.
        brightness = brightness <= 255 ? brightness : 255;
        brightness = brightness >= 0 ? brightness : 0;
        Log.d("ScreenSaveActivity", "set safe brightness: " + brightness);
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
    }

    /**
     * Left empty so the back key does not close the screen; the close button's finish call is the
     * way out.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        // Cancelled first so that no pending tick or finish callback writes to closeBtn after
        // teardown.
        countDownTimer.cancel();
        super.onDestroy();
        isShowing = false;
    }
}
