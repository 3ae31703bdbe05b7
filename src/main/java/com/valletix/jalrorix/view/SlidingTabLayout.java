/*
 * Provides a bottom bar of five tabs inflated from layout_bottom_tab, each wrapped in a TabItem
 * that holds its views and its normal and selected looks. Every tab starts hidden until setContent
 * or setDrawables supplies its look and shows it. A tap travels from the TabItem's click handler
 * through the shared itemListener to the TabSelectListener set by the host, which gets the tab
 * index; the host then calls setTabSelect to restyle the tabs. TabItem also shows a small badge,
 * either a dot or a capped number.
 */
package com.valletix.jalrorix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletix.jalrorix.R;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class SlidingTabLayout extends FrameLayout {

    /**
     * Fixed at five entries, filled in index order, so array position equals each item's index.
     */
    private TabItem[] tabItems;
    private TabSelectListener tabSelectListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTabs(context);
    }

    private void initTabs(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_bottom_tab, this);
        tabItems = new TabItem[5];
        TabItem item1 = new TabItem(0, findViewById(R.id.tab_item_1),
                (TextView) findViewById(R.id.tab_item_text1),
                (ImageView) findViewById(R.id.tab_item_img1),
                (ImageView) findViewById(R.id.tab_item_tips1),
                (TextView) findViewById(R.id.tab_item_tips_number1));
        tabItems[0] = item1;
        TabItem item2 = new TabItem(1, findViewById(R.id.tab_item_2),
                (TextView) findViewById(R.id.tab_item_text2),
                (ImageView) findViewById(R.id.tab_item_img2),
                (ImageView) findViewById(R.id.tab_item_tips2),
                (TextView) findViewById(R.id.tab_item_tips_number2));
        tabItems[1] = item2;
        // The third tab uses the three-argument constructor with only an image, so it has no label
        // or badge views.
        TabItem item3 = new TabItem(2, findViewById(R.id.tab_item_3),
                (ImageView) findViewById(R.id.tab_item_text3));
        tabItems[2] = item3;
        TabItem item4 = new TabItem(3, findViewById(R.id.tab_item_4),
                (TextView) findViewById(R.id.tab_item_text4),
                (ImageView) findViewById(R.id.tab_item_img4),
                (ImageView) findViewById(R.id.tab_item_tips4),
                (TextView) findViewById(R.id.tab_item_tips_number4));
        tabItems[3] = item4;
        TabItem item5 = new TabItem(4, findViewById(R.id.tab_item_5),
                (TextView) findViewById(R.id.tab_item_text5),
                (ImageView) findViewById(R.id.tab_item_img5),
                (ImageView) findViewById(R.id.tab_item_tips5),
                (TextView) findViewById(R.id.tab_item_tips_number5));
        tabItems[4] = item5;
        // Every tab shares the single itemListener, which forwards the tapped index.
        for (TabItem item : tabItems) {
            item.setListener(itemListener);
        }
    }

    /**
     * Field initializers run right after the super constructor and before initTabs, so this is
     * already set when initTabs attaches it.
     */
    private TabItem.TabItemListener itemListener = new TabItem.TabItemListener() {
        @Override
        public void onItemClick(int index) {
            if (tabSelectListener != null)
                tabSelectListener.onTabSelected(index);
        }
    };

    public void setTabLayoutCallback(TabSelectListener listener) {
        tabSelectListener = listener;
    }

    public TabItem getTab(int index) {
        // Indexes 5 and above give null instead of throwing.
        return index < tabItems.length ? tabItems[index] : null;
    }

    public void setTabSelect(int index) {
        for (TabItem tabItem : tabItems) {
            // Selects at most one tab; an index outside 0 to 4 leaves all tabs unselected.
            tabItem.setSelected(tabItem.index == index);
        }
    }

    /**
     * Holds one tab's views and its normal and selected text, colour, icon and background, and
     * switches between them in setSelected.
     */
    public static class TabItem implements View.OnClickListener {
        private Context context;
        private TabItemListener listener;

        private int index;
        private View root;
        private TextView label;
        private ImageView icon;
        private ImageView tipsIcon;
        private TextView tipsNumber;

        private int textColorNormal, textColorSelected;
        private String textNormal, textSelected;
        private Drawable iconNormal, iconSelected;
        private Drawable backgroundNormal, backgroundSelected;

        public TabItem(int index, View root, ImageView img) {
            this.root = root;
            this.index = index;
            this.icon = img;
            root.setOnClickListener(this);
            context = img.getContext();
            // Stays hidden until setContent or setDrawables makes it visible.
            root.setVisibility(GONE);
        }

        public TabItem(int index, View root, TextView label, ImageView img, ImageView tipsIcon, TextView tipsNumber) {
            this.root = root;
            this.index = index;
            this.label = label;
            this.icon = img;
            this.tipsIcon = tipsIcon;
            this.tipsNumber = tipsNumber;
            root.setOnClickListener(this);
            // The context comes from the label, so the label must not be null in this form.
            context = label.getContext();
            root.setVisibility(GONE);
        }

        public void setContent(String textNormal, String textSelected,
                               int textColorNormal, int textColorSelected,
                               Drawable iconNormal, Drawable iconSelected,
                               Drawable backgroundNormal, Drawable backgroundSelected){
            this.textColorNormal = textColorNormal;
            this.textColorSelected = textColorSelected;

            this.textNormal = textNormal;
            this.textSelected = textSelected;

            this.iconNormal = iconNormal;
            this.iconSelected = iconSelected;

            this.backgroundNormal = backgroundNormal;
            this.backgroundSelected = backgroundSelected;

            // Applies the normal look right away, so a tab that was selected shows unselected
            // until setTabSelect runs again.
            setSelected(false);
            root.setVisibility(VISIBLE);
        }
        
        /**
         * Leaves label text and colours unchanged, so for a labelled tab they keep whatever
         * setContent last set, or null text and colour 0 if it never ran.
         */
        public void setDrawables(Drawable iconNormal, Drawable iconSelected, Drawable backgroundNormal, Drawable backgroundSelected){
            this.iconNormal = iconNormal;
            this.iconSelected = iconSelected;
            this.backgroundNormal = backgroundNormal;
            this.backgroundSelected = backgroundSelected;
            setSelected(false);
            root.setVisibility(VISIBLE);
        }

        public void setSelected(boolean selected) {
            // Null checks let the image-only tab skip the label, which it lacks.
            if (icon != null)
                icon.setImageDrawable(selected ? iconSelected : iconNormal);
            if (label != null) {
                label.setTextColor(selected ? textColorSelected : textColorNormal);
                label.setText(selected ? textSelected : textNormal);
            }
            root.setBackground(selected ? backgroundSelected : backgroundNormal);
        }

        public void setListener(TabItemListener listener) {
            this.listener = listener;
        }

        @Override
        @SensorsDataInstrumented
        public void onClick(View view) {
            if (listener != null)
                listener.onItemClick(index);
            // After the listener runs, the click is also passed to the Sensors Data analytics
            // tracking helper.
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        }

        public interface TabItemListener {
            void onItemClick(int index);
        }

        /**
         * The argument acts as a flag, not a View visibility constant: 0 hides the dot and any
         * other value shows it; the number badge is always hidden, so the two never show at once.
         */
        public void setTipsVisible(int visible) {
            tipsIcon.setVisibility(visible == 0 ? GONE : VISIBLE);
            tipsNumber.setVisibility(GONE);
        }

        /**
         * 0 hides the badge and values above 99 are capped, e.g. 150 shows "99+" and 7 shows "7";
         * the dot is always hidden. Only the six-argument constructor sets the badge views.
         */
        public void setTipsNumber(int number) {
            tipsIcon.setVisibility(GONE);
            tipsNumber.setVisibility(number == 0 ? GONE : VISIBLE);
            tipsNumber.setText(number > 99 ? "99+" : String.valueOf(number));
        }
    }

    public interface TabSelectListener {
        void onTabSelected(int index);
    }
}
