/*
 * Shows VideoItem rows grouped under sticky headers by group id, each row with a title, an mm:ss
 * duration and a cover thumbnail. The constructor precomputes sectionPositions, the first index of
 * each run of equal group ids, which the SectionIndexer methods use to map between sections and
 * positions. Because of this, items of one group must be contiguous in videos, or that group
 * becomes several sections. Thumbnails and the header download check both use a book directory
 * derived from unitCode. A header's download icon shows while its module isn't downloaded and,
 * when tapped, asks VideoListActivity.instance to download that unit.
 */
package com.galveren.ienglish.video.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.galveren.flippedjxb.sdk.Help.BitmapHelp;
import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.flippedjxb.utils.TimeUtils;
import com.galveren.ienglish.video.R;
import com.galveren.ienglish.video.activity.VideoListActivity;
import com.galveren.ienglish.video.model.VideoItem;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class VideoListAdapter extends BaseAdapter implements SectionIndexer, StickyListHeadersAdapter {

    private ArrayList<VideoItem> videos;
    private Context context;
    private LayoutInflater inflater;
    private String remoteRoot;
    private int[] sectionPositions;
    private String[] sectionNames;
    private String unitCode;
    private com.iss.access.BitmapLoader imageLoader;


    public VideoListAdapter(Context context, ArrayList<VideoItem> videos, String remoteRoot, String unitCode) {
        this.context = context;
        this.videos = videos;
        this.remoteRoot = remoteRoot;
        inflater = LayoutInflater.from(context);
        // sectionNames reads sectionPositions, so this order is required; neither computation uses
        // unitCode, so assigning it afterwards is harmless.
        sectionPositions = computeSectionPositions();
        sectionNames = computeSectionNames();
        this.unitCode = unitCode;
        imageLoader = BitmapHelp.getBitmapUtils(context);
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
        ItemHolder holder = null;
        // Inflates and looks up the row views once per recycled view, keeping them in an
        // ItemHolder stored as the tag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.ienglish_lv_video, null);
            holder = new ItemHolder();
            holder.title = (TextView) convertView.findViewById(R.id.tv_danyuan2);
            holder.duration = (TextView) convertView.findViewById(R.id.tvTime);
            holder.cover = (ImageView) convertView.findViewById(R.id.ivCover);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        holder.title.setTag(position);
        holder.title.getPaint();
        holder.title.setText(videos.get(position).getTitle());
        // Duration is treated as milliseconds: 95000 becomes "01:35".
        holder.duration.setText("时长:" + formatDuration(videos.get(position).getDuration()));
        // Prefer the downloaded thumbnail, otherwise load it online
        File file = new File(getBookDirPath() + SDKClient.getService(FlippedApi.class).encode32("mp4-thumb/" + videos.get(position).getFileName().replace(".mp4", ".jpg")));
        if (file.exists()) {
            imageLoader.display(holder.cover, getBookDirPath() + SDKClient.getService(FlippedApi.class).encode32("mp4-thumb/" + videos.get(position).getFileName().replace(".mp4", ".jpg")));
        } else {
            // Remote fallback: remoteRoot/thumb/<name>.jpg followed by the TimeUtils suffix.
            imageLoader.display(holder.cover, remoteRoot + "/thumb/" + videos.get(position).getFileName().replace(".mp4", ".jpg") + TimeUtils.getPicOnlineURL_CurrentTime_yyyyMMdd());
        }
        return convertView;
    }

    private String stripCaptionSuffix(String unitCode) {
        // Removes every "_C" occurrence, not just a trailing one; e.g. "U1_C" becomes "U1".
        unitCode = unitCode.replace("_C", "");
        return unitCode;
    }

    private String getBookDirPath() {
        String seriesDirName = stripCaptionSuffix(unitCode);
        // Layout is save path, encoded "bookDown", encoded series name, each directory followed by
        // a separator, so callers can append an encoded file name directly.
        return SDKClient.getService(FlippedApi.class).getSavePath() + SDKClient.getService(FlippedApi.class).encode32("bookDown") + File.separator + SDKClient.getService(FlippedApi.class).encode32(seriesDirName) + File.separator;
    }


    @Override
    public Object[] getSections() {
        // No section objects are exposed, so an index scroller has no labels to show.
        return new Object[0];
    }

    @Override
    public int getPositionForSection(int section) {
        // An empty list maps to position 0, and out-of-range sections are clamped. With positions
        // [0,3,7], section 5 gives 7 and section -1 gives 0.
        if (sectionPositions.length == 0) {
            return 0;
        }
        if (section >= sectionPositions.length) {
            section = sectionPositions.length - 1;
        } else if (section < 0) {
            section = 0;
        }
        return sectionPositions[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the section before the first start that lies past position. With [0,3,7],
        // position 4 gives 1 and position 9 gives 2; an empty array gives -1.
        for (int i = 0; i < sectionPositions.length; i++) {
            if (position < sectionPositions[i]) {
                return i - 1;
            }
        }
        return sectionPositions.length - 1;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderHolder holder;
        if (convertView == null) {
            holder = new HeaderHolder();
            convertView = inflater.inflate(R.layout.ienglish_layout_header, parent, false);
            holder.title = (TextView) convertView.findViewById(R.id.tvTypeName);
            holder.download = (ImageView) convertView.findViewById(R.id.ivDownload);
            convertView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }

        // The header text comes from the item at the given position, so any row of a group yields
        // the same header if unit fields are shared within the group.
        holder.title.setText(videos.get(position).getUnitName() + " " + videos.get(position).getUnitTitle());

        holder.download.setTag(position);

        // Download state is queried anew on every header bind, so the icon updates when the list
        // is redrawn.
        boolean downloaded = SDKClient.getService(FlippedApi.class).isModuleDownloaded(this.context, unitCode, videos.get(position).getModuleCode());

        holder.download.setVisibility(downloaded ? View.GONE : View.VISIBLE);
        // A new listener replaces the old one on each bind, so a recycled header always downloads
        // the unit of its current position.
        holder.download.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                // Requires VideoListActivity.instance to be set while this list is shown.
                VideoListActivity.instance.startModuleDownload(videos.get(position).getUnitName());
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Using the group id as header id keeps headers aligned with the sections built from the
        // same ids.
        return videos.get(position).getGroupId();
    }

    private int[] computeSectionPositions() {
        ArrayList<Integer> tmpSectionIndices = new ArrayList<>();
        // -1 serves as "no group yet", so the first item starts a section unless its own group id
        // is -1.
        int lastFirstSortLetter = -1;
        for (int i = 0; i < videos.size(); i++) {
            if (videos.get(i).getGroupId() != lastFirstSortLetter) {
                lastFirstSortLetter = videos.get(i).getGroupId();
                tmpSectionIndices.add(i);
            }
        }
        int[] sectionIndices = new int[tmpSectionIndices.size()];
        for (int i = 0; i < tmpSectionIndices.size(); i++) {
            sectionIndices[i] = tmpSectionIndices.get(i);
        }
        return sectionIndices;
    }

    private String[] computeSectionNames() {
        String[] names = new String[sectionPositions.length];
        for (int i = 0; i < sectionPositions.length; i++) {
            names[i] = videos.get(i).getFileName();
        }
        return names;
    }

    @SuppressLint("SimpleDateFormat")
    private String formatDuration(long time) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss");
        // UTC keeps the local offset out of the elapsed-time formatting. With no hour field,
        // minutes wrap: 3,700,000 ms gives "01:40".
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date(time);
        return simpleDateFormat.format(date);
    }

    private static class HeaderHolder {
        TextView title;
        ImageView download;
    }

    private static class ItemHolder {
        ImageView cover;
        TextView title;
        TextView duration;

    }

}
