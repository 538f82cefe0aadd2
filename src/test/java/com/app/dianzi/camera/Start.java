/*
 * Builds whatever activity the launch intent names, reports its SurfaceView's surface as created
 * and idles. It then draws the decor view into an ARGB_8888 bitmap, saves it as a PNG and prints
 * the started activity and any activity that one went on to open. An UpdateServer is created only
 * when the update.version property is set, and it is stopped at the end.
 */
package com.app.dianzi.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceView;
import android.view.View;

import com.app.dianzi.phone.PhoneSetup;
import com.app.dianzi.phone.UpdateServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the manifest's MAIN/LAUNCHER activity under Robolectric with the phone
 * stand-ins and writes a picture of its screen to target/start.png. With -Dupdate.version=N an
 * update-server stand-in offers version N of a package (target/camera.apk).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		PhoneSetup.setUp();
		String version = System.getProperty("update.version");
		UpdateServer server = null;
		// Integer.parseInt throws NumberFormatException if the property is not an integer.
		if (version != null) {
			File apk = new File("target/camera.apk");
			Files.write(apk.toPath(), "camera package".getBytes("UTF-8"));
			server = new UpdateServer(Integer.parseInt(version), apk);
		}
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class is loaded by the name in the launch intent, so the manifest decides which
		// activity starts; asSubclass throws ClassCastException if that class is not an Activity.
		Activity activity = Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
				.setup().get();
		SurfaceView surface = (SurfaceView) activity.findViewById(R.id.mSurfaceView1);
		AppTestCase.surfaceCreated(surface);
		// With a server running the idle lasts 5000 ms instead of 1000, which gives its answer
		// time to arrive.
		AppTestCase.idleFor(server != null ? 5000 : 1000);
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; a width or height of zero makes
		// createBitmap throw IllegalArgumentException.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		FileOutputStream out = new FileOutputStream("target/start.png");
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Started " + activity.getClass().getName() + "; screen written to target/start.png");
		// getNextStartedActivity returns null when nothing was started, hence the check.
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null) {
			System.out.println("It opened " + next.getComponent().getClassName() + " " + next.getExtras());
		}
		if (server != null) {
			server.stop();
		}
	}
}
