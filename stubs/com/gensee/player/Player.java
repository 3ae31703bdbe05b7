/*
 * Stand-in for the live-class SDK's live player (com.gensee.player.Player): joins a room of the
 * stand-in service (Site), sends chat, questions, roll-call and invitation answers there, and
 * passes the room's callbacks on. It plays no media: audio and video switches do nothing.
 */
package com.gensee.player;

import android.content.Context;
import android.text.TextUtils;

import com.gensee.entity.ChatMsg;
import com.gensee.entity.InitParam;
import com.gensee.entity.UserInfo;
import com.gensee.taskret.OnTaskRet;
import com.gensee.view.GSDocViewGx;
import com.gensee.view.GSVideoView;

public class Player {
    /** Join results and errors the stand-in gives: joined, not started, bad parameters. */
    public static final int JOIN_OK = 6;
    public static final int JOIN_NOT_STARTED = 11;
    public static final int ERR_PARAM = -107;

    volatile OnPlayListener playListener;
    volatile OnChatListener chatListener;
    volatile OnQaListener qaListener;
    volatile Site.Room room;
    private UserInfo self;
    private GSDocViewGx docView;

    public void join(Context context, final InitParam param, final OnPlayListener listener) {
        playListener = listener;
        long userId = param.getUserId() != 0 ? param.getUserId() : Site.newUserId();
        self = new UserInfo(userId, param.getNickName(), 1);
        final Site.Room target = Site.room(param.getNumber());
        Site.post(() -> {
            if (playListener != listener) return;
            if (TextUtils.isEmpty(param.getDomain()) || target == null
                    || !TextUtils.equals(target.joinPwd, param.getJoinPwd())) {
                listener.onErr(ERR_PARAM);
                return;
            }
            if (!target.started) {
                listener.onJoin(JOIN_NOT_STARTED);
                return;
            }
            synchronized (target) {
                target.members.add(this);
            }
            room = target;
            listener.onJoin(JOIN_OK);
            listener.onSubject(target.subject);
            for (Player p : target.members()) {
                if (p.playListener == null) continue;
                p.playListener.onUserJoin(self);
                p.playListener.onRosterTotal(target.memberCount());
            }
            showDoc(target, target.docType(), target.docName());
            listener.onVideoBegin();
        });
    }

    /** Leaves the room at the user's wish: no onLeave, which tells of the room's own reasons. */
    public void leave() {
        final Site.Room left = room;
        room = null;
        if (left == null) return;
        synchronized (left) {
            left.members.remove(this);
        }
        final UserInfo me = self;
        for (final Player p : left.members()) {
            Site.post(() -> {
                if (p.playListener != null) {
                    p.playListener.onUserLeave(me);
                    p.playListener.onRosterTotal(left.memberCount());
                }
            });
        }
    }

    public void release(Context context) {
        leave();
        playListener = null;
        chatListener = null;
        qaListener = null;
    }

    public UserInfo getSelfInfo() {
        return self;
    }

    public void setOnChatListener(OnChatListener listener) {
        chatListener = listener;
    }

    public void setOnQaListener(OnQaListener listener) {
        qaListener = listener;
    }

    /**
     * The view is ignored in this stub, unlike the SDK's player, which draws the room's live video
     * into it.
     */
    public void setGSVideoView(GSVideoView view) {
    }

    public void setGSDocViewGx(GSDocViewGx view) {
        docView = view;
    }

    public void chatToPublic(ChatMsg msg, OnTaskRet ret) {
        Site.Room r = room;
        if (r != null) {
            msg.setSender(self);
            r.relay(msg, this);
        }
        answer(ret, r != null);
    }

    public void question(String questionId, String content) {
        Site.Room r = room;
        if (r != null) r.ask(questionId, content, self.getName());
    }

    public void rollCallAck(boolean value, OnTaskRet ret) {
        Site.Room r = room;
        if (r != null) r.rollCallAck(value);
        answer(ret, r != null);
    }

    /** Opening or closing the mic is told back through onMicNotify: 1 opened, 2 closed. */
    public void openMic(Context context, final boolean open, OnTaskRet ret) {
        final OnPlayListener l = playListener;
        if (room != null && l != null) Site.post(() -> l.onMicNotify(open ? 1 : 2));
        answer(ret, room != null);
    }

    public void inviteAck(int type, boolean accept, OnTaskRet ret) {
        Site.Room r = room;
        if (r != null) r.inviteAck(accept);
        answer(ret, r != null);
    }

    /** true switches the stream off (there is no media here). */
    public void audioSet(boolean off) {
    }

    public void videoSet(boolean off) {
    }

    /**
     * The rate is ignored in this stub, which only reports success while joined to a room; the
     * SDK's player switches the quality of the video it receives.
     */
    public void switchRate(VideoRate rate, OnTaskRet ret) {
        answer(ret, room != null);
    }

    void showDoc(Site.Room from, int type, String name) {
        if (room != from) return;
        if (docView != null) docView.setText(type == 0 ? "" : name);
        if (playListener != null) playListener.onDocSwitch(type, name);
    }

    private static void answer(final OnTaskRet ret, final boolean ok) {
        if (ret != null) Site.post(() -> ret.onTaskRet(ok, ok ? 0 : -1, null));
    }
}
