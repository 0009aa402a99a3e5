/*
 * Draws a bitmap decoded from a resource at the top-left corner, then draws a white, bold,
 * horizontally centred text label over it, either near the bottom edge or near the vertical
 * middle. Its intrinsic size is the bitmap's size, so a view using it sizes itself to the image.
 */
package com.zentetro.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class ImageStateDrawable extends Drawable {

	/**
	 * Margins and title size are in density-independent units and are multiplied by scale before
	 * use.
	 */
	private static final float DEFAULT_TOP_MARGIN = 5f;
	private static final float DEFAULT_LEFT_MARGIN = 1f;
	private static final float DEFAULT_BOTTOM_MARGIN = 20f;
	private static final float DEFAULT_TITLE_SIZE = 14f;
	/**
	 * These values match SbImageButton's public gravity constants, which callers pass in.
	 */
	private static final int LABEL_GRAVITY_BOTTOM = 0x1;
	private static final int LABEL_GRAVITY_CENTER = 0x2;
	Context context;
	private Bitmap bitmap;
	private String label;
	private int gravity;
	private boolean isChecked;
	/**
	 * This field is static, so every instance draws with the density read by the most recently
	 * constructed instance.
	 */
	private static float scale;

	public ImageStateDrawable(Context context, int imageID, String label,
			int gravity) {
		this.context = context;
		this.label = label;
		this.gravity = gravity;
		scale = context.getResources().getDisplayMetrics().density;
		// The bitmap is decoded once here; draw and both intrinsic-size methods dereference it.
		bitmap = BitmapFactory.decodeResource(context.getResources(), imageID);
	}

	@Override
	public void draw(Canvas canvas) {
		int x = 0;
		int y = 0;
		canvas.drawColor(Color.TRANSPARENT);

		Paint myPaint = new Paint();
		myPaint.setColor(Color.WHITE);
		myPaint.setStyle(Paint.Style.FILL);
		myPaint.setTextSize(scale * DEFAULT_TITLE_SIZE);
		myPaint.setTypeface(Typeface.DEFAULT_BOLD);
		myPaint.setTextAlign(Paint.Align.CENTER);
		myPaint.setAntiAlias(true);

		canvas.drawBitmap(bitmap, x, y, myPaint);
		// Any gravity other than the centre value, the bottom value included, takes the else
		// branch.
		if(gravity==LABEL_GRAVITY_CENTER){
			// The text is centre-aligned, so x is the label's midpoint and y is its baseline; with
			// density 2 and a 100x80 bitmap this gives x = 2 + 50 = 52 and y = 10 + 40 = 50.
			canvas.drawText(label, (DEFAULT_LEFT_MARGIN * scale)+(bitmap.getWidth() / 2.0f),
					(DEFAULT_TOP_MARGIN * scale) + (bitmap.getHeight() / 2.0f), myPaint);
		} else{
			// The baseline sits 20 dp above the bottom; with density 2 and an 80 px tall bitmap, y
			// = 80 - 40 = 40.
			canvas.drawText(label, bitmap.getWidth() / 2.0f,
					bitmap.getHeight() - (scale * DEFAULT_BOTTOM_MARGIN),
					myPaint);
		}

	}

	@Override
	public void setAlpha(int alpha) {
	};

	@Override
	public void setColorFilter(ColorFilter cf) {
	};

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	};

	@Override
	public int getIntrinsicHeight() {
		return bitmap.getHeight();
	};

	@Override
	public int getIntrinsicWidth() {

		return bitmap.getWidth();
	};
}
