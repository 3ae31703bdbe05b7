package com.jalrorix.tools;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.jalrorix.commonlib.event.MessageEvent;
import com.jalrorix.util.AppHelper;
import com.jalrorix.util.http.HttpClientHolder;

import org.greenrobot.eventbus.EventBus;

/**
 * Opens the app's web screens through its routes (the "jalrorix" route group): plain pages, tab
 * pages, the video and audio page templates, a book's page and the login page.
 */
public class NoticeHelper {

    static final String PATH_BASE_WEB_VIEW = "/jalrorix/openBaseWebView";
    static final String PATH_AUDIO_WEB_VIEW = "/jalrorix/openAudioWebView";
    static final String PATH_VIDEO_WEB_VIEW = "/jalrorix/openVideoWebView";
    static final String PATH_HIDE_WEB_VIEW = "/jalrorix/openHideWebView";

    static final String TEMPLATE_VIDEO = "video";
    static final String TEMPLATE_AUDIO = "audio";

    /** Opens a web page in the plain web screen. */
    public static void openUrl(String url) {
        openPage(url, null, 0, null, null, 0, 0);
    }

    /**
     * Opens a web page in the screen its template asks for ("video", "audio", else the plain web
     * screen, which reads the template for its window style).
     *
     * @param ratio     the video template's ratio
     * @param viewName  the name the page is known by to the other pages
     * @param from      the view name of the page that opened it
     * @param keepLight non-zero keeps the screen on
     * @param lightness the screen's brightness in percent, 0 to leave it
     */
    public static void openPage(String url, String template, float ratio, String viewName, String from,
                                int keepLight, int lightness) {
        buildPage(url, template, ratio, viewName, from, keepLight, lightness).navigation();
    }

    static Postcard buildPage(String url, String template, float ratio, String viewName, String from,
                              int keepLight, int lightness) {
        String path = PATH_BASE_WEB_VIEW;
        if (TEMPLATE_VIDEO.equals(template)) {
            path = PATH_VIDEO_WEB_VIEW;
        } else if (TEMPLATE_AUDIO.equals(template)) {
            path = PATH_AUDIO_WEB_VIEW;
        }
        return ARouter.getInstance().build(path)
                .withString("url", url)
                .withString("template", template)
                .withFloat("template_ratio", ratio)
                .withString("view_name", viewName)
                .withString("parent_view_name", from)
                .withInt("keep_light", keepLight)
                .withInt("lightness", lightness);
    }

    /** Opens several pages as tabs of one web screen, on the tab selectIndex. */
    public static void openTabs(String template, String from, String[] urls, String[] viewNames, String[] titles,
                                int selectIndex) {
        buildTabs(template, from, urls, viewNames, titles, selectIndex).navigation();
    }

    static Postcard buildTabs(String template, String from, String[] urls, String[] viewNames, String[] titles,
                              int selectIndex) {
        Postcard postcard = ARouter.getInstance().build(PATH_BASE_WEB_VIEW)
                .withString("template", template)
                .withString("parent_view_name", from)
                .withInt("select_index", selectIndex);
        postcard.getExtras().putStringArray("urls", urls);
        postcard.getExtras().putStringArray("view_names", viewNames);
        postcard.getExtras().putStringArray("titles", titles);
        return postcard;
    }

    /** Opens a book's web page, from which the book is opened. */
    public static void openBook(String url, String bookId) {
        buildBook(PATH_BASE_WEB_VIEW, url, bookId).navigation();
    }

    /** Opens a book without showing its web page: the screen goes straight on to the book. */
    public static void openBookDirectly(String url, String bookId) {
        buildBook(PATH_HIDE_WEB_VIEW, url, bookId).navigation();
    }

    static Postcard buildBook(String path, String url, String bookId) {
        return ARouter.getInstance().build(path)
                .withString("url", url)
                .withString("bookId", bookId);
    }

    /** Opens the login page (also when the server refuses the user's session). */
    public static void openLogin() {
        openUrl(HttpClientHolder.getInstance().getBaseUrl() + "/auth/login");
    }

    /** Tells the user the network is off. */
    public static void showNetworkError() {
        Context context = AppHelper.getContext();
        if (context != null) {
            Toast.makeText(context, "网络不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
        }
    }

    /** Tells the open pages that the content at url changed, so the ones showing it reload it. */
    public static void sendNotice(String url) {
        if (!TextUtils.isEmpty(url)) {
            EventBus.getDefault().post(new MessageEvent("", url, "notice"));
        }
    }
}
