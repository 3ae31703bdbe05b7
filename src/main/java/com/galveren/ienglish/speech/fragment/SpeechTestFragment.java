/*
 * Runs a speech test over one part, sentence by sentence, and hands the results to
 * SpeechTestScoreActivity. startTest, reached from onActivityCreated and onResultsReady, builds
 * one SpeechScore per sentence and shows the first. show redraws the current sentence, and the
 * Reading callback from record updates that sentence's SpeechScore and best recording when the
 * reading beats it. The scores list and the current index are shared by all methods; the next
 * button won't move on while a reading runs or before the current sentence has a score.
 */
package com.galveren.ienglish.speech.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.flippedjxb.utils.FlippedjxbUtils;
import com.galveren.ienglish.speech.R;
import com.galveren.ienglish.speech.activity.SpeechTestScoreActivity;
import com.galveren.ienglish.speech.config.SpeechConfig;
import com.galveren.ienglish.speech.model.SpeechScore;
import com.galveren.ienglish.speech.model.VoiceEntity;
import com.galveren.ienglish.speech.util.ContentOverlay;

import java.io.File;
import java.util.ArrayList;

/**
 * Speech test (测语音): the part's sentences one after another. Each is read to the scoring
 * service, as often as wanted, and keeps its best reading; after the last one the scores go to
 * SpeechTestScoreActivity.
 */
public class SpeechTestFragment extends SpeechBaseFragment implements View.OnClickListener {

    private TextView progressView;
    private TextView contentView;
    private TextView scoreView;
    private TextView recordView;
    /**
     * One entry per sentence in reading order; an index into it is also the sentence's index.
     */
    private ArrayList<SpeechScore> scores = new ArrayList<SpeechScore>();
    private int current;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ienglish_speech_test, container, false);
        progressView = (TextView) view.findViewById(R.id.speech_test_progress);
        contentView = (TextView) view.findViewById(R.id.speech_test_content);
        scoreView = (TextView) view.findViewById(R.id.speech_test_score);
        recordView = (TextView) view.findViewById(R.id.speech_test_record);
        recordView.setOnClickListener(this);
        view.findViewById(R.id.speech_test_next).setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        startTest();
    }

    private void startTest() {
        // Cleared before loading, so a failed load leaves the list empty and onClick does nothing.
        scores.clear();
        if (!loadPart()) {
            return;
        }
        // Test recordings go under a "test" folder inside the module's folder, apart from the
        // practice recordings.
        speechRecord = new SpeechConfig(userDataDir + SDKClient.getService(FlippedApi.class).encode16(moduleName) + File.separator
                + "test" + File.separator);
        for (VoiceEntity.VoiceItem item : exerciseData.getItems()) {
            SpeechScore score = new SpeechScore();
            score.setContent(item.getText());
            // The same voiceName_id form the practice screen uses, here naming this sentence's
            // recordings in the test folder.
            score.setRecordFile(voiceName + "_" + item.getId());
            scores.add(score);
        }
        show(0);
    }

    private void show(int index) {
        // current is set even on an empty list, where nothing else is drawn.
        current = index;
        if (scores.isEmpty()) {
            return;
        }
        SpeechScore score = scores.get(index);
        progressView.setText((index + 1) + "/" + scores.size());
        // words and points stay null until the sentence has been scored.
        contentView.setText(ContentOverlay.highlight(score.getContent(), new String[]{score.getWords(), score.getPoints()}),
                TextView.BufferType.SPANNABLE);
        // The score line stays empty while the score is still -1, i.e. before the first reading.
        scoreView.setText(score.getScore() < 0 ? "" : getString(R.string.ienglish_speech_score_best, String.valueOf(score.getScore())));
    }

    @Override
    public void onClick(View v) {
        if (scores.isEmpty()) {
            return;
        }
        if (v.getId() == R.id.speech_test_record) {
            // A second tap on the record button ends the recording so it can be scored.
            if (evaluator.isEvaluating()) {
                evaluator.stopEvaluating();
            } else {
                record(current);
            }
        } else if (v.getId() == R.id.speech_test_next) {
            // Moving on during a reading is refused, so its score can't land after the page has
            // changed.
            if (evaluator.isEvaluating()) {
                return;
            }
            // A score still at -1 means this sentence hasn't been read yet; a toast asks for a
            // reading first.
            if (scores.get(current).getScore() < 0) {
                FlippedjxbUtils.showToast(getActivity(), "请先朗读本句", Toast.LENGTH_SHORT);
            } else if (current < scores.size() - 1) {
                show(current + 1);
            } else {
                Intent intent = new Intent(getActivity(), SpeechTestScoreActivity.class);
                // The scores list and speechRecord are both Serializable, so they travel in the
                // intent to the score screen.
                intent.putExtra("speechTestScore", scores);
                intent.putExtra("speechConfig", speechRecord);
                startActivity(intent);
            }
        }
    }

    private void record(final int index) {
        final SpeechScore score = scores.get(index);
        // Each reading writes the sentence's latest-record file; keepBest copies it to best/ only
        // when it wins.
        configureEvaluator(speechRecord.getLatestRecord(score.getRecordFile()));
        evaluator.startEvaluating(score.getContent(), null, new Reading(recordView) {
            @Override
            void onScored(int points, String[] marks) {
                // A reading counts only when it beats the sentence's best in this test.
                if (points > score.getScore()) {
                    score.setScore(points);
                    score.setWords(marks[0]);
                    score.setPoints(marks[1]);
                    speechRecord.keepBest(score.getRecordFile());
                }
                // Redraws the sentence even when the reading didn't beat the best, leaving the
                // shown score as it was.
                show(index);
            }
        });
    }

    @Override
    public void onResultReceived(Object msg) {
        // Only a running reading is cancelled; the label returns to its record text.
        if ("stopActivity".equals(msg) && evaluator != null && evaluator.isEvaluating()) {
            evaluator.cancel();
            recordView.setText(R.string.ienglish_speech_record);
        }
    }

    @Override
    public void onResultsReady(String moduleName, String voiceName) {
        // Cancels a running reading before another part replaces the test.
        onResultReceived("stopActivity");
        this.moduleName = moduleName;
        this.voiceName = voiceName;
        startTest();
    }
}
