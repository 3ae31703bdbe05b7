/*
 * Lists the publishers for a grade so the user can narrow a book list, or open all books through a
 * footer. The publisher keys and the cache URL come from the intent, and the publisher details are
 * read from the cached page data for that URL, recommended ones first. Each choice opens
 * BookListActivity2 with the incoming extras plus a section: the publisher's title, or empty for
 * all books.
 */
package com.valletix.jalrorix.book;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.valletix.jalrorix.R;
import com.valletix.jalrorix.common.app.BaseActivity;
import com.valletix.jalrorix.model.HomePageData;
import com.jalrorix.util.CommonUtils;
import com.jalrorix.util.FileUtils;
import com.jalrorix.util.Logger2;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.util.ArrayList;

public class PublisherActivity extends BaseActivity {
    private PublisherAdapter adapter;
    /**
     * Backing list for the adapter, filled once by loadPublishers.
     */
    private ArrayList<HomePageData.PublisherInfo> publishers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = new RecyclerView(this);
        setContentView(recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        Intent intent = getIntent();
        // Keys to show, in order; their details come from the cached data.
        ArrayList<String> list = intent.getStringArrayListExtra("publisher");
        String url = intent.getStringExtra("url");
        adapter = new PublisherAdapter();
        recyclerView.setAdapter(adapter);
        loadPublishers(list, url);
        setTitle("选择出版社");
    }

    /**
     * Reads only the local cache file, never the network; with no file, an unreadable one or no
     * key list, only the footer appears. Recommended publishers come first, each group keeping the
     * order of the key list, and keys missing from the map are skipped. Example: keys [A, B, C]
     * with C recommended give C, A, B.
     */
    private void loadPublishers(ArrayList<String> list, String url) {
        File file = FileUtils.getCacheFile(this, url);
        if (file.exists()) {
            Logger2.debug("read cached publisher");
            HomePageData pageData = CommonUtils.readJsonFile(file, HomePageData.class);
            if (list != null && pageData != null && pageData.publisher != null) {
                ArrayList<HomePageData.PublisherInfo> array2 = new ArrayList<>();
                for (String key : list) {
                    if (pageData.publisher.containsKey(key)) {
                        if (pageData.recommend != null && pageData.recommend.publisher != null && pageData.recommend.publisher.contains(key)) {
                            publishers.add(pageData.publisher.get(key));
                        } else {
                            array2.add(pageData.publisher.get(key));
                        }
                    }
                }
                publishers.addAll(array2);
            }
        }

        // The footer is added whatever the cache held, so all books can still be opened.
        View footView = LayoutInflater.from(this).inflate(R.layout.layout_publisher_list_foot, null);
        footView.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                openAllBooks();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        adapter.addFooterView(footView);

        adapter.notifyDataSetChanged();
    }

    private void openAllBooks() {
        Intent intent = new Intent(this, BookListActivity2.class);
        // Copies every extra from the incoming intent (vdir, itemname, page, type, publisher, url)
        // and sets section to an empty string for the unfiltered list.
        intent.putExtras(getIntent());
        intent.putExtra("section", "");
        startActivity(intent);
    }

    private void openPublisherBooks(HomePageData.PublisherInfo publisher) {
        Intent intent = new Intent(this, BookListActivity2.class);
        intent.putExtras(getIntent());
        // Same extras, with section set to the chosen publisher's title.
        intent.putExtra("section", publisher.title);
        startActivity(intent);
    }

    private class PublisherAdapter extends BaseQuickAdapter<HomePageData.PublisherInfo, BaseViewHolder> {

        public PublisherAdapter() {
            // The adapter is built over the publishers field that loadPublishers fills before
            // notifying.
            super(R.layout.layout_publisher_list, publishers);
        }

        @Override
        protected void convert(BaseViewHolder helper, HomePageData.PublisherInfo item) {
            bindPublisher(helper, item);
        }

        /**
         * Binds title, subtitle and icon, showing a default icon while loading or on error; a tap
         * opens that publisher's books.
         */
        protected void bindPublisher(BaseViewHolder helper, final HomePageData.PublisherInfo publisher) {
            helper.setText(R.id.publisher_name, publisher.title);
            helper.setText(R.id.publisher_text, publisher.subtitle);
            Glide.with(PublisherActivity.this)
                    .load(publisher.icon)
                    .placeholder(R.drawable.default_icon)
                    .error(R.drawable.default_icon)
                    .into((ImageView) helper.getView(R.id.publisher_img));
            helper.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    openPublisherBooks(publisher);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }
    }

}
