/*
 * Opens, downloads, deletes and tracks textbooks of two kinds, chosen by sdk_id. An empty sdk_id
 * means a book handled by BookManager, and "waiyansdk" means one handled by the Flippedjxb SDK;
 * other sdk_id values pass through most branches untouched. Opening a book builds a book page URL
 * whose download and status query values come from the book's current state. Download progress is
 * reported by posting DownloadStateEvent or notify_book MessageEvent objects on the default
 * EventBus. Before querying states, syncing, downloading or deleting through the Flippedjxb SDK,
 * the code calls setUserId. Section lists are fetched through ApiFactory as RxJava Flowables and
 * flattened into Book2 lists.
 */
package com.valletix.jalrorix.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.valletix.jalrorix.R;
import com.valletix.jalrorix.common.api.ApiFactory;
import com.valletix.jalrorix.event.DownloadStateEvent;
import com.galveren.flippedjxb.sdk.Help.FlippedConstans;
import com.galveren.flippedjxb.sdk.Listener.DeleteSingleFileListener;
import com.galveren.flippedjxb.sdk.Listener.DownloadSingleFileListener;
import com.galveren.flippedjxb.sdk.data.FileState;
import com.galveren.flippedjxb.sdk.data.FlippedjxbFile;
import com.galveren.ienglish.Listener.IFlipped;
import com.galveren.ienglish.Listener.OpenListener;
import com.galveren.ienglish.entrance.Flippedjxb;
import com.jalrorix.commonlib.activity.AbsFoundationActivity;
import com.jalrorix.commonlib.event.MessageEvent;
import com.jalrorix.tools.NoticeHelper;
import com.jalrorix.util.CommonUtils;
import com.jalrorix.util.Logger2;
import com.jalrorix.util.NetworkUtils;
import com.jalrorix.util.PrefUtils;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import jalrorix.booksdk.BookManager;
import jalrorix.booksdk.bean.Book2;
import jalrorix.booksdk.bean.BookSections;

import org.greenrobot.eventbus.EventBus;

public class BookHelper {

    /**
     * Opens the book page with autoDownload false, so Flippedjxb books skip the login and
     * readiness checks that openBook applies, and NoticeHelper.openBook is used.
     */
    public static void openBook2(AbsFoundationActivity activity, Book2 book) {
        openBookUrl(activity, book, false);
    }

    /**
     * Builds the book page URL from the book's state and hands it to NoticeHelper. download starts
     * at 1 and status at 0, and they change only when the state is known. For example, a
     * BookManager book with status 1 keeps download=1 and gets status=2, while one with status 2
     * (or a Flippedjxb book at UNZIPSUCCESS) gets download=0 and status=1. With autoDownload true,
     * a Flippedjxb book opens only for a logged-in user and only when its status came out as 1.
     */
    public static void openBookUrl(AbsFoundationActivity activity, Book2 book, boolean autoDownload) {
        int download = 1;
        int status = 0;
        int tapeClick = book.tape_click;
        // A tape_click of -1 leaves the choice to clickread: true gives 2 and false gives 0.
        if (tapeClick == -1) {
            tapeClick = book.clickread ? 2 : 0;
        }
        String sdkId = book.sdk_id;
        // isTextEmpty runs first, so a null sdk_id never reaches isEmptyString, whose equals call
        // would throw on null.
        if (isTextEmpty(sdkId) || isEmptyString(sdkId)){
            // Maps BookManager status 2, 1, 4 and 6 to page status 1, 2, 3 and 4; any other value
            // leaves status 0 and download 1.
            int dlState = getBookStatus(book);
            if (dlState == 2) {
                download = 0;
                status = 1;
            }else if(dlState == 1){
                status = 2;
            }else if(dlState == 4){
                status = 3;
            }else if(dlState == 6){
                status = 4;
            }
        } else if (isFlippedBook(sdkId)) {
            FileState state = getFileState(activity,book.publish_bookid);
            if (state == FileState.UNZIPSUCCESS) {
                download = 0;
                status = 1;
            }else if (state == FileState.DOWNLOADLOADING){
                status = 2;
            }
            if(autoDownload){
                // Login is checked before readiness, so a logged-out user is sent to login even
                // when the book is ready.
                if(!CommonUtils.isLogin(activity)){
                    NoticeHelper.openLogin();
                    return;
                }
                if(status != 1) {
                    activity.toast("请下载后打开");
                    return;
                }
            }
        }
        // Fields are joined by string concatenation, so a null field shows up as the text null in
        // the query.
        String url = AppUtils.getApiHost(activity)+"/book?bookid="+ book.bookid +
                "&bookname="+book.bookname+
                "&tapeclick="+ tapeClick +
                "&download="+ download +
                "&status="+ status +
                "&modifytime="+ book.modifytime +
                "&app_limit_version="+book.app_limit_version+
                "&ignore_query=yes";
        // autoDownload also picks the NoticeHelper entry point: openBookDirectly for openBook and
        // openBook for openBook2.
        if (autoDownload) {
            NoticeHelper.openBookDirectly(url, book.bookid);
        } else {
            NoticeHelper.openBook(url, book.bookid);
        }
    }

    /**
     * Same as openBook2 but with autoDownload true, so a Flippedjxb book needs a login and a
     * finished unzip before its page opens.
     */
    public static void openBook(AbsFoundationActivity activity, Book2 book) {
        openBookUrl(activity, book, true);
    }

    /** Opens an unpacked e-textbook: straight through the SDK when notGoBook, else by its page. */
    public static void openFlippedBook(final AbsFoundationActivity activity, Book2 book, boolean notGoBook) {
        if (notGoBook) {
            setUserId(activity);
            // Type "A" with highScore false opens the full book view. onSuccess does nothing, and
            // an error code is shown in a toast.
            openFlippedByType(activity, book.publish_bookid, "A", false, new OpenListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(int code, String msg) {
                    activity.toast("无法打开（" + code + "）");
                }
            });
        } else {
            openBook(activity, book);
        }
    }

    /** Fetches a book's sections and keeps its books locally (the page asks for the list). */
    public static void loadBook(final Context context, String bookId) {
        // Subscribes on the RxJava io scheduler. An empty list is not saved, so books stored
        // earlier stay as they are, and errors are only logged.
        loadBookList(context, AppUtils.getApiHost(context) + "/api/app/book_sections?bookid=" + bookId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(new Consumer<List<Book2>>() {
                    @Override
                    public void accept(List<Book2> books) throws Exception {
                        if (!books.isEmpty()) {
                            BookManager.getInstance().saveBooks(context, books);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logger2.warn("loadBook: " + throwable);
                    }
                });
    }

    public static Flowable<List<Book2>> loadBookList(Context context, String url) {
        ApiFactory apiFactory = ApiFactory.createDefault(context);
        // Flattens sections, then their units, then each unit's item list into one list, in
        // response order. A null response or null sections yields an empty list, and a section
        // with a null section list is skipped; for example, two sections holding units with 3 and
        // 2 items give 5 books.
        return apiFactory.getBookSections(url).map(new Function<BookSections, List<Book2>>() {
            @Override
            public List<Book2> apply(@NonNull BookSections bookSection) throws Exception {
                List<Book2> bookData =new ArrayList<>();
                if(bookSection == null || bookSection.sections == null){
                    return bookData;
                }
                for(BookSections.BookSection data : bookSection.sections){
                    if (data.section != null) {
                        for(BookSections.SectionUnit sectionUnit : data.section){
                            bookData.addAll(sectionUnit.item);
                        }
                    }
                }
                return bookData;
            }
        });
    }

    public static boolean isTextEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    /**
     * Throws NullPointerException on null, so callers check isTextEmpty first.
     */
    public static boolean isEmptyString(String text){
        return text.equals("");
    }

    /**
     * Like isJalrorixSdk, this is an exact, case-sensitive match, and null gives false.
     */
    public static boolean isFlippedBook(String sdkId){
        return "waiyansdk".equals(sdkId);
    }

    public static boolean isJalrorixSdk(String sdkId) {
        return "jalrorixsdk".equals(sdkId);
    }

    /** A book is on the shelf when it is ordered, marked downloaded or its files are ready. */
    public static boolean isInBookshelf(Context context, Book2 book) {
        // The || short-circuits, so the SDK or BookManager state is queried only for books that
        // are neither ordered nor marked with download 1.
        return book.isOrdered || book.download == 1 || isBookReady(context, book);
    }

    /**
     * Posts an ongoing progress notification under notificationId that the user can't swipe away;
     * calling again with the same id updates it in place. The text shows total before current,
     * such as "<total>/<current>(25%)", and the bar runs from 0 to 100 using percent. A when of 0
     * hides the timestamp.
     */
    public static void showDownloadNotification(Context context, final int notificationId, long when, String bookName, long total, long current, int percent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, new NotificationCompat.Builder(context)
                .setContentTitle(bookName+"")
                .setContentText(CommonUtils.formatSize(total) + "/" + CommonUtils.formatSize(current) + "(" + percent + "%)")
                .setProgress(100, percent, false)
                .setAutoCancel(false)
                .setOngoing(true)
                .setWhen(when)
                .setShowWhen(when != 0)
                .setColor(ContextCompat.getColor(context, R.color.theme_color))
                .setSmallIcon(R.drawable.ic_notification_animate)
                .build());
    }

    /**
     * Removes the notification that showDownloadNotification posted under the same id.
     */
    public static void cancelNotification(Context context, final int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * Looks the status up by bookid in BookManager; openBookUrl, isBookReady, getLocalBooks,
     * requestBookAccess and startBookDownload all branch on these codes.
     */
    public static int getBookStatus(Book2 book) {
        String bookId = book.bookid;
        return BookManager.getInstance().getBookStatus(bookId);
    }

    /**
     * Sets the SDK user id on every query, then asks for the state of publish_bookid; appending ""
     * turns a null id into the string null.
     */
    public static FileState getFileState(Context context,String bookId){
        setUserId(context);
        return Flippedjxb.getBookState(context,bookId+"");
    }

    /**
     * Letters A to F choose the SDK view: book, tape, video, speech practice, speech test or
     * speech talk. highScore matters only for A, where true picks SIMPLE and false picks FULL. Any
     * other letter opens nothing and never calls the callback, and a null bookType throws, as any
     * switch on a null String does.
     */
    public static void openFlippedByType(Context context, String bookId, String bookType, boolean highScore,OpenListener callback){
        switch (bookType){
            case "A":
                FlippedConstans.OPENBOOK_TYPE type = highScore ? FlippedConstans.OPENBOOK_TYPE.SIMPLE : FlippedConstans.OPENBOOK_TYPE.FULL;
                Flippedjxb.getService(IFlipped.class).openBook(context,bookId+"",type,callback);
                break;
            case "B":
                Flippedjxb.getService(IFlipped.class).openTape(context,bookId+"",null,null,callback);
                break;
            case "C":
                Flippedjxb.getService(IFlipped.class).openVideo(context,bookId+"",null,null,callback);
                break;
            case "D":
                Flippedjxb.getService(IFlipped.class).openSpeechByPractice(context,bookId+"",null,null,callback);
                break;
            case "E":
                Flippedjxb.getService(IFlipped.class).openSpeechByTest(context,bookId+"",null,null,callback);
                break;
            case "F":
                Flippedjxb.getService(IFlipped.class).openSpeechByTalk(context,bookId+"",null,null,callback);
                break;

        }
    }

    /**
     * Does nothing when the book isn't stored locally. Both branches first refresh the book's
     * token through BookTokenUtils. A BookManager book then gets sendPaySuccess with sign. A
     * Flippedjxb book instead, 2000 ms later on the main looper, has its info synced under the key
     * bookId_token, for example "42_abc" for bookId 42 and token abc.
     */
    public static void syncBook(final Context context, String sdkId, final String bookId, String sign, final String token) {
        Book2 book = BookManager.getInstance().findBook(context,bookId);
        if(book != null) {
            if (isTextEmpty(sdkId) || isEmptyString(sdkId)) {
                ArrayList<String> books = new ArrayList<>();
                books.add(book.bookid);
                BookTokenUtils.syncBookTokens(context, books);
                BookManager.getInstance().sendPaySuccess(context, bookId, sign);
            } else if (isFlippedBook(sdkId)) {
                ArrayList<String> books = new ArrayList<>();
                books.add(book.bookid);
                BookTokenUtils.syncBookTokens(context, books);

                new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setUserId(context);
                        Flippedjxb.syncBookInfo(context,bookId+"_"+token);
                    }
                },2000);
            }
        }
    }



    /**
     * Reads the user_phone preference, falling back to an empty string, and passes it to the SDK
     * as the user id.
     */
    public static void setUserId(Context context) {
        String account = PrefUtils.getString(context, "user_phone","");
        Flippedjxb.setUserID(account);
    }

    /**
     * Posts a notify_book MessageEvent whose JSON has the shape
     * {"command":"notify_book","msg":[{"bookid":...,"status":...,"rate":...}]}; key order follows
     * HashMap iteration. requestBookAccess calls it with an empty status and rate 0 after stopping
     * a download.
     */
    public static void updateBookProgress(String bookId, String status, int progress) {
        Logger2.warn("notifyBook: "+bookId+", status="+status);
        Map<String, Object> result = new HashMap<>();
        result.put("command", "notify_book");
        Map<String, Object> book = new HashMap<>();
        book.put("bookid", bookId);
        book.put("status", status);
        book.put("rate", progress);
        List<Map<String, Object>> books = new ArrayList<>();
        books.add(book);
        result.put("msg", books);
        EventBus.getDefault().post(new MessageEvent("", new Gson().toJson(result), "notify_book"));
    }

    /**
     * Ready means BookManager status 2 for an empty sdk_id, or UNZIPSUCCESS for a Flippedjxb book;
     * a book with any other sdk_id is never ready.
     */
    public static boolean isBookReady(Context context, Book2 book) {
        boolean downloaded;
        if (isTextEmpty(book.sdk_id) || isEmptyString(book.sdk_id)) {
            downloaded =  getBookStatus(book) == 2;
        }else if(isFlippedBook(book.sdk_id)){
            downloaded =getFileState(context,book.publish_bookid) == FileState.UNZIPSUCCESS;
        }else{
            downloaded =  false;
        }
        return downloaded;
    }

    /**
     * Starts from the books BookManager loads with download value 1 and keeps those that pass the
     * same readiness test as isBookReady. A null or empty list gives an empty result, never null.
     */
    public static List<Book2> getLocalBooks(Context context) {
        List<Book2> staticBooks = BookManager.getInstance().loadBooksByDownload(context,1);
        List<Book2> books = new ArrayList<Book2>();
        if(staticBooks != null && !staticBooks.isEmpty()){
            for(Book2 book:staticBooks){
                if (isTextEmpty(book.sdk_id) || isEmptyString(book.sdk_id)) {
                    if (getBookStatus(book) == 2) {
                        books.add(book);
                    }
                }else if(isFlippedBook(book.sdk_id)) {
                    if (getFileState(context, book.publish_bookid) == FileState.UNZIPSUCCESS) {
                        books.add(book);
                    }
                }
            }
        }
        return books;
    }

    /**
     * The returned Flowable is lazy, so nothing is deleted until it is subscribed. For an sdk_id
     * that is neither empty nor Flippedjxb, the method returns null, so callers must check before
     * subscribing.
     */
    public static Flowable<Boolean> removeBook(final Context context, final Book2 book) {
        if (isTextEmpty(book.sdk_id) || isEmptyString(book.sdk_id)) {
            return deleteBookRecord(book);
        } else if (isFlippedBook(book.sdk_id)) {
          return deleteFlippedFile(context, book);
        }
        return null;
    }

    private static Flowable<Boolean> deleteBookRecord(final Book2 book) {
        return Flowable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Emits BookManager's own deleteBook result when subscribed.
                return BookManager.getInstance().deleteBook(book.bookid);
            }
        });
    }

    private static Flowable<Boolean> deleteFlippedFile(final Context context, final Book2 book) {
        // removeDownload runs before deleteFile. Both the error and success callbacks emit true
        // and complete, so the stream gives true whether or not the files were deleted, and the
        // SDK error is only logged. LATEST backpressure keeps the last value if the subscriber
        // lags.
        Flowable<Boolean> observable = Flowable.create(new FlowableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@NonNull final FlowableEmitter<Boolean> e) throws Exception {
                setUserId(context);
                FlippedjxbFile flippedjxbFile = new FlippedjxbFile(book.publish_bookid + "");
                flippedjxbFile.removeDownload(context);
                flippedjxbFile.deleteFile(context, 2, new DeleteSingleFileListener() {
                    @Override
                    public void onError(int i, String s) {
                        Logger2.debug("onError:"+s);
                        e.onNext(true);
                        e.onComplete();
                    }

                    @Override
                    public void onSuccess() {
                        e.onNext(true);
                        e.onComplete();
                    }
                });
            }
        }, BackpressureStrategy.LATEST);
        return observable;
    }

    /**
     * bookId must name a stored book, because the result of findBook is used without a null check.
     * After refreshing the token and persisting download=1, this acts as a toggle. A BookManager
     * book with status 1 has its download stopped and its progress reset, status 2 or 3 is left
     * alone, and any other status starts a download. A Flippedjxb book at DOWNLOADLOADING is
     * stopped; at PAUSEDOWNLOAD, UNDOWNLOAD or DOWNLOADERROR it starts downloading; other states
     * do nothing.
     */
    public static void requestBookAccess(final AbsFoundationActivity context, final String bookId) {
        Logger2.info("request access token: "+bookId);
        final Book2 book = BookManager.getInstance().findBook(context,bookId);
        ArrayList<String> books = new ArrayList<>();
        books.add(bookId);
        BookTokenUtils.syncBookTokens(context,books);
        book.download = 1;
        BookManager.getInstance().updateBook(context,book);
        if (isTextEmpty(book.sdk_id) || isEmptyString(book.sdk_id)) {
            int status = getBookStatus(book);
            if (status == 1) { //停止下载
                BookManager.getInstance().stopDownload(bookId);
                updateBookProgress(bookId, "", 0);
            } else if (status != 2 && status != 3){
                downloadBook(context,book);
            }
        }else if(isFlippedBook(book.sdk_id)) {
            FileState state = getFileState(context,book.publish_bookid);
            if(state != FileState.UNZIPSUCCESS){
                if(state == FileState.DOWNLOADLOADING){
                    FlippedjxbFile flippedjxbFile= new FlippedjxbFile(book.publish_bookid+"");
                    flippedjxbFile.stopDownload(context);
                    updateBookProgress(bookId, "", 0);
                }else if (state == FileState.PAUSEDOWNLOAD || state == FileState.UNDOWNLOAD || state == FileState.DOWNLOADERROR){
                    downloadBook(context,book);
                }
            }
        }
    }
    /**
     * Without a network, only a toast is shown. On mobile data, the download starts only if the
     * confirm dialog emits Boolean true, which the cast requires. On Wi-Fi it starts at once.
     */
    public static void downloadBook(final AbsFoundationActivity context, final Book2 book){
        if(!NetworkUtils.isNetworkAvailable(context)){
            context.toast("");
        }else if (!NetworkUtils.isWifiConnected(context)) {
            context.showDialog("您当前使用的是移动网络数据流量，继续操作将要消耗流量，是否继续？", "", "", true).subscribe(new Consumer() {
                @Override
                public void accept(Object o) throws Exception {
                    if ((Boolean) o) {
                        startBookDownload(context,book);
                    }
                }
            });
        }else{
            startBookDownload(context,book);
        }
    }

    /**
     * A BookManager download starts only when the status is not 1, 2 or 5. A Flippedjxb download
     * requires a login, removes the BookManager record with the same bookid, and posts
     * DownloadStateEvent 0. It then maps SDK callbacks to event codes: progress 1, download done
     * 2, unzip progress 3, unzip done 4, pause 5 and error 6.
     */
    private static void startBookDownload(Context context,final Book2 book){
        if (isTextEmpty(book.sdk_id) || isEmptyString(book.sdk_id)) {
            int status = getBookStatus(book);
            if (status != 1 && status != 2 && status != 5) {
                Logger2.verbose("start download: "+book.bookid);
                BookManager.getInstance().startDownload(book.bookid, book.downloadurl, book.bookname);
            }
        } else if (isFlippedBook(book.sdk_id)) {
            if(!CommonUtils.isLogin(context)){
                NoticeHelper.openLogin();
                return;
            }
            BookManager.getInstance().deleteBook(book.bookid);
            setUserId(context);
            FlippedjxbFile flippedjxbFile = new FlippedjxbFile(book.publish_bookid + "");
            // Event 0 is posted before downloadFile is called, so listeners get the book id before
            // any progress event.
            DownloadStateEvent downloadStateEvent = new DownloadStateEvent(0);
            downloadStateEvent.bookId = book.bookid;
            EventBus.getDefault().post(downloadStateEvent);
            flippedjxbFile.downloadFile(context, true, new DownloadSingleFileListener() {
                @Override
                public void onMessage(String s) {
                    Logger2.info(""+s);
                }

                @Override
                public void onDownloadStart() {
                    Logger2.debug("jxb---onDownloadStart");
                }

                @Override
                public void onUnzipStart() {
                    Logger2.debug("");
                }

                @Override
                public void onDownloadProgress(long l, long l1, String s) {
                        Logger2.debug("jxb---onDownloadProgress:" + l + "," + l1 + "," + s);
                        // percent is l*100/l1 in integer math, so 512 of 2048 bytes gives 25. It
                        // stays 0 while l1 is 0, which avoids dividing by zero.
                        DownloadStateEvent downloadStateEvent1 = new DownloadStateEvent(1);
                        downloadStateEvent1.percent = 0;
                        if(l1 != 0){
                            downloadStateEvent1.percent = (int)(l * 100 /l1);
                        }
                        downloadStateEvent1.bookId = book.bookid;
                        downloadStateEvent1.current = l;
                        downloadStateEvent1.total = l1;
                downloadStateEvent1.bookName = book.bookname;
                        EventBus.getDefault().post(downloadStateEvent1);
                }
                @Override
                public void onDownloadSuccess() {
                    Logger2.debug("jxb---onDownloadSuccess");
                    DownloadStateEvent downloadStateEvent2 = new DownloadStateEvent(2);
                    downloadStateEvent2.bookId = book.bookid;
                    EventBus.getDefault().post(downloadStateEvent2);
                }

                @Override
                public void onUnzipSuccess() {
                    Logger2.debug("");
                    DownloadStateEvent downloadStateEvent2 = new DownloadStateEvent(4);
                    downloadStateEvent2.bookId = book.bookid;
                    downloadStateEvent2.bookName = book.bookname;
                    EventBus.getDefault().post(downloadStateEvent2);
                }

                @Override
                public void onError(int i, String s) {
                    Logger2.debug("jxb---error:"+i+", message="+s);
                    // Error events carry the SDK error code in errorCode, along with the book's id
                    // and name.
                    DownloadStateEvent downloadStateEvent3 = new DownloadStateEvent(6);
                        downloadStateEvent3.bookId = book.bookid;
                downloadStateEvent3.bookName = book.bookname;
                downloadStateEvent3.errorCode = i;
                        EventBus.getDefault().post(downloadStateEvent3);
                }

                @Override
                public void onUnzipProgress() {
                    Logger2.debug("");
                    DownloadStateEvent downloadStateEvent1 = new DownloadStateEvent(3);
                    downloadStateEvent1.bookId = book.bookid;
                    EventBus.getDefault().post(downloadStateEvent1);
                }

                @Override
                public void onPause() {
                    Logger2.debug("");
                    // Pause events carry only the book id.
                    DownloadStateEvent downloadStateEvent4 = new DownloadStateEvent(5);
                    downloadStateEvent4.bookId = book.bookid;
                    EventBus.getDefault().post(downloadStateEvent4);
                }
            });
        }
    }
}
