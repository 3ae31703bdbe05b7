/*
 * Lets the user set up a per-book alarm that plays a chosen section of a downloaded book at a set
 * time, and keeps every choice in preferences through PrefUtils. onCreate reads the book id from
 * the launching intent, loads the stored settings into the row texts, and wires each row to a
 * dialog or to a section-picker activity whose result comes back through onActivityResult. The row
 * TextViews hold the working values for book name, section, repeat days and mode, while the hour
 * and minute fields hold the time. saveSettings writes all of them back and calls
 * MainService.startSetReadAlarm. If a different book's alarm is already stored, the user is asked
 * to confirm before it is overwritten.
 */
package com.valletix.jalrorix.clock;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.valletix.jalrorix.R;
import com.valletix.jalrorix.common.app.BaseActivity;
import com.valletix.jalrorix.receiver.MainService;
import com.valletix.jalrorix.utils.BookHelper;
import com.jalrorix.simplifyspan.SpanBuilder;
import com.jalrorix.simplifyspan.unit.TextUnit;
import com.jalrorix.util.CommonUtils;
import com.jalrorix.util.PrefUtils;
import jalrorix.booksdk.BookManager;
import jalrorix.booksdk.bean.Book2;

public class ClockSettingActivity extends BaseActivity {

    /**
     * The order matters: showModeDialog maps the first entry to index 0 and any other text to
     * index 1, and the stored mode is always one of these two strings or the same default text.
     */
    private static final String[] modeOptions = new String[]{"连续播放", "单曲循环"};

    private String bookId;

    private SwitchCompat enableSwitch;
    private View bookLayout;
    private TextView bookText;
    private View bookItemLayout;
    private TextView bookItemText;
    private View repeatLayout;
    private TextView repeatText;
    private View timeLayout;
    private TextView timeText;
    private View modeLayout;
    private TextView modeText;
    private View helpView;

    /**
     * Loaded from R.array.repeat_day, the same resource the repeat dialog lists, so index i here
     * and item i in the dialog always name the same day.
     */
    private String[] repeatDays;
    /**
     * Rebuilt from the current repeat text each time the repeat dialog opens. The dialog's
     * listener writes into this same array.
     */
    private boolean[] repeatChecked;

    private int hour;
    private int minute;
    private String defaultRepeat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookId = getIntent().getStringExtra("bookid");
        // A missing or empty id ends the activity before setContentView runs, so none of the view
        // fields are assigned and no listener is wired in that case.
        if (TextUtils.isEmpty(bookId)) {
            toast("无效的书本");
            finish();
        } else {
            setTitle(R.string.book_main_item3);
            setContentView(R.layout.activity_clock);
            repeatDays = getResources().getStringArray(R.array.repeat_day);

            enableSwitch = (SwitchCompat) findViewById(R.id.clock_switch);
            // Toggling only enables or disables the rows. The switch state is written to
            // preferences only when the user saves.
            enableSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> setClockViewsEnabled(isChecked));

            TextView tipsView = (TextView) findViewById(R.id.text_tips);
            SpanBuilder spanBuilder = new SpanBuilder(this, tipsView);
            spanBuilder.append(new TextUnit("温馨提示：").setTextSize(18.0F).setTextStyle(2).setTextColor(themeColor))
                    .append("特色闹钟功能可以设定某个时间自动开始播放指定课本指定章节的课文（")
                    .append(new TextUnit("仅支持已下载的并含有“听磁带”功能的课本，部分机型功能可能受限")
                            .setTextColor(Color.RED))
                    .append("），让孩子每天早晨在纳米盒的朗朗读书声中醒来吧！");
            tipsView.setText(spanBuilder.build());

            bookLayout = findViewById(R.id.clock_book_layout);
            bookText = (TextView) findViewById(R.id.clock_book);
            bookItemLayout = findViewById(R.id.clock_book_item_layout);
            bookItemText = (TextView) findViewById(R.id.clock_book_item);
            bookItemLayout.setOnClickListener(v -> chooseSection());
            repeatLayout = findViewById(R.id.clock_repeat_layout);
            repeatText = (TextView) findViewById(R.id.clock_repeat);
            repeatLayout.setOnClickListener(v -> showRepeatDialog());
            timeLayout = findViewById(R.id.clock_time_layout);
            timeText = (TextView) findViewById(R.id.clock_time);
            timeLayout.setOnClickListener(v -> showTimePicker());
            modeLayout = findViewById(R.id.clock_mode_layout);
            modeText = (TextView) findViewById(R.id.clock_mode);
            helpView = findViewById(R.id.clock_help);
            modeLayout.setOnClickListener(v -> showModeDialog());


            boolean state = PrefUtils.getBoolean(this, "clock_state", false);
            enableSwitch.setChecked(state);
            setClockViewsEnabled(state);

            // 展示课本
            Book2 book = BookManager.getInstance().findBook(this, bookId);
            if (book != null) {
                bookText.setText(book.bookname);
            }
            // The section text is restored only when the stored alarm belongs to this same book.
            // Otherwise it stays empty, and confirmSave refuses to save until a section is picked.
            String selectedBookId = PrefUtils.getString(this, "selected_book_id", "");
            if (bookId.equals(selectedBookId)) {
                String selectedBookItem = PrefUtils.getString(this, "selected_book_item", "");
                bookItemText.setText(selectedBookItem);
            }

            // The default joins the first five entries of repeat_day with single spaces, so the
            // array must hold at least five items. With entries A to E this gives "A B C D E",
            // with no trailing space.
            defaultRepeat = repeatDays[0] + " " + repeatDays[1] + " " + repeatDays[2] + " " + repeatDays[3] + " " + repeatDays[4];
            String selectedDays = PrefUtils.getString(this, "selected_book_repeat", defaultRepeat);
            repeatText.setText(selectedDays);

            // With nothing stored, the time defaults to 7:00.
            hour = PrefUtils.getInt(this, "selected_book_hour", 7);
            minute = PrefUtils.getInt(this, "selected_book_minute", 0);
            timeText.setText(CommonUtils.formatTime(hour, minute));

            String selectedBookMode = PrefUtils.getString(this, "selected_book_mode", "连续播放");
            modeText.setText(selectedBookMode);

            // The help row shows only when the manufacturer string matches exactly
            // (case-sensitive) or one of the five checked packages is installed. openClockHelp
            // passes each check result as its own extra.
            if (isXiaomi() || isQihooInstalled() || isBaiduAssistantInstalled()
                    || isLbeInstalled() || isTencentInstalled() || isCleanMasterInstalled()) {
                helpView.setVisibility(View.VISIBLE);
                helpView.setOnClickListener(v -> {
                    openClockHelp();
                });
            }

            // The save action always goes through confirmSave, never straight to saveSettings.
            showMenu("保存", false, v -> {
                confirmSave();
            });

        }
    }

    public void openClockHelp() {
        Intent intent = new Intent(ClockSettingActivity.this, ClockHelpActivity.class);
        intent.putExtra("miui", isXiaomi());
        intent.putExtra("qihoo", isQihooInstalled());
        intent.putExtra("baidu", isBaiduAssistantInstalled());
        intent.putExtra("tencent", isTencentInstalled());
        intent.putExtra("lbe", isLbeInstalled());
        intent.putExtra("liebao", isCleanMasterInstalled());
        startActivity(intent);
    }

    private boolean isXiaomi() {
        return Build.MANUFACTURER.equals("Xiaomi");
    }

    private boolean isQihooInstalled() {
        return CommonUtils.isAppInstalled(this, "com.qihoo360.mobilesafe");
    }

    private boolean isBaiduAssistantInstalled() {
        return CommonUtils.isAppInstalled(this, "cn.opda.a.phonoalbumshoushou");
    }

    private boolean isTencentInstalled() {
        return CommonUtils.isAppInstalled(this, "com.tencent.qqpimsecure");
    }

    private boolean isLbeInstalled() {
        return CommonUtils.isAppInstalled(this, "com.lbe.security");
    }

    private boolean isCleanMasterInstalled() {
        return CommonUtils.isAppInstalled(this, "com.cleanmaster.mguard_cn");
    }

    /**
     * Only the five setting rows are affected. The switch itself and the help row stay clickable.
     */
    private void setClockViewsEnabled(boolean enabled) {
        bookLayout.setEnabled(enabled);
        bookItemLayout.setEnabled(enabled);
        repeatLayout.setEnabled(enabled);
        timeLayout.setEnabled(enabled);
        modeLayout.setEnabled(enabled);
    }

    // 保存check
    private void confirmSave() {
        // An empty stored id means no alarm was saved yet, so the save goes ahead without a
        // prompt. A stored id for another book first shows that book's stored name and section in
        // a confirmation dialog.
        String oldBookId = PrefUtils.getString(this, "selected_book_id", "");
        String oldBookName = PrefUtils.getString(this, "selected_book_name", "");
        String oldBookItem = PrefUtils.getString(this, "selected_book_item", "");
        if (TextUtils.isEmpty(bookItemText.getText().toString())) {
            toast("请先选择章节");
        } else if (!TextUtils.isEmpty(oldBookId) && !oldBookId.equals(bookId)) {
            new AlertDialog.Builder(this)
                    .setTitle("保存提示")
                    .setMessage("您已设置以下课本定时播放，要覆盖保存该设置吗？\n课本：" + oldBookName + "\n章节：" + oldBookItem)
                    .setPositiveButton("确定", (dialog, which) -> saveSettings())
                    .setNegativeButton("取消", null)
                    .create()
                    .show();
        } else {
            saveSettings();
        }
    }

    /**
     * Every value is taken from the current view texts and fields, and all keys are written before
     * MainService.startSetReadAlarm is called. The activity then closes.
     */
    private void saveSettings() {
        PrefUtils.putBoolean(this, "clock_state", enableSwitch.isChecked());
        PrefUtils.putString(this, "selected_book_id", bookId);
        PrefUtils.putString(this, "selected_book_name", bookText.getText().toString());
        PrefUtils.putString(this, "selected_book_item", bookItemText.getText().toString());
        PrefUtils.putString(this, "selected_book_repeat", repeatText.getText().toString());
        PrefUtils.putInt(this, "selected_book_hour", hour);
        PrefUtils.putInt(this, "selected_book_minute", minute);
        PrefUtils.putString(this, "selected_book_mode", modeText.getText().toString());
        MainService.startSetReadAlarm(this);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 is the request code chooseSection uses. Only RESULT_OK replaces the section text,
        // so a cancelled picker keeps the previous choice.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                String title = data.getStringExtra("title");
                bookItemText.setText(title);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void chooseSection() {
        // 2：可用，1：下载中，3：解压中
        int status = BookManager.getInstance().getBookStatus(bookId);
        if (status == 2) {
            Intent intent = new Intent(this, ClockSelectSectionActivity.class);
            intent.putExtra("bookid", bookId);
            // The current section text is passed along so the picker can know the existing choice.
            intent.putExtra("selectedBookItem", bookItemText.getText());
            startActivityForResult(intent, 1001);
        } else if (status == 1) {
            toast("书本正在下载中");
        } else if (status == 3) {
            toast("书本正在解压中");
        } else {
            // Any status other than 1, 2 or 3 is treated as not downloaded and offers to start the
            // download through BookHelper.requestBookAccess.
            new AlertDialog.Builder(this)
                    .setMessage("要设置本书定时播放，请先下载书本")
                    .setPositiveButton("下载", (dialog, which) -> {
                        BookHelper.requestBookAccess(this, bookId);
                        toast("开始下载书本");
                    })
                    .setNegativeButton("取消", null)
                    .create()
                    .show();
        }
    }


    private void showRepeatDialog() {
        final String oldRepeat = repeatText.getText().toString();
        repeatChecked = new boolean[repeatDays.length];
        for (int i = 0; i < repeatDays.length; i++) {
            // This is a substring test on the stored text. For example, "A C " marks entries A and
            // C as checked and leaves the rest unchecked.
            if (oldRepeat.contains(repeatDays[i])) {
                repeatChecked[i] = true;
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.clock_repeat)
                .setMultiChoiceItems(R.array.repeat_day, repeatChecked, (dialog, which, isChecked) -> {
                    repeatChecked[which] = isChecked;
                })
                .setPositiveButton("确定", (dialog, which) -> {
                    // Each checked day is followed by a space, so checking the first and third
                    // entries gives "A C " with a trailing space. Checking none gives an empty
                    // string, which is still saved as is.
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < repeatDays.length; i++) {
                        if (repeatChecked[i]) {
                            builder.append(repeatDays[i]);
                            builder.append(' ');
                        }
                    }
                    repeatText.setText(builder.toString());
                })
                .create().show();
    }

    private void showTimePicker() {
        // The last argument, false, selects a 12-hour picker. onTimeSet still receives hourOfDay
        // as 0–23, and the field stores that value unchanged.
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                hour = hourOfDay;
                // The qualifier is needed because the parameter named minute shadows the field.
                ClockSettingActivity.this.minute = minute;
                timeText.setText(CommonUtils.formatTime(hourOfDay, minute));
            }
        }, hour, minute, false).show();
    }

    private void showModeDialog() {
        // Any text other than the first option preselects index 1.
        int checkedItem = modeText.getText().toString().equals("连续播放") ? 0 : 1;
        new AlertDialog.Builder(this)
                .setTitle(R.string.clock_mode)
                .setSingleChoiceItems(modeOptions, checkedItem, (dialog, which) -> {
                    // Picking an item closes the dialog at once, so there is no confirm step for
                    // the mode.
                    dialog.dismiss();
                    modeText.setText(modeOptions[which]);
                })
                .create().show();
    }

}
