/*
 * Shows the saved talk scores for one book. loadBestScores reads the book id, class file path and
 * module name from the launching intent, opens a per-module database through DbAccess and loads
 * the matching TalkScore rows. onCreate then binds those rows to a ScoreAdapter in the ListView.
 * The back button closes the screen, and a score picked in the adapter is shown as a message. A
 * rise in database version drops the TalkScore table.
 */
package com.galveren.ienglish.speech.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.iss.access.DbAccess;
import com.iss.access.db.sqlite.Selector;
import com.iss.access.exception.DbException;
import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.flippedjxb.utils.SDKAppManager;
import com.galveren.ienglish.speech.R;
import com.galveren.ienglish.speech.adapter.ScoreAdapter;
import com.galveren.ienglish.speech.score.TalkScore;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.List;

public class RoleTalkBestScoreActivity extends RoleBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, DbAccess.DbUpgradeListener, ScoreAdapter.ScoreClickListener {


    private ListView      listView;
    private LinearLayout  contentLayout;
    private LinearLayout  backButton;
    private TextView      titleView;
    private ScoreAdapter  adapter;
    /**
     * Starts empty, so the adapter still gets a list if the query throws and this value is never
     * replaced.
     */
    private List<TalkScore> items = new ArrayList<>();
    private DbAccess      dbHelper;
    private String        bookId;
    private String        classFilePath;
    private String        moduleName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ienglish_role_talk_bestscore);
        SDKAppManager.getManager().addActivity(RoleTalkBestScoreActivity.this);
        // Must run before the adapter is built, because ScoreAdapter is handed the list that items
        // refers to at that moment; called later, the adapter would keep the empty initial list.
        loadBestScores();
        listView = (ListView) findViewById(R.id.lvBest);
        contentLayout = (LinearLayout) findViewById(R.id.activity_gd_ll);
        titleView = (TextView) findViewById(R.id.activity_title);
        backButton = (LinearLayout) findViewById(R.id.btn_leftTop_back);
        backButton.setOnClickListener(this);
        adapter = new ScoreAdapter(RoleTalkBestScoreActivity.this, items, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    private void loadBestScores() {
        bookId = getIntent().getStringExtra("bookId");
        classFilePath = getIntent().getStringExtra("classFilePath");
        moduleName = getIntent().getStringExtra("moduleName");
        // The database lives under classFilePath plus the encoded module name plus "/db", so each
        // module gets its own learn.db; this activity handles upgrades.
        dbHelper = DbAccess.create(this, classFilePath + SDKClient.getService(FlippedApi.class).encode16(moduleName) + "/db", "learn.db", 1, this);
        try {
            items = dbHelper.findAll(Selector.from(TalkScore.class).where("bookId", "==", bookId));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(DbAccess db, int oldVersion, int newVersion) {
        // Only a higher version drops the table, which discards every stored score rather than
        // migrating it.
        if (newVersion > oldVersion) {
            try {
                db.dropTable(TalkScore.class);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View view) {
        if (view.getId() == R.id.btn_leftTop_back) {
            finish();
        }
        // Tracking runs on every click, including a back click after finish has been requested.
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    @Override
    @SensorsDataInstrumented
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        SensorsDataAutoTrackHelper.trackListView(adapterView, view, i);
    }

    @Override
    public void onScoreSelected(String sampleId) {
        // Logs at error level under the tag "role", then shows the id through showMessage from the
        // base activity.
        Log.e("role", sampleId);
        showMessage(sampleId);
    }
}
