/*
 * Feeds the border thumbnails to a Gallery, one per entry of a fixed drawable array. Positions are
 * the only item data, so getItem and getItemId both return the position, and the screen that
 * handles a click maps that position to its own full-size border.
 */
package com.dalrolor.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.app.dianzi.camera.R;

/**
 * 边框列表的适配器，顺序与BeautifyPhotoActivity的bg_array一致
 */
public class GalleryAdapter extends BaseAdapter {

	private Context context;

	private int[] border_thumb_array = { R.drawable.border11_thumb,
			R.drawable.border12_thumb, R.drawable.border13_thumb,
			R.drawable.border1_thumb, R.drawable.border2_thumb,
			R.drawable.border3_thumb, R.drawable.border4_thumb,
			R.drawable.border5_thumb, R.drawable.border6_thumb,
			R.drawable.border7_thumb, R.drawable.border8_thumb,
			R.drawable.border9_thumb, R.drawable.border10_thumb };

	public GalleryAdapter(Context context) {
		this.context = context;
	}

	public int getCount() {
		return border_thumb_array.length;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iv = new ImageView(context);
		// Creates a new ImageView on each call, 56 dp square; at density 2.0 that is 112 pixels.
		int size = (int) (56 * context.getResources().getDisplayMetrics().density);
		iv.setLayoutParams(new Gallery.LayoutParams(size, size));
		iv.setImageResource(border_thumb_array[position]);
		return iv;
	}
}
