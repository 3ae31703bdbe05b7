/*
 * Shows a dropdown list of choices, each row an optional icon and a label taken from a list of
 * maps, and reports the tapped position to a registered listener. The constructor inflates the
 * layout, binds the inner adapter to the shared listItem and sizes the window to the measured
 * content width. After the list lays out, it highlights the row at the focus index and hides the
 * divider of the last visible row. A tap dismisses the window before calling the listener, so
 * setPopOnItemClickListener has to be called before the user can tap. showPopupWindow toggles: it
 * opens the window anchored below a view, or closes it if already shown.
 */
package com.galveren.flippedjxb.pop;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galveren.flippedjxb.sdk.R;
import com.galveren.flippedjxb.utils.FlippedjxbUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.Map;

public class ChoicePopupWindow extends PopupWindow {
    private Context context;
    public static final int LOCAL_CENTER_BOTTOM = 17;
    private PopOnItemClickListener pop;
    private int width;
    /**
     * Rows to show. Each map needs a "header" and a "name" entry, and the adapter reads both on
     * every getView.
     */
    private ArrayList<Map<String, Object>> listItem = new ArrayList<>();
    private ListView choiceListView;
    private ChoicePopupWindowAdapter adapter;

    /**
     * @param context  上下文
     * @param listItem 数据数组
     * @param focus    需要聚焦的对象
     */
    public ChoicePopupWindow(Context context, ArrayList<Map<String, Object>> listItem, final int focus) {
        View view = View.inflate(context, R.layout.ienglish_popup_choice, null);

        choiceListView = (ListView) view.findViewById(R.id.pop_choice_list);
        this.listItem = listItem;
        setContentView(view);
        this.context = context;
        // A transparent drawable gives the window no visible frame of its own, so only the
        // inflated layout shows.
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        adapter = new ChoicePopupWindowAdapter();
        choiceListView.setAdapter(adapter);
        //设置弹窗窗口宽度--根据内容的宽度来
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        width = view.getMeasuredWidth();// 获取测量后的宽度
        // The natural width from the UNSPECIFIED measure above sets the window width once; it is
        // not recomputed when the rows change.
        setWidth(width);
        //自适应内容的高度
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置PopupWindow的View点击外面的地方，就关闭窗口
        setFocusable(true);

        this.update();
        //item点击事件
        choiceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Dismisses first, then notifies with i, which is the index into listItem because
                // the adapter serves rows straight from that list.
                dismiss();
                pop.onClick(i);
                SensorsDataAutoTrackHelper.trackListView(adapterView, view, i);
            }
        });

        // Posted so it runs after the list has laid out; before that getChildCount is 0 and no row
        // views exist.
        choiceListView.post(new Runnable() {
            @Override
            public void run() {
                // getChildAt counts only rows on screen, so -1 or a focus index past the visible
                // rows leaves every row unhighlighted. Example: with 5 items, 3 of them visible,
                // focus 4 highlights nothing.
                if (focus > -1 && focus < choiceListView.getChildCount()) {
                    // The first and last rows get backgrounds named for the top and bottom edges;
                    // any row between them gets a flat color fill.
                    if (focus == 0) {
                        choiceListView.getChildAt(focus).findViewById(R.id.adapter_popup_ll)
                                .setBackgroundResource(R.drawable.ienglish_speech_popu_top_bg);
                    } else if (focus == choiceListView.getChildCount() - 1) {
                        choiceListView.getChildAt(focus).findViewById(R.id.adapter_popup_ll)
                                .setBackgroundResource(R.drawable.ienglish_speech_popu_bottom_bg);
                    } else {
                        choiceListView.getChildAt(focus).findViewById(R.id.adapter_popup_ll)
                                .setBackgroundColor(Color.parseColor("#6644A6FF"));
                    }
                    TextView textView = (TextView) choiceListView.getChildAt(focus)
                            .findViewById(R.id.adapter_popup_choice_name);
                    // The highlighted row's label turns white so it stands out on the new
                    // background.
                    textView.setTextColor(context.getResources().getColor(R.color.ienglish_white));
                }

                // Hides the divider under the last row currently on screen, so the list does not
                // end with a separator line.
                if (choiceListView.getChildCount() > 0) {
                    choiceListView.getChildAt(choiceListView.getChildCount() - 1)
                            .findViewById(R.id.adapter_popup_choice_driver).setVisibility(View.GONE);
                }

            }
        });
    }

    //设置item点击监听
    public void setPopOnItemClickListener(PopOnItemClickListener pop) {
        this.pop = pop;
    }

    public interface PopOnItemClickListener {
        public void onClick(int i);
    }


    /**
     * 显示在下方的弹窗
     */
    public void showPopupWindow(View v, int style) {
        // Calling again while the window is shown closes it, so one tap on the anchor opens it and
        // the next closes it.
        if (!this.isShowing()) {
            switch (style) {
                case 0:
                    this.showAsDropDown(v, -FlippedjxbUtils.dip2px(context, 32), FlippedjxbUtils.dip2px(context, 10));
                case 1:
                    this.showAsDropDown(v, -FlippedjxbUtils.dip2px(context, 32), FlippedjxbUtils.dip2px(context, 10));
                case 2:
                    this.showAsDropDown(v, -FlippedjxbUtils.dip2px(context, 16), FlippedjxbUtils.dip2px(context, 10));
                case 3:
                    this.showAsDropDown(v, -FlippedjxbUtils.dip2px(context, 24), FlippedjxbUtils.dip2px(context, 10));
                    break;
                // Style 4 shifts the window 14dp left and 8dp up, over the anchor's bottom edge; a
                // style that matches no case shows nothing.
                case 4:
                    this.showAsDropDown(v, -FlippedjxbUtils.dip2px(context, 14), -FlippedjxbUtils.dip2px(context, 8));
                    break;

            }


        } else {
            this.dismiss();
        }
    }

    //PopupWindow中listview自定义的adapter
    class ChoicePopupWindowAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A null list gives 0 rows rather than failing.
            return listItem == null ? 0 : listItem.size();
        }

        @Override
        public Object getItem(int i) {
            return listItem.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // Rows are recycled. A new row inflates the layout and keeps its two child views in a
            // ViewHolder stored as the tag, and a reused row reads that holder back instead of
            // searching the views again.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(context, R.layout.adapter_ienglish_popup_choice, null);
                holder.img = (ImageView) convertView.findViewById(R.id.adapter_popup_choice_header);
                holder.textView = (TextView) convertView.findViewById(R.id.adapter_popup_choice_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            //-1时对没有添加ImageView
            if (listItem.get(i).get("header").toString().equals("-1")) {
                // Reached when the header's string form is "-1", whether it is stored as the
                // String or as the Integer -1.
                holder.img.setVisibility(View.GONE);
            } else {
                // Any other header must be an Integer drawable resource id. Visibility is set on
                // both paths because a recycled row keeps the state of the row it last showed.
                holder.img.setVisibility(View.VISIBLE);
                holder.img.setBackgroundResource((Integer) listItem.get(i).get("header"));
            }
            holder.textView.setText(listItem.get(i).get("name").toString());
            return convertView;
        }

        class ViewHolder {
            ImageView img;
            TextView textView;
        }
    }
}
