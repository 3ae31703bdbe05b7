/*
 * Stand-in for the live-class SDK's recording lookup (com.gensee.vod.VodSite): finds a recording
 * of the stand-in service (com.gensee.player.Site) by number and password, and its details by id.
 * Errors: -107 missing domain or number, 15 no such recording, 16 wrong password, 14 unknown id.
 */
package com.gensee.vod;

import android.content.Context;
import android.text.TextUtils;

import com.gensee.entity.ChatMsg;
import com.gensee.entity.InitParam;
import com.gensee.entity.QAMsg;
import com.gensee.entity.VodObject;
import com.gensee.player.Site;

import java.util.List;

public class VodSite {
    private volatile OnVodListener listener;

    public VodSite(Context context) {
    }

    public void setVodListener(OnVodListener listener) {
        this.listener = listener;
    }

    public void getVodObject(final InitParam param) {
        Site.post(() -> {
            OnVodListener l = listener;
            if (l == null) return;
            if (TextUtils.isEmpty(param.getDomain()) || TextUtils.isEmpty(param.getNumber())) {
                l.onVodErr(-107);
                return;
            }
            Site.Recording rec = Site.recording(param.getNumber());
            if (rec == null) {
                l.onVodErr(15);
            } else if (!TextUtils.equals(rec.vodPwd, param.getVodPwd())) {
                l.onVodErr(16);
            } else {
                l.onVodObject(rec.vodId);
            }
        });
    }

    public void getVodDetail(final String vodId) {
        Site.post(() -> {
            OnVodListener l = listener;
            if (l == null) return;
            Site.Recording rec = Site.recordingById(vodId);
            if (rec == null) {
                l.onVodErr(14);
            } else {
                l.onVodDetail(rec.detail);
            }
        });
    }

    public interface OnVodListener {
        void onChatHistory(String vodId, List<ChatMsg> chatMsgs, int pageIndex, boolean more);

        void onQaHistory(String vodId, List<QAMsg> qaMsgs, int pageIndex, boolean more);

        void onVodDetail(VodObject vodObject);

        void onVodErr(int errCode);

        void onVodObject(String vodId);
    }
}
