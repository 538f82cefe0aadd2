/*
 * Checks the beautify screen on an 800x600 capture that is red on the left and blue on the right:
 * fitting, borders, tab switching, all twelve effects, saving and leaving. Each test opens the
 * activity through open(), which waits until the loaded photo is displayed, and it reads the
 * activity's private bitmaps scr and bmpEffect by reflection to compare them with what the picture
 * view shows.
 */
package com.app.dianzi.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BeautifyTest extends AppTestCase {

	private BeautifyPhotoActivity activity;
	private ImageView picture;

	private void open() throws Exception {
		String photo = addCapture("a.jpg", 800, 600, 100);
		activity = Robolectric.buildActivity(BeautifyPhotoActivity.class,
				new Intent().putExtra(BeautifyPhotoActivity.PHOTO_URI, uriOf(photo))).setup().get();
		picture = (ImageView) activity.findViewById(R.id.img_pic);
		// Polls until the view shows exactly the activity's scr bitmap, so the later steps start
		// from the loaded, fitted photo.
		idleUntil(() -> shown() != null && shown() == ReflectionHelpers.getField(activity, "scr"));
	}

	private Bitmap shown() {
		return picture.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) picture.getDrawable()).getBitmap() : null;
	}

	private Bitmap scr() {
		return ReflectionHelpers.getField(activity, "scr");
	}

	private Bitmap border(int position) {
		Gallery borders = (Gallery) activity.findViewById(R.id.myGallery);
		// No waiting after the click: the border must already be on screen when this returns.
		borders.performItemClick(null, position, position);
		return shown();
	}

	private Bitmap effect(int position) throws Exception {
		Bitmap before = shown();
		Gallery effects = (Gallery) activity.findViewById(R.id.myGallery_effect);
		effects.performItemClick(null, position, position);
		// Waits both for the shown bitmap to change and for it to equal bmpEffect, so a click that
		// leaves the previous picture in place cannot pass.
		idleUntil(() -> shown() != before && shown() == ReflectionHelpers.getField(activity, "bmpEffect"));
		return shown();
	}

	/** How many pixels of the middle row, from the left, are not the photo's red. */
	private static int leftEdge(Bitmap bmp) {
		// Stops at the first pixel that is strongly red and has little green, so over the photo's
		// red left half the count equals the width of the border's left edge; JPEG noise is
		// absorbed by the 200 and 60 limits.
		int x = 0;
		while (Color.red(bmp.getPixel(x, bmp.getHeight() / 2)) < 200 || Color.green(bmp.getPixel(x, bmp.getHeight() / 2)) > 60) {
			x++;
		}
		return x;
	}

	private static boolean sameColour(int a, int b, int tolerance) {
		// Compares each RGB channel separately within the tolerance and ignores alpha.
		return Math.abs(Color.red(a) - Color.red(b)) <= tolerance && Math.abs(Color.green(a) - Color.green(b)) <= tolerance
				&& Math.abs(Color.blue(a) - Color.blue(b)) <= tolerance;
	}

	@Test
	public void opensThePhotoFittedToThePicture() throws Exception {
		open();
		Bitmap scr = scr();
		// The photo must fit inside the view, fill it to within 2 pixels on at least one side, and
		// keep the 4:3 shape to within 0.02.
		assertTrue(scr.getWidth() <= picture.getWidth() && scr.getHeight() <= picture.getHeight());
		assertTrue(scr.getWidth() >= picture.getWidth() - 2 || scr.getHeight() >= picture.getHeight() - 2);
		assertEquals(800f / 600f, (float) scr.getWidth() / scr.getHeight(), 0.02f);
		// The latest dialog, expected to be the loading dialog, must already be closed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void bordersAreStretchedOverTheLandscapePhotoTurnedToIt() throws Exception {
		open();
		int width = scr().getWidth();
		Bitmap framed = border(0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_qiqitool_camera_border_save).getVisibility());
		// The border is stretched to the photo, so its left edge is 6/80 of the width; for a width
		// of 480 that is about 36 pixels, within 2.
		assertEquals(6f * width / 80, leftEdge(framed), 2);
		// A quarter of the way across, the framed picture must still show the photo's own colour.
		assertTrue(sameColour(scr().getPixel(width / 4, scr().getHeight() / 2), framed.getPixel(width / 4, framed.getHeight() / 2), 2));
		Bitmap turned = border(4);
		assertEquals(6f * width / 80, leftEdge(turned), 2);
		assertNotSame(framed, turned);
		// Clicking the same border again must return the very same bitmap object rather than a new
		// one.
		assertSame(turned, border(4));
	}

	@Test
	public void tabsSwitchTheStrips() throws Exception {
		open();
		Button effectTab = (Button) activity.findViewById(R.id.btn_camera_effect);
		Button borderTab = (Button) activity.findViewById(R.id.btn_camera_gallery);
		effectTab.performClick();
		assertTrue(effectTab.isSelected() && !borderTab.isSelected());
		// The selected tab uses a dark green text colour and the other uses white; the two strips
		// are switched between VISIBLE and GONE.
		assertEquals(Color.parseColor("#003300"), effectTab.getCurrentTextColor());
		assertEquals(Color.WHITE, borderTab.getCurrentTextColor());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.myGallery_effect).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.myGallery).getVisibility());
		borderTab.performClick();
		assertTrue(borderTab.isSelected() && !effectTab.isSelected());
		assertEquals(Color.parseColor("#003300"), borderTab.getCurrentTextColor());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.myGallery).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.myGallery_effect).getVisibility());
	}

	@Test
	public void eachEffectChangesThePictureItsWay() throws Exception {
		open();
		Bitmap scr = scr();
		int w = scr.getWidth(), h = scr.getHeight();
		int red = scr.getPixel(w / 4, h / 2);
		Bitmap emboss = effect(0);
		// On the flat red area each pixel matches its upper-left neighbour, so embossing gives
		// mid-grey 127, within 3 for JPEG noise.
		assertTrue(sameColour(emboss.getPixel(w / 4, h / 2), Color.rgb(127, 127, 127), 3));
		assertTrue(sameColour(effect(1).getPixel(w / 4, h / 2),
				Color.rgb(255 - Color.red(red), 255 - Color.green(red), 255 - Color.blue(red)), 1));
		int grey = effect(2).getPixel(w / 4, h / 2);
		assertTrue(Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey) && Color.red(grey) > 0);
		// Index 3 is the reflection, which adds half the photo's height below it.
		assertEquals(h + h / 2, effect(3).getHeight());
		Bitmap sun = effect(4);
		// Two pixels left of centre the added light is close to 150 (about 148 when the radius is
		// 180), so red's near-zero green must rise by more than 100.
		assertTrue(Color.green(sun.getPixel(w / 2 - 2, h / 2)) > Color.green(scr.getPixel(w / 2 - 2, h / 2)) + 100);
		// Index 5 on the blue half: green must not rise and blue must drop by more than 50 (255
		// becomes about 137).
		assertTrue(Color.green(effect(5).getPixel(w * 3 / 4, h / 2)) < Color.green(scr.getPixel(w * 3 / 4, h / 2)) + 1
				&& Color.blue(shown().getPixel(w * 3 / 4, h / 2)) < Color.blue(scr.getPixel(w * 3 / 4, h / 2)) - 50);
		Bitmap twoTones = effect(6);
		for (int x = 0; x < w; x += 7) {
			int c = twoTones.getPixel(x, h / 2);
			// Index 6 must produce only pure opaque black or white; every 7th pixel of the middle
			// row is checked.
			assertTrue(c == Color.BLACK || c == Color.WHITE);
		}
		// Within the flat red area, the painting effect averages red pixels and so stays red
		// within 3.
		assertTrue(sameColour(effect(7).getPixel(w / 4, h / 2), red, 3));
		// Index 8 on blue: 0.6*255-10 is about 143, well over 50 below the original.
		assertTrue(Color.blue(effect(8).getPixel(w * 3 / 4, h / 2)) < Color.blue(scr.getPixel(w * 3 / 4, h / 2)) - 50);
		// Index 9 adds about 30 to green on red.
		assertTrue(Color.green(effect(9).getPixel(w / 4, h / 2)) > Color.green(red) + 20);
		int sepia = effect(10).getPixel(w * 3 / 4, h / 2);
		// Sepia on blue gives about (48,42,33), so the channels must fall in that order.
		assertTrue(Color.red(sepia) > Color.green(sepia) && Color.green(sepia) > Color.blue(sepia));
		Bitmap mosaic = effect(11);
		int block = ReflectionHelpers.<Integer>callInstanceMethod(activity.getWindowManager().getDefaultDisplay(), "getWidth") / 40;
		// Chooses the last whole block that starts at least one block before the middle, inside
		// the red half; with a 12-pixel block and w 480, x0 = 228. The check then requires that
		// block's bottom row to equal its top-left pixel.
		int x0 = (w / 2 - block) / block * block;
		for (int x = x0; x < x0 + block; x++) {
			assertEquals(mosaic.getPixel(x0, 0), mosaic.getPixel(x, block - 1));
		}
		effect(2);
		int framedGrey = border(0).getPixel(w / 4, h / 2);
		// A border applied after the gray effect must frame the gray picture, not the original
		// photo.
		assertTrue(Color.red(framedGrey) == Color.green(framedGrey) && Color.green(framedGrey) == Color.blue(framedGrey));
		((Gallery) activity.findViewById(R.id.myGallery_effect)).performItemClick(null, 3, 3);
		// The view is drawn right after the reflection is requested, without waiting for it; the
		// test fails only if drawing throws.
		picture.draw(new Canvas(Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void saveWritesTheEditedPictureAndReturnsItsPath() throws Exception {
		open();
		activity.findViewById(R.id.btn_qiqitool_camera_border_save).performClick();
		// The save button with no edit only shows the toast, and the removed-storage case shows
		// its own toast before the real save.
		assertEquals("请选择美化效果", ShadowToast.getTextOfLatestToast());
		border(0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		activity.findViewById(R.id.btn_qiqitool_camera_border_save).performClick();
		assertEquals("存储卡不可用", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity.findViewById(R.id.btn_qiqitool_camera_border_save).performClick();
		assertEquals(BeautifyPhotoActivity.RESULT_CODE_SAVED, shadowOf(activity).getResultCode());
		String path = shadowOf(activity).getResultIntent().getStringExtra("fileName");
		// The saved name is the capture folder plus six dash-separated date and time fields ending
		// in .jpg; the file must be non-empty and registered once in MediaStore.
		assertTrue(path, path.matches(CAPTURES + "\\d{4}(-\\d{1,2}){5}\\.jpg"));
		assertTrue(new File(path).length() > 0);
		assertEquals(1, mediaRows(path));
		assertEquals("图片已保存至:" + path, ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backAsksOnlyWhenTheEditIsUnsaved() throws Exception {
		open();
		// With no edit, back finishes at once; the second open starts a fresh activity for the
		// unsaved case.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		open();
		border(1);
		activity.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("图片尚未保存，确定退出?", shadowOf(ask).getMessage().toString());
		assertFalse(activity.isFinishing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Finishing after the confirmation is polled, so it may happen on a later looper task.
		idleUntil(() -> activity.isFinishing());
	}
}
