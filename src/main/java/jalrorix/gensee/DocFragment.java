/*
 * Hosts the live session's document view and switches between it and a no-document placeholder.
 * onCreateView takes the Player from the host GenseeLiveActivity and registers the inflated
 * GSDocViewGx with it. showDoc posts its visibility change to the UI thread, so it can be called
 * from other threads, but only after onCreateView has assigned the views.
 */
package jalrorix.gensee;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.gensee.player.Player;
import com.gensee.view.GSDocViewGx;

import jalrorix.gensee.ui.GenseeLiveActivity;

public class DocFragment extends Fragment{
    private GSDocViewGx mGlDocView;
    private FrameLayout flNoDoc;
    private Player mPlayer;

    public static DocFragment newInstance() {
        return new DocFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPlayer = ((GenseeLiveActivity) getContext()).getPlayer();
        View view = inflater.inflate(R.layout.imdoc, null);
        mGlDocView = (GSDocViewGx)view.findViewById(R.id.imGlDocView);
        mGlDocView .setBackgroundColor(getResources().getColor(R.color.vod_chapter_bg));
        // Gives the player the view that it renders document pages into.
        mPlayer.setGSDocViewGx(mGlDocView);
        flNoDoc = (FrameLayout)view.findViewById(R.id.flNoDoc);
        return view;
    }

    public void showDoc(final boolean isShowDoc) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Exactly one of the document view and the placeholder is visible at a time.
                mGlDocView.setVisibility(isShowDoc ? View.VISIBLE : View.GONE);
                flNoDoc.setVisibility(isShowDoc ? View.GONE : View.VISIBLE);
            }
        });
    }
}
