/*
 * Shows one page in a WebView and connects it to the hosting activity, which receives the page's
 * commands only if it implements WebViewFragmentListener. Commands arrive on the JS interface's
 * thread and are posted to the main looper, parsed with Gson, then either routed by dispatch to
 * the listener, posted on EventBus for other pages, or answered through callPage. callPage also
 * posts to the main looper and is skipped once the view is gone. viewName targets cross-page
 * messages, refreshes and per-view config keys. EventBus registration spans onCreate to onDestroy,
 * while the WebView exists only between onCreateView and onDestroyView, so every use of it checks
 * for null.
 */
package com.valletix.jalrorix.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.easemob.easeui.event.CsMessageEvent;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalrorix.commonlib.event.MessageEvent;
import com.jalrorix.commonlib.model.EvalResult;
import com.jalrorix.util.FileUtils;
import com.jalrorix.util.Logger2;
import com.jalrorix.util.PrefUtils;
import com.jalrorix.util.http.HttpClientHolder;
import com.valletix.jalrorix.R;
import com.valletix.jalrorix.event.PageUpdateEvent;
import com.valletix.jalrorix.event.ViewEvent;
import com.valletix.jalrorix.model.BridgeMessage;
import com.valletix.jalrorix.view.CustomWebView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * A web page of the app and its JS bridge. The page sends commands as JSON through
 * {@code window.JalrorixApp.postMessage(json)}; each is read into a {@link BridgeMessage} and handed
 * to the screen's {@link WebViewFragmentListener} by its "command". The page hears back through
 * its function {@code appCallback(json)}, called with an object whose "command" names the answer.
 * Pages of the app's offline packages (page dirs the sysconfig downloads or the assets bring) are
 * served from the device for addresses on the server whose first path segment names the package.
 */
public class AbsWebViewFragment extends Fragment {
    private static final String TAG = "AbsWebViewFragment";
    public static final String JS_INTERFACE = "JalrorixApp";
    public static final String JS_CALLBACK = "appCallback";

    /**
     * The argument key for the window-flag bitmask set by newInstance; isDarkStyle tests the
     * FLAG_DARK_STYLE bit, so flags 0x300 count as dark and 0x200 do not.
     */
    static final String ARG_FLAGS = "window_flags";
    static final int FLAG_DARK_STYLE = 0x100;

    /** What the page asks of the screen that shows it. */
    public interface WebViewFragmentListener {
        /**
         * Receives the messages that carry a region_name, together with the raw JSON, in place of
         * any dispatch by command.
         */
        void onBridgeMessage(BridgeMessage message, String json);

        boolean isMainTab(String key);

        void onOpenSettings();

        void onCheckUpdate();

        void onDownloadApp(BridgeMessage message);

        void onClose();

        void onPushTags(BridgeMessage message);

        void onPlaySound(BridgeMessage msg);

        void onSoundOperation(BridgeMessage msg);

        void onSoundEffect(BridgeMessage msg);

        String getExtraUrl();

        /**
         * Lets the host rewrite a page address before loading; a null return makes loadPage load
         * the address as given.
         */
        String resolveUrl(String url);

        void onAuthWeixin(AbsWebViewFragment fragment, BridgeMessage msg);

        void onPayWeixin(AbsWebViewFragment fragment, BridgeMessage msg);

        void onPayAlipay(AbsWebViewFragment fragment, BridgeMessage msg);

        void onOpenTabs(BridgeMessage msg, String from);

        void onScan(AbsWebViewFragment fragment);

        void onLocation(AbsWebViewFragment fragment);

        String getUserIdentifier();

        void onRegisterToken();

        void onDispatchAction(BridgeMessage msg);

        void onVideoResult(AbsWebViewFragment fragment, BridgeMessage msg);

        String onGetBookList();

        /**
         * True stops the WebView from loading the address; this is checked before the scheme test
         * in PageClient.
         */
        boolean shouldOverride(String url);

        void onOpenUrl(String url);

        void onNothing1(BridgeMessage msg);

        void onNothing2(BridgeMessage msg);

        void onNothing3();

        void onNothing4(String html);

        void onNothing5(String cookie, String Authorization, String human_type);

        void onNothing6(String mp4, String hls, String videoInfoJson);

        void onNothing7(String experience, String bookid, String product_id);

        void onOpenBook(BridgeMessage msg);

        void onStartUpdate();

        void onNothing8(AbsWebViewFragment fragment, BridgeMessage msg);

        void onNothing9();

        void onStartSysConfig();

        void onOpenPhoto(BridgeMessage msg);

        void onSelectImages(BridgeMessage msg);

        void onFileUpload(AbsWebViewFragment fragment, BridgeMessage msg);

        void onImageChoose(AbsWebViewFragment fragment, BridgeMessage msg);

        void onPlayStatus(BridgeMessage msg);

        void onPlayAudioFile(AbsWebViewFragment fragment, BridgeMessage msg);

        void onSignTime();

        void onShowNotification(BridgeMessage msg);

        void onCancelNotification(BridgeMessage msg);

        void onLoadBookList(String bookid);

        void onDownloadResource(AbsWebViewFragment fragment, BridgeMessage msg);

        void onShare(AbsWebViewFragment fragment, String type, BridgeMessage msg);

        void onAudioScore(AbsWebViewFragment fragment, BridgeMessage msg);

        void onRecordAudio(String content);

        void onStopEngine();

        void onCancelEngine();

        void onUploadAudioScore(AbsWebViewFragment fragment, BridgeMessage msg);

        void onOpenEvaluation(BridgeMessage msg);

        void openLevelCard(String title, String vocab_id, String jsedu_url);

        void openPkRoom(String title, String vocab_id, String jsedu_url);

        void openGame(String title, String url, String check_url);

        String getExtraInfo();

        String getImPassword(String imPassword);

        void onLoginStatusChanged(BridgeMessage event);

        void onFragmentEvent(AbsWebViewFragment fragment, BridgeMessage event);

        void onCustomEvent(BridgeMessage event);

        void onPageReady();

        /**
         * Gets the raw JSON of every command that passes handleMessage's checks, before any
         * routing.
         */
        void onJsMessage(String s);

        String getExtraParams();

        /**
         * Called from onDestroyView, and only when a page has finished loading at least once.
         */
        void onPageExit();
    }

    /** Told the play info that the page sends for the screen's own player. */
    public interface PlayListener {
        void onPlayInfo(BridgeMessage message);
    }

    /**
     * Told after every page finish, including reloads and pull-to-refresh.
     */
    public interface PageListener {
        void onPageLoaded();
    }

    public interface InterruptListener {
        void onInterruptDismissed();

        void onTitleChanged(String title);
    }

    /**
     * Never null after setPage or a restore; MessageEvent, refreshView, configKey and the context
     * answer all use it.
     */
    public String viewName = "";
    private String url;
    private String parentViewName = "";
    /**
     * Greater than 0 delays the first load in onCreateView by that many milliseconds; 0 and -1
     * load at once.
     */
    private long loadDelay;
    private boolean canPullToRefresh;
    /**
     * Set by the page's back-control command; while true, goBack hands every back press to the
     * page.
     */
    private boolean backControl;
    /**
     * Set on the first onPageFinished and never cleared here; gates the share content and
     * onPageExit.
     */
    private boolean pageLoaded;
    private CustomWebView webView;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar progressBar;
    private TextView errorView;
    private WebViewFragmentListener listener;
    private PlayListener playListener;
    private PageListener pageListener;
    private InterruptListener interruptListener;
    /**
     * Kept so the share content can be sent again after each page finish.
     */
    private JSONObject shareContent;
    /**
     * Main-looper handler for bridge commands, callbacks and the delayed load; emptied in
     * onDestroyView.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();

    /**
     * The flags go into the arguments, so they survive the fragment being re-created.
     */
    public static AbsWebViewFragment newInstance(int windowFlags) {
        AbsWebViewFragment fragment = new AbsWebViewFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_FLAGS, windowFlags);
        fragment.setArguments(args);
        return fragment;
    }

    /** The page to show and its name; a delay of 0 or more holds the first load back that long. */
    public void initData(String url, String viewName, long delayMillis) {
        this.loadDelay = delayMillis;
        setPage(url, viewName, "");
    }

    /**
     * The variant that takes a parent view name never delays the load.
     */
    public void initData(String url, String viewName, String parentViewName) {
        this.loadDelay = -1;
        setPage(url, viewName, parentViewName);
    }

    private void setPage(String url, String viewName, String parentViewName) {
        this.url = url;
        this.viewName = viewName == null ? "" : viewName;
        this.parentViewName = parentViewName == null ? "" : parentViewName;
        // With the view already created the page loads at once, and any delay is ignored.
        if (webView != null) {
            loadPage(url);
        }
    }

    public String getUrl() {
        return url;
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Stored so that a refresh layout created later still picks up the choice.
     */
    public void setCanPullToRefresh(boolean canPullToRefresh) {
        this.canPullToRefresh = canPullToRefresh;
        if (refreshLayout != null) {
            refreshLayout.setEnabled(canPullToRefresh);
        }
    }

    /**
     * getArguments is null when the fragment was built with its constructor, which gives false.
     */
    public boolean isDarkStyle() {
        return getArguments() != null && (getArguments().getInt(ARG_FLAGS) & FLAG_DARK_STYLE) != 0;
    }

    public void setPlayListener(PlayListener playListener) {
        this.playListener = playListener;
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    public void setInterruptListener(InterruptListener interruptListener) {
        this.interruptListener = interruptListener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof WebViewFragmentListener) {
            listener = (WebViewFragmentListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A re-created fragment starts with a null url, so the page is restored from the saved
        // state; a url already set by initData wins over it. A restored page loads without delay.
        if (savedInstanceState != null && url == null) {
            url = savedInstanceState.getString("url");
            viewName = savedInstanceState.getString("view_name", "");
            parentViewName = savedInstanceState.getString("parent_view_name", "");
            loadDelay = -1;
        }
        // Registered for the fragment's whole life, not the view's, so events can arrive while
        // webView is null; the handlers go through callPage, which checks for that.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("url", url);
        outState.putString("view_name", viewName);
        outState.putString("parent_view_name", parentViewName);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        webView = (CustomWebView) view.findViewById(R.id.webview);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        progressBar = (ProgressBar) view.findViewById(R.id.web_progress);
        errorView = (TextView) view.findViewById(R.id.web_error);
        refreshLayout.setEnabled(canPullToRefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorView.setVisibility(View.GONE);
                webView.reload();
            }
        });
        WebSettings settings = webView.getSettings();
        // JavaScript is needed for the bridge; media may also start playing without a user
        // gesture.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Appends the HTTP client's user-agent text to the WebView's default, separated by a
        // space.
        settings.setUserAgentString(settings.getUserAgentString() + " " + HttpClientHolder.getInstance().getUserAgent());
        // Added before the first load so that page scripts can reach the bridge from the start.
        webView.addJavascriptInterface(new Bridge(), JS_INTERFACE);
        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }
        });
        // The delayed load checks webView again, because the view may be gone by then;
        // onDestroyView also removes the pending runnable.
        if (loadDelay > 0 && url != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        loadPage(url);
                    }
                }
            }, loadDelay);
        } else {
            // A null url still goes through loadPage, which then shows the error view.
            loadPage(url);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending loads and callbacks are removed before the WebView is destroyed.
        handler.removeCallbacksAndMessages(null);
        if (listener != null && pageLoaded) {
            listener.onPageExit();
        }
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void loadPage(String pageUrl) {
        // Nothing loads for an empty address; the error view shows, and tapping it only reloads
        // the WebView.
        if (TextUtils.isEmpty(pageUrl)) {
            Logger2.warn(TAG, "no page address for " + viewName);
            errorView.setVisibility(View.VISIBLE);
            return;
        }
        String resolved = listener == null ? null : listener.resolveUrl(pageUrl);
        webView.loadUrl(resolved != null ? resolved : pageUrl);
    }

    /** Reloads the page if it is the one named (an empty name means any), at url when given. */
    public void refreshView(String destViewName, String newUrl) {
        // Example: destViewName "" reloads any page; "home" on a page named "book" is ignored. A
        // new url replaces the stored one, so onSaveInstanceState keeps it.
        if (webView == null || !TextUtils.isEmpty(destViewName) && !destViewName.equals(viewName)) {
            return;
        }
        if (!TextUtils.isEmpty(newUrl)) {
            url = newUrl;
            loadPage(newUrl);
        } else {
            webView.reload();
        }
    }

    /** Goes back in the page, or lets the page handle back; false when there is nowhere to go. */
    public boolean goBack() {
        if (webView == null) {
            return false;
        }
        // The page receives {"command":"backcontrol"} and decides what to do; returning true keeps
        // the activity from handling back itself.
        if (backControl) {
            callPage("backcontrol", null);
            return true;
        }
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /** Back pressed on a screen of its own: back in the page, else the screen closes. */
    public void onBackControl() {
        // When there is nowhere to go back to, the activity finishes.
        if (!goBack() && getActivity() != null) {
            getActivity().finish();
        }
    }

    public void cleanCache(boolean includeDiskFiles) {
        if (webView != null) {
            webView.clearCache(includeDiskFiles);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // An empty destination reaches every registered page, the sender included; the page
        // receives the message and its name under "message" and "message_name".
        if (TextUtils.isEmpty(event.destViewName) || event.destViewName.equals(viewName)) {
            JSONObject data = new JSONObject();
            put(data, "message", event.message);
            put(data, "message_name", event.messageName);
            callPage("message", data);
        }
    }

    /** Handles one command from the page. */
    public void handleMessage(String json) {
        // Malformed JSON is logged and dropped. A null result, a missing listener or a fragment
        // that is no longer added also drops the command.
        BridgeMessage msg;
        try {
            msg = gson.fromJson(json, BridgeMessage.class);
        } catch (JsonSyntaxException e) {
            Logger2.error(TAG, "bad bridge message: " + json);
            return;
        }
        if (msg == null || listener == null || !isAdded()) {
            return;
        }
        listener.onJsMessage(json);
        // A message with a region_name goes to onBridgeMessage and never reaches dispatch.
        if (!TextUtils.isEmpty(msg.region_name)) {
            listener.onBridgeMessage(msg, json);
            return;
        }
        dispatch(msg);
    }

    void dispatch(BridgeMessage msg) {
        // A null command becomes "", because a switch on a null String throws
        // NullPointerException.
        String command = msg.command == null ? "" : msg.command;
        switch (command) {
            case BridgeMessage.CMD_LOGINSTATUS:
                listener.onLoginStatusChanged(msg);
                break;
            case BridgeMessage.CMD_OPEN_VIEW:
                listener.onOpenTabs(msg, viewName);
                break;
            case BridgeMessage.CMD_CLOSE_VIEW:
                // With a destination, another page is asked to close through a ViewEvent; without
                // one, this screen closes unless it is a main tab.
                if (!TextUtils.isEmpty(msg.dest_view_name)) {
                    EventBus.getDefault().post(new ViewEvent(msg.dest_view_name));
                } else if (!listener.isMainTab(viewName)) {
                    listener.onClose();
                }
                break;
            case BridgeMessage.CMD_REFRESH_VIEW:
                // Any page can subscribe to this; the url and hidden flag are passed along as
                // sent.
                EventBus.getDefault().post(new PageUpdateEvent(msg.dest_view_name, msg.url, msg.hidden));
                break;
            case BridgeMessage.CMD_REFRESH_HTML:
                refreshView(viewName, msg.url);
                break;
            case BridgeMessage.CMD_MESSAGE:
                // Goes to every registered page, and it comes back to this one in onMessageEvent
                // when the destination is empty or names this page.
                EventBus.getDefault().post(new MessageEvent(msg.dest_view_name, msg.message, msg.name));
                break;
            case BridgeMessage.CMD_CS_MESSAGE:
                // Carries the message re-serialized from BridgeMessage, so JSON fields that
                // BridgeMessage lacks are not included.
                EventBus.getDefault().post(new CsMessageEvent(command, gson.toJson(msg)));
                break;
            case BridgeMessage.CMD_BACK_CONTROL:
                backControl = msg.show;
                break;
            case BridgeMessage.CMD_TITLE_CHANGED:
                if (interruptListener != null) {
                    interruptListener.onTitleChanged(msg.title);
                }
                break;
            case BridgeMessage.CMD_HIDE_INTERRUPT:
                if (interruptListener != null) {
                    interruptListener.onInterruptDismissed();
                }
                break;
            case BridgeMessage.CMD_PLAY_INFO:
                if (playListener != null) {
                    playListener.onPlayInfo(msg);
                }
                break;
            case BridgeMessage.CMD_VIDEO_PLAY:
                listener.onVideoResult(this, msg);
                break;
            case BridgeMessage.CMD_PLAYAUDIO:
                listener.onPlayAudioFile(this, msg);
                break;
            case BridgeMessage.CMD_PLAYCONTROL:
            case BridgeMessage.CMD_PLAYOPERATE:
                listener.onPlayStatus(msg);
                break;
            case BridgeMessage.CMD_PLAY_BG_MUSIC:
                listener.onPlaySound(msg);
                break;
            case BridgeMessage.CMD_CONTROL_BG_MUSIC:
                listener.onSoundOperation(msg);
                break;
            case BridgeMessage.CMD_PLAY_SOUND:
                listener.onSoundEffect(msg);
                break;
            case BridgeMessage.CMD_DOWNLOAD:
                listener.onDownloadResource(this, msg);
                break;
            case BridgeMessage.CMD_NOTIFICATION:
                listener.onShowNotification(msg);
                break;
            case BridgeMessage.CMD_CLEAR_NOTIFICATION:
                listener.onCancelNotification(msg);
                break;
            case BridgeMessage.CMD_IMG_CHOOSE:
                listener.onImageChoose(this, msg);
                break;
            case BridgeMessage.CMD_IMGUPLOAD:
            case BridgeMessage.CMD_WORKSUPLOAD:
                listener.onFileUpload(this, msg);
                break;
            case BridgeMessage.CMD_IMG_UPLOAD:
                listener.onSelectImages(msg);
                break;
            case BridgeMessage.CMD_PHOTO:
                listener.onOpenPhoto(msg);
                break;
            case BridgeMessage.CMD_SCANNER:
                listener.onScan(this);
                break;
            case BridgeMessage.CMD_LBS:
                listener.onLocation(this);
                break;
            // The plain share names its target in msg.type; the friend and timeline commands pass
            // their own command name as the type.
            case BridgeMessage.SHARE:
                listener.onShare(this, msg.type, msg);
                break;
            case BridgeMessage.SHARE_FRIEND:
            case BridgeMessage.SHARE_TIMELINE:
                listener.onShare(this, command, msg);
                break;
            case BridgeMessage.CMD_WX_AUTH:
                listener.onAuthWeixin(this, msg);
                break;
            case BridgeMessage.CMD_WX_PAY:
                listener.onPayWeixin(this, msg);
                break;
            case BridgeMessage.CMD_PAY:
                listener.onPayAlipay(this, msg);
                break;
            case BridgeMessage.CMD_PAYSUCCESS:
                listener.onOpenBook(msg);
                break;
            case BridgeMessage.CMD_APP_ACTION:
                listener.onDispatchAction(msg);
                break;
            case BridgeMessage.CMD_APP_DOWNLOAD:
                listener.onDownloadApp(msg);
                break;
            case BridgeMessage.CMD_APP_BOOKDOWN:
                listener.onLoadBookList(msg.bookid);
                break;
            case BridgeMessage.CMD_APP_SIGN:
                listener.onSignTime();
                break;
            case BridgeMessage.CMD_SET_PUSH_TAG:
                listener.onPushTags(msg);
                break;
            case BridgeMessage.CMD_REGTOKEN:
                listener.onRegisterToken();
                break;
            case BridgeMessage.SETTING:
                listener.onOpenSettings();
                break;
            case BridgeMessage.CMD_AUDIOSCORE:
                listener.onAudioScore(this, msg);
                break;
            case BridgeMessage.CMD_OPEN_AUDIO_SCORE:
                listener.onOpenEvaluation(msg);
                break;
            case BridgeMessage.CMD_HIDE_AUDIOSCORE:
                listener.onCancelEngine();
                break;
            case "recordaudio":
                listener.onRecordAudio(msg.content);
                break;
            case "stopaudioscore":
                listener.onStopEngine();
                break;
            case "uploadaudioscore":
                listener.onUploadAudioScore(this, msg);
                break;
            case "checkupdate":
                listener.onCheckUpdate();
                break;
            case "updatetoken":
                listener.onStartUpdate();
                break;
            case "sysconfig":
                listener.onStartSysConfig();
                break;
            case "openurl":
                listener.onOpenUrl(msg.url);
                break;
            case "levelcard":
                listener.openLevelCard(msg.title, msg.id, msg.url);
                break;
            case "pkroom":
                listener.openPkRoom(msg.title, msg.id, msg.url);
                break;
            case "game":
                listener.openGame(msg.title, msg.url, msg.check_url);
                break;
            case "pageready":
                listener.onPageReady();
                break;
            case BridgeMessage.CMD_CONTEXT:
                answerContext();
                break;
            // The answer comes back under the same command, with the user identifier as
            // "anonymousId".
            case BridgeMessage.GET_ANONYMOUSID:
                JSONObject anonymous = new JSONObject();
                put(anonymous, "anonymousId", listener.getUserIdentifier());
                callPage(command, anonymous);
                break;
            case "booklist":
                JSONObject books = new JSONObject();
                put(books, "books", listener.onGetBookList());
                callPage(command, books);
                break;
            // Both query commands answer with the stored string under "value", or "" when nothing
            // is stored.
            case BridgeMessage.CMD_QUERY_CONFIG:
            case BridgeMessage.CMD_QUERY_VIEW_CONFIG:
                JSONObject config = new JSONObject();
                put(config, "value", PrefUtils.getString(getActivity(), configKey(command, msg.id), ""));
                callPage(command, config);
                break;
            // Saves msg.content under the derived key and sends no answer.
            case BridgeMessage.CMD_SAVE_CONFIG:
            case BridgeMessage.CMD_SAVE_VIEW_CONFIG:
                PrefUtils.putString(getActivity(), configKey(command, msg.id), msg.content);
                break;
            default:
                // Any command not listed here, including one from the "" fallback, goes to
                // onCustomEvent.
                listener.onCustomEvent(msg);
                break;
        }
    }

    /**
     * Example: viewName "book" and id "font" give "view_config_book_font" for view commands and
     * "user_config_font" for the others, which every page shares; a null id becomes
     * "user_config_null".
     */
    private String configKey(String command, String id) {
        boolean view = command.equals(BridgeMessage.CMD_QUERY_VIEW_CONFIG) || command.equals(BridgeMessage.CMD_SAVE_VIEW_CONFIG);
        return (view ? "view_config_" + viewName + "_" : "user_config_") + id;
    }

    /**
     * Sends the page's own name, its parent's name, the user identifier and the host's extra info
     * and params.
     */
    private void answerContext() {
        JSONObject data = new JSONObject();
        put(data, "view_name", viewName);
        put(data, "parent_view_name", parentViewName);
        put(data, "user", listener.getUserIdentifier());
        put(data, "extra", listener.getExtraInfo());
        put(data, "params", listener.getExtraParams());
        callPage(BridgeMessage.CMD_CONTEXT, data);
    }

    // ---- answers to the page ----

    /** Calls the page's callback with {"command": command, ...data}. */
    public void callPage(String command, JSONObject data) {
        // The data object passed in is itself changed: "command" is added to it, replacing any key
        // of that name. This is why shareContent also carries "command" after it has been sent.
        final JSONObject json = data == null ? new JSONObject() : data;
        put(json, "command", command);
        // Posted to the main looper so callers on any thread may use this; by the time it runs the
        // view may be gone, and the call is then skipped.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    // JSONObject's text is a valid JS object literal; the "window.appCallback&&"
                    // guard means nothing runs when the page defines no callback.
                    webView.evaluateJavascript("window." + JS_CALLBACK + "&&" + JS_CALLBACK + "(" + json + ")", null);
                }
            }
        });
    }

    /**
     * A null value is stored as JSONObject.NULL, so the key still appears as null. A
     * JSONException, for example for a NaN double, becomes an IllegalArgumentException.
     */
    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Takes alternating key and value, with String keys at even positions; the count must be even
     * or the last read runs past the array.
     */
    private JSONObject fields(Object... keyValues) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            put(json, (String) keyValues[i], keyValues[i + 1]);
        }
        return json;
    }

    public void notifyStatus(String url, String status) {
        callPage("playstatus", fields("url", url, "status", status));
    }

    public void notifyPlayUpdate(long position, String url) {
        callPage("playupdate", fields("url", url, "position", position));
    }

    public void notifyPlayControl(int index, boolean next) {
        callPage("playcontrol", fields("index", index, "next", next));
    }

    public void onAudioScoreInitResult(boolean success) {
        callPage("audioscoreinit", fields("success", success));
    }

    public void onAudioScoreVolume(int volume) {
        callPage("audioscorevolume", fields("volume", volume));
    }

    public void onAudioScoreResult(EvalResult result) {
        callPage("audioscoreresult", fields("result", toJson(result)));
    }

    public void onAudioScoreCancel(EvalResult result) {
        callPage("audioscorecancel", fields("result", toJson(result)));
    }

    public void onAudioScoreUploadResult(boolean success, String activityId) {
        callPage("audioscoreupload", fields("success", success, "activityid", activityId));
    }

    /**
     * Converts through Gson's text; a null object becomes "null", which JSONObject rejects, so the
     * result is null and is stored as JSON null.
     */
    private Object toJson(Object object) {
        try {
            return new JSONObject(gson.toJson(object));
        } catch (JSONException e) {
            return null;
        }
    }

    public void authResult(String code) {
        callPage(BridgeMessage.CMD_WX_AUTH, fields("code", code));
    }

    /**
     * The answer uses the caller's type as its command, so the page hears it under whichever
     * command it used.
     */
    public void payResult(String type, String result, String msg, String returnUrl) {
        callPage(type, fields("result", result, "msg", msg, "return_url", returnUrl));
    }

    public void onScanResult(String type, String value) {
        callPage(BridgeMessage.CMD_SCANNER, fields("type", type, "value", value));
    }

    public void onLocationUpdate(String address, String province, String city, String latitude, String longitude) {
        callPage(BridgeMessage.CMD_LBS, fields("address", address, "province", province, "city", city,
                "latitude", latitude, "longitude", longitude));
    }

    public void postVideoPlay(String url, String typeOrJson, String time, String status) {
        callPage(BridgeMessage.CMD_VIDEO_PLAY, fields("url", url, "type", typeOrJson, "time", time, "status", status));
    }

    public void onFileUpload(String objId, String urlLink, String imagePath, String imgName, String width, String height,
                             String localType, String thumbnail) {
        callPage(BridgeMessage.CMD_IMGUPLOAD, fields("obj_id", objId, "url_link", urlLink, "image_path", imagePath,
                "img_name", imgName, "width", width, "height", height, "local_type", localType, "thumbnail", thumbnail));
    }

    public void onImageChoosed(String objId, String localPath, String base64, String rotation, String width, String height,
                               String localType, String thumbnail) {
        callPage(BridgeMessage.CMD_IMG_CHOOSE, fields("obj_id", objId, "local_path", localPath, "base64", base64,
                "rotation", rotation, "width", width, "height", height, "local_type", localType, "thumbnail", thumbnail));
    }

    public void shareResult(boolean success, String platform) {
        callPage(BridgeMessage.SHARE, fields("success", success, "platform", platform));
    }

    /** What the page is to share (sent to it once it is loaded): where from, image, link and texts. */
    public void setShareContent(String from, String imageUrl, String url, String title, String friend, String content) {
        shareContent = fields("share_from", from, "url_image", imageUrl, "url_link", url, "share_title", title,
                "share_friend", friend, "share_content", content);
        if (pageLoaded) {
            callPage("sharecontent", shareContent);
        }
    }

    public void notifyInterrupt(int dataId, int[] size) {
        // size must hold at least two entries, width first and height second.
        callPage("interrupt", fields("data_id", dataId, "width", size[0], "height", size[1]));
    }

    public void notifyInterruptHide() {
        callPage(BridgeMessage.CMD_HIDE_INTERRUPT, null);
    }

    // ---- the page's side ----

    public class Bridge {
        /**
         * Runs on the WebView's own thread; posting puts handleMessage on the main thread, in the
         * order the page sent the commands.
         */
        @JavascriptInterface
        public void postMessage(final String json) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleMessage(json);
                }
            });
        }
    }

    private class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The host is asked first. Other schemes go to onOpenUrl: "tel:" does, while "http",
            // "https" (it starts with "http") and "file" load in the view, and so does an address
            // with no scheme.
            if (listener != null && listener.shouldOverride(url)) {
                return true;
            }
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (listener != null && scheme != null && !scheme.startsWith("http") && !scheme.equals("file")) {
                listener.onOpenUrl(url);
                return true;
            }
            return false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Checked for every request; an offline copy is sent with the MIME type of its
            // extension, "text/html" when the type is unknown, and always labelled utf-8.
            File file = findOfflineFile(url);
            if (file != null) {
                try {
                    String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
                    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                    return new WebResourceResponse(mime == null ? "text/html" : mime, "utf-8", new FileInputStream(file));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // A new load hides any earlier error before it starts.
            errorView.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Stops a pull-to-refresh spinner once the load is done.
            refreshLayout.setRefreshing(false);
            pageLoaded = true;
            if (shareContent != null) {
                callPage("sharecontent", shareContent);
            }
            if (pageListener != null) {
                pageListener.onPageLoaded();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            refreshLayout.setRefreshing(false);
            // Shows the error view; tapping it reloads.
            errorView.setVisibility(View.VISIBLE);
        }
    }

    /** The offline copy of a page file on the server, from the downloaded or the shipped packages. */
    File findOfflineFile(String url) {
        Context context = getActivity();
        Uri uri = Uri.parse(url);
        Uri base = Uri.parse(HttpClientHolder.getInstance().getBaseUrl());
        List<String> segments = uri.getPathSegments();
        if (context == null || uri.getHost() == null || !uri.getHost().equals(base.getHost()) || segments.size() < 2) {
            return null;
        }
        String path = TextUtils.join(File.separator, segments);
        File[] dirs = {FileUtils.getDownloadPageDir(context), FileUtils.getLocalPageDir(context)};
        for (File dir : dirs) {
            File file = new File(dir, path);
            if (file.isFile() && new File(dir, segments.get(0)).isDirectory() && isInside(dir, file)) {
                return file;
            }
        }
        return null;
    }

    /**
     * The separator is appended so that "/a/pages2/x" does not count as inside "/a/pages", and the
     * directory itself is never inside. Canonical paths resolve ".." segments first, and an
     * IOException gives false.
     */
    private static boolean isInside(File dir, File file) {
        try {
            return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
        } catch (java.io.IOException e) {
            return false;
        }
    }
}
