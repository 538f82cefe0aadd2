/*
 * Shows the photos stored under FILE_PATH_PRE in a swipeable gallery and lets the user delete,
 * beautify, set as wallpaper or share the selected one. After the gallery has been laid out, a
 * background thread queries the media store for matching images, sorts them newest first and posts
 * message 2 to MyHandler, which builds the adapter on the UI thread. uriOriginalArray, timeArray
 * and allFileName are filled and sorted in step, and curPosition and curFileName identify the
 * selected photo across them. The deletion and wallpaper worker threads report back through
 * MyHandler messages 1, 3 and 4. The keyguard is disabled in onCreate and re-enabled in onDestroy.
 */
package com.app.dianzi.camera;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Toast;

import com.dalrolor.app.adapter.PhotoGalleryAdapter;
import com.dalrolor.app.ui.GalleryScroll;
import com.dalrolor.app.ui.ScrollLayout;
import com.mobclick.android.MobclickAgent;

import dalvik.system.VMRuntime;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 浏览已拍摄照片：支持删除、美颜、设为壁纸和分享
 * @see PhotoGalleryAdapter
 * @see GalleryScroll
 */
public class PhotoImgCaptureActivity extends Activity {

	private PhotoGalleryAdapter adapter;
	private GalleryScroll gallery;
	/**
	 * onCreate calls delete on this URI only as a probe; a result of -1 hides the share button in
	 * the more-setting dialog.
	 */
	public final static String Content_Provider_Path = "content://com.dalrolor.app.tool.QiQiCameraShareProvider";
	/**
	 * Content URIs of the listed photos, newest first after mySort; the adapter and the beautify,
	 * wallpaper and share actions all index it with curPosition. It is null when the query finds
	 * no rows and empty after the last photo is deleted.
	 */
	private Uri[] uriOriginalArray;
	/**
	 * DATE_ADDED value of each row, parallel to uriOriginalArray; used only as the sort key in
	 * mySort.
	 */
	private int[] timeArray;
	private Button btnDelete, btnReturnCapture, btnReturnGallery;
	private ProgressDialog showDialog;
	private Dialog deleteDialog;
	/**
	 * Used as the prefix of a LIKE match on the DATA column, and the share temp file is written
	 * into this folder.
	 */
	private static final String FILE_PATH_PRE = "/mnt/sdcard/parentmanageCaptures/";
	/**
	 * Index of the shown photo in uriOriginalArray and allFileName; set from curFileName while
	 * loading and sorting, and moved to 0 by MyHandler when the deleted photo was the last entry.
	 */
	public static int curPosition = 0;
	public static String curFileName = "";
	/**
	 * File paths from the DATA column, in the same order as uriOriginalArray; cleared and refilled
	 * by each query that returns rows.
	 */
	public static ArrayList<String> allFileName = new ArrayList<String>();
	public static int galleryWidth, galleryHeight;
	/**
	 * Both heights are measured for the current orientation and estimated for the other in the
	 * gallery.post runnable; onConfigurationChanged copies the matching one into galleryHeight.
	 */
	public static int gallery_land_height;
	public static int gallery_prot_heigh;
	/**
	 * A 12 MiB minimum heap, requested at the end of onCreate together with
	 * TARGET_HEAP_UTILIZATION.
	 */
	private final static int CWJ_HEAP_SIZE = 12 * 1024 * 1024;

	/**
	 * Created as a field while the activity is constructed on the UI thread, so worker threads can
	 * post to it and its messages run on that thread.
	 */
	private MyHandler han = new MyHandler();
	private boolean deleteFlag = false;
	private KeyguardManager mKeyguardManager = null;
	private KeyguardManager.KeyguardLock mKeyguardLock = null;

	private static final float TARGET_HEAP_UTILIZATION = 0.75f;

	Button btn_qiqitool_camera_beautify, btn_qiqitool_camera_more;

	Dialog moreSettingDialog;

	ProgressDialog progressDialog;

	private static final float MIN_ZOOM_DIST = 30f;// 允许放大缩小的最小手指间距离
	private static final int NONE = 0;// 无状态
	private static final int DRAG = 1;// 拖动
	private static final int ZOOM = 2;// 缩放
	private static final double ZOOM_IN_SCALE = 1.25; // 点放大图片显示尺寸到2*原大小的放大倍率
	private static final double ZOOM_OUT_SCALE = 800d / 1000; // 点还原图片显示尺寸到原大小的缩小倍率
	/**
	 * Bounds of the undecoded image, read by getBitmap; maxWidth and maxHeight are twice these and
	 * cap how far a pinch may enlarge the image.
	 */
	private int originalWidthBeforeScal; // 原图片原始宽度
	private int originalHeightBeforeScal;// 原图片原始高度
	private int maxWidth; // 图片最大允许放大宽度
	private int maxHeight;// 图片最大允许放大高度
	/**
	 * Spacing of the two fingers when the second one went down; each later spacing is divided by
	 * it to get the pinch ratio.
	 */
	private float oldDist; // 双指触摸距离备份
	private Bitmap bmpTemp;

	/**
	 * Latest pinch ratio relative to the start of the gesture; ACTION_UP folds it into curScale
	 * and the tracked sizes, then resets it to 1 so the next gesture starts from no scaling.
	 */
	private float scaleWidth = 1f;
	private float scaleHeight = 1f;
	/**
	 * Factor by which getBitmap shrinks the image to fit the screen (1 when it already fits); the
	 * first pinch undoes it by scaling by 1/originalScale.
	 */
	private float originalScale = 1;
	private float curScale = 1;
	/**
	 * savedMatrix is the snapshot taken at the start of a gesture; each move rebuilds matrix from
	 * it, so offsets and ratios are measured from the gesture start and do not accumulate per
	 * event.
	 */
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();

	private PointF startP = new PointF();
	private PointF midP = new PointF();
	private int mode; // 标识是否最近一次手势操作为移动图片或者放大图片
	/**
	 * True until the first pinch switches the view to matrix scaling; set back to true when a
	 * pinch ends below 1x.
	 */
	private boolean firstToZoom = true; // 是否首次放大
	private int screenW, screenH;// 当前屏幕宽高
	private float origiTranX, origiTranY;// 第一次自适应调整图片显示大小时
	// 在x、y轴平移距离
	private int originalWidthAfterScal;
	/**
	 * Width of the image as currently displayed; it decides whether a single finger drags the
	 * image and is clamped against maxWidth.
	 */
	private int curWidthAfterScal; // 此时调整至自适应缩放大小后图的宽
	private int curHeight; // 调整图片显示大小以适应屏幕后此时图片的高
	private int curHeightAfterScal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MobclickAgent.setDebugMode(true);
		MobclickAgent.onError(this);

		// Window features must be requested before setContentView, hence this order.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.capture_attach_img);
		Log.e("", "onCreate: ");
		btnDelete = (Button) findViewById(R.id.btn_capture_attach_delete);
		btnReturnCapture = (Button) findViewById(R.id.btn_capture_attach_return_capture);
		btnReturnGallery = (Button) findViewById(R.id.btn_capture_attach_gallery);

		// The delete confirmation dialog is built once and reused; its OK button runs
		// PositiveDeleteBtnListener and its cancel button only dismisses it.
		deleteDialog = new Dialog(this, R.style.theme_myDialog);
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dialog_camera_delete_confirm,
				null);
		Button delete_button = (Button) view
				.findViewById(R.id.btn_camera_photo_delete_ok);
		delete_button.setOnClickListener(new PositiveDeleteBtnListener());
		Button delete_cancle_button = (Button) view
				.findViewById(R.id.btn_camera_photo_delete_cancle);
		delete_cancle_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteDialog.dismiss();
			}
		});
		deleteDialog.setContentView(view);

		Intent intent = getIntent();
		// May be null, in which case loading does not touch curPosition and the static value from
		// an earlier visit stays.
		curFileName = intent.getStringExtra("fileName");
		Log.e("", "curFileName: " + curFileName);

		gallery = (GalleryScroll) findViewById(R.id.gallery);

		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);
		// Posting delays the measurement until layout has run, so gallery.getHeight() is real. The
		// height for the other orientation assumes the bottom bar keeps its height when width and
		// height swap: a 480x800 portrait display with a 720-high gallery gives a bar of 80 and a
		// landscape height of 480 - 80 = 400.
		gallery.post(new Runnable() {

			@Override
			public void run() {
				int orient = PhotoImgCaptureActivity.this.getResources()
						.getConfiguration().orientation;
				if (orient == Configuration.ORIENTATION_PORTRAIT) {
					galleryWidth = PhotoImgCaptureActivity.this.getWindow()
							.getWindowManager().getDefaultDisplay().getWidth();

					gallery_prot_heigh = gallery.getHeight();
					galleryHeight = gallery_prot_heigh;
					int h = PhotoImgCaptureActivity.this.getWindow()
							.getWindowManager().getDefaultDisplay().getHeight();
					int w = PhotoImgCaptureActivity.this.getWindow()
							.getWindowManager().getDefaultDisplay().getWidth();
					int bottom_bar_height = h - gallery_prot_heigh;
					gallery_land_height = w - bottom_bar_height;

				} else if (orient == Configuration.ORIENTATION_LANDSCAPE) {
					galleryWidth = PhotoImgCaptureActivity.this.getWindow()
							.getWindowManager().getDefaultDisplay().getWidth();

					gallery_land_height = gallery.getHeight();
					galleryHeight = gallery_land_height;
					int h = PhotoImgCaptureActivity.this.getWindow()
							.getWindowManager().getDefaultDisplay().getHeight();
					int w = PhotoImgCaptureActivity.this.getWindow()
							.getWindowManager().getDefaultDisplay().getWidth();
					int bottom_bar_height = h - gallery_land_height;
					gallery_prot_heigh = w - bottom_bar_height;
				}

				// The query and sort run off the UI thread; message 2 hands the result to
				// MyHandler, which touches the views.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {

						uriOriginalArray = getOriginalUriArray();
						mySort(timeArray);
						han.sendEmptyMessage(2);
					}
				});
				thread.start();
			}

		});

		// 禁用键盘锁
		lockButtonControl(true);

		btnDelete.setOnClickListener(new BtnDeleteOnClickListener());
		btnReturnCapture
				.setOnClickListener(new BtnReturnCaptureOnClickListener());
		btnReturnGallery
				.setOnClickListener(new BtnReturnGalleryOnClickListener());

		btn_qiqitool_camera_beautify = (Button) findViewById(R.id.btn_qiqitool_camera_beautify);
		btn_qiqitool_camera_beautify
				.setOnClickListener(new BtnPhotoBeautifyOnClickListener());
		btn_qiqitool_camera_more = (Button) findViewById(R.id.btn_qiqitool_camera_share);
		btn_qiqitool_camera_more.setOnClickListener(new BtnMoreOnClickListener());

		
		// Holds the wallpaper and share buttons and is opened by btn_qiqitool_camera_more, only
		// when there are photos.
		moreSettingDialog = new Dialog(this, R.style.theme_myDialog);
		View moreSettingDialogview = LayoutInflater.from(this).inflate(
				R.layout.dialog_more_setting, null);

		Button btnSetWallPaper = (Button) moreSettingDialogview
				.findViewById(R.id.btn_setting_wallpaper);
		btnSetWallPaper.setOnClickListener(new SetWallPaperBtnListener());

		Button btnShare = (Button) moreSettingDialogview
				.findViewById(R.id.btn_setting_share);
		btnShare.setOnClickListener(new ShareBtnListener());
		// 分享内容提供者返回-1时隐藏分享按钮
		ContentResolver cr = getContentResolver();
		Uri uri = Uri.parse(Content_Provider_Path);
		try {
			// A thrown exception leaves the share button visible; only a returned -1 hides it.
			int back = cr.delete(uri, null, null);
			if (back == -1) {
				btnShare.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		moreSettingDialog.setContentView(moreSettingDialogview);

		Log.e("",
				"VMRuntime.getRuntime().getTargetHeapUtilization(): "
						+ VMRuntime.getRuntime().getTargetHeapUtilization());
		// Heap tuning for the bitmap-heavy gallery; the current utilization target is logged
		// first.
		VMRuntime.getRuntime().setTargetHeapUtilization(
				TARGET_HEAP_UTILIZATION);
		VMRuntime.getRuntime().setMinimumHeapSize(CWJ_HEAP_SIZE);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the saved result code triggers a reload; the list is queried and sorted
		// synchronously on the UI thread with the returned file name, resetGallery rebuilds the
		// adapter, and index 0, the newest photo after sorting, is then selected over the position
		// resetGallery chose.
		if (resultCode == BeautifyPhotoActivity.RESULT_CODE_SAVED) {
			curFileName=data.getStringExtra("fileName");
			uriOriginalArray = getOriginalUriArray();
			mySort(timeArray);
			resetGallery();
			gallery.setSelection(0);
		}
	}

	protected void onDestroy() {
		// 恢复键盘锁
		lockButtonControl(false);
		// 内存优化
		if (adapter != null)
			adapter.recycleAll();
		// After the superclass call, the temp JPEG written by the last share, if any, is deleted;
		// a failure is only logged.
		super.onDestroy();

		try {
			if (share_path != null) {
				File f = new File(share_path);
				f.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the stored height for the new orientation is used; the width is read again from the
		// display, then the adapter is rebuilt so items pick up the new size.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			galleryHeight = gallery_prot_heigh;
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			galleryHeight = gallery_land_height;
			System.out
					.println(" newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE --- ");
		}
		galleryWidth = this.getWindow().getWindowManager()
				.getDefaultDisplay().getWidth();
		resetGallery();
	}

	/**
	 * 禁用或恢复键盘锁
	 * 
	 * @param isLock
	 */
	private void lockButtonControl(boolean isLock) {
		// The manager and one KeyguardLock are created lazily and kept, so reenableKeyguard acts
		// on the same lock that disableKeyguard used.
		if (mKeyguardManager == null) {
			mKeyguardManager = (KeyguardManager) getSystemService(Activity.KEYGUARD_SERVICE);
		}
		if (mKeyguardLock == null) {
			mKeyguardLock = mKeyguardManager.newKeyguardLock("");
		}
		if (isLock) {
			mKeyguardLock.disableKeyguard();
		} else {
			mKeyguardLock.reenableKeyguard();
		}
	}

	private void resetGallery() {
		// Does nothing until a list has been loaded; the old adapter's bitmaps are recycled before
		// it is replaced.
		if (uriOriginalArray != null && gallery != null) {
			adapter.recycleAll();
			adapter = new PhotoGalleryAdapter(this, uriOriginalArray);
			gallery.setAdapter(adapter);
			gallery.setSelection(curPosition);
		}
	}

	/**
	 * 获得SD卡中特定目录下的照片文件列表
	 * 
	 * @return Uri[] all image Uri at specific folder
	 */
	private Uri[] getOriginalUriArray() {
		// Selects images whose file path starts with FILE_PATH_PRE. When no rows match it returns
		// null and leaves timeArray and allFileName from the previous call untouched.
		String[] projects = { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projects,
				MediaStore.Images.Media.DATA + " like '" + FILE_PATH_PRE + "%'",
				null, null);

		int columnId = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
		int columnTime = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
		int columnFileName = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		Uri[] resultArray = null;
		int i = 0;
		if (cursor != null && cursor.getCount() > 0) {
			resultArray = new Uri[cursor.getCount()];
			timeArray = new int[cursor.getCount()];
			allFileName.clear();
			while (cursor.moveToNext()) {
				// Stops the loop if the cursor yields more rows than getCount reported, keeping i
				// inside the arrays.
				if (i >= cursor.getCount()) {
					break;
				}
				allFileName.add(cursor.getString(columnFileName));
				// This match gives the row's index in query order; mySort finds the position again
				// after reordering.
				if (curFileName != null
						&& curFileName.equals(allFileName.get(i))) {
					curPosition = i;
				}
				timeArray[i] = cursor.getInt(columnTime);
				// The row's _ID is appended to the external images URI, so an _ID of 42 gives that
				// URI followed by /42.
				Uri aUri = Uri.withAppendedPath(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						String.valueOf(cursor.getInt(columnId)));
				resultArray[i] = aUri;
				i++;
			}
		}

		return resultArray;
	}

	/**
	 * Bubble sort into descending DATE_ADDED order, swapping the URI and file name entries
	 * together so all three stay aligned. Times [5, 9, 7]: the first pass swaps to [9, 5, 7] then
	 * [9, 7, 5], and the second pass finds 9 before 7 and stops. Equal times are not swapped, so
	 * they keep query order.
	 */
	private void mySort(int[] timeArray) {
		if (timeArray == null || timeArray.length <= 0)
			return;
		int length = timeArray.length;
		for (int i = length - 1; i >= 1; i--) {
			for (int j = 0; j < i; j++) {
				if (timeArray[j] < timeArray[j + 1]) {
					int tempInt = timeArray[j];
					timeArray[j] = timeArray[j + 1];
					timeArray[j + 1] = tempInt;
					Uri tempUri = uriOriginalArray[j];
					uriOriginalArray[j] = uriOriginalArray[j + 1];
					uriOriginalArray[j + 1] = tempUri;
					String tempFileName = allFileName.get(j);
					allFileName.set(j, allFileName.get(j + 1));
					allFileName.set(j + 1, tempFileName);
				}
			}
		}
		// update current position
		if (curFileName != null) {
			for (int i = 0; i < allFileName.size(); i++) {
				if (allFileName.get(i).equals(curFileName)) {
					curPosition = i;
					break;
				}
			}
		} else {
			return;
		}
	}

	/**
	 * 描述：根据Uri获取图片，并计算适应屏幕显示的缩放和平移参数
	 * 
	 * @param uri
	 * @return bitmap
	 */
	private Bitmap getBitmap(Uri uri) {
		// Decodes in two passes: the first reads only the bounds, the second decodes with the
		// chosen inSampleSize. The larger of the width and height ratios to the screen decides the
		// fit. A 2000x1500 image on a 480x800 screen gives xScale 4.17 and yScale 1.875; xScale
		// wins, so originalScale is 4.17, inSampleSize is 4 and the fitted size is 480x360. It
		// also writes the zoom bounds and offsets that the touch listener reads, and it returns
		// null when opening or decoding fails.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Bitmap bmp = null;

		try {
			InputStream is = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(is, null, options);
			is.close();

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int desiWidth;
			int desiHeight;
			originalWidthBeforeScal = options.outWidth;
			maxWidth = 2 * originalWidthBeforeScal;
			originalHeightBeforeScal = options.outHeight;
			maxHeight = 2 * originalHeightBeforeScal;
			float xScale = (float) options.outWidth / dm.widthPixels;
			float yScale = (float) options.outHeight / dm.heightPixels;
			Matrix matrix = new Matrix();
			if (xScale >= yScale) {
				if (xScale >= 1) {
					originalScale = xScale;
					options.inSampleSize = (int) xScale;
					desiWidth = dm.widthPixels;
					desiHeight = (int) (options.outHeight / xScale);
					origiTranX = 0;
					origiTranY = (screenH - desiHeight) / 2f;
				} else {
					originalScale = 1;
					options.inSampleSize = 1;
					desiWidth = options.outWidth;
					desiHeight = options.outHeight;
					origiTranX = (screenW - desiWidth) / 2f;
					origiTranY = (screenH - desiHeight) / 2f;
				}
			} else {
				if (yScale >= 1) {
					originalScale = yScale;
					options.inSampleSize = (int) yScale;
					desiHeight = dm.heightPixels;
					desiWidth = (int) (options.outWidth / yScale);
					origiTranX = (screenW - desiWidth) / 2f;
					origiTranY = 0;
				} else {
					originalScale = 1;
					options.inSampleSize = 1;
					desiWidth = options.outWidth;
					desiHeight = options.outHeight;
					origiTranX = (screenW - desiWidth) / 2f;
					origiTranY = (screenH - desiHeight) / 2f;
				}
			}
			options.inJustDecodeBounds = false;
			curWidthAfterScal = desiWidth;
			originalWidthAfterScal = desiWidth;
			curHeightAfterScal = desiHeight;
			is = getContentResolver().openInputStream(uri);
			bmp = BitmapFactory.decodeStream(is, null, options);
			is.close();
		} catch (Exception e) {
		}
		return bmp;
	}

	/**
	 * Thread delete the current image file
	 */
	private void deleteFiles() {
		// The worker thread deletes the file, removes index curPosition from allFileName and
		// copies every other URI into a shorter array, then posts message 1. Removing index 1 of
		// three photos keeps entries 0 and 2. Meanwhile the calling thread deletes the media-store
		// row whose DATA equals curFileName, and failures there are ignored.
		if (curFileName != null) {
			if (checkSDCard()) {
				Thread fileThread = new Thread(new Runnable() {
					public void run() {
						try {
							File myFile = new File(curFileName);
							if (myFile.exists()) {
								myFile.delete();
							}
							allFileName.remove(curPosition);
							// When the last photo is deleted, uriOriginalArray becomes empty.
							if (!allFileName.isEmpty()) {
								Uri[] tempArray = new Uri[allFileName.size()];
								int k = 0;
								for (int i = 0; i < uriOriginalArray.length; i++) {
									if (i != curPosition) {
										tempArray[k] = uriOriginalArray[i];
										k++;
									}
								}
								uriOriginalArray = tempArray;
							} else {
								uriOriginalArray = new Uri[0];
							}

							han.sendEmptyMessage(1);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				fileThread.start();
				try {
					ContentResolver cr = getContentResolver();
					cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							MediaStore.Images.ImageColumns.DATA + "=?",
							new String[] { curFileName });
				} catch (Exception e) {

				}

			} else {
				mMakeTextToast("SD存储卡未安装", true);
			}

		}
	}

	public void mMakeTextToast(String str, boolean isLong) {
		if (isLong == true) {
			Toast.makeText(this, str, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 描述：判断手机中是否安装有效的SD卡
	 * 
	 */
	private boolean checkSDCard() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * 阅读图片模块：计算点触屏幕上的两指间的距离
	 * 
	 * @param event
	 * @return
	 */
	private float calcuSpacing(MotionEvent event) {
		// Euclidean distance between pointers 0 and 1, so the event must carry two pointers;
		// points (0,0) and (30,40) give 50.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * 阅读图片模块：计算点触屏幕上的两指间的中点
	 * 
	 * @param event
	 */
	private void calcuMidPoint(PointF point, MotionEvent event) {
		// The average of the two pointer positions, used as the pivot of a pinch.
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	private void showDialog() {
		// One ProgressDialog is created lazily and reused; dismissDialog closes it only while it
		// is showing.
		if (showDialog == null) {
			showDialog = new ProgressDialog(this);
		}
		showDialog.setTitle("加载中...");
		showDialog.show();
	}

	private void dismissDialog() {
		if (showDialog != null && showDialog.isShowing()) {
			showDialog.dismiss();
		}
	}

	private class BtnDeleteOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			deleteDialog.show();
		}
	}

	private class BtnMoreOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// With no photos the dialog is not shown, which also keeps the wallpaper and share
			// actions from indexing an empty array.
			if (uriOriginalArray == null || uriOriginalArray.length == 0) {
				return; // 没有照片
			}
			moreSettingDialog.show();
		}
	}

	private class PositiveDeleteBtnListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (checkSDCard()) {
				deleteFiles();
			} else {
				mMakeTextToast("SD存储卡未安装", true);
			}

		}

	}

	// 跳转页面 美颜
	private class BtnPhotoBeautifyOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (uriOriginalArray == null || uriOriginalArray.length == 0) {
				return; // 没有照片
			}
			Intent beautifyInent = new Intent(PhotoImgCaptureActivity.this,BeautifyPhotoActivity.class);
			// The photo's URI goes to BeautifyPhotoActivity; onActivityResult reacts to the result
			// code only, not to request code 1.
			beautifyInent.putExtra(BeautifyPhotoActivity.PHOTO_URI, uriOriginalArray[curPosition]);
			startActivityForResult(beautifyInent, 1);
		}
	}

	private class BtnReturnCaptureOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// 跳转到拍照页面前，照片属性界面不做保留
			if (adapter != null)
				adapter.recycleAll();
			Intent in = new Intent(PhotoImgCaptureActivity.this,
					CapturePhotoActivity.class);
			in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(in);
			PhotoImgCaptureActivity.this.finish();
		}
	}

	private class BtnReturnGalleryOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (adapter != null)
				adapter.recycleAll();// 跳转到图库页面，照片属性界面不做保留
			Intent in = new Intent(PhotoImgCaptureActivity.this,
					CapturePhotoPreviewActivity.class);
			startActivity(in);
			PhotoImgCaptureActivity.this.finish();
			SharePhotoActivity.isShareToGallery = true;
		}
	}

	/**
	 * 阅读图片模块：处理图片的拖动与双指缩放
	 */
	private class ImaBmpOnTouchListener implements OnTouchListener {

		/**
		 * Single finger drags only when the image is wider than the screen; a second finger more
		 * than MIN_ZOOM_DIST away starts a pinch. Moves apply offsets or ratios to a copy of
		 * savedMatrix, and ACTION_UP commits the scale, clamps it and snaps the image vertically.
		 * Returning true consumes every event.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			ImageView ivBmp = (ImageView) v;
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Each gesture starts from the displayed matrix and the first finger's position.
				savedMatrix.set(matrix);
				startP.set(event.getX(), event.getY());
				if (curWidthAfterScal > screenW)
					mode = DRAG;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = calcuSpacing(event);
				if (oldDist > MIN_ZOOM_DIST) {
					calcuMidPoint(midP, event);
					mode = ZOOM;
				}
				break;

			case MotionEvent.ACTION_UP:
				// The pinch ratio is committed: with curScale 1, a width of 480 and a ratio of
				// 1.5, curScale becomes 1.5 and the width 720.
				curScale = curScale * scaleWidth;
				curWidthAfterScal = (int) (curWidthAfterScal * scaleWidth);
				curHeightAfterScal = (int) (curHeightAfterScal * scaleWidth);

				// Shrinking below 1x restores the fitted display: fresh matrices, CENTER_INSIDE
				// scaling, gallery paging re-enabled, and the next pinch rebuilds the fitted
				// matrix.
				if (curScale < 1) {
					curScale = 1 / curScale;

					curWidthAfterScal = originalWidthAfterScal;
					matrix = new Matrix();
					savedMatrix = new Matrix();
					ivBmp.setScaleType(ScaleType.CENTER_INSIDE);
					ScrollLayout.isScrollerable = true;
					firstToZoom = true;
					curScale = 1;

				} else if (curWidthAfterScal > maxWidth && mode == ZOOM) {

					// Enlargement past maxWidth is scaled back about the pinch midpoint: a width
					// of 5000 against a maxWidth of 4000 gives a factor of 0.8.
					float tempScal = (float) maxWidth / curWidthAfterScal;
					curScale = curScale * tempScal;
					curWidthAfterScal = maxWidth;
					curHeightAfterScal = maxHeight;
					matrix.postScale(tempScal, tempScal, midP.x, midP.y);
					savedMatrix.set(matrix);
					ivBmp.setImageMatrix(matrix);
				}

				// Mapping the empty rectangle moves only the origin, so rectf.top is the image's
				// current top edge.
				RectF rectf = new RectF();
				matrix.mapRect(rectf);
				float tempTranX = 0, tempTranY = 0;
				Log.e("", "rectf.top: " + rectf.top);
				// An image taller than the screen is moved to close any gap above or below it; a
				// shorter one is centered: screenH 800, height 600 and top 50 give a shift of 100
				// - 50 = 50. The horizontal position is left as it is.
				if (curHeightAfterScal >= screenH) {
					if (rectf.top > 0) {
						tempTranY = -rectf.top;
					} else if ((screenH - rectf.top) > curHeightAfterScal) {
						tempTranY = (screenH - rectf.top)
								- curHeightAfterScal;
					}
				} else {
					tempTranY = (screenH - curHeightAfterScal) / 2
							- rectf.top;
				}
				matrix.postTranslate(tempTranX, tempTranY);
				savedMatrix.set(matrix);
				ivBmp.setImageMatrix(matrix);
				scaleWidth = 1f;
				mode = NONE;
				break;
			case MotionEvent.ACTION_POINTER_UP:

				break;
			case MotionEvent.ACTION_MOVE:
				switch (mode) {
				case DRAG:
					// The finger's offset from the gesture start is applied to the snapshot, not
					// to the last frame.
					matrix.set(savedMatrix);
					matrix.postTranslate(event.getX() - startP.x, event.getY()
							- startP.y);

					RectF rectF = new RectF();
					matrix.mapRect(rectF);
					// Gallery paging is allowed once the image's right edge has come inside the
					// screen or its left edge is right of 0: width 1000, screenW 480 and left -600
					// leave the right edge at 400, so paging is enabled.
					if (rectF.left < 0) {
						if (curWidthAfterScal + rectF.left < screenW) {
							ScrollLayout.isScrollerable = true;
						} else {
							ScrollLayout.isScrollerable = false;
						}
					} else if (rectF.left > 0) {
						ScrollLayout.isScrollerable = true;
					}
					ivBmp.setImageMatrix(matrix);
					break;
				case ZOOM:
					float newDist = calcuSpacing(event);
					if (newDist > MIN_ZOOM_DIST) { // 避免太接近（受畸变影响）时抖动
						// 第一次进入（从非固定尺寸view到特定大小的转换）还未调整大小，以及恢复成1倍后,
						// 因上次进行了放大，ImageView图片规定尺寸发生改变，则重新调整用于显示的矩阵
						ivBmp.setScaleType(ScaleType.MATRIX);
						matrix.set(savedMatrix);
						if (firstToZoom) {
							// 首次缩放：按原始缩放比例和平移量还原图片的显示位置
							matrix.postScale(1 / originalScale,
									1 / originalScale);
							matrix.postTranslate(origiTranX, origiTranY);
							savedMatrix.set(matrix);
							ivBmp.setImageMatrix(matrix);
							firstToZoom = false;
						} else if (newDist / oldDist != 1) {

							scaleWidth = newDist / oldDist;
							scaleHeight = scaleWidth;
							matrix.postScale(scaleWidth, scaleHeight, midP.x,
									midP.y);
						}

						if (newDist / oldDist != 1)
							ivBmp.setImageMatrix(matrix);
					}

					break;
				}
				break;
			}
			return true;
		}
	}

	/**
	 * Handler to manage the UI interaction with Child Thread
	 */
	private class MyHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Rebuilds the gallery from the shortened array. When the deleted photo was the last
			// entry, curPosition equals the new count and the selection wraps to 0: deleting index
			// 2 of three photos leaves two, so index 0 is selected. curFileName then names the
			// photo now shown so the next delete targets it; with no photos left it keeps the
			// deleted path.
			case 1:
				deleteDialog.dismiss();
				deleteFlag = true;
				adapter = new PhotoGalleryAdapter(
						PhotoImgCaptureActivity.this, uriOriginalArray);
				gallery.setAdapter(adapter);
				if (curPosition == gallery.getCount() && gallery.getCount() > 0) {
					gallery.setSelection(0);
					curPosition = 0;
				} else if (gallery.getCount() > 0) {
					gallery.setSelection(curPosition);
				}
				if (gallery.getCount() > 0) {
					curFileName = allFileName.get(curPosition);
				}
				break;
			case 2:
				// The adapter is built only when photos were found, but the loading dialog is
				// dismissed in every case.
				if (uriOriginalArray != null
						&& uriOriginalArray.length > 0) {// 如果图片数大于0
					adapter = new PhotoGalleryAdapter(
							PhotoImgCaptureActivity.this, uriOriginalArray);
					gallery.setAdapter(adapter);
					gallery.setSelection(curPosition);
				}
				dismissDialog();
				break;
			case 3:
				// Messages 3 and 4 come from the wallpaper thread and differ only in the toast
				// shown.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Toast.makeText(PhotoImgCaptureActivity.this, "已成功设为壁纸",
						Toast.LENGTH_SHORT).show();
				break;
			case 4:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Toast.makeText(PhotoImgCaptureActivity.this, "设置壁纸失败",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	
	private class SetWallPaperBtnListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			moreSettingDialog.dismiss();
			// A new dialog for each request, stored in the field so MyHandler can dismiss it.
			progressDialog = new ProgressDialog(PhotoImgCaptureActivity.this);
			progressDialog.setMessage("正在设置壁纸,请稍后");
			progressDialog.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Takes the wallpaper from the bitmap decoded at the screen's sample size.
					// Message 3 reports success and message 4 failure; both close the progress
					// dialog.
					WallpaperManager wallpaperManager = WallpaperManager
							.getInstance(PhotoImgCaptureActivity.this);
					try {
						wallpaperManager
								.setBitmap(getBitmap(uriOriginalArray[curPosition]));
						han.sendEmptyMessage(3);
					} catch (Exception e) {
						han.sendEmptyMessage(4);
						e.printStackTrace();
					}
				}
			}).start();

		}

	}

	/**
	 * Path of the temp JPEG from the most recent share; onDestroy deletes it.
	 */
	String share_path;

	private class ShareBtnListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			moreSettingDialog.dismiss();
			Toast.makeText(PhotoImgCaptureActivity.this, "正在打开分享,请稍后",
					Toast.LENGTH_SHORT).show();
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Decodes the current photo at its screen-fitted size into cur; if decoding
					// fails the share is dropped without a message.
					cur = getBitmap(uriOriginalArray[curPosition]);
					if (cur == null) {
						return; // 图片无法解码
					}
					// The JPEG of the current photo is written at every share, over the same
					// temp file.
					File f = new File(FILE_PATH_PRE + "temp.jpg");
					share_path = f.getPath();
					try {
						// The file is written at JPEG quality 100; a write failure is only logged
						// and the chooser still opens.
						f.createNewFile();
						BufferedOutputStream bos = new BufferedOutputStream(
								new FileOutputStream(f));
						cur.compress(Bitmap.CompressFormat.JPEG, 100, bos);
						bos.flush();
						bos.close();
					} catch (Exception e) {
						e.printStackTrace();
					}

					// The chooser receives a file URI of the temp JPEG, not the bitmap, so the
					// bitmap can be recycled right after startActivity.
					Intent intentShare = new Intent(Intent.ACTION_SEND);
					intentShare.setType("image/jpeg");
					intentShare.putExtra(Intent.EXTRA_STREAM,
							Uri.fromFile(new File(share_path)));
					startActivity(Intent.createChooser(intentShare, "分享"));
					cur.recycle();
					cur = null;
				}
			}).start();

		}
	}

	/**
	 * Holds the bitmap being shared only while the share thread runs; it is recycled and cleared
	 * at the end.
	 */
	private Bitmap cur;

}
