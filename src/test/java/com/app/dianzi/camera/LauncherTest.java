/*
 * Checks that the package's launch intent resolves to CapturePhotoActivity, and that after
 * PhoneSetup.setUp this activity starts with its take button, gallery button and preview all
 * shown.
 */
package com.app.dianzi.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.app.dianzi.phone.PhoneSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherShowsTheCameraScreen() throws Exception {
		PhoneSetup.setUp();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(CapturePhotoActivity.class.getName(), launcher.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(CapturePhotoActivity.class, launcher).setup().get();
		// A view passes only if isShown holds, meaning it is visible up its parent chain, and
		// layout has given it a width above zero.
		for (int id : new int[] { R.id.btn_camera_take, R.id.btn_camera_gallery, R.id.iv_camera_preview }) {
			View view = activity.findViewById(id);
			assertTrue(view.isShown() && view.getWidth() > 0);
		}
	}
}
