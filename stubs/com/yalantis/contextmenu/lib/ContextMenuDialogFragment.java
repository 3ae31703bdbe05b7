/*
 * Replacement for the context menu library (com.yalantis.contextmenu, not served): a dialog
 * listing the menu rows, each an icon on its background colour and its title; a tap on a row
 * tells the listener its position and closes the menu.
 */
package com.yalantis.contextmenu.lib;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yalantis.contextmenu.lib.interfaces.OnMenuItemClickListener;

public class ContextMenuDialogFragment extends DialogFragment {

    public static final String TAG = ContextMenuDialogFragment.class.getSimpleName();

    private MenuParams menuParams;
    private OnMenuItemClickListener itemClickListener;

    public static ContextMenuDialogFragment newInstance(MenuParams menuParams) {
        ContextMenuDialogFragment fragment = new ContextMenuDialogFragment();
        // menuParams lives only in this field, not in the fragment's arguments as in the library,
        // so a recreated fragment has none.
        fragment.menuParams = menuParams;
        return fragment;
    }

    public void setItemClickListener(OnMenuItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setCancelable(menuParams.isClosableOutside());
        LinearLayout list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        // Rows are built plainly and appear at once; the library's menu animates its rows in and
        // out.
        for (int i = 0; i < menuParams.getMenuObjects().size(); i++) {
            MenuObject item = menuParams.getMenuObjects().get(i);
            LinearLayout row = new LinearLayout(getActivity());
            ImageView icon = new ImageView(getActivity());
            icon.setBackgroundColor(item.getBgColor());
            icon.setImageResource(item.getResource());
            row.addView(icon, new LinearLayout.LayoutParams(menuParams.getActionBarSize(), menuParams.getActionBarSize()));
            TextView title = new TextView(getActivity());
            title.setText(item.getTitle());
            title.setGravity(android.view.Gravity.CENTER_VERTICAL);
            if (item.getTextColor() != 0) {
                title.setTextColor(getResources().getColor(item.getTextColor()));
            }
            row.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, menuParams.getActionBarSize()));
            final int position = i;
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onMenuItemClick(v, position);
                    }
                    dismiss();
                }
            });
            list.addView(row);
        }
        return list;
    }
}
