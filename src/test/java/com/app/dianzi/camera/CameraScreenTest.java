/*
 * Drives the capture screen against the shadow camera: preview start, keyguard handling, the
 * last-capture thumbnail, taking photos in both orientations, the missing-storage path, zoom,
 * pausing, rotating the controls and navigating away. open() builds the activity and then calls
 * the surface callbacks by hand, because the tests use this to get the preview going. Orientation
 * is simulated with accelerometer events, and private fields such as mCamera are read by
 * reflection.
 */
package com.app.dianzi.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.app.dianzi.phone.CameraStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraScreenTest extends AppTestCase {

	private ActivityController<CapturePhotoActivity> controller;
	private CapturePhotoActivity activity;

	private void open() {
		controller = Robolectric.buildActivity(CapturePhotoActivity.class).setup();
		activity = controller.get();
		// The shadow SurfaceView's holder is asked for its callbacks, which receive surfaceCreated
		// as they would once a real surface exists.
		surfaceCreated((SurfaceView) activity.findViewById(R.id.mSurfaceView1));
	}

	private Camera camera() {
		return ReflectionHelpers.getField(activity, "mCamera");
	}

	private void tilt(float x, float y) {
		SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// Gravity along y, tilt(0, 9.8f), stands for portrait; along x, tilt(9.8f, 0), for
		// landscape.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { x, y, 0 }).build());
	}

	private String takeWith(int viewId) throws Exception {
		activity.findViewById(viewId).performClick();
		// Saving happens off the test thread, so the test polls until the next activity has been
		// started.
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoImgCaptureActivity.class.getName(), next.getComponent().getClassName());
		String fileName = next.getStringExtra("fileName");
		// The file name is the capture folder plus an eight-digit date, an underscore and six time
		// digits; the shutter must be enabled again afterwards.
		assertTrue(fileName, fileName.matches(CAPTURES + "\\d{8}_\\d{6}\\.jpg"));
		assertEquals(1, mediaRows(fileName));
		assertTrue(activity.findViewById(R.id.btn_camera_take).isEnabled());
		return fileName;
	}

	@Test
	public void openingStartsThePreviewHoldsTheKeyguardAndShowsTheLastCapture() throws Exception {
		addCapture("old.jpg", 400, 300, 100);
		open();
		assertTrue(((ShadowCamera) Shadow.extract(camera())).isPreviewing());
		KeyguardManager.KeyguardLock lock = ReflectionHelpers.getField(activity, "mKeyguardLock");
		ShadowKeyguardManager.ShadowKeyguardLock shadowLock = Shadow.extract(lock);
		// The keyguard lock is disabled while the screen is open and enabled again once the
		// activity is destroyed.
		assertFalse(shadowLock.isEnabled());
		ImageView thumb = (ImageView) activity.findViewById(R.id.iv_camera_preview);
		idleUntil(() -> thumb.getDrawable() instanceof BitmapDrawable);
		Bitmap bmp = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
		assertEquals(bmp.getWidth(), bmp.getHeight());
		// The thumbnail is square, with a transparent corner and an opaque centre.
		assertEquals(0, bmp.getPixel(0, 0) >>> 24);
		assertEquals(0xff, bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2) >>> 24);
		controller.pause().stop().destroy();
		assertTrue(shadowLock.isEnabled());
	}

	@Test
	public void shutterSavesTheLandscapePhotoAndOpensIt() throws Exception {
		open();
		String fileName = takeWith(R.id.btn_camera_take);
		Bitmap saved = BitmapFactory.decodeFile(fileName);
		assertEquals(640, saved.getWidth());
		assertEquals(480, saved.getHeight());
	}

	@Test
	public void takeAreaInPortraitSavesThePhotoTurned() throws Exception {
		open();
		tilt(0, 9.8f);
		// The same 640x480 capture must come out as 480x640 when the phone is held upright.
		Bitmap saved = BitmapFactory.decodeFile(takeWith(R.id.rl_camera_take));
		assertEquals(480, saved.getWidth());
		assertEquals(640, saved.getHeight());
	}

	@Test
	public void withoutStorageCardItWarnsTakesNothingAndCloses() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		open();
		assertEquals("SD存储卡未安装", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.btn_camera_take).performClick();
		// One toast appears on opening and another on the shutter click; the screen closes only
		// after roughly 2.3 seconds and starts nothing.
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(activity.isFinishing());
		idleFor(2300);
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void seekBarAndButtonsSetTheZoom() throws Exception {
		open();
		SeekBar bar = (SeekBar) activity.findViewById(R.id.sb_camera_zoom);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50, true);
		idleUntil(() -> camera().getParameters().getZoom() == CameraStandIn.MAX_ZOOM / 2);
		activity.findViewById(R.id.btn_camera_max).performClick();
		idleUntil(() -> camera().getParameters().getZoom() == CameraStandIn.MAX_ZOOM);
		activity.findViewById(R.id.btn_camera_min).performClick();
		idleUntil(() -> camera().getParameters().getZoom() == 0);
	}

	@Test
	public void pinchZoomsMovesTheBarWhichHidesAfterTheLastTouch() throws Exception {
		open();
		View surface = activity.findViewById(R.id.mSurfaceView1);
		View zoomBar = activity.findViewById(R.id.ll_camera_zoom);
		// The pointers are 100 pixels apart, then 300, then 400; the first move already shows the
		// zoom bar.
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 200, 100));
		assertEquals(View.VISIBLE, zoomBar.getVisibility());
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 400, 100));
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 500, 100));
		idleFor(200);
		assertEquals(4, camera().getParameters().getZoom());
		// The expected bar progress uses integer division, so it is a whole percentage.
		assertEquals(3 * 100 / CameraStandIn.MAX_ZOOM, ((SeekBar) activity.findViewById(R.id.sb_camera_zoom)).getProgress());
		idleFor(3000);
		// About 3.2 seconds after the last touch the bar is still visible; by about 5.2 seconds it
		// must be hidden.
		assertEquals(View.VISIBLE, zoomBar.getVisibility());
		idleFor(2000);
		assertEquals(View.GONE, zoomBar.getVisibility());
	}

	@Test
	public void pausingReleasesTheCameraAndResumingOpensItAgain() throws Exception {
		open();
		Camera first = camera();
		controller.pause();
		assertTrue(((ShadowCamera) Shadow.extract(first)).isReleased());
		controller.resume();
		surfaceCreated((SurfaceView) activity.findViewById(R.id.mSurfaceView1));
		assertTrue(((ShadowCamera) Shadow.extract(camera())).isPreviewing());
		tilt(0, 9.8f);
		Camera.PictureCallback jpeg = ReflectionHelpers.getField(activity, "jpegCallback");
		ReflectionHelpers.callInstanceMethod(activity, "showLoaidngDialog");
		// An empty byte array is delivered as the picture while the loading dialog is open; the
		// later pause and resume must still bring the preview back.
		jpeg.onPictureTaken(new byte[0], camera());
		idleFor(100);
		controller.pause().resume();
		surfaceCreated((SurfaceView) activity.findViewById(R.id.mSurfaceView1));
		assertTrue(((ShadowCamera) Shadow.extract(camera())).isPreviewing());
	}

	@Test
	public void turningThePhoneTurnsShutterAndThumbnail() throws Exception {
		open();
		Button shutter = (Button) activity.findViewById(R.id.btn_camera_take);
		View thumb = activity.findViewById(R.id.iv_camera_preview);
		// A sample from the middle of the shutter's background bitmap identifies which image is
		// shown.
		int landscapeColour = ((BitmapDrawable) shutter.getBackground()).getBitmap().getPixel(32, 32);
		tilt(0, 9.8f);
		assertNotNull(shutter.getAnimation());
		assertNotNull(thumb.getAnimation());
		assertNotEquals(landscapeColour, ((BitmapDrawable) shutter.getBackground()).getBitmap().getPixel(32, 32));
		// The animation is cleared first, so the non-null check after turning back proves that a
		// new animation was started.
		shutter.clearAnimation();
		tilt(9.8f, 0);
		assertNotNull(shutter.getAnimation());
		assertEquals(landscapeColour, ((BitmapDrawable) shutter.getBackground()).getBitmap().getPixel(32, 32));
	}

	@Test
	public void thumbnailOpensTheViewerAndGalleryButtonTheGrid() throws Exception {
		open();
		// The thumbnail opens the single-photo viewer and the gallery button opens the grid of
		// captures.
		activity.findViewById(R.id.iv_camera_preview).performClick();
		assertEquals(PhotoImgCaptureActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.btn_camera_gallery).performClick();
		assertEquals(CapturePhotoPreviewActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
