/*
 * Shows one word's text and meaning, or its picture, with a colored score badge. newInstance puts
 * the word, book and module into the arguments and also keeps the word in a field; onCreateView
 * reads them back, loads the picture and applies the current mode and score. setShowText and
 * setScore can be called before or after the view exists: they store the state, and showMode and
 * showScore touch views only once onCreateView has found them.
 */
package com.galveren.ienglish.speech.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galveren.flippedjxb.sdk.Help.BitmapHelp;
import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.ienglish.speech.R;
import com.galveren.ienglish.speech.model.ExerciseItem;

import java.io.File;

/**
 * One word's page: the word and its meaning, or in picture mode its picture
 * (data/&lt;unit&gt;/word/picture/&lt;word&gt;.jpg in the unit's files), and its last score.
 */
public class WordFragment extends Fragment {

    private ExerciseItem word;
    private String bookId;
    private String moduleName;
    /**
     * True shows text and meaning; false shows the picture instead.
     */
    private boolean showText = true;
    private TextView textView;
    private TextView meaningView;
    private ImageView pictureView;
    private TextView scoreView;

    public static WordFragment newInstance(ExerciseItem word, String bookId, String moduleName) {
        WordFragment fragment = new WordFragment();
        Bundle args = new Bundle();
        args.putSerializable("word", word);
        args.putString("bookId", bookId);
        args.putString("moduleName", moduleName);
        fragment.setArguments(args);
        // The field saves reading the arguments back in onCreateView; it is set only on this path.
        fragment.word = word;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to the arguments when the field is null, which happens when the fragment is
        // built without newInstance.
        if (word == null) {
            word = (ExerciseItem) getArguments().getSerializable("word");
        }
        bookId = getArguments().getString("bookId");
        moduleName = getArguments().getString("moduleName");
        View view = inflater.inflate(R.layout.fragment_ienglish_word, container, false);
        textView = (TextView) view.findViewById(R.id.word_text);
        meaningView = (TextView) view.findViewById(R.id.word_meaning);
        pictureView = (ImageView) view.findViewById(R.id.word_picture);
        scoreView = (TextView) view.findViewById(R.id.word_score);
        textView.setText(word.getSubtitle());
        meaningView.setText(word.getTextContent());
        FlippedApi api = SDKClient.getService(FlippedApi.class);
        // The picture path is savePath, then the encode32 forms of "bookDown" and of bookId
        // without "_G", then encode16(moduleName), then the encode32 form of
        // data/<module>/word/picture/<word>.jpg.
        BitmapHelp.getBitmapUtils(getActivity()).display(pictureView, api.getSavePath() + api.encode32("bookDown") + File.separator
                + api.encode32(bookId.replace("_G", "")) + File.separator + api.encode16(moduleName) + File.separator
                + api.encode32("data/" + moduleName + "/word/picture/" + word.getSubtitle() + ".jpg"));
        showMode();
        showScore();
        return view;
    }

    public boolean isShowText() {
        return showText;
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
        showMode();
    }

    /** @param score 0-100 */
    public void setScore(int score) {
        // The score is kept as the word's rank, so onCreateView can show it again when the view is
        // rebuilt.
        word.setRank(score);
        showScore();
    }

    private void showMode() {
        // Before onCreateView the views are null; showText is only stored and applied when the
        // view is built.
        if (textView != null) {
            textView.setVisibility(showText ? View.VISIBLE : View.GONE);
            meaningView.setVisibility(showText ? View.VISIBLE : View.GONE);
            pictureView.setVisibility(showText ? View.GONE : View.VISIBLE);
        }
    }

    private void showScore() {
        // A word with no rank keeps the score view as the layout has it.
        if (scoreView == null || word.getRank() == null) {
            return;
        }
        int score = word.getRank();
        scoreView.setVisibility(View.VISIBLE);
        scoreView.setText(score + "分");
        // A score below 60 gets red, 60 to 79 blue, 80 or more green.
        scoreView.setBackgroundResource(score < 60 ? R.drawable.ienglish_fragment_speech_red
                : score >= 80 ? R.drawable.ienglish_fragment_speech_green : R.drawable.ienglish_fragment_speech_blue);
    }
}
