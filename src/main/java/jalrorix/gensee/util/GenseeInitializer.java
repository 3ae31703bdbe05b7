package jalrorix.gensee.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.gensee.chat.gif.SpanResource;

import jalrorix.gensee.R;

/**
 * Hands the chat emoticons (code, the file name rich text calls them by, picture) to the live-class
 * SDK before the chat shows them. Registering again replaces the same entries.
 */
public class GenseeInitializer {

    public static void init(Context context) {
        Resources res = context.getResources();
        String[] codes = res.getStringArray(R.array.gensee_brow_codes);
        String[] files = res.getStringArray(R.array.gensee_brow_files);
        TypedArray icons = res.obtainTypedArray(R.array.gensee_brow_icons);
        for (int i = 0; i < codes.length; i++) {
            SpanResource.putBrow(codes[i], files[i], icons.getDrawable(i));
        }
        icons.recycle();
    }
}
