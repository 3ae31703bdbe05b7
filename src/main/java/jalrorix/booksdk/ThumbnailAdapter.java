/*
 * Binds each page of a book to a thumbnail cell for ClickReadActivity and lets a tap jump to that
 * page. onBindViewHolder picks the first existing image among the page's display file, the cached
 * download of its page URL and the unpacked thumbnail, and Glide shows a default image if none
 * loads. The activity supplies the book id, the current page index that marks the selected cell,
 * and gotoPage for taps.
 */
package jalrorix.booksdk;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.util.List;

import jalrorix.booksdk.bean.Book;

public class ThumbnailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ClickReadActivity activity;
    List<Book.BookPage> pages;

    ThumbnailAdapter(ClickReadActivity activity, List<Book.BookPage> pages) {
        this.activity = activity;
        this.pages = pages;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(activity).inflate(R.layout.layout_thumbnail_item, parent, false);
        RecyclerView.ViewHolder viewHolder = new ThumbnailViewHolder(root, activity);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ThumbnailViewHolder viewHolder = (ThumbnailViewHolder) holder;
        Book.BookPage page = pages.get(position);
        // The fallback order matters: the display image is preferred, then the cached page
        // download, and the thumbnail file is used last even when it does not exist.
        File image = BookManager.getInstance().getBookShowFile(activity.bookId, page.page_name);
        if (!image.exists()) {
            image = BookManager.getInstance().getCacheFile(page.page_url);
        }
        if (!image.exists()) {
            image = BookManager.getInstance().getThumbFile(activity.bookId, page.page_name);
        }
        Glide.with(activity)
                .load(image)
                .placeholder(R.drawable.default_thumbnail)
                .error(R.drawable.default_thumbnail).into(viewHolder.thumbnail);
        // Only the cell for the activity's current page shows the selector, so cells must be
        // rebound after a page change for the mark to move.
        viewHolder.selector.setVisibility(activity.getCurrentPageIndex() == position ? View.VISIBLE : View.GONE);
        // Page numbers are 1-based, so position 0 shows 1.
        viewHolder.pageNumber.setText(String.valueOf(position + 1));
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    private static class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        ClickReadActivity activity;
        ImageView thumbnail;
        TextView pageNumber;
        View selector;

        ThumbnailViewHolder(View itemView, ClickReadActivity activity) {
            super(itemView);
            this.activity = activity;
            thumbnail = (ImageView) itemView.findViewById(R.id.image);
            pageNumber = (TextView) itemView.findViewById(R.id.text);
            selector = itemView.findViewById(R.id.selector);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    // getAdapterPosition is read at tap time, so the jump uses the holder's
                    // current position rather than the one it was bound at.
                    ThumbnailViewHolder.this.activity.gotoPage(getAdapterPosition());
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }
    }
}
