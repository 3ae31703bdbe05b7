/*
 * When run, re-logs in with the stored user's token if a third ID is present, and forwards the
 * result codes other than 8002 to a SystemMessageListener.
 */
package com.galveren.flippedjxb.sdk.task;

import android.content.Context;
import android.text.TextUtils;

import com.galveren.flippedjxb.callback.SystemMessageListener;
import com.galveren.flippedjxb.sdk.Listener.UserListener;
import com.galveren.flippedjxb.sdk.delete.UserManager;
import com.galveren.flippedjxb.sdk.service.SystemService;

import java.util.TimerTask;

public class UserCheckTimerTask extends TimerTask {

    private SystemMessageListener callback;
    private Context context;

    /**
     * Leaves context and callback unset; only the two-argument constructor gives run what it uses.
     */
    public UserCheckTimerTask() {
        super();
    }

    public UserCheckTimerTask(Context context, SystemMessageListener listesner) {
        this.callback = listesner;
        this.context = context;
    }

    @Override
    public void run() {
        // Users without a third ID are skipped, so nothing is sent to the callback.
        if (!TextUtils.isEmpty(UserManager.getUser().getThirdID())) {
            SystemService.getSystemManager(context).login(UserManager.getUser().getToken(), new UserListener() {
                @Override
                public void onMessage(int code, String message) {
                    // Code 8002 results are dropped; every other code is passed on without its
                    // message.
                    if (code != 8002) {
                        callback.sendSystemMessage(code);
                    }
                }
            });
        }

    }
}
