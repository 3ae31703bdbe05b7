package com.galveren.ienglish.speech.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.ienglish.speech.R;
import com.galveren.ienglish.speech.model.ModuleItem;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Sticky-header list of module items. Headers group the items by unit name and show a download
 * icon for modules not yet on the device.
 */
public class SpeechContentAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private Context context;
    private String bookId;
    private ArrayList<ModuleItem> items;
    private HeaderClickListener listener;


    public SpeechContentAdapter(Context context, String bookId) {
        this.context = context;
        this.bookId = bookId;
    }

    public void setListener(HeaderClickListener listener) {
        this.listener = listener;
    }

    /**
     * Call setItems before any view is requested, because only getCount handles a null list. This
     * does not refresh the list; the caller must notify.
     */
    public void setItems(ArrayList<ModuleItem> items) {
        this.items = items;
    }

    /**
     * Returns a header view for the specified position and the input View. May return a new View
     * or the reused convertView.
     *
     * @param section     the position of the item
     * @param convertView a header View to recycle or null
     * @param parent      the parent ViewGroup of the header View
     * @return a newly inflated header View if convertView is null otherwise the reused convertView
     */
    @Override
    public View getHeaderView(int section, View convertView, ViewGroup parent) {
        HeaderHolder holder = null;
        if (convertView == null) {
            holder = new HeaderHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_ienglish_speech_content_top, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.adapter_ienglish_speech_content_top_text);
            holder.downloadIcon = (ImageView) convertView.findViewById(R.id.adapter_ienglish_speech_content_top_download);
            convertView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }
        // Download state is queried on every bind, so the icon follows the module's current state
        // each time the header is redrawn.
        boolean isDownload = SDKClient.getService(FlippedApi.class).isModuleDownloaded(context, bookId, items.get(section).getModuleId());
        if(isDownload){
            holder.downloadIcon.setVisibility(View.GONE);
        }else{
            holder.downloadIcon.setVisibility(View.VISIBLE);
            holder.downloadIcon.setImageResource(R.drawable.ienglish_activity_content_btn_download);
        }
        holder.text.setText(items.get(section).getUnitName() + "  " + items.get(section).getUnitTitle());
        // The listener and tag are reset on every bind because header views are recycled across
        // sections.
        holder.downloadIcon.setOnClickListener(holder);
        holder.downloadIcon.setTag(section);

        return convertView;
    }

    /**
     * Returns an unique ID for each header. Subsequent calls for the same header must return the same ID.
     *
     * @param position the position to return the header ID for
     * @return the header ID
     */
    @Override
    public long getHeaderId(int position) {
        // Items with the same unit name share a header. The id is the name's hashCode, so two
        // names with equal hashes share one header, and a null name throws.
        return items.get(position).getUnitName().hashCode();

    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BottomHolder holder = null;
        if (convertView == null) {
            holder = new BottomHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_ienglish_speech_content_bottom, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.adapter_ienglish_speech_content_bottom_text);
            convertView.setTag(holder);
        } else {
            holder = (BottomHolder) convertView.getTag();
        }
        String str = items.get(position).getName();
        // Shows only the text before the first hyphen, so "Part A-1" shows "Part A". With no
        // hyphen, or a hyphen at index 0, the whole name is shown.
        int index = str.indexOf("-");
        if (index > 0) {
            holder.text.setText(str.substring(0, index));
        } else {
            holder.text.setText(str);
        }
        return convertView;
    }

    public interface HeaderClickListener {
        void onHeaderClick(int section);
    }

    class HeaderHolder implements View.OnClickListener {
        TextView text;
        ImageView downloadIcon;

        @Override
        @SensorsDataInstrumented
        public void onClick(View v) {
            // The listener must be set before a download icon is clicked, because it is called
            // without a null check.
            listener.onHeaderClick((int) v.getTag());
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        }
    }

    class BottomHolder {
        TextView text;
    }
}
