/*
 * A NiceDialog that is retained across configuration changes and dismisses itself when recreated
 * from saved state; init() is the factory that callers chain setters on.
 */
package com.jalrorix.commonlib.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.othershe.nicedialog.NiceDialog;

public class JalrorixNiceDialog extends NiceDialog {
    private static final String TAG = "MyNiceDialog";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // A non-null bundle means the fragment is being restored, so the restored dialog closes
        // itself instead of staying on screen.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
    }

    public static JalrorixNiceDialog init() {
        return new JalrorixNiceDialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
