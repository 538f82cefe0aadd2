package com.app.dianzi.camera;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.app.dianzi.phone.PhoneSetup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** The phone set up for each test, photos put in place as the app does, and waits for its threads. */
public abstract class AppTestCase {

	/**
	 * Where the app writes captures; the tests match saved paths against this prefix.
	 */
	static final String CAPTURES = "/mnt/sdcard/parentmanageCaptures/";
	private Set<String> before;

	@Before
	public void setUpPhone() {
		PhoneSetup.setUp();
		// These are static fields, so they keep their values from earlier tests in the same
		// process; reset them here.
		SharePhotoActivity.isShareToGallery = false;
		CapturePhotoPreviewActivity.isAllSelected = false;
		PhotoImgCaptureActivity.curPosition = 0;
		new File(CAPTURES).mkdirs();
		// A snapshot taken after mkdirs, so the After step deletes only the files this test
		// created.
		before = new HashSet<String>(Arrays.asList(new File(CAPTURES).list()));
	}

	@After
	public void removePhotos() {
		for (String name : new File(CAPTURES).list()) {
			if (!before.contains(name)) {
				new File(CAPTURES, name).delete();
			}
		}
	}

	/** Writes a JPEG, red on the left half and blue on the right, and registers it with its date. */
	static String addCapture(String name, int width, int height, long dateAdded) throws Exception {
		// Red on the left half and blue on the right, so samples at w/4 and 3w/4 land on known
		// colours. JPEG at quality 95 brings them back close but not exact.
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		Canvas canvas = new Canvas(bmp);
		canvas.clipRect(width / 2, 0, width, height);
		canvas.drawColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(CAPTURES + name);
		bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		ContentValues cv = new ContentValues();
		cv.put(MediaStore.Images.Media.DATA, CAPTURES + name);
		cv.put(MediaStore.Images.Media.DATE_ADDED, dateAdded);
		RuntimeEnvironment.getApplication().getContentResolver()
				.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
		return CAPTURES + name;
	}

	/** How many files this process holds open at path (Linux's /proc). */
	static int openFiles(String path) throws Exception {
		int count = 0;
		// Each entry is a symlink to an open file. This works only where /proc exists.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				count += Files.readSymbolicLink(fd.toPath()).toString().equals(path) ? 1 : 0;
			} catch (IOException e) {
				// closed while listed
			}
		}
		return count;
	}

	static Uri uriOf(String path) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DATA + "=?", new String[] { path }, null);
		// Expects the path to be registered, as addCapture does. Otherwise getString fails on an
		// empty cursor.
		c.moveToFirst();
		Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getString(0));
		c.close();
		return uri;
	}

	static int mediaRows(String path) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Images.Media.DATA + "=?", new String[] { path }, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * Moves the clock on by 25 ms and runs the main looper's tasks that are due, at most 100, so
	 * that a task that posts itself again (as Gallery's fling does) lets time go on.
	 */
	static void step() throws Exception {
		// The real sleep lets background threads run. The clock advance moves the looper's time.
		// Both are needed.
		Thread.sleep(25);
		ShadowSystemClock.advanceBy(Duration.ofMillis(25));
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// A zero next-task time means nothing is queued. The cap of 100 stops a task that keeps
		// posting itself from looping forever inside one step.
		for (int n = 0; n < 100 && !looper.getNextScheduledTaskTime().isZero()
				&& looper.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis(); n++) {
			looper.runOneTask();
		}
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	static void idleUntil(Callable<Boolean> condition) throws Exception {
		// 400 steps of 25 ms is about 10 s before the test fails.
		for (int i = 0; i < 400; i++) {
			step();
			if (condition.call()) {
				return;
			}
		}
		fail("timed out");
	}

	/** Lets the app's threads and timers run for about ms milliseconds. */
	static void idleFor(long ms) throws Exception {
		// Rounds up to whole 25 ms steps; for example 2300 gives 92 steps.
		for (long i = 0; i < ms; i += 25) {
			step();
		}
	}

	static void surfaceCreated(SurfaceView surface) {
		// The holder's callbacks are run by hand, as the system would run them when a real surface
		// appears.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
	}

	/** A touch event with one pointer at each (x, y) pair given. */
	static MotionEvent touch(int action, float... xy) {
		// An odd last value is ignored. Pointer ids run from 0 to count - 1.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, and pressure and size are 1.
		return MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
