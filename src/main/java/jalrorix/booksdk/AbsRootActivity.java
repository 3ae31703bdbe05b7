/*
 * Sets up what each book screen shares before a subclass runs its own code. onCreate registers
 * payReceiver for ACTION_PAY_SUCCESS, and onDestroy unregisters it and releases the audio player,
 * if one was made. The player is built only when a subclass first calls getExoUtil, so screens
 * without audio never create one. The four player callbacks do nothing here, so a subclass
 * overrides only those it needs.
 */
package jalrorix.booksdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.jalrorix.commonlib.activity.AbsFoundationActivity;

/**
 * Base of the book screens: holds their audio player, receives its callbacks (which the screens
 * override), and hands a purchase broadcast (BookManager.sendPaySuccess) to onPurchased.
 */
public abstract class AbsRootActivity extends AbsFoundationActivity implements ExoUtil.PlayerCallback {
    static final String ACTION_PAY_SUCCESS = "jalrorix.booksdk.action.PAY_SUCCESS";

    private ExoUtil exoUtil;

    private final BroadcastReceiver payReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPurchased(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(ACTION_PAY_SUCCESS);
        if (Build.VERSION.SDK_INT >= 33) {
            // RECEIVER_NOT_EXPORTED exists only from API 33 and limits delivery to broadcasts sent
            // from this app; older versions use the overload without flags.
            registerReceiver(payReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(payReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Registration in onCreate happens on every run, so this unregister has a matching
        // register.
        unregisterReceiver(payReceiver);
        if (exoUtil != null) {
            exoUtil.release();
        }
    }

    protected ExoUtil getExoUtil() {
        // The activity serves as both the context and the callback, so the player's events reach
        // the overridable methods below.
        if (exoUtil == null) {
            exoUtil = new ExoUtil(this, this);
        }
        return exoUtil;
    }

    /**
     * The intent holds the extras "bookid" and "type" of the purchase.
     */
    protected void onPurchased(Intent intent) {
    }

    @Override
    public void playStateChange(boolean playWhenReady, int playbackState) {
    }

    @Override
    public void playUpdate(long position, long bufferedPosition, long duration) {
    }

    @Override
    public void playError(String msg) {
    }

    @Override
    public void focusChange(boolean focused) {
    }
}
