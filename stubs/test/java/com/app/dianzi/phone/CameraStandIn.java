package com.app.dianzi.phone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the phone's camera (a device, not rebuilt here): a Robolectric shadow of
 * android.hardware.Camera. takePicture hands the JPEG callback a real JPEG of the picture size
 * set in the parameters, of a picture that it draws (left half red, right half blue); the
 * parameters report zoom and smooth zoom as supported up to MAX_ZOOM, and getParameters reports
 * the camera's own zoom, which setParameters sets. startSmoothZoom moves it one level a step on
 * the main looper, reporting each level to the zoom listener; a call during a zoom changes its
 * target. As on a phone, stopPreview after release throws.
 */
@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {

	public static final int MAX_ZOOM = 30;

	@RealObject
	private Camera camera;

	private Camera.OnZoomChangeListener zoomListener;
	private int zoom;
	private int zoomTarget;
	private boolean zooming;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private final Runnable zoomStep = new Runnable() {
		@Override
		public void run() {
			zoom += Integer.signum(zoomTarget - zoom);
			zooming = zoom != zoomTarget;
			if (zoomListener != null) {
				zoomListener.onZoomChange(zoom, !zooming, camera);
			}
			if (zooming) {
				mainHandler.postDelayed(this, 10);
			}
		}
	};

	@Implementation
	protected Camera.Parameters getParameters() {
		Camera.Parameters parameters = super.getParameters();
		if (parameters.get("max-zoom") == null) {
			parameters.set("zoom-supported", "true");
			parameters.set("smooth-zoom-supported", "true");
			parameters.set("max-zoom", MAX_ZOOM);
		}
		parameters.setZoom(zoom);
		return parameters;
	}

	@Implementation
	protected void setParameters(Camera.Parameters parameters) {
		super.setParameters(parameters);
		zoom = parameters.getZoom();
	}

	@Implementation
	protected void setZoomChangeListener(Camera.OnZoomChangeListener listener) {
		zoomListener = listener;
	}

	/**
	 * No range check here; a real Camera throws on a value outside 0 to max zoom.
	 */
	@Implementation
	protected void startSmoothZoom(int value) {
		zoomTarget = value;
		if (!zooming && value != zoom) {
			zooming = true;
			mainHandler.postDelayed(zoomStep, 10);
		}
	}

	@Implementation
	protected void stopPreview() {
		if (isReleased()) {
			throw new RuntimeException("Method called after release()");
		}
		super.stopPreview();
	}

	/**
	 * Callbacks run before this returns and raw is never called; a real Camera calls them later,
	 * asynchronously.
	 */
	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter,
			Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		Camera.Size size = getParameters().getPictureSize();
		Bitmap picture = Bitmap.createBitmap(size.width, size.height,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		canvas.drawRect(0, 0, size.width / 2, size.height, paint);
		paint.setColor(Color.BLUE);
		canvas.drawRect(size.width / 2, 0, size.width, size.height, paint);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		if (shutter != null) {
			shutter.onShutter();
		}
		if (jpeg != null) {
			jpeg.onPictureTaken(out.toByteArray(), camera);
		}
	}
}
