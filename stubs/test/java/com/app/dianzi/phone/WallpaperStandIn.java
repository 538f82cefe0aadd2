package com.app.dianzi.phone;

import android.app.WallpaperManager;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's wallpaper service, a Robolectric shadow of WallpaperManager: it keeps
 * the bitmap set as wallpaper. (Robolectric's own shadow of it needs a class that SDK 35 lacks.)
 */
@Implements(WallpaperManager.class)
public class WallpaperStandIn {

	private Bitmap wallpaper;

	@Implementation
	protected void setBitmap(Bitmap bitmap) {
		// Stored only; Android applies it.
		wallpaper = bitmap;
	}

	public Bitmap getWallpaper() {
		return wallpaper;
	}
}
