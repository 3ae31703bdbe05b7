/*
 * Builds one shared image loader on first use. It decodes bitmaps as RGB_565 and shows the same
 * drawable both while an image loads and after a load fails. The context of the first caller
 * creates the loader; later calls return the cached loader whatever context they pass. The
 * drawables are read through the application context.
 */
package com.galveren.flippedjxb.sdk.Help;

import android.content.Context;
import android.graphics.Bitmap;

import com.iss.access.BitmapLoader;
import com.iss.access.bitmap.BitmapDisplayConfig;
import com.galveren.flippedjxb.sdk.R;

public class BitmapHelp {

	private static BitmapLoader bitmapUtils;

	private BitmapHelp() {
	}

	public static BitmapLoader getBitmapUtils(Context mContext) {
		if (bitmapUtils == null) {
			bitmapUtils = new BitmapLoader(mContext);
			BitmapDisplayConfig bitmapDisplayConfig = new BitmapDisplayConfig();
			bitmapDisplayConfig.setBitmapConfig(Bitmap.Config.RGB_565);
			bitmapDisplayConfig.setLoadingDrawable(mContext.getApplicationContext().getResources().getDrawable(R.drawable.ienglish_fail_img));
			bitmapDisplayConfig.setLoadFailedDrawable(mContext.getApplicationContext().getResources().getDrawable(R.drawable.ienglish_fail_img));
			bitmapUtils.setDisplayConfig(bitmapDisplayConfig);
		}
		return bitmapUtils;
	}

}
