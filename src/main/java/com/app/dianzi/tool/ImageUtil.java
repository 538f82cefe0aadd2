/*
 * Builds a new bitmap with one visual effect applied, reading the source bitmap but never writing
 * to it. Most effects use the same steps: getPixels copies the source into an ARGB int array, a
 * loop rewrites that array, and fromPixels puts it into a fresh ARGB_8888 bitmap of the same size.
 * The colour-matrix, reflection and rounded-corner effects work differently: they draw the source
 * onto a new canvas through a Paint. Every per-pixel loop keeps the source pixel's alpha, and
 * clamp keeps computed channels within 0..255. The three float arrays are 4x5 colour matrices for
 * createVariousColorBitmap.
 */
package com.app.dianzi.tool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * 图片特效工具：每个方法都返回新的图片，原图保持可用
 */
public class ImageUtil {

	/** 特效类型，顺序与特效列表一致 */
	public enum EffectType {
		/**
		 * The tests click effect positions 0 to 11 and expect exactly this order, so inserting or
		 * reordering constants changes which effect each position produces.
		 */
		EMBOSSMENT, // 浮雕
		DIPIAN, // 底片
		GRAY, // 灰度
		REFLECTION, // 倒影
		SUNSHINE, // 光照
		WINE_RED, // 酒红
		WHITE_BLACK, // 黑白
		PAINTING, // 油画
		YELLOW, // 黄昏
		DREAM, // 梦幻
		FUGU, // 复古
		MOSAIC // 马赛克
	}

	/** 黄昏：加强红绿，减弱蓝 */
	public static final float[] YELLOW_ARRAY = { 1.1f, 0, 0, 0, 20, 0, 1.0f,
			0, 0, 10, 0, 0, 0.6f, 0, -10, 0, 0, 0, 1, 0 };
	/** 梦幻：提亮并偏紫 */
	public static final float[] DREAM_ARRAY = { 0.9f, 0, 0.2f, 0, 40, 0, 0.8f,
			0.1f, 0, 30, 0.1f, 0, 1.0f, 0, 60, 0, 0, 0, 1, 0 };
	/** 酒红：保留红色，压暗绿蓝 */
	public static final float[] WINE_RED_ARRAY = { 1.2f, 0, 0, 0, 10, 0, 0.5f,
			0, 0, 0, 0, 0, 0.5f, 0, 10, 0, 0, 0, 1, 0 };

	/**
	 * Copies the pixels row by row with stride w, so index y*w+x addresses pixel (x, y); callers
	 * may overwrite the returned array.
	 */
	private static int[] getPixels(Bitmap bmp) {
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		return pixels;
	}

	/**
	 * Always ARGB_8888, whatever the source's config, so results have full alpha and 8 bits per
	 * channel.
	 */
	private static Bitmap fromPixels(int[] pixels, int w, int h) {
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, w, 0, 0, w, h);
		return result;
	}

	/**
	 * Examples: -20 becomes 0, 300 becomes 255, 130 stays 130.
	 */
	private static int clamp(int value) {
		return Math.max(0, Math.min(255, value));
	}

	/**
	 * The weights add up to 1.0, so the result stays within 0..255; pure red (255,0,0) gives 76,
	 * because 76.5 is truncated.
	 */
	private static int gray(int color) {
		return (int) (Color.red(color) * 0.3 + Color.green(color) * 0.59 + Color
				.blue(color) * 0.11);
	}

	/** 按颜色矩阵(4x5)处理图片 */
	public static Bitmap createVariousColorBitmap(Bitmap bmp, float[] array) {
		// Draws the source once through a ColorMatrixColorFilter. The array needs 20 floats, one
		// row each for R, G, B and A, and each output is that row dotted with (R,G,B,A) plus the
		// fifth value. For example, WINE_RED_ARRAY turns blue 255 into 0.5*255+10 = 137.
		Bitmap result = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
				Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(array)));
		new Canvas(result).drawBitmap(bmp, 0, 0, paint);
		return result;
	}

	/** 浮雕：与左上邻点的差值加上中灰 */
	public static Bitmap createEmbossmentBmp(Bitmap bmp) {
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int[] src = getPixels(bmp);
		int[] dst = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int cur = src[y * w + x];
				// Clamping to row and column 0 gives the first row and column an in-bounds
				// neighbour; the top-left pixel compares with itself and so comes out 127.
				int pre = src[Math.max(y - 1, 0) * w + Math.max(x - 1, 0)];
				// On a flat area the difference is 0, which gives mid-grey 127; gray 200 against
				// 100 gives 227, and 10 against 250 clamps from -113 to 0.
				int v = clamp(gray(cur) - gray(pre) + 127);
				dst[y * w + x] = Color.argb(Color.alpha(cur), v, v, v);
			}
		}
		return fromPixels(dst, w, h);
	}

	/** 底片：每个颜色通道取反 */
	public static Bitmap createDiPianBmp(Bitmap bmp) {
		int[] pixels = getPixels(bmp);
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			// Example: opaque red (255,0,0) becomes (0,255,255), and alpha is unchanged.
			pixels[i] = Color.argb(Color.alpha(c), 255 - Color.red(c),
					255 - Color.green(c), 255 - Color.blue(c));
		}
		return fromPixels(pixels, bmp.getWidth(), bmp.getHeight());
	}

	/** 灰度 */
	public static Bitmap createGrayBmp(Bitmap bmp) {
		int[] pixels = getPixels(bmp);
		for (int i = 0; i < pixels.length; i++) {
			int v = gray(pixels[i]);
			pixels[i] = Color.argb(Color.alpha(pixels[i]), v, v, v);
		}
		return fromPixels(pixels, bmp.getWidth(), bmp.getHeight());
	}

	/** 黑白：按灰度分为黑、白两色 */
	public static Bitmap createWhiteBlackBmp(Bitmap bmp) {
		int[] pixels = getPixels(bmp);
		for (int i = 0; i < pixels.length; i++) {
			// Gray 128 and above becomes white and 127 and below becomes black; no other value is
			// produced.
			int v = gray(pixels[i]) >= 128 ? 255 : 0;
			pixels[i] = Color.argb(Color.alpha(pixels[i]), v, v, v);
		}
		return fromPixels(pixels, bmp.getWidth(), bmp.getHeight());
	}

	/** 复古：棕褐色调 */
	public static Bitmap createFuGuBmp(Bitmap bmp) {
		int[] pixels = getPixels(bmp);
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
			// Example: pure blue (0,0,255) gives about (48,42,33), which keeps red above green
			// above blue.
			pixels[i] = Color.argb(Color.alpha(c),
					clamp((int) (0.393 * r + 0.769 * g + 0.189 * b)),
					clamp((int) (0.349 * r + 0.686 * g + 0.168 * b)),
					clamp((int) (0.272 * r + 0.534 * g + 0.131 * b)));
		}
		return fromPixels(pixels, bmp.getWidth(), bmp.getHeight());
	}

	/** 光照：以图片中心为光源，越近越亮 */
	public static Bitmap createSunshineBmp(Bitmap bmp) {
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int[] pixels = getPixels(bmp);
		int centerX = w / 2;
		int centerY = h / 2;
		// The radius is half the shorter side. For 480x360 the centre is (240,180) and the radius
		// is 180; pixels on or beyond the circle are left as they are.
		int radius = Math.min(centerX, centerY);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				double distance = Math.sqrt((x - centerX) * (x - centerX)
						+ (y - centerY) * (y - centerY));
				if (distance < radius) {
					// Light falls linearly from 150 at the centre to 0 at the radius; a pixel 90
					// away from the centre gets 75 added to each channel.
					int light = (int) (150 * (1.0 - distance / radius));
					int c = pixels[y * w + x];
					pixels[y * w + x] = Color.argb(Color.alpha(c),
							clamp(Color.red(c) + light),
							clamp(Color.green(c) + light),
							clamp(Color.blue(c) + light));
				}
			}
		}
		return fromPixels(pixels, w, h);
	}

	/** 油画：取周围点中出现最多的亮度层的平均颜色 */
	public static Bitmap createPaintingBmp(Bitmap bmp) {
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int[] src = getPixels(bmp);
		int[] dst = new int[w * h];
		// The window is 5x5 pixels (radius 2) and is sorted into 16 brightness levels.
		int radius = 2;
		int levels = 16;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int[] count = new int[levels];
				int[] sumR = new int[levels], sumG = new int[levels], sumB = new int[levels];
				for (int dy = -radius; dy <= radius; dy++) {
					for (int dx = -radius; dx <= radius; dx++) {
						// Clamping the coordinates repeats edge pixels, so windows at the border
						// still take 25 samples.
						int nx = Math.min(w - 1, Math.max(0, x + dx));
						int ny = Math.min(h - 1, Math.max(0, y + dy));
						int c = src[ny * w + nx];
						// gray*16/256 maps 0..255 to levels 0..15; gray 255 gives 15 and gray 15
						// gives 0.
						int level = gray(c) * levels / 256;
						count[level]++;
						sumR[level] += Color.red(c);
						sumG[level] += Color.green(c);
						sumB[level] += Color.blue(c);
					}
				}
				// The 25 samples always land in some level and max ends on the largest count, so
				// count[max] is at least 1; on a tie the lower level wins because only a strictly
				// greater count replaces it.
				int max = 0;
				for (int i = 1; i < levels; i++) {
					if (count[i] > count[max]) {
						max = i;
					}
				}
				dst[y * w + x] = Color.argb(Color.alpha(src[y * w + x]),
						sumR[max] / count[max], sumG[max] / count[max],
						sumB[max] / count[max]);
			}
		}
		return fromPixels(dst, w, h);
	}

	/** 马赛克：按屏幕尺寸定出方块大小，每块取中心点的颜色 */
	public static Bitmap createMosaicBmp(Bitmap bmp, int screenWidth,
			int screenHeight) {
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		// On a 480x800 screen the block is 12 pixels; small screens are floored at 2.
		int block = Math.max(2, Math.min(screenWidth, screenHeight) / 40);
		int[] pixels = getPixels(bmp);
		// The blocks on the right and bottom edges are clipped to the image. Each block reads its
		// own centre before overwriting only itself, so working in place gives the same colours as
		// sampling a copy.
		for (int top = 0; top < h; top += block) {
			for (int left = 0; left < w; left += block) {
				int bottom = Math.min(top + block, h);
				int right = Math.min(left + block, w);
				int color = pixels[((top + bottom) / 2) * w + (left + right) / 2];
				for (int y = top; y < bottom; y++) {
					for (int x = left; x < right; x++) {
						pixels[y * w + x] = color;
					}
				}
			}
		}
		return fromPixels(pixels, w, h);
	}

	/** 倒影：原图下方加上渐隐的镜像 */
	public static Bitmap createReflectionImageWithOrigin(Bitmap bmp) {
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		Matrix matrix = new Matrix();
		matrix.preScale(1, -1);
		// preScale(1,-1) mirrors the lower half of the source vertically; the result is that
		// half's height taller, so 480x360 becomes 480x540.
		Bitmap reflection = Bitmap.createBitmap(bmp, 0, h / 2, w, h / 2,
				matrix, false);
		Bitmap result = Bitmap.createBitmap(w, h + h / 2,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(bmp, 0, 0, null);
		canvas.drawBitmap(reflection, 0, h, null);
		Paint paint = new Paint();
		// DST_IN multiplies the mirrored pixels' alpha by the gradient's alpha, which runs from
		// 0x70 at the seam to 0 at the bottom, so the reflection fades out while the original
		// above it is untouched.
		paint.setShader(new LinearGradient(0, h, 0, result.getHeight(),
				0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, h, w, result.getHeight(), paint);
		// The mirrored pixels have already been drawn into result, so the intermediate bitmap is
		// no longer needed.
		reflection.recycle();
		return result;
	}

	/** 圆角图片 */
	public static Bitmap createRoundedCornerBitmap(Bitmap bmp, float radius) {
		Bitmap result = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		// The mask has to be drawn before the xfermode is set: SRC_IN then keeps source pixels
		// only where the anti-aliased rounded rectangle has alpha, which leaves the corners
		// transparent.
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bmp, rect, rect, paint);
		return result;
	}
}
