/*
 * Draws a bitmap stretched to fill the drawable's bounds and reports the bitmap's size as its
 * intrinsic size; alpha and colour filter calls are accepted but change nothing.
 */
package eu.dalsano.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A Drawable that draws one bitmap into its bounds.
 */
public class FastBitmapDrawable extends Drawable {

	private final Bitmap mBitmap;

	public FastBitmapDrawable(Bitmap b) {
		mBitmap = b;
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawBitmap(mBitmap, null, getBounds(), null);
	}

	@Override
	public int getOpacity() {
		// Reported as translucent whatever the bitmap holds, so views still draw what lies behind
		// it.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getIntrinsicWidth() {
		return mBitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap.getHeight();
	}
}
