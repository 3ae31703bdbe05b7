/*
 * Shows the user's bookshelf as a grid with two tabs, course books and reference books. Each tab
 * is rebuilt from the locally saved book list into section headers, an add tile, owned books and
 * recommendations. On every resume the grid is rebuilt from local storage. If the device is online
 * and more than a minute has passed since the stored query time, the order list and both
 * recommendation lists are fetched and saved, book tokens are requested, and the grid is rebuilt
 * again. Taps go through openItem, which opens, downloads, pauses or offers to update a book
 * depending on its state. Download progress arrives as EventBus events and reaches single rows as
 * RecyclerView payloads.
 */
package com.valletix.jalrorix.book;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.valletix.jalrorix.R;
import com.valletix.jalrorix.common.app.BaseActivity;
import com.valletix.jalrorix.event.DownloadStateEvent;
import com.valletix.jalrorix.event.EmptyEvent;
import com.valletix.jalrorix.model.SysConfig;
import com.valletix.jalrorix.ui.NetCheckActivity;
import com.valletix.jalrorix.ui.SysConfigTask;
import com.valletix.jalrorix.utils.AppUtils;
import com.valletix.jalrorix.utils.BookHelper;
import com.valletix.jalrorix.utils.BookTokenUtils;
import com.valletix.jalrorix.utils.PreferenceStore;
import com.valletix.jalrorix.utils.UsageRecorder;
import com.valletix.jalrorix.view.ProgressView;
import com.galveren.flippedjxb.sdk.Help.FlippedConstans;
import com.galveren.flippedjxb.sdk.data.FileState;
import com.galveren.flippedjxb.sdk.data.FlippedjxbFile;
import com.jalrorix.commonlib.event.MessageEvent;
import com.jalrorix.util.CommonUtils;
import com.jalrorix.util.Logger2;
import com.jalrorix.util.NetworkUtils;
import com.jalrorix.util.PrefUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.sevenheaven.segmentcontrol.SegmentControl;

import io.reactivex.annotations.NonNull;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import jalrorix.booksdk.BookManager;
import jalrorix.booksdk.bean.Book2;
import jalrorix.booksdk.bean.ReadRecord;
import jalrorix.booksdk.download.DownloadInfo2;
import jalrorix.booksdk.event.DownloadEvent;

import okhttp3.HttpUrl;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Holds both tab lists and one adapter. The adapter shows whichever list selectedTab picks, and
 * loadBooks always rebuilds both lists together so switching tabs needs no reload.
 */
public class BookMainActivity extends BaseActivity {

    @BindView(R.id.recyclerview)RecyclerView recyclerView;
    /**
     * Banner that showNetCheck reveals after a full download fails; tapping it opens the network
     * check page for the URL stored under "download_error_book".
     */
    @BindView(R.id.net_check)TextView netCheckView;
    /**
     * 0 is the course tab and 1 the reference tab. It is set from the "ctype" extra in onCreate
     * and from segment clicks, and refreshAdapter reads it.
     */
    private int selectedTab;
    private BookAdapter adapter;
    /**
     * While true, delete buttons are shown, update flags are hidden and taps on books do nothing;
     * enterEditMode and exitEditMode are the only writers.
     */
    private boolean editMode;
    /**
     * The adapter keeps a reference to one of these two lists, so loadBooks clears and refills
     * them in place rather than replacing them.
     */
    private List<BookItem> courseBooks = new ArrayList<>();
    private List<BookItem> referenceBooks = new ArrayList<>();
    /**
     * Only the fetchBooks chain is kept here, so onDestroy can dispose it; each fetch overwrites
     * the previous handle.
     */
    private Disposable loadDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String ctype = intent.getStringExtra("ctype");
        setContentView(R.layout.activity_book_read_main);
        ButterKnife.bind(this);

        // The span count comes from resources, so the number of books per row can differ by screen
        // configuration.
        final int spanCount = getResources().getInteger(R.integer.book_span_count);
        GridLayoutManager layoutManager = new BookLayoutManager(BookMainActivity.this, spanCount);
        // The lookup reads the adapter field, which is assigned a few lines below; this works
        // because spans are only queried during layout, after onCreate has set the adapter.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // View type 1 covers both the add tile and book items, so they take one cell each.
                // View type 0 is a section header, which spans the whole row.
                return adapter.getItemViewType(position) == 1 ? 1 : spanCount;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        // Any "ctype" other than "referencebook", including a missing extra, opens the course tab.
        selectedTab = ctype != null && ctype.equals("referencebook") ? 1 : 0;
        // The list is still empty here; it is filled by loadBooks in onResume, which then calls
        // refreshAdapter.
        adapter = new BookAdapter(selectedTab == 0 ? courseBooks : referenceBooks);
        recyclerView.setAdapter(adapter);
        // Both actions are handled by bookActionReceiver, and the receiver is unregistered in
        // onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galveren.flippedjxb.ORDER_PAY");
        filter.addAction("com.galveren.flippedjxb.SPEND_TIME");
        LocalBroadcastManager.getInstance(this).registerReceiver(bookActionReceiver, filter);
        // Segment index 0 is the first title and index 1 the second, matching the selectedTab
        // values used by refreshAdapter.
        setupSegmentControl(new SegmentControl.OnSegmentControlClickListener() {
            @Override
            public void onSegmentControlClick(int index) {
                selectedTab = index;
                refreshAdapter();
            }
        }, selectedTab, "课本", "教辅");
        // The menu label is swapped by enterEditMode and exitEditMode, and the same listener
        // toggles between them.
        showMenu("编辑", true, editClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The grid is rebuilt from local data on every resume, so changes made on other screens,
        // such as downloads or orders, show up without a network call.
        loadBooks();
        // query_time throttles network fetches. For example, if the last fetch stored 1,000,000
        // and now is 1,045,000, the 45 s gap is not over 60,000 ms, so no fetch happens.
        // downloadEvent resets the value to 0 when a download finishes, which forces the next
        // resume to fetch.
        long lastQueryTime = PrefUtils.getLong(this, "query_time", 0L);
        long now = System.currentTimeMillis();
        if (NetworkUtils.isNetworkAvailable(this) && (now - lastQueryTime) > 60 * 1000) {
            // The time is stored before the fetch starts, so a failed fetch still blocks another
            // attempt for a minute.
            PrefUtils.putLong(this, "query_time", now);
            fetchBooks();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bookActionReceiver);
        // Only the fetch chain is disposed; its completion callback would otherwise call loadBooks
        // on a destroyed activity.
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
    }

    /** The course and reference tabs in the title bar. */
    private void setupSegmentControl(SegmentControl.OnSegmentControlClickListener listener, int selectedIndex, String... titles) {
        SegmentControl segmentControl = (SegmentControl) findViewById(R.id.segment_control);
        segmentControl.setText(titles);
        segmentControl.setSelectedIndex(selectedIndex);
        segmentControl.setOnSegmentControlClickListener(listener);
        segmentControl.setVisibility(View.VISIBLE);
    }

    /**
     * Resolves the three string resources and delegates to the String overload. The returned
     * Flowable emits the user's choice as a Boolean.
     */
    private Flowable<Boolean> showDialog(int message, int positive, int negative, boolean cancelable) {
        return showDialog(getString(message), getString(positive), getString(negative), cancelable);
    }

    private void refreshAdapter() {
        // Swaps which list the adapter shows and triggers a full rebind.
        adapter.setItems(selectedTab == 0 ? courseBooks : referenceBooks);
    }

    // order-paid and reading-time broadcasts from the flipped book SDK
    private BroadcastReceiver bookActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //支付成功
            if (action.equals("com.galveren.flippedjxb.ORDER_PAY")) {
                // bookID is expected to be at least two characters long. The first length-2
                // characters are the book id, the last character is the product type, and the
                // character between them is dropped.
                String bookID_type = intent.getStringExtra("bookID");
                String book_type = intent.getStringExtra("bookType");
                String bookID = bookID_type.substring(0, bookID_type.length() - 2);
                String product_type = bookID_type.substring(bookID_type.length() - 1, bookID_type.length());
                // The payment is relayed only for books found in local storage; unknown ids are
                // ignored.
                Book2 mbook = BookManager.getInstance().findBook(context, bookID);
                if (mbook != null) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("command", "evaluationend");
                    map.put("bookid", mbook.bookid);
                    map.put("sdkid", "waiyansdk");
                    map.put("type", "jxb");
                    map.put("product_type", product_type);
                    // "simple" is added only when the bookType extra is present. It is true when
                    // the extra equals the SDK's SIMPLE open type.
                    if (book_type != null) {
                        map.put("simple", book_type.equals(FlippedConstans.OPENBOOK_TYPE.SIMPLE.toString()));
                    }
                    // The map is sent as JSON inside a MessageEvent with the "evaluationend" tag
                    // for whichever EventBus subscriber handles that command.
                    EventBus.getDefault().post(new MessageEvent("", new Gson().toJson(map), "evaluationend"));
                }
            } else if (action.equals("com.galveren.flippedjxb.SPEND_TIME")) {
                String bookID_type = intent.getStringExtra("bookID");
                String bookID = bookID_type.substring(0, bookID_type.length() - 2);
                // EmptyEvent is posted for every reading-time broadcast, even when the book is not
                // found locally.
                EventBus.getDefault().post(new EmptyEvent());

                Book2 book = BookManager.getInstance().findBook(context, bookID);
                if (book != null) {
                    // spendTime is in milliseconds and defaults to 0. It is stored as whole
                    // seconds: for example, 95,400 ms becomes "95", because the integer division
                    // drops the remainder.
                    long time = intent.getLongExtra("spendTime", 0);
                    ReadRecord.ReadRecordItem item = new ReadRecord.ReadRecordItem();
                    item.bookid = book.bookid;
                    item.duration = String.valueOf(time/1000);
                    item.playtime = CommonUtils.getCurrentTime();
                    UsageRecorder.saveReadRecord(context, item);
                }
            }
        }
    };

    private void fetchBooks() {
        // Saves the user's ordered books; each mapped step returns false, and the value is only
        // logged in onNext.
        Flowable<Boolean> observable1 = BookHelper.loadBookList(this, AppUtils.getBaseUrl(this) + "/api/app/my_orderbooks")
                .map(new Function<List<Book2>, Boolean>() {
                    @Override
                    public Boolean apply(@NonNull List<Book2> books2s) throws Exception {
                        // Books from the orders endpoint are flagged isOrdered and saved before
                        // the list is rebuilt. loadBooks picks owned books by this flag.
                        for (Book2 b : books2s) {
                            b.isOrdered = true;
                        }
                        BookManager.getInstance().saveBooks(getApplicationContext(), books2s);
                        return false;
                    }
                });
        Flowable<Boolean> observable2 = BookHelper.loadBookList(this, AppUtils.getBaseUrl(this) + "/api/app/book_recom?content_type=schoolbook")
                .map(new Function<List<Book2>, Boolean>() {
                    @Override
                    public Boolean apply(@NonNull List<Book2> books2s) throws Exception {
                        for (Book2 b : books2s) {
                            // isSuggest 1 marks schoolbook recommendations, which loadBooks
                            // shows under the course tab.
                            b.isSuggest = 1;
                        }
                        BookManager.getInstance().saveBooks(getApplicationContext(), books2s);
                        return false;
                    }
                });
        Flowable<Boolean> observable3 = BookHelper.loadBookList(this, AppUtils.getBaseUrl(this) + "/api/app/book_recom?content_type=referencebook")
                .map(new Function<List<Book2>, Boolean>() {
                    @Override
                    public Boolean apply(@NonNull List<Book2> books2s) throws Exception {
                        for (Book2 b : books2s) {
                            b.isSuggest = 2;
                        }
                        BookManager.getInstance().saveBooks(getApplicationContext(), books2s);
                        return false;
                    }
                });
        // fromCallable is lazy, and concatWith subscribes to it only after the three list saves
        // complete. The database read therefore sees the freshly saved books. It collects the ids
        // of charged books that are ordered or downloaded.
        Flowable<Boolean> observable4 = Flowable.fromCallable(new Callable<ArrayList<String>>() {
            @Override
            public ArrayList<String> call() throws Exception {
                ArrayList<String> list = new ArrayList<>();
                List<Book2> books = BookManager.getInstance().loadAllBooks(BookMainActivity.this);
                if (books != null) {
                    for (Book2 b : books) {
                        if (b.charge && (b.isOrdered || b.download == 1)) {
                            list.add(b.bookid);
                        }
                    }
                }
                return list;
            }
        }).flatMap(new Function<ArrayList<String>, Flowable<Boolean>>() {
            @Override
            public Flowable<Boolean> apply(@NonNull ArrayList<String> strings) throws Exception {
                // BookTokenUtils requests tokens for the collected ids. buildBookItem later reads
                // them through PreferenceStore to decide whether a book is ordered or expired.
                return BookTokenUtils.requestBookTokens(BookMainActivity.this, strings);
            }
        });
        // concatWith runs the four steps strictly in order, so a failure in any step stops the
        // later ones. Results are observed on the main thread.
        loadDisposable = observable1.concatWith(observable2).concatWith(observable3).concatWith(observable4)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        Logger2.debug("BookMainActivity", "onNext:" + aBoolean);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        // On error the toast is shown but loadBooks is not called. The grid keeps
                        // what onResume built from local data.
                        toast("网络请求失败");
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        Logger2.debug("BookMainActivity", "onCompleted");
                        // Rebuilds the grid once all four steps have completed, so the new orders,
                        // recommendations and token states appear together.
                        loadBooks();
                    }
                });
    }

    /**
     * Builds both tabs from one snapshot of stored books. The course tab gets a header, an add
     * tile, owned books with booktype 0 sorted by sortOrder (or the demo book if there are none),
     * then recommendations with isSuggest 1. The reference tab follows the same pattern for
     * booktype other than 0 and isSuggest 2, with no demo fallback.
     */
    private void loadBooks() {
        Logger2.debug("BookMainActivity", "loadBooks");
        List<BookItem> list = new ArrayList<>();
        list.add(new BookItem("我的课本"));
        // The course tab's add tile carries true, which openBookList turns into the "schoolbook"
        // type. The reference tab's tile carries false and gets "referencebook".
        list.add(new BookItem(true));
        List<Book2> books;
        // Offline, only books flagged as downloaded are loaded, so every tab shows just what can
        // be opened without a network.
        if (NetworkUtils.isNetworkAvailable(this)) {
            books = BookManager.getInstance().loadAllBooks(this);
        } else {
            books = BookManager.getInstance().loadBooksByDownload(this, 1);
        }
        List<BookItem> temp = new ArrayList<>();
        if (books != null && !books.isEmpty()) {
            for (Book2 book : books) {
                // A book is owned if it came from the orders endpoint or has been downloaded
                // (download == 1).
                if (book.booktype == 0 && (book.isOrdered || book.download == 1)) {
                    Logger2.debug("BookMainActivity", "load book: "+book.bookid);
                    temp.add(buildBookItem(this, book, false));
                }
            }
            // Collections.sort is stable. Books with equal sortOrder keep the order loadAllBooks
            // returned them in.
            Collections.sort(temp);
        }
        // The demo book fills the course tab only when no owned course book exists, including when
        // nothing is stored at all.
        if (temp.isEmpty()) {
            Book2 demoBook = BookManager.getInstance().loadDemoBook(this);
            if (demoBook != null) {
                Logger2.debug("BookMainActivity", "load demo book: "+demoBook.bookid);
                list.add(new BookItem(demoBook, false));
            }
        } else {
            list.addAll(temp);
        }

        if (books != null && !books.isEmpty()) {
            // temp is reused. Its previous contents were already copied into list by addAll, so
            // clearing it does not affect the course section.
            temp.clear();
            for (Book2 book : books) {
                if (book.isSuggest == 1) {
                    // Recommendations already on the bookshelf are skipped, so a book is never
                    // shown both as owned and as recommended.
                    if (!BookHelper.isInBookshelf(this, book)) {
                        temp.add(buildBookItem(this, book, true));
                    }
                }
            }
            Collections.sort(temp);
        }
        // The recommendation header is added only when at least one recommendation remains after
        // filtering.
        if (!temp.isEmpty()) {
            list.add(new BookItem("为你推荐"));
            list.addAll(temp);
        }
        // Cleared and refilled in place so the adapter, which may hold this list, sees the new
        // contents on the next notify.
        courseBooks.clear();
        courseBooks.addAll(list);

        list = new ArrayList<>();
        list.add(new BookItem("我的教辅"));
        list.add(new BookItem(false));
        temp = new ArrayList<>();
        if (books != null && !books.isEmpty()) {
            for (Book2 book : books) {
                // Any non-zero booktype counts as a reference book; ownership uses the same rule
                // as the course tab.
                if (book.booktype != 0 && (book.isOrdered || book.download == 1)) {
                    Logger2.debug("BookMainActivity", "load reference book: "+book.bookid);
                    temp.add(buildBookItem(this, book, false));
                }
            }
            Collections.sort(temp);
        }
        list.addAll(temp);
        if (books != null && !books.isEmpty()) {
            temp.clear();
            for (Book2 book : books) {
                if (book.isSuggest == 2) {
                    if (!BookHelper.isInBookshelf(this, book)) {
                        temp.add(buildBookItem(this, book, true));
                    }
                }
            }
            Collections.sort(temp);
        }
        if (!temp.isEmpty()) {
            list.add(new BookItem("为你推荐"));
            list.addAll(temp);
        }
        referenceBooks.clear();
        referenceBooks.addAll(list);
        // Both lists are rebuilt before this call, and it notifies the adapter for whichever tab
        // is selected.
        refreshAdapter();
    }

    /**
     * Fills an item's update flag, status label, tag colour and sortOrder. Sort order runs ordered
     * (100), expired (200), free (300), not ordered (400), so valid purchases come first.
     */
    private BookItem buildBookItem(Context context, Book2 book, boolean isRecommend) {
        BookItem item = new BookItem(book, isRecommend);
        item.localModifyTime = BookManager.getInstance().getBookTimestamp(book.bookid);
        // A local timestamp of 0 means nothing is recorded locally, and needsUpdate stays false.
        // Otherwise an update is needed when the server's parsed modifytime is newer than the
        // local one.
        if (item.localModifyTime != 0) {
            long serverModifyTime = CommonUtils.parseTime(book.modifytime);
            item.needsUpdate = item.localModifyTime < serverModifyTime;
        }
        if (book.charge) {
            long now = System.currentTimeMillis();
            String uid = CommonUtils.getUserId(context);
            String token = null;
            String clickToken = null;
            // User id "0" never has tokens looked up, so a charged book always shows as not
            // ordered for that user.
            if (!uid.equals("0")) {
                token = PreferenceStore.getAccessToken(context, book.bookid, "tape", CommonUtils.getUserToken(context));
                clickToken = PreferenceStore.getAccessToken(context, book.bookid, "click", CommonUtils.getUserToken(context));
            }
            // A charged book with neither a "tape" nor a "click" token is treated as never
            // ordered.
            if (TextUtils.isEmpty(token) && TextUtils.isEmpty(clickToken)) {
                item.statusText = "未订购";
                item.statusColor = 0xE6666666;
                item.sortOrder = 400;
            } else {
                // Each token is checked against the current time. The book counts as expired only
                // when both are invalid; one valid token is enough for the ordered status.
                boolean outDated1 = !BookTokenUtils.isTokenValid(book.bookid, token, now);
                boolean outDated2 = !BookTokenUtils.isTokenValid(book.bookid, clickToken, now);
                if (outDated1 && outDated2) {
                    item.statusText = "已过期";
                    item.statusColor = 0xE6666666;
                    item.sortOrder = 200;
                } else {
                    item.statusText = "已订购";
                    item.statusColor = 0xE6FE555C;
                    item.sortOrder = 100;
                }
            }
        } else {
            // Books with charge false are always free, whatever tokens exist.
            item.statusText = "免费";
            item.statusColor = 0xE600B9FF;
            item.sortOrder = 300;
        }
        return item;
    }

    private void openBookList(boolean isReferenceTab) {
        Intent intent = new Intent(BookMainActivity.this, GradeListActivity.class);
        // Only a true flag maps to "schoolbook"; the add tiles built in loadBooks pass true on the
        // course tab.
        intent.putExtra("type", isReferenceTab ? "schoolbook" : "referencebook");
        startActivity(intent);
    }

    /**
     * One grid cell. itemType 0 is a section header (sectionTitle set), 1 is the add tile
     * (isReferenceTab set), 3 is a book (book and isRecommended set). The status fields are filled
     * only by buildBookItem.
     */
    private static class BookItem implements Comparable {
        int itemType;
        String statusText;
        String sectionTitle;
        int statusColor;
        Book2 book;
        boolean needsUpdate;
        long localModifyTime;
        boolean isRecommended;
        boolean isReferenceTab;
        int sortOrder;

        @Override
        public int compareTo(@android.support.annotation.NonNull Object o) {
            // Sorting assumes every compared object is a BookItem; the cast fails otherwise.
            return compareByOrder((BookItem) o);
        }

        BookItem(boolean isReferenceTab) {
            this.itemType = 1;
            this.isReferenceTab = isReferenceTab;
        }

        BookItem(String sectionTitle) {
            this.itemType = 0;
            this.sectionTitle = sectionTitle;
        }

        BookItem(Book2 book, boolean isRecommend) {
            this.itemType = 3;
            this.book = book;
            isRecommended = isRecommend;
        }

        public int compareByOrder(@android.support.annotation.NonNull BookItem other) {
            // Orders ascending by sortOrder and treats equal values as equal, so the stable sort
            // in loadBooks keeps their incoming order.
            return this.sortOrder > other.sortOrder ? 1 : (this.sortOrder < other.sortOrder ? -1 : 0);
        }
    }

    /**
     * Used for both add tiles and books. bookItem is set on every bind so a click always refers to
     * the item currently shown in this recycled view.
     */
    private static class BookViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;
        ImageView coverView;
        ImageView deleteButton;
        View flagView;
        ProgressView progressView;
        public BookMainActivity activity;
        public BookItem bookItem;
        TextView tagView;
        long lastClickTime;

        BookViewHolder(View itemView, BookMainActivity activity) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.book_title);
            coverView = (ImageView) itemView.findViewById(R.id.book_image);
            deleteButton = (ImageView) itemView.findViewById(R.id.book_delete);
            tagView = (TextView) itemView.findViewById(R.id.book_tag_flag);
            flagView = itemView.findViewById(R.id.book_flag);
            progressView = (ProgressView) itemView.findViewById(R.id.book_download_progress);
            // Progress values are percentages, matching the percent and progress fields the
            // download binders pass in.
            progressView.setMax(100);
            itemView.setOnClickListener(this);
            this.activity = activity;
        }

        @Override
        @SensorsDataInstrumented
        public void onClick(View v) {
            long now = System.currentTimeMillis();
            // Clicks within 500 ms of the last accepted click are dropped. lastClickTime only
            // moves on accepted clicks: for example, taps at 0, 300 and 600 ms open the item at 0
            // and 600.
            if (now - lastClickTime > 500) {
                activity.openItem(bookItem);
                lastClickTime = now;
            } else {
                Logger2.info("click too fast!");
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        }
    }

    private static class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView sectionNameView;
        View dividerView;

        SectionViewHolder(View itemView) {
            super(itemView);
            sectionNameView = (TextView) itemView.findViewById(R.id.section_name);
            dividerView = itemView.findViewById(R.id.section_divider);
        }
    }

    /**
     * Shows either courseBooks or referenceBooks by reference. It supports full binds and payload
     * binds, which update only a row's download progress.
     */
    private class BookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<BookItem> items;

        BookAdapter(List<BookItem> items) {
            this.items = items;
        }

        public void setItems(List<BookItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        public List<BookItem> getItems() {
            return items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_book_download_header, parent, false);
                return new SectionViewHolder(headerView);
            }
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_book_download_item, parent, false);
            return new BookViewHolder(itemView, BookMainActivity.this);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
            // With no payload, this falls back to a full bind. With payloads, only the last one is
            // applied, since it carries the newest download state.
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position);
            } else {
                if (holder instanceof BookViewHolder) {
                    Object last = payloads.get(payloads.size() - 1);
                    BookItem bookItem = items.get(position);
                    if (last instanceof DownloadInfo2) {
                        DownloadInfo2 downloadInfo = (DownloadInfo2) last;
                        bindDownloadProgress((BookViewHolder) holder, bookItem, downloadInfo);
                    } else if (last instanceof DownloadStateEvent) {
                        DownloadStateEvent event = (DownloadStateEvent) last;
                        bindEventProgress((BookViewHolder) holder, bookItem, event);
                    }
                }
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BookItem item = items.get(position);
            if (holder instanceof SectionViewHolder) {
                ((SectionViewHolder) holder).sectionNameView.setText(item.sectionTitle);
            } else if (holder instanceof BookViewHolder) {
                BookViewHolder viewHolder1 = (BookViewHolder) holder;
                viewHolder1.bookItem = item;
                if (item.itemType == 1) {//显示添加按钮
                    // The add tile shows a drawable in place of a cover and hides every book-only
                    // view, because the holder may have shown a book before.
                    Glide.with(BookMainActivity.this)
                            .load(Integer.valueOf(R.drawable.book_add_bg))
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .into(viewHolder1.coverView);
                    viewHolder1.titleView.setVisibility(View.INVISIBLE);
                    viewHolder1.progressView.setVisibility(View.GONE);
                    viewHolder1.deleteButton.setVisibility(View.GONE);
                    viewHolder1.flagView.setVisibility(View.GONE);
                    viewHolder1.tagView.setVisibility(View.GONE);
                } else {
                    viewHolder1.titleView.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(item.book.grade)) {
                        // When a grade is present the title is drawn with it and the theme colour;
                        // the leading space separates it from the grade text.
                        AppUtils.setTitleWithGrade(BookMainActivity.this, viewHolder1.titleView, " " + item.book.bookname, item.book.grade, themeColor);
                    } else {
                        viewHolder1.titleView.setText(item.book.bookname);
                    }
                    // The update dot appears only for owned books that need an update and only
                    // outside edit mode.
                    viewHolder1.flagView.setVisibility((!editMode && item.needsUpdate && !item.isRecommended) ? View.VISIBLE : View.GONE);
                    if (TextUtils.isEmpty(item.statusText)) {
                        viewHolder1.tagView.setVisibility(View.GONE);
                    } else {
                        viewHolder1.tagView.setVisibility(View.VISIBLE);
                        viewHolder1.tagView.setText(item.statusText);
                        // The tag background is tinted with the ARGB colour chosen in
                        // buildBookItem.
                        ViewCompat.setBackgroundTintList(viewHolder1.tagView, ColorStateList.valueOf(item.statusColor));
                    }
                    loadCover(viewHolder1.coverView, item.book);

                    // Recommended and demo books have no download state or delete button. Only
                    // shelf books go through bindBookState.
                    if (item.isRecommended || BookManager.getInstance().isDemoBook(item.book.bookid)) {
                        viewHolder1.progressView.setVisibility(View.GONE);
                        viewHolder1.deleteButton.setVisibility(View.GONE);
                    } else {
                        bindBookState(viewHolder1, item.book);
                    }
                }
            }

        }

        /**
         * Updates a row from a DownloadStateEvent without rebinding the whole item.
         */
        private void bindEventProgress(BookViewHolder holder, BookItem bookItem, DownloadStateEvent event) {
            switch (event.state) {
            case DownloadStateEvent.STATE_STARTED:
                holder.progressView.setVisibility(View.VISIBLE);
                holder.progressView.setProgress(0);
                holder.progressView.setText("等待中");
                break;
            case DownloadStateEvent.STATE_UNZIPPING:
                holder.progressView.setVisibility(View.VISIBLE);
                holder.progressView.setProgress(100);
                holder.progressView.setText("解压中");
                break;
            case DownloadStateEvent.STATE_DOWNLOADING:
                holder.progressView.setVisibility(View.VISIBLE);
                // The row was just made visible, so this second check only repeats the call when a
                // parent hides the bar.
                if (!holder.progressView.isShown()) {
                    holder.progressView.setVisibility(View.VISIBLE);
                }
                holder.progressView.setProgress(event.percent);
                break;
            case DownloadStateEvent.STATE_PAUSED:
                holder.progressView.setVisibility(View.VISIBLE);
                holder.progressView.setProgress(0);
                holder.progressView.setText("已暂停");
                break;
            case DownloadStateEvent.STATE_UNZIPSUCCESS:
                // On successful unzip the row's flag and progress are hidden and the item's
                // needsUpdate is cleared, so later full binds keep the flag hidden.
                holder.flagView.setVisibility(View.GONE);
                holder.progressView.setVisibility(View.GONE);
                bookItem.needsUpdate = false;
                break;
            case DownloadStateEvent.STATE_ERROR:
                holder.progressView.setVisibility(View.VISIBLE);
                holder.progressView.setProgress(0);
                holder.progressView.setText("下载失败");
                break;
            default:
                break;
            }
        }

        /**
         * Handles the numeric download states from DownloadInfo2. 0 shows a paused label at zero,
         * 1 a waiting label at zero, 2 the live percentage, 3 the unzipping label, 5 the failure
         * label, and 4 hides the bar and update flag. downloadEvent treats state 4 as finished.
         */
        private void bindDownloadProgress(BookViewHolder holder, BookItem bookItem, DownloadInfo2 downloadInfo) {
            switch (downloadInfo.state) {
                case 0:
                    holder.progressView.setVisibility(View.VISIBLE);
                    holder.progressView.setProgress(0);
                    holder.progressView.setText("暂停中");
                    break;
                case 3:
                    holder.progressView.setVisibility(View.VISIBLE);
                    holder.progressView.setText("解压中");
                    break;
                case 1:
                    holder.progressView.setProgress(0);
                    holder.progressView.setVisibility(View.VISIBLE);
                    holder.progressView.setText("等待中");
                    break;
                case 5:
                    holder.progressView.setVisibility(View.VISIBLE);
                    holder.progressView.setText("下载失败");
                    break;
                case 2:
                    holder.progressView.setVisibility(View.VISIBLE);
                    if (!holder.progressView.isShown()) {
                        holder.progressView.setVisibility(View.VISIBLE);
                    }
                    holder.progressView.setProgress(downloadInfo.progress);
                    break;
                case 4:
                    holder.flagView.setVisibility(View.GONE);
                    holder.progressView.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }

        /**
         * Shows the download state and wires the delete button for a shelf book. Books with an
         * empty sdk_id use BookHelper's numeric status; flipped-SDK books use the SDK FileState
         * looked up by publish_bookid.
         */
        private void bindBookState(final BookViewHolder holder1, final Book2 book) {
            holder1.progressView.setProgress(0);
            if (BookHelper.isTextEmpty(book.sdk_id) || BookHelper.isEmptyString(book.sdk_id)) {
                final int status = BookHelper.getBookStatus(book);
                // Delete buttons follow editMode, which is why toggling edit mode calls
                // notifyDataSetChanged.
                holder1.deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
                holder1.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @SensorsDataInstrumented
                    @Override
                    public void onClick(View v) {
                        // Deletion is allowed only for books marked downloaded or whose status is
                        // 2, the status that also hides the progress bar; others just get a toast.
                        if (book.download == 1 || status == 2) {
                            confirmDelete(book);
                        } else {
                            toast("没有下载这本书，不能删除");
                        }
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
                // Status 2 hides the bar. Books not marked downloaded show the not-downloaded
                // label. Other statuses of a downloaded book map to a label, and anything unlisted
                // falls back to the paused label.
                if (status == 2) {
                    holder1.progressView.setVisibility(View.GONE);
                } else {
                    if (book.download == 1) {
                        if (status == 5) {
                            holder1.progressView.setText("等待中");
                            holder1.progressView.setVisibility(View.VISIBLE);
                        } else if (status == 3) {
                            holder1.progressView.setText("解压中");
                            holder1.progressView.setVisibility(View.VISIBLE);
                        } else if (status == 6) {
                            holder1.progressView.setText("下载失败");
                            holder1.progressView.setVisibility(View.VISIBLE);
                        } else if (status == 1) {
                            holder1.progressView.setText("下载中");
                            holder1.progressView.setVisibility(View.VISIBLE);
                        } else {
                            holder1.progressView.setText("已暂停");
                            holder1.progressView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder1.progressView.setText("未下载");
                        holder1.progressView.setVisibility(View.VISIBLE);
                    }
                }
            } else if (BookHelper.isFlippedBook(book.sdk_id)) {
                // The flipped SDK tracks files by publish_bookid, not bookid, so the state is
                // looked up under that id.
                final FileState state = BookHelper.getFileState(BookMainActivity.this, book.publish_bookid);
                holder1.deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
                holder1.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @SensorsDataInstrumented
                    @Override
                    public void onClick(View v) {
                        if (book.download == 1 || state == FileState.UNZIPSUCCESS) {
                            confirmDelete(book);
                        } else {
                            toast("没有下载这本书，不能删除");
                        }
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
                // UNZIPSUCCESS hides the bar. Other states only show labels when the book is
                // marked downloaded, with unlisted states shown as paused.
                if (state == FileState.UNZIPSUCCESS) {
                    holder1.progressView.setVisibility(View.GONE);
                } else {
                    if (book.download == 1) {
                        if (state == FileState.PAUSEDOWNLOAD) {
                            holder1.progressView.setVisibility(View.VISIBLE);
                            holder1.progressView.setText("暂停中");
                        } else if (state == FileState.UNZIPLOADING) {
                            holder1.progressView.setVisibility(View.VISIBLE);
                            holder1.progressView.setText("解压中");
                        } else if (state == FileState.DOWNLOADERROR) {
                            holder1.progressView.setVisibility(View.VISIBLE);
                            holder1.progressView.setText("下载失败");
                        } else if (state == FileState.DOWNLOADLOADING) {
                            holder1.progressView.setVisibility(View.VISIBLE);
                            holder1.progressView.setText("下载中");
                        } else {
                            holder1.progressView.setVisibility(View.VISIBLE);
                            holder1.progressView.setText("已暂停");
                        }

                    } else {
                        holder1.progressView.setText("未下载");
                        holder1.progressView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            // A null list is treated as empty.
            return items == null ? 0 : items.size();
        }

        @Override
        public int getItemViewType(int position) {
            BookItem bookItem = items.get(position);
            // Only headers get view type 0; add tiles and books share type 1 and the same layout.
            return bookItem.itemType == 0 ? 0 : 1;
        }
    }

    private static class BookLayoutManager extends GridLayoutManager {
        BookLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                // An IndexOutOfBoundsException raised during layout is printed and that layout
                // pass is abandoned instead of being thrown.
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Non-SDK books can have a cover image on disk, looked up by bookid or publish_bookid.
     * Otherwise the cover is loaded from the book's icon URL.
     */
    private void loadCover(ImageView coverView, Book2 book) {
        File file = null;
        if (BookHelper.isTextEmpty(book.sdk_id) || BookHelper.isEmptyString(book.sdk_id)) {
            String id = BookHelper.isTextEmpty(book.sdk_id) ? book.bookid : book.publish_bookid;
            file = BookManager.getInstance().getTitleImageFile(id);
        }
        if (file != null && file.exists()) {
            Logger2.info("BookMainActivity", "image from zip: "+file);
            // The local file is read with both Glide caches off, so each bind shows the file
            // currently on disk, including a cover replaced by a re-download.
            Glide.with(this)
                    .load(file)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.drawable.book_default_bg)
                    .error(R.drawable.book_default_bg)
                    .into(coverView);
        } else {
            Logger2.info("BookMainActivity", "image from url: "+book.icon);
            // The remote icon skips only the memory cache; Glide's default disk caching still
            // applies.
            Glide.with(this)
                    .load(CommonUtils.formatUrl(book.icon))
                    .skipMemoryCache(true)
                    .placeholder(R.drawable.book_default_bg)
                    .error(R.drawable.book_default_bg)
                    .into(coverView);
        }
    }

    private void showNetCheck(boolean show) {
        // A new click listener is set on every call, even when the banner is being hidden.
        netCheckView.setVisibility(show ? View.VISIBLE :View.GONE);
        netCheckView.setOnClickListener(new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                openNetCheck();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    }

    private void openNetCheck() {
        // The URL is written by downloadEvent when a non-archive download fails and cleared when
        // any download finishes; an empty value only produces a toast.
        String url = PrefUtils.getString(BookMainActivity.this, "download_error_book", null);
        if (TextUtils.isEmpty(url)) {
            toast("无效的地址");
        } else {
            Intent intent = new Intent(BookMainActivity.this, NetCheckActivity.class);
            intent.putExtra("url", url);
            // The flag is passed as the string "false", not a boolean extra.
            intent.putExtra("isM3u8", "false");
            startActivity(intent);
        }
    }

    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @SensorsDataInstrumented
        @Override
        public void onClick(View view) {
            if (editMode) {
                exitEditMode();
            } else {
                enterEditMode();
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        }
    };

    private void enterEditMode() {
        // The guard makes repeated calls harmless; the full rebind lets delete buttons appear and
        // update flags hide.
        if (!editMode) {
            editMode = true;
            showMenu("取消编辑", true, editClickListener);
            adapter.notifyDataSetChanged();
        }
    }

    private void exitEditMode() {
        // Leaving edit mode restores the normal menu label and rebinds every row to hide delete
        // buttons.
        if (editMode) {
            editMode = false;
            showMenu("编辑", true, editClickListener);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes the book's files through BookHelper. On success it marks the book not downloaded in
     * storage, resets its progress and rebuilds the grid.
     */
    private void deleteBook(final Book2 book) {
        Flowable<Boolean> observable = BookHelper.removeBook(this, book);
        // A null observable from removeBook means nothing is deleted and no progress is
        // shown.
        if (observable != null) {
            showProgress("正在删除...");
            // This runs on the io scheduler, so the database update happens before the main-thread
            // consumer reloads the lists.
            observable.map(new Function<Boolean, Boolean>() {
                @Override
                public Boolean apply(@NonNull Boolean aBoolean) throws Exception {
                    if (aBoolean) {
                        book.download = 0;
                        BookManager.getInstance().updateBook(getApplicationContext(), book);
                    }
                    return aBoolean;
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Exception {
                    if (aBoolean) {
                        // Progress status "5" is recorded with zero progress before the reload, so
                        // the rebuilt row starts from a reset state.
                        BookHelper.updateBookProgress(book.bookid, "5", 0);
                        loadBooks();
                    } else {
                        toast("删除失败，请重试");
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    // The progress dialog is hidden on error and on completion. A false result
                    // goes through completion, so the dialog is closed there too.
                    hideProgress();
                    toast("删除失败");
                }
            }, new Action() {
                @Override
                public void run() throws Exception {
                    hideProgress();
                }
            });
        }
    }

    private void confirmDelete(final Book2 book) {
        // The dialog emits true for confirm; false or cancel leaves the book untouched.
        showDialog("确定要删除这本书？", "确定", "取消", true)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (aBoolean) {
                            deleteBook(book);
                        }
                    }
                });
    }

    /**
     * Starts an update download. Without diff support in the stored system config, the local copy
     * is deleted and the full archive is downloaded.
     */
    private void redownloadBook(Book2 book) {
        boolean supportDiffUpdate = false;
        SysConfig config = SysConfigTask.readSysConfig(this);
        if (config != null && config.support_diff_download) {
            supportDiffUpdate = true;
        }
        if (!supportDiffUpdate) {
            Logger2.warn("delete book first:" + book.bookid);
            BookManager.getInstance().deleteBook(book.bookid);
            BookManager.getInstance().startDownload(book.bookid, book.downloadurl, book.bookname);
        } else {
            HttpUrl httpUrl = HttpUrl.parse(book.downloadurl);
            if (httpUrl != null) {
                StringBuilder referenceBuilder = new StringBuilder();
                referenceBuilder.append("archive");
                for (String path : httpUrl.pathSegments()) {
                    referenceBuilder.append('/');
                    referenceBuilder.append(path);
                }
                // The local time file gives the version the diff starts from, and the server's
                // modifytime the version it leads to.
                String reference = BookManager.getInstance().readTimeFile(book.bookid);
                String targetReference = book.modifytime;
                referenceBuilder.append('.')
                        .append(reference)
                        .append('.')
                        .append(targetReference)
                        .append(".zip");
                HttpUrl url = new HttpUrl.Builder()
                        .scheme(httpUrl.scheme())
                        .host(httpUrl.host())
                        .addPathSegments(referenceBuilder.toString()).build();
                Logger2.debug("archive download: " + url.toString());
                // The "archive" segment in this URL is what downloadEvent checks on failure to
                // fall back to a full download.
                BookManager.getInstance().startDownload(book.bookid, url.toString(), book.bookname);
            }
        }
    }

    private void openItem(BookItem b) {
        // Add tiles always work, even in edit mode, and leave edit mode before opening the grade
        // list.
        if (b.itemType == 1) {
            exitEditMode();
            openBookList(b.isReferenceTab);
        } else if (editMode) {
            Logger2.verbose("delete mode, just return");
        } else {
            // The demo book opens through BookManager. Recommended books go to BookHelper.openBook
            // directly, without any download check.
            if (BookManager.getInstance().isDemoBook(b.book.bookid)) {
                BookManager.getInstance().openDemoBook(this);
            } else if (b.isRecommended) {
                BookHelper.openBook(this, b.book);
            } else {
                openBook(b.needsUpdate, b.book);
            }
        }
    }

    /**
     * Opening depends on the book's state. A ready book opens (after an update prompt if needed),
     * a downloading book is paused, and an undownloaded, paused or failed one starts downloading.
     */
    private void openBook(final boolean needsUpdate, final Book2 book2) {
        if (BookHelper.isTextEmpty(book2.sdk_id) || BookHelper.isEmptyString(book2.sdk_id)) {
            final int status = BookHelper.getBookStatus(book2);
            if (status == 2) {
                // Declining the update still opens the current local copy; accepting starts
                // redownloadBook without opening.
                if (needsUpdate) {
                    showDialog(R.string.update_book_message, R.string.action_update, R.string.action_cancel, true)
                            .subscribe(new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean aBoolean) throws Exception {
                                    if (aBoolean) {
                                        redownloadBook(book2);
                                    } else {
                                        BookHelper.openBook(BookMainActivity.this, book2);
                                    }
                                }
                            });
                } else {
                    BookHelper.openBook(this, book2);
                }
            } else if (status == 1) {
                // Tapping a book that is downloading (status 1) stops the download and records
                // progress status "3" with zero progress.
                BookManager.getInstance().stopDownload(book2.bookid);
                BookHelper.updateBookProgress(book2.bookid, "3", 0);
            } else if (status != 3) {
                BookHelper.downloadBook(this, book2);
            }
        } else if (BookHelper.isFlippedBook(book2.sdk_id)) {
            FileState state = BookHelper.getFileState(this, book2.publish_bookid);
            if (state == FileState.UNZIPSUCCESS) {
                boolean notnew = false;
                SysConfig sysConfig = SysConfigTask.readSysConfig(this);
                // not_go_book maps an sdk_id to a flag passed to openFlippedBook. Books whose
                // sdk_id is absent from the map get false.
                if (sysConfig != null && sysConfig.not_go_book != null) {
                    Map<String, Boolean> map = sysConfig.not_go_book;
                    if (map.containsKey(book2.sdk_id)) {
                        notnew = map.get(book2.sdk_id);
                    }
                }
                BookHelper.openFlippedBook(this, book2, notnew);
            } else if (state == FileState.DOWNLOADLOADING) {
                // A downloading flipped book is paused through the SDK file object keyed by
                // publish_bookid, and progress is recorded as status "3".
                FlippedjxbFile mFlippedjxbFile = new FlippedjxbFile(book2.publish_bookid);
                mFlippedjxbFile.stopDownload(this);
                BookHelper.updateBookProgress(book2.bookid, "3", 0);
            } else if (state == FileState.PAUSEDOWNLOAD || state == FileState.UNDOWNLOAD || state == FileState.DOWNLOADERROR) {
                BookHelper.downloadBook(this, book2);
            }
        }
    }

    /**
     * Matches either id because the plain download events use bookid while the flipped SDK uses
     * publish_bookid. Only the tab currently shown is searched, and the first match wins.
     */
    private BookMainActivity.BookItem findItem(String bookID) {
        for (BookMainActivity.BookItem item : adapter.getItems()) {
            if (item.book != null && (bookID.equals(item.book.bookid) || bookID.equals(item.book.publish_bookid))) {
                return item;
            }
        }
        return null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void downloadEvent(DownloadStateEvent event) {
        BookMainActivity.BookItem item = findItem(event.bookId);
        if (item != null) {
            int position = adapter.getItems().indexOf(item);
            // The event is passed as a payload, so onBindViewHolder applies it through
            // bindEventProgress instead of a full rebind.
            adapter.notifyItemChanged(position, event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void downloadEvent(DownloadEvent downloadEvent) {
        // Handles the download manager's state changes for the row, clearing stored errors on
        // success and falling back to a full download when an archive download fails.
        final DownloadInfo2 downloadInfo = downloadEvent.downloadInfo;
        String bookId = downloadInfo.bookId;
        BookMainActivity.BookItem item = findItem(bookId);
        switch (downloadInfo.state) {
            case 4:
                if (item != null) {
                    // Clearing needsUpdate on the item keeps the update dot hidden on later full
                    // binds.
                    item.needsUpdate = false;
                }
                // Resetting query_time to 0 makes the next resume fetch fresh lists regardless of
                // when the last fetch ran.
                PrefUtils.putLong(this, "query_time", 0L);
                // Clearing the stored error url makes openNetCheck toast instead of opening the
                // net check page until another download fails.
                PrefUtils.putString(this, "download_error_book", "");
                showNetCheck(false);
                break;
            case 5:
                // A failed archive (diff) download deletes the local book and restarts with the
                // full download URL. The method returns so no failure label is shown for the
                // archive attempt.
                if (downloadInfo.downloadUrl.contains("archive")) {
                    // fall back to a full download
                    if (item != null) {
                        Logger2.warn("delete book:" + bookId);
                        BookManager.getInstance().deleteBook(bookId);
                        BookManager.getInstance().startDownload(item.book.bookid, item.book.downloadurl, item.book.bookname);
                    }
                    return;
                } else {
                    // Only full downloads record the failing URL and show the network check
                    // banner.
                    PrefUtils.putString(this, "download_error_book", downloadInfo.downloadUrl);
                    showNetCheck(true);
                }
                break;
            default:
                break;
        }
        // The row is found by identity in the adapter's current list and refreshed with the
        // DownloadInfo2 payload, which bindDownloadProgress applies.
        final int position = adapter.getItems().indexOf(item);
        adapter.notifyItemChanged(position, downloadInfo);
    }

}
