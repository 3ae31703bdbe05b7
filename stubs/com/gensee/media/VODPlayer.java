/*
 * Stand-in for the live-class SDK's recording player (com.gensee.media.VODPlayer): plays a
 * recording of the stand-in service (com.gensee.player.Site) on a clock, with no media. It reports
 * the position each second, turns the document view to the page whose time has come (onPageSize),
 * seeks, pauses, resumes and stops. Error 1: no such recording.
 */
package com.gensee.media;

import com.gensee.entity.ChatMsg;
import com.gensee.entity.DocInfo;
import com.gensee.entity.PageInfo;
import com.gensee.player.Site;
import com.gensee.view.GSDocViewGx;
import com.gensee.view.GSVideoView;

import java.util.List;

public class VODPlayer {
    private static final int TICK = 1000;
    private volatile OnVodPlayListener listener;
    private Site.Recording rec;
    private int position;
    private boolean running;
    private PageInfo shownPage;
    private GSDocViewGx docView;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            OnVodPlayListener l = listener;
            if (!running || l == null) return;
            int duration = (int) rec.detail.getDuration();
            position = Math.min(position + TICK, duration);
            l.onPosition(position);
            showPageAt(position, false);
            if (position >= duration) {
                running = false;
                l.onPlayStop();
            } else {
                Site.postDelayed(this, TICK);
            }
        }
    };

    /**
     * The view is ignored in this stub, unlike the SDK's player, which draws the recording's video
     * into it.
     */
    public void setGSVideoView(GSVideoView view) {
    }

    public void setGSDocViewGx(GSDocViewGx view) {
        docView = view;
    }

    public void play(final String vodId, final OnVodPlayListener l, String localPath, boolean flag) {
        listener = l;
        Site.cancel(tick);
        running = false;
        Site.post(() -> {
            if (listener != l) return;
            rec = Site.recordingById(vodId);
            if (rec == null) {
                l.onError(1);
                return;
            }
            position = 0;
            shownPage = null;
            running = true;
            l.onInit(0, false, (int) rec.detail.getDuration(), rec.docs);
            l.onVideoStart();
            showPageAt(0, false);
            Site.postDelayed(tick, TICK);
        });
    }

    public void pause() {
        if (!running) return;
        running = false;
        Site.cancel(tick);
        deliver(OnVodPlayListener::onPlayPause);
    }

    public void resume() {
        if (rec == null || running) return;
        running = true;
        deliver(OnVodPlayListener::onPlayResume);
        Site.postDelayed(tick, TICK);
    }

    public void seekTo(final int pos) {
        if (rec == null) return;
        position = Math.max(0, Math.min(pos, (int) rec.detail.getDuration()));
        deliver(l -> {
            l.onSeek(position);
            showPageAt(position, true);
        });
    }

    public void stop() {
        Site.cancel(tick);
        boolean wasPlaying = rec != null;
        running = false;
        if (wasPlaying) deliver(OnVodPlayListener::onPlayStop);
    }

    public void release() {
        Site.cancel(tick);
        running = false;
        listener = null;
        rec = null;
    }

    /** Tells the listener of now, unless it has changed or gone by then. */
    private void deliver(final Callback call) {
        final OnVodPlayListener l = listener;
        if (l != null) Site.post(() -> {
            if (listener == l) call.on(l);
        });
    }

    private interface Callback {
        void on(OnVodPlayListener l);
    }

    /** Shows the last page whose time is at or before pos; tells of it when it changes. */
    private void showPageAt(int pos, boolean always) {
        OnVodPlayListener l = listener;
        if (rec.docs == null || l == null) return;
        PageInfo page = null;
        String docName = null;
        for (DocInfo doc : rec.docs) {
            if (doc.getPages() == null) continue;
            for (PageInfo p : doc.getPages()) {
                if (p.getTimeStamp() <= pos && (page == null || p.getTimeStamp() >= page.getTimeStamp())) {
                    page = p;
                    docName = doc.getDocName();
                }
            }
        }
        if (page == null || (page == shownPage && !always)) return;
        shownPage = page;
        if (docView != null) docView.setText(docName + " " + page.getTitle());
        l.onPageSize(page.getTimeStamp(), 0, 0);
    }

    public interface OnVodPlayListener {
        void onInit(int pageWidth, boolean isLand, int duration, List<DocInfo> docInfos);

        void onPlayStop();

        void onPlayPause();

        void onPlayResume();

        void onPosition(int position);

        void onVideoSize(int width, int height, int dataSize);

        void onPageSize(int pageTimeStamp, int width, int height);

        void onSeek(int position);

        void onAudioLevel(int level);

        void onCaching(boolean isCaching);

        void onVideoStart();

        void onChat(List<ChatMsg> chatMsgs);

        void onDocInfo(List<DocInfo> docInfos);

        void onChatCensor(String id, String msgId);

        void onError(int errCode);
    }
}
