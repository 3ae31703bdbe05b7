/*
 * Shows the chapter list of a recorded session and seeks the player when a chapter is tapped.
 * onCreateView takes the VODPlayer from the host, which must be a GenseeVodActivity because of the
 * cast. It then inflates the layout and attaches a ChapterListAdapter. The adapter holds the
 * chapter items and the highlighted row, and it switches between the list and the empty-state
 * text. Its methods use the fragment's views, so setChapters and setSelectedPosition need
 * onCreateView to have run.
 */
package jalrorix.gensee;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gensee.media.VODPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jalrorix.gensee.bean.ChapterInfo;
import jalrorix.gensee.ui.GenseeVodActivity;

public class ChapterFragment extends Fragment{
    private ListView lvChapterList;
    private LinearLayout llChapterIndex;
    private TextView tvChapterHide;
    private VODPlayer mVodPlayer;
    private ChapterListAdapter chapterListAdapter;

    private static final int TOP_TITLE = 0;
    private static final int CHAPTER_ITEM = 1;

    public static ChapterFragment newInstance() {
        return new ChapterFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mVodPlayer = ((GenseeVodActivity) getContext()).getVodPlayer();
        View view = inflater.inflate(R.layout.chapter_layout, container, false);
        lvChapterList = (ListView)view.findViewById(R.id.chapter_list);
        llChapterIndex = (LinearLayout)view.findViewById(R.id.ll_chapter_index);
        tvChapterHide = (TextView)view.findViewById(R.id.tv_chapter_hide);
        chapterListAdapter = new ChapterListAdapter();
        lvChapterList.setAdapter(chapterListAdapter);
        lvChapterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions equal indexes into items, since the list has no header rows.
                ChapterInfo info = chapterListAdapter.items.get(position);
                if (mVodPlayer != null && info != null) {
                    // Seeks to the chapter's page timestamp, the same value the row shows as its
                    // time.
                    mVodPlayer.seekTo(info.getPageTimeStamp());
                }
            }
        });
        return view;
    }

    public ChapterListAdapter getChapterListAdapter() {
        return chapterListAdapter;
    }

    /**
     * Only replaces the field; the ListView keeps the adapter attached in onCreateView.
     */
    public void setChapterListAdapter(ChapterListAdapter chapterListAdapter) {
        this.chapterListAdapter = chapterListAdapter;
    }

    public class ChapterListAdapter extends BaseAdapter {
        /**
         * Starts at 0, so the first row is highlighted until a position is set.
         */
        private int selectedPosition = 0;
        private List<ChapterInfo> items = new ArrayList<>();
        ChapterListAdapter(){}

        public void setSelectedPosition(int position){
            selectedPosition = position;
            // Refreshes the highlight, then scrolls the list to that row.
            notifyDataSetChanged();
            lvChapterList.setSelection(position);
        }

        // 无章节数据时隐藏列表并显示提示
        public void setChapters(List<ChapterInfo> chapterInfoList) {
            // On an empty list the previous items are kept but hidden, and the empty-state text is
            // shown.
            if (chapterInfoList.size() == 0) {
                lvChapterList.setVisibility(View.GONE);
                llChapterIndex.setVisibility(View.GONE);
                tvChapterHide.setVisibility(View.VISIBLE);
            } else {
                lvChapterList.setVisibility(View.VISIBLE);
                llChapterIndex.setVisibility(View.VISIBLE);
                tvChapterHide.setVisibility(View.GONE);
                // Replaces the contents of the same list instance that getCount and getView read.
                items.clear();
                items.addAll(chapterInfoList);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return items.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ChapterViewHolder viewHolder;
            // Row views are recycled; each holder is kept in its view's tag so views are looked up
            // only once per row.
            if (convertView == null){
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chapter_list_item, null);
                viewHolder = new ChapterViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ChapterViewHolder)convertView.getTag();
            }
            ChapterInfo bean = (ChapterInfo) getItem(position);
            viewHolder.bind(bean, position);
            return convertView;
        }

        private class ChapterViewHolder{
            private TextView tvNumericOrder;
            private TextView tvChapterName;
            private TextView tvChapterTime;

            private String formatTime(long milliseconds) {
                // 3,725,000 ms gives 1 hour, 2 minutes and 5 seconds, shown as 01:02:05; hours do
                // not wrap at 24.
                long hour = milliseconds / (60 * 60 * 1000);
                long minute = milliseconds % (60 * 60 * 1000) / (60 * 1000);
                long second = milliseconds % (60 * 60 * 1000) % (60 * 1000) / 1000;
                return String.format(Locale.CHINA, "%02d", hour) + ":" + String.format(Locale.CHINA, "%02d", minute) + ":" + String.format(Locale.CHINA, "%02d", second);
            }

            public ChapterViewHolder(View itemView){
                tvNumericOrder = (TextView)itemView.findViewById(R.id.tv_numeric_order);
                tvChapterName = (TextView)itemView.findViewById(R.id.tv_chapter_name);
                tvChapterTime = (TextView)itemView.findViewById(R.id.tv_chapter_time);
            }

            public void bind(ChapterInfo b, int position){
                // Rows are numbered from 1.
                String str = "" + (position + 1);
                tvNumericOrder.setText(str);
                tvChapterTime.setText(formatTime(b.getPageTimeStamp()));
                tvChapterName.setText(b.getPageTitle());
                // Both branches set every color and background, so a recycled row never keeps an
                // old highlight.
                if (selectedPosition == position) {
                    tvNumericOrder.setTextColor(0xFFFFFFFF);
                    tvNumericOrder.setBackgroundResource(R.drawable.tv_bg_oval_selected);
                    tvChapterTime.setTextColor(Color.parseColor("#00b9ff"));
                    tvChapterName.setTextColor(Color.parseColor("#00b9ff"));
                } else {
                    tvNumericOrder.setTextColor(Color.parseColor("#333333"));
                    tvNumericOrder.setBackgroundResource(R.drawable.tv_bg_oval);
                    tvChapterTime.setTextColor(Color.parseColor("#333333"));
                    tvChapterName.setTextColor(Color.parseColor("#333333"));
                }
            }
        }
    }
}
