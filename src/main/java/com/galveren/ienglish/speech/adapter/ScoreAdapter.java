/*
 * Shows a list of TalkScore entries, each row with its content text and, when the entry is scored,
 * a coloured score badge. getView binds a row and stores its position as the tag on the badge
 * views. ScoreHolder, which is also the badge's click listener, reads that tag back, finds the
 * row's recording file and passes its path to the ScoreClickListener given at construction.
 */
package com.galveren.ienglish.speech.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galveren.ienglish.speech.R;
import com.galveren.ienglish.speech.score.TalkScore;
import com.galveren.ienglish.speech.util.ContentOverlay;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.List;

public class ScoreAdapter extends BaseAdapter {
    private Context context;
    private List<TalkScore> items = new ArrayList<TalkScore>();
    private ScoreClickListener listener;

    /**
     * The listener must not be null, because a badge click calls it without a check.
     */
    public ScoreAdapter(Context context, List<TalkScore> items, ScoreClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ScoreHolder holder = null;
        if (convertView == null) {
            holder = new ScoreHolder();
            convertView = View.inflate(context, R.layout.adapter_ienglish_gd_score, null);
            holder.content = (TextView) convertView.findViewById(R.id.gd_score_content);
            holder.point = (TextView) convertView.findViewById(R.id.gd_score_point);
            holder.pointLayout = (LinearLayout) convertView.findViewById(R.id.gd_score_point_ll);
            holder.scoreLayout = (LinearLayout) convertView.findViewById(R.id.gd_score);
            // The holder is set as listener only when the view is created. Because a recycled view
            // shows a different row, the position is read from the tag at click time rather than
            // captured here.
            holder.pointLayout.setOnClickListener(holder);

            convertView.setTag(holder);
        } else {
            holder = (ScoreHolder) convertView.getTag();
        }
        holder.point.setTag(position);
        holder.scoreLayout.setTag(position);
        holder.pointLayout.setTag(position);


        int res = items.get(position).getScore();

        // Only scores above 0 show the badge, so a score of 0 is treated like an unscored row.
        // Bands are below 60 red, 80 and above green, and 60 to 79 blue. For example, 85 gives a
        // green badge with the text "85分".
        if(res>0){
            if (res < 60) {
                holder.pointLayout.setBackgroundResource(R.drawable.ienglish_fragment_speech_test_red);
            } else if(res>=80) {
                holder.pointLayout.setBackgroundResource(R.drawable.ienglish_fragment_speech_test_green);
            } else {
                holder.pointLayout.setBackgroundResource(R.drawable.ienglish_fragment_speech_test_blue);
            }
            holder.point.setText(res + "分");

            holder.pointLayout.setVisibility(View.VISIBLE);
            // The entry's getPointCnt() and getPoint() values are the two strings passed to
            // ContentOverlay.highlight for this row's content.
            SpannableStringBuilder sb1 = ContentOverlay.highlight(items.get(position).getContent(), new String[]{items.get(position).getPointCnt(), items.get(position).getPoint()});
            holder.content.setText(sb1, TextView.BufferType.SPANNABLE);
        }else{

            // Setting plain text replaces any spans a recycled view may still carry, and the badge
            // is hidden.
            holder.content.setText(items.get(position).getContent());
            holder.pointLayout.setVisibility(View.GONE);
        }

        return convertView;
    }

    class ScoreHolder implements View.OnClickListener{

        TextView content;
        TextView point;
        LinearLayout pointLayout;
        LinearLayout scoreLayout;

        @Override
        @SensorsDataInstrumented
        public void onClick(View v) {

            // A missing tag falls back to row 0.
            int position = 0;
            if (v.getTag() != null) {
                position = (int) v.getTag();
            }


            String tmpRecordFile = items.get(position).getRecordFile();

            listener.onScoreSelected(tmpRecordFile);
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        }
    }

    /**
     * Receives the recording file path of the row whose score badge was tapped.
     */
    public interface ScoreClickListener {
        void onScoreSelected(String filePath);
    }



}
