/*
 * Draws a fixed bitmap unscaled and reports its pixel size as the intrinsic size, so a view can
 * size itself to the bitmap.
 */
package com.fenterex.notes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A Drawable that draws its bitmap at its bounds' top left corner, unscaled.
 */
public class FastBitmapDrawable extends Drawable {
	private final Bitmap mBitmap;

	public FastBitmapDrawable(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawBitmap(mBitmap, getBounds().left, getBounds().top, null);
	}

	@Override
	public int getIntrinsicWidth() {
		return mBitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap.getHeight();
	}

	@Override
	public int getOpacity() {
		// Reported as translucent whatever the bitmap holds, so the content behind it is still
		// drawn.
		return PixelFormat.TRANSLUCENT;
	}

	/**
	 * Alpha and colour filters have no effect, since draw always passes a null paint.
	 */
	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}
}
