/*
 * Shows one part's sentences, plays the picked sentence's original sound, records and scores a
 * reading, and keeps its latest and best scores. onActivityCreated and onResultsReady both lead to
 * showPart, which builds the record folder, restores cached latest scores into the items and
 * selects the first sentence. Later changes of selection or score go through select, which redraws
 * the list and both score lines. A tap on the record button starts an evaluation whose Reading
 * callback lands in scored, which updates the cache, the database and the recording kept as best.
 * selected, speechRecord, adapter and readOriginal are shared by all of these.
 */
package com.galveren.ienglish.speech.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.flippedjxb.utils.FlippedjxbUtils;
import com.galveren.ienglish.speech.R;
import com.galveren.ienglish.speech.config.SpeechConfig;
import com.galveren.ienglish.speech.model.VoiceEntity;
import com.galveren.ienglish.speech.score.GDScore;
import com.galveren.ienglish.speech.util.ContentOverlay;
import com.iss.access.DbAccess;
import com.iss.access.db.sqlite.Selector;
import com.iss.access.exception.DbException;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Speech practice (练口语): the sentences of one part; a tap picks one and, while the original
 * sound is on, plays it; the record button reads it to the scoring service and shows the score.
 * Each sentence's best reading is kept in the module's database (table of GDScore) with its
 * recording; its latest score in the cache.
 */
public class GDFragment extends SpeechBaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView listView;
    private TextView scoreView;
    private TextView bestView;
    private TextView recordView;
    /**
     * Null until showPart has loaded a part; onClick returns early while it is null, so the
     * buttons do nothing before then.
     */
    private SentenceAdapter adapter;
    /** The original sound is played when a sentence is picked. */
    private boolean readOriginal = true;
    /** The sentence picked. */
    private int selected;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only finds the views and wires the listeners; the list and scores are filled later by
        // showPart.
        View view = inflater.inflate(R.layout.fragment_ienglish_gd, container, false);
        listView = (ListView) view.findViewById(R.id.gd_list);
        scoreView = (TextView) view.findViewById(R.id.gd_score_now);
        bestView = (TextView) view.findViewById(R.id.gd_score_best);
        recordView = (TextView) view.findViewById(R.id.gd_record);
        listView.setOnItemClickListener(this);
        recordView.setOnClickListener(this);
        view.findViewById(R.id.gd_play).setOnClickListener(this);
        view.findViewById(R.id.gd_replay).setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The part is loaded here rather than in onCreateView, after the views have been found.
        showPart();
    }

    /** Loads the part named by moduleName and voiceName, or asks the host for what is missing. */
    private void showPart() {
        // When loading fails nothing below runs, so adapter keeps its earlier value (null on the
        // first load) and the buttons stay inert.
        if (!loadPart()) {
            return;
        }
        // One record folder per module, e.g. userDataDir + encode16(moduleName) + separator;
        // SpeechConfig adds msc/ for latest readings and best/ for best ones.
        speechRecord = new SpeechConfig(userDataDir + SDKClient.getService(FlippedApi.class).encode16(moduleName) + File.separator);
        for (VoiceEntity.VoiceItem item : exerciseData.getItems()) {
            // Restores the latest score that scored cached for this sentence, so the list keeps
            // its scores across visits.
            String latest = cache.getAsString(cacheKey(item));
            if (latest != null) {
                // The cache holds the text written by String.valueOf in scored, so parseInt reads
                // back the same number.
                item.setScore(Integer.parseInt(latest));
            }
        }
        adapter = new SentenceAdapter(exerciseData.getItems());
        listView.setAdapter(adapter);
        // play is false so that loading a part never starts the original sound.
        select(0, false);
        host.setSwitchClickable(true);
    }

    private String testId(VoiceEntity.VoiceItem item) {
        // Names both the database row and the recording files of a sentence, e.g. voiceName "v"
        // and id "3" give "v_3".
        return voiceName + "_" + item.getId();
    }

    private String cacheKey(VoiceEntity.VoiceItem item) {
        // Keys by user, book, module and sentence, e.g. "gd_u1_b2_M1_v_3", so latest scores of
        // different users or books don't mix.
        return "gd_" + userId + "_" + bookId + "_" + moduleName + "_" + testId(item);
    }

    private VoiceEntity.VoiceItem current() {
        // selected is only set by select, which returns first on an empty part, so this index
        // comes from a list that has items.
        return exerciseData.getItems().get(selected);
    }

    private void select(int position, boolean play) {
        // On an empty part selected and both score lines keep their old values.
        if (exerciseData.getItems().isEmpty()) {
            return;
        }
        selected = position;
        // Redraws every row, so the highlight moves from the old selected row to the new one.
        adapter.notifyDataSetChanged();
        VoiceEntity.VoiceItem item = current();
        // A negative score means the sentence has no reading yet and shows "-".
        scoreView.setText(getString(R.string.ienglish_speech_score_now, item.getScore() < 0 ? "-" : String.valueOf(item.getScore())));
        GDScore best = findBest(item);
        bestView.setText(getString(R.string.ienglish_speech_score_best, best == null ? "-" : String.valueOf(best.getScore())));
        // A tap plays the sentence only when the original-sound switch is on; loading and scoring
        // pass play as false.
        if (play && readOriginal) {
            playOriginal(item);
        }
    }

    private GDScore findBest(VoiceEntity.VoiceItem item) {
        try {
            // Looks up the one row for this book and sentence; scored writes at most one row per
            // pair by updating the row it finds.
            return dbHelper.findFirst(Selector.from(GDScore.class).where("bookId", "=", bookId).and("testId", "=", testId(item)));
        } catch (DbException e) {
            // A database error is treated as no best, so the best line shows "-".
            return null;
        }
    }

    private void playOriginal(VoiceEntity.VoiceItem item) {
        // The media path is the module folder under bookDownDir, encode16(moduleName), followed by
        // the encode32 form of data/<module>/voice/<voice>/<mp3>.
        String path = bookDownDir + SDKClient.getService(FlippedApi.class).encode16(moduleName) + File.separator
                + SDKClient.getService(FlippedApi.class).encode32("data/" + moduleName + "/voice/" + voiceName + "/" + item.getMp3());
        try {
            // reset puts the player back to idle so setDataSource takes a new source even while
            // another sentence is playing.
            player.reset();
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            // RuntimeException also catches player state errors; either way a short "file not
            // found" toast is shown.
            FlippedjxbUtils.showToast(getActivity(), "文件未找到", Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Cancelling drops a reading still running for the old sentence, so its score is never
        // given to the sentence picked next.
        if (evaluator.isEvaluating()) {
            evaluator.cancel();
            recordView.setText(R.string.ienglish_speech_record);
        }
        select(position, true);
    }

    @Override
    public void onClick(View v) {
        if (adapter == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.gd_play) {
            playOriginal(current());
        } else if (id == R.id.gd_replay) {
            // Hands the sentence's latest recording, under msc/, to startEvaluation.
            startEvaluation(speechRecord.getLatestRecord(testId(current())));
        } else if (id == R.id.gd_record) {
            // A second tap on the record button stops the recording so the reading can be scored.
            if (evaluator.isEvaluating()) {
                evaluator.stopEvaluating();
            } else {
                record(current());
            }
        }
    }

    private void record(final VoiceEntity.VoiceItem item) {
        // Stops the original sound so it is not playing while the reading is recorded.
        if (player.isPlaying()) {
            player.stop();
        }
        releaseRecorder();
        // The evaluator writes to the latest-record path, so each new reading replaces the
        // previous latest one.
        configureEvaluator(speechRecord.getLatestRecord(testId(item)));
        // Type 2 is a word part, which the scoring service is told to read as words.
        if (evalType == 2) {
            evaluator.setParameter("category", "read_word");
        }
        // item is captured here, so the score goes to the sentence that was read even if the
        // selection changes meanwhile.
        evaluator.startEvaluating(item.getText(), null, new Reading(recordView) {
            @Override
            void onScored(int score, String[] marks) {
                scored(item, score, marks);
            }
        });
    }

    /** A reading's score: shown and cached as the latest, kept as the best when it beats it. */
    private void scored(VoiceEntity.VoiceItem item, int score, String[] marks) {
        item.setScore(score);
        item.setStyledText(ContentOverlay.highlight(item.getText(), marks));
        // Stored as text so showPart can read it back with parseInt.
        cache.put(cacheKey(item), String.valueOf(score));
        GDScore best = findBest(item);
        // Only a strictly higher score replaces the best: with a best of 75, a new 75 keeps the
        // old row and recording, an 80 replaces both.
        if (best == null || score > best.getScore()) {
            // A new row gets its book, sentence and text once; later updates change only score,
            // marks and recording.
            if (best == null) {
                best = new GDScore();
                best.setBookId(bookId);
                best.setTestId(testId(item));
                best.setContent(item.getText());
            }
            best.setScore(score);
            best.setPointCnt(marks[0]);
            best.setPoint(marks[1]);
            // Copies the latest recording to best/ and stores the path keepBest returns.
            best.setRecordFile(speechRecord.keepBest(testId(item)));
            try {
                dbHelper.saveOrUpdate(best);
            } catch (DbException e) {
                FlippedjxbUtils.showToast(getActivity(), "成绩保存失败", Toast.LENGTH_SHORT);
            }
        }
        // Reselects the scored sentence without playing, so the score lines and the list row show
        // the new numbers.
        select(exerciseData.getItems().indexOf(item), false);
    }

    @Override
    public void onResultReceived(Object msg) {
        // A Boolean message is the original-sound switch; it only changes what later taps do.
        if (msg instanceof Boolean) {
            readOriginal = (Boolean) msg;
        } else if ("stopActivity".equals(msg)) {
            // The null checks let this run even when the evaluator or player have not been set.
            if (evaluator != null && evaluator.isEvaluating()) {
                evaluator.cancel();
                recordView.setText(R.string.ienglish_speech_record);
            }
            if (player != null && player.isPlaying()) {
                player.stop();
            }
            releaseRecorder();
        }
    }

    @Override
    public void onResultsReady(String moduleName, String voiceName) {
        // Stops recording, playback and the recorder before another part replaces the current one.
        onResultReceived("stopActivity");
        // Compared before moduleName is overwritten; the database lies under the module's folder,
        // so it is reopened only when the module changes.
        if (!this.moduleName.equals(moduleName)) {
            dbHelper.close();
            dbHelper = DbAccess.create(getActivity(), userDataDir + SDKClient.getService(FlippedApi.class).encode16(moduleName) + "/db",
                    "learn.db", 1, this);
        }
        this.moduleName = moduleName;
        this.voiceName = voiceName;
        showPart();
    }

    private class SentenceAdapter extends BaseAdapter {

        private final List<VoiceEntity.VoiceItem> items;

        SentenceAdapter(List<VoiceEntity.VoiceItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.adapter_ienglish_gd_score, parent, false);
            }
            VoiceEntity.VoiceItem item = items.get(position);
            TextView content = (TextView) convertView.findViewById(R.id.gd_score_content);
            content.setText(item.getStyledText() != null ? item.getStyledText() : item.getText(), TextView.BufferType.SPANNABLE);
            // The selected row gets a highlight color, every other row white, so redrawing after
            // select moves the highlight.
            convertView.findViewById(R.id.gd_score).setBackgroundColor(position == selected ? Color.parseColor("#E3F2FD") : Color.WHITE);
            View badge = convertView.findViewById(R.id.gd_score_point_ll);
            badge.setVisibility(item.getScore() < 0 ? View.GONE : View.VISIBLE);
            // A score below 60 gets red, 60 to 79 blue, 80 or more green, e.g. 59 is red and 80
            // green.
            badge.setBackgroundResource(item.getScore() < 60 ? R.drawable.ienglish_fragment_speech_red
                    : item.getScore() >= 80 ? R.drawable.ienglish_fragment_speech_green : R.drawable.ienglish_fragment_speech_blue);
            ((TextView) convertView.findViewById(R.id.gd_score_point)).setText(item.getScore() + "分");
            return convertView;
        }
    }
}
