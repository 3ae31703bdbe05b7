/*
 * Stand-in for the live-class service behind the SDK (com.gensee.*): it keeps the live rooms and
 * the recordings it is given (by a test or a try-out) and delivers the SDK's callbacks on the main
 * thread a moment (LATENCY) after the request, as over a network. No network, no media.
 */
package com.gensee.player;

import android.os.Handler;
import android.os.Looper;

import com.gensee.entity.ChatMsg;
import com.gensee.entity.DocInfo;
import com.gensee.entity.UserInfo;
import com.gensee.entity.VodObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Site {
    /** What the service's answers take to arrive, as over a network, in milliseconds. */
    public static final long LATENCY = 100;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Map<String, Room> ROOMS = new HashMap<>();
    private static final Map<String, Recording> RECORDINGS = new HashMap<>();
    private static long nextUserId = 1000;

    private Site() {
    }

    public static void post(Runnable r) {
        MAIN.postDelayed(r, LATENCY);
    }

    public static void postDelayed(Runnable r, long delayMillis) {
        MAIN.postDelayed(r, delayMillis);
    }

    public static void cancel(Runnable r) {
        MAIN.removeCallbacks(r);
    }

    static synchronized long newUserId() {
        return nextUserId++;
    }

    /** Opens a live room that is already broadcasting. */
    public static synchronized Room openRoom(String number, String joinPwd, String subject) {
        Room room = new Room(number, joinPwd, subject);
        ROOMS.put(number, room);
        return room;
    }

    public static synchronized Room room(String number) {
        return number == null ? null : ROOMS.get(number);
    }

    /** Publishes a recording under a number; returns its id. */
    public static synchronized String addRecording(String number, String vodPwd, VodObject detail, List<DocInfo> docs) {
        Recording rec = new Recording("vod-" + number, vodPwd, detail, docs);
        RECORDINGS.put(number, rec);
        return rec.vodId;
    }

    public static synchronized Recording recording(String number) {
        return number == null ? null : RECORDINGS.get(number);
    }

    public static synchronized Recording recordingById(String vodId) {
        for (Recording rec : RECORDINGS.values()) {
            if (rec.vodId.equals(vodId)) return rec;
        }
        return null;
    }

    public static synchronized void reset() {
        ROOMS.clear();
        RECORDINGS.clear();
    }

    /** What a room hands one of its members. */
    interface Event {
        void to(Player p);
    }

    public static final class Recording {
        public final String vodId;
        public final String vodPwd;
        public final VodObject detail;
        public final List<DocInfo> docs;

        Recording(String vodId, String vodPwd, VodObject detail, List<DocInfo> docs) {
            this.vodId = vodId;
            this.vodPwd = vodPwd;
            this.detail = detail;
            this.docs = docs;
        }
    }

    /**
     * A live room. Its members are the joined players; what they send is kept here, and what the
     * teacher's side sends (chat, answers, document switches, roll calls, broadcasts, live text,
     * the Q&A mute, the video's end, the class's end) goes to every member, and a microphone
     * invitation, a chat mute or a removal to the member with the user id given.
     */
    public static final class Room {
        final String number;
        final String joinPwd;
        final String subject;
        public boolean started = true;
        final List<Player> members = new ArrayList<>();
        private final List<ChatMsg> chats = new ArrayList<>();
        private final Map<String, String> questions = new LinkedHashMap<>();
        private final Map<String, String> askers = new HashMap<>();
        private final List<Boolean> rollCallAcks = new ArrayList<>();
        private final List<Boolean> inviteAcks = new ArrayList<>();
        private int docType;
        private String docName;

        Room(String number, String joinPwd, String subject) {
            this.number = number;
            this.joinPwd = joinPwd;
            this.subject = subject;
        }

        public synchronized int memberCount() {
            return members.size();
        }

        public synchronized List<ChatMsg> chats() {
            return new ArrayList<>(chats);
        }

        /** Questions asked in the room, by id. */
        public synchronized Map<String, String> questions() {
            return new LinkedHashMap<>(questions);
        }

        public synchronized List<Boolean> rollCallAcks() {
            return new ArrayList<>(rollCallAcks);
        }

        /** The members' answers to microphone invitations: true accepted. */
        public synchronized List<Boolean> inviteAcks() {
            return new ArrayList<>(inviteAcks);
        }

        /** Someone outside the app's own user says something in public chat. */
        public void chat(UserInfo sender, String richText) {
            ChatMsg msg = new ChatMsg(richText, richText, 0, UUID.randomUUID().toString());
            msg.setSender(sender);
            relay(msg, null);
        }

        /** The teacher answers a question asked in the room. */
        public void answer(final String questionId, final String answer) {
            final String content, asker;
            synchronized (this) {
                content = questions.get(questionId);
                asker = askers.get(questionId);
            }
            if (content == null) return;
            for (final Player p : members()) {
                post(() -> {
                    if (p.room == this && p.qaListener != null) {
                        p.qaListener.onQa(questionId, content, asker, "", answer, subject, 0,
                                (int) (System.currentTimeMillis() / 1000), System.currentTimeMillis(), false);
                    }
                });
            }
        }

        /** The teacher shows a document (type 0: none). */
        public void switchDoc(final int type, final String name) {
            synchronized (this) {
                docType = type;
                docName = name;
            }
            for (final Player p : members()) {
                post(() -> p.showDoc(this, type, name));
            }
        }

        public void rollCall(final int seconds) {
            for (final Player p : members()) {
                post(() -> {
                    if (p.room == this && p.playListener != null) p.playListener.onRollcall(seconds);
                });
            }
        }

        /** The teacher invites a member to open audio (type 1), video (2) or both, or withdraws it. */
        public void invite(long userId, final int type, final boolean invite) {
            deliver(userId, p -> p.playListener.onInvite(type, invite));
        }

        /** The service puts a member out (userId 0: every member) for a reason of OnPlayListener. */
        public void remove(long userId, final int reason) {
            deliver(userId, p -> {
                OnPlayListener l = p.playListener;
                p.leave();
                l.onLeave(reason);
            });
        }

        /** The class ends: no one can join, and every member is put out. */
        public void end() {
            started = false;
            remove(0, OnPlayListener.LEAVE_CLOSED);
        }

        public void broadcast(final String content) {
            final long time = System.currentTimeMillis();
            deliver(0, p -> p.playListener.onPublicMsg(time, content));
        }

        public void liveText(final String sender, final String content) {
            deliver(0, p -> p.playListener.onLiveText(sender, content));
        }

        /** The teacher mutes or unmutes a member's chat. */
        public void muteChat(long userId, final boolean mute) {
            deliver(userId, p -> {
                if (p.chatListener != null) p.chatListener.onMute(mute);
            });
        }

        /** The teacher closes or opens questions for everyone. */
        public void muteQa(final boolean mute) {
            deliver(0, p -> {
                if (p.qaListener != null) p.qaListener.onQaMute(mute);
            });
        }

        public void endVideo() {
            deliver(0, p -> p.playListener.onVideoEnd());
        }

        /** Hands each member (userId 0) or the one with that user id to the event, on the main thread. */
        private void deliver(long userId, final Event event) {
            for (final Player p : members()) {
                if (userId != 0 && p.getSelfInfo().getUserId() != userId) continue;
                post(() -> {
                    if (p.room == this && p.playListener != null) event.to(p);
                });
            }
        }

        synchronized List<Player> members() {
            return new ArrayList<>(members);
        }

        void relay(final ChatMsg msg, Player from) {
            synchronized (this) {
                chats.add(msg);
            }
            for (final Player p : members()) {
                if (p == from) continue;
                post(() -> {
                    if (p.room == this && p.chatListener != null) p.chatListener.onChatWithPublic(msg);
                });
            }
        }

        synchronized void ask(String questionId, String content, String asker) {
            questions.put(questionId, content);
            askers.put(questionId, asker);
        }

        synchronized void rollCallAck(boolean value) {
            rollCallAcks.add(value);
        }

        synchronized void inviteAck(boolean accept) {
            inviteAcks.add(accept);
        }

        synchronized int docType() {
            return docType;
        }

        synchronized String docName() {
            return docName;
        }
    }
}
