/*
 * Runs a network check off the main thread and shows the result as a report the user can upload.
 * onCreate validates the url extra and starts CheckTask, whose background step calls check. check
 * resolves the host, then calls fetch for the address and, for a playlist, once more for its first
 * segment. showReport stores the finished text and reveals the upload button, uploadReport posts
 * that text with the network type, and answer reports the outcome on the UI thread.
 */
package com.valletix.jalrorix.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.jalrorix.commonlib.activity.AbsFoundationActivity;
import com.jalrorix.util.ActivityTask;
import com.jalrorix.util.NetworkUtils;
import com.jalrorix.util.http.HttpClientHolder;
import com.valletix.jalrorix.R;
import com.valletix.jalrorix.utils.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Checks one address (a file, or an hls playlist and its first segment) for a user whose video or
 * download does not come: the address's host, how its server answers and how fast, shown as a
 * report that can be uploaded. Extras: "url", and "isM3u8" ("true" for a playlist).
 */
public class NetCheckActivity extends AbsFoundationActivity {
    /**
     * Cap on bytes read per request (524288), so a large file is sampled rather than fully
     * downloaded; the speed is measured over this sample.
     */
    static final int MAX_BYTES = 512 * 1024;

    @BindView(R.id.start_upload)
    TextView uploadBtn;
    @BindView(R.id.text)
    TextView textView;

    private String url;
    private final StringBuilder report = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net_check);
        ButterKnife.bind(this);
        url = getIntent().getStringExtra("url");
        boolean playlist = "true".equals(getIntent().getStringExtra("isM3u8"));
        uploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadReport();
            }
        });
        // A null extra becomes the empty string, which does not parse, so a missing url also stops
        // here without starting the check.
        if (HttpUrl.parse(url == null ? "" : url) == null) {
            textView.setText("地址无效：" + url);
            return;
        }
        textView.setText("正在检测…");
        // The playlist flag travels as a string because all of the task's parameters are strings;
        // the thread pool executor lets the check run beside other tasks instead of queuing behind
        // them.
        new CheckTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, String.valueOf(playlist));
    }

    private void showReport(String text) {
        // The text is replaced, not appended, so uploadReport always sends only the latest report.
        report.setLength(0);
        report.append(text);
        textView.setText(text);
        uploadBtn.setVisibility(View.VISIBLE);
    }

    private void uploadReport() {
        Map<String, String> body = new HashMap<>();
        body.put("url", url);
        body.put("network", NetworkUtils.getNetworkType(this));
        body.put("report", report.toString());
        Request request = new Request.Builder()
                .url(AppUtils.getApiHost(this) + "/api/app/netcheck")
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(body)))
                .build();
        // The button stays disabled until answer runs, so repeated taps cannot send the report
        // twice; a failure turns it back on for a retry.
        uploadBtn.setEnabled(false);
        HttpClientHolder.getClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                answer(false);
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) {
                // The body is not needed, and closing it frees the connection; the status code
                // stays readable for isSuccessful.
                response.close();
                answer(response.isSuccessful());
            }
        });
    }

    private void answer(final boolean success) {
        // OkHttp calls back on its own threads, so views and toasts are touched only through
        // runOnUiThread, and a finishing screen is left alone.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (success) {
                    toast("检测结果已上传");
                    finish();
                } else {
                    toast("上传失败，请重试");
                    uploadBtn.setEnabled(true);
                }
            }
        });
    }

    /** The report of one address: its host's addresses, then each request's answer and speed. */
    static String check(String url, boolean playlist) {
        StringBuilder out = new StringBuilder();
        HttpUrl httpUrl = HttpUrl.parse(url);
        out.append("地址：").append(url).append('\n');
        try {
            // Every address the name resolves to is listed; if the name cannot be resolved the
            // report ends here, since no request could connect.
            for (InetAddress address : InetAddress.getAllByName(httpUrl.host())) {
                out.append("解析：").append(address.getHostAddress()).append('\n');
            }
        } catch (IOException e) {
            out.append("解析失败：").append(e.getMessage()).append('\n');
            return out.toString();
        }
        String body = fetch(httpUrl, out, playlist);
        if (playlist && body != null) {
            for (String line : body.split("\n")) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    HttpUrl segment = httpUrl.resolve(line);
                    if (segment != null) {
                        out.append("分片：").append(segment).append('\n');
                        fetch(segment, out, false);
                    }
                    break;
                }
            }
        }
        return out.toString();
    }

    /** Reads up to MAX_BYTES of the address, noting its answer and speed; the text when asked. */
    private static String fetch(HttpUrl url, StringBuilder out, boolean keepText) {
        Request request = new Request.Builder().url(url).cacheControl(CacheControl.FORCE_NETWORK).build();
        long start = System.currentTimeMillis();
        // FORCE_NETWORK skips the HTTP cache, so the status and speed come from the server;
        // try-with-resources closes the response on every path.
        try (Response response = HttpClientHolder.getClient().newCall(request).execute()) {
            out.append("状态：").append(response.code()).append('\n');
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            InputStream in = response.body().byteStream();
            StringBuilder text = new StringBuilder();
            byte[] buffer = new byte[8192];
            long read = 0;
            int len;
            // The cap is checked before each read, so the count can pass MAX_BYTES by less than
            // one buffer; text is kept only when a playlist is read.
            while (read < MAX_BYTES && (len = in.read(buffer)) > 0) {
                read += len;
                if (keepText) {
                    text.append(new String(buffer, 0, len, "utf-8"));
                }
            }
            // At least 1 ms avoids dividing by zero, and the time includes connecting. Bytes times
            // 1000 over 1024 over ms gives KB/s: 524288 bytes in 2000 ms is 256 KB/s.
            long millis = Math.max(1, System.currentTimeMillis() - start);
            out.append("读取：").append(read).append("字节，").append(read * 1000 / 1024 / millis).append("KB/s\n");
            return text.toString();
        } catch (IOException e) {
            out.append("连接失败：").append(e.getMessage()).append('\n');
            return null;
        }
    }

    private static class CheckTask extends ActivityTask<NetCheckActivity, String, Void, String> {
        CheckTask(NetCheckActivity activity) {
            super(activity);
        }

        @Override
        protected String doInBackground(NetCheckActivity activity, String... params) {
            return check(params[0], Boolean.parseBoolean(params[1]));
        }

        @Override
        protected void onPostExecute(NetCheckActivity activity, String result) {
            // The screen may have closed while the check ran, so the report is shown only to a
            // live one.
            if (activity != null && !activity.isFinishing()) {
                activity.showReport(result);
            }
        }
    }
}
