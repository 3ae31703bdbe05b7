package com.galveren.flippedjxb.sdk.Help;

import android.content.Context;
import android.graphics.Bitmap;

import com.iss.access.a_2;
import com.iss.access.bitmap.c_2;
import com.galveren.flippedjxb.sdk.R;

public class BitmapHelp {

	private static a_2 bitmapUtils;

	private BitmapHelp() {
	}

	/**
	 * Built once and cached. Later calls ignore their context.
	 */
	public static a_2 getBitmapUtils(Context mContext) {
		if (bitmapUtils == null) {
			bitmapUtils = new a_2(mContext);
			c_2 bitmapDisplayConfig = new c_2();
			// RGB_565 stores two bytes per pixel and has no alpha channel.
			bitmapDisplayConfig.a(Bitmap.Config.RGB_565);
			// The same failure image is passed to both settings.
			bitmapDisplayConfig.a(mContext.getApplicationContext().getResources().getDrawable(R.drawable.ienglish_fail_img));
			bitmapDisplayConfig.b(mContext.getApplicationContext().getResources().getDrawable(R.drawable.ienglish_fail_img));
			bitmapUtils.a(bitmapDisplayConfig);
		}
		return bitmapUtils;
	}

}
