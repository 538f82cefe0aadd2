package com.app.dianzi.phone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the phone's camera (a device, not rebuilt here): a Robolectric shadow of
 * android.hardware.Camera. takePicture hands the JPEG callback a real JPEG of the picture size
 * set in the parameters, of a picture that it draws (left half red, right half blue); the
 * parameters report zoom and smooth zoom as supported up to MAX_ZOOM, and startSmoothZoom sets
 * the zoom.
 */
@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {

	public static final int MAX_ZOOM = 30;

	@RealObject
	private Camera camera;

	@Implementation
	protected Camera.Parameters getParameters() {
		Camera.Parameters parameters = super.getParameters();
		if (parameters.get("max-zoom") == null) {
			parameters.set("zoom-supported", "true");
			parameters.set("smooth-zoom-supported", "true");
			parameters.set("max-zoom", MAX_ZOOM);
			parameters.setZoom(0);
		}
		return parameters;
	}

	@Implementation
	protected void startSmoothZoom(int value) {
		getParameters().setZoom(value);
	}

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
