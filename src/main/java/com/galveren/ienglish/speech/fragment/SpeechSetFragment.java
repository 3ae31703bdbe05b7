package com.galveren.ienglish.speech.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.galveren.ienglish.speech.R;

/**
 * The practice settings in the sliding menu: how long a reading may last (speech_timeout) and
 * how long a pause ends it (vad_eos), in ms. Each choice carries its value as its tag; they are
 * kept in the "ise_settings" preferences that SpeechBaseFragment.configureEvaluator hands to the
 * scoring service.
 */
public class SpeechSetFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {

    private SharedPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ienglish_speech_set, container, false);
        preferences = getActivity().getSharedPreferences("ise_settings", Activity.MODE_PRIVATE);
        setUp((RadioGroup) view.findViewById(R.id.speech_set_timeout), "speech_timeout", "16000");
        setUp((RadioGroup) view.findViewById(R.id.speech_set_eos), "vad_eos", "2000");
        return view;
    }

    private void setUp(RadioGroup group, String key, String value) {
        group.setTag(key);
        String current = preferences.getString(key, value);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (current.equals(group.getChildAt(i).getTag())) {
                group.check(group.getChildAt(i).getId());
            }
        }
        group.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        preferences.edit().putString((String) group.getTag(), (String) group.findViewById(checkedId).getTag()).apply();
    }
}
