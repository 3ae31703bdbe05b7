/*
 * Shows the books of one class (vdir) and page, either to open a book or, in filter mode, to pick
 * books to download. onCreate reads the launch extras and calls loadBookList, which starts a
 * BookListLoader; the loader fills its books list from a cached JSON file and then from the server
 * and hands it to onBookListLoaded on the UI thread, which copies it into bookItems for
 * BookAdapter. Clicks pass through onBookClick, which debounces and then opens the book or toggles
 * its id in selectedIds, whose size drives the download button. Search text narrows the shown rows
 * to filteredItems.
 */
package com.valletix.jalrorix.book;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.SectionEntity;
import com.easemob.easeui.domain.OrderMessageEntity;
import com.valletix.jalrorix.R;
import com.valletix.jalrorix.common.app.BaseActivity;
import com.valletix.jalrorix.model.SysConfig;
import com.valletix.jalrorix.ui.SysConfigTask;
import com.valletix.jalrorix.utils.AppUtils;
import com.valletix.jalrorix.utils.BookHelper;
import com.jalrorix.util.ActivityTask;
import com.jalrorix.util.CommonUtils;
import com.jalrorix.util.FileUtils;
import com.jalrorix.util.Logger2;
import com.jalrorix.util.NetworkUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jalrorix.booksdk.BookManager;
import jalrorix.booksdk.bean.Book2;
import jalrorix.booksdk.bean.BookSections;
import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BookListActivity2 extends BaseActivity {

    @BindView(R.id.progressbar)
    ProgressBar mProgressBar;
    @BindView(R.id.recyclerview)
    RecyclerView recyclerView;
    @BindView(R.id.empty_text)
    TextView emptyView;
    @BindView(R.id.feedback)
    View feedbackView;

    /**
     * Launch extras: itemName is the subtitle, vdir and page go into the list URL, section limits
     * which sections are kept, and type decides header rows and the title; onNewIntent refreshes
     * all of these except type.
     */
    private String itemName;
    private String vdir;
    private String section;
    private String page;
    private String type;
    /**
     * Time in ms of the last accepted book click, used for the 500 ms debounce in onBookClick.
     */
    long lastClickTime;
    /**
     * Set only from the first intent. When true, a bottom button bar exists and downloadButton is
     * set, so updateDownloadButton must run only in this mode; each of its callers checks
     * filterMode first.
     */
    private boolean filterMode;
    /**
     * Ids of books to leave out of the list; may be null, in which case nothing is excluded.
     */
    private ArrayList<String> bookIds;
    private BookAdapter adapter;
    /**
     * bookItems is the full loaded list the adapter is built on; filteredItems is reused for
     * search results; selectedIds holds chosen book ids in filter mode, each at most once.
     */
    private ArrayList<BookItem> bookItems = new ArrayList<>();
    private ArrayList<BookItem> filteredItems = new ArrayList<>();
    private ArrayList<String> selectedIds = new ArrayList<>();
    /**
     * The running loader, kept so a newer load or onDestroy can cancel it.
     */
    private BookListLoader loadTask;
    private TextView downloadButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        itemName = intent.getStringExtra("itemname");
        vdir = intent.getStringExtra("vdir");
        section = intent.getStringExtra("section");
        page = intent.getStringExtra("page");
        type = intent.getStringExtra("type");
        filterMode = intent.getBooleanExtra("filter_mode", false);
        bookIds = intent.getStringArrayListExtra("book_ids");
        // ButterKnife.bind must follow setContentView, since it looks up the bound views in the
        // content just set.
        setContentView(R.layout.activity_book_list2);
        ButterKnife.bind(this);
        // The column count comes from a resource, so it can differ by screen configuration.
        int span = getResources().getInteger(R.integer.book_span_count);
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(span, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new BookAdapter(bookItems);
        recyclerView.setAdapter(adapter);
        if (filterMode) {
            setTitle("选择下载");
            setSubtitle(itemName);
            feedbackView.setVisibility(View.GONE);
            // The button bar exists only in filter mode; the download button starts disabled with
            // a count of 0 until a book is selected.
            ViewStub viewStub = (ViewStub) findViewById(R.id.button_bar);
            View bottomBar = viewStub.inflate();
            downloadButton = (TextView) bottomBar.findViewById(R.id.btn1);
            downloadButton.setEnabled(false);
            downloadButton.setText(getString(R.string.download_btn_number, 0));
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    downloadSelectedBooks();
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
            bottomBar.findViewById(R.id.btn2).setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    cancelSelection();
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }
        // School books get a title and subtitle; other types get a search bar instead, which
        // filters by book name through onSearchSubmit.
        if (type.equals("schoolbook")) {
            setTitle("书本列表");
            setSubtitle(itemName);
        } else {
            showSearchBar("输入课本名称进行筛选", "", null, true);
        }
        loadBookList();
    }

    /**
     * Does nothing before any books are loaded. An empty query puts the full list back; otherwise
     * the adapter is switched to the filtered list.
     */
    @Override
    protected void onSearchSubmit(EditText editText) {
        if (!bookItems.isEmpty()) {
            if (TextUtils.isEmpty(editText.getText())) {
                adapter.setNewData(bookItems);
            } else {
                filterBooks(editText.getText());
                adapter.setNewData(filteredItems);
            }
        }
    }

    /**
     * Rebuilds filteredItems from bookItems, keeping rows whose book name contains the text
     * (case-sensitive) and dropping rows whose t is null. Example: "Eng" keeps "English 3A" but
     * not "english 3A".
     */
    private synchronized void filterBooks(CharSequence s) {
        filteredItems.clear();
        for (BookItem item : bookItems) {
            if (item.t != null) {
                if (item.t.bookname.contains(s)) {
                    filteredItems.add(item);
                }
            }
        }
    }

    /**
     * When the server config turns on app feedback, opens the feedback web page for this vdir;
     * otherwise it fills in a customer-service order that describes the current list, sets the
     * robot message and calls loginKefu2 with "user".
     */
    @OnClick(R.id.feedback)
    void feedBack(){
        SysConfig config = SysConfigTask.readSysConfig(this);
        if (config != null && config.easemob_cs != null && config.easemob_cs.app_feedback) {
            // Example: vdir "v1" gives the API host followed by
            // "/diary/feedback?type=tapelist&class=v1".
            String url = AppUtils.getApiHost(this)+"/diary/feedback?type=tapelist&class="+vdir;
            openView(url);
        } else {
            // The order title tells which screen the request came from: online reading or download
            // selection.
            String orderName = "在线点读";
            if (filterMode) {
                orderName = "选择下载";
            }
            // Labelled copies of section and itemName are built, and null becomes
            // "".
            String sectionText;
            String itemText;
            // TextUtils.isEmpty treats an empty string like null, so either gives "" here; e.g.
            // section "X" gives "出版社:X".
            if (!TextUtils.isEmpty(section)) {
                sectionText = "出版社:" + section;
            } else {
                sectionText = "";
            }
            if (!TextUtils.isEmpty(itemName)) {
                itemText = "年级:" + itemName;
            } else {
                itemText = "";
            }

            kefuOrder = new OrderMessageEntity(0, orderName, itemText, "",sectionText,"","");
            robotMessage = "教材相关的问题";
            loginKefu2("user");
        }
    }

    /**
     * Reuses this screen for a new class or page: refreshes vdir, itemName, section and page, then
     * reloads. type, filterMode and bookIds keep the values from the first intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        itemName = intent.getStringExtra("itemname");
        vdir = intent.getStringExtra("vdir");
        section = intent.getStringExtra("section");
        page = intent.getStringExtra("page");
        if (filterMode) {
            setSubtitle(itemName);
        } else {
            setSubtitle(itemName);
        }
        loadBookList();
    }

    /**
     * Cancelling the loader keeps it from calling back into this finished activity; its callbacks
     * check isCancelled.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    /**
     * Shows the progress bar and replaces any loader still running, so only the newest load
     * delivers results; a cancelled loader's callbacks return early.
     */
    private void loadBookList() {
        Logger2.debug("BookListActivity", "loadBookList");
        mProgressBar.setVisibility(View.VISIBLE);
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new BookListLoader(this);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * With network this runs twice per load: after the cache read with executing true, then at the
     * end with false. Offline, only the final call happens. Selection is reset because the list
     * has been replaced.
     */
    private void onBookListLoaded(ArrayList<BookItem> data, boolean executing) {
        Logger2.debug("BookListActivity", "onBookListLoaded");
        if (filterMode) {
            selectedIds.clear();
            updateDownloadButton();
        }
        // Example: a first call with no cached data and executing true keeps the spinner and
        // leaves the empty text alone; a final call with an empty list hides the spinner and shows
        // the empty text.
        boolean empty = data == null || data.isEmpty();
        bookItems.clear();
        if (!empty) {
            bookItems.addAll(data);
        }
        if (executing && empty) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
        // Full refresh, because the whole list was replaced.
        adapter.notifyDataSetChanged();
    }

    private void downloadSelectedBooks() {
    }

    /**
     * Returns RESULT_CANCELED to the caller and closes the screen.
     */
    private void cancelSelection() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * A flipped book needs a login: if the user is not logged in, login is started and the
     * selection stays as it was. Otherwise the book id is added or removed, the button is updated
     * and only that row is redrawn.
     */
    private void toggleSelection(Book2 book, int position) {
        if (!CommonUtils.isLogin(this) && BookHelper.isFlippedBook(book.sdk_id)) {
            login();
            return;
        }
        if (selectedIds.contains(book.bookid)) {
            selectedIds.remove(book.bookid);
        } else {
            selectedIds.add(book.bookid);
        }
        updateDownloadButton();
        adapter.notifyItemChanged(position);
    }

    // 更新下载按钮的可用状态和已选数量
    private void updateDownloadButton() {
        downloadButton.setEnabled(!selectedIds.isEmpty());
        downloadButton.setText(getString(R.string.download_btn_number, selectedIds.size()));
    }

    /**
     * Ignores clicks within 500 ms of the last accepted one, and ignored clicks don't move
     * lastClickTime. Example: a click accepted at 1000, one at 1400 ignored, one at 1550 accepted,
     * since 550 > 500.
     */
    private void onBookClick(Book2 book, int position) {
        long curTime = System.currentTimeMillis();
        if (curTime - lastClickTime <= 500) {
            Logger2.debug("click too fast");
            return;
        }
        lastClickTime = curTime;
        if (filterMode) {
            toggleSelection(book, position);
        } else {
            BookHelper.openBook2(this, book);
        }
    }

    /**
     * Draws header rows with the section header layout and book rows with the item layout;
     * BookItem's header flag decides which kind a row is.
     */
    private class BookAdapter extends BaseSectionQuickAdapter<BookItem, BaseViewHolder> {

        public BookAdapter(List<BookItem> data) {
            super(R.layout.layout_book_download_item, R.layout.layout_book_list_header, data);
        }

        @Override
        protected void convertHead(BaseViewHolder holder, BookItem item) {
            holder.setText(R.id.section_name, item.header);
        }

        @Override
        protected void convert(final BaseViewHolder holder, final BookItem item) {
            holder.setText(R.id.book_title, item.t.bookname);
            // In filter mode the checkbox's enabled state marks whether this book is selected;
            // toggleSelection redraws the row to update it.
            if (filterMode) {
                holder.getView(R.id.book_checkbox).setEnabled(selectedIds.contains(item.t.bookid));
                holder.getView(R.id.book_checkbox).setVisibility(View.VISIBLE);
            } else {
                holder.getView(R.id.book_checkbox).setVisibility(View.GONE);
            }
            // Cover loads bypass Glide's memory cache, and the default background shows while
            // loading and on error.
            Glide.with(BookListActivity2.this)
                    .load(CommonUtils.formatUrl(item.t.icon))
                    .skipMemoryCache(true)
                    .placeholder(R.drawable.book_default_bg)
                    .error(R.drawable.book_default_bg)
                    .into((ImageView) holder.getView(R.id.book_image));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    // The position is read at click time, not at bind time, so notifyItemChanged
                    // gets the row's current place.
                    onBookClick(item.t, holder.getAdapterPosition());
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }
    }

    /**
     * A list row: the two-argument constructor makes a named section header, and the other wraps
     * one book in t.
     */
    static class BookItem extends SectionEntity<Book2> {

        public BookItem(boolean isHeader, String header) {
            super(isHeader, header);
        }

        public BookItem(Book2 value) {
            super(value);
        }
    }

    /**
     * Loads the list in the background for one activity, cache first and then network. Results
     * pass through the volatile books field, which is written on the worker thread and read in the
     * UI callbacks.
     */
    private static class BookListLoader extends ActivityTask<BookListActivity2, Void, Void, Void> {

        /**
         * Null until a filterSections call finds a sections list; each such call replaces it.
         */
        private volatile ArrayList<BookItem> books;

        public BookListLoader(BookListActivity2 activity) {
            super(activity);
        }

        @Override
        protected Void doInBackground(BookListActivity2 activity, Void... params) {
            Context context = activity.getApplicationContext();
            OkHttpClient client = activity.getOkHttpClient();
            String tapeClass = activity.vdir;
            String sectionName = activity.section;
            String seq = activity.page;
            String type = activity.type;
            // Example: vdir "v1" and page "2" give the host followed by
            // "/api/app/tape/bookList?vdir=v1&page=2". The cache file is looked up from this same
            // URL.
            String url = AppUtils.getApiHost(context) + "/api/app/tape/bookList?vdir=" + tapeClass + "&page=" + seq;
            File cacheFile = FileUtils.getCacheFile(activity, url);
            ArrayList<String> book_ids = activity.bookIds;
            // A readable cache fills books before any request, so the list can show while the
            // server answers.
            if (cacheFile.exists()) {
                Logger2.info("BookListActivity", "read cached book list");
                BookSections sections = CommonUtils.readJsonFile(cacheFile, BookSections.class);
                if (sections != null) {
                    filterSections(sections, book_ids, sectionName,type);
                }
            }
            if (NetworkUtils.isNetworkAvailable(context)) {
                // Hands the cached list, or null, to the UI through onProgressUpdate before the
                // request. Offline this is skipped, so only onPostExecute reports.
                publishProgress();
                Logger2.info("BookListActivity", "request: " + url);
                // FORCE_NETWORK skips OkHttp's HTTP cache; the raw JSON is kept in the file cache
                // instead.
                Request request = new Request.Builder()
                        .cacheControl(CacheControl.FORCE_NETWORK)
                        .url(url)
                        .build();
                try {
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String strData = response.body().string();
                        BookSections data = CommonUtils.parseJson(strData, BookSections.class);
                        // Only a response that parses is filtered, written to the cache file and
                        // saved to BookManager. A failed or unparsable response leaves the cached
                        // list in books.
                        if (data != null) {
                            filterSections(data, book_ids, sectionName,type);
                            Logger2.info("BookListActivity", "response success, save book list");
                            FileUtils.writeString(strData, cacheFile, "utf-8");
                            cacheBooks(context, data);
                        }
                    }
                    // The body is closed whether or not the call succeeded.
                    if (response.body() != null) {
                        response.body().close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Builds rows from the first unit of each section whose name matches sectionName (all
         * sections when it is empty), skipping books whose id is in book_ids; school books get one
         * header row per kept section. Example: sections A and B, sectionName "B", book_ids ["2"],
         * B holding books 1 and 2: the rows are header B and book 1. Nothing changes when
         * sections.sections is null.
         */
        private void filterSections(BookSections sections, List<String> book_ids, String sectionName, String type) {
            if (sections.sections != null) {
                ArrayList<BookItem> books = new ArrayList<>();
                for (BookSections.BookSection section : sections.sections) {
                    if (TextUtils.isEmpty(sectionName) || sectionName.equals(section.sectionname)) {
                        if (section.section != null && !section.section.isEmpty()) {
                            BookSections.SectionUnit unit = section.section.get(0);
                            if (unit != null && unit.item != null && !unit.item.isEmpty()) {
                                if (type.equals("schoolbook")) {
                                    books.add(new BookItem(true, section.sectionname));
                                }
                                for (Book2 book : unit.item) {
                                    if (book_ids != null && book_ids.contains(book.bookid)) {
                                        continue;
                                    }
                                    books.add(new BookItem(book));
                                }
                            }
                        }
                    }
                }
                this.books = books;
            }
        }

        /**
         * Unlike filterSections, collects books from every unit of every section, with no name or
         * id filter, and saves them all to BookManager.
         */
        private void cacheBooks(Context context, BookSections sections) {
            if (sections.sections != null) {
                ArrayList<Book2> books = new ArrayList<>();
                for (BookSections.BookSection section : sections.sections) {
                    if (section.section != null) {
                        for (BookSections.SectionUnit sectionUnit : section.section) {
                            if (sectionUnit != null && sectionUnit.item != null) {
                                books.addAll(sectionUnit.item);
                            }
                        }
                    }
                }
                BookManager.getInstance().saveBooks(context, books);
            }
        }

        /**
         * Runs on the UI thread. Returns early if the activity is gone or finishing, or if this
         * loader was cancelled, so a replaced loader cannot overwrite a newer list.
         */
        @Override
        protected void onProgressUpdate(BookListActivity2 activity, Void... values) {
            if (activity == null || activity.isFinishing() || isCancelled()) {
                return;
            }
            activity.onBookListLoaded(books, true);
        }

        /**
         * Final delivery with executing false, which hides the progress bar; it uses the same
         * guards as onProgressUpdate.
         */
        @Override
        protected void onPostExecute(BookListActivity2 activity, Void aVoid) {
            if (activity == null || activity.isFinishing() || isCancelled()) {
                return;
            }
            activity.onBookListLoaded(books, false);
        }
    }

}
