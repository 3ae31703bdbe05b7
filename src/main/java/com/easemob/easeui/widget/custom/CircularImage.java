/*
 * Supplies the mask that the MaskedImage base class asks for through createMask: an opaque black
 * oval filling the view's current bounds, drawn with anti-aliasing so its edge is smooth.
 */
package com.easemob.easeui.widget.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

public class CircularImage extends MaskedImage {

	public CircularImage(Context context) {
		super(context);
	}

	public CircularImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircularImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public Bitmap createMask() {
		// Uses the view's current size, so this must run after layout; a zero width or height
		// makes createBitmap throw.
		Bitmap mask = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mask);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xff000000);

		float width = getWidth();
		float height = getHeight();
		// The oval fills the whole rectangle, so a 100x60 view gets an ellipse and only a square
		// view gets a circle.
		canvas.drawOval(new RectF(0, 0, width, height), paint);
		return mask;
	}
}
