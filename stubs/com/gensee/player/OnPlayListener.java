/*
 * Stand-in for the live-class SDK's room callbacks (com.gensee.player). The stand-in room
 * (Site.Room) calls those the app needs to go on; the others are here because the app's listener
 * implements them.
 */
package com.gensee.player;

import com.gensee.entity.PayInfo;
import com.gensee.entity.PingEntity;
import com.gensee.entity.RewardResult;
import com.gensee.entity.UserInfo;

import java.util.List;

public interface OnPlayListener {
    /** onLeave reasons: removed by the teacher, the class ended. */
    int LEAVE_KICKOUT = 2;
    int LEAVE_CLOSED = 4;

    void onJoin(int result);

    void onUserJoin(UserInfo user);

    void onUserLeave(UserInfo user);

    void onUserUpdate(UserInfo user);

    void onReconnecting();

    void onLeave(int reason);

    void onCaching(boolean caching);

    void onErr(int code);

    void onDocSwitch(int docType, String docName);

    void onVideoBegin();

    void onVideoEnd();

    void onVideoSize(int width, int height, boolean isAs);

    void onAudioLevel(int level);

    void onPublish(boolean publish);

    void onPageSize(int pos, int width, int height);

    void onLottery(int cmd, String info);

    void onPublicMsg(long timeStamp, String content);

    void onLiveText(String sender, String content);

    void onRollcall(int seconds);

    void onFileShare(int cmd, String name, String url);

    void onFileShareDl(int ret, String fileUrl, String fileName);

    void onInvite(int type, boolean invite);

    void onMicNotify(int notify);

    void onCameraNotify(int notify);

    void onScreenStatus(boolean on);

    void onModuleFocus(int focus);

    void onIdcList(List<PingEntity> list);

    void onThirdVote(String url);

    void onRewordEnable(boolean enable, boolean receive);

    void onRedBagTip(RewardResult result);

    void onGotoPay(PayInfo info);

    void onSubject(String subject);

    void onRosterTotal(int total);
}
