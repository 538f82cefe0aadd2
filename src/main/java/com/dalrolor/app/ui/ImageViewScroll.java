/*
 * Shows one photo in a MATRIX-scaled ImageView whose own Matrix holds the current scale and
 * offset; every method edits that matrix and then applies it with setImageMatrix. Fitting and
 * centring depend on the stored image size and on PhotoImgCaptureActivity's static galleryWidth
 * and galleryHeight, which must be set before a bitmap arrives. The timed variants animate through
 * the view's Handler and repost themselves every 10 ms until the duration has passed.
 */
package com.dalrolor.app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.ImageView;

import com.app.dianzi.camera.PhotoImgCaptureActivity;

/**
 * 可缩放、平移的图片，由GalleryScroll的手势驱动
 */
public class ImageViewScroll extends ImageView {

    // 图片原始宽高
    private int imageWidth;
    private int imageHeight;

    private Matrix matrix = new Matrix();
    private Handler handler = new Handler();

    public ImageViewScroll(Context context, int imageWidth, int imageHeight) {
        super(context);
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        setScaleType(ScaleType.MATRIX);
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    /**
     * 新图片按适应Gallery的比例居中显示
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        float rate = getScaleRate();
        matrix.reset();
        matrix.postScale(rate, rate);
        // Example: an 800x600 image in a 480x800 gallery gets rate min(0.6, 1.33) = 0.6, is shown
        // at 480x360, and is shifted by (0, 220).
        matrix.postTranslate((PhotoImgCaptureActivity.galleryWidth - imageWidth * rate) / 2,
                (PhotoImgCaptureActivity.galleryHeight - imageHeight * rate) / 2);
        setImageMatrix(matrix);
    }

    // 当前缩放倍数
    public float getScale() {
        float[] v = new float[9];
        matrix.getValues(v);
        // Reads only the horizontal scale, which relies on every scaling here being uniform.
        return v[Matrix.MSCALE_X];
    }

    // 图片刚好适应Gallery时的缩放倍数
    public float getScaleRate() {
        if (imageWidth <= 0 || imageHeight <= 0) {
            return 1f;
        }
        // The smaller ratio makes the whole image fit; a width or height of zero or less falls
        // back to 1 so there is no division by zero.
        return Math.min((float) PhotoImgCaptureActivity.galleryWidth / imageWidth,
                (float) PhotoImgCaptureActivity.galleryHeight / imageHeight);
    }

    /**
     * 以(centerX, centerY)为中心缩放到scale倍；center为true时，小于Gallery的方向居中
     */
    public void zoomTo(float scale, float centerX, float centerY, boolean center) {
        // Converts the absolute target into a relative factor: going from 0.5 to 1.0 applies a
        // factor of 2 around the given point.
        float delta = scale / getScale();
        matrix.postScale(delta, delta, centerX, centerY);
        if (center) {
            float[] v = new float[9];
            matrix.getValues(v);
            float width = imageWidth * v[Matrix.MSCALE_X];
            float height = imageHeight * v[Matrix.MSCALE_Y];
            if (width <= PhotoImgCaptureActivity.galleryWidth) {
                // Moves the left edge to (galleryWidth - width) / 2 by cancelling the current
                // offset; a 400-pixel-wide image in a 480 gallery ends up at x = 40.
                matrix.postTranslate((PhotoImgCaptureActivity.galleryWidth - width) / 2
                        - v[Matrix.MTRANS_X], 0);
            }
            if (height <= PhotoImgCaptureActivity.galleryHeight) {
                matrix.postTranslate(0, (PhotoImgCaptureActivity.galleryHeight - height) / 2
                        - v[Matrix.MTRANS_Y]);
            }
        }
        setImageMatrix(matrix);
    }

    /**
     * 在durationMs毫秒内逐步缩放到scale倍
     */
    public void zoomTo(final float scale, final float centerX, final float centerY,
                       final float durationMs) {
        final float oldScale = getScale();
        final long startTime = SystemClock.uptimeMillis();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Elapsed time is capped at the duration, so the final frame lands exactly on
                // scale and ends the reposting.
                float now = Math.min(durationMs, SystemClock.uptimeMillis() - startTime);
                // Interpolates linearly from the scale captured at the start, so the zoom stays on
                // that straight path from start to target whatever other changes are made to the
                // matrix during the animation.
                zoomTo(oldScale + (scale - oldScale) * now / durationMs, centerX, centerY, true);
                if (now < durationMs) {
                    handler.postDelayed(this, 10);
                }
            }
        });
    }

    public void postTranslate(float dx, float dy) {
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    /**
     * 在durationMs毫秒内逐步纵向平移dy
     */
    public void postTranslateDur(final float dy, final float durationMs) {
        final long startTime = SystemClock.uptimeMillis();
        handler.post(new Runnable() {
            float moved = 0;

            @Override
            public void run() {
                float now = Math.min(durationMs, SystemClock.uptimeMillis() - startTime);
                // Only the difference from what has already been applied is moved, so the steps
                // add up to dy exactly: with dy 100 over 200 ms, a frame at 50 ms moves 25 and the
                // next at 120 ms moves 35.
                float target = dy * now / durationMs;
                postTranslate(0, target - moved);
                moved = target;
                if (now < durationMs) {
                    handler.postDelayed(this, 10);
                }
            }
        });
    }
}
