/*
 * Backs the app's settings screen: it loads a preference layout, hides several categories, fills
 * summaries from stored values, and sends clicks and value changes to dialogs that write new
 * values back to shared preferences. Cache size is measured on a background task when the screen
 * opens, and the download-path and clean-cache entries ignore clicks until that measurement
 * finishes. Cache cleaning and storage moves run as background tasks that show a blocking progress
 * dialog and report the result in a toast. An ExitEvent on the event bus closes the screen,
 * including the one posted after an environment switch.
 */
package com.valletix.jalrorix.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.os.EnvironmentCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.edmodo.rangebar.RangeBar;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.helpdesk.callback.Callback;
import com.valletix.jalrorix.R;
import com.valletix.jalrorix.common.app.AppCompatPreferenceActivity;
import com.valletix.jalrorix.event.CleanCacheEvent;
import com.valletix.jalrorix.receiver.MainService;
import com.valletix.jalrorix.utils.AppUtils;
import com.galveren.flippedjxb.sdk.FlippedjxbConfig;
import com.galveren.ienglish.Listener.IFlipped;
import com.galveren.ienglish.entrance.Flippedjxb;
import com.jalrorix.commonlib.event.ExitEvent;
import com.jalrorix.tools.NoticeHelper;
import com.jalrorix.util.ActivityTask;
import com.jalrorix.util.CommonUtils;
import com.jalrorix.util.FileUtils;
import com.jalrorix.util.NetworkUtils;
import com.jalrorix.util.PrefUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.util.ArrayList;

import jalrorix.booksdk.BookConfig;
import jalrorix.booksdk.BookManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Listens for value changes on the sign-notify, save-time and detect-switcher entries, and handles
 * clicks through onPreferenceTreeClick.
 */
public class SettingsActivity extends AppCompatPreferenceActivity implements Preference.OnPreferenceChangeListener {
    /**
     * Held so onDestroy can cancel a size calculation that is still running.
     */
    private CacheSizeTask cacheSizeTask;
    /**
     * Only the most recent dialog from showMessage is kept here, and dismissProgress closes that
     * one.
     */
    private AlertDialog progressDialog;
    private Preference downloadPathPref;
    private Preference cleanCachePref;
    private Preference brightnessPref;
    /**
     * True from onCreate until CacheSizeTask delivers its result; while set, onPreferenceTreeClick
     * swallows clicks on the download-path and clean-cache entries.
     */
    private boolean cacheCalculating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
        addPreferencesFromResource(R.xml.pref_general);
        refreshNoDisturbSummary();
        findPreference("pref_sign_notify").setOnPreferenceChangeListener(this);
        Preference switcher = findPreference("pref_detect_switcher");
        Preference detectGuide = findPreference("pref_detect_guide");
        detectGuide.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String url = AppUtils.getBaseUrl(SettingsActivity.this) + "/v/push/d/jct3content/004415";
                NoticeHelper.openUrl(url);
                return true;
            }
        });
        switcher.setOnPreferenceChangeListener(this);
        refreshSignNotifySummary();
        // A ListPreference does not show its chosen entry by itself, so the summary is set from
        // getEntry here and updated again in onPreferenceChange.
        ListPreference pref = (ListPreference) findPreference("pref_save_time");
        pref.setSummary(pref.getEntry());
        pref.setOnPreferenceChangeListener(this);
        brightnessPref = findPreference("pref_save_brightness");

        // The stored values are tick indices from 0 to 10, and each tick is 10%, so the defaults 4
        // and 6 give the summary "40%到60%".
        int start = PrefUtils.getInt(this, "safe_brightness_start", 4);
        int end = PrefUtils.getInt(this, "safe_brightness_end", 6);
        String summary = start * 10 +  "%到" + end * 10 + "%";
        brightnessPref.setSummary(summary);

        Preference checkUpdate = findPreference("pref_check_update");
        checkUpdate.setSummary(getString(R.string.current_version, "1.5.1") + "(15002)");
        downloadPathPref = findPreference("pref_download_path");
        String path = FileUtils.getStoragePath(this);
        downloadPathPref.setSummary(path);
        cleanCachePref = findPreference("pref_clean_cache");
        cleanCachePref.setSummary(getString(R.string.size_calculate));
        // The notify, save and detect categories and the sys-info, env-switch and test entries are
        // removed from view, so their click branches below are only reached if the entries stay in
        // the layout.
        PreferenceScreen prefScreen = getPreferenceScreen();
        Preference notify = prefScreen.findPreference("pref_notify");
        prefScreen.removePreference((PreferenceCategory) notify);
        Preference prefEnvSwitch = findPreference("pref_env_switch");
        Preference prefSysInfo = findPreference("pref_sys_info");
        PreferenceCategory other = (PreferenceCategory) prefScreen.findPreference("pref_other");
        other.removePreference(prefSysInfo);
        other.removePreference(prefEnvSwitch);
        other.removePreference(prefScreen.findPreference("pref_test"));
        prefEnvSwitch.setSummary(CommonUtils.isDevMode(this) ? "测试环境" : "正式环境");
        Preference prefSaveSpace = prefScreen.findPreference("pref_save");
        prefScreen.removePreference(prefSaveSpace);
        Preference prefHardwareCheck = prefScreen.findPreference("pref_detect");
        prefScreen.removePreference(prefHardwareCheck);

        // The flag is set before the task starts so that no click can get in between and start a
        // path change or cache clean during the measurement.
        cacheCalculating = true;
        cacheSizeTask = new CacheSizeTask(this);
        cacheSizeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Registered here and unregistered in onDestroy; the exit handler needs this registration.
        EventBus.getDefault().register(this);
    }

    /**
     * The summary text comes entirely from AppUtils, which reads the stored no-disturb hours.
     */
    private void refreshNoDisturbSummary() {
        findPreference("pref_no_disturb_time")
                .setSummary(AppUtils.getNoDisturbSummary(this));
    }

    /**
     * Uses the same default hour, 19, as showSignNotifyDialog, so an unset value shows "每天19点" in
     * both places.
     */
    private void refreshSignNotifySummary() {
        int hour = PrefUtils.getInt(this, "sign_notify_time", 19);
        findPreference("pref_sign_notify_time")
                .setSummary("每天" + hour + "点");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (cacheSizeTask != null) {
            cacheSizeTask.cancel(true);
        }
    }

    /**
     * Runs on the main thread because finish must be called there; the event may be posted from
     * this class or from other code.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void exit(ExitEvent event) {
        finish();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        if (preference.getKey().equals("pref_sign_notify")) {
            // The alarm is restarted so that it follows the new on or off state of the sign
            // reminder.
            MainService.startSignAlarm(this);
        } else if (preference.getKey().equals("pref_save_time")) {
            ListPreference listPreference = (ListPreference) preference;
            // The new value arrives as the entry value string, so its index is looked up to get
            // the matching display label for the summary.
            int index = listPreference.findIndexOfValue((String) value);
            listPreference.setSummary(listPreference.getEntries()[index]);
        } else if (preference.getKey().equals("pref_detect_switcher")) {
            // The switch state is also copied under a separate key, "is_detect", which other code
            // can read.
            PrefUtils.putBoolean(this, "is_detect", (boolean) value);
        }
        return true;
    }

    @SensorsDataInstrumented
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes the screen; every other item goes to the superclass, and the
        // analytics helper records the item in both cases.
        boolean handled;
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        SensorsDataAutoTrackHelper.trackMenuItem(this, item);
        return handled;
    }

    private void showMessage(int res) {
        // The dialog cannot be cancelled, so it stays open until dismissProgress is called,
        // normally from a task's onPostExecute.
        progressDialog = new AlertDialog.Builder(this)
                .setMessage(getString(res))
                .setCancelable(false)
                .create();
        progressDialog.show();
    }

    private void dismissProgress(){
        // The checks make this a no-op when nothing was shown or the dialog is already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, @NonNull Preference preference) {
        if (preference.getKey().equals("pref_download_path")) {
            // Returning early skips the superclass call while the cache size is still being
            // measured.
            if (cacheCalculating) return true;
            showDownloadPathDialog();
        } else if (preference.getKey().equals("pref_clean_cache")) {
            if (cacheCalculating) return true;
            confirmCleanCache();
        } else if (preference.getKey().equals("pref_check_update")) {
            SysConfigTask.checkForUpdate(this);
        } else if (preference.getKey().equals("pref_score")) {
            CommonUtils.openAppMarket(this);
        } else if (preference.getKey().equals("pref_test")) {
            startActivity(new Intent(this, CheckNetActivity.class));
            // The screen finishes after opening the network check activity, so going back does not
            // return here.
            finish();
        } else if (preference.getKey().equals("pref_no_disturb_time")) {
            showNoDisturbDialog();
        } else if (preference.getKey().equals("pref_sign_notify_time")) {
            showSignNotifyDialog();
        } else if (preference.getKey().equals("pref_sys_info")) {
            showSystemInfo();
        } else if (preference.getKey().equals("pref_env_switch")) {
            confirmEnvSwitch();
        } else if (preference.getKey().equals("pref_save_brightness")) {
            showBrightnessDialog();
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    private void confirmEnvSwitch() {
        // Flips the environment flag and restarts the app state. The order matters: the chat
        // client is logged out and set up again, all preferences are cleared, the new flag is
        // written back, and an ExitEvent closes the screens that listen for it.
        new AlertDialog.Builder(this)
                .setMessage("确定要切换吗？将会重启应用!（部分手机可能需要手动重启，如果已登录，请退出并重新登录）")
                .setCancelable(false)
                .setPositiveButton("切换吧", new DialogInterface.OnClickListener() {
                    @SensorsDataInstrumented
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Read before the flag is written, so it holds the old environment; the
                        // later branches use its inverse.
                        boolean isDevEnv = CommonUtils.isDevMode(SettingsActivity.this);
                        PrefUtils.putBoolean(SettingsActivity.this, "is_dev_env", !isDevEnv);
                        // Logout is only attempted when a previous login exists. Its callbacks are
                        // empty, so the steps below run without waiting for it to finish.
                        if (ChatClient.getInstance().isLoggedInBefore()) {
                            ChatClient.getInstance().logout(true, new Callback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError(int code, String error) {
                                }

                                @Override
                                public void onProgress(int progress, String status) {
                                }
                            });
                        }
                        // When the old environment was production (isDevEnv false), the client is
                        // set up with the test options, and the other way round.
                        if (!isDevEnv) {
                            ChatClient.getInstance().init(getApplicationContext(), new ChatClient.Options().setAppkey("YOUR_APP_KEY_TEST").setTenantId("YOUR_TENANT_ID"));
                        } else {
                            ChatClient.getInstance().init(getApplicationContext(), new ChatClient.Options().setAppkey("YOUR_APP_KEY").setTenantId("YOUR_TENANT_ID"));
                        }
                        // clear removes every stored preference, including the flag written a few
                        // lines above, so the flag is written again right after.
                        PrefUtils.clear(SettingsActivity.this);
                        PrefUtils.putBoolean(SettingsActivity.this, "is_dev_env", !isDevEnv);
                        // This activity is also registered for ExitEvent, so posting the event
                        // closes it together with any other listeners.
                        EventBus.getDefault().post(new ExitEvent());
                        SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                    }
                })
                .setNegativeButton("点错了", null)
                .create()
                .show();
    }

    private void showDownloadPathDialog() {
        // Builds one choice for each usable storage volume and shows them in a single-choice
        // dialog; the dialog does not open if there are no volumes or none is usable.
        ArrayList<FileUtils.StorageVolume> storageVolumes = FileUtils.getStorageVolumes(this);
        if (storageVolumes == null) return;
        ArrayList<StorageItem> items = new ArrayList<>();
        for (FileUtils.StorageVolume volume: storageVolumes) {
            File file = new File(volume.path);
            String state = EnvironmentCompat.getStorageState(file);
            // A volume is kept only if its state is unknown or mounted and the directory is
            // writable; every other volume is skipped.
            if (!(state.equals(Environment.MEDIA_UNKNOWN) || state.equals(Environment.MEDIA_MOUNTED)) || !file.canWrite()) continue;
            // Free and total space are formatted and passed into the storage_size string, which
            // becomes the item's label.
            String total = CommonUtils.formatSize(file.getTotalSpace());
            String space = CommonUtils.formatSize(file.getFreeSpace());
            String size = getString(R.string.storage_size, space, total);
            // An app-specific directory is used as it is; any other volume root gets the app
            // directory name appended, so downloads go into a folder of their own.
            if (FileUtils.isAppSpecificDir(file)) {
                StorageItem item = new StorageItem(volume.path, size);
                items.add(item);
            } else {
                String path = volume.path + FileUtils.getAppDirName(this);
                StorageItem item = new StorageItem(path, size);
                items.add(item);
            }
        }
        if (items.isEmpty()) return;
        final String currentPath = FileUtils.getStoragePath(this);
        final ArrayList<StorageItem> storageItems = items;
        new AlertDialog.Builder(this)
                .setTitle(R.string.download_path)
                .setSingleChoiceItems(new StorageAdapter(this, items, currentPath), 0, new DialogInterface.OnClickListener() {
                    @SensorsDataInstrumented
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // which is the position in the adapter, so it indexes the same list the
                        // adapter shows.
                        changeDownloadPath(currentPath, storageItems.get(which).path);
                        SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                    }
                })
                .create()
                .show();
    }

    private void changeDownloadPath(final String oldPath, final String newPath) {
        // Choosing the path that is already in use does nothing, so no confirmation or copy takes
        // place.
        if (oldPath.equals(newPath)) return;
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title)
                .setMessage(R.string.change_storage_message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @SensorsDataInstrumented
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The new path is passed as the task's single parameter; the task reads
                        // the old path again for itself.
                        new ChangeStorageTask(SettingsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newPath);
                        SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                    }
                })
                .setNegativeButton("取消", null)
                .create()
                .show();
    }

    private void confirmCleanCache() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.clean_cache)
                .setMessage(R.string.clean_cache_message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @SensorsDataInstrumented
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // CleanCacheEvent is posted before deletion starts.
                        EventBus.getDefault().post(new CleanCacheEvent());
                        // Both cache directories are passed to the task. getExternalCacheDir can
                        // return null, and ClearCacheTask skips null entries.
                        new ClearCacheTask(SettingsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getCacheDir(), getExternalCacheDir());
                        SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                    }
                })
                .setNegativeButton("取消", null)
                .create()
                .show();
    }

    /**
     * Shows device and app details as bold labels followed by values, in a plain TextView inside a
     * dialog.
     */
    private void showSystemInfo() {
        TextView textView = new TextView(this);
        textView.setPadding(32, 32, 32, 32);
        String text = "<b>UA:</b><br>" + AppUtils.getUserAgent(this) +
                "<br><b>NETWORK:</b><br>" + NetworkUtils.getNetworkType(this) +
                "<br><b>APP_VERSION:</b><br>" + "1.5.1" +
                "<br><b>OS_VERSION:</b><br>" + Build.VERSION.RELEASE +
                "<br><b>BRAND:</b><br>" + Build.BRAND +
                "<br><b>MODEL:</b><br>" + Build.MODEL +
                "<br><b>STORAGE:</b><br>" + FileUtils.getStoragePath(this);

        // Html.fromHtml turns the b and br tags into bold text and line breaks.
        textView.setText(Html.fromHtml(text));
        new AlertDialog.Builder(this)
                .setTitle(R.string.sys_info)
                .setView(textView)
                .setNegativeButton("确定", null)
                .create()
                .show();
    }

    /**
     * Edits the quiet-hours range with two hour pickers that each run from 0 to 23. The start may
     * be later than the end, as in the default from 23 to 7, which crosses midnight.
     */
    private void showNoDisturbDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_no_disturb_time, null);
        final TextView title = (TextView) view.findViewById(R.id.title);
        final NumberPicker fromPicker = (NumberPicker) view.findViewById(R.id.from_time);
        final NumberPicker toPicker = (NumberPicker) view.findViewById(R.id.to_time);

        // Each listener reads the other picker's current value, so the title shows the whole range
        // whichever picker moved.
        fromPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                int to = toPicker.getValue();
                String text = "从" + newVal + "点到" + to + "点";
                title.setText(text);
            }
        });
        toPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                int from = fromPicker.getValue();
                String text = "从" + from + "点到" + newVal + "点";
                title.setText(text);
            }
        });

        int from = PrefUtils.getInt(this, "no_disturb_from", 23);
        int to = PrefUtils.getInt(this, "no_disturb_to", 7);
        fromPicker.setMaxValue(23);
        fromPicker.setMinValue(0);
        fromPicker.setValue(from);

        toPicker.setMaxValue(23);
        toPicker.setMinValue(0);
        toPicker.setValue(to);

        // setValue on a NumberPicker does not call the change listener, so the first title is
        // written here.
        String text = "从" + from + "点到" + to + "点";
        title.setText(text);

        new AlertDialog.Builder(this)
                .setView(view)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @SensorsDataInstrumented
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The values are saved only when the positive button is pressed; closing
                        // the dialog any other way keeps the old hours.
                        int from = fromPicker.getValue();
                        int to = toPicker.getValue();
                        PrefUtils.putInt(SettingsActivity.this, "no_disturb_from", from);
                        PrefUtils.putInt(SettingsActivity.this, "no_disturb_to", to);
                        refreshNoDisturbSummary();
                        SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                    }
                })
                .create()
                .show();
    }

    /**
     * Uses the same key and default hour as refreshSignNotifySummary. After saving, the summary is
     * refreshed and the alarm is scheduled again for the new hour.
     */
    private void showSignNotifyDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_sign_notify_time, null);
        final NumberPicker picker = (NumberPicker) view.findViewById(R.id.notify_time);
        int time = PrefUtils.getInt(this, "sign_notify_time", 19);
        picker.setMaxValue(23);
        picker.setMinValue(0);
        picker.setValue(time);
        new AlertDialog.Builder(this)
                .setView(view)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @SensorsDataInstrumented
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int hour = picker.getValue();
                        PrefUtils.putInt(SettingsActivity.this, "sign_notify_time", hour);
                        refreshSignNotifySummary();
                        MainService.startSignAlarm(SettingsActivity.this);
                        SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                    }
                })
                .create()
                .show();
    }

    /**
     * Shows a range bar for the safe brightness range next to the current system brightness.
     * Changes are saved as the thumbs move, and the button only closes the dialog.
     */
    private void showBrightnessDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_safe_brightness, null);
        final RangeBar rangeBar = (RangeBar) view.findViewById(R.id.rangebar);
        // Eleven ticks give indices 0 to 10, and each index is shown as that many tens of percent.
        rangeBar.setTickCount(11);
        final TextView title = (TextView) view.findViewById(R.id.title);
        TextView current = (TextView) view.findViewById(R.id.current_brightness);
        int start = PrefUtils.getInt(this, "safe_brightness_start", 4);
        int end = PrefUtils.getInt(this, "safe_brightness_end", 6);
        // Stored values outside 0..10 are replaced by the defaults 4 and 6 before they are given
        // to setThumbIndices.
        if (start < 0 || start > 10) {
            start = 4;
        }
        if (end < 0 || end > 10) {
            end = 6;
        }
        rangeBar.setThumbIndices(start, end);
        String text = "安全亮度范围：" + start * 10 + "%到" + end * 10 + "%";
        title.setText(text);
        try {
            // In automatic mode there is no fixed level to show, so a text label is shown instead
            // of a percentage.
            int mode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                current.setText("当前系统亮度：自动调节");
            } else {
                int i = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                // The system brightness runs from 0 to 255 and is scaled with integer division;
                // for example, 128 gives 12800 / 255 = 50, so "50%" is shown.
                current.setText("当前系统亮度：" + (i * 100 / 255) + "%");
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onIndexChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex) {
                // Each thumb move writes both indices at once and updates the preference summary,
                // so cancelling the dialog does not undo a change.
                PrefUtils.putInt(SettingsActivity.this, "safe_brightness_start", leftPinIndex);
                PrefUtils.putInt(SettingsActivity.this, "safe_brightness_end", rightPinIndex);
                int start = leftPinIndex * 10;
                int end = rightPinIndex * 10;
                brightnessPref.setSummary(start + "%到" + end + "%");
                String text = "安全亮度范围：" + start + "%到" + end + "%";
                title.setText(text);
            }
        });
        new AlertDialog.Builder(this)
                .setView(view)
                .setPositiveButton("确定", null)
                .create()
                .show();
    }

    /**
     * Adds up the sizes of the internal and external cache directories on a worker thread, then
     * shows the total in the clean-cache summary.
     */
    private static class CacheSizeTask extends ActivityTask<SettingsActivity, Void, Void, Long> {

        CacheSizeTask(SettingsActivity o) {
            super(o);
        }

        @Override
        protected Long doInBackground(SettingsActivity activity, Void... params) {
            return FileUtils.getDirSize(activity.getCacheDir()) + FileUtils.getDirSize(activity.getExternalCacheDir());
        }

        @Override
        protected void onPostExecute(SettingsActivity activity, Long size) {
            // The activity argument can be null, as this check allows for, and a finishing screen
            // is left alone; in both cases the flag stays set.
            if (activity == null || activity.isFinishing()) return;
            // Clearing the flag here allows clicks on the path and clean-cache entries again.
            activity.cacheCalculating = false;
            if (activity.cleanCachePref == null) return;
            activity.cleanCachePref.setSummary(activity.getString(R.string.cache_size, CommonUtils.formatSize(size)));
        }
    }

    /**
     * Deletes the cache directories it is given while a progress dialog is shown, then reports
     * success or failure in a toast.
     */
    private static class ClearCacheTask extends ActivityTask<SettingsActivity, File, Void, Boolean> {

        ClearCacheTask(SettingsActivity o) {
            super(o);
        }

        @Override
        protected void onPreExecute(SettingsActivity activity) {
            if (activity != null) {
                activity.showMessage(R.string.clean_ing);
            }
        }

        @Override
        protected Boolean doInBackground(SettingsActivity activity, File... files) {
            try {
                for (File file: files) {
                    // Null entries and paths that are not directories are skipped, so a missing
                    // external cache does not make the clean fail.
                    if (file != null && file.isDirectory()) {
                        FileUtils.deleteDir(file);
                    }
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(SettingsActivity activity, Boolean b) {
            if (activity == null || activity.isFinishing()) return;
            activity.dismissProgress();
            CommonUtils.showToast(activity, b ? R.string.clean_success : R.string.clean_fail);
            // After a successful clean, the summary shows 0B and the stored cache_size value is
            // reset to 0.
            if (b) {
                activity.cleanCachePref.setSummary(activity.getString(R.string.cache_size, "0B"));
                PrefUtils.putLong(activity, "cache_size", 0L);
            }
        }
    }

    /**
     * Moves the download directory to a new storage path on a worker thread: it saves the new
     * path, copies and deletes the old directory, and puts the old path back if anything throws.
     */
    private static class ChangeStorageTask extends ActivityTask<SettingsActivity, String, Void, Boolean> {

        ChangeStorageTask(SettingsActivity o) {
            super(o);
        }

        @Override
        protected void onPreExecute(SettingsActivity activity) {
            if (activity != null) {
                activity.showMessage(R.string.change_storage_ing);
            }
        }

        @Override
        protected Boolean doInBackground(SettingsActivity activity, String... params) {
            // The old path and old directory are read before setStoragePath, and the new directory
            // after it, so the two getDownloadDir calls give the copy source and the copy target.
            String oldPath = FileUtils.getStoragePath(activity);
            String newPath = params[0];
            File oldDir = AppUtils.getDownloadDir(activity);
            FileUtils.setStoragePath(activity, newPath);
            File newDir = AppUtils.getDownloadDir(activity);

            boolean success;
            try {
                FileUtils.copyDir(oldDir, newDir);
                // The old directory is deleted only after copyDir returns without throwing.
                FileUtils.deleteDir(oldDir);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
                // Putting back the old path means a failed move leaves the stored setting as it
                // was before.
                FileUtils.setStoragePath(activity, oldPath);
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(SettingsActivity activity, Boolean b) {
            if (activity == null || activity.isFinishing()) return;
            // The path is read again instead of taken from the task argument, so after a failure
            // the libraries are set up with the old path that was restored.
            String newPath = FileUtils.getStoragePath(activity);
            File newDir = AppUtils.getDownloadDir(activity);
            // The book manager and the other download library are both pointed at the current
            // download directory; the second one saves under a "jxb" subfolder of it.
            BookConfig bookConfig = new BookConfig.BookConfigBuilder().setBooksDir(newDir).build();
            BookManager.getInstance().configure(bookConfig);
            String parent = newDir.getAbsolutePath() + File.separator + "jxb";
            FlippedjxbConfig config = new FlippedjxbConfig.Builder().setSavePath(parent).build();
            Flippedjxb.getInstance().initConfig(config);
            Flippedjxb.getService(IFlipped.class).syncDownloadInfo(activity,null);
            activity.downloadPathPref.setSummary(newPath);
            activity.dismissProgress();
            CommonUtils.showToast(activity, b ? R.string.change_storage_success : R.string.change_storage_fail);
        }
    }

    /**
     * Holds one choice in the storage dialog: the full path to use and a label with its free and
     * total space.
     */
    static class StorageItem {
        String label;
        String path;
        StorageItem(String path, String label) {
            this.path = path;
            this.label = label;
        }
    }

    /**
     * Builds the rows of the storage dialog from a list of StorageItem objects, marking the row
     * whose path matches the path in use.
     */
    static class StorageAdapter extends BaseAdapter {
        ArrayList<StorageItem> items;
        String selectedPath;
        Context context;

        StorageAdapter(Context context, ArrayList<StorageItem> items, String selectedPath) {
            this.context = context;
            this.items = items;
            this.selectedPath = selectedPath;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated only when there is no view to reuse; a reused row has all four of
            // its fields set again below.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_select_storage_item, parent, false);
            }
            TextView title = (TextView) convertView.findViewById(android.R.id.text1);
            TextView path = (TextView) convertView.findViewById(android.R.id.text2);
            TextView size = (TextView) convertView.findViewById(android.R.id.summary);
            RadioButton cb = (RadioButton) convertView.findViewById(android.R.id.checkbox);
            // The row title uses the position plus one, so the first volume is labelled as number
            // 1.
            title.setText(context.getString(R.string.storage, position+1));
            path.setText(items.get(position).path);
            size.setText(items.get(position).label);
            // The check compares path strings exactly, so a path that differs only in form from
            // the saved path is not marked.
            cb.setChecked(selectedPath.equals(items.get(position).path));
            return convertView;
        }
    }
}
