/*
 * Runs a full-screen camera preview on a SurfaceView, takes a JPEG when a capture control is
 * tapped, saves it under a fixed folder, registers it in MediaStore and then opens
 * PhotoImgCaptureActivity with the saved path. In onResume it finds the newest photo in that
 * folder and builds a rounded square thumbnail on a worker thread. Worker threads report back
 * through MyHandler by numeric message codes, and those handlers run on the main thread. Zoom
 * comes from the seek bar, the min/max buttons and two-finger pinches, which share rate, oldRate
 * and newZoom and all apply zoom through MyZoomChangeListener. An accelerometer listener tracks
 * landscape versus portrait, and on first creation a background loop checks for a newer version; a
 * downloaded APK is offered for install only if its package name and signatures match this app.
 */
package com.app.dianzi.camera;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.app.dianzi.tool.ImageUtil;
import com.app.dianzi.tool.NetController;
import com.dalrolor.app.entity.MarketResult;
import com.dalrolor.app.net.AppMarketNet;
import com.mobclick.android.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class CapturePhotoActivity extends Activity implements
		SurfaceHolder.Callback {

	private static String TAG = "HIPPO_DEBUG";

	private Camera mCamera;
	/**
	 * Cached by initCamera and reused by MyZoomChangeListener, so any zoom call needs initCamera
	 * to have run at least once.
	 */
	private Camera.Parameters parameters;
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private Button btn_take;

	private ImageView iv_preview;
	private ImageView ivTemp;
	private Button btn_gallery;
	private Button btn_camera_max;
	private Button btn_camera_min;

	private SeekBar sb_zoom;
	private LinearLayout ll_camera_zoom;
	private RelativeLayout rl_camera_take;

	private RelativeLayout llBtns;// 下面三个按钮的布局

	private Dialog taking_dialog;

	private Bitmap bmpMicro;

	private KeyguardManager mKeyguardManager = null;
	private KeyguardManager.KeyguardLock mKeyguardLock = null;

	/**
	 * True only between a successful startPreview in initCamera and the next resetCamera;
	 * takePicture and initCamera both check it.
	 */
	private boolean bIfPreview = false;
	// 判断是否支持自动对焦
	private boolean isSupportAutoFocus = false; // 是否自动对焦

	/**
	 * Set by the min/max buttons so the programmatic setProgress they trigger still applies zoom;
	 * cleared once the zoom reaches 0 or maxZoom.
	 */
	private boolean isBtnZoomClick = false;

	private int intScreenX;
	private int intScreenY;

	private MyAutoFocusCallback autoFocusCallback;

	/**
	 * Shared between jpegCallback, which decodes into it, and the writer thread, which compresses
	 * it, recycles it and sets it back to null.
	 */
	private Bitmap bmpTempCap = null;
	/**
	 * Path handed to PhotoImgCaptureActivity by message 1 and by a thumbnail tap; set after each
	 * capture and by makePicture.
	 */
	private String fileName;
	private static final String FILE_PATH_PRE = "/mnt/sdcard/parentmanageCaptures/";// 保存到固定文件夹
	/**
	 * Path of the newest photo; an empty string means none is known, and makePicture then does
	 * nothing.
	 */
	private String curData = "";

	private Canvas canvas;

	/**
	 * Zoom as a multiple of one zoomPer step; for example, with zoomPer 3 and newZoom 12 the rate
	 * is 4.
	 */
	private float rate = 1.0f;
	private float oldRate = 1.0f;
	/**
	 * True until the first two-finger move of a gesture records oldLineDistance; ACTION_UP sets it
	 * back to true.
	 */
	private boolean isFirst = true;
	private float oldLineDistance;
	private boolean isSmoothZoomSupported = false;
	private boolean isZoomSupported = false;
	private int maxZoom = 0;
	/**
	 * zoomPer is maxZoom / 20, so maxZoom 60 gives steps of 3, and maxZoom 30 gives 1.
	 */
	private int zoomDivideNum = 20; // 将最大放大级别分成20级
	private int zoomPer = 0;// 控制手势缩放时候的级别
	private int newZoom = 0;
	/**
	 * Each touch or zoom change increments this and starts a Sb_zoomVisibilityRunnable holding the
	 * new value; only a runnable whose value still matches after its delay hides the bar.
	 */
	private int sb_progressFlag = 0;// 缩放条延时隐藏用的计数，隐藏后重置为0

	private MyZoomChangeListener zoomListener;// 监听手势变化时候的缩放监听器

	/**
	 * Created during construction on the main thread, so its messages are handled there and may
	 * touch views.
	 */
	private MyHandler han = new MyHandler();

	// x1 y1 仅仅个人记录用
	private int x1;
	private int y1;

	private int x2;
	private int y2;

	GravityListener gravityListener;
	SensorManager sm;
	private Sensor sensor;

	Animation anim_landscape, anim_portrait, anim_portrait_iv,
			anim_landscape_camera;

	// 屏幕的方向。0代笔横屏，1为竖屏
	int SCREEN_ORIENTAION = 0;

	ProgressDialog updateDialog;

	/**
	 * Set by the download thread and read by message 7, which hands this file to the package
	 * installer.
	 */
	File apk_file;
	String update_url;

	String sd_path;// sd卡路径，
	String home_path;// 应用的主要存储文件

	/**
	 * Saved in onSaveInstanceState, so a recreated activity does not start the update check again.
	 */
	private int showCount = 0;
	


	/**
	 * Builds the UI, wires the listeners, registers the accelerometer and disables the keyguard;
	 * the camera itself is opened later, by surfaceCreated or onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_photo);
		MobclickAgent.setDebugMode(true);
		MobclickAgent.onError(this);
		Log.e("", "onCreate");
		
		// On recreation showCount is restored; when it is non-zero, the update check below is
		// skipped.
		if(savedInstanceState != null){
			showCount = savedInstanceState.getInt("showCount");
		}
		
		sd_path = Environment.getExternalStorageDirectory().getPath();

		home_path = sd_path + "/ParentManageApp";
		// 判断sd卡
		if (!checkSDCard()) {
			mMakeTextToast("SD存储卡未安装", true);
			// With no mounted card, the activity shows a toast and finishes 2 s later through
			// message 5; the rest of onCreate still runs in the meantime.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					han.sendEmptyMessage(5);
				}
			}).start();
		} else {

			if(showCount == 0){
				showCount ++;
				checkUpdate(false);
			}
		}
		ivTemp = (ImageView) findViewById(R.id.iv_camera_bottom_bg);

		zoomListener = new MyZoomChangeListener();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		intScreenX = dm.widthPixels;
		intScreenY = dm.heightPixels;

		autoFocusCallback = new MyAutoFocusCallback();

		iv_preview = (ImageView) findViewById(R.id.iv_camera_preview);
		llBtns = (RelativeLayout) findViewById(R.id.btn_camera_linear);
		btn_gallery = (Button) findViewById(R.id.btn_camera_gallery);

		sb_zoom = (SeekBar) findViewById(R.id.sb_camera_zoom);
		ll_camera_zoom = (LinearLayout) findViewById(R.id.ll_camera_zoom);
		btn_camera_max = (Button) findViewById(R.id.btn_camera_max);
		btn_camera_min = (Button) findViewById(R.id.btn_camera_min);
		rl_camera_take = (RelativeLayout) findViewById(R.id.rl_camera_take);

		mSurfaceView = (SurfaceView) findViewById(R.id.mSurfaceView1);
		mSurfaceHolder = mSurfaceView.getHolder();
		// Registering this callback makes surfaceCreated open the camera once the surface exists.
		mSurfaceHolder.addCallback(this); // 将当前Activity绑定到mSurfaceView的
		mSurfaceHolder.setKeepScreenOn(true);// 保持屏幕长亮
		// Push-buffer surfaces are what the camera preview draws into on older platform levels.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		btn_take = (Button) findViewById(R.id.btn_camera_take);
		Log.e("", "intScreenY: " + intScreenY + " llBtns.getHeight()(): "
				+ llBtns.getHeight());

		// Both this button and its container start a capture and then show the waiting dialog; the
		// dialog is dismissed by message 2 or in onResume.
		btn_take.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Log.e("", "isSupportAutoFocus: " + isSupportAutoFocus);
				if (checkSDCard()) {
					takePicture();
					showLoaidngDialog();
				} else {
					mMakeTextToast("SD存储卡未安装", true);
				}

			}
		});

		rl_camera_take.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Log.e("", "isSupportAutoFocus: " + isSupportAutoFocus);
				if (checkSDCard()) {
					takePicture();
					showLoaidngDialog();
				} else {
					mMakeTextToast("SD存储卡未安装", true);
				}

			}
		});

		iv_preview.setOnClickListener(new Iv_previewOnClickListener());
		btn_gallery.setOnClickListener(new Btn_galleryOnClickListener());
		sb_zoom.setOnSeekBarChangeListener(new Sb_zoomOnChangeListener());
		mSurfaceView.setOnTouchListener(new MSurfaceViewOnTouchListener());

		btn_camera_max.setOnClickListener(new Btn_camera_maxOnClickListener());
		btn_camera_min.setOnClickListener(new Btn_camera_minOnClickListener());

		// The keyguard stays disabled while the activity exists; onDestroy re-enables it through
		// the same lock object.
		lockButtonControl(true);

		sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Requires the device to report at least one accelerometer; the first one in the list is
		// used.
		sensor = sm.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
		gravityListener = new GravityListener();
		sm.registerListener(gravityListener, sensor,
				SensorManager.SENSOR_DELAY_GAME);

		anim_landscape = AnimationUtils.loadAnimation(this,
				R.anim.rotate_anim_landscape);
		anim_portrait = AnimationUtils.loadAnimation(this,
				R.anim.rotate_anim_portrait);
		anim_portrait_iv = AnimationUtils.loadAnimation(this,
				R.anim.rotate_anim_iv_portrait);

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// 此方法在onResume()后执行，取到控件实际的长宽
		if (mSurfaceView != null) {
			Log.e("", "onWindowFocusChangedonWindowFocusChanged intScreenY: "
					+ intScreenY + " llBtns.getHeight()(): "
					+ llBtns.getHeight() + " llBtns.getWidth: "
					+ llBtns.getWidth());
			// Sizes the surface from the display metrics captured in onCreate, so the preview
			// fills the screen whatever the layout sets.
			mSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(intScreenX,
					intScreenY));
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.e("", "onConfigurationChanged ORIENTATION_LANDSCAPE");
			
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.e("", "onConfigurationChanged ORIENTATION_PORTRAIT");
			
		}
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);

		// Closes a waiting dialog left open by a capture before the viewer activity was shown.
		if (taking_dialog != null) {
			if (taking_dialog.isShowing()) {
				taking_dialog.dismiss();
				taking_dialog = null;
			}
		}

		// Finds the newest saved photo first, so makePicture builds the thumbnail from the right
		// path.
		getOriginalUriArray();
		makePicture();
		// On first launch the surface is not measured yet, so surfaceCreated opens the camera;
		// after returning from another activity it is reopened here.
		if (mSurfaceView.getWidth() == 0 || mSurfaceView.getHeight() == 0) {

		} else {
			resetCamera();
			initCamera();
		}

		super.onResume();
	}
/**
 * 此方法中执行关闭操作
 */
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		try {
			// Stopping the preview first clears bIfPreview, so the next initCamera calls
			// Camera.open again.
			resetCamera();
			// 暂停时释放相机，onResume或surfaceCreated时重新打开
			if (mCamera != null) {
				mCamera.release();
				mCamera = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		lockButtonControl(false);
		super.onDestroy();
//		此方法运行在onStop（）之后，并不能保证一定执行，特别是当activity被存储在内存中，被终止执行的可能性很大。
//		当应用被逼结束时不执行此方法。
//		所以此方法中仅仅起到辅助作用。
		sm.unregisterListener(gravityListener);
		// The camera is released here too, in case onPause did not leave it released.
		try {
			resetCamera();
			if (mCamera != null) {
				mCamera.release();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("showCount", this.showCount);
		super.onSaveInstanceState(outState);
	}

	private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() { // 快门按下的回调，可以为这里添加一些程序操控性的操作，比如说声音，当前置空
		public void onShutter() {

		}
	};

	private Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] _data, Camera _camera) {

		}
	};

	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		public void onPictureTaken(final byte[] _data, final Camera _camera) {
			try {
				bmpTempCap = BitmapFactory.decodeByteArray(_data, 0,
						_data.length);
				Log.e("", "SCREEN_ORIENTAION: " + SCREEN_ORIENTAION);
				// Portrait shots are rotated 90 degrees; for example, a 1600x1200 frame becomes
				// 1200x1600 before it is saved.
				if (SCREEN_ORIENTAION == 1) {
					Matrix mx = new Matrix();
					mx.postRotate(90);
					bmpTempCap = Bitmap.createBitmap(bmpTempCap, 0, 0,
							bmpTempCap.getWidth(), bmpTempCap.getHeight(), mx,
							true);
				}
				// 设置文件命名格式
				SimpleDateFormat formate = new SimpleDateFormat(
						"yyyyMMdd_HHmmss");
				// The name has one-second resolution, so two captures within the same second map
				// to the same path.
				Date date = new Date(System.currentTimeMillis());
				String dateStr = formate.format(date);
				Log.e("", "1dateStr: " + dateStr);

				File dirs = new File(FILE_PATH_PRE);

				if (!dirs.exists()) {
					dirs.mkdirs();
				}
				fileName = FILE_PATH_PRE + dateStr + ".jpg";
				final File myCaptureFile = new File(fileName);
				ContentResolver cr = CapturePhotoActivity.this.getContentResolver();
				ContentValues cv = new ContentValues();
				// The MediaStore row is inserted before the file is written; getOriginalUriArray
				// later finds photos by this DATA prefix.
				cv.put(MediaStore.MediaColumns.DATA, fileName);
				cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
				// Capture stays disabled until message 1 or message 2 turns it back on.
				btn_take.setEnabled(false);

				// Compresses at JPEG quality 100 off the main thread; success sets curData and
				// opens the viewer through message 1, and an I/O error sends message 2, which
				// restarts the preview.
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							// 注：stream关闭的时候，这里会耗时。。。。。
							BufferedOutputStream bos = new BufferedOutputStream(
									new FileOutputStream(myCaptureFile));
							bmpTempCap.compress(Bitmap.CompressFormat.JPEG, 100,
									bos);// 将图片压缩到流中
							bos.flush();
							bos.close();
							bmpTempCap.recycle();
							bmpTempCap = null;
							curData = fileName;
							han.sendEmptyMessage(1);
						} catch (FileNotFoundException e) {
							han.sendEmptyMessage(2);
							e.printStackTrace();
						} catch (IOException e) {
							han.sendEmptyMessage(2);
							e.printStackTrace();
						}
					}
				}).start();

			} catch (Exception e1) {
				// A decode or setup failure sends message 8, which releases the camera only while
				// the waiting dialog is showing.
				han.sendEmptyMessage(8);
			}

		}
	};

	private void initCamera() {
		// Opens the camera only when no preview is running; callers run resetCamera first so this
		// flag is false.
		if (!bIfPreview) {
			try {
				mCamera = Camera.open();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}

		if (mCamera != null && !bIfPreview) {
			try {

				mCamera.setPreviewDisplay(mSurfaceHolder);

				parameters = mCamera.getParameters();

				Log.e("", "parameters.isSmoothZoomSupported(): "
						+ parameters.isSmoothZoomSupported());
				Log.e("", "parameters.isZoomSupported(): "
						+ parameters.isZoomSupported());
				Log.e("", "getMaxZoom(): " + parameters.getMaxZoom());

				// Example: maxZoom 30 gives zoomPer 30 / 20 = 1, and maxZoom 10 gives 0, which
				// becomes 1 when zoom is supported.
				maxZoom = parameters.getMaxZoom();
				isSmoothZoomSupported = parameters.isSmoothZoomSupported();
				isZoomSupported = parameters.isZoomSupported();

				zoomPer = maxZoom / zoomDivideNum;
				if(isZoomSupported){
					if (zoomPer == 0) {
						zoomPer = 1;
					}
				}
				parameters.setPictureFormat(PixelFormat.JPEG);// 设置照片格式

				/**
				 * 设置预览尺寸
				 * **/
				List<Camera.Size> s = parameters.getSupportedPreviewSizes();

				int widthPre = 0;
				int heightPre = 0;

				try {

					// Keeps a size whenever its width or its height beats the current pick, so the
					// result depends on list order; for example, [640x480, 800x400] ends at
					// 800x400.
					if (s != null) {
						if (!s.isEmpty()) {
							for (int i = 0; i < s.size(); i++) {
								if (s.get(i).width > widthPre
										|| s.get(i).height > heightPre) {
									widthPre = s.get(i).width;
									heightPre = s.get(i).height;
								}

								Log.e(TAG, "widthPre: " + s.get(i).width
										+ "/heightPre: " + s.get(i).height);
							}
						}
					}

					Log.e("", "getSupportedPreviewSizes: widthPre: " + widthPre
							+ "heightPre: " + heightPre);
					parameters.setPreviewSize(widthPre, heightPre);

					/**
					 * 设置照片尺寸
					 * **/
					int widthPic = 0;
					int heightPic = 0;

					s = parameters.getSupportedPictureSizes();
					for (int i = 0; i < s.size(); i++) {
						Log.e(TAG, "widthPic: " + s.get(i).width + "/heightPic: "
								+ s.get(i).height);
					}

					try {

						if (s != null) {
							if (!s.isEmpty()) {
								// Picks a middle entry. With an odd count it takes index size/2
								// (index 2 of 5). With an even count it takes the upper of the two
								// middle entries only when both its width and height are larger,
								// and otherwise the lower one.
								if (s.size() % 2 == 0) {
									int width1 = s.get((s.size() / 2) - 1).width;
									int width2 = s.get((s.size() / 2)).width;
									int height1 = s.get((s.size() / 2) - 1).height;
									int height2 = s.get((s.size() / 2)).height;
									if (width1 < width2 && height1 < height2) {
										if (width2 > width1 || height2 > height1) {
											widthPic = width2;
											heightPic = height2;
										}
									} else {
										widthPic = width1;
										heightPic = height1;
									}
								} else {
									widthPic = s.get(s.size() / 2).width;
									heightPic = s.get(s.size() / 2).height;
								}
							}
						}
						Log.e("", "getSupportedPictureSizes: widthPic: " + widthPic
								+ "heightPic: " + heightPic);
						parameters.setPictureSize(widthPic, heightPic);

						// Parameters are applied before startPreview, and bIfPreview is set only
						// once the preview has started.
						mCamera.setParameters(parameters);

						mCamera.setPreviewDisplay(mSurfaceHolder);
						mCamera.startPreview();
						bIfPreview = true;

						Log.i(TAG, "startPreview");
					} catch (Exception e) {
						Log.i(TAG, e.toString());
						e.printStackTrace();
					}

				} catch (Exception e) {
					Toast.makeText(this, "initCamera error.", Toast.LENGTH_LONG)
							.show();
					e.printStackTrace();
				}

			} catch (IOException e) {

				// setPreviewDisplay failed, so the camera is released and set to null; a later
				// initCamera opens it from scratch.
				mCamera.release();
				mCamera = null;
				Log.i(TAG, e.toString());
				e.printStackTrace();

			}
		}

	}

	/* 调用照相机拍照 */
	private void takePicture() {
		// Needs a running preview; the camera calls the shutter, raw and JPEG callbacks in that
		// order, and only the JPEG one does any work.
		if (mCamera != null && bIfPreview) {
			try {
				mCamera.takePicture(shutterCallback, rawCallback, jpegCallback);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void resetCamera() {
		// Stops the preview but keeps the camera open; callers that need it released do that
		// afterwards.
		if (mCamera != null && bIfPreview) {
			mCamera.stopPreview();
			Log.i(TAG, "1stopPreview");
			bIfPreview = false;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.e("", "surfaceCreated");
		// Camera release is left to onPause, since surfaceChanged and surfaceDestroyed are empty.
		resetCamera();
		initCamera();

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	/**
	 * Deletes the file only if it exists, and logs any exception instead of throwing it.
	 */
	private void delFile(String strFileName) {
		try {
			File myFile = new File(strFileName);
			if (myFile.exists()) {
				myFile.delete();
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}
	}

	private void mMakeTextToast(String str, boolean isLong) {
		if (isLong == true) {
			Toast.makeText(this, str, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
		}

	}

	private void showLoaidngDialog() {
		try {
			// Creates a dialog only when none is held, so repeated taps do not stack dialogs;
			// whoever dismisses it sets the field back to null.
			if (taking_dialog == null) {
				taking_dialog = new Dialog(CapturePhotoActivity.this,
						R.style.theme_consTimeDialog_activity);
				taking_dialog.setContentView(R.layout.camera_taking);
				taking_dialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void lockButtonControl(boolean isLock) {

		// The manager and lock are created once, so disableKeyguard and reenableKeyguard act on
		// the same lock object.
		if (mKeyguardManager == null) {
			mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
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

	private boolean checkSDCard() {
		// True only for MEDIA_MOUNTED; a card mounted read-only gives a different state and
		// returns false.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			return true;

		} else {

			return false;

		}

	}

	// 将每次预览自定义尺寸
	private Bitmap getBitmap() {
		// Returns null if the file is missing, cannot be decoded or any step throws; makePicture
		// then leaves the current thumbnail in place.
		Bitmap newBmp = null;
		Bitmap bmp1 = null;

		BitmapFactory.Options options = new BitmapFactory.Options();

		// 根据options参数，减少所需要的内存
		options.inJustDecodeBounds = true;
		// A bounds-only decode fills outWidth and outHeight without allocating pixels; on a decode
		// error outWidth is -1.
		BitmapFactory.decodeFile(curData, options);

		int width = getResources().getDimensionPixelSize(
				R.dimen.iv_camera_preview_size);
		int cornerRadius = getResources().getDimensionPixelSize(
				R.dimen.iv_camera_preview_corner_radiu_size);

		try {
			Log.e("", "width: " + width);
			Log.e("", "cornerRadius: " + cornerRadius);

			// Example: a 2048x1536 photo with a 100 px preview size gives xS 20.48 and yS 15.36,
			// so inSampleSize becomes 15. The decoder rounds that down to 8 and returns a 256x192
			// image.
			float xS = (float) options.outWidth / (float) width;
			float yS = (float) options.outHeight / (float) width;

			// 下面2个if 仅仅照顾原始图片小于分辨率，大于分辨率的时候又有特殊情况了。
			if (xS < 1 && yS < 1 && xS > 0 && yS > 0) {
				options.inSampleSize = 1;
			}
			if (xS >= yS && yS > 0) {
				if (yS >= 1) {
					options.inSampleSize = (int) yS;
				} else {
					options.inSampleSize = 1;
				}
			}
			if (yS > xS && xS > 0) {
				if (xS >= 1) {
					options.inSampleSize = (int) xS;
				} else {
					options.inSampleSize = 1;
				}
			}
			// Negative ratios come from a failed bounds decode, and this falls back to full-size
			// sampling.
			if (xS < 0 || yS < 0) {
				options.inSampleSize = 1;
			}

			// Turns off bounds-only mode so the second decode returns pixels.
			options.inJustDecodeBounds = false;

			bmp1 = BitmapFactory.decodeFile(curData, options);

			if (bmp1 != null) {

				int outSizeX = 0;
				// Both sizes take the shorter side, so the crop is a square anchored at the
				// top-left corner.
				if (bmp1.getWidth() >= bmp1.getHeight()) {
					// 宽比较宽
					outSizeX = bmp1.getHeight();
				} else {
					// 高比较宽
					outSizeX = bmp1.getWidth();
				}

				int outSizeY = 0;
				if (bmp1.getWidth() >= bmp1.getHeight()) {
					// 宽比较宽
					outSizeY = bmp1.getHeight();
				} else {
					// 高比较宽
					outSizeY = bmp1.getWidth();
				}
				// Example: a 256x192 decode gives a 191x191 crop.
				outSizeX -= 1;
				outSizeY -= 1;
				newBmp = Bitmap.createBitmap(bmp1, 0, 0, outSizeX, outSizeY);
				bmp1.recycle();
				bmp1 = null;
				// Rounds the corners using the radius from the dimension resources.
				newBmp = ImageUtil.createRoundedCornerBitmap(newBmp,
						cornerRadius);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return newBmp;

	}

	/*
	 * 获取最近一张拍摄照片的路径
	 */
	private void getOriginalUriArray() {
		// Selects images whose DATA path starts with FILE_PATH_PRE; managedQuery ties the cursor
		// to this activity's lifecycle.
		Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		int columnIndexAddTime = 0;
		int columnIndexData = 0;
		String[] projecteds = { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATA };
		String strSelection = MediaStore.Images.Media.DATA + " like '"
				+ FILE_PATH_PRE + "%'";
		Cursor cursor = managedQuery(baseUri, projecteds, strSelection, null,
				null);
		if (cursor != null) {
			columnIndexAddTime = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
			columnIndexData = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

		}
		if (cursor != null && cursor.getCount() > 0) {
			Log.e("", "cursor.getCount(): " + cursor.getCount());
			// With no sort order, the last row in the provider's default order is taken as the
			// newest photo.
			if (cursor.moveToLast()) {
				curData = cursor.getString(columnIndexData);
				Log.e("", "curData: " + curData);
			}

		} else {
			// With no matching photo, the thumbnail is cleared but curData keeps its previous
			// value.
			iv_preview.setImageBitmap(null);
		}

	}

	private void makePicture() {

		// fileName is set to the thumbnail's path, so tapping the thumbnail opens that photo;
		// message 3 shows the result.
		if (!curData.equals("")) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {

						fileName = curData;
						bmpMicro = getBitmap();

						han.sendEmptyMessage(3);

					} catch (Exception e) {
						han.sendEmptyMessage(2);
						e.printStackTrace();
					}
				}
			}).start();
		}

	}

	private class MyHandler extends Handler {
		public void handleMessage(Message msg) {
			// Codes: 1 photo saved, 2 save failed, 3 thumbnail ready, 4 hide zoom bar, 5 no card,
			// 6 update available, 7 verified APK downloaded, 8 capture decode failed.
			switch (msg.what) {
			case 1:
				btn_take.setEnabled(true);
				Intent inToPhoto = new Intent(CapturePhotoActivity.this,
						PhotoImgCaptureActivity.class);
				inToPhoto.putExtra("fileName", fileName);
				startActivity(inToPhoto);
				break;
			case 2:
				if (taking_dialog != null) {
					if (taking_dialog.isShowing()) {
						taking_dialog.dismiss();
						taking_dialog = null;
					}
				}

				resetCamera();
				initCamera();
				btn_take.setEnabled(true);
				break;

			case 3:
				if (bmpMicro != null) {
					iv_preview.setImageBitmap(bmpMicro);
				}
				break;
			case 4:
				ll_camera_zoom.setVisibility(View.GONE);
				sb_progressFlag = 0;
				break;

			case 5:
				finish();
				break;
			case 6:
				Intent in = new Intent(CapturePhotoActivity.this, UpdateActivity.class);
				in.putExtra("update_url", update_url);
				startActivity(in);
				break;
			case 7:
				// updateDialog was created by startDownload, which always runs before message 7
				// can be sent.
				if (updateDialog.isShowing()) {
					updateDialog.dismiss();
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(apk_file),
						"application/vnd.android.package-archive");

				startActivity(intent);
				break;
			case 8:
				// The camera is released and forgotten, so the next onResume or surfaceCreated
				// opens it again.
				if (mCamera != null && taking_dialog != null) {
					if (taking_dialog.isShowing()) {
						mCamera.release();
						mCamera = null;
						bIfPreview = false;
					}
				}
				break;
			default:
				break;
			}

		}
	}

	private class Iv_previewOnClickListener implements View.OnClickListener {

		public void onClick(View v) {
			try {
				// Stops and releases the camera before opening the viewer; on return, onResume
				// opens it again because bIfPreview is false.
				resetCamera();

				if (mCamera != null) {
					mCamera.release();

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Intent in = new Intent(CapturePhotoActivity.this,
					PhotoImgCaptureActivity.class);
			in.putExtra("fileName", fileName);
			startActivity(in);

		}
	}

	// 跳到照片浏览页面
	private class Btn_galleryOnClickListener implements View.OnClickListener {
		/**
		 * Opens the browsing activity without passing a path.
		 */
		@Override
		public void onClick(View v) {
			Intent in = new Intent(CapturePhotoActivity.this,
					CapturePhotoPreviewActivity.class);
			startActivity(in);
		}
	}

	private class MyAutoFocusCallback implements Camera.AutoFocusCallback {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Takes a picture only after a successful focus and only while the card is mounted.
			if (success) {
				if (checkSDCard()) {
					takePicture();
				} else {
					mMakeTextToast("SD存储卡未安装", true);
				}

			}
		}
	}

	// sb_zoom滚动条级别改变的时候调用
	private class Sb_zoomOnChangeListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		// 当拖动滚动条滚动时候
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			// Only user drags and the min/max buttons change the zoom; other programmatic
			// setProgress calls, such as those from the pinch handler, are ignored.
			if (fromUser) {

				sb_progressFlag++;
				Sb_zoomVisibilityRunnable sb_zoomVisibilityRunnable = new Sb_zoomVisibilityRunnable(
						sb_progressFlag);
				new Thread(sb_zoomVisibilityRunnable).start();

				// Treats progress as a percentage; for example, progress 50 with maxZoom 30 gives
				// zoom 15, and with zoomPer 1 the rate becomes 15.
				newZoom = (int) (progress / 100f * maxZoom);
				
				zoomListener.onZoomChange(newZoom, false, mCamera);

				rate = (float) newZoom / (float) zoomPer;
				oldRate = rate;

			} else {
				// Button-driven changes floor rate at 1 and clear the flag at either end of the
				// range, so later programmatic changes are ignored again.
				if (isBtnZoomClick) {

					sb_progressFlag++;
					Sb_zoomVisibilityRunnable sb_zoomVisibilityRunnable = new Sb_zoomVisibilityRunnable(
							sb_progressFlag);
					new Thread(sb_zoomVisibilityRunnable).start();

					newZoom = (int) (progress / 100f * maxZoom);
					
					zoomListener.onZoomChange(newZoom, false, mCamera);

					rate = (float) newZoom / (float) zoomPer;
					if (rate < 1) {
						rate = 1f;
					}

					oldRate = rate;

					if (newZoom == maxZoom || newZoom == 0) {
						isBtnZoomClick = false;
					}

				}

			}
		}

	}

	private class Sb_zoomVisibilityRunnable implements Runnable {

		private int flag;

		public Sb_zoomVisibilityRunnable(int flag) {
			this.flag = flag;
		}

		public void run() {
			try {
				// Waits 4.5 s, then hides the bar only if no touch or zoom change has happened
				// since; for example, after touches numbered 3, 4 and 5, only the runnable holding
				// 5 can post message 4.
				Thread.sleep(4500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (flag == sb_progressFlag) {
				han.sendEmptyMessage(4);
			}
		}
	}

	private class MyZoomChangeListener implements Camera.OnZoomChangeListener {

		@Override
		public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
			
			// Needs the camera opened by initCamera. Smooth zoom only records the value in the
			// cached parameters, while plain zoom applies them at once.
			if(isZoomSupported){
				parameters.setZoom(zoomValue);
				if (isSmoothZoomSupported) {
					camera.startSmoothZoom(zoomValue);
				} else {
					camera.setParameters(parameters);
				}
			}
		}
	}

	private class Btn_camera_minOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Log.e("", "Btn_camera_minOnClickListener");
			// The flag must be set before setProgress, because that call reaches onProgressChanged
			// with fromUser false.
			isBtnZoomClick = true;
			sb_zoom.setProgress(0);
		}
	}

	private class Btn_camera_maxOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Log.e("", "1Btn_camera_maxOnClickListener");
			isBtnZoomClick = true;
			sb_zoom.setProgress(sb_zoom.getMax());
		}
	}

	private class MSurfaceViewOnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Every touch shows the zoom bar and restarts its hide timer; nothing happens when
			// zoom is unsupported.
			if (isZoomSupported) {
				ll_camera_zoom.setVisibility(View.VISIBLE);

				sb_progressFlag++;
				final Sb_zoomVisibilityRunnable sb_zoomVisibilityRunnable = new Sb_zoomVisibilityRunnable(
						sb_progressFlag);

				new Thread(sb_zoomVisibilityRunnable).start();

				// Lifting a finger ends the gesture, so the next pinch scales from the current
				// rate.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					isFirst = true;
					oldRate = rate;
				} else {

					x1 = (int) event.getX(0);
					y1 = (int) event.getY(0);

					if (event.getPointerCount() == 2) {

						x2 = (int) event.getX(1);
						y2 = (int) event.getY(1);
						// The first two-finger move only records the baseline distance; later
						// moves scale from it.
						if (isFirst) {

							oldLineDistance = (float) Math
									.sqrt(Math.pow(event.getX(1) - event.getX(0),
											2)
											+ Math.pow(event.getY(1)
													- event.getY(0), 2));

							isFirst = false;
						} else {
							float newLineDistance = (float) Math.sqrt(Math.pow(
									event.getX(1) - event.getX(0), 2)
									+ Math.pow(event.getY(1) - event.getY(0), 2));

							// Example: with oldRate 2, fingers moving from 100 px to 150 px apart
							// give rate 3. At maxZoom only pinching inwards changes the rate.
							if (newZoom >= maxZoom
									&& newLineDistance / oldLineDistance < 1f) {
								rate = (oldRate * newLineDistance / oldLineDistance);
							} else if (newZoom < maxZoom) {
								rate = (oldRate * newLineDistance / oldLineDistance);
							}
							// Updates the bar from newZoom before it is recomputed, so the bar
							// shows the zoom from the previous move.
							int progress = newZoom * 100 / maxZoom;
							sb_zoom.setProgress(progress);

							if (rate < 1) {
								rate = 1f;
							}
							// Example: zoomPer 3 and rate 3 give zoom 9; a rate of 1 maps to zoom
							// 0, and results above maxZoom are clamped.
							if (isZoomSupported) {
								newZoom = (int) (zoomPer * rate);
								if (rate == 1) {
									newZoom = 0;
								}

								if (newZoom > maxZoom) {
									newZoom = maxZoom;
								}

								zoomListener.onZoomChange(newZoom, false,
										mCamera);
							}

						}

					}
				}

			}

			// Returning true consumes every event, so later move events of the gesture keep
			// arriving.
			return true;
		}

	}

	class GravityListener implements SensorEventListener {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent e) {
			// Gravity is about 9.8 m/s², so a reading above 8 on x or y means the device is held
			// mostly along that axis. Rotation runs only on a change, and readings between the two
			// cases keep the current state.
			float x = e.values[0];
			float y = e.values[1];
			float z = e.values[2];
			// 左横向的时候
			if (x > 8 && SCREEN_ORIENTAION != 0) {
				SCREEN_ORIENTAION = 0;

				rotate();
				return;
			}

			// 竖放的时候
			if (y > 8 && SCREEN_ORIENTAION != 1) {
				SCREEN_ORIENTAION = 1;
				rotate();
				return;

			}
		}

		public void rotate() {
			// Animates the capture button and thumbnail and swaps the button background for the
			// new orientation.
			switch (SCREEN_ORIENTAION) {
			case 0:
				System.out.println(" \u59af\ue044\u7746------>");
				btn_take.startAnimation(anim_landscape);
				iv_preview.startAnimation(anim_landscape);
				btn_take.setBackgroundResource(R.drawable.camera_take);
				break;
			case 1:
				System.out.println(" \u7ed4\u6827\u7746------>");
				btn_take.setBackgroundResource(R.drawable.camera_port);
				btn_take.startAnimation(anim_portrait);
				iv_preview.startAnimation(anim_portrait_iv);

				break;
			}

		}

	}
	
	
	/** 后台检测是否有新版本，无网络时尝试打开网络后重试。 */
	private void checkUpdate(final boolean isOnclick){
		// Runs only when not triggered by a click, and makes up to 10 attempts 2 s apart. Each
		// attempt either checks the market while online, or turns Wi-Fi and data on and tries
		// again.
		if(!isOnclick){
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					int isUpdate = 0;
					while (isUpdate < 10) {
						Log.e("", "NetController.isConnected(CapturePhotoActivity.this): "+NetController.isConnected(CapturePhotoActivity.this));
						Log.e("", "NetController.isWifiEnabled(CapturePhotoActivity.this): "+NetController.isWifiEnabled(CapturePhotoActivity.this));
						if (NetController.isConnected(CapturePhotoActivity.this)
								|| NetController.isWifiEnabled(CapturePhotoActivity.this)) {
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							PackageInfo packageInfo = null;
							try {
								packageInfo = getPackageManager().getPackageInfo(
										getPackageName(),
										PackageManager.GET_UNINSTALLED_PACKAGES);
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
							// If the package info cannot be read, the version is taken as 1000,
							// which suppresses updates whose version is lower.
							float cur_version_code = 1000.0f;
							if (packageInfo != null) {
								cur_version_code = packageInfo.versionCode;
								Log.e("", "cur_version_code: " + cur_version_code);
							}
							AppMarketNet net = new AppMarketNet("camera");
							net.execute();
							MarketResult re = net.getResult();
							if (re != null) {
								if (re.getSuccess() != null) {
									// The version id is parsed as a float and compared with
									// versionCode; for example, versionCode 5 against "6" sends
									// message 6.
									if (re.getSuccess().equals("true")) {
										float net_version_code = Float.parseFloat(re
												.getVersionId());
										Log.e("", "net_version_code: " + net_version_code);
										update_url = re.getUrl();
										if (cur_version_code < net_version_code) {
											han.sendEmptyMessage(6);
										}
										// A successful answer ends the loop even when no update is
										// needed.
										isUpdate = 11;
									}
								}
							}
						} else {
							NetController.setWifiEnable(true, CapturePhotoActivity.this);
							NetController.setNetWorkEnable("enable", CapturePhotoActivity.this);
						}
						isUpdate++;
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
	}

	/*
	 * 下载最新的应用
	 */
	private void downloadUpdatedApp() {
		String download_url = update_url;
		// The file name is the text after the last slash; for example, a path ending in /app.apk
		// gives app.apk.
		int last_index = download_url.lastIndexOf("/");
		String app_name = download_url.substring(last_index + 1,
				download_url.length());
		if (checkSDCard()) {
			startDownload(app_name, download_url);
		} else {
			Toast.makeText(this, "sd card faild", Toast.LENGTH_SHORT).show();
		}
	}

	/*
	 *开始下载最新应用
	 */

	private void startDownload(final String app_name, final String download_url) {
		// Does nothing unless a URL came from the update check; the dialog is shown before the
		// download thread starts.
		if(update_url != null){
			updateDialog = new ProgressDialog(this);
			updateDialog.setMessage("正在下载最新版本,请稍后\u00b7\u00b7\u00b7");
			updateDialog.show();
			  
			new Thread(new Runnable() {
				@Override
				public void run() {
					InputStream input = null;
					FileOutputStream output = null;
					try {
						URL url = new URL(update_url);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						input = conn.getInputStream();
						String download_url = update_url;
						int last_index = download_url.lastIndexOf("/");
						String app_name = download_url.substring(last_index + 1,
								download_url.length());
						Log.e("", "app name is: " + app_name);
						File home_floder = new File(home_path);
						if (!home_floder.exists()) {
							home_floder.mkdirs();
						}
						// Writes into home_path, creating the folder if it is missing, and reuses
						// an existing file of the same name.
						apk_file = new File(home_path + "/" + app_name);
						apk_file.createNewFile();
						output = new FileOutputStream(apk_file);
						// Copies the stream in 1 KB chunks until read returns -1.
						byte[] buf = new byte[1024];
						int len = 0;
						while ((len = input.read(buf)) != -1) {
							output.write(buf, 0, len);
						}
						output.flush();
						output.close();
						// Only a package that passes hasOwnSignature reaches the install prompt;
						// any other download is deleted.
						if (hasOwnSignature(apk_file)) {
							han.sendEmptyMessage(7);
						} else {
							apk_file.delete();
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							if (input != null) {
								input.close();
							}
							if (output != null) {
								output.close();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		
		}
		
	}

	private boolean hasOwnSignature(File file) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(),
				PackageManager.GET_SIGNATURES);
		// Rejects archives that cannot be parsed, have no signatures or declare a different
		// package name.
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo own = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			// Arrays.equals requires the same number of signatures in the same order, each one
			// equal.
			return Arrays.equals(own.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}
}
