/*
 * One row that inflates permission_tip_item into itself and shows the tip text PermissionUtils
 * returns for the given permission key. The key is fixed at construction, and there is no XML
 * constructor.
 */
package com.jalrorix.commonlib.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrorix.commonlib.R;
import com.jalrorix.tools.PermissionUtils;

public class PermissionItemView extends LinearLayout {

    private String permissionKey;

    public PermissionItemView(Context context, String permissionKey) {
        super(context);
        this.permissionKey = permissionKey;
        populate(context);

    }

    private void populate(Context context) {
        String permissionStr = PermissionUtils.getPermissionTip(permissionKey);
        // Inflating with this as root attaches the layout as a child and returns this view, so the
        // lookup searches inside the row.
        View v = LayoutInflater.from(context).inflate(R.layout.permission_tip_item, this);
        TextView permission = (TextView) v.findViewById(R.id.permissionTip);
        permission.setText(permissionStr);
    }
}
