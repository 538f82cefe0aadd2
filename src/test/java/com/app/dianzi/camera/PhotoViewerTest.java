/*
 * Robolectric tests for the full-screen viewer PhotoImgCaptureActivity and its GalleryScroll of
 * ImageViewScroll pages. openOnMiddle seeds three captures, opens the viewer on the middle one and
 * waits until the selected page has a drawable with a known width. The gesture helpers send
 * synthetic MotionEvents straight to the gallery and then idle. Many checks read static fields of
 * the activity (curFileName, curPosition, allFileName, galleryWidth, galleryHeight), so the value
 * seen is whatever the last activity instance wrote. The tests cover fitting and zoom, deleting,
 * sharing, setting the wallpaper, the beautify result and the navigation buttons.
 */
package com.app.dianzi.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.app.dianzi.phone.WallpaperStandIn;
import com.dalrolor.app.ui.GalleryScroll;
import com.dalrolor.app.ui.ImageViewScroll;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewerTest extends AppTestCase {

	private ActivityController<PhotoImgCaptureActivity> controller;
	private PhotoImgCaptureActivity activity;
	private GalleryScroll gallery;
	private String oldest, middle, newest;

	/**
	 * The fourth arguments 100, 200, 300 place middle at gallery position 1, with newest at 0 and
	 * oldest at 2.
	 */
	private void openOnMiddle() throws Exception {
		oldest = addCapture("a.jpg", 640, 480, 100);
		middle = addCapture("b.jpg", 800, 600, 200);
		newest = addCapture("c.jpg", 800, 600, 300);
		controller = Robolectric.buildActivity(PhotoImgCaptureActivity.class,
				new Intent().putExtra("fileName", middle)).setup();
		activity = controller.get();
		gallery = (GalleryScroll) activity.findViewById(R.id.gallery);
		// The wait also needs a positive image width, because the scale checks in the tests are
		// computed from the image width.
		idleUntil(() -> shown() != null && shown().getDrawable() != null && shown().getImageWidth() > 0);
	}

	private ImageViewScroll shown() {
		return (ImageViewScroll) gallery.getSelectedView();
	}

	/**
	 * Starts at x=300, moves left in five 55-pixel steps (245, 190, 135, 80, 25) 10 ms apart, then
	 * lifts at x=20 at 60 ms. A leftward drag like this is expected to move the selection to the
	 * next, older photo.
	 */
	private void dragToNext() throws Exception {
		long t = SystemClock.uptimeMillis();
		float y = gallery.getHeight() / 2f;
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
		for (int i = 1; i <= 5; i++) {
			gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 300 - 55 * i, y, 0));
		}
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 20, y, 0));
		// Idles for 500 ms so the gallery settles before its selection is read.
		idleFor(500);
	}

	/**
	 * Two fingers are placed symmetrically about the gallery centre, first `from` apart and at the
	 * last move `to` apart, so the scale is expected to be multiplied by to/from; for example
	 * pinch(100, 300) gives three times the fitted scale. The fingers stay down, so the scale can
	 * be read in mid-gesture.
	 */
	private void pinch(float from, float to) throws Exception {
		float cx = gallery.getWidth() / 2f, cy = gallery.getHeight() / 2f;
		gallery.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, cx - from / 2, cy));
		// The second finger's down action carries pointer index 1 in the bits above
		// ACTION_POINTER_INDEX_SHIFT.
		gallery.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				cx - from / 2, cy, cx + from / 2, cy));
		gallery.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, cx - from / 2, cy, cx + from / 2, cy));
		gallery.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, cx - to / 2, cy, cx + to / 2, cy));
	}

	/**
	 * Pointer 1 is lifted before the last finger, and then 400 ms of idling lets the scale settle
	 * back into bounds before the tests assert it.
	 */
	private void release() throws Exception {
		float cx = gallery.getWidth() / 2f, cy = gallery.getHeight() / 2f;
		gallery.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				cx, cy, cx + 10, cy));
		gallery.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, cx, cy));
		idleFor(400);
	}

	/**
	 * Two 50 ms presses at the same point, 150 ms apart, which the tests expect to be read as one
	 * double tap.
	 */
	private void doubleTap() throws Exception {
		long t = SystemClock.uptimeMillis();
		float x = gallery.getWidth() / 2f, y = gallery.getHeight() / 2f;
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
		idleFor(400);
	}

	@Test
	public void opensOnTheNamedPhotoFittedAndDragMovesToTheNext() throws Exception {
		openOnMiddle();
		assertEquals(1, gallery.getSelectedItemPosition());
		ImageViewScroll iv = shown();
		float scale = iv.getScale();
		// Fitted means that the scale equals getScaleRate, that the image lies within galleryWidth
		// by galleryHeight with half a pixel of slack, and that for this 800x600 photo the scaled
		// width fills galleryWidth to within 1 pixel.
		assertEquals(iv.getScaleRate(), scale, 0.001f);
		assertTrue(iv.getImageWidth() * scale <= PhotoImgCaptureActivity.galleryWidth + 0.5f);
		assertTrue(iv.getImageHeight() * scale <= PhotoImgCaptureActivity.galleryHeight + 0.5f);
		assertEquals(PhotoImgCaptureActivity.galleryWidth, iv.getImageWidth() * scale, 1f);
		assertEquals(0, openFiles(oldest) + openFiles(middle) + openFiles(newest));
		dragToNext();
		assertEquals(2, gallery.getSelectedItemPosition());
		// After the drag the selection is position 2, and curFileName follows it to oldest.
		assertEquals(oldest, PhotoImgCaptureActivity.curFileName);
	}

	@Test
	public void aGalleryMadeInCodeTakesTouches() throws Exception {
		openOnMiddle();
		// Both constructors are used from code; the test passes if the touches dispatch without
		// throwing.
		for (GalleryScroll made : new GalleryScroll[] { new GalleryScroll(activity),
				new GalleryScroll(activity, null, android.R.attr.galleryStyle) }) {
			activity.addContentView(made, new ViewGroup.LayoutParams(100, 100));
			made.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
			made.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
		}
	}

	@Test
	public void doubleTapAndPinchZoomWithinBounds() throws Exception {
		openOnMiddle();
		ImageViewScroll iv = shown();
		float fitted = iv.getScaleRate();
		// The fitted scale of the 800-wide photo must be below 1, or toggling to 1 would not
		// change the scale.
		assertTrue(fitted < 1f);
		doubleTap();
		assertEquals(1f, iv.getScale(), 0.001f);
		doubleTap();
		assertEquals(fitted, iv.getScale(), 0.001f);
		// The gallery centre is mapped into image coordinates before and after the pinch. Results
		// equal to within 1 pixel mean the zoom keeps the pinch centre fixed.
		float[] centre = { gallery.getWidth() / 2f, gallery.getHeight() / 2f };
		android.graphics.Matrix inverse = new android.graphics.Matrix();
		iv.getImageMatrix().invert(inverse);
		float[] before = centre.clone();
		inverse.mapPoints(before);
		pinch(100, 300);
		assertEquals(fitted * 3, iv.getScale(), 0.01f);
		iv.getImageMatrix().invert(inverse);
		float[] after = centre.clone();
		inverse.mapPoints(after);
		assertEquals(before[0], after[0], 1f);
		assertEquals(before[1], after[1], 1f);
		release();
		// After release the scale is still three times the fitted scale, so that value lies within
		// the allowed range.
		assertEquals(fitted * 3, iv.getScale(), 0.01f);
		pinch(100, 1000);
		release();
		// A span ratio of 10 overshoots, and after release the scale is held at 5.8.
		assertEquals(5.8f, iv.getScale(), 0.01f);
		pinch(300, 10);
		release();
		// Shrinking the span thirtyfold goes below the fitted scale, and release brings the scale
		// back to the fitted value.
		assertEquals(fitted, iv.getScale(), 0.01f);
	}

	@Test
	public void deleteTwiceRemovesEachShownPhotoAndShowsTheNext() throws Exception {
		openOnMiddle();
		delete();
		// Deleting middle at position 1 leaves two items. The next photo, oldest, moves into
		// position 1, and the deleted file and its media row are both gone.
		idleUntil(() -> gallery.getCount() == 2 && shown() != null && shown().getDrawable() != null);
		assertFalse(new File(middle).exists());
		assertEquals(0, mediaRows(middle));
		assertEquals(1, gallery.getSelectedItemPosition());
		assertEquals(oldest, PhotoImgCaptureActivity.allFileName.get(1));
		// Deleting oldest, the last position, moves the selection to position 0 and makes newest
		// current.
		delete();
		idleUntil(() -> gallery.getCount() == 1 && shown() != null && shown().getDrawable() != null);
		assertFalse(new File(oldest).exists());
		assertEquals(0, mediaRows(oldest));
		assertEquals(0, gallery.getSelectedItemPosition());
		assertEquals(newest, PhotoImgCaptureActivity.allFileName.get(0));
		assertEquals(newest, PhotoImgCaptureActivity.curFileName);
		// After the last photo is deleted the gallery is empty, and beautify starts nothing.
		delete();
		idleUntil(() -> gallery.getCount() == 0);
		assertFalse(new File(newest).exists());
		activity.findViewById(R.id.btn_qiqitool_camera_beautify).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void withNoPhotoOrAnUnreadableOneTheButtonsStillWork() throws Exception {
		// Without a fileName extra the viewer still opens; beautify and share start nothing, while
		// return-to-capture still opens the camera.
		controller = Robolectric.buildActivity(PhotoImgCaptureActivity.class).setup();
		activity = controller.get();
		idleFor(500);
		activity.findViewById(R.id.btn_qiqitool_camera_beautify).performClick();
		activity.findViewById(R.id.btn_qiqitool_camera_share).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		activity.findViewById(R.id.btn_capture_attach_return_capture).performClick();
		assertEquals(CapturePhotoActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The file's bytes are replaced with text, so it cannot be decoded as an image. Sharing it
		// starts no chooser within 1000 ms, but the gallery button still opens the grid.
		String unreadable = addCapture("bad.jpg", 80, 60, 100);
		Files.write(new File(unreadable).toPath(), "no picture".getBytes());
		activity = Robolectric.buildActivity(PhotoImgCaptureActivity.class,
				new Intent().putExtra("fileName", unreadable)).setup().get();
		idleFor(500);
		activity.findViewById(R.id.btn_qiqitool_camera_share).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_setting_share).performClick();
		idleFor(1000);
		assertNull(shadowOf(activity).getNextStartedActivity());
		activity.findViewById(R.id.btn_capture_attach_gallery).performClick();
		assertEquals(CapturePhotoPreviewActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Clicks delete, then confirms in the dialog, without idling; callers wait with idleUntil.
	 */
	private void delete() {
		activity.findViewById(R.id.btn_capture_attach_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_camera_photo_delete_ok).performClick();
	}

	@Test
	public void moreSetsTheWallpaperAlsoAfterAShare() throws Exception {
		openOnMiddle();
		// A share runs first, so the test checks that the dialog still offers the wallpaper
		// afterwards. The wallpaper is set asynchronously, and its stored bitmap is 400 wide while
		// middle is 800 wide.
		share();
		activity.findViewById(R.id.btn_qiqitool_camera_share).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_setting_wallpaper).performClick();
		idleUntil(() -> "已成功设为壁纸".equals(ShadowToast.getTextOfLatestToast()));
		WallpaperStandIn wallpaper = Shadow.extract(WallpaperManager.getInstance(activity));
		assertEquals(400, wallpaper.getWallpaper().getWidth());
	}

	/** Shares the shown photo and returns the chooser's ACTION_SEND. */
	private Intent share() throws Exception {
		activity.findViewById(R.id.btn_qiqitool_camera_share).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_setting_share).performClick();
		// The chooser is started asynchronously. peekNextStartedActivity leaves it queued, so the
		// getNextStartedActivity below can still take it.
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The real ACTION_SEND intent sits inside the chooser under EXTRA_INTENT.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void moreSharesACopyThatGoesWithTheViewer() throws Exception {
		openOnMiddle();
		Intent send = share();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		// Every share uses the same CAPTURES/temp.jpg. It is 400 wide for the 800-wide middle and,
		// after the drag, 320 wide for the 640-wide oldest, so each share overwrites the one copy.
		File temp = new File(CAPTURES + "temp.jpg");
		assertEquals(Uri.fromFile(temp), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(400, BitmapFactory.decodeFile(temp.getPath()).getWidth());
		dragToNext();
		assertEquals(Uri.fromFile(temp), share().getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(320, BitmapFactory.decodeFile(temp.getPath()).getWidth());
		// Destroying the viewer deletes temp.jpg.
		controller.pause().stop().destroy();
		assertFalse(temp.exists());
	}

	@Test
	public void beautifyOpensOnTheCurrentPhotoAndItsSavedResultBecomesCurrent() throws Exception {
		openOnMiddle();
		activity.findViewById(R.id.btn_qiqitool_camera_beautify).performClick();
		Intent beautify = shadowOf(activity).getNextStartedActivity();
		assertEquals(BeautifyPhotoActivity.class.getName(), beautify.getComponent().getClassName());
		// Beautify gets a content Uri under PHOTO_URI that decodes at the full 800-pixel width of
		// middle; allFileName is left unchanged until a result arrives.
		Uri uri = beautify.getParcelableExtra(BeautifyPhotoActivity.PHOTO_URI);
		assertEquals(800, BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(uri)).getWidth());
		assertEquals(middle, PhotoImgCaptureActivity.allFileName.get(1));
		String saved = addCapture("saved.jpg", 600, 800, 400);
		// RESULT_CODE_SAVED with a fileName extra makes the saved file current. curPosition, the
		// gallery selection and the allFileName entry at that position must all agree on it.
		shadowOf(activity).receiveResult(beautify, BeautifyPhotoActivity.RESULT_CODE_SAVED,
				new Intent().putExtra("fileName", saved));
		idleUntil(() -> shown() != null && shown().getDrawable() != null);
		assertEquals(saved, PhotoImgCaptureActivity.curFileName);
		assertEquals(gallery.getSelectedItemPosition(), PhotoImgCaptureActivity.curPosition);
		assertEquals(saved, PhotoImgCaptureActivity.allFileName.get(PhotoImgCaptureActivity.curPosition));
	}

	@Test
	public void backButtonsOpenTheCameraAndTheGrid() throws Exception {
		openOnMiddle();
		activity.findViewById(R.id.btn_capture_attach_return_capture).performClick();
		assertEquals(CapturePhotoActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		openOnMiddle();
		// The gallery button also sets the static isShareToGallery flag, which makes the grid
		// reload when it resumes.
		activity.findViewById(R.id.btn_capture_attach_gallery).performClick();
		assertEquals(CapturePhotoPreviewActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(SharePhotoActivity.isShareToGallery);
	}
}
