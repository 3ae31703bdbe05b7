package com.galveren.ienglish.speech.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.ienglish.speech.R;
import com.galveren.ienglish.speech.activity.WordsMenuActivity;
import com.galveren.ienglish.speech.model.ExerciseItem;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Word list grouped by ExerciseItem.getIndex(), the word's unit. Each header shows the unit's title,
 * and its download icon requests the module through WordsMenuActivity.
 */
public class WordListAdapter extends BaseAdapter implements SectionIndexer, StickyListHeadersAdapter {
    private Context context;
    private String bookCode;
    private ArrayList<ExerciseItem> words;
    private String[] sectionTitles;
    private int[] sectionStarts;// 用于存放每个分类头部的起始位置
    private LayoutInflater inflater;

    public WordListAdapter(Context context, ArrayList<ExerciseItem> words,String bookCode) {
        this.context = context;
        this.words = words;
        this.inflater = LayoutInflater.from(context);
        // The section arrays depend only on words, so bookCode can be set after them.
        // sectionStarts must still come before sectionTitles.
        sectionStarts = buildSectionStarts();
        sectionTitles = buildSectionTitles();
        this.bookCode = bookCode;
    }


    @Override
    public int getCount() {
        return words.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        WordHolder holder = null;
        if (view == null) {
            view = View.inflate(context, R.layout.ienglish_lv_word, null);
            holder = new WordHolder();
            holder.text = (TextView) view.findViewById(R.id.tvWord);
            view.setTag(holder);
        } else {
            holder = (WordHolder)view.getTag();
        }
        // Re-tagged on every bind because recycled rows change position.
        holder.text.setTag(i);
        holder.text.setText(words.get(i).getSubtitle());
        return view;

    }

    @Override
    public Object[] getSections() {
        return new Object[0];
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Section indexes out of range are clamped to the first or last section. An empty list
        // maps to position 0.
        if (sectionStarts.length == 0) {
            return 0;
        }
        if (sectionIndex >= sectionStarts.length) {
            sectionIndex = sectionStarts.length - 1;
        } else if (sectionIndex < 0) {
            sectionIndex = 0;
        }
        return sectionStarts[sectionIndex];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the last section that starts at or before the position. With starts {0,3,7},
        // position 5 gives 1.
        for (int i = 0; i < sectionStarts.length; i++) {
            if (position < sectionStarts[i]) {
                return i-1;
            }
        }
        return sectionStarts.length - 1;
    }


    /**
     * Returns a header view for the specified position and the input View. May return a new View
     * or the reused convertView.
     *
     * @param position the position of the item
     * @param convertView a header View to recycle or null
     * @param parent the parent ViewGroup of the header View
     * @return a newly inflated header View if convertView is null otherwise the reused convertView
     */
    @Override
    public View getHeaderView(final int position, View convertView, ViewGroup parent) {
        HeaderHolder holder;
        if(convertView==null){
            holder = new HeaderHolder();
            convertView = inflater.inflate(R.layout.ienglish_layout_header,parent, false);
            holder.title = (TextView)convertView.findViewById(R.id.tvTypeName);
            holder.downloadIcon = (ImageView)convertView.findViewById(R.id.ivDownload);
            convertView.setTag(holder);
        }else{
            holder = (HeaderHolder) convertView.getTag();
        }
        holder.title.setText(words.get(position).getTitle());
        holder.downloadIcon.setTag(position);
        // Download state is queried on every bind, so the icon follows the module's current state.
        boolean isDownload = SDKClient.getService(FlippedApi.class).isModuleDownloaded(context, bookCode,words.get(position).getTitle());
        holder.downloadIcon.setVisibility(isDownload ? View.GONE:View.VISIBLE);
        // The listener captures this header's position. It needs WordsMenuActivity.instance to be
        // set while the list is shown.
        holder.downloadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                //请求下载
                WordsMenuActivity.instance.onModuleSelected(words.get(position).getTitle());
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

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
        // Adjacent words with the same section index share one header, so words of a section must
        // be contiguous.
        return words.get(position).getIndex();
    }

    // 计算每个分类头部的起始位置
    private int[] buildSectionStarts() {
        ArrayList<Integer> tmp = new ArrayList<Integer>();
        // Starting at -1 makes the first word open a section unless its section index is -1. For
        // example, indexes [0,0,1] give starts {0,2}.
        int sectionIndex = -1;
        for (int i = 0; i < words.size(); i++) {
            if (words.get(i).getIndex() != sectionIndex) {
                sectionIndex = words.get(i).getIndex();
                tmp.add(i);// 添加新的分类头部的index
            }
        }

        int[] array = new int[tmp.size()];
        for (int i = 0; i < tmp.size(); i++) {
            array[i] = tmp.get(i);
        }

        return array;
    }

    private String[] buildSectionTitles() {
        String[] sectionTitles = new String[sectionStarts.length];
        for (int i = 0; i < sectionStarts.length; i++) {
            sectionTitles[i] = words.get(i).getTitle();
        }
        return sectionTitles;
    }

    private static  class WordHolder{
        TextView text;
    }

    private static class HeaderHolder{
        TextView title;
        ImageView downloadIcon;
    }
}
