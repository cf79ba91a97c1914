/*
 * Computes decoder sample sizes from pixel dimensions or a scale factor, and resizes, center-crops
 * and JPEG-encodes bitmaps. The scale and crop methods draw the source onto a new bitmap through a
 * scaled Canvas with filtering and dithering, keeping the source's config (RGB_565 when it reports
 * none). They return the input itself when no resizing is needed and recycle the source only when
 * asked and a new bitmap was made.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.FloatMath;

import java.io.ByteArrayOutputStream;

/**
 * 图片操作
 *
 */
public class BitmapUtils {
	static Logger2 logger = CrashlyticsLogger.getInstance();
	/**
	 * Computes a sample size from the bitmap size and minSideLength,
	 * as a power of two up to 8 and a multiple of 8 above.
	 */
	public static int computeSampleSize(int width, int height, int minSideLength) {
		// Integer division: 1000x600 with minSideLength 100 gives max(10, 6) = 10, which lands in
		// the multiple-of-8 branch as 8; 3000x2000 gives 30, cut to 24.
		final int initialSize = Math.max(width / minSideLength, height / minSideLength);

		return initialSize <= 1 ? 1 :
			initialSize <= 8 ? MathUtils.floorPowerOfTwo(initialSize) : initialSize / 8 * 8;
	}

	public static int computeSampleSizeForScale(float scale) {
		// The inverse scale is floored and then rounded down by the same rules as
		// computeSampleSize; scale 0.1 gives 10, then 10 / 8 * 8 = 8.
		int size = (int) FloatMath.floor(1f / scale);
		return (size <= 1 ? 1 :
			size <= 8 ? MathUtils.floorPowerOfTwo(size) : size / 8 * 8);
	}

	public static int computeCeilSampleSize(float scale) {
		MathUtils.checkArgument(scale > 0);
		// Rounds up instead of down and never below 1; scale 0.08 gives ceil(12.5) = 13, then (13
		// + 7) / 8 * 8 = 16.
		int initialSize = Math.max(1, (int) FloatMath.ceil(1f / scale));
		return initialSize <= 8 ? MathUtils.ceilPowerOfTwo(initialSize) : (initialSize + 7) / 8 * 8;
	}

	public static Bitmap scaleBitmap(Bitmap in, float scale,
			boolean recycle) {
		int width = Math.round(scale * in.getWidth());
		int height = Math.round(scale * in.getHeight());
		// Unchanged rounded size returns the same object, which is never recycled here even when
		// recycle is true.
		if (width == in.getWidth()
				&& height == in.getHeight()) return in;
		Bitmap out = Bitmap.createBitmap(width, height, getSafeConfig(in));
		Canvas canvas = new Canvas(out);
		canvas.scale(scale, scale);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		canvas.drawBitmap(in, 0, 0, paint);
		// Recycled only after drawing, because drawBitmap still reads from in.
		if (recycle) in.recycle();
		return out;
	}

	/**
	 * 获取当前bitmap对象的Config参数
	 */
	private static Bitmap.Config getSafeConfig(Bitmap in) {
		Bitmap.Config config = in.getConfig();
		// getConfig can report null, so createBitmap is given RGB_565 instead.
		return config != null ? config : Bitmap.Config.RGB_565;
	}

	public static Bitmap scaleDownToFit(Bitmap in, int maxLength, boolean recycle) {
		// 2000x1000 with maxLength 500 gives min(0.25, 0.5) = 0.25, so 500x250; a bitmap already
		// within maxLength is returned as is.
		float scale = Math.min((float) maxLength / in.getWidth(), (float) maxLength / in.getHeight());
		return scale >= 1.0f ? in : scaleBitmap(in, scale, recycle);
	}

	public static Bitmap centerCropToSquare(Bitmap in, int sideLength, boolean recycle) {
		int w = in.getWidth(), h = in.getHeight();
		if (w == sideLength && h == sideLength) return in;

		// The shorter side is scaled to sideLength, so the longer side overflows and the square
		// bounds cut it off.
		float scale = (float) sideLength / Math.min(w, h);
		Bitmap out = Bitmap.createBitmap(sideLength, sideLength, getSafeConfig(in));
		w = Math.round(scale * in.getWidth());
		h = Math.round(scale * in.getHeight());
		Canvas canvas = new Canvas(out);
		// Translating before scaling keeps the offset in output pixels; 400x200 to 100 gives scale
		// 0.5, a 200x100 image and an offset of (-50, 0).
		canvas.translate((sideLength - w) / 2f, (sideLength - h) / 2f);
		canvas.scale(scale, scale);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		canvas.drawBitmap(in, 0, 0, paint);
		if (recycle) in.recycle();
		return out;
	}

	public static byte[] toJpegBytes(Bitmap bitmap) {
		return toJpegBytes(bitmap, 90);
	}

	public static byte[] toJpegBytes(Bitmap bitmap, int quality) {
		// 64 KiB is only the starting capacity; the stream grows to fit the encoded data.
		ByteArrayOutputStream stream = new ByteArrayOutputStream(65536);
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
		return stream.toByteArray();
	}



}
