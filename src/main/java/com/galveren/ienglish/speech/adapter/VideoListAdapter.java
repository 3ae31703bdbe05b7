/*
 * Lists AudioInfo videos in sticky sections, where consecutive items with the same getIndex()
 * value form one section. The constructor computes the first position of each section once, and
 * getPositionForSection and getSectionForPosition work from that array. Because it is computed
 * only once, the sections reflect the list as it was when the adapter was built. Each row shows a
 * title, an mm:ss duration and a cover thumbnail, loaded from the local book folder when the file
 * exists and from serverUrl otherwise. Each header shows a title and description and, if its
 * module is not downloaded, an icon that asks VideoListActivity.instance to download it.
 */
package com.galveren.ienglish.speech.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.iss.access.BitmapLoader;
import com.galveren.flippedjxb.sdk.Help.BitmapHelp;
import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.flippedjxb.utils.TimeUtils;
import com.galveren.ienglish.speech.R;
import com.galveren.ienglish.speech.activity.VideoListActivity;
import com.galveren.ienglish.speech.model.AudioInfo;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class VideoListAdapter extends BaseAdapter implements SectionIndexer, StickyListHeadersAdapter {
    private Context context;
    private ArrayList<AudioInfo> videos;
    private String[] sectionTitles;
    private int[] sectionStarts;// 用于存放每个分类头部的起始位置
    private BitmapLoader imageLoader;
    private LayoutInflater inflater;
    private String bookCode;
    /**
     * Base URL for online thumbnails, used when no local thumbnail file exists.
     */
    private String serverUrl;

    public VideoListAdapter(Context context, ArrayList<AudioInfo> videos, String serverUrl, String bookCode){
        this.context = context;
        this.videos = videos;
        this.serverUrl = serverUrl;
        this.bookCode = bookCode;
        this.inflater = LayoutInflater.from(context);
        // sectionStarts must be built first, because buildSectionTitles sizes its array from it.
        sectionStarts = buildSectionStarts();
        sectionTitles = buildSectionTitles();
        this.imageLoader = BitmapHelp.getBitmapUtils(context);
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VideoHolder holder = null;
        if(convertView == null){
            convertView = View.inflate(context, R.layout.ienglish_lv_video, null);
            holder = new VideoHolder();
            holder.title = (TextView) convertView.findViewById(R.id.tv_danyuan2);
            holder.duration = (TextView)convertView.findViewById(R.id.tvTime);
            holder.cover = (ImageView)convertView.findViewById(R.id.ivCover);
            convertView.setTag(holder);
        }else{
            holder = (VideoHolder) convertView.getTag();
        }
        holder.title.setTag(position);

        holder.title.getPaint();
        // The row title is the item's getAudioUrl() value.
        holder.title.setText(videos.get(position).getAudioUrl());
        // formatDuration reads getDuration() as milliseconds.
        holder.duration.setText(String.format("时长:%s", formatDuration(videos.get(position).getDuration())));

        // The thumbnail path changes ".mp4" to ".jpg" in the item's file path, puts "mp4-thumb/"
        // in front, passes it through FlippedApi.encode32 and adds it to the book directory.
        // replace() changes every ".mp4" in the path, not only the extension.
        File imageThumbFile = new File(getBookDirectory()+SDKClient.getService(FlippedApi.class).encode32("mp4-thumb/" + videos.get(position).getFilePath().replace(".mp4",".jpg")));

        // 本地缩略图存在时加载本地，否则加载在线缩略图
        if(imageThumbFile.exists()){
            imageLoader.display(holder.cover,getBookDirectory()+SDKClient.getService(FlippedApi.class).encode32("mp4-thumb/" + videos.get(position).getFilePath().replace(".mp4",".jpg")));
        }else{
            // The online URL uses the unencoded jpg path under serverUrl plus "/thumb/", followed
            // by the string from TimeUtils.getPicOnlineURL_CurrentTime_yyyyMMdd().
            imageLoader.display(holder.cover,serverUrl + "/thumb/" + videos.get(position).getFilePath().replace(".mp4",".jpg") + TimeUtils.getPicOnlineURL_CurrentTime_yyyyMMdd());
        }
        return convertView;
    }

    /**
     * Builds the local book folder from the SDK save path, then the encoded "bookDown", a
     * separator, the encoded book code without "_F", and a final separator. The FlippedApi service
     * is looked up again for each part.
     */
    private  String getBookDirectory() {
        return  SDKClient.getService(FlippedApi.class).getSavePath() + SDKClient.getService(FlippedApi.class).encode32("bookDown") + File.separator + SDKClient.getService(FlippedApi.class).encode32(stripSuffix(bookCode)) + File.separator;
    }

    /**
     * Removes every "_F" in the key, not only a trailing one, so "ABC_F" gives "ABC" and "A_FB_F"
     * gives "AB".
     */
    private  String stripSuffix(String key) {
        return key.replace("_F", "");
    }

    @Override
    public Object[] getSections() {
        return new Object[0];
    }

    /**
     * An index out of range is clamped to the first or last section. With starts [0, 2, 5],
     * section 7 gives 5 and section -3 gives 0, and with no sections the result is 0.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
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

    /**
     * Returns the section before the first start that lies beyond the position. With starts [0, 2,
     * 5], position 3 stops at start 5 and returns 1. Position 6 passes every start and returns the
     * last section, 2.
     */
    @Override
    public int getSectionForPosition(int position) {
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
        // The header's position is an item position, so the title and description come from
        // whichever item the list asks the header for.
        holder.title.setText(videos.get(position).getTitle() + " " + videos.get(position).getDescription());
        holder.downloadIcon.setTag(position);
        // The module is looked up by the item's getLabel(), while the download request below uses
        // its getTitle().
        boolean isDownload = SDKClient.getService(FlippedApi.class).isModuleDownloaded(context, bookCode,videos.get(position).getLabel());
        holder.downloadIcon.setVisibility(isDownload ? View.GONE:View.VISIBLE);
        // VideoListActivity.instance is static and must be set while headers are shown. The
        // listener is replaced on each bind so that it captures this header's position.
        holder.downloadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                VideoListActivity.instance.requestDownload(videos.get(position).getTitle());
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
        // Using getIndex() as the header ID gives the sticky headers the same grouping as
        // sectionStarts.
        return videos.get(position).getIndex();
    }

    // 计算每个分类头部的起始位置
    private int[] buildSectionStarts() {
        // Compares each item's index with the previous one and records i whenever it changes, so
        // indexes [1, 1, 2, 2, 2, 3] give starts [0, 2, 5]. Equal indexes that are not next to
        // each other start separate sections. A first item with index -1 matches the starting
        // value and records no start.
        ArrayList<Integer> tmp = new ArrayList<Integer>();
        int sectionIndex = -1;
        for (int i = 0; i < videos.size(); i++) {
            if (videos.get(i).getIndex() != sectionIndex) {
                sectionIndex = videos.get(i).getIndex();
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
            sectionTitles[i] = videos.get(i).getFilePath();
        }
        return sectionTitles;
    }

    @SuppressLint("SimpleDateFormat")
    private String formatDuration(long duration){
        return String.format("%02d:%02d", duration / 60000, (duration / 1000) % 60);
    }
    private static class  VideoHolder{
        TextView title;
        TextView duration;
        ImageView cover;
    }

    private static class HeaderHolder{
        TextView title;
        ImageView downloadIcon;
    }
}
