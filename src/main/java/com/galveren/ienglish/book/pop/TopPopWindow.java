/*
 * A dropdown catalogue. The constructor inflates the given layout into a full-width popup and
 * fills in its title and list. The adapter colours each row from the selected index and the
 * per-row downloaded flags. showTop then places the popup at the top of the activity's window, and
 * callers use the getters to react to taps and move the highlight.
 */
package com.galveren.ienglish.book.pop;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galveren.ienglish.book.R;

import java.util.ArrayList;

/**
 * The catalogue laid over the top of the page area: a title and one row per unit, the chosen
 * row highlighted and the units not downloaded greyed.
 */
public class TopPopWindow extends PopupWindow {

    private Context context;
    private View anchor;
    private ListView listView;
    private MyListAdapter adapter;

    /**
     * @param downloaded one "true" or "false" per row
     */
    public TopPopWindow(Context context, int layoutId, int anchorId, ArrayList<String> rows, int selectedPosition,
                        String title, ArrayList<String> downloaded) {
        // Focusable is true, so the popup takes focus and back or outside taps can close it. The
        // layout is inflated with no parent, so its root's own layout params are dropped in favour
        // of the full-width, wrap-height size given here.
        super(LayoutInflater.from(context).inflate(layoutId, null), ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.context = context;
        // The cast requires an Activity context, and anchorId must name a view in that activity's
        // layout; showAtLocation uses the view only to reach its window.
        this.anchor = ((Activity) context).findViewById(anchorId);
        ((TextView) getContentView().findViewById(R.id.ienglish_catalog_title)).setText(title);
        listView = (ListView) getContentView().findViewById(R.id.ienglish_catalog_list);
        adapter = new MyListAdapter(rows, downloaded);
        adapter.setSelectedPosition(selectedPosition);
        listView.setAdapter(adapter);
        // With outside touches enabled, a background must be set for a tap outside the popup to
        // dismiss it.
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setOutsideTouchable(true);
    }

    public void showTop() {
        showAtLocation(anchor, Gravity.TOP, 0, 0);
    }

    public MyListAdapter getAdapter() {
        return adapter;
    }

    public ListView getListView() {
        return listView;
    }

    public class MyListAdapter extends BaseAdapter {

        private ArrayList<String> rows;
        private ArrayList<String> downloaded;
        private int selectedPosition;

        MyListAdapter(ArrayList<String> rows, ArrayList<String> downloaded) {
            this.rows = rows;
            this.downloaded = downloaded;
        }

        /**
         * Only stores the index; the list repaints with the new highlight after
         * notifyDataSetChanged, and an index outside the rows, such as -1, highlights nothing.
         */
        public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = convertView == null
                    ? (TextView) LayoutInflater.from(context).inflate(R.layout.ienglish_catalog_item, parent, false)
                    : (TextView) convertView;
            row.setText(rows.get(position));
            // A row past the end of downloaded counts as not downloaded, and only a
            // case-insensitive "true" counts as downloaded. Example: five rows, downloaded [true,
            // false], selected 3 gives row 0 dark, rows 1, 2 and 4 grey, and row 3 highlighted,
            // because the selection colour wins over the downloaded state.
            boolean isDownloaded = position < downloaded.size() && Boolean.parseBoolean(downloaded.get(position));
            row.setTextColor(position == selectedPosition ? Color.parseColor("#037BFF")
                    : isDownloaded ? Color.parseColor("#333333") : Color.parseColor("#9E9E9E"));
            return row;
        }
    }
}
