/*
 * Backs a photo grid in which each cell shows a square thumbnail of one image URI, loaded once in
 * the background and cached, plus a mark when the photo is chosen for deletion. uris and datas are
 * parallel: the file path at index i in datas belongs to the URI at index i. When the preview
 * activity's static isDelete flag is on, a tap toggles the URI's entry in the static checks map;
 * otherwise a tap opens the photo by its path. deleteFiles collects the checked paths and deletes
 * each file on its own thread, posting to han, which removes the media-store row and both list
 * entries and refreshes the grid after the last message.
 */
package com.dalrolor.app.adapter;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.app.dianzi.camera.CapturePhotoPreviewActivity;
import com.app.dianzi.camera.PhotoImgCaptureActivity;
import com.app.dianzi.camera.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CaptureGridAdapter extends BaseAdapter {

	private Context c;
	private Uri[] uris;
	private ArrayList<String> datas = new ArrayList<String>();

	private ProgressDialog deleteDialog;

	/**
	 * Created along with the adapter, so its messages run on the thread that built the adapter,
	 * where views and the dialog can be touched.
	 */
	private MyHandler han = new MyHandler();

	/**
	 * Count of deletions still pending; han decrements it and finishes the batch when it reaches
	 * zero.
	 */
	private int deleteNum = 0;

	/**
	 * Selection state per URI, kept static so that initChecks and checkAll can change it without
	 * an instance. It must hold every shown URI, because its Boolean values are unboxed when read.
	 */
	public static Map<Uri, Boolean> checks = new HashMap<Uri, Boolean>();

	private Button btnIsAllSelected;

	public CaptureGridAdapter(Context c, Uri[] uris, ArrayList<String> datas,
			ProgressDialog deleteDialog) {
		this.c = c;
		this.uris = uris;
		this.datas = datas;
		this.deleteDialog = deleteDialog;
	}

	@Override
	public int getCount() {
		return uris.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused, so the holder and the
		// click listener are rebuilt each time.
		ViewHolderCapture holder = new ViewHolderCapture();
		View view;
		view = LayoutInflater.from(c).inflate(R.layout.capture_one_photo, null);
		holder.ivCapture = (ImageView) view.findViewById(R.id.iv_capture_item);
		holder.ivDeleteBefore = (ImageView) view
				.findViewById(R.id.imageView_photo_delete_before);
		holder.position = position;
		view.setTag(holder);
		Uri uri = uris[position];
		if (CapturePhotoPreviewActivity.isDelete) {
			if (checks.get(uris[position])) {
				holder.ivDeleteBefore.setVisibility(View.VISIBLE);
			} else {
				holder.ivDeleteBefore.setVisibility(View.GONE);
			}
		} else {
			holder.ivDeleteBefore.setVisibility(View.GONE);
		}
		// A cached bitmap is shown at once; otherwise a load starts only if none is already
		// running for this URI, so redraws during loading do not start duplicate loads.
		if (temp_bitmap.containsKey(uri)) {
			holder.ivCapture.setImageBitmap(temp_bitmap.get(uri));
		} else if (!loading_uri.contains(uri)) {
			ImgAsynThread thread = new ImgAsynThread(uri, holder.ivCapture);
			try {
				thread.execute(uri);
				// The URI is marked as loading only after execute succeeds, so a rejected task can
				// be retried on the next redraw.
				loading_uri.add(uri);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		view.setOnClickListener(new ConvertViewOnClickListener());
		return view;
	}

	/**
	 * URIs whose thumbnail task has started; an entry is removed only when its photo is deleted.
	 */
	List<Uri> loading_uri = new ArrayList<Uri>();
	/**
	 * Finished thumbnails by URI. A failed decode stores null, which still counts as present, so
	 * that URI is not loaded again.
	 */
	Map<Uri, Bitmap> temp_bitmap = new HashMap<Uri, Bitmap>();

	private class ConvertViewOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			ImageView ivDeleteBefore = (ImageView) v
					.findViewById(R.id.imageView_photo_delete_before);
			ViewHolderCapture holder = (ViewHolderCapture) v.getTag();
			if (CapturePhotoPreviewActivity.isDelete) {
				boolean result;
				// Flips the URI's mark; the holder's position indexes the same row in both uris
				// and datas.
				if (checks.get(uris[holder.position])) {
					result = false;
				} else {
					result = true;
				}
				checks.put(uris[holder.position], result);
				if (result) {
					ivDeleteBefore.setVisibility(View.VISIBLE);
				} else {
					ivDeleteBefore.setVisibility(View.GONE);
				}
			} else if (!CapturePhotoPreviewActivity.isDelete) {// 查看大图
				Intent in = new Intent(c, PhotoImgCaptureActivity.class);
				int position = ((ViewHolderCapture) v.getTag()).position;
				// Opens the full image using the file path taken from datas for this row.
				in.putExtra("fileName", datas.get(position));
				c.startActivity(in);
			}
		}
	}

	private class ImgAsynThread extends
			AsyncTask<Uri, ByteArrayOutputStream, Bitmap> {
		private Uri uri;
		private ImageView ivAttach;

		public ImgAsynThread(Uri uri, ImageView ivAttach) {
			this.uri = uri;
			this.ivAttach = ivAttach;
		}

		protected Bitmap doInBackground(Uri... params) {
			Bitmap bitmapImg = getBitmap(params[0]);
			return bitmapImg;
		}

		/**
		 * Runs on the UI thread. After caching, notifyDataSetChanged redraws the rows, because
		 * rows are inflated anew and ivAttach may no longer be on screen.
		 */
		protected void onPostExecute(Bitmap result) {
			ivAttach.setImageBitmap(result);
			temp_bitmap.put(uri, result);
			notifyDataSetChanged();
		}
	}

	/**
	 * Decodes a square thumbnail in three steps: it reads only the image bounds, decodes with a
	 * sample size taken from the shorter side's scale, and crops a square from the top-left
	 * corner. For a photo_width of 100 and a 400x300 image, xScale is 4 and yScale is 3, so the
	 * sample size is 3 and the crop side is the decoded height minus one. Any exception, including
	 * a context that is not a CapturePhotoPreviewActivity failing the cast, returns null.
	 */
	private Bitmap getBitmap(Uri uri) {
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		newOpts.inJustDecodeBounds = true;
		try {
			InputStream is = c.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(is, null, newOpts);
			is.close();
			int width_dpi = c.getResources().getDimensionPixelSize(
					R.dimen.photo_width);
			int outWidth = width_dpi;// 得到目标
			int outHeight = width_dpi;
			DisplayMetrics dm = new DisplayMetrics();
			((CapturePhotoPreviewActivity) c).getWindowManager()
					.getDefaultDisplay().getMetrics(dm);
			// Scales of the image against the target square; the smaller scale belongs to the
			// shorter side.
			float xScale = (float) newOpts.outWidth / outWidth;
			float yScale = (float) newOpts.outHeight / outHeight;
			if (xScale < 1 && yScale < 1 && xScale > 0 && yScale > 0) {
				newOpts.inSampleSize = 1;
			}
			if (xScale < yScale && xScale > 0 && yScale > 0) {
				if (xScale >= 1) {
					newOpts.inSampleSize = (int) xScale;
				} else {
					newOpts.inSampleSize = 1;
				}
			}
			// When both scales are equal this branch decides; an image smaller than the target
			// keeps a sample size of 1.
			if (xScale >= yScale && yScale > 0) {
				if (yScale >= 1) {
					newOpts.inSampleSize = (int) yScale;
				} else {
					newOpts.inSampleSize = 1;
				}
			}
			// Negative scales, which come from unknown bounds, fall back to a sample size of 1.
			if (xScale < 0 || yScale < 0) {
				newOpts.inSampleSize = 1;
			}

			newOpts.inJustDecodeBounds = false;
			is = c.getContentResolver().openInputStream(uri);
			Bitmap bm = BitmapFactory.decodeStream(is, null, newOpts);
			is.close();

			

			Bitmap newBM = null;

			int newHW = width_dpi;
			int newHH = width_dpi;

			if(bm!=null){
				// Uses the decoded side that matches the smaller scale, which is the shorter side,
				// as the square's edge; the branches cover every mix of scales above and below 1.
				if (xScale >= 1 && yScale >= 1) {
					if (xScale <= yScale) {
						newHW = bm.getWidth();
						newHH = bm.getWidth();
					} else {
						newHW = bm.getHeight();
						newHH = bm.getHeight();
					}
				} else if (xScale < 1 && yScale >= 1) {
					newHW = bm.getWidth();
					newHH = bm.getWidth();
				} else if (yScale < 1 && xScale >= 1) {
					newHW = bm.getHeight();
					newHH = bm.getHeight();
				} else if (xScale < 1 && yScale < 1) {
					if (xScale <= yScale) {
						newHW = bm.getWidth();
						newHH = bm.getWidth();
					} else {
						newHW = bm.getHeight();
						newHH = bm.getHeight();
					}
				}
	
				// Each edge is shrunk by one pixel before cropping from the origin; a one-pixel
				// side would become 0, which makes createBitmap throw and the method return null.
				newHW--;
				newHH--;
	
				newBM = Bitmap.createBitmap(bm, 0, 0, newHW, newHH);
			}
			
			
			return newBM;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (deleteDialog != null && deleteDialog.isShowing()) {
					deleteDialog.dismiss();
				}
				break;
			case 2:
				// Removes the media-store row whose DATA column equals the deleted path, then
				// removes the same index from both datas and uris to keep them parallel.
				ContentResolver cr = c.getContentResolver();
				cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						MediaStore.Images.Media.DATA + "=?",
						new String[] { (String) msg.obj });
				deleteNum--;
				int deleteIndex = datas.indexOf(msg.obj);
				if (deleteIndex != -1) {
					datas.remove(deleteIndex);

					Uri deleteUri = null;
					// Builds a copy of uris without deleteIndex; its length follows datas, which
					// has already lost one entry.
					Uri[] newUri = new Uri[datas.size()];
					int j = 0;
					for (int i = 0; i < uris.length; i++) {
						if (i != deleteIndex) {
							newUri[j] = uris[i];
							j++;
						} else {
							deleteUri = uris[deleteIndex];
						}
					}
					uris = newUri;
					if (deleteUri != null) {
						// Clears the removed URI's mark, its loading flag and its cached bitmap.
						checks.remove(deleteUri);
						loading_uri.remove(deleteUri);
						temp_bitmap.remove(deleteUri);
					}
				}
				// Only the last message of a batch closes the dialog, resets select-all and
				// redraws the grid; btnIsAllSelected must have been set by then.
				if (deleteNum <= 0) {
					if (deleteDialog != null && deleteDialog.isShowing()) {
						deleteDialog.dismiss();
					}
					btnIsAllSelected.setText(c.getString(R.string.camera_all_select));
					CapturePhotoPreviewActivity.isAllSelected = false;
					notifyDataSetChanged();
				}
				break;
			}
		}
	}

	/**
	 * Reports whether any checked URI maps to a path. It also adds each checked entry to
	 * deleteNum, which deleteFiles resets before counting again.
	 */
	public boolean isDeleteEmpty() {
		boolean isEmpty = true;
		ArrayList<String> deleteDatas = new ArrayList<String>();
		if (checks.size() > 0) {
			Iterator<Map.Entry<Uri, Boolean>> it = checks.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Uri, Boolean> dMap = it.next();
				if (dMap.getValue()) {
					for (int j = 0; j < uris.length; j++) {
						if (uris[j].equals(dMap.getKey())) {
							deleteDatas.add(datas.get(j));
						}
					}
					deleteNum++;
				}
			}
			isEmpty = deleteDatas.isEmpty();
			for (String str : deleteDatas) {
				Log.e("", "deleteDatas str: " + str);
			}
		}
		return isEmpty;
	}

	public void deleteFiles() {
		// Reset so that counts left over from isDeleteEmpty do not add to this batch.
		deleteNum = 0;
		ArrayList<String> deleteDatas = new ArrayList<String>();
		if (checks.size() > 0) {
			Iterator<Map.Entry<Uri, Boolean>> it = checks.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Uri, Boolean> dMap = it.next();
				if (dMap.getValue()) {
					for (int j = 0; j < uris.length; j++) {
						if (uris[j].equals(dMap.getKey())) {
							deleteDatas.add(datas.get(j));
						}
					}
					deleteNum++;
				}
			}
			for (final String deleteStr : deleteDatas) {
				Log.e("", "deleteStr: " + deleteStr);
				final File myFile = new File(deleteStr);
				// The message carries the path, which han uses to find the row; it is sent even
				// when the file did not exist.
				final Message msg = han.obtainMessage(2, deleteStr);
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							if (myFile.exists()) {
								myFile.delete();
							}
							han.sendMessage(msg);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();

			}
		}
	}

	class ViewHolderCapture {
		ImageView ivCapture;
		ImageView ivDeleteBefore;
		int position;
	}

	/**
	 * Sets every existing entry to isChecked; URIs not yet in the map are not added.
	 */
	public static void checkAll(boolean isChecked) {
		if (!checks.isEmpty()) {
			Iterator<Map.Entry<Uri, Boolean>> it = checks.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Uri, Boolean> dMap = it.next();
				for (int j = 0; j < checks.size(); j++) {
					dMap.setValue(isChecked);
				}
			}
		}
	}

	/**
	 * Replaces all marks with false for the given URIs; a null array leaves the map unchanged.
	 */
	public static void initChecks(Uri[] mUris) {
		if (mUris != null) {
			checks.clear();
			for (Uri aUri : mUris) {
				checks.put(aUri, false);
			}
		}
	}

	public void mMakeTextToast(String str, boolean isLong) {
		if (isLong == true) {
			Toast.makeText(c, str, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(c, str, Toast.LENGTH_SHORT).show();
		}
	}

	public void setBtnIsAllSelected(Button btnIsAllSelected) {
		this.btnIsAllSelected = btnIsAllSelected;
	}
}
