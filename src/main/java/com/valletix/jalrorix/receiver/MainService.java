/*
 * Runs the app's background jobs in one IntentService: static start methods each build an Intent
 * with an action string and extras, and onHandleIntent handles them one at a time on its worker
 * thread. The system-config request is the exception: onStart handles it on the calling thread by
 * launching an AsyncTask. Config refresh, the weekly reminder and the daily read alarm reschedule
 * themselves through AlarmManager PendingIntents that target this same service, so they recur
 * without a caller. Other jobs post JSON to the API host, refresh book access tokens, and run a
 * network check whose results go to EventBus and preferences. One job downloads an update file
 * with resume support and a progress notification that shares one id with the error notification.
 */
package com.valletix.jalrorix.receiver;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valletix.jalrorix.R;
import com.valletix.jalrorix.book.CheckTokenActivity;
import com.valletix.jalrorix.event.ItemResultEvent;
import com.valletix.jalrorix.model.SysConfig;
import com.valletix.jalrorix.ui.CheckNetActivity;
import com.valletix.jalrorix.ui.SysConfigTask;
import com.valletix.jalrorix.ui.UpdateDialogActivity;
import com.valletix.jalrorix.utils.AppUtils;
import com.valletix.jalrorix.utils.BookTokenUtils;
import com.valletix.jalrorix.utils.PreferenceStore;
import com.valletix.jalrorix.utils.UsageRecorder;
import com.jalrorix.util.AppHelper;
import com.jalrorix.util.CommonUtils;
import com.jalrorix.util.FileNameUtils;
import com.jalrorix.util.FileUtils;
import com.jalrorix.util.Logger2;
import com.jalrorix.util.NetworkUtils;
import com.jalrorix.util.PrefUtils;
import com.jalrorix.util.http.HttpClientHolder;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jalrorix.booksdk.BookManager;
import jalrorix.booksdk.bean.Book2;
import jalrorix.booksdk.bean.BookModifyInfo;
import jalrorix.booksdk.bean.ReadRecord;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class MainService extends IntentService {
    private static final String TAG = "MainService";

    /**
     * Action strings route each start Intent. The AlarmManager PendingIntents built below reuse
     * them, so each alarm re-enters the same branch.
     */
    private static final String ACTION_SYS_CONFIG = "com.valletix.jalrorix.action.SYS_CONFIG";
    private static final String ACTION_CHECK_NET = "com.valletix.jalrorix.action.CHECK_NET";
    private static final String ACTION_UPDATE_TOKEN = "com.valletix.jalrorix.action.UPDATE_TOKEN";
    private static final String ACTION_SET_ALARM = "com.valletix.jalrorix.action.SET_ALARM";
    private static final String ACTION_SHOW_NOTIFY = "com.valletix.jalrorix.action.SHOW_NOTIFY";
    private static final String ACTION_DOWNLOAD_ERROR = "com.valletix.jalrorix.action.DOWNLOAD_ERROR";
    private static final String ACTION_DOWNLOAD_FINISH = "com.valletix.jalrorix.action.DOWNLOAD_FINISH";
    private static final String ACTION_INIT_BOOK = "com.valletix.jalrorix.action.INIT_BOOK";
    private static final String ACTION_SET_READ_ALARM = "com.valletix.jalrorix.action.SET_READ_ALARM";
    private static final String ACTION_READ_ALARM = "com.valletix.jalrorix.action.READ_ALARM";
    private static final String ACTION_BG_DOWNLOAD = "com.valletix.jalrorix.action.BG_DOWNLOAD";
    private static final String ACTION_SIGN_ALARM = "com.valletix.jalrorix.action.SIGN_ALARM";
    private static final String ACTION_SIGN_ALARM_NOTIFY = "com.valletix.jalrorix.action.SIGN_ALARM_NOTIFY";
    private static final String ACTION_UPLOAD_STATISTICS = "com.valletix.jalrorix.action.UPLOAD_STATISTICS";

    /**
     * Content type for every JSON POST body this class sends.
     */
    public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Cleared at the start of each network check and read between its steps. Setting it to true
     * from elsewhere stops the remaining checks and suppresses their EventBus results and the
     * CheckNetActivity launch.
     */
    public static boolean cancelled = false;

    /**
     * Only the most recent config task is kept, and a new request cancels it if it is still
     * running. The field belongs to this service instance, so it starts as null again whenever the
     * service is recreated.
     */
    private SysConfigTask sysConfigTask;

    /**
     * force skips the two-hour throttle applied in onStart.
     */
    public static void startSysConfig(Context context, boolean force) {
        Intent intent = new Intent(context, MainService.class);
        intent.setAction(ACTION_SYS_CONFIG);
        intent.putExtra("force", force);
        context.startService(intent);
    }

    /**
     * show is false for a background check, which lets runNetCheck open CheckNetActivity itself on
     * failure, at most once every three days.
     */
    public static void startCheckNet(Context context, boolean show) {
        Intent intent = new Intent(context, MainService.class);
        intent.setAction(ACTION_CHECK_NET);
        intent.putExtra("show", show);
        context.startService(intent);
    }

    /**
     * force refreshes tokens for every downloaded book; otherwise only expiring free-book tokens
     * are refreshed, plus charged books once a day.
     */
    public static void startUpdateToken(Context context, boolean force) {
        Intent intent = new Intent(context, MainService.class);
        intent.setAction(ACTION_UPDATE_TOKEN);
        intent.putExtra("force", force);
        context.startService(intent);
    }

    public static void startSetAlarm(Context context) {
        Intent intent = new Intent(context, MainService.class);
        intent.setAction(ACTION_SET_ALARM);
        context.startService(intent);
    }

    /**
     * Every value travels as a string extra except failed; reportDownloadFinish forwards them to
     * the server unchanged.
     */
    public static void startDownloadFinish(Context context, String url, String bookId, String speed, String size, String version, boolean failed) {
        Intent intent = new Intent(context, MainService.class);
        intent.setAction(ACTION_DOWNLOAD_FINISH);
        intent.putExtra("url", url);
        intent.putExtra("bookId", bookId);
        intent.putExtra("speed", speed);
        intent.putExtra("size", size);
        intent.putExtra("version", version);
        intent.putExtra("failed", failed);
        context.startService(intent);
    }

    public static void startInitBook(Context context) {
        Intent intent = new Intent(context, MainService.class);
        intent.setAction(ACTION_INIT_BOOK);
        context.startService(intent);
    }

    public static void startSignAlarm(Context context) {
        Intent intent = new Intent(context, MainService.class);
        intent.setAction(ACTION_SIGN_ALARM);
        context.startService(intent);
    }

    public static void startSetReadAlarm(Context context) {
        Intent intent = new Intent(context, MainService.class);
        intent.setAction(ACTION_SET_READ_ALARM);
        context.startService(intent);
    }

    /**
     * filePath is the final file; the data is first written to filePath plus "_tmp" so a later
     * call can resume from it.
     */
    public static void startBgDownload(Context context, String url, String filePath) {
        Intent intent = new Intent(context, MainService.class);
        intent.setAction(ACTION_BG_DOWNLOAD);
        intent.putExtra("url", url);
        intent.putExtra("filePath", filePath);
        context.startService(intent);
    }

    /** Uploads the reading times and scores kept by UsageRecorder. */
    public static void uploadStatistics(Context context) {
        Intent intent = new Intent(context, MainService.class);
        intent.setAction(ACTION_UPLOAD_STATISTICS);
        context.startService(intent);
    }

    /** Offers an update that was already downloaded in the background (a silent update). */
    public static void checkUpdate(Context context) {
        // Only a silent update counts. The broadcast is sent only if the file whose path
        // UpdateDialogActivity derives from diff_url already exists; with no config or no update,
        // nothing happens.
        SysConfig config = SysConfigTask.readSysConfig(context);
        if (config != null && config.update_info != null && config.update_info.has_update && config.update_info.silent
                && UpdateDialogActivity.getDownloadFile(config.update_info.diff_url).exists()) {
            context.sendBroadcast(new Intent("com.valletix.jalrorix.ACTION_SHOW_UPDATE"));
        }
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public MainService() {
        super("MainService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // attach and detach bracket the service's lifetime, so AppHelper has this context while
        // the service exists.
        AppHelper.attach(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppHelper.detach();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action) && action.equals(ACTION_SYS_CONFIG)) {
                Log.i(TAG, "start sysconfig");
                boolean force = intent.getBooleanExtra("force", false);
                long time = PrefUtils.getLong(this, "sysconfig_time", 0L);
                long current = System.currentTimeMillis();
                // The throttle is 2 hours (7,200,000 ms). With the last run stored at 10:00, a
                // non-forced request at 11:30 is skipped while one at 12:00 runs. The time is
                // stored before the task runs, so a failed fetch still counts as a run.
                if (force || current - time >= 2 * 60 * 60 * 1000) {
                    PrefUtils.putLong(this, "sysconfig_time", current);
                    // cancel(true) interrupts the earlier task, so two fetches do not overlap.
                    if (sysConfigTask != null && !sysConfigTask.isCancelled()) {
                        Log.w(TAG, "cancel prev sysconfig");
                        sysConfigTask.cancel(true);
                    }
                    sysConfigTask = new SysConfigTask(getApplicationContext());
                    // THREAD_POOL_EXECUTOR lets the fetch run beside other AsyncTasks instead of
                    // waiting on the serial default executor.
                    sysConfigTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // Both branches arm the next check 30 minutes out, so the cycle continues even
                    // when a request is throttled.
                    scheduleSysConfigAlarm();
                } else {
                    Logger2.info(TAG, "sysconfig time limit, just return");
                    scheduleSysConfigAlarm();
                }
                // Passing the Intent on lets IntentService track this start id, so the service can
                // stop itself once its queue is empty.
                super.onStart(intent, startId);
                return;
            }
        }
        super.onStart(intent, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one Intent at a time, so the blocking network
        // calls below are allowed and jobs never run concurrently with each other.
        Log.i(TAG, "start onHandleIntent: " + intent);
        if (intent != null) {
            final String action = intent.getAction();
            Log.i(TAG, "onHandleIntent: " + action);
            switch (action) {
                case ACTION_CHECK_NET:
                    // Defaults to true here, but startCheckNet always sets the extra.
                    boolean show = intent.getBooleanExtra("show", true);
                    runNetCheck(show);
                    break;

                case ACTION_UPDATE_TOKEN:
                    // Token errors are printed and swallowed, so the worker thread moves on to the
                    // next Intent.
                    try {
                        boolean force = intent.getBooleanExtra("force", false);
                        if (force) {
                            refreshToken();
                        } else {
                            checkUpdateToken();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case ACTION_SET_ALARM:
                    scheduleNotificationAlarm();
                    break;

                case ACTION_SHOW_NOTIFY:
                    showNotification();
                    break;

                case ACTION_SIGN_ALARM:
                    break;

                case ACTION_SIGN_ALARM_NOTIFY:
                    break;

                case ACTION_DOWNLOAD_ERROR:
                    String url = intent.getStringExtra("url");
                    String bookId = intent.getStringExtra("bookId");
                    // isBackup selects which of two analytics event names is reported.
                    boolean isBackup = intent.getBooleanExtra("isBackup", false);
                    reportDownloadException(url, bookId, isBackup);
                    break;

                case ACTION_DOWNLOAD_FINISH:
                    String downloadUrl = intent.getStringExtra("url");
                    String downloadBookId = intent.getStringExtra("bookId");
                    String downloadSpeed = intent.getStringExtra("speed");
                    String downloadSize = intent.getStringExtra("size");
                    String version = intent.getStringExtra("version");
                    boolean failed = intent.getBooleanExtra("failed", false);
                    reportDownloadFinish(downloadUrl, downloadBookId, downloadSpeed, downloadSize, version, failed);
                    break;

                case ACTION_INIT_BOOK:
                    try {
                        initDownloadedBooks();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case ACTION_SET_READ_ALARM:
                    setNextReadAlarm();
                    break;

                case ACTION_READ_ALARM:
                    handleReadAlarm();
                    break;

                case ACTION_UPLOAD_STATISTICS:
                    uploadRecords();
                    break;

                case ACTION_BG_DOWNLOAD:
                    String url2 = intent.getStringExtra("url");
                    String filePath = intent.getStringExtra("filePath");
                    downloadUpdate(url2, filePath);
                    break;
            }
        }
        Log.i(TAG, "end onHandleIntent ");
    }

    /**
     * Sends the stored records as one JSON body and passes the same record object to removeRecords
     * only on a 2xx response. An offline device or a failed upload keeps the records for the next
     * call; with no records, nothing is sent.
     */
    private void uploadRecords() {
        ReadRecord record = UsageRecorder.getRecords(this);
        if (record == null || !NetworkUtils.isNetworkAvailable(this)) {
            return;
        }
        Request request = new Request.Builder()
                .url(AppUtils.getApiHost(this) + "/api/app/readrecord")
                .post(RequestBody.create(JSON_TYPE, new Gson().toJson(record)))
                .build();
        // try-with-resources closes the response on every path, including non-2xx replies.
        try (Response response = HttpClientHolder.getClient().newCall(request).execute()) {
            if (response.isSuccessful()) {
                UsageRecorder.removeRecords(this, record);
            }
        } catch (IOException e) {
            Logger2.warn(TAG, "upload records: " + e);
        }
    }

    /**
     * Arms or cancels the daily read alarm according to the clock_state preference. Request code 0
     * with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this action, so at most one
     * read alarm is pending.
     */
    private void setNextReadAlarm() {
        Intent service = new Intent(this, MainService.class);
        service.setAction(ACTION_READ_ALARM);
        PendingIntent pending = PendingIntent.getService(this, 0, service, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        boolean state = PrefUtils.getBoolean(this, "clock_state", false);
        if (state) {
            // With nothing stored, the alarm time defaults to 07:00.
            int hour = PrefUtils.getInt(this, "selected_book_hour", 7);
            int minute = PrefUtils.getInt(this, "selected_book_minute", 0);
            Calendar calendar = Calendar.getInstance();
            long timeInMillis = System.currentTimeMillis();
            calendar.setTimeInMillis(timeInMillis);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            // A time not later than now moves one day ahead. At 08:15 with the alarm set for
            // 07:00, today's 07:00 has passed, so the alarm goes to tomorrow at 07:00; at 06:30 it
            // stays today.
            if (calendar.getTimeInMillis() <= timeInMillis) {
                calendar.add(Calendar.SECOND, 24 * 60 * 60);
            }
            Logger2.debug(TAG, "setNextReadAlarm: " + calendar.getTime());
            // From API 31 an exact alarm needs the app to be allowed to set one, else it throws.
            if (Build.VERSION.SDK_INT >= 19 && (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms())) {
                am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
            }
        } else {
            Logger2.debug(TAG, "cancel read alarm");
            // Cancelling with a matching PendingIntent clears any read alarm armed earlier.
            am.cancel(pending);
        }
    }

    /**
     * Rearms first, so the next day's alarm is set even when this one opens nothing.
     */
    private void handleReadAlarm() {
        Logger2.debug(TAG, "onReadAlarm");
        setNextReadAlarm();

        // Inside the quiet period the alarm is consumed without launching anything.
        boolean inNoDisturbPeriod = AppUtils.isInNoDisturbPeriod(this);
        if (!inNoDisturbPeriod) {
            Calendar calendar = Calendar.getInstance();
            long timeInMillis = System.currentTimeMillis();
            calendar.setTimeInMillis(timeInMillis);
            int today = calendar.get(Calendar.DAY_OF_WEEK);
            String[] repeat_day = getResources().getStringArray(R.array.repeat_day);
            String curRepeat = getDayName(today, repeat_day);

            // The default repeat string is the first five array names joined by spaces, which
            // getDayName maps to Monday through Friday.
            String defVal = repeat_day[0] + " " + repeat_day[1] + " " + repeat_day[2] + " " + repeat_day[3] + " " + repeat_day[4];
            String repeatString = PrefUtils.getString(this, "selected_book_repeat", defVal);
            String mode = PrefUtils.getString(this, "selected_book_mode", "连续播放");
            String section = PrefUtils.getString(this, "selected_book_item", "");
            // Matching is by substring of the stored space-separated names, so the stored string
            // must contain today's name exactly as getDayName returns it.
            if (repeatString.contains(curRepeat)) {
                String bookId = PrefUtils.getString(this, "selected_book_id", "");
                if (!TextUtils.isEmpty(bookId)) {
                    // Starting an activity from a service requires FLAG_ACTIVITY_NEW_TASK.
                    // clock=true marks the launch as coming from the alarm, and mode and section
                    // pass through unchanged.
                    Intent intent1 = new Intent(this, CheckTokenActivity.class);
                    intent1.putExtra("bookId", bookId);
                    intent1.putExtra("mode", mode);
                    intent1.putExtra("section", section);
                    intent1.putExtra("clock", true);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent1);
                }
            }
        }
    }

    /**
     * Maps Calendar's DAY_OF_WEEK (Sunday=1 to Saturday=7) onto an array ordered Monday first; for
     * example, TUESDAY (3) returns repeat_day[1] and SUNDAY (1) returns repeat_day[6]. The array
     * needs at least seven entries.
     */
    private String getDayName(int today, String[] repeat_day) {
        String curRepeat;
        switch (today) {
            case Calendar.MONDAY:
                curRepeat = repeat_day[0];
                break;
            case Calendar.TUESDAY:
                curRepeat = repeat_day[1];
                break;
            case Calendar.WEDNESDAY:
                curRepeat = repeat_day[2];
                break;
            case Calendar.THURSDAY:
                curRepeat = repeat_day[3];
                break;
            case Calendar.FRIDAY:
                curRepeat = repeat_day[4];
                break;
            case Calendar.SATURDAY:
                curRepeat = repeat_day[5];
                break;
            case Calendar.SUNDAY:
                curRepeat = repeat_day[6];
                break;
            default:
                curRepeat = "";
        }
        return curRepeat;
    }

    /**
     * Fires ACTION_SYS_CONFIG 30 minutes from now with RTC, which does not wake the device, so
     * delivery may wait until the device is awake. The alarm lands in onStart, where the two-hour
     * throttle decides whether a fetch actually runs, and FLAG_CANCEL_CURRENT keeps only the
     * newest alarm.
     */
    private void scheduleSysConfigAlarm() {
        Intent service = new Intent(this, MainService.class);
        service.setAction(ACTION_SYS_CONFIG);
        PendingIntent pending = PendingIntent.getService(this, 0, service, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.MINUTE, 30);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Logger2.debug(TAG, "set sysconfig alarm at: " + calendar.getTime());
        am.set(AlarmManager.RTC, calendar.getTimeInMillis(), pending);
    }

    /**
     * Clears any reminder already shown, then arms ACTION_SHOW_NOTIFY for seven days (604,800
     * seconds) from now. Each call pushes the reminder back a full week and replaces the earlier
     * alarm.
     */
    private void scheduleNotificationAlarm() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(10086);

        Intent service = new Intent(this, MainService.class);
        service.setAction(ACTION_SHOW_NOTIFY);
        PendingIntent pending = PendingIntent.getService(this, 0, service, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, 7 * 24 * 60 * 60);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Logger2.debug(TAG, "setNotificationAlarm: " + calendar.getTime());
        am.set(AlarmManager.RTC, calendar.getTimeInMillis(), pending);
    }

    /**
     * Posts the reminder under the same id that scheduleNotificationAlarm cancels. Tapping it
     * opens the app's launch activity and dismisses the notification.
     */
    private void showNotification() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.notify(10086, new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notify_text))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(this, R.color.theme_color))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_notification)
                .build());
    }

    /**
     * Resolves the download host to an IP address and sends it with the book id, URL and user id
     * as one analytics event. A malformed URL or failed lookup throws, and the event is dropped.
     */
    private void reportDownloadException(String url, String bookId, boolean isBackup) {
        try {
            HashMap<String, String> attr = new HashMap<>();
            URL url1 = new URL(url);
            InetAddress byName = InetAddress.getByName(url1.getHost());
            String hostAddress = byName.getHostAddress();
            attr.put("book_id", bookId);
            String request = isBackup ? "download_exception_backup" : "download_exception";
            attr.put("url", url);
            attr.put("domain", hostAddress);
            attr.put("user_id", CommonUtils.getUserId(this));
            MobclickAgent.onEvent(this, request, attr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the download result to /api/app/download_notify when the network is up, then records a
     * download_finish analytics event carrying only the book id. Any exception, including a DNS
     * failure for the host, skips every later step, including the analytics event.
     */
    private void reportDownloadFinish(final String url, final String book_id, final String speed, final String size, final String version, final boolean failed) {
        try {
            HashMap<String, Object> attr = new HashMap<>();
            attr.put("book_id", book_id);
            // An empty URL yields an empty cdn_ip instead of a lookup.
            if (!TextUtils.isEmpty(url)) {
                URL url1 = new URL(url);
                InetAddress byName = InetAddress.getByName(url1.getHost());
                String hostAddress = byName.getHostAddress();
                attr.put("cdn_ip", hostAddress);
            } else {
                attr.put("cdn_ip", "");
            }
            attr.put("downloadurl", url);
            attr.put("speed", speed);
            attr.put("size", size);
            attr.put("version", version);
            // failed is stored as a Boolean, so Gson writes it as a JSON boolean while the other
            // values are strings.
            attr.put("failed", failed);
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                Gson gson = new Gson();
                String json = gson.toJson(attr);
                RequestBody body = RequestBody.create(JSON_TYPE, json);
                String host = AppUtils.getApiHost(getApplicationContext());
                String url2 = host + "/api/app/download_notify";
                Request request = new Request.Builder()
                        .url(url2)
                        .post(body)
                        .build();
                // The reply body is only logged; nothing else depends on it.
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.isSuccessful()) {
                    String str = response.body().string();
                    Logger2.debug(TAG, "response:" + str);
                }
                if (response.body() != null) {
                    response.body().close();
                }
            }
            HashMap<String, String> attr1 = new HashMap<>();
            attr1.put("book_id", book_id);
            MobclickAgent.onEvent(this, "download_finish", attr1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs three check stages in order: DNS answers against expected IPs, then HTML files, then
     * static files against expected MD5 hashes. After each stage it posts an ItemResultEvent with
     * index 0, 1 or 2 unless cancelled, then stores all details as JSON under check_dns_hijack. It
     * does nothing when the config or its safety_check section is absent.
     */
    private void runNetCheck(boolean show) {
        Logger2.verbose("checkNet");
        SysConfig config = SysConfigTask.readSysConfig(this);
        if (config != null && config.safety_check != null) {

            // The flag is static and outlives earlier checks, so it is reset before this run.
            cancelled = false;

            // netCheck holds the three detail maps by reference, so entries added later still
            // appear in the JSON written at the end.
            HashMap<String, Object> netCheck = new HashMap<>();
            HashMap<String, String> domainInfo = new HashMap<>();
            HashMap<String, String> htmlCheck = new HashMap<>();
            HashMap<String, String> resCheck = new HashMap<>();
            netCheck.put("domain_info", domainInfo);
            netCheck.put("html_error", htmlCheck);
            netCheck.put("static_error", resCheck);

            Logger2.debug(TAG, "check hosts");
            boolean checkResult = true;
            WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo connectionInfo = wifiMgr.getConnectionInfo();
            DhcpInfo dhcpInfo = wifiMgr.getDhcpInfo();
            // Wi-Fi connection and DHCP details are stored next to the lookups.
            domainInfo.put("connection_info", connectionInfo.toString());
            domainInfo.put("dhcp_info", dhcpInfo.toString());
            for (SysConfig.DomainCheck domainCheck : config.safety_check.domain_ck) {
                if (cancelled)
                    break;
                try {
                    InetAddress address = InetAddress.getByName(domainCheck.domain);
                    String hostAddress = address.getHostAddress();
                    domainInfo.put(domainCheck.domain, hostAddress);
                    // A domain fails only when both the expected IP and the resolved address are
                    // non-empty and differ. A domain that does not resolve is printed, left out of
                    // the map and not counted as a failure.
                    if (!TextUtils.isEmpty(domainCheck.ip) && !TextUtils.isEmpty(hostAddress) && !hostAddress.equals(domainCheck.ip)) {
                        checkResult = false;
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
            if (!cancelled)
                EventBus.getDefault().post(new ItemResultEvent(0, checkResult));

            // This separate client uses a 10 s connect timeout, 20 s read and write timeouts and
            // no redirect following, so checkUrlFile sees each 3xx itself and records where it
            // points.
            OkHttpClient client = HttpClientHolder.newClientBuilder()
                    .connectTimeout(10 * 1000, TimeUnit.MILLISECONDS)
                    .readTimeout(20 * 1000, TimeUnit.MILLISECONDS)
                    .writeTimeout(20 * 1000, TimeUnit.MILLISECONDS)
                    .followRedirects(false)
                    .build();

            Logger2.debug(TAG, "check html");
            boolean htmlResult = true;
            for (SysConfig.FileCheck fileCheck : config.safety_check.html_ck) {
                if (cancelled)
                    break;
                if (!checkUrlFile(client, fileCheck.url, fileCheck.md5, htmlCheck)) {
                    htmlResult = false;
                }
            }

            if (!cancelled)
                EventBus.getDefault().post(new ItemResultEvent(1, htmlResult));

            Logger2.debug(TAG, "check res");
            boolean resResult = true;
            for (SysConfig.FileCheck fileCheck : config.safety_check.static_ck) {
                if (cancelled)
                    break;
                if (!checkUrlFile(client, fileCheck.url, fileCheck.md5, resCheck)) {
                    resResult = false;
                }
            }
            if (!cancelled)
                EventBus.getDefault().post(new ItemResultEvent(2, resResult));

            Gson gson = new Gson();
            String json = gson.toJson(netCheck);
            PrefUtils.putString(this, "check_dns_hijack", json);

            long time = PrefUtils.getLong(MainService.this, "show_check_time", 0L);
            long current = System.currentTimeMillis();
            // The activity opens only for a background check (show false) with at least one failed
            // stage, and at most once per three days. If it was last shown on day 0, a failure on
            // day 2 is stored silently, while one on day 4 opens it.
            if (!cancelled && !show && (!checkResult || !htmlResult || !resResult) && current - time > 3 * 24 * 60 * 60 * 1000) {
                Intent intent = new Intent(MainService.this, CheckNetActivity.class);
                intent.putExtra("need_check", false);
                intent.putExtra("hostsResult", checkResult ? 0 : 1);
                intent.putExtra("htmlResult", htmlResult ? 0 : 1);
                intent.putExtra("resResult", resResult ? 0 : 1);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                PrefUtils.putLong(MainService.this, "show_check_time", current);
            }
        }
    }

    /**
     * Fetches the URL with the cache bypassed, writes the body to a cache file and compares that
     * file's MD5 with md5. The result is false only on a hash mismatch, including one found down a
     * redirect chain; HTTP errors and connection failures are logged in the map but still return
     * true.
     */
    private boolean checkUrlFile(OkHttpClient client, String url, String md5, HashMap<String, String> htmlCheck) {
        String log = null;
        String headers = null;
        CacheControl cacheControl = CacheControl.FORCE_NETWORK;
        Request request = new Request.Builder()
                .cacheControl(cacheControl)
                .url(url)
                .build();
        Call call = client.newCall(request);
        boolean result = true;
        Response response = null;
        try {
            File tmpFile = FileUtils.getCacheFile(MainService.this, url);
            response = call.execute();
            headers = response.headers().toString();
            if (response.isRedirect()) {
                String location = response.header("Location");
                // Passing null keeps redirected URLs out of the map; the top-level entry records
                // the redirect's outcome and target.
                result = checkUrlFile(client, location, md5, null);
                log = "redirect(" + result + "):" + location;
            } else if (response.isSuccessful()) {
                InputStream is = response.body().byteStream();
                FileUtils.writeToFile(is, tmpFile);
                is.close();
                String fileMd5 = FileNameUtils.fileMd5(tmpFile);
                if (!fileMd5.equals(md5)) {
                    result = false;
                }
                log = "success:" + response.code();
            } else {
                log = "fail:" + response.code();
            }
            if (response.body() != null) {
                response.body().close();
            }
        } catch (IOException e) {
            log = "connect fail:" + e.getMessage();
            e.printStackTrace();
        } finally {
            if (response != null && response.body() != null) {
                response.body().close();
            }
        }
        if (htmlCheck != null) {
            // Response headers are appended only when the result is false, so mismatch entries
            // carry the headers of the response that was checked.
            log = result ? log : log + "," + headers;
            htmlCheck.put(url, log);
        }
        return result;
    }

    /**
     * Collects downloaded books that need a token and syncs them in one call. A charged book is
     * queued at most once per 24 hours, tracked by token_check_time, which is stamped before the
     * sync runs. A free book is queued when its click or tape token will not be valid 24 hours
     * from now and no error is stored for that token.
     */
    private void checkUpdateToken() {
        Logger2.debug(TAG, "checkUpdateToken");
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Logger2.warn(TAG, "no network");
            return;
        }
        ArrayList<String> bookIds = new ArrayList<>();
        String userId = CommonUtils.getUserId(this);
        // Tokens must stay valid one day ahead, so a token expiring in 10 hours already counts as
        // invalid.
        long threshold = System.currentTimeMillis() + 24 * 60 * 60 * 1000;
        long lastUpdateTime = PrefUtils.getLong(this, "token_check_time", 0L);
        boolean updateCharge = System.currentTimeMillis() - lastUpdateTime > 24 * 60 * 60 * 1000;
        if (updateCharge) {
            PrefUtils.putLong(this, "token_check_time", System.currentTimeMillis());
        }
        List<Book2> books = BookManager.getInstance().loadBooksByDownload(this, 1);
        if (books != null) {
            for (Book2 book : books) {
                String bookId = book.bookid;
                if (book.charge) {
                    if (updateCharge) {
                        Logger2.debug(TAG, "update charge token: " + bookId);
                        bookIds.add(bookId);
                    }
                } else {
                    String clickToken = PreferenceStore.getAccessToken(this, bookId, "click", userId);
                    String tapeToken = PreferenceStore.getAccessToken(this, bookId, "tape", userId);
                    String clickError = PreferenceStore.getAccessTokenError(this, bookId, "click", userId);
                    String tapeError = PreferenceStore.getAccessTokenError(this, bookId, "tape", userId);
                    // A stored error for a token kind stops that kind from triggering a refresh.
                    boolean clickInvalid = TextUtils.isEmpty(clickError) && !BookTokenUtils.isTokenValid(bookId, clickToken, threshold);
                    boolean tapeInvalid = TextUtils.isEmpty(tapeError) && !BookTokenUtils.isTokenValid(bookId, tapeToken, threshold);
                    if (clickInvalid || tapeInvalid) {
                        Logger2.debug(TAG, "update token: " + bookId);
                        bookIds.add(bookId);
                    }
                }
            }
        }
        // Called even when the list is empty.
        BookTokenUtils.syncBookTokens(this, bookIds);
    }

    /**
     * Queues every downloaded book, charged or not, without the daily limit or expiry check.
     */
    private void refreshToken() {
        Logger2.debug(TAG, "refreshToken");
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Logger2.error(TAG, "no network");
            return;
        }
        ArrayList<String> bookIds = new ArrayList<>();
        List<Book2> books = BookManager.getInstance().loadBooksByDownload(this, 1);
        if (books != null) {
            for (Book2 book : books) {
                bookIds.add(book.bookid);
            }
        }
        BookTokenUtils.syncBookTokens(this, bookIds);
    }

    /**
     * Merges the books from the download query with the ids BookManager lists as downloaded,
     * without duplicates and in that order. It then fetches fresh details for all of them, saves
     * them and marks each one as downloaded.
     */
    private void initDownloadedBooks() {
        Logger2.debug(TAG, "初始化已下载的书本数据...");
        long timeInMillis = System.currentTimeMillis();
        List<String> bookIds = new ArrayList<>();
        List<Book2> books = BookManager.getInstance().loadBooksByDownload(this, 1);
        if (books != null) {
            for (Book2 book : books) {
                bookIds.add(book.bookid);
            }
        }
        List<String> allBookIds = BookManager.getInstance().listDownloadedBookIds();
        if (allBookIds != null) {
            for (String bookId : allBookIds) {
                if (!bookIds.contains(bookId)) {
                    bookIds.add(bookId);
                }
            }
        }
        List<Book2> book2s = fetchBookInfo(this, bookIds);
        if (book2s != null && !book2s.isEmpty()) {
            BookManager.getInstance().saveBooks(this, book2s);
            for (Book2 book2 : book2s) {
                // Uses the same download value 1 that loadBooksByDownload is given above, so the
                // saved books match that query.
                book2.download = 1;
                BookManager.getInstance().updateBook(this, book2);
            }
        }
        Logger2.debug(TAG, "初始化已下载的书本数据完成，耗时（ms）=" + (System.currentTimeMillis() - timeInMillis));
    }

    /**
     * Asks the server for current details of the given books by sending each id with modifytime
     * "0", and returns the parsed list. It returns null for no ids, no network, a non-2xx reply or
     * any exception.
     */
    public static List<Book2> fetchBookInfo(Context context, List<String> bookIds) {
        Logger2.debug(TAG, "getBookInfo");
        List<BookModifyInfo> infoList;
        if (bookIds == null || bookIds.isEmpty()) {
            Logger2.warn(TAG, "no bookIds");
            return null;
        }
        infoList = new ArrayList<>();
        for (String bookId : bookIds) {
            BookModifyInfo info = new BookModifyInfo();
            info.bookid = bookId;
            // Every book is sent with "0", whatever modify time is stored locally.
            info.modifytime = "0";
            infoList.add(info);
        }

        if (infoList.isEmpty()) {
            Logger2.warn(TAG, "no download book");
            return null;
        }

        if (!NetworkUtils.isNetworkAvailable(context)) {
            Logger2.warn(TAG, "no network");
            return null;
        }

        Gson gson = new Gson();
        String json = gson.toJson(infoList);
        RequestBody body = RequestBody.create(JSON_TYPE, json);
        String host = AppUtils.getApiHost(context);
        String url = host + "/api/app/book_update_time";
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        try {
            Response response = HttpClientHolder.getClient().newCall(request).execute();
            if (response.isSuccessful()) {
                String str = response.body().string();
                Logger2.debug(TAG, "check book update result: " + str);
                return gson.fromJson(str, new TypeToken<List<Book2>>() {
                }.getType());
            } else {
                if (response.body() != null) {
                    response.body().close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Downloads the update into filePath_tmp, resuming from that file's current length with a
     * Range header, then renames it to filePath and opens UpdateDialogActivity with
     * skip_show_dialog. A non-2xx reply or an exception ends in the error notification, and the
     * temp file is kept so the next call can resume.
     */
    private void downloadUpdate(String url, String filePath) {
        showDownloadProgress(this, 0, 0, true);

        File dest = new File(filePath);
        File tmp = new File(dest.getAbsolutePath() + "_tmp");
        Response response = null;
        RandomAccessFile randomAccessFile = null;
        try {
            long startPos = 0;
            if (tmp.exists()) {
                startPos = tmp.length();
            }

            Request request = new Request.Builder()
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .url(CommonUtils.formatUrl(url))
                    .header("RANGE", "bytes=" + startPos + "-")
                    .build();
            response = HttpClientHolder.getClient().newCall(request).execute();

            if (response.isSuccessful()) {
                // A 200 instead of a 206 means the server ignored the range and sent the whole
                // file, so writing restarts at 0. With a 4,000-byte temp file, a 206 continues at
                // byte 4,000, while a 200 truncates the file to 0 first.
                if (response.code() != 206) {
                    startPos = 0;
                }
                randomAccessFile = new RandomAccessFile(tmp, "rw");
                // setLength drops any bytes beyond startPos before writing starts.
                randomAccessFile.setLength(startPos);
                randomAccessFile.seek(startPos);

                InputStream is = response.body().byteStream();
                byte[] buff = new byte[10240];
                int len;
                long downloaded = startPos;
                long length = response.body().contentLength();
                // total is -1 when the length is unknown, and showDownloadProgress then shows 0%.
                // With startPos 4,000 and a content length of 6,000, total is 10,000.
                long total = length < 0 ? -1 : startPos + length;

                long lastNotifyTime = 0;
                while ((len = is.read(buff)) > 0) {
                    randomAccessFile.write(buff, 0, len);
                    downloaded += len;
                    long currentTimeMillis = System.currentTimeMillis();
                    // Progress updates are throttled to at most one every two seconds.
                    if (currentTimeMillis - lastNotifyTime > 2000) {
                        MainService.showDownloadProgress(this, downloaded, total, false);
                        lastNotifyTime = currentTimeMillis;
                    }
                }
                randomAccessFile.close();
                if (dest.exists())
                    dest.delete();
                // The finished file replaces any earlier file at dest.
                tmp.renameTo(dest);
                is.close();

                cancelUpdateNotification(this);
                // 跳转到对话框提示安装
                Intent intent1 = new Intent(this, UpdateDialogActivity.class);
                intent1.putExtra("skip_show_dialog", true);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent1);
                // Returning here skips the error notification at the end.
                return;
            } else {
                if (response.body() != null) {
                    response.body().close();
                }
            }
        } catch (Exception e) {
            // On failure, any earlier final file is removed, while the temp file stays for
            // resuming.
            if (dest.exists())
                dest.delete();
            e.printStackTrace();
        } finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException ignored) {
                }
            }
            if (response != null && response.body() != null) {
                response.body().close();
            }
        }
        MainService.showUpdateErrorNotification(this);
    }

    /**
     * Progress and error notifications share this id, so cancelling it clears whichever one is
     * showing.
     */
    public static void cancelUpdateNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(12347);
    }

    /**
     * Replaces the progress notification (same id) with a tappable error that reopens
     * UpdateDialogActivity, and also shows a toast.
     */
    public static void showUpdateErrorNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CommonUtils.showToast(context, "下载出错，请重试");
        Intent intent1 = new Intent(context, UpdateDialogActivity.class);
        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent1, PendingIntent.FLAG_CANCEL_CURRENT);
        manager.notify(12347, new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.app_name) + "版本更新")
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setContentText("下载出错，请点击重试")
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setColor(ContextCompat.getColor(context, R.color.theme_color))
                .setSmallIcon(R.drawable.ic_notification)
                .build());
    }

    /**
     * The percentage is computed in long before the int cast, so 5,000 of 10,000 bytes gives 50,
     * and a total of 0 or -1 gives 0. The notification is ongoing and not auto-cancelled, so it
     * stays until it is replaced or cancelled.
     */
    public static void showDownloadProgress(Context context, long progress, long total, boolean indeterminate) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String progressDesc = CommonUtils.formatSize(progress) + "/" + CommonUtils.formatSize(total);
        int p = total > 0 ? (int) (progress * 100 / total) : 0;
        manager.notify(12347, new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.app_name) + "版本更新")
                .setAutoCancel(false)
                .setOngoing(true)
                .setProgress(100, p, indeterminate)
                .setContentText("正在下载..." + p + "%(" + progressDesc + ")")
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setColor(ContextCompat.getColor(context, R.color.theme_color))
                .setSmallIcon(R.drawable.ic_notification_animate)
                .build());
    }
}
