/*
 * Splits the chat emoticons from SpanResource into ViewPager pages of up to 18 icons in a 6-column
 * grid. The constructor copies the map in its insertion order and removes the entry keyed by the
 * gensee_admin_cn string. It then snapshots the keys into browKeySet and works out the page count.
 * Each page's grid adapter covers an inclusive slice of that array, and tapping an icon passes its
 * key to OnBrowClickListener.
 */
package jalrorix.gensee;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.gensee.chat.gif.SpanResource;

import java.util.LinkedHashMap;
import java.util.Map;

public class ChatViewPageAdapter extends PagerAdapter {

    interface OnBrowClickListener {
        void onBrowClick(String key);
    }

    Map<String, Drawable> browMap = new LinkedHashMap<String, Drawable>();
    Context context;
    Object[] browKeySet;
    static final int PAGE_SIZE = 18;
    int pageCount;

    OnBrowClickListener callback;

    public ChatViewPageAdapter(Context context, OnBrowClickListener callback) {
        this.context = context;
        this.callback = callback;
        browMap.putAll(SpanResource.getBrowMap(context));
        // The entry must exist: setBounds runs on the looked-up drawable before the entry is
        // removed.
        Drawable drawable = browMap.get(context.getString(R.string.gensee_admin_cn));
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
        browMap.remove(context.getString(R.string.gensee_admin_cn));

        // Keys follow LinkedHashMap insertion order, so each index always maps to the same icon on
        // the same page.
        browKeySet = browMap.keySet().toArray();
        int size = browMap.size();
        // Ceiling division: 40 keys give 2 full pages plus a 4-icon page, so 3.
        this.pageCount = size % PAGE_SIZE  == 0 ? (size / PAGE_SIZE) : (size / PAGE_SIZE + 1);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.chat_gridview_expression_layout, container, false);
        GridView expressionGrid = (GridView) view.findViewById(R.id.allexpressionGrid);
        int s, e;
        s = position * PAGE_SIZE;

        // End indexes are inclusive. A full page p covers p*18 to p*18+17; the last page ends at
        // the final key. With 40 keys, page 2 gets s=36 and e=36+4-1=39.
        if (position != pageCount -1 )
            e = (position + 1) * PAGE_SIZE -1;
        else
            e = s + (browKeySet.length - position * PAGE_SIZE) -1 ;

        expressionGrid.setNumColumns(6);
        expressionGrid.setAdapter(new ExpressionGridAdapter(s, e));
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // instantiateItem returns the page view itself, so identity comparison is enough.
        return arg0 == (arg1);
    }

    private class ExpressionGridAdapter extends BaseAdapter {
        int startIndex, endIndex;

        ExpressionGridAdapter(int startIndex, int endIndex) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }

        @Override
        public int getCount() {
            // Adds 1 because both ends are inclusive.
            return endIndex - startIndex + 1;
        }

        @Override
        public Object getItem(int position) {
            return browKeySet[startIndex + position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = new ImageView(parent.getContext());
            }
            ImageView iv = (ImageView) convertView;
            final String key = (String) getItem(position);
            iv.setImageDrawable(browMap.get(key));
            // The listener is set again on every bind, so a recycled ImageView reports its current
            // key.
            iv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (callback != null)
                        callback.onBrowClick(key);
                }
            });
            return iv;
        }

    }

}
