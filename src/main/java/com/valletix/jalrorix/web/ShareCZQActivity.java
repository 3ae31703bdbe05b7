/*
 * Receives shared text and an optional image and turns them into a share inside the diary web
 * page. Before super.onCreate it rewrites the intent: links found in the text go to url_link, the
 * remaining text goes to share_friend, and a default page url is added. An image from another app
 * is uploaded by a background ShareUploadTask, whose result adds url_image. The flags pageLoaded
 * and imageReady gate shareWhenReady, so the share reaches the web fragment only after both events
 * have happened, in either order.
 */
package com.valletix.jalrorix.web;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.valletix.jalrorix.model.WebResult;
import com.valletix.jalrorix.utils.AppUtils;
import com.jalrorix.util.ActivityTask;
import com.jalrorix.util.CommonUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class ShareCZQActivity extends BaseWebViewActivity {

    private boolean pageLoaded;
    /**
     * Set once the image is uploaded, fails, is skipped or is absent; together with pageLoaded it
     * gates shareWhenReady.
     */
    private boolean imageReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are rewritten before super.onCreate because the parent reads url there.
        Intent intent = getIntent();
        String subject = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (subject != null) {
            Pattern pattern = Pattern.compile("[a-zA-z]+://[^\\s]*");
            Matcher matcher = pattern.matcher(subject);
            subject = subject.replaceAll("[a-zA-z]+://[^\\s]*", "");
            while (matcher.find()) {
                intent.putExtra("url_link", matcher.group());
            }
            intent.putExtra("share_friend", subject);
        }
        Uri extraStream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        loadImage(extraStream);
        if (!intent.hasExtra("url")) {
            intent.putExtra("url", AppUtils.getApiHost(this) + "/diary/diary_nc?redirect=/diary/diary_me");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setWebFragment(AbsWebViewFragment webFragment) {
        // The pager adapter calls this for each page that becomes primary, so the load listener
        // ends up on whichever fragment is current.
        super.setWebFragment(webFragment);
        webFragment.setPageListener(new AbsWebViewFragment.PageListener() {
            @Override
            public void onPageLoaded() {
                pageLoaded = true;
                shareWhenReady();
            }
        });
    }

    private void loadImage(Uri extraStream) {
        InputStream inputStream = null;
        // A missing stream, or one that points into this app's own data or providers, is not
        // uploaded and counts as ready at once; a stream that cannot be opened also counts as
        // ready, so sharing goes ahead without an image.
        if (extraStream == null || isOwnPrivateUri(extraStream)) {
            imageReady = true;
        } else {
            try {
                inputStream = getContentResolver().openInputStream(extraStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (inputStream == null) {
                imageReady = true;
            } else {
                showProgress("正在加载...");
                ShareUploadTask shareUploadTask = new ShareUploadTask(this);
                shareUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, inputStream);
            }
        }
    }

    private boolean isOwnPrivateUri(Uri uri) {
        String scheme = uri.getScheme();
        // File uris are compared by canonical path, which resolves symlinks and .. segments.
        // Appending the separator stops a sibling directory from matching: with dataDir
        // /data/user/0/pkg, /data/user/0/pkg/files/a.jpg matches but /data/user/0/pkg2/a.jpg does
        // not. A null path or an IOException counts as private.
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            if (uri.getPath() == null) {
                return true;
            }
            try {
                String path = new File(uri.getPath()).getCanonicalPath();
                String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
                return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
            } catch (IOException e) {
                return true;
            }
        }
        // A content uri is private when its authority resolves to a provider in this package;
        // every other scheme returns false.
        if (ContentResolver.SCHEME_CONTENT.equals(scheme) && uri.getAuthority() != null) {
            ProviderInfo info = getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
            return info != null && getPackageName().equals(info.packageName);
        }
        return false;
    }

    private void shareWhenReady() {
        // Returns without acting until both flags are set, so the page-load callback and the
        // upload callback can each call it.
        if (pageLoaded && imageReady) {
            Intent intent = getIntent();
            String imageUrl = intent.getStringExtra("url_image");
            String shareUrl = intent.getStringExtra("url_link");
            String shareTitle = intent.getStringExtra("share_title");
            String shareFriend = intent.getStringExtra("share_friend");
            String shareContent = intent.getStringExtra("share_content");
            String shareFrom = intent.getStringExtra("share_from");

            // With no link but an uploaded image, the image address becomes the link and a fixed
            // caption replaces share_friend; if the link or the caption is still empty, the
            // activity shows a toast and closes.
            if (TextUtils.isEmpty(shareUrl) && !TextUtils.isEmpty(imageUrl)) {
                shareUrl = imageUrl;
                shareFriend = "分享图片";
            }
            if (TextUtils.isEmpty(shareUrl) || TextUtils.isEmpty(shareFriend)) {
                toast("示例应用不支持分享此内容");
                finish();
            } else {
                // A missing share_from defaults to other, and a null image address becomes an
                // empty string, before they reach the fragment.
                if (TextUtils.isEmpty(shareFrom)) {
                    shareFrom = "other";
                }
                if (imageUrl == null) {
                    imageUrl = "";
                }
                getWebViewFragment().setShareContent(shareFrom, imageUrl, shareUrl, shareTitle, shareFriend, shareContent);
            }
        }
    }

    private static class ShareUploadTask extends ActivityTask<ShareCZQActivity, InputStream, Void, WebResult> {

        /**
         * Content type sent for the upload part, whatever the actual image format is.
         */
        static MediaType imageType = MediaType.parse("image/*");

        ShareUploadTask(ShareCZQActivity activity) {
            super(activity);
        }

        @Override
        protected WebResult doInBackground(ShareCZQActivity activity, InputStream... images) {
            OkHttpClient client = activity.getOkHttpClient();
            InputStream inputStream = images[0];
            String url = AppUtils.getApiHost(activity) + "/diary/uploadfile?content_type=diary";
            return postImage(client, url, inputStream);
        }

        private WebResult postImage(OkHttpClient client, String url, final InputStream inputStream) {
            RequestBody fileBody = new RequestBody() {
                @Override
                public MediaType contentType() {
                    return imageType;
                }

                @Override
                public long contentLength() throws IOException {
                    // -1 tells OkHttp the length is unknown, so the stream is sent without being
                    // measured first.
                    return -1;
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    // The stream is consumed and closed here, so this body can be written only
                    // once.
                    Source source = null;
                    try {
                        source = Okio.source(inputStream);
                        sink.writeAll(source);
                    } finally {
                        Util.closeQuietly(source);
                    }
                }
            };
            // Sent as a multipart form with a single imgfile part named image.jpg.
            MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("imgfile", "image.jpg", fileBody)
                    .build();
            Request request = new Request.Builder().url(CommonUtils.formatUrl(url)).post(body).build();
            Response response = null;
            // Returns the parsed WebResult only for a successful response; a failed status or any
            // exception gives null. The response body and the input stream are closed on every
            // path.
            try {
                response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    return CommonUtils.parseJson(response.body().string(), WebResult.class);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (response != null) {
                    Util.closeQuietly(response.body());
                }
                Util.closeQuietly(inputStream);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ShareCZQActivity activity, WebResult result) {
            // The activity may be gone or finishing by the time the upload ends; in that case
            // nothing is updated.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // url_image is stored only when errcode is 0, but imageReady is set either way, so a
            // failed upload still lets the share go ahead without an image.
            if (result != null && result.errcode == 0) {
                activity.getIntent().putExtra("url_image", result.web_url);
            }
            activity.imageReady = true;
            activity.shareWhenReady();
            activity.hideProgress();
        }
    }
}
