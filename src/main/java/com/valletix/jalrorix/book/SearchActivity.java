/*
 * Searches textbooks by keyword or by a scnamicode value and shows the results in a grid. A query
 * comes from the intent or the search bar. loadBooks builds an API path, runs
 * BookHelper.loadBookList on an io thread and delivers the list on the main thread to
 * onBookListLoaded. That method replaces or appends to the shared books list that the adapter
 * reads. Pulling up from the bottom advances page and loads the next page. Each new load disposes
 * the previous subscription, and onDestroy disposes the last one.
 */
package com.valletix.jalrorix.book;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.valletix.jalrorix.R;
import com.valletix.jalrorix.common.app.BaseActivity;
import com.valletix.jalrorix.utils.AppUtils;
import com.valletix.jalrorix.utils.BookHelper;
import com.jalrorix.util.CommonUtils;
import com.jalrorix.util.Logger2;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.List;

import jalrorix.booksdk.BookManager;
import jalrorix.booksdk.bean.Book2;

public class SearchActivity extends BaseActivity {
    private static final String TAG = "SearchActivity";

    /**
     * List the adapter shows. It is null until the first load returns, replaced on page 1 and
     * appended to on later pages. A failed first-page load sets it back to null.
     */
    private List<Book2> books;
    @BindView(R.id.recyclerview) RecyclerView mRecyclerView;
    @BindView(R.id.progress) ProgressBar progressBar;
    @BindView(R.id.swipyrefreshlayout) SwipyRefreshLayout swipyRefreshLayout;
    @BindView(R.id.empty_view) TextView mEmptyView;
    private SearchAdapter adapter;
    /**
     * Subscription of the latest loadBooks request. It is disposed before the next request starts
     * and in onDestroy.
     */
    private Disposable disposable;

    /**
     * Callback that OnLastItemVisibleListener fires when scrolling stops with the last item in
     * view.
     */
    public interface LoadMoreListener {
        void onLoadMore();
    }

    /**
     * Records the last visible adapter position while scrolling and calls onLoadMore once
     * scrolling settles at the end of the list. The layout manager type is detected on the first
     * scroll and cached from then on.
     */
    abstract static class OnLastItemVisibleListener extends RecyclerView.OnScrollListener implements LoadMoreListener {
        public enum LAYOUT_MANAGER_TYPE {
            LINEAR,
            GRID,
            STAGGERED_GRID
        }

        protected LAYOUT_MANAGER_TYPE layoutManagerType;

        /**
         * One slot per span, allocated on the first staggered scroll and reused after that.
         */
        private int[] lastPositions;

        /**
         * Written by onScrolled and read by onScrollStateChanged, so it holds the value from the
         * most recent scroll event.
         */
        private int lastVisiblePosition;

        private int scrollState = RecyclerView.SCROLL_STATE_IDLE;

        /**
         *  检测是否滑动到底部
         */
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManagerType == null) {
                // GridLayoutManager is a subclass of LinearLayoutManager, so it must be tested
                // first. Otherwise grids would be classed as LINEAR.
                if (layoutManager instanceof GridLayoutManager) {
                    layoutManagerType = LAYOUT_MANAGER_TYPE.GRID;
                } else if (layoutManager instanceof LinearLayoutManager) {
                    layoutManagerType = LAYOUT_MANAGER_TYPE.LINEAR;
                } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                    layoutManagerType = LAYOUT_MANAGER_TYPE.STAGGERED_GRID;
                } else {
                    // Any other layout manager makes the first scroll throw.
                    throw new RuntimeException("Unsupported LayoutManager used. Valid ones are LinearLayoutManager, GridLayoutManager and StaggeredGridLayoutManager");
                }
            }

            switch (layoutManagerType) {
                case LINEAR:
                    lastVisiblePosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                    break;
                case GRID:
                    lastVisiblePosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
                    break;
                case STAGGERED_GRID:
                    StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;

                    if (lastPositions == null) {
                        lastPositions = new int[staggeredGridLayoutManager.getSpanCount()];
                    }

                    staggeredGridLayoutManager.findLastVisibleItemPositions(lastPositions);
                    // Each staggered span reports its own last position, and the largest is the
                    // list's last visible item, e.g. {15, 17, 16} gives 17.
                    lastVisiblePosition = findMaxPosition(lastPositions);
                    break;
                default:
                    break;
            }
        }

        /**
         * 检测 RecyclerView 滚动状态
         */
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            scrollState = newState;
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

            int visibleItemCount = layoutManager.getChildCount();
            // Index of the last adapter item: with 20 items this is 19.
            int totalItemCount = layoutManager.getItemCount() - 1;

            // Fires only when children are laid out, scrolling has settled to idle, and the
            // recorded last position has reached that index, e.g. 19 >= 19.
            if (visibleItemCount > 0 && scrollState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition >= totalItemCount) {
                onLoadMore();
            }
        }

        /**
         * Reads last[0] before looping, so the array must have at least one entry.
         */
        private int findMaxPosition(int[] last) {
            int max = last[0];
            for (int value : last) {
                if (value > max) {
                    max = value;
                }
            }
            return max;
        }
    }

    /**
     * One-based page sent as cur_page. A new search resets it to 1, loadNextPage increments it,
     * and an empty later page decrements it.
     */
    private int page = 1;
    private String query;
    private int type; //1:关键词搜索，2：scnamicode 查询
    /**
     * Sent as booktype in keyword searches. It comes from the intent with a default of 0, and
     * submitted searches leave it unchanged.
     */
    private int bookType;

    /**
     * Reaching the end only shows a hint; the actual loading happens through the bottom pull of
     * swipyRefreshLayout.
     */
    private OnLastItemVisibleListener lastItemListener = new OnLastItemVisibleListener() {
        @Override
        public void onLoadMore() {
            showSnackBar("继续上拉可以加载更多");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        query = intent.getStringExtra("query");
        // Falls back to keyword search (1) when the extra is absent.
        type = intent.getIntExtra("type", 1);
        bookType = intent.getIntExtra("booktype", 0);
        String hint = intent.getStringExtra("hot_search");
        setContentView(R.layout.activity_search);
        ButterKnife.bind(this);
        int span = getResources().getInteger(R.integer.book_span_count);
        GridLayoutManager layoutManager = new GridLayoutManager(this, span);
        mRecyclerView.setLayoutManager(layoutManager);
        adapter = new SearchAdapter();
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.addOnScrollListener(lastItemListener);
        setDarkStatusIcon(true);
        showSearchBar("搜索课本", hint, "搜索", false);
        swipyRefreshLayout.setColorSchemeResources(R.color.theme_color);
        swipyRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // Only a bottom-direction pull loads more. With no query yet, the spinner is
                // stopped and nothing is requested.
                if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                    if (TextUtils.isEmpty(query)) {
                        swipyRefreshLayout.setRefreshing(false);
                        return;
                    }
                    loadNextPage();
                }
            }
        });
        // With a query from the intent, the first page loads at once and the soft keyboard stays
        // hidden. Otherwise the screen waits for onSearchSubmit.
        if (!TextUtils.isEmpty(query)) {
            loadBooks(type, query, bookType, page);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending result from reaching the views of a destroyed activity.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    @Override
    protected void onSearchSubmit(EditText v) {
        CharSequence query = v.getText();
        // Null, empty or whitespace-only input is ignored.
        if (query == null || TextUtils.getTrimmedLength(query) <= 0) return;
        // A submitted search is always a keyword search from page 1, even when the screen opened
        // in scnamicode mode.
        type = 1;
        this.query = query.toString();
        page = 1;
        loadBooks(type, this.query, bookType, page);
        CommonUtils.hideKeyboard(this, v);
    }

    /**
     * Keeps the bound Book2 in a field, so the click listener created once per view opens
     * whichever book is currently bound.
     */
    static class BookViewHolder extends RecyclerView.ViewHolder {
        public Book2 book;
        TextView titleView;
        ImageView coverView;

        BookViewHolder(View view, final SearchActivity activity) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.book_title);
            coverView = (ImageView) view.findViewById(R.id.book_image);
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    activity.openBookDetail(book);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            };
            view.setOnClickListener(onClickListener);
        }
    }

    private class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            // Zero rows while books is null.
            return books != null ? books.size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_book_download_item, parent, false);
            return new BookViewHolder(view, SearchActivity.this);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BookViewHolder holder2 = (BookViewHolder) holder;
            Book2 book = books.get(position);
            holder2.book = book;
            // With a grade, the title gets a leading space and goes through
            // AppUtils.setTitleWithGrade in the theme color. Otherwise the plain book name is
            // shown.
            if (!TextUtils.isEmpty(book.grade)) {
                AppUtils.setTitleWithGrade(SearchActivity.this, holder2.titleView, " " + book.bookname, book.grade, themeColor);
            } else {
                holder2.titleView.setText(book.bookname);
            }
            // Covers skip Glide's memory cache and show the default background while loading or on
            // error.
            Glide.with(SearchActivity.this)
                    .load(CommonUtils.formatUrl(book.icon))
                    .skipMemoryCache(true)
                    .placeholder(R.drawable.book_default_bg)
                    .error(R.drawable.book_default_bg)
                    .into(holder2.coverView);
        }
    }

    private void openBookDetail(Book2 book) {
        BookHelper.openBook2(this, book);
    }

    private void loadNextPage() {
        // Incremented before the request; onBookListLoaded rolls it back if that page comes back
        // empty.
        page++;
        loadBooks(type, query, bookType, page);
    }

    private void loadBooks(int type, String query, int booktype, int page) {
        String path;
        // Type 2 sends only the encoded scnamicode, with no page or booktype. Any other type is a
        // keyword search such as key_words=math&booktype=0&cur_page=2.
        if (type == 2) {
            path = "/api/app/search_scnamicode?scnamicode=" + Uri.encode(query);
        } else {
            path = "/api/app/search_textbooks?key_words=" + Uri.encode(query) + "&booktype=" + booktype
                    + "&cur_page=" + page;
        }
        Logger2.debug(TAG, "start load: " + path);
        // Hide the empty view and show the spinner while the request runs.
        mEmptyView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // Cancel any earlier request so its late result cannot overwrite this one.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        disposable = BookHelper.loadBookList((Context) this, AppUtils.getApiHost(this) + path)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // The raw Consumer receives the emitted object and casts it to
                        // List<Book2>.
                        List<Book2> books = (List<Book2>) o;
                        onBookListLoaded(books);
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        Throwable throwable = (Throwable) o;
                        // An error is handled as a null result: on page 1 it clears the list, and
                        // on a later page it rolls page back. A retry toast is shown after that.
                        onBookListLoaded(null);
                        toast("加载失败，请重试");
                    }
                }, new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        // Runs only on successful completion. On the error path, onBookListLoaded
                        // hides progressBar instead.
                        hideProgress();
                    }
                });
    }

    private void onBookListLoaded(List<Book2> books) {
        Logger2.debug(TAG, "onLoadBookListDone");
        // Pull-to-load stays enabled for keyword results and is disabled for scnamicode results,
        // which have no pages.
        swipyRefreshLayout.setEnabled(type != 2);
        swipyRefreshLayout.setRefreshing(false);
        progressBar.setVisibility(View.GONE);
        // With no list yet or on page 1, the result replaces the list outright, even when it is
        // null. A later page appends, and an empty later page undoes the increment, e.g. an empty
        // page 3 returns page to 2.
        if (this.books == null || page <= 1) {
            this.books = books;
        } else {
            if (books == null || books.isEmpty()) {
                page--;
                toast(getString(R.string.no_more_data));
            } else {
                toast(getString(R.string.add_data_number, books.size()));
                this.books.addAll(books);
            }
        }
        // Only non-empty batches reach BookManager.saveBooks, which gets this batch rather than
        // the whole list.
        if (books != null && !books.isEmpty()) {
            BookManager.getInstance().saveBooks(this, books);
        }
        // The empty view shows whenever the combined list is null or empty.
        mEmptyView.setVisibility(this.books != null && !this.books.isEmpty() ? View.GONE : View.VISIBLE);
        adapter.notifyDataSetChanged();
    }
}
