/*
 * Shows the document view during playback. onCreateView takes the VODPlayer from a host that is
 * either a GenseeVodActivity or an AudioLiveActivity, inflates the document layout, hides its
 * no-document placeholder and binds the document view to that player. The other overrides only
 * call the base method and report to the analytics helper.
 */
package jalrorix.gensee;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.gensee.media.VODPlayer;
import com.gensee.view.GSDocViewGx;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import jalrorix.gensee.ui.AudioLiveActivity;
import jalrorix.gensee.ui.GenseeVodActivity;

public class VodDocFragment extends Fragment {

    public static VodDocFragment newInstance() {
        return new VodDocFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Only the two host types checked here provide a player. With any other host, onCreateView
        // returns null and the fragment has no view.
        FragmentActivity activity = getActivity();
        VODPlayer vodPlayer;
        if (activity instanceof GenseeVodActivity) {
            GenseeVodActivity vodActivity = (GenseeVodActivity) activity;
            vodPlayer = vodActivity.getVodPlayer();
        } else if (activity instanceof AudioLiveActivity) {
            AudioLiveActivity vodActivity = (AudioLiveActivity) activity;
            vodPlayer = vodActivity.getVodPlayer();
        } else {
            return null;
        }
        // Inflated only after a player is found, so a null return never leaves an unbound document
        // view behind.
        View v = inflater.inflate(R.layout.imdoc, container, false);
        GSDocViewGx mDocView = (GSDocViewGx) v.findViewById(R.id.imGlDocView);
        mDocView.setBackgroundColor(getResources().getColor(R.color.vod_chapter_bg));
        FrameLayout flNoDoc = (FrameLayout) v.findViewById(R.id.flNoDoc);
        // The placeholder is always hidden here, whether or not the session has documents.
        flNoDoc.setVisibility(View.GONE);

        // Binding happens after the background is set, so the player draws into a view that is
        // already styled.
        vodPlayer.setGSDocViewGx(mDocView);

        return v;
    }

    @Override
    @SensorsDataInstrumented
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        SensorsDataAutoTrackHelper.trackOnHiddenChanged(this, hidden);
    }

    @Override
    @SensorsDataInstrumented
    public void onResume() {
        super.onResume();
        SensorsDataAutoTrackHelper.trackFragmentResume(this);
    }

    @Override
    @SensorsDataInstrumented
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SensorsDataAutoTrackHelper.onFragmentViewCreated(this, view, savedInstanceState);
    }

    @Override
    @SensorsDataInstrumented
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        SensorsDataAutoTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser);
    }
}
