package com.valletix.jalrorix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.jalrorix.tools.NoticeHelper;
import com.jalrorix.util.CommonUtils;
import com.jalrorix.util.FileUtils;
import com.jalrorix.util.Logger2;
import com.jalrorix.util.PrefUtils;
import com.jalrorix.util.http.HttpClientHolder;
import com.valletix.jalrorix.model.PushTag;
import com.valletix.jalrorix.model.PushTagDao;
import com.valletix.jalrorix.receiver.MainService;
import com.valletix.jalrorix.ui.NotificationActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's helpers: the server's address, the main tabs' names, downloads, the login check, push
 * tags, the no-disturb period and the page a notification opens.
 */
public class AppUtils {
    private static final String TAG = "AppUtils";

    /** The view names of the main screen's five tabs (the middle one has no page). */
    public static final String[] mainTabKeys = {"main_school", "main_outer", "main_center", "main_world", "main_uc"};

    public interface DownloadListener {
        void onStart();

        /** The download was cancelled. */
        void onFinish();

        void onResult(boolean success);

        void onProgress(long currentBytes, long totalBytes);
    }

    /** The server's address (the system property of HttpClientHolder), without a trailing '/'. */
    public static String getBaseUrl(Context context) {
        return HttpClientHolder.getInstance().getBaseUrl();
    }

    public static String getApiHost(Context context) {
        return getBaseUrl(context);
    }

    public static String getHttpsApiHost(Context context) {
        return getBaseUrl(context);
    }

    public static String getUserAgent(Context context) {
        return HttpClientHolder.getInstance().getUserAgent();
    }

    /** Where books are downloaded: "books" in the storage path chosen in the settings. */
    public static File getDownloadDir(Context context) {
        return new File(FileUtils.getStoragePath(context), "books");
    }

    /** Whether a user is logged in; if not, the login page opens. */
    public static boolean checkLogin(Context context) {
        if (CommonUtils.isLogin(context)) {
            return true;
        }
        NoticeHelper.openLogin();
        return false;
    }

    public static void setTitleWithGrade(Context context, TextView textView, String title, String grade, int color) {
        SpannableStringBuilder text = new SpannableStringBuilder(grade).append(title);
        text.setSpan(new ForegroundColorSpan(color), 0, grade.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(text);
    }

    /** Downloads url to path (through a temporary file) in the background. */
    public static AsyncTask downloadFile(Context context, String url, String path, DownloadListener listener) {
        return new DownloadTask(url, new File(path), listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class DownloadTask extends AsyncTask<Void, Long, Boolean> {
        private final String url;
        private final File target;
        private final DownloadListener listener;

        DownloadTask(String url, File target, DownloadListener listener) {
            this.url = url;
            this.target = target;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            listener.onStart();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            File tmp = new File(target.getAbsolutePath() + ".tmp");
            Request request = new Request.Builder().url(CommonUtils.formatUrl(url)).cacheControl(CacheControl.FORCE_NETWORK).build();
            try (Response response = HttpClientHolder.getClient().newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    return false;
                }
                File dir = target.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                long total = response.body().contentLength();
                long current = 0;
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        if (isCancelled()) {
                            return false;
                        }
                        out.write(buffer, 0, len);
                        current += len;
                        publishProgress(current, total);
                    }
                }
                return tmp.renameTo(target);
            } catch (Exception e) {
                Logger2.warn(TAG, "download " + url + ": " + e);
                return false;
            } finally {
                tmp.delete();
            }
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            listener.onProgress(values[0], values[1]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            listener.onResult(success);
        }

        @Override
        protected void onCancelled() {
            listener.onFinish();
        }
    }

    // ---- push tags

    /** Keeps the tags; the ones bound to the user are kept under the user's id. */
    public static void savePushTags(Context context, List<PushTag> tags) {
        PushTagDao dao = DbSessionHolder.getInstance().getSession(context).getPushTagDao();
        String userId = CommonUtils.getUserId(context);
        for (PushTag tag : tags) {
            if (tag.getRelate_user()) {
                tag.setUserId(userId);
            }
            dao.insertOrReplace(tag);
        }
    }

    /** Sends the push service the kept tags that hold for this device and user. */
    public static void syncPushTags(Context context) {
        String userId = CommonUtils.getUserId(context);
        Set<String> values = new HashSet<>();
        for (PushTag tag : DbSessionHolder.getInstance().getSession(context).getPushTagDao().loadAll()) {
            if (!TextUtils.isEmpty(tag.getTag_value()) && (!tag.getRelate_user() || userId.equals(tag.getUserId()))) {
                values.add(tag.getTag_value());
            }
        }
        PushHelper.setTags(context, values);
    }

    /** Binds the push alias to the logged in user. */
    public static void registerToken(Context context) {
        if (CommonUtils.isLogin(context)) {
            PushHelper.setAlias(context, CommonUtils.getUserId(context));
        }
    }

    /** Drops the user's push tags when the user logs out, leaving the push slot to the alias deletion that follows. */
    public static void logout(Context context, String userId) {
        PushTagDao dao = DbSessionHolder.getInstance().getSession(context).getPushTagDao();
        List<PushTag> tags = dao.queryBuilder()
                .where(PushTagDao.Properties.Relate_user.eq(true), PushTagDao.Properties.UserId.eq(userId)).list();
        dao.deleteInTx(tags);
        syncPushTags(context);
        PushHelper.busy = false;
    }

    /** Forgets the web pages' login: their cookies. */
    public static void clearLoginCache(Context context) {
        CookieManager.getInstance().removeAllCookies(null);
    }

    // ---- quiet times

    /** "从23点到7点": the no-disturb period chosen in the settings. */
    public static String getNoDisturbSummary(Context context) {
        return "从" + PrefUtils.getInt(context, "no_disturb_from", 23) + "点到" + PrefUtils.getInt(context, "no_disturb_to", 7) + "点";
    }

    /** Whether now is in the no-disturb period; a period whose end is before its start spans midnight. */
    public static boolean isInNoDisturbPeriod(Context context) {
        int from = PrefUtils.getInt(context, "no_disturb_from", 23);
        int to = PrefUtils.getInt(context, "no_disturb_to", 7);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return from <= to ? hour >= from && hour < to : hour >= from || hour < to;
    }

    /** Whether a notification should stay silent: the ringer is off or it is the no-disturb period. */
    public static boolean isMuted(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean silent = audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
        return silent || isInNoDisturbPeriod(context);
    }

    /** What starts once the main screen is shown: the reminders and the push alias. */
    public static void initAfterSplash(Activity activity) {
        MainService.startSetAlarm(activity);
        MainService.startSignAlarm(activity);
        MainService.startSetReadAlarm(activity);
        registerToken(activity);
    }

    /** The intent that opens a page in its own web screen (for notifications). */
    public static Intent createOpenIntent(Context context, String url, String view) {
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("view_name", view);
        return intent;
    }
}
