/*
 * Decides how to open one locally stored book whose id arrives in the launching intent, and
 * finishes itself once it has handed off or reported an error. onCreate looks the book up through
 * BookManager, reads the launch flags, and then picks one of three paths: open a flipped product,
 * open the book at once, or refresh the access token first. The RxJava token request runs on the
 * io scheduler and reports back on the main thread. onDestroy disposes that request. openBook and
 * openProduct both read the fields that onCreate fills in.
 */
package com.valletix.jalrorix.book;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.valletix.jalrorix.event.EmptyEvent;
import com.valletix.jalrorix.utils.BookHelper;
import com.valletix.jalrorix.utils.BookTokenUtils;
import com.valletix.jalrorix.utils.PreferenceStore;
import com.galveren.ienglish.Listener.OpenListener;
import com.jalrorix.commonlib.activity.AbsFoundationActivity;
import com.jalrorix.tools.NoticeHelper;
import com.jalrorix.util.CommonUtils;
import com.jalrorix.util.Logger2;
import com.jalrorix.util.NetworkUtils;

import java.util.ArrayList;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import jalrorix.booksdk.BookManager;
import jalrorix.booksdk.bean.Book2;

import org.greenrobot.eventbus.EventBus;

/**
 * The screen only routes the user elsewhere. Every path ends in finish(), either directly or from
 * a dialog or listener callback.
 */
public class CheckTokenActivity extends AbsFoundationActivity {

    /**
     * These are launch flags copied from the intent. clickRead also picks the token buy type:
     * "click" when true, "tape" when false.
     */
    private boolean clickRead, experience, evaluation, simple;
    private Book2 bookInfo;
    /**
     * mode and section are passed through to openBookActivity, and productType is passed to
     * openFlippedByType; none of them is checked here.
     */
    private String mode, section, productType;
    /**
     * Holds the token refresh subscription so that onDestroy can cancel it if the activity goes
     * away before it completes.
     */
    private Disposable disposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Below KitKat neither branch runs, so the window keeps its default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {//4.4 - 5.0
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//5.0以上
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        Intent intent = getIntent();
        final String bookId = intent.getStringExtra("bookId");
        try {
            // findBook failures are swallowed, so an exception ends up on the same null check and
            // dialog as a missing book.
            bookInfo = BookManager.getInstance().findBook(this, bookId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs before any field besides bookInfo is set, so nothing else may read the flags
        // on this path.
        if (bookInfo == null) {
            showErrorDialog("无法打开书本，未找到本地数据，请重试", true);
            return;
        }

        clickRead = intent.getBooleanExtra("clickRead", false);
        experience = intent.getBooleanExtra("experience", false);
        evaluation = intent.getBooleanExtra("evaluation", false);
        mode = intent.getStringExtra("mode");
        section = intent.getStringExtra("section");
        productType = intent.getStringExtra("product_type");
        simple = intent.getBooleanExtra("simple", false);

        boolean clock = intent.getBooleanExtra("clock", false);
        boolean isFlippedBook = false;
        boolean downloaded = false;
        // downloaded is computed only for the jalrorix SDK or an empty sdk_id; for any other SDK it
        // stays false, so those books never reach the token check.
        if (BookHelper.isJalrorixSdk(bookInfo.sdk_id) || BookHelper.isEmptyString(bookInfo.sdk_id)) {
             // A status of exactly 2 counts as downloaded; any other value leaves downloaded
             // false.
             downloaded = BookHelper.getBookStatus(bookInfo) == 2;
        } else {
            isFlippedBook = BookHelper.isFlippedBook(bookInfo.sdk_id);
        }
        // Flipped products go to openProduct before the clock and download checks, so those checks
        // never apply to them.
        if (isFlippedBook){
            openProduct();
            return;
        }
        if (clock && !downloaded) {
            showErrorDialog("检测书本未下载，定时闹钟无法播放，请下载书本后重试", true);
            return;
        }
        // Experience mode and books that are not downloaded skip the token check entirely.
        if (experience || !downloaded) {
            openBook();
            return;
        }

        String buyType = clickRead ? "click" : "tape";
        String accessToken = BookTokenUtils.loadCachedToken(this, bookInfo.bookid, buyType);
        long now = System.currentTimeMillis();
        // The current time is passed in so the validity test can compare it with the token's
        // expiry. If the cached token passes, no network request is made.
        if (BookTokenUtils.isTokenValid(bookInfo.bookid, accessToken, now)) {
            openBook();
        } else {
            Logger2.debug("update access token: " + bookInfo.bookid);
            showProgress("正在检查授权信息...");
            ArrayList<String> bookIds = new ArrayList<>();
            bookIds.add(bookInfo.bookid);
            // A one-element list is built because requestBookTokens takes a batch of ids.
            disposable = BookTokenUtils.requestBookTokens(this, bookIds)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean result) throws Exception {
                            if (result) {
                                // After a successful refresh, the token is read again from
                                // PreferenceStore, keyed by book id, buy type and the current user
                                // token. It is not read through loadCachedToken here.
                                String userToken = CommonUtils.getUserToken(CheckTokenActivity.this);
                                String buyType = clickRead ? "click" : "tape";
                                String accessToken = PreferenceStore.getAccessToken(CheckTokenActivity.this, bookInfo.bookid, buyType, userToken);
                                long now = System.currentTimeMillis();
                                if (BookTokenUtils.isTokenValid(bookInfo.bookid, accessToken, now)) {
                                    openBook();
                                } else {
                                    String errMsg = PreferenceStore.getAccessTokenError(CheckTokenActivity.this, bookInfo.bookid, buyType, userToken);
                                    // A blank stored error falls back to the generic expired
                                    // message, so the dialog never shows empty text.
                                    if (TextUtils.isEmpty(errMsg)) errMsg = "授权已过期";
                                    showErrorDialog(errMsg, true);
                                }
                            } else {
                                showErrorDialog("检测授权信息失败", true);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            throwable.printStackTrace();
                            // The success consumer does not hide the progress itself. That is done
                            // here on error and in the completion action on normal termination.
                            hideProgress();
                            showErrorDialog("检测授权信息失败", true);
                        }
                    }, new Action() {
                        @Override
                        public void run() throws Exception {
                            hideProgress();
                        }
                    });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing also keeps any pending callbacks from showing dialogs on a destroyed activity.
        if (null != disposable && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * The target depends on sdk_id. The jalrorix SDK opens by bookid, and an empty sdk_id opens by
     * publish_bookid. For any other sdk_id nothing is started and the activity just finishes.
     */
    private void openBook(){
        if (BookHelper.isJalrorixSdk(bookInfo.sdk_id)) {
            if (clickRead) {
                BookManager.getInstance().openClickRead(this, bookInfo.bookid, experience, evaluation, true);
            } else {
                BookManager.getInstance().openBookActivity(this, mode, section, bookInfo.bookid, experience);
            }
        } else if (BookHelper.isEmptyString(bookInfo.sdk_id)) {
            if (clickRead) {
                // For click-read books with an empty sdk_id, the splash activity is started
                // instead of BookManager, and it receives publish_bookid rather than bookid.
                Intent rejiaointent = new Intent(this, RenjiaoSplashActivity.class);
                rejiaointent.putExtra("publish_bookid", bookInfo.publish_bookid);
                rejiaointent.putExtra("experience", experience);
                rejiaointent.putExtra("evaluation", evaluation);
                startActivity(rejiaointent);
            } else {
                BookManager.getInstance().openBookActivity(this, mode, section, bookInfo.publish_bookid, experience);
            }
        }
        // Finishing right after starting the target removes this routing screen from the back
        // stack.
        finish();
    }

    /**
     * The product type and network checks run before the progress is shown, so each early exit
     * only toasts or notifies and then finishes.
     */
    private void openProduct(){
        if (TextUtils.isEmpty(productType)){
            toast("无效的产品类型");
            finish();
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this)){
            NoticeHelper.showNetworkError();
            finish();
            return;
        }
        showProgress("正在打开...");
        // setUserId is called before openFlippedByType on every attempt.
        BookHelper.setUserId(this);
        BookHelper.openFlippedByType(this, bookInfo.publish_bookid, productType, simple, new OpenListener() {
            @Override
            public void onSuccess() {
                hideProgress();
                finish();
            }

            @Override
            public void onError(int code, String msg) {
                Logger2.error("onError: " + code + ", " +  msg);
                hideProgress();
                switch (code) {
                    // Error 9007 shows a download prompt instead of the generic error. Every other
                    // code is shown inside the error text and closes the screen.
                    case 9007:
                        showDialog("请下载后再使用", "下载", "取消", false)
                                .subscribe(new Consumer<Boolean>() {
                                    @Override
                                    public void accept(Boolean result) throws Exception {
                                        // The activity finishes whether or not the user accepts
                                        // the download prompt.
                                        if (result) BookHelper.requestBookAccess(CheckTokenActivity.this, bookInfo.bookid);
                                        finish();
                                    }
                                });
                        break;
                    default:
                        showErrorDialog("无法打开（" + code + "）", true);
                        break;
                }
            }
        });
    }

    /**
     * Passing finish as true also posts an EmptyEvent on the default EventBus before finishing.
     * Every error path in this class passes true, so each error closes the screen after the
     * dialog.
     */
    @Override
    public void showErrorDialog(String msg, final boolean finish) {
        showErrorDialog(msg, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (finish) {
                    EventBus.getDefault().post(new EmptyEvent());
                    finish();
                }
            }
        });
    }
}
