/*
 * Robolectric tests of the update flow against a local UpdateServer that offers a chosen version
 * of a package made from fixed bytes. CapturePhotoActivity is expected to open UpdateActivity with
 * the server's file URL only for a newer version. On OK, UpdateActivity downloads to external
 * storage and starts an install view; on cancel it closes; on a failed download it dismisses its
 * progress and shows OK again. Later tests cover AppMarketNet's shared HttpClient, a phone without
 * mobile network info and AppEntity parcelling. serve keeps the server in a field, and the @After
 * method stops it.
 */
package com.app.dianzi.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.view.SurfaceView;

import com.app.dianzi.phone.UpdateServer;
import com.app.dianzi.tool.NetController;
import com.dalrolor.app.entity.AppEntity;
import com.dalrolor.app.net.AppMarketNet;
import com.dalrolor.app.net.NetService;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.http.client.HttpClient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateTest extends AppTestCase {

	private UpdateServer server;
	private final byte[] apk = "new camera package".getBytes();

	/**
	 * Each call writes the package into a new temporary directory.
	 */
	private void serve(int version) throws Exception {
		File file = new File(Files.createTempDirectory("update").toFile(), "camera.apk");
		Files.write(file.toPath(), apk);
		server = new UpdateServer(version, file);
	}

	/**
	 * Runs after every test, failing ones too. Tests that stop the server themselves set the field
	 * to null, so it is not stopped twice.
	 */
	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void aNewerVersionOpensTheUpdateScreen() throws Exception {
		// Version 2 opens the update screen and version 1 in the next test does not, so the
		// installed version compares as at least 1 and below 2.
		serve(2);
		CapturePhotoActivity activity = Robolectric.buildActivity(CapturePhotoActivity.class).setup().get();
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent update = shadowOf(activity).getNextStartedActivity();
		assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
		assertEquals(server.getFileUrl(), update.getStringExtra("update_url"));
	}

	@Test
	public void theSameVersionOrNoAnswerOpensNothing() throws Exception {
		serve(1);
		CapturePhotoActivity same = Robolectric.buildActivity(CapturePhotoActivity.class).setup().get();
		// The 5000 ms idle gives the version check time to answer before the test asserts that
		// nothing started.
		idleFor(5000);
		assertNull(shadowOf(same).getNextStartedActivity());
		// With the server stopped the check gets no answer. The camera must still work: once its
		// surface is reported created, taking a picture opens the viewer.
		server.stop();
		server = null;
		CapturePhotoActivity unanswered = Robolectric.buildActivity(CapturePhotoActivity.class).setup().get();
		surfaceCreated((SurfaceView) unanswered.findViewById(R.id.mSurfaceView1));
		idleFor(4000);
		assertNull(shadowOf(unanswered).getNextStartedActivity());
		unanswered.findViewById(R.id.btn_camera_take).performClick();
		idleUntil(() -> shadowOf(unanswered).peekNextStartedActivity() != null);
		assertEquals(PhotoImgCaptureActivity.class.getName(),
				shadowOf(unanswered).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void okDownloadsThePackageAndOpensItCancelCloses() throws Exception {
		serve(2);
		Intent start = new Intent().putExtra("update_url", server.getFileUrl());
		UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, start).setup().get();
		activity.findViewById(R.id.btn_camera_update_ok).performClick();
		// OK hides itself as soon as the download starts.
		assertFalse(activity.findViewById(R.id.btn_camera_update_ok).isShown());
		idleUntil(() -> activity.isFinishing());
		// The downloaded bytes must equal the served package exactly.
		File downloaded = new File(Environment.getExternalStorageDirectory(), "ParentManageApp/camera.apk");
		assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
		Intent install = shadowOf(activity).getNextStartedActivity();
		// The install intent is ACTION_VIEW on the downloaded file with the Android
		// package-archive MIME type.
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(downloaded), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file is removed so that the cancel case below can check that no download happens.
		downloaded.delete();
		UpdateActivity cancelled = Robolectric.buildActivity(UpdateActivity.class, start).setup().get();
		cancelled.findViewById(R.id.btn_camera_update_cancel).performClick();
		assertTrue(cancelled.isFinishing());
		idleFor(500);
		assertFalse(downloaded.exists());
		assertNull(shadowOf(cancelled).getNextStartedActivity());
	}

	@Test
	public void aFailedDownloadClosesTheProgressAndOffersTheChoiceAgain() throws Exception {
		serve(2);
		// The URL points at missing.apk on the server's port, and the test expects this download
		// to fail.
		Intent start = new Intent().putExtra("update_url", "http://127.0.0.1:" + UpdateServer.PORT + "/missing.apk");
		UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, start).setup().get();
		activity.findViewById(R.id.btn_camera_update_ok).performClick();
		// The progress dialog shows during the download. On failure the asserted toast appears and
		// the dialog is dismissed, while OK is shown again and the activity stays open.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		idleUntil(() -> "下载失败,请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(activity.findViewById(R.id.btn_camera_update_ok).isShown());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void aShutDownClientIsReplacedAndAWifiOnlyPhoneIsNotAskedForMobileData() throws Exception {
		serve(2);
		AppMarketNet first = new AppMarketNet("camera");
		first.execute();
		assertEquals("2", first.getResult().getVersionId());
		// NetService.httpclient is a static client shared across AppMarketNet calls. After one
		// call shuts down, the next execute must put a new, non-null client in place of the closed
		// one.
		HttpClient closed = NetService.httpclient;
		first.shutdown();
		new AppMarketNet("camera").execute();
		assertNotNull(NetService.httpclient);
		assertNotSame(closed, NetService.httpclient);
		Context context = RuntimeEnvironment.getApplication();
		// No mobile network info is registered, and setNetWorkEnable must finish without throwing.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		NetController.setNetWorkEnable("enable", context);
	}

	@Test
	public void appEntityKeepsItsValuesThroughAParcel() {
		// Fifteen values of mixed types go through writeToParcel and CREATOR. Each getter is
		// compared by boxed equality, so the floats 4.5f and 3.5f must come back exact.
		AppEntity app = new AppEntity(7, "camera", "icon.png", "http://d/1.apk", "http://a/1", "short", "tool", "1.2",
				"http://u", 42, 4.5f, 3.5f, 1, Arrays.asList("x.png", "y.png"), "2 MB");
		Parcel parcel = Parcel.obtain();
		app.writeToParcel(parcel, 0);
		// Rewinds the parcel so that reading starts at the first written field.
		parcel.setDataPosition(0);
		AppEntity back = AppEntity.CREATOR.createFromParcel(parcel);
		assertEquals(Arrays.asList(7, "camera", "icon.png", "http://d/1.apk", "http://a/1", "short", "tool", "1.2",
				"http://u", 42, 4.5f, 3.5f, 1, Arrays.asList("x.png", "y.png"), "2 MB"),
				Arrays.asList(back.getApp_id(), back.getApp_name(), back.getIcon(), back.getDownload_url(),
						back.getAttach_url(), back.getIntroduce_short(), back.getType(), back.getVersion(), back.getUrl(),
						back.getDownload_num(), back.getScore(), back.getAverage_score(), back.getFlag(), back.getAttachs(),
						back.getSize_text()));
	}
}
