/*
 * Shows a scrollable grid of grades for one book type, taken from the "type" intent extra, and
 * opens the next screen when a grade is tapped. A LoadGradeListTask reads a cached JSON copy of
 * the grade list and shows it, then refreshes it from the network and rewrites the cache.
 * onGradeLoaded flattens the result into gradeItems, which GradeListAdapter and the span lookup
 * both read by position. A scroll listener fades the toolbar and status bar from transparent to
 * opaque as the banner scrolls away, switching to dark icons past half opacity. The search box and
 * the scanner both lead to SearchActivity, and the scanner passes the scanned text as the query.
 */
package com.valletix.jalrorix.book;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valletix.jalrorix.R;
import com.valletix.jalrorix.common.app.AbsActivity;
import com.valletix.jalrorix.model.HomePageData;
import com.valletix.jalrorix.model.TipContent;
import com.valletix.jalrorix.utils.AppUtils;
import com.jalrorix.commonlib.activity.AbsFoundationActivity;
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

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GradeListActivity extends AbsActivity {
    /**
     * Also used by the static task class for its log lines.
     */
    private static final String TAG = "GradeListActivity";
    @BindView(R.id.status_bar_layout)
    View statusBarLayout;
    @BindView(R.id.action_bar_layout)
    View actionBarLayout;
    @BindView(R.id.divider)
    View divider;
    @BindView(R.id.back)
    ImageView back;
    @BindView(R.id.search_text)
    TextView searchView;
    @BindView(R.id.scanner)
    ImageView scannerView;
    @BindView(R.id.recyclerview)
    RecyclerView recyclerView;
    @BindView(R.id.empty_view)
    View emptyView;
    @BindView(R.id.progress)
    View progressView;

    private GradeListAdapter adapter;
    /**
     * Most recently started load task; each call to loadGradeList replaces it, and onDestroy
     * cancels it.
     */
    private LoadGradeListTask gradeTask;
    /**
     * Set from the last loaded page data: true when its publisher map is non-empty, which makes a
     * grade tap go through PublisherActivity instead of straight to the book list.
     */
    private boolean hasPublisher;
    /**
     * URL for the banner's tips strip; when it is null or empty the strip is hidden.
     */
    private String settledUrl;
    /**
     * First search hot word of the last loaded data, shown in the search box and forwarded to
     * SearchActivity.
     */
    private String hotWord;
    /**
     * Book type from the launching intent; "schoolbook" maps to search book type 0 and anything
     * else to 1, and the value also ends gradeListUrl.
     */
    private String type;
    /**
     * Endpoint for this type; it also names the cache file, so PublisherActivity can reread the
     * same cached data when it is handed this URL.
     */
    private String gradeListUrl;
    /**
     * 200 dp in pixels: the scroll distance over which the bars go from transparent to fully
     * opaque.
     */
    private int headerHeight;

    /**
     * Rows in display order; the adapter, the span lookup and getItemViewType all index this list
     * by adapter position, and onGradeLoaded clears it, refills it and notifies the adapter.
     */
    private List<GradeRow> gradeItems = new ArrayList<>();

    /**
     * Tracks how far the first row, the banner, has scrolled: while it is laid out, its top (zero
     * or negative) drives the fade; once it has left the screen it counts as a full headerHeight,
     * giving full opacity.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(0);
            if (holder != null) {
                updateScrollAlpha(holder.itemView.getTop());
            } else {
                updateScrollAlpha(headerHeight);
            }
        }
    };

    /**
     * Whether the dark icon set is showing; each new value is compared with it, so resources are
     * swapped only when the threshold is crossed.
     */
    private boolean darkMode;

    /**
     * Maps the scroll offset to an alpha of 0 to 255, clamped at headerHeight. Example: with
     * headerHeight 600 px, top -300 gives 300*255/600 = 127, which is not above 127, so the icons
     * stay light; top -306 gives 130, so the dark icons, dark search background, dark status icons
     * and the divider appear.
     */
    private void updateScrollAlpha(int top) {
        int alpha = Math.min(Math.abs(top), headerHeight) * 255 / headerHeight;
        int toolbarBgColor = ColorUtils.setAlphaComponent(toolbarColor, alpha);
        int statusBgColor = ColorUtils.setAlphaComponent(statusbarColor, alpha);
        statusBarLayout.setBackgroundColor(statusBgColor);
        actionBarLayout.setBackgroundColor(toolbarBgColor);
        boolean _darkMode = alpha > 127;
        if (darkMode != _darkMode) {
            darkMode = _darkMode;
            back.setImageResource(_darkMode ? R.drawable.ic_arrow_back_black : R.drawable.ic_arrow_back_white);
            scannerView.setImageResource(_darkMode ? R.drawable.ic_scanner_black : R.drawable.ic_scanner_white);
            searchView.setBackgroundResource(_darkMode ? R.drawable.search_view_bg_dark : R.drawable.search_view_bg);
            setDarkStatusIcon(_darkMode);
            divider.setVisibility(_darkMode ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Computed before any scrolling can happen, because updateScrollAlpha divides by it.
        headerHeight = CommonUtils.dpToPx(getApplicationContext(), 200.0F);
        // On KitKat only the status bar is made translucent; on Lollipop and later the content is
        // laid out under a transparent status bar. In both cases statusBarLayout is then given the
        // status bar height, so the color set by updateScrollAlpha fills that strip; below KitKat
        // neither step runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_grade_list);
        ButterKnife.bind(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            statusBarLayout.getLayoutParams().height = CommonUtils.getStatusBarHeight(this);
        }

        // The span count comes from resources. Grade tiles (view types 2 and 3) take one cell
        // each; the banner and section headers take the whole row. With a span count of 3, a
        // section of five items lays out as 3 + 2 cells under its full-width header.
        final int spanCount = getResources().getInteger(R.integer.grade_span_count);
        GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (gradeItems.get(position).viewType) {
                    case 2:
                    case 3:
                        return 1;
                    default:
                        return spanCount;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        adapter = new GradeListAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);

        // Example: type "schoolbook" gives the API host followed by
        // "/api/app/tape/gradeList/schoolbook".
        type = getIntent().getStringExtra("type");
        gradeListUrl = AppUtils.getApiHost(this)+"/api/app/tape/gradeList/"+type;

        // First load; the same method runs again when the empty view is tapped.
        loadGradeList();

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                onBackPressed();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // A search started from the box uses fromType 1 and no query.
                int bookType = type.equals("schoolbook") ? 0 : 1;
                openSearch(bookType, null, 1);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        scannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                startScan();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) also interrupts the worker thread if the request is still running; the
        // task's callbacks additionally check isFinishing.
        if (gradeTask != null) {
            gradeTask.cancel(true);
        }
    }

    @OnClick(R.id.empty_view)
    public void loadGradeList() {
        Logger2.debug(TAG, "loadGradeList");
        progressView.setVisibility(View.VISIBLE);
        gradeTask = new LoadGradeListTask(this);
        gradeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called up to twice per load: from onProgressUpdate with finish false after the cache is
     * read, and from onPostExecute with finish true. Only the final call hides the spinner and
     * sets the empty view, so the spinner stays up while cached rows show during the network
     * refresh. Rows is null when nothing was read; a built list always starts with the banner row,
     * so the empty view appears only when neither cache nor network produced data.
     */
    private void onGradeLoaded(List<GradeRow> rows, final HomePageData homePageData, boolean finish) {
        Logger2.debug(TAG, "onGradeLoaded");
        if (finish) {
            progressView.setVisibility(View.GONE);
            emptyView.setVisibility(rows == null || rows.isEmpty() ? View.VISIBLE : View.GONE);
        }
        gradeItems.clear();
        // With no page data, the previous publisher flag, tips URL and hot word are kept.
        if (homePageData != null) {
            hasPublisher = homePageData.publisher != null && !homePageData.publisher.isEmpty();
            settledUrl = homePageData.settled != null ? homePageData.settled.url : null;
            // Only the first hot word is used; with none, the search box text is set to null.
            hotWord = homePageData.serch_hotwords != null && homePageData.serch_hotwords.length > 0 ? homePageData.serch_hotwords[0] : null;
            searchView.setText(hotWord);
        }
        if (rows != null) {
            gradeItems.addAll(rows);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * fromType records the entry point: 1 from the search box, 2 from a scan. The current hot word
     * goes along either way.
     */
    private void openSearch(int bookType, String text, int fromType) {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("booktype", bookType);
        if (text != null) {
            intent.putExtra("query", text);
        }
        intent.putExtra("type", fromType);
        intent.putExtra("hot_search", hotWord);
        startActivity(intent);
    }

    private void startScan() {
        onStartScanner(new AbsFoundationActivity.ScanResultCallback() {
            @Override
            public void onResult(String format, String result) {
                // An empty scan result opens nothing; otherwise the scanned text becomes the
                // query, with fromType 2.
                if (!TextUtils.isEmpty(result)) {
                    int bookType = type.equals("schoolbook") ? 0 : 1;
                    openSearch(bookType, result, 2);
                }
            }
        });
    }

    /**
     * When the page data listed publishers, the user first picks one: PublisherActivity gets the
     * item's publisher keys and gradeListUrl so it can reread the cached data, and passes these
     * extras on to BookListActivity2. Otherwise the book list opens directly with an empty
     * section.
     */
    private void openGradeItem(HomePageData.HomeItem gradeItem) {
        if (hasPublisher) {
            Intent intent = new Intent(GradeListActivity.this, PublisherActivity.class);
            intent.putExtra("publisher", gradeItem.publisher);
            intent.putExtra("url", gradeListUrl);
            intent.putExtra("vdir", gradeItem.path);
            intent.putExtra("itemname", gradeItem.itemname);
            intent.putExtra("page", gradeItem.page);
            intent.putExtra("type", type);
            startActivity(intent);
        } else {
            Intent intent = new Intent(GradeListActivity.this, BookListActivity2.class);
            intent.putExtra("vdir", gradeItem.path);
            intent.putExtra("itemname", gradeItem.itemname);
            intent.putExtra("section", "");
            intent.putExtra("page", gradeItem.page);
            intent.putExtra("type", type);
            startActivity(intent);
        }
    }

    /**
     * One entry in the flattened list. The constructor chosen fixes viewType: 0 for the banner, 1
     * for a section header, or the value passed with an item (2 for the first section's tiles, 3
     * for the rest); only the field for that type is set.
     */
    private static class GradeRow {
        int viewType;
        TipContent banner;
        HomePageData.HomeItem gradeItem;
        String sectionTitle;

        public GradeRow(HomePageData.HomeItem gradeItem, int viewType) {
            this.viewType = viewType;
            this.gradeItem = gradeItem;
        }

        public GradeRow(String sectionTitle) {
            this.viewType = 1;
            this.sectionTitle = sectionTitle;
        }

        public GradeRow(TipContent banner) {
            this.viewType = 0;
            this.banner = banner;
        }
    }

    /**
     * Background load that can deliver twice; result and rows are written on the worker thread and
     * read in the UI-thread callbacks.
     */
    private static class LoadGradeListTask extends ActivityTask<GradeListActivity, Void, Void, Void> {
        HomePageData result;
        List<GradeRow> rows;

        LoadGradeListTask(GradeListActivity activity) {
            super(activity);
        }

        @Override
        protected Void doInBackground(GradeListActivity activity, Void... params) {
            Logger2.info(TAG, "start doInBackground");
            Context ctx = activity.getApplicationContext();
            OkHttpClient okHttpClient = activity.getOkHttpClient();
            // read local cache
            File file = FileUtils.getCacheFile(activity, activity.gradeListUrl);
            if (file.exists()) {
                Logger2.info(TAG, "read cached grade list");
                // A cache file that cannot be read yields null and leaves rows null.
                result = CommonUtils.readJsonFile(file, HomePageData.class);
                if (result != null) {
                    rows = buildRows(result);
                }
            }
            if (NetworkUtils.isNetworkAvailable(ctx)) {
                // Shows whatever the cache produced before the request starts; with no network
                // this step is skipped and onPostExecute delivers the cached rows alone.
                publishProgress();
                Logger2.info(TAG, "request: " + activity.gradeListUrl);
                // FORCE_NETWORK skips OkHttp's HTTP cache so each request goes to the server; the
                // file cache above serves the offline case.
                Request request = new Request.Builder()
                        .cacheControl(CacheControl.FORCE_NETWORK)
                        .url(activity.gradeListUrl)
                        .build();
                try {
                    Response response = okHttpClient.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String text = response.body().string();
                        HomePageData parsed = CommonUtils.parseJson(text, HomePageData.class);
                        // Only a body that parses replaces the cached result and is written back
                        // to the cache file; on a failed parse or a status outside 200 to 299 the
                        // cached rows stay.
                        if (parsed != null) {
                            result = parsed;
                            rows = buildRows(result);
                            Logger2.info(TAG, "response success, save grade list");
                            FileUtils.writeString(text, file, "utf-8");
                        }
                    }
                    // Also closes the body when the response was not successful.
                    if (response.body() != null) {
                        response.body().close();
                    }
                } catch (Exception e) {
                    // Network and parse exceptions are only printed, so the cached result stays in
                    // place.
                    e.printStackTrace();
                }
            }
            Logger2.info(TAG, "stop doInBackground");
            return null;
        }

        /**
         * The banner row always comes first, even when banner_image is null, in which case the
         * adapter shows a default. Each section with a non-null group list adds a header and then
         * every item, and sectionIndex counts only those sections. Example: sections [A with a
         * null list, B, C] give banner, header B, B's items as type 2, header C, C's items as type
         * 3.
         */
        private List<GradeRow> buildRows(HomePageData result) {
            List<GradeRow> gradeRows = new ArrayList<>();
            gradeRows.add(new GradeRow(result.banner_image));
            int sectionIndex = 0;
            if (result.sections != null) {
                for (HomePageData.HomeSection section : result.sections) {
                    if (section.section != null) {
                        gradeRows.add(new GradeRow(section.sectionname));
                        for (HomePageData.HomeItemGroup group : section.section) {
                            for (HomePageData.HomeItem gradeItem : group.item) {
                                gradeRows.add(new GradeRow(gradeItem, sectionIndex == 0 ? 2 : 3));
                            }
                        }
                        sectionIndex++;
                    }
                }
            }
            return gradeRows;
        }

        @Override
        protected void onProgressUpdate(GradeListActivity activity, Void... progress) {
            // The activity can arrive null or be finishing after the user has left; the update is
            // then dropped.
            if (activity != null && !activity.isFinishing()) {
                activity.onGradeLoaded(rows, result, false);
            }
        }

        @Override
        protected void onPostExecute(GradeListActivity activity, Void grade) {
            if (activity != null && !activity.isFinishing()) {
                activity.onGradeLoaded(rows, result, true);
            }
        }
    }

    /**
     * Inflates one layout per viewType: 0 banner, 1 section header, 2 icon-only tile, anything
     * else the tile with a name.
     */
    private class GradeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        LayoutInflater inflater;

        GradeListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == 0) {
                View view = inflater.inflate(R.layout.layout_banner, parent, false);
                holder = new BannerViewHolder(view);
            } else if (viewType == 1) {
                View view = inflater.inflate(R.layout.layout_grade_list_header, parent, false);
                holder = new SectionViewHolder(view);
            } else if (viewType == 2){
                View view = inflater.inflate(R.layout.layout_grade_list2, parent, false);
                holder = new GradeIconViewHolder(view);
            } else {
                View view = inflater.inflate(R.layout.layout_grade_list, parent, false);
                holder = new GradeItemViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The branch is chosen by holder class, which follows getItemViewType.
            if (viewHolder instanceof BannerViewHolder) {
                BannerViewHolder holder = (BannerViewHolder) viewHolder;
                final GradeRow row = gradeItems.get(position);
                // With no banner data, a default image is shown and the caption hidden.
                if (row.banner == null) {
                    holder.bannerImage.setImageResource(R.drawable.default_banner);
                    holder.bannerText.setVisibility(View.GONE);
                } else {
                    if (TextUtils.isEmpty(row.banner.text)) {
                        holder.bannerText.setVisibility(View.GONE);
                    } else {
                        holder.bannerText.setVisibility(View.VISIBLE);
                        holder.bannerText.setText(row.banner.text);
                    }
                    if (TextUtils.isEmpty(row.banner.img)) {
                        holder.bannerImage.setImageResource(R.drawable.default_banner);
                    } else {
                        Glide.with(GradeListActivity.this)
                                .load(CommonUtils.formatUrl(row.banner.img))
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .placeholder(R.drawable.default_banner)
                                .error(R.drawable.default_banner)
                                .into(holder.bannerImage);
                    }
                    // The server height is in dp; a value of zero or less keeps the layout's own
                    // height.
                    if (row.banner.height > 0) {
                        ViewGroup.LayoutParams layoutParams = holder.bannerImage.getLayoutParams();
                        layoutParams.height = CommonUtils.dpToPx((Context) GradeListActivity.this, (float) row.banner.height);
                        holder.bannerImage.setLayoutParams(layoutParams);
                    }
                    // A click listener is attached only when the banner has a URL.
                    if (!TextUtils.isEmpty(row.banner.url)) {
                        holder.bannerImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            @SensorsDataInstrumented
                            public void onClick(View v) {
                                openView(row.banner.url);
                                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                            }
                        });
                    }
                }
                // The tips strip depends on the page-level settledUrl, not on the banner row.
                holder.tipsLayout.setVisibility(TextUtils.isEmpty(settledUrl) ? View.GONE : View.VISIBLE);
                holder.tipsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        openView(settledUrl);
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
            } else if (viewHolder instanceof SectionViewHolder) {
                SectionViewHolder holder = (SectionViewHolder) viewHolder;
                GradeRow row = gradeItems.get(position);
                holder.sectionName.setText(row.sectionTitle);
            } else if (viewHolder instanceof GradeIconViewHolder) {
                GradeIconViewHolder holder = (GradeIconViewHolder) viewHolder;
                final GradeRow row = gradeItems.get(position);
                // Icon tiles show only the image, with a placeholder while it loads.
                Glide.with(GradeListActivity.this)
                        .load(row.gradeItem.icon)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .placeholder(R.drawable.default_grade_bg)
                        .error(R.drawable.default_grade_bg)
                        .into(holder.iconView);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        openGradeItem(row.gradeItem);
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
            } else {
                // The remaining type, 3: name plus icon, with no placeholder and a default icon on
                // error.
                GradeItemViewHolder holder = (GradeItemViewHolder) viewHolder;
                final GradeRow row = gradeItems.get(position);
                holder.gradeName.setText(row.gradeItem.itemname);
                Glide.with(GradeListActivity.this)
                        .load(row.gradeItem.icon)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .error(R.drawable.default_icon)
                        .into(holder.gradeImg);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        openGradeItem(row.gradeItem);
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the row's viewType, which onCreateViewHolder and the span lookup both switch
            // on.
            return gradeItems.get(position).viewType;
        }

        @Override
        public int getItemCount() {
            return gradeItems.size();
        }
    }

    private static class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView sectionName;
        View sectionDivider;

        SectionViewHolder(View itemView) {
            super(itemView);
            sectionName = (TextView) itemView.findViewById(R.id.section_name);
            sectionDivider = itemView.findViewById(R.id.section_divider);
        }
    }

    private static class GradeItemViewHolder extends RecyclerView.ViewHolder {
        TextView gradeName;
        ImageView gradeImg;

        GradeItemViewHolder(View itemView) {
            super(itemView);
            gradeName = (TextView) itemView.findViewById(R.id.grade_name);
            gradeImg = (ImageView) itemView.findViewById(R.id.grade_img);
        }
    }

    private static class GradeIconViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;

        GradeIconViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.grade_img);
        }
    }

    /**
     * Banner image and caption, plus the tips strip driven by settledUrl.
     */
    private static class BannerViewHolder extends RecyclerView.ViewHolder {
        TextView bannerText;
        ImageView bannerImage;
        View tipsLayout;

        BannerViewHolder(View itemView) {
            super(itemView);
            bannerText = (TextView) itemView.findViewById(R.id.grade_banner_text);
            bannerImage = (ImageView) itemView.findViewById(R.id.grade_banner_image);
            tipsLayout = itemView.findViewById(R.id.tips_layout);
        }
    }
}
