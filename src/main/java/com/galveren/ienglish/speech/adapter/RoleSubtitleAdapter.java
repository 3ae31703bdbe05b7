/*
 * Binds one SubTitleGroup's items to the rows of a role-play dialogue list, one row per item.
 * getView reads each item's text, speaker and score, and the adapter-level editMode flag and
 * selected list decide whether the speaker is shown and what colour the text is. Rows in group 1
 * show an avatar decoded from a local jpg under basePath. Scored rows swap the avatar for a
 * coloured score badge, and a tap on the badge goes to RoleTalkActivity.scoreCallback. The
 * selected list is indexed by row position, so it must hold at least getCount() entries before the
 * list draws.
 */
package com.galveren.ienglish.speech.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.iss.access.BitmapLoader;
import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.ienglish.speech.R;
import com.galveren.ienglish.speech.activity.RoleTalkActivity;
import com.galveren.ienglish.speech.model.SubTitleGroup;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RoleSubtitleAdapter extends BaseAdapter {

    private Context context;
    private SubTitleGroup data;
    private String basePath;
    private String unitId;
    private String bookCode;
    private LayoutInflater inflater;
    private BitmapLoader accessHelper;
    /**
     * One flag per row position, true when the row is highlighted. getView reads it for every row,
     * so the default empty list throws IndexOutOfBoundsException until setSelected supplies a list
     * as long as the group's items.
     */
    private List<Boolean> selected = new ArrayList<Boolean>();
    /**
     * When false, speaker names are hidden with INVISIBLE, which keeps their space so the row
     * layout does not shift.
     */
    private boolean editMode = true;

    public RoleSubtitleAdapter(Context context, SubTitleGroup data, String basePath, String unitId, String bookCode) {
        this.context = context;
        this.data = data;
        this.unitId = unitId;
        this.basePath = basePath;
        this.bookCode = bookCode;
        inflater = LayoutInflater.from(context);
        accessHelper = new BitmapLoader(context);
    }

    public boolean getEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /**
     * The caller's list object itself is kept, so later changes to it show up on the next getView
     * without calling this again.
     */
    public void setSelected(List<Boolean> selected) {
        this.selected = selected;
    }

    @Override
    public int getCount() {
        return data.getItems().size();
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        RoleSubtitleHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ienglish_item_role_subtitle, null);
            holder = new RoleSubtitleHolder(convertView);
            convertView.setTag(holder);

        } else {
            holder = (RoleSubtitleHolder) convertView.getTag();
        }

        // The row's main text is the item's getAudioFile() value.
        String content = data.getItems().get(position).getAudioFile();
        holder.getAvatarView().setVisibility(data.getGroupId() == 1 ? View.VISIBLE : View.GONE);
        // 头像只在位置变化时重新加载
        if ((holder.getAvatarView().getTag() == null || (int) holder.getAvatarView().getTag() != position) && data.getGroupId() == 1) {
            // The avatar file name is the item's display text plus .jpg, inside a per-book,
            // per-unit folder. The relative path goes through FlippedApi.encode32 before basePath
            // is put in front. If the file does not exist, the ImageView is left as it was.
            String imagePath = basePath + SDKClient.getService(FlippedApi.class).encode32("data/" + bookCode + "/mp4/captions/roleimg/" + unitId+"/" + data.getItems().get(position).getDisplayText() + ".jpg");
            File imageFile = new File(imagePath);
            if (imageFile.exists()) {
                Bitmap bm = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                holder.getAvatarView().setImageBitmap(bm);
            }
        }

        // The bound position is stored so that the check above skips decoding when this view is
        // bound to the same row again.
        holder.getAvatarView().setTag(position);
        holder.getSpeakerView().setTag(position);
        holder.getSpeakerView().setText(data.getItems().get(position).getSpeaker());
        holder.getSpeakerView().setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
        holder.getContentView().setTag(position);
        holder.getContentView().setText(content);
        // Selected rows get #037BFF and all others #333333.
        holder.getContentView().setTextColor(Color.parseColor(selected.get(position) ? "#037BFF" : "#333333"));


        // Any score above -1, including 0, counts as scored, while -1 or lower marks an item with
        // no score yet.
        if (data.getItems().get(position).getScore() > -1) {
            holder.getAvatarView().setVisibility(View.GONE);
            holder.getScoreLayout().setVisibility(View.VISIBLE);
            holder.getScoreView().setText("" + data.getItems().get(position).getScore());
            // Bands are below 60 red, 80 and above green, and 60 to 79 blue. For example, 75 fails
            // both tests and gets the blue background.
            int resId;
            if(data.getItems().get(position).getScore()<60){
                resId = R.drawable.ienglish_fragment_speech_red;
            }else if(data.getItems().get(position).getScore()>=80){
                resId = R.drawable.ienglish_fragment_speech_green;
            }else{
                resId = R.drawable.ienglish_fragment_speech_blue;
            }
            holder.getScoreLayout().setBackgroundResource(resId);


            // An unselected scored row shows the item's styled text when it has one and plain text
            // otherwise. A selected row always shows plain text in the highlight colour.
            if(!selected.get(position)){
                if(data.getItems().get(position).getStyledText()!=null){
                    SpannableStringBuilder sb = data.getItems().get(position).getStyledText();
                    holder.getContentView().setText(sb, TextView.BufferType.SPANNABLE);
                }else{
                    holder.getContentView().setText(content);
                }
            }else{
                holder.getContentView().setText(content);
                holder.getContentView().setTextColor(Color.parseColor(selected.get(position) ? "#037BFF" : "#333333"));
            }

            // A new listener is attached on every bind, so the captured position matches the row
            // this recycled view now shows. The static callback may be null, and then the click is
            // only tracked.
            holder.getScoreLayout().setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    if (RoleTalkActivity.scoreCallback != null) {
                        RoleTalkActivity.scoreCallback.onScoreClick(position);
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });

        } else {

            // An unscored row makes the avatar visible whatever the group id, and it hides any
            // score badge a recycled view may still show.
            holder.getAvatarView().setVisibility(View.VISIBLE);
            holder.getScoreLayout().setVisibility(View.GONE);
        }


        return convertView;
    }

}
