/*
 * Fills a sticky-header list with the tape's tracks. Each row shows one track's title, length and
 * A/B mark, and each header shows the module its rows belong to. Rows come from the units list and
 * two state lists indexed by the same position, so all three must stay the same length. The
 * setters swap in new state lists, and the caller must redraw the list for them to show. Rows that
 * share a group id share one header, whose download button passes the module to the running tape
 * screen.
 */
package com.galveren.ienglish.recorde;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.flippedjxb.utils.TimeUtils;
import com.galveren.ienglish.recorde.bean.UnitItem;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * The tracks of the tape under one header per module. A header shows a download button while its
 * module is not downloaded; a row shows its A or B mark and is drawn in blue while it plays.
 */
public class UnitListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private Context context;
    private ArrayList<UnitItem> units;
    private List<Boolean> selectedStates;
    private List<Boolean> playingStates;
    private String bookId;
    private LayoutInflater inflater;

    /**
     * The three lists are stored as given, so changes the caller later makes to them show on the
     * next redraw.
     */
    public UnitListAdapter(Context context, ArrayList<UnitItem> units, List<Boolean> selectedStates,
                           List<Boolean> playingStates, String bookId) {
        this.context = context;
        this.units = units;
        this.selectedStates = selectedStates;
        this.playingStates = playingStates;
        this.bookId = bookId;
        this.inflater = LayoutInflater.from(context);
    }

    /** One entry per track: null unmarked, true point A, false point B. */
    public void setSelectedStates(List<Boolean> selectedStates) {
        this.selectedStates = selectedStates;
    }

    /**
     * Holds one entry per track, true while that track plays. getView unboxes the entry at each
     * position, so no entry may be null.
     */
    public void setPlayingStates(List<Boolean> playingStates) {
        this.playingStates = playingStates;
    }

    @Override
    public int getCount() {
        return units.size();
    }

    @Override
    public Object getItem(int position) {
        return units.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id no longer names the same track once units
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old views, and every field is set again below so nothing of the
        // previous track shows.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ienglish_lv_tape, parent, false);
        }
        UnitItem unit = units.get(position);
        TextView title = (TextView) convertView.findViewById(R.id.tv_danyuan2);
        title.setText(unit.getTitle());
        title.setTextColor(Color.parseColor(playingStates.get(position) ? "#037BFF" : "#333333"));
        ((TextView) convertView.findViewById(R.id.tvTime)).setText(TimeUtils.toTime(unit.getDuration()));
        Boolean mark = selectedStates.get(position);
        ((TextView) convertView.findViewById(R.id.tvMark)).setText(mark == null ? "" : mark ? "A" : "B");
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ienglish_layout_header, parent, false);
        }
        final String module = units.get(position).getModuleName();
        ((TextView) convertView.findViewById(R.id.tvTypeName)).setText(module + " " + units.get(position).getModuleTitle());
        ImageView download = (ImageView) convertView.findViewById(R.id.ivDownload);
        // The SDK is asked each time a header is bound, so after the module downloads and the list
        // redraws, the button hides.
        download.setVisibility(SDKClient.getService(FlippedApi.class).isModuleDownloaded(context, bookId, module)
                ? View.GONE : View.VISIBLE);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click reaches the tape screen through its static instance, with the module
                // name captured when the header was bound.
                ListenTapeActivity.instance.downloadModule(module);
            }
        });
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // StickyListHeaders starts a new header wherever this id changes between neighbouring
        // rows, so the tracks of one module must be adjacent.
        return units.get(position).getGroupId();
    }
}
