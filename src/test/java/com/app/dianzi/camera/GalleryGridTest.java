/*
 * Robolectric tests for the capture grid in CapturePhotoPreviewActivity. Each test seeds photo
 * files through the AppTestCase helpers, builds the activity and waits until the GridView has one
 * child per adapter item. It then drives the grid by clicks and checks its contents, the started
 * intents, the toasts and the files on disk. The item and marked helpers read grid children by
 * screen position, so they rely on every item being on screen, which openWithThreePhotos waits
 * for. The fields are filled afresh in each test.
 */
package com.app.dianzi.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryGridTest extends AppTestCase {

	private CapturePhotoPreviewActivity activity;
	private GridView grid;
	private String oldest, newest, middle;

	/**
	 * The fourth arguments are added as 100, 300, 200, out of order, so the newest-first order
	 * asserted later cannot come from insertion order alone.
	 */
	private void openWithThreePhotos() throws Exception {
		oldest = addCapture("a.jpg", 400, 300, 100);
		newest = addCapture("b.jpg", 300, 400, 300);
		middle = addCapture("c.jpg", 400, 300, 200);
		activity = Robolectric.buildActivity(CapturePhotoPreviewActivity.class).setup().get();
		grid = (GridView) activity.findViewById(R.id.gridview_capture_preview);
		// Children exist only after layout, and item() and marked() read them, so this wait must
		// come before any of them is used.
		idleUntil(() -> grid.getChildCount() == grid.getAdapter().getCount());
	}

	/**
	 * Screen index equals adapter position only while the grid is unscrolled and shows every item.
	 */
	private View item(int position) {
		return grid.getChildAt(position);
	}

	/**
	 * An item counts as marked only when its marker view is VISIBLE; GONE and INVISIBLE both read
	 * as unmarked.
	 */
	private boolean marked(int position) {
		return item(position).findViewById(R.id.imageView_photo_delete_before).getVisibility() == View.VISIBLE;
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		idleUntil(() -> true);
	}

	@Test
	public void showsEveryOpenableCaptureNewestFirstAsSquares() throws Exception {
		// This capture has the highest fourth argument (400), but its file is deleted, and the
		// count of 3 below shows it is left out.
		addCapture("gone.jpg", 400, 300, 400);
		new File(CAPTURES + "gone.jpg").delete();
		openWithThreePhotos();
		assertEquals(3, grid.getAdapter().getCount());
		// The private field datas is read by reflection; the expected order follows the descending
		// fourth argument of addCapture: 300, 200, 100.
		assertEquals(Arrays.asList(newest, middle, oldest), ReflectionHelpers.getField(activity, "datas"));
		for (int i = 0; i < 3; i++) {
			ImageView iv = (ImageView) item(i).findViewById(R.id.iv_capture_item);
			// Each thumbnail is awaited before its bitmap is checked to be square, even though the
			// sources are 400x300 or 300x400.
			idleUntil(() -> iv.getDrawable() instanceof BitmapDrawable);
			BitmapDrawable d = (BitmapDrawable) iv.getDrawable();
			assertEquals(d.getBitmap().getWidth(), d.getBitmap().getHeight());
		}
		// openFiles must be zero for every path once the thumbnails are shown.
		assertEquals(0, openFiles(newest) + openFiles(middle) + openFiles(oldest));
	}

	@Test
	public void tapOpensThePhotoInTheViewer() throws Exception {
		openWithThreePhotos();
		// Position 1 holds middle because the grid lists the newest first.
		item(1).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoImgCaptureActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(middle, next.getStringExtra("fileName"));
	}

	@Test
	public void deleteModeMarksSelectsAllAndDeletesTheMarked() throws Exception {
		openWithThreePhotos();
		Button selectAll = (Button) activity.findViewById(R.id.btn_is_all_selected);
		// In delete mode an item click toggles its marker instead of opening the viewer.
		click(R.id.btn_capture_delete);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_delete_mode).getVisibility());
		item(0).performClick();
		assertTrue(marked(0));
		item(0).performClick();
		assertFalse(marked(0));
		click(R.id.btn_capture_delete_true);
		assertEquals("请选择要删除的图片", ShadowToast.getTextOfLatestToast());
		// The select-all button toggles: the first press marks all three and changes its label,
		// and the second press clears them and restores the label.
		click(R.id.btn_is_all_selected);
		assertEquals("反选", selectAll.getText().toString());
		assertTrue(marked(0) && marked(1) && marked(2));
		click(R.id.btn_is_all_selected);
		assertEquals("全选", selectAll.getText().toString());
		assertFalse(marked(0) || marked(1) || marked(2));
		// This marks all, then unmarks position 1 (middle), so newest and oldest are left to
		// delete.
		click(R.id.btn_is_all_selected);
		item(1).performClick();
		click(R.id.btn_capture_delete_true);
		// oldest is deleted before confirming, so the delete step must handle a marked file that
		// is already gone and still drop it from the grid.
		new File(oldest).delete();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_camera_photo_delete_ok).performClick();
		idleUntil(() -> grid.getAdapter().getCount() == 1 && grid.getChildCount() == 1);
		assertFalse(new File(newest).exists() || new File(oldest).exists());
		assertTrue(new File(middle).exists());
		// Deleting must also remove the media rows of both paths, not only the files.
		assertEquals(0, mediaRows(newest) + mediaRows(oldest));
		assertEquals("全选", selectAll.getText().toString());
		click(R.id.btn_capture_return_gallery);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_capture_mode).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.rl_delete_mode).getVisibility());
	}

	@Test
	public void withoutPhotosItSaysSoAndCloses() throws Exception {
		// No captures are seeded here, so the asserted toast appears at creation.
		activity = Robolectric.buildActivity(CapturePhotoPreviewActivity.class).setup().get();
		assertEquals("没有任何相片", ShadowToast.getTextOfLatestToast());
		// Each button is clicked on the empty screen, and none may throw.
		for (int id : new int[] { R.id.btn_capture_delete, R.id.btn_is_all_selected, R.id.btn_capture_delete_true,
				R.id.btn_capture_return_gallery }) {
			activity.findViewById(id).performClick();
		}
		assertEquals("请选择要删除的图片", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// The finish is delayed: the activity is not finishing right after setup, but it is after
		// 2300 ms of idling.
		idleFor(2300);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backToCaptureOpensTheCameraAndCloses() throws Exception {
		openWithThreePhotos();
		click(R.id.btn_capture_return_capture);
		assertEquals(CapturePhotoActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void comingBackFromTheViewerReloadsOnce() throws Exception {
		addCapture("a.jpg", 400, 300, 100);
		// With the flag set, the first resume rebuilds the adapter. The second resume keeps the
		// same adapter, which shows that the reload clears the flag.
		SharePhotoActivity.isShareToGallery = true;
		ActivityController<CapturePhotoPreviewActivity> controller =
				Robolectric.buildActivity(CapturePhotoPreviewActivity.class).create().start();
		grid = (GridView) controller.get().findViewById(R.id.gridview_capture_preview);
		ListAdapter created = grid.getAdapter();
		controller.resume();
		ListAdapter reloaded = grid.getAdapter();
		assertNotSame(created, reloaded);
		controller.pause().resume();
		assertSame(reloaded, grid.getAdapter());
	}
}
