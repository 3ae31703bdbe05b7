/*
 * Lists the segments of one ModuleGroup as rows showing a subtitle, a line of text and, only when
 * the group index is 1, a role avatar. Each segment's getImageUrl value has the form "role:text":
 * the role part picks the avatar file and the text part is shown as the line. The avatar is read
 * from a local file under localRoot when one exists, otherwise from host through the shared bitmap
 * loader. setSelections supplies one flag per position that turns the line text blue.
 */
package com.galveren.ienglish.video.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galveren.flippedjxb.sdk.Help.BitmapHelp;
import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.flippedjxb.utils.TimeUtils;
import com.galveren.ienglish.video.R;
import com.galveren.ienglish.video.model.ModuleGroup;
import com.galveren.ienglish.video.model.Segment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SubtitleAdapter extends BaseAdapter {

    private Context context;
    private ModuleGroup data;
    private LayoutInflater inflater;
    private String host;
    private String goal;
    /**
     * Starts empty, so getView throws IndexOutOfBoundsException until setSelections supplies a
     * list with an entry for every position.
     */
    private List<Boolean> selections = new ArrayList<>();
    private String localRoot;
    private String courseId;
    private com.iss.access.BitmapLoader imageLoader;

    public SubtitleAdapter(Context context, ModuleGroup data, String host, String localRoot, String courseId, String goal) {
        this.context = context;
        this.data = data;
        this.host = host;
        this.goal = goal;
        this.courseId = courseId;
        this.localRoot = localRoot;
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = BitmapHelp.getBitmapUtils(context);
    }

    public void setSelections(List<Boolean> selections) {
        this.selections = selections;
    }


    @Override
    public int getCount() {
        return data.getSegments().size();
    }

    @Override
    public Object getItem(int position) {
        // Rows can't be fetched through getItem or told apart by getItemId; callers read the
        // ModuleGroup directly.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ienglish_item_subtitle, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Entries have the form "role:text"; the role part names the avatar image
        String segments = ((Segment) data.getSegments().get(position)).getImageUrl();
        holder.getAvatarView().setVisibility((data.getIndex() == 1) ? View.VISIBLE : View.GONE);
        // With no colon, split returns the whole string as the role. Example: "Tom:Hello" gives
        // host/avatar/<courseId>/Tom.jpg plus the TimeUtils suffix, with every space replaced by
        // %20.
        String url = (host + "/avatar/" + courseId + "/" + segments.split(":")[0] + ".jpg" + TimeUtils.getPicOnlineURL_CurrentTime_yyyyMMdd()).replace(" ", "%20");

        // The tag holds the URL last bound to this view, so a recycled row showing the same avatar
        // skips decoding or reloading it.
        if ((holder.getAvatarView().getTag() == null || !holder.getAvatarView().getTag().equals(url)) && data.getIndex() == 1) {
            // Downloaded files are stored under names produced by encode32 of their relative path,
            // so the same encoding is needed to find them.
            File file = new File(localRoot + SDKClient.getService(FlippedApi.class).encode32("data/" + goal + "/mp4/captions/roleimg/" + courseId + "/" + segments.split(":")[0] + ".jpg"));
            if (file.exists()) {
                holder.getAvatarView().setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
            } else {
                imageLoader.display(holder.getAvatarView(), url);
            }
        }
        // Set on every bind, including when the avatar is hidden, so the tag always matches the
        // current row.
        holder.getAvatarView().setTag(url);

        holder.getSubtitleView().setText(((Segment) data.getSegments().get(position)).getSubtitle());
        // Stores the row position so code holding the view can tell which segment it belongs to.
        holder.getLineView().setTag((int) position);
        int length = data.getIndex();
        // Only index-1 groups have the role prefix stripped, at the first colon: "Tom:Hello" shows
        // "Hello". Other groups show the whole string.
        if (length == 1 && segments.contains(":")) {
            segments = segments.substring(segments.indexOf(":") + 1, segments.length());
        }
        holder.getLineView().setText(segments);
        holder.getLineView().setTextColor(Color.parseColor(selections.get(position) ? "#037BFF" : "#333333"));
        return convertView;
    }


}
