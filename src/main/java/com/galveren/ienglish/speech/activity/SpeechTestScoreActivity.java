/*
 * Shows the results of a speaking test: the integer average of all scores and a grid with one
 * colour-coded cell per score. Scores and config arrive as intent extras. The record button passes
 * both unchanged to SpeechBestScoreActivity and closes this screen, while the back button just
 * closes it.
 */
package com.galveren.ienglish.speech.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.galveren.flippedjxb.utils.SDKAppManager;
import com.galveren.ienglish.speech.R;
import com.galveren.ienglish.speech.config.SpeechConfig;
import com.galveren.ienglish.speech.model.SpeechScore;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

public class SpeechTestScoreActivity extends Activity implements View.OnClickListener {

    private TextView averageView;
    private GridView gridView;
    private ScoreAdapter adapter;
    private ArrayList<SpeechScore> scores;
    private SpeechConfig config;
    /**
     * Starts at 0 and first holds the running sum, then the average.
     */
    private int average;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKAppManager.getManager().addActivity(this);
        setContentView(R.layout.activity_ienglish_speech_test_score);
        scores = (ArrayList<SpeechScore>) getIntent().getSerializableExtra("speechTestScore");
        config = (SpeechConfig) getIntent().getSerializableExtra("speechConfig");
        averageView = (TextView) findViewById(R.id.activity_ienglish_speech_test_score_aver);
        findViewById(R.id.activity_ienglish_speech_test_score_record).setOnClickListener(this);
        findViewById(R.id.btn_leftTop_back).setOnClickListener(this);
        gridView = (GridView) findViewById(R.id.activity_ienglish_speech_test_score_gv);
        for(SpeechScore score: scores) {
            // Sums every score; the division below truncates, so scores 70, 85 and 90 give 245 / 3
            // = 81.
            average += score.getScore();
        }
        average = average / scores.size();
        averageView.setText(average + "");
        adapter = new ScoreAdapter();
        gridView.setAdapter(adapter);
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        if(v.getId() == R.id.btn_leftTop_back) {
            finish();
        } else {
            Intent intent = new Intent(this, SpeechBestScoreActivity.class);
            intent.putExtra("speechBestScore", scores);
            intent.putExtra("speechConfig", config);
            startActivity(intent);
            // This screen finishes after starting the next, so back from the best-score screen
            // skips the test results.
            finish();
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Inner class that reads the activity's scores list directly, so it reflects that list with no
     * copy of its own.
     */
    class ScoreAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return (scores == null)? 0: scores.size();
        }

        @Override
        public Object getItem(int position) {
            return scores.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new view for every cell and ignores convertView, so cells are never
            // recycled.
            View item = LayoutInflater.from(SpeechTestScoreActivity.this).inflate(R.layout.adapter_ienglish_speech_test_score, null);
            TextView scoreView = (TextView) item.findViewById(R.id.adapter_ienglish_speech_test_score_tv);
            int score = scores.get(position).getScore();
            scoreView.setText(score + "");
            // Below 60 is red, 80 and above is green, and 60 to 79 is blue; for example 59 is red,
            // 60 is blue and 80 is green.
            if(score < 60) {
                scoreView.setBackgroundResource(R.drawable.ienglish_fragment_speech_red);
            } else if (score >= 80) {
                scoreView.setBackgroundResource(R.drawable.ienglish_fragment_speech_green);
            } else {
                scoreView.setBackgroundResource(R.drawable.ienglish_fragment_speech_blue);
            }
            return item;
        }
    }

}
