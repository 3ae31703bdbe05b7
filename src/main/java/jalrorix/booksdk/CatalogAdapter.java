/*
 * Feeds a RecyclerView catalog with one fixed close-header row at position 0, followed by one row
 * per book item. Each item becomes either a section title row or a clickable audio row, chosen by
 * its isHeader flag, so the list index is always the adapter position minus one. Clicks are passed
 * back to the ClickReadActivity given at construction, through hideCatalog and onCatalogItemClick.
 */
package jalrorix.booksdk;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.List;

public class CatalogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Activity that receives catalog callbacks. Each holder gets it in its constructor and checks
     * it for null before calling it on a click.
     */
    protected ClickReadActivity activity;
    /**
     * Book entries shown after the header row. The list may be null, in which case only the header
     * row exists.
     */
    private List<jalrorix.booksdk.bean.Book.BookItem> items;

    protected CatalogAdapter(ClickReadActivity activity, List<jalrorix.booksdk.bean.Book.BookItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // Adds one row for the fixed header, and a null list still yields that row. For example, 5
        // items give 6 rows: the header at 0 and the items at 1 to 5.
        return items != null ? items.size() + 1 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 is the header, 1 a section title and 2 an audio entry. onCreateViewHolder
        // switches on the same codes.
        if (position == 0) {
            return 0;
        }
        // Shifts by one to skip the header, so position 3 reads items.get(2).
        return items.get(position - 1).isHeader ? 1 : 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_catalog_header, parent, false);
            holder = new HeaderViewHolder(view, activity);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_click_read_catalog_header, parent, false);
            holder = new SectionViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_click_read_catalog_item, parent, false);
            holder = new AudioViewHolder(view, activity);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header holder needs no data, so it matches neither branch and is left as inflated.
        if (holder instanceof SectionViewHolder) {
            SectionViewHolder sectionViewHolder = (SectionViewHolder) holder;
            jalrorix.booksdk.bean.Book.BookItem bookItem = items.get(position - 1);
            sectionViewHolder.nameView.setText(bookItem.unit);
        } else if (holder instanceof AudioViewHolder) {
            AudioViewHolder audioViewHolder = (AudioViewHolder) holder;
            jalrorix.booksdk.bean.Book.BookItem item = items.get(position - 1);
            audioViewHolder.nameView.setText(item.title);
            audioViewHolder.pageView.setText("第" + item.page + "页");
            // Stored so the holder's click handler knows which item to report. A recycled holder
            // is given its new item on every bind.
            audioViewHolder.item = item;
        }
    }

    /**
     * Holder for the row at position 0, whose close button hides the catalog.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView closeButton;
        public ClickReadActivity activity;

        public HeaderViewHolder(View itemView, ClickReadActivity activity) {
            super(itemView);
            closeButton = (ImageView) itemView.findViewById(R.id.btn_close);
            closeButton.setOnClickListener(this);
            this.activity = activity;
        }

        @Override
        @SensorsDataInstrumented
        public void onClick(View v) {
            if (activity != null) {
                activity.hideCatalog();
            }
            // Analytics click tracking runs after the callback, even when activity is null.
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        }
    }


    public static class SectionViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;

        public SectionViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.section_name);
        }
    }

    /**
     * Row for a non-header item. The whole row is clickable, not only the text.
     */
    public static class AudioViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView nameView;
        public TextView pageView;
        public jalrorix.booksdk.bean.Book.BookItem item;
        ClickReadActivity activity;

        public AudioViewHolder(View itemView, ClickReadActivity activity) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.audio_name);
            pageView = (TextView) itemView.findViewById(R.id.audio_page);
            itemView.setOnClickListener(this);
            this.activity = activity;
        }

        @Override
        @SensorsDataInstrumented
        public void onClick(View v) {
            if (activity != null) {
                // item is the one set by the last onBindViewHolder, so a click reports the entry
                // currently shown in this row.
                activity.onCatalogItemClick(item);
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        }
    }
}
