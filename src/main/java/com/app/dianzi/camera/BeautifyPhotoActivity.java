/*
 * Shows a photo passed in by URI, scaled to fit the ImageView. The user can lay a border drawable
 * over it or apply an ImageUtil effect, then save the result as a JPEG on external storage.
 * Loading and most effects run on worker threads; each posts a message to a Handler, which
 * dismisses the progress dialog and updates the view. The shared bitmaps are scr (the scaled
 * source), bmpEffect (the latest effect) and cv_bitmap (the border composite). addBorder draws
 * over bmpEffect when one exists, and a finished effect redraws the chosen border, so the two
 * choices combine in either order. save writes cv_bitmap if present, else bmpEffect.
 */
package com.app.dianzi.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.app.dianzi.tool.ImageUtil;
import com.dalrolor.app.adapter.GalleryAdapter;
import com.dalrolor.app.adapter.GalleryEffectAdapter;
import com.mobclick.android.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;

public class BeautifyPhotoActivity extends Activity implements View.OnClickListener {

	/**
	 * Directory prefix for saved images; save appends a timestamp name and ".jpg".
	 */
	private static final String FILE_PATH_PRE = "/mnt/sdcard/parentmanageCaptures/";

	LinearLayout photo_layout;
	Gallery myGallery;
	Gallery myGalleryEffect;
	Button btn_back_to_gallery;

	String photo_path;

	File share_file;

	ProgressDialog progressDialog;
	ImageView img_pic;
	/**
	 * Multiplier on the ImageView size in loadSource; 1 makes the longer side of the photo fit the
	 * view exactly.
	 */
	float scale_param = 1;
	/**
	 * -1 means nothing chosen yet, -2 (set by addEffect) means an effect but no border, and 0 or
	 * more is the border gallery index that MyHandler redraws after each effect.
	 */
	int selected_position = -1;// 选择的边框的id
	/**
	 * Index of the last clicked effect item, or -1; save refuses to run while both this and
	 * selected_position are -1.
	 */
	int effect_position = -1;
	int img_pic_width;
	int img_pic_height;
	Button btn_qiqitool_camera_effect_save;
	Button btn_effect;
	Button btn_gallery;

	public static final String PHOTO_URI = "photo_uri";
	/** 拍摄完成，结果被保存 */
	public static int RESULT_CODE_SAVED = 1;
	String temp_path;
	/**
	 * Scaled source set once by loadSource; every effect and border is computed from it, so it is
	 * not recycled while the activity runs.
	 */
	Bitmap scr; // 原图
	/**
	 * Result of the latest effect, written from worker threads and read on the UI thread after han
	 * receives message 1.
	 */
	Bitmap bmpEffect;

	/**
	 * Border composite built by addBorder; recycled and rebuilt on each new border or effect.
	 */
	Bitmap cv_bitmap; // 目的
	int scr_width;
	int scr_height;

	/**
	 * Receives message 1 when an effect bitmap is ready.
	 */
	MyHandler han = new MyHandler();

	/**
	 * Indexed by the border gallery position; for positions 0 to 2 addBorder swaps in separate
	 * landscape drawables instead of rotating these.
	 */
	int bg_array[] = { R.drawable.border11, R.drawable.border12,
			R.drawable.border13, R.drawable.border1, R.drawable.border2,
			R.drawable.border3, R.drawable.border4, R.drawable.border5,
			R.drawable.border6, R.drawable.border7, R.drawable.border8,
			R.drawable.border9, R.drawable.border10 };

	/** 标志位:图片是否被保存 */
	boolean isSaved = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.beautify);
		MobclickAgent.setDebugMode(true);
		MobclickAgent.onError(this);

		img_pic = (ImageView) findViewById(R.id.img_pic);

		// Posting to the view defers loading until after layout, so loadSource reads the real
		// ImageView width and height instead of zero.
		img_pic.post(new Runnable() {

			@Override
			public void run() {
				showProgressDialog("正在加载");
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							loadSource();

							System.out.println("img_pic width is --->"
									+ img_pic.getWidth());
							System.out.println("img_pic height is --->"
									+ img_pic.getHeight());

						} catch (Exception e) {
							e.printStackTrace();
						}
						// Sent even when loading throws, so the "loading" dialog is always
						// dismissed.
						handler.sendEmptyMessage(0);
					}
				}).start();
			}
		});

		myGallery = (Gallery) findViewById(R.id.myGallery);
		myGalleryEffect = (Gallery) findViewById(R.id.myGallery_effect);

		myGallery.setAdapter(new GalleryAdapter(this));
		myGalleryEffect.setAdapter(new GalleryEffectAdapter(this));

		myGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clicking the border that is already applied does nothing.
				if (selected_position != position) {
					btn_qiqitool_camera_effect_save.setVisibility(View.VISIBLE);
					addBorder(position);
					selected_position = position;
				}
			}
		});

		myGalleryEffect
				.setOnItemClickListener(new MyGalleryEffectOnItemClickListener());

		// Assigned after the gallery listeners are set up; those listeners use it only on later
		// clicks, when it is already set.
		btn_qiqitool_camera_effect_save = (Button) findViewById(R.id.btn_qiqitool_camera_border_save);

		btn_qiqitool_camera_effect_save.setOnClickListener(this);
		btn_effect = (Button) findViewById(R.id.btn_camera_effect);
		btn_effect.setOnClickListener(this);
		btn_gallery = (Button) findViewById(R.id.btn_camera_gallery);
		btn_gallery.setOnClickListener(this);
		btn_gallery.setSelected(true);

		btn_effect.setTextColor(Color.parseColor("#FFFFFF"));
		btn_gallery.setTextColor(Color.parseColor("#003300"));

		btn_back_to_gallery = (Button) findViewById(R.id.btn_back_to_gallery);
		btn_back_to_gallery.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Runs on the loader thread. It decodes the image from the URI in the intent and scales it
	 * uniformly by the smaller of the two view/image ratios. Example: a 480x800 view and a
	 * 2000x1500 photo give ratios 0.24 and 0.533, so 0.24 is used and scr is about 480x360.
	 */
	public void loadSource() {
		img_pic_width = img_pic.getWidth();
		img_pic_height = img_pic.getHeight();
		Uri uri = getIntent().getParcelableExtra(PHOTO_URI);

		System.out.println(" uri_path --->" + uri.getPath());

		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap temp = null;
		try {
			InputStream is = this.getContentResolver().openInputStream(uri);
			temp = BitmapFactory.decodeStream(is, null, options);
			is.close();
		} catch (Exception e2) {
			e2.printStackTrace();
		}

		// If the stream could not be opened or decoded, temp is null here; the exception ends up
		// in the catch in onCreate and scr stays unset.
		int width = temp.getWidth();
		int height = temp.getHeight();
		float scaleWidth = img_pic_width * scale_param / width;
		float scaleHeight = img_pic_height * scale_param / height;

		Matrix matrix = new Matrix();
		float minScale = Math.min(scaleWidth, scaleHeight);
		matrix.postScale(minScale, minScale);
		// The source rectangle is one pixel short in each dimension, so the last row and column of
		// the photo are dropped.
		scr = Bitmap.createBitmap(temp, 0, 0, width - 1, height - 1, matrix,
				true);

		// The full-size decode is released straight away; only the scaled copy is kept.
		temp.recycle();

		System.gc();

		scr_width = scr.getWidth();
		scr_height = scr.getHeight();

		System.out.println(" --- scr_width is --->" + scr_width);
		System.out.println(" --- scr_height is --->" + scr_height);
	}

	/**
	 * 加特效
	 * 
	 * @param et
	 *            特效类型
	 */
	private void addEffect(final ImageUtil.EffectType et) {
		// 先显示原图，避免界面绘制下面已回收的图片
		img_pic.setImageBitmap(scr);
		// Both old results are released before a new effect starts, because the view was just
		// switched back to scr and no longer draws them.
		try {
			if (cv_bitmap != null && !cv_bitmap.isRecycled()) {
				cv_bitmap.recycle();
				cv_bitmap = null;
				System.gc();
			}

			if (bmpEffect != null && !bmpEffect.isRecycled()) {
				bmpEffect.recycle();
				bmpEffect = null;
				System.gc();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A new effect counts as an unsaved change, which onBackPressed checks.
		isSaved = false;

		// Turns "nothing chosen" into -2 so that back navigation asks before leaving. A border
		// index 0 or above is kept, so MyHandler puts the border back over the new effect.
		selected_position = selected_position == -1 ? -2 : selected_position;

		processEffect(et);
	}

	/**
	 * 处理特效
	 */
	private void processEffect(final ImageUtil.EffectType et) {
		// Every case assigns bmpEffect and then sends message 1 to han. Most cases compute on a
		// new thread, while DIPIAN, SUNSHINE and GRAY compute on the calling UI thread.
		switch (et) {
		case REFLECTION:
			new Thread(new Runnable() {
				@Override
				public void run() {
					bmpEffect = ImageUtil.createReflectionImageWithOrigin(scr);
					han.sendEmptyMessage(1);
				}
			}).start();
			break;
		case EMBOSSMENT:
			new Thread(new Runnable() {
				@Override
				public void run() {
					bmpEffect = ImageUtil.createEmbossmentBmp(scr);
					han.sendEmptyMessage(1);
				}
			}).start();
			break;
		case WHITE_BLACK:

			new Thread(new Runnable() {
				@Override
				public void run() {
					bmpEffect = ImageUtil.createWhiteBlackBmp(scr);
					han.sendEmptyMessage(1);
				}
			}).start();
			break;
		case PAINTING:

			new Thread(new Runnable() {
				@Override
				public void run() {
					bmpEffect = ImageUtil.createPaintingBmp(scr);
					han.sendEmptyMessage(1);
				}
			}).start();

			break;
		case YELLOW:
			new Thread(new Runnable() {
				@Override
				public void run() {
					bmpEffect = ImageUtil.createVariousColorBitmap(scr,
							ImageUtil.YELLOW_ARRAY);
					han.sendEmptyMessage(1);
				}
			}).start();

			break;
		case DIPIAN:
			// Computed synchronously; the message is still handled only after this click handler
			// returns, so the dialog shown just before is dismissed the same way as in the
			// threaded cases.
			bmpEffect = ImageUtil.createDiPianBmp(scr);
			han.sendEmptyMessage(1);

			break;
		case SUNSHINE:
			bmpEffect = ImageUtil.createSunshineBmp(scr);
			han.sendEmptyMessage(1);

			break;
		case DREAM:
			new Thread(new Runnable() {
				@Override
				public void run() {
					bmpEffect = ImageUtil.createVariousColorBitmap(scr,
							ImageUtil.DREAM_ARRAY);
					han.sendEmptyMessage(1);
				}
			}).start();

			break;
		case FUGU:
			new Thread(new Runnable() {
				@Override
				public void run() {
					bmpEffect = ImageUtil.createFuGuBmp(scr);
					han.sendEmptyMessage(1);
				}
			}).start();

			break;
		case WINE_RED:
			new Thread(new Runnable() {
				@Override
				public void run() {
					bmpEffect = ImageUtil.createVariousColorBitmap(scr,
							ImageUtil.WINE_RED_ARRAY);
					han.sendEmptyMessage(1);
				}
			}).start();

			break;
		case GRAY:
			bmpEffect = ImageUtil.createGrayBmp(scr);
			han.sendEmptyMessage(1);

			break;
		case MOSAIC:
			new Thread(new Runnable() {

				@Override
				public void run() {
					// The mosaic effect also receives the display width and height.
					int sW = getWindowManager().getDefaultDisplay().getWidth();
					int sH = getWindowManager().getDefaultDisplay().getHeight();

					bmpEffect = ImageUtil.createMosaicBmp(scr, sW, sH);
					han.sendEmptyMessage(1);
				}
			}).start();

			break;
		}
	}

	/** 添加边框 */
	private void addBorder(final int position) {

		try {
			// The previous composite is dropped first so that only one composite is held at a
			// time.
			if (cv_bitmap != null && !cv_bitmap.isRecycled()) {
				cv_bitmap.recycle();
				cv_bitmap = null;
				System.gc();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The composite has exactly the source's size, so the source, effect and border can all be
		// drawn at the origin.
		cv_bitmap = Bitmap.createBitmap(scr_width, scr_height,
				Bitmap.Config.ARGB_8888);

		Canvas cv = new Canvas(cv_bitmap);

		Bitmap boder_source = BitmapFactory.decodeResource(getResources(),
				bg_array[position]);

		Bitmap boder_2 = null;
		Bitmap boder_source11 = null;
		Bitmap boder_source12 = null;
		Bitmap boder_source13 = null;

		int border_width;
		int border_height;

		// 宽>高
		if (scr_width > scr_height) {

			Matrix m = new Matrix();

			if (position == 0) {
				boder_source11 = BitmapFactory.decodeResource(getResources(),
						R.drawable.border11_1);

				boder_2 = Bitmap.createBitmap(boder_source11, 0, 0,
						boder_source11.getWidth(), boder_source11.getHeight());

				border_width = boder_2.getWidth();
				border_height = boder_2.getHeight();

			} else if (position == 1) {
				boder_source12 = BitmapFactory.decodeResource(getResources(),
						R.drawable.border12_1);

				boder_2 = Bitmap.createBitmap(boder_source12, 0, 0,
						boder_source12.getWidth(), boder_source12.getHeight());

				border_width = boder_2.getWidth();
				border_height = boder_2.getHeight();

			} else if (position == 2) {
				boder_source13 = BitmapFactory.decodeResource(getResources(),
						R.drawable.border13_1);

				boder_2 = Bitmap.createBitmap(boder_source13, 0, 0,
						boder_source13.getWidth(), boder_source13.getHeight());

				border_width = boder_2.getWidth();
				border_height = boder_2.getHeight();

			} else {
				m.postRotate(90);
				boder_2 = Bitmap.createBitmap(boder_source, 0, 0,
						boder_source.getWidth(), boder_source.getHeight(), m,
						true);

				border_width = boder_2.getWidth();
				border_height = boder_2.getHeight();
			}

			System.out.println(" border_width ---> " + border_width);
			System.out.println(" border_height ---> " + border_height);

		} else {

			border_width = boder_source.getWidth();
			border_height = boder_source.getHeight();
		}

		// The border is stretched on each axis separately to cover the source exactly. Example: a
		// 600x800 drawable rotated to 800x600 over a 480x360 source scales by 0.6 on both axes.
		float scaleWidth = (float) scr_width / border_width;
		float scaleHeight = (float) scr_height / border_height;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap border;
		if (boder_2 != null) {
			border = Bitmap.createBitmap(boder_2, 0, 0, boder_2.getWidth(),
					boder_2.getHeight(), matrix, true);
		} else {
			border = Bitmap.createBitmap(boder_source, 0, 0, border_width,
					border_height, matrix, true);
		}

		// The intermediate bitmaps are released once the scaled border exists; only the composite
		// stays referenced.
		if (boder_source13 != null) {
			boder_source13.recycle();
		}

		if (boder_source12 != null) {
			boder_source12.recycle();
		}

		if (boder_source11 != null) {
			boder_source11.recycle();
		}

		boder_source.recycle();

		if (boder_2 != null) {
			boder_2.recycle();
		}

		// The effect is drawn in place of the plain source when there is one, and the border
		// always goes on top.
		if (bmpEffect == null) {
			cv.drawBitmap(scr, 0, 0, null);
			cv.drawBitmap(border, 0, 0, null);

		} else {
			Log.e("", "else");
			cv.drawBitmap(bmpEffect, 0, 0, null);
			cv.drawBitmap(border, 0, 0, null);
		}

		img_pic.setImageBitmap(cv_bitmap);
	}

	/**
	 * Creates a new dialog on each call, so the isShowing check is false here; the field keeps
	 * only the newest dialog, which the handlers dismiss.
	 */
	public void showProgressDialog(String msg) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(msg);
		if (!progressDialog.isShowing()) {
			try {
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 线程处理
	 * */
	Handler handler = new Handler() {
		// Handles the load thread's message: it closes the loading dialog and shows the scaled
		// source.
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			img_pic.setImageBitmap(scr);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// All three bitmaps are released inside one try; any exception goes to the catch.
		try {
			cv_bitmap.recycle();
			cv_bitmap = null;

			scr.recycle();
			scr = null;

			bmpEffect.recycle();
			bmpEffect = null;

			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Switches between the border and effect galleries; the active tab is marked selected and gets
	 * the dark green text.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_to_gallery:
			finish();
			break;
		case R.id.btn_camera_effect:
			Log.e("", "R.id.btn_effect");

			btn_gallery.setSelected(false);
			btn_effect.setSelected(true);

			btn_effect.setTextColor(Color.parseColor("#003300"));
			btn_gallery.setTextColor(Color.parseColor("#ffffff"));

			myGallery.setVisibility(View.GONE);
			myGalleryEffect.setVisibility(View.VISIBLE);
			break;

		case R.id.btn_camera_gallery:
			btn_gallery.setSelected(true);
			btn_effect.setSelected(false);

			btn_effect.setTextColor(Color.parseColor("#ffffff"));
			btn_gallery.setTextColor(Color.parseColor("#003300"));

			myGallery.setVisibility(View.VISIBLE);
			myGalleryEffect.setVisibility(View.GONE);
			break;
		case R.id.btn_qiqitool_camera_border_save:
			save();
			break;
		default:
			break;
		}

	}

	/**
	 * -1 means no border or effect was ever applied, so the activity closes without asking;
	 * otherwise it asks only while the latest edit is unsaved.
	 */
	@Override
	public void onBackPressed() {
		if (selected_position == -1) {
			finish();
		} else if (!isSaved) {
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage("图片尚未保存，确定退出?")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).setNegativeButton("取消", null).create().show();
		} else {
			finish();
		}
	}

	/** 保存 */
	public void save() {
		// Nothing to save until a border or an effect has been picked.
		if (selected_position == -1 && effect_position == -1) {
			Toast.makeText(this, "请选择美化效果", Toast.LENGTH_SHORT).show();
			return;

		}

		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {

			// The file name is year-month-day-hour-minute-second without zero padding; the month
			// gets 1 added because Calendar months start at 0.
			Calendar c = Calendar.getInstance();

			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH) + 1;
			int day = c.get(Calendar.DAY_OF_MONTH);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			int second = c.get(Calendar.SECOND);

			String date = year + "-" + month + "-" + day + "-" + hour + "-"
					+ minute + "-" + second;

			Bitmap bitmap;
			// The composite is preferred because it already holds the border and any effect
			// beneath it.
			if (cv_bitmap != null) {
				bitmap = cv_bitmap;
			} else {
				bitmap = bmpEffect;
			}

			File f = new File(FILE_PATH_PRE + date + ".jpg");
			temp_path = FILE_PATH_PRE + date + "-temp" + ".jpg";

			try {
				f.createNewFile();
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(f));
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.flush();
				bos.close();
				share_file = f;

				Toast.makeText(this, "图片已保存至:" + f.getPath(),
						Toast.LENGTH_SHORT).show();

				// Set before the gallery insert, so a failure after this point still counts the
				// image as saved.
				isSaved = true;

				// 把图片加入图库
				ContentResolver cr = BeautifyPhotoActivity.this
						.getContentResolver();
				// Registers the file path with the media store so gallery apps list it.
				ContentValues cv = new ContentValues();
				cv.put(MediaStore.Images.Media.DATA, f.getPath());
				cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);

				// Returns the saved file's path to the caller under "fileName" with
				// RESULT_CODE_SAVED, then closes.
				Intent inPhotoImg = new Intent(this,
						PhotoImgCaptureActivity.class);
				inPhotoImg.putExtra("fileName", share_file.getPath());
				setResult(RESULT_CODE_SAVED, inPhotoImg);
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(this, "存储卡不可用", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Any started activity that returns RESULT_OK closes this one as well.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			finish();
		}
	}

	/**
	 * For message 1, it closes the processing dialog. If a border is chosen (0 or above), it
	 * rebuilds the composite over the new effect; for -1 or -2 it shows the effect alone.
	 */
	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (progressDialog != null && progressDialog.isShowing()) {
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (selected_position >= 0) {
					addBorder(selected_position);
				} else {
					img_pic.setImageBitmap(bmpEffect);
				}
				break;
			}
		}
	}

	/**
	 * Maps effect gallery positions 0 to 11 to ImageUtil effect types in a fixed order that
	 * differs from the enum order used in processEffect.
	 */
	private class MyGalleryEffectOnItemClickListener implements
			AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			btn_qiqitool_camera_effect_save.setVisibility(View.VISIBLE);

			showProgressDialog("正在处理");
			switch (position) {
			case 0:
				addEffect(ImageUtil.EffectType.EMBOSSMENT);
				break;
			case 1:
				addEffect(ImageUtil.EffectType.DIPIAN);
				break;
			case 2:
				addEffect(ImageUtil.EffectType.GRAY);
				break;
			case 3:
				addEffect(ImageUtil.EffectType.REFLECTION);
				break;
			case 4:
				addEffect(ImageUtil.EffectType.SUNSHINE);
				break;
			case 5:
				addEffect(ImageUtil.EffectType.WINE_RED);
				break;
			case 6:
				addEffect(ImageUtil.EffectType.WHITE_BLACK);
				break;
			case 7:
				addEffect(ImageUtil.EffectType.PAINTING);
				break;
			case 8:
				addEffect(ImageUtil.EffectType.YELLOW);
				break;
			case 9:
				addEffect(ImageUtil.EffectType.DREAM);
				break;
			case 10:
				addEffect(ImageUtil.EffectType.FUGU);
				break;
			case 11:
				addEffect(ImageUtil.EffectType.MOSAIC);
				break;
			}
			// Recorded after the effect starts so that save accepts an effect-only edit.
			effect_position = position;
		}
	}

}
