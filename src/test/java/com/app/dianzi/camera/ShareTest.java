/*
 * Robolectric tests for SharePhotoActivity, opened on one 800x600 capture passed under SHARE_PATH.
 * The share helper clicks the share button, waits for the chooser and returns the ACTION_SEND
 * intent inside it. The tests check the shared copy, its removal when the screen is destroyed, and
 * where each back button leads.
 */
package com.app.dianzi.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest extends AppTestCase {

	private ActivityController<SharePhotoActivity> controller;
	private SharePhotoActivity activity;
	private String photo;

	private void open() throws Exception {
		photo = addCapture("a.jpg", 800, 600, 100);
		controller = Robolectric.buildActivity(SharePhotoActivity.class,
				new Intent().putExtra(SharePhotoActivity.SHARE_PATH, photo)).setup();
		activity = controller.get();
	}

	private Intent share() throws Exception {
		activity.findViewById(R.id.btn_qiqitool_camera_share).performClick();
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void sharesACopyMadeOnceThatGoesWithTheScreen() throws Exception {
		open();
		ImageView shown = (ImageView) activity.findViewById(R.id.img_share_pic);
		assertEquals(800, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
		Intent send = share();
		// The shared copy is the photo path with "temp" appended, and at first it is byte-for-byte
		// equal to the photo.
		File copy = new File(photo + "temp");
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(copy), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertArrayEquals(Files.readAllBytes(new File(photo).toPath()), Files.readAllBytes(copy.toPath()));
		// The copy is overwritten with one byte and is still 1 byte long after a second share, so
		// the copy is made once and then reused.
		Files.write(copy.toPath(), new byte[] { 1 });
		share();
		assertEquals(1, copy.length());
		// Destroying the screen deletes the copy.
		controller.pause().stop().destroy();
		assertFalse(copy.exists());
	}

	@Test
	public void backOpensTheViewerOnTheFileAndBackToGalleryTheGrid() throws Exception {
		open();
		// Back opens the viewer on the same path and finishes this screen.
		activity.findViewById(R.id.btn_qiqitool_camera_share_back).performClick();
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoImgCaptureActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(photo, viewer.getStringExtra("fileName"));
		assertTrue(activity.isFinishing());
		open();
		activity.findViewById(R.id.btn_qiqitool_camera_share_back_to_gallery).performClick();
		assertEquals(CapturePhotoPreviewActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The static flag stays set until a CapturePhotoPreviewActivity is built through resume,
		// which clears it.
		assertTrue(SharePhotoActivity.isShareToGallery);
		Robolectric.buildActivity(CapturePhotoPreviewActivity.class).setup();
		assertFalse(SharePhotoActivity.isShareToGallery);
	}
}
