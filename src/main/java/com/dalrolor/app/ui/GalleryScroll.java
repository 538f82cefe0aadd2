/*
 * Shows one photo at a time in a Gallery and lets the selected ImageViewScroll be pinch-zoomed,
 * double-tap zoomed and panned. A horizontal drag pages the gallery only when the image fits the
 * gallery or its edge has been reached. The touch listener handles two-finger zoom and the limits
 * on release. onScroll chooses between panning the image and paging. onTouchEvent feeds the
 * double-tap detector and pulls vertical gaps back on release. These handlers share canZoom,
 * isTwoPointer, pointf and imageView. Scroll and fling also write the selected index and file name
 * into static fields of PhotoImgCaptureActivity.
 */
package com.dalrolor.app.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.app.dianzi.camera.PhotoImgCaptureActivity;

/**
 * Gallery 的单张图片浏览
 */
public class GalleryScroll extends Gallery {

    // 记录可否放大操作
    private boolean canZoom = true;
    // 是否是双点操作
    private boolean isTwoPointer = false;

    // 手势判断
    private GestureDetector gestureScanner;

    /**
     * Reassigned from getSelectedView in each handler, so it refers to whichever image the last
     * handled event found selected.
     */
    private ImageViewScroll imageView;
    // 放大操作时，图片的中心位置
    private PointF pointf = new PointF();

    /**
     * The other two constructors chain to this one, the two-argument one passing the platform
     * gallery style.
     */
    public GalleryScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Fed only from onTouchEvent; of its callbacks only double tap is handled.
        gestureScanner = new GestureDetector(new MySimpleGesture());

        // 设置手势

        setOnTouchListener(new OnTouchListener() {
            // 两点图片原始缩放大小
            float originalScale;
            // 两点操作时基础距离
            float baseValue = 0;

            // Returning false lets the event continue to onTouchEvent, so every event reaches both
            // this pinch logic and the gesture and scroll handling.
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                View view = GalleryScroll.this.getSelectedView();
                if (view instanceof ImageViewScroll) {
                    imageView = (ImageViewScroll) view;

                    // The first finger down records the scale the pinch is measured from and
                    // clears baseValue, so the next two-finger move sets a new reference distance.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        baseValue = 0;
                        originalScale = imageView.getScale();
                    }

                    // 如果是两点操作放大时
                    if (event.getAction() == MotionEvent.ACTION_MOVE
                            && event.getPointerCount() == 2 && canZoom) {

                        isTwoPointer = true; // 设置为两点操作

                        // Example: fingers first 200 px apart set baseValue 200; at 300 px the
                        // scale is 1.5, so an image at originalScale 1.0 is zoomed to 1.5 around
                        // the fingers' midpoint.
                        float value = calcuSpacing(event);
                        if (baseValue == 0) {
                            baseValue = value;
                        } else {
                            float scale = value / baseValue;
                            calcuMidPoint(pointf, event); // 图片中心

                            imageView.zoomTo(originalScale * scale, pointf.x,
                                    pointf.y, true);
                        }

                    }

                    // Masking is needed because this action also encodes the pointer index.
                    // isTwoPointer is cleared on another thread only after 300 ms, so the
                    // remaining finger does not pan or page the image right after a pinch.
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                isTwoPointer = false;
                            }
                        }).start();
                    }

                    // On release, scales below getScaleRate are zoomed back up to it and scales
                    // above 5.8 are brought down to 5.8. Both use the last pinch midpoint, which
                    // is (0, 0) if no pinch has happened yet.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        canZoom = true;
                        // 如果缩放的ratio小于指定的ratio，则弹回
                        if (imageView.getScale() < imageView.getScaleRate()) {
                            imageView.zoomTo(imageView.getScaleRate(), pointf.x,
                                    pointf.y, 250);
                        } else if (imageView.getScale() > 5.8f) { // 限制最大放大的倍数
                            imageView.zoomTo(5.8f,
                                    pointf.x, pointf.y, 250);

                        }
                    }
                }
                return false;
            }
        });
    }

    public GalleryScroll(Context context) {
        this(context, null);

    }

    public GalleryScroll(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.galleryStyle);

    }

    /**
     * Always consumes the scroll. While isTwoPointer is set, neither the image moves nor the
     * gallery pages.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {

        View view = GalleryScroll.this.getSelectedView();

       getCurFileName();
        if (view instanceof ImageViewScroll && !isTwoPointer) {
            imageView = (ImageViewScroll) view;
            // The image matrix holds the current scale and translation; only MTRANS_X is read
            // here.
            float[] v = new float[9];
            Matrix m = imageView.getImageMatrix();
            m.getValues(v);

            // Displayed size is scale times image size, e.g. 2.0 × 800 = 1600 px wide.
            float bitMapWidth = imageView.getScale() * imageView.getImageWidth();// 图片的实际宽度
            float bitMapHeight = imageView.getScale()
                    * imageView.getImageHeight();// 图片的实际高度

            // Zooming is turned off while the selected view is shifted by paging, and turned back
            // on once it sits at left 0.
            if (GalleryScroll.this.getSelectedView().getLeft() != 0) { // 位移不为0，如果这个时候操作放大的话，逻辑上有问题
                canZoom = false;
            } else {
                canZoom = true;
            }

            // 如果图片小于屏幕尺寸
            if ((int) bitMapWidth <= PhotoImgCaptureActivity.galleryWidth
                    && (int) bitMapHeight <= PhotoImgCaptureActivity.galleryHeight) {
                // 相当于 Gallery.onScroll
                super.onScroll(e1, e2, distanceX, distanceY);
            } else {
                // Example: x = -300 and width 1600 give right = 1300. In a 720 px gallery the
                // right edge is still off screen, so a leftward drag pans the image.
                float x = v[Matrix.MTRANS_X];
                float right = x + bitMapWidth;

                Rect r = new Rect();
                imageView.getGlobalVisibleRect(r);
                Log.e("左", "distanceX: " + distanceX);
                // 图片大于屏幕尺寸：图片到达边缘时交给Gallery滚动，否则移动图片
                if (distanceX > 0) {
                    // distanceX > 0 means the finger moved left. The gallery pages when the view
                    // is already shifted right or the image's right edge is inside the gallery. In
                    // those cases only the vertical part is applied to the image.
                    if (r.left > 0) { // 说明图片在从右滑到左的过程中，当第一次滑到区域的左边时
                        super.onScroll(e1, e2, distanceX, distanceY);
                        imageView.postTranslate(0, -distanceY);
                    } else if (right < PhotoImgCaptureActivity.galleryWidth) {
                        super.onScroll(e1, e2, distanceX, distanceY);
                        imageView.postTranslate(0, -distanceY);
                    } else {
                        // 滑动图片变化位置
                        imageView.postTranslate(-distanceX, -distanceY);
                    }

                } else if (distanceX < 0) {
                    // Finger moved right: the gallery pages when the view's right side is short of
                    // the gallery width or the image's left edge has come past 0. Otherwise the
                    // image moves.
                    if (r.right < PhotoImgCaptureActivity.galleryWidth) {
                        super.onScroll(e1, e2, distanceX, distanceY);
                        imageView.postTranslate(0, -distanceY);
                    } else if (x > 0) {
                        super.onScroll(e1, e2, distanceX, distanceY);
                        imageView.postTranslate(0, -distanceY);
                    } else {
                        // 滑动图片变化位置
                        imageView.postTranslate(-distanceX, -distanceY);
                    }
                }

            }

        } else {
            // Views other than ImageViewScroll just page, unless a pinch is in progress.
            if (!isTwoPointer) {
                super.onScroll(e1, e2, distanceX, distanceY);
            }
        }
        return true;
    }

    /**
     * Consumes the fling without calling Gallery's handling, so a fling does not page on its own;
     * it only updates the current file name.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        getCurFileName();
        return true;
    }

    /**
     * 如果图片大于屏幕大小，抬起手指时图片上边或下边出现空白，就弹回
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Fed before the switch so double taps are detected from every event.
        gestureScanner.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                View view = GalleryScroll.this.getSelectedView();
                if (view instanceof ImageViewScroll) {
                    imageView = (ImageViewScroll) view;

                    float bitMapWidth = imageView.getScale()
                            * imageView.getImageWidth();// 图片的实际宽度

                    float bitMapHeight = imageView.getScale()
                            * imageView.getImageHeight();// 图片的实际高度

                    // 如果图片大于屏幕尺寸
                    if ((int) bitMapWidth > PhotoImgCaptureActivity.galleryWidth
                            || (int) bitMapHeight > PhotoImgCaptureActivity.galleryHeight) {

                        // Example: with y = 40 the image is moved by -40. With gallery height
                        // 1000, y = -100 and height 800, bottom is 700, so it is moved by 300.
                        float[] v = new float[9];
                        Matrix m = imageView.getImageMatrix();
                        m.getValues(v);
                        // 上下左右的缩放和平行位移都在Matrix中
                        float y = v[Matrix.MTRANS_Y];// 图片在这个控件的y坐标

                        float bottom = y + bitMapHeight;

                        if (y > 0) {
                            imageView.postTranslateDur(-y, 250);
                        }
                        if (bottom < PhotoImgCaptureActivity.galleryHeight) {
                            imageView.postTranslateDur(PhotoImgCaptureActivity.galleryHeight
                                    - bottom, 250);
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Gallery still gets the event, which ends its own scroll handling.
        return super.onTouchEvent(event);
    }

    // 获取中心位置的图片名称
    private void getCurFileName() {
        // The selected index is used directly to index allFileName. With no selection the index is
        // -1, and get throws for it.
        PhotoImgCaptureActivity.curPosition = getSelectedItemPosition();
        PhotoImgCaptureActivity.curFileName = PhotoImgCaptureActivity.allFileName
                .get(PhotoImgCaptureActivity.curPosition);
    }

    // ------------------------处理放大缩小等操作的手势------------------------
    // ------------------------------------------------------------------
    // 双点操作时，计算两点在图片中间的位置
    private void calcuMidPoint(PointF point, MotionEvent event) {
        // Midpoint of the first two pointers, e.g. (100, 200) and (300, 400) give (200, 300).
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    // 双点操作时，计算两点之间的距离
    private float calcuSpacing(MotionEvent event) {
        // Distance between the first two pointers, e.g. dx 300 and dy 400 give 500.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    // 手势类--双击（不是双点操作）
    private class MySimpleGesture extends GestureDetector.SimpleOnGestureListener {

        /**
         * Above the base rate this zooms back to it. Otherwise it zooms to 1.0, in both cases
         * around the gallery centre. Example: rate 0.5 at scale 0.5 goes to 1.0, and a second
         * double tap returns it to 0.5.
         */
        public boolean onDoubleTap(MotionEvent e) {
            View view = GalleryScroll.this.getSelectedView();
            if (view instanceof ImageViewScroll) {
                imageView = (ImageViewScroll) view;

                if (imageView.getScale() > imageView.getScaleRate()) { // 如果此时被放大过，则按双击则恢复原尺寸
                    imageView.zoomTo(imageView.getScaleRate(),
                            PhotoImgCaptureActivity.galleryWidth / 2,
                            PhotoImgCaptureActivity.galleryHeight / 2, 250);
                } else { // 否则放大
                    imageView.zoomTo(1.0f, PhotoImgCaptureActivity.galleryWidth / 2,
                            PhotoImgCaptureActivity.galleryHeight / 2, 250);
                }

            }
            return true;
        }

    }

}
