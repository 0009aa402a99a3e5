/*
 * Rounds a bitmap's corners by masking. A black rounded rectangle is drawn on a transparent
 * ARGB_8888 bitmap of the same size. The source is then drawn over it in SRC_IN mode, which keeps
 * source pixels only where the mask is opaque.
 */
package com.zentetro.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class BitmapHelper {

	/** Copy of the bitmap with its corners rounded by radiusDp density-independent pixels. */
	public static Bitmap getRoundedCornerBitmap(Context context, Bitmap bitmap, int radiusDp) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		// The radius is given in dp, so radiusDp 8 on a screen of density 2.0 gives 16 pixels.
		float radius = radiusDp * context.getResources().getDisplayMetrics().density;

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
