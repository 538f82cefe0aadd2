/*
 * Shows the photos in the capture folder as a grid and lets the user select and delete them.
 * getOriginalUriArray queries MediaStore and drops entries that cannot be opened, and mySort
 * orders them newest first. The result is handed to CaptureGridAdapter together with the path list
 * datas and the loading dialog. The public static flags isDelete and isAllSelected hold the grid's
 * mode and selection toggle, and a notifyDataSetChanged call follows each change so the grid
 * redraws. If storage is missing or no photos are found, a toast shows and the activity finishes
 * after two seconds through MyHandler.
 */
package com.app.dianzi.camera;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalrolor.app.adapter.CaptureGridAdapter;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 拍摄照片的预览页面
 */
public class CapturePhotoPreviewActivity extends Activity{

	/**
	 * Static, so the value outlives this instance and is shared by every instance of the activity;
	 * the delete button resets it to false.
	 */
	public static boolean isAllSelected ;			// 全选中
	public static boolean isDelete ;				// 是否在删除活动
	
	/**
	 * Absolute file paths, one per photo, kept at the same index as uriOriginalArray and
	 * timeArray; getOriginalUriArray fills it and mySort reorders it.
	 */
	private ArrayList<String> datas;
	/**
	 * MediaStore DATE_ADDED values in seconds, the sort key used by mySort.
	 */
	private int[] timeArray;					    // 图片添加到数据库中的日期时间
	private Uri[] uriOriginalArray;					// URL地址
	
	private GridView gv_capture;					// 拍摄好图片的显示页面
	private CaptureGridAdapter captureAdapter;		// CaptureGridAdapter 适配器	
	
	private Button btnCaptureDelete;				// 删除按钮
	private Button btnReturnGallery;				// 返回画廊按钮
	private Button btnIsAllSelected;				// 是否全选的按钮
	private Button btnReturnCapture;				// 返回按钮
	private Button btnCaptureDeleteTrue;			// 删除确定的按钮
	
	private RelativeLayout rl_capture_mode;			// 拍摄模式
	private RelativeLayout rl_delete_mode;			// 删除模式
	private Dialog deleteDialog;					// 警示用户是否删除的 Dialog
	/**
	 * Created during construction on the main thread, so a message posted from the background wait
	 * thread makes finish() run on the UI thread.
	 */
	private MyHandler han = new MyHandler();		// 用于关闭页面的Handler
    private ProgressDialog loading_dialog;			// 加载进度条
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		datas = new ArrayList<String>();
		setContentView(R.layout.capture_photo_preview);
		MobclickAgent.setDebugMode(true);			// 打开友盟调试模式
		MobclickAgent.onError(this);				// 捕捉程序中的所有错误信息
		isDelete = false;							// 当打开这个activity时，默认“不删除模式”
		gv_capture = (GridView) findViewById(R.id.gridview_capture_preview);		// 照片显示的GridView
		btnCaptureDelete = (Button) findViewById(R.id.btn_capture_delete);			// 删除按钮
		btnReturnGallery = (Button) findViewById(R.id.btn_capture_return_gallery);	// 返回画廊按钮
		btnReturnCapture = (Button) findViewById(R.id.btn_capture_return_capture);	// 返回按钮
		btnIsAllSelected = (Button) findViewById(R.id.btn_is_all_selected);			// 全选按钮
		btnCaptureDeleteTrue = (Button) findViewById(R.id.btn_capture_delete_true);	// 确定删除按钮
		rl_capture_mode = (RelativeLayout) findViewById(R.id.rl_capture_mode);		// 拍摄模式
		rl_delete_mode = (RelativeLayout) findViewById(R.id.rl_delete_mode);		// 删除模式
		loading_dialog = new ProgressDialog(this);									// 对话框对象
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){	// 检查SD卡是否存在
			uriOriginalArray = getOriginalUriArray();									// 获取这个文件夹内的所有图片的Uri数组
			if(uriOriginalArray != null && uriOriginalArray.length > 0){				// 如果里面有照片
				// Must follow getOriginalUriArray, which sets timeArray and datas; the sort
				// reorders uriOriginalArray and datas to match.
				mySort(timeArray);														// 按拍摄顺序排序
				captureAdapter = new CaptureGridAdapter(this, uriOriginalArray,datas,loading_dialog);	// 新建Adapter,传入值
				CaptureGridAdapter.initChecks(uriOriginalArray);						// 初始化所有复选框为false
				gv_capture.setAdapter(captureAdapter);									// 照片显示的GridView绑定adapter
			}else{
				Toast.makeText(CapturePhotoPreviewActivity.this, "没有任何相片", Toast.LENGTH_LONG).show();
				// Waits two seconds so the toast can be read, then sends what=1, which MyHandler
				// turns into finish().
				new Thread(new Runnable() {											// 用于退出等待的Thread
					@Override
					public void run() {
						try {
							Thread.sleep(2000);										// 睡眠两秒钟
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						han.sendEmptyMessage(1);									// 发送消息
					}
				}).start();
			}
		}else{
			Toast.makeText(CapturePhotoPreviewActivity.this, "存储卡不存在", Toast.LENGTH_LONG).show();
			new Thread(new Runnable() {												// 用于退出等待的Thread
				@Override
				public void run() {
					try {
						Thread.sleep(2000);			
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					han.sendEmptyMessage(1);
				}
			}).start();
		}
		btnCaptureDelete.setOnClickListener(new BtnCaptureDeleteOnClickListener());		// 删除按钮
		btnReturnGallery.setOnClickListener(new BtnReturnGalleryOnClickListener());		// 返回画廊按钮
		btnReturnCapture.setOnClickListener(new BtnReturnCaptureOnClickListener());		// 返回按钮
		btnIsAllSelected.setOnClickListener(new BtnIsAllSelectedOnClickListener());		// 全选按钮
		btnCaptureDeleteTrue.setOnClickListener(new BtnCaptureDeleteTrueOnClickListener());		// 确定删除按钮
		deleteDialog = new Dialog(CapturePhotoPreviewActivity.this,R.style.theme_myDialog);	// 删除Dialog
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_camera_delete_confirm,null);
		Button delete_button = (Button)view.findViewById(R.id.btn_camera_photo_delete_ok);	// 确定删除按钮
		delete_button.setOnClickListener(new PositiveDeleteBtnListener());
		Button delete_cancle_button = (Button)view.findViewById(R.id.btn_camera_photo_delete_cancle); // 取消删除按钮
		delete_cancle_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteDialog.dismiss();
			}
		});
		// The adapter stays null when storage is missing or no photos were found.
		if (captureAdapter != null) {
			captureAdapter.setBtnIsAllSelected(btnIsAllSelected);
		}
		deleteDialog.setContentView(view);
	}

	/**
	 * 退出Activity
	 */
	private class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			// Only what == 1 is handled; other messages are ignored.
			switch (msg.what) {
			case 1:
				finish();	
				break;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		// Rebuilds the grid only when the share screen set this flag, then clears it so the reload
		// happens once. If the reload finds no photos, the previous adapter stays bound.
		if(SharePhotoActivity.isShareToGallery){			
			uriOriginalArray = getOriginalUriArray();										// 获取这个文件夹内的所有图片的Uri数组
			if(uriOriginalArray != null && uriOriginalArray.length > 0){					// 如果里面有照片
				mySort(timeArray);															// 按拍摄顺序排序
				captureAdapter = new CaptureGridAdapter(this, uriOriginalArray,datas,loading_dialog);	// 新建Adapter,传入值
				captureAdapter.setBtnIsAllSelected(btnIsAllSelected);
				CaptureGridAdapter.initChecks(uriOriginalArray);							// 初始化所有复选框为false
				gv_capture.setAdapter(captureAdapter);										// 照片显示的GridView绑定adapter
			}
			SharePhotoActivity.isShareToGallery = false;
		}
		super.onResume();
	}
	
	/**
	 * 点击键盘按钮返回时执行的方法
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 从拍摄图片文件夹中获取所有的图片的Uri组
	 */
	private Uri[] getOriginalUriArray() {
		String[] projection = new String[] {							// 投影数组
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATE_ADDED,						// 添加图片到数据库中的时间
				MediaStore.Images.Media.DATA};
		// LIKE with a trailing % matches every path under this fixed folder, including subfolders.
		String where = "_data like '/mnt/sdcard/parentmanageCaptures/%'";	// where声明约束，只查询拍摄图片文件夹
		// managedQuery lets the activity manage the cursor's lifecycle, so it is not closed here.
		Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, where, null, null);	//managedQuery已经过时了

		int _idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);		// 获取列,"_id",图片的id号
		int dateAddedColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);	// 已添加图片的日期,"date_added"
		int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);		// 图片的本地绝对路径,"_data"
		
		Uri[] listImage = null;
		// datas is cleared only on this branch, so an empty result leaves the old paths in place.
		if (cursor != null && cursor.getCount() > 0) {					// 如果有图片
			listImage = new Uri[cursor.getCount()];					// 获取图片组
			timeArray = new int[cursor.getCount()];
			datas.clear();
			int i = 0;
			// The i bound keeps writes inside the arrays sized from getCount().
			while (cursor.moveToNext() && i < cursor.getCount()) {
				datas.add(cursor.getString(dataColumn));					// 将每個路径都加到那個datas數組中
				timeArray[i] = cursor.getInt(dateAddedColumn);			// 添加到数据库的日期
				int origId = cursor.getInt(_idColumn);						// 获得每张图片的id
				Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, origId+"");		// 图片的uri
				listImage[i] = uri;											// 每张图片的Uri都保存到数组中
				i++;
			}
			/*
			 * 过滤掉无法打开的图片
			 */
			if (listImage != null && listImage.length > 0) {
				ArrayList<Uri> uris = new ArrayList<Uri>();
				ArrayList<Integer> times = new ArrayList<Integer>();
				boolean isException = false;
				// Each entry is added first and removed again if opening fails, so the kept Uris,
				// times and paths stay in query order and in step with each other.
				for (int i1 = 0; i1< listImage.length; i1++) {
					try {
						uris.add(listImage[i1]);
						times.add(timeArray[i1]);
						// Opening and at once closing a stream checks that the image can be read;
						// a missing file throws FileNotFoundException, an IOException, and lands
						// in the catch.
						getContentResolver().openInputStream(listImage[i1]).close();
					} catch (IOException e) {
						uris.remove(uris.size()-1);
						times.remove(times.size()-1);
						// After the pop, uris.size() is the number of entries kept so far, which
						// is this entry's index in datas because earlier failures were already
						// removed from datas. Example: with entries 0, 1, 2 and entry 1 failing,
						// uris.size() is 1 and path 1 is removed, leaving [p0, p2].
						datas.remove(uris.size());
						isException = true;
						e.printStackTrace();
					}
				}
				// The arrays are rebuilt only if something failed. If every entry failed, null is
				// returned and datas ends up empty.
				if (isException) {					// 如果有不存在的图片
					if (uris.isEmpty()) { 			// 如果里面没有图片
						listImage = null;
					}else{
						listImage = new Uri[uris.size()];
						timeArray = new int[uris.size()];
						for (int i1 = 0; i1 < uris.size(); i1++) {
							listImage[i1] = uris.get(i1);
							timeArray[i1] = times.get(i1);
						}
					}
				}
			}
		}
		return listImage;
	}
	
	/**
	 * 排序uriOriginalArray和timeArray，按time降序排列(越晚的在越前面)
	 * 
	 * @param time
	 *            已添加到数据的时间
	 */
	private void mySort(int[] time) {
		// Bubble sort into descending time that swaps time, uriOriginalArray and datas together,
		// so all three stay aligned. Example: [5, 9, 7] becomes [9, 5, 7] and then [9, 7, 5] on
		// the first pass; the second pass makes no swap. Equal times keep their order because the
		// test is strict, and arrays of length 0 or 1 are left as they are.
		int n = time.length;
		for (int i = n - 1; i >= 1; i--) {
			for (int j = 0; j < i; j++) {
				if (time[j] < time[j + 1]) {
					int temp = time[j];
					time[j] = time[j + 1];
					time[j + 1] = temp;
					Uri tempUri = uriOriginalArray[j];
					uriOriginalArray[j] = uriOriginalArray[j + 1];
					uriOriginalArray[j + 1] = tempUri;
					String str = datas.get(j);
					datas.set(j, datas.get(j+1));
					datas.set(j+1, str);
				}
			}
		}
	}
	
	/**
     * 按下“删除”按钮，触发的事件监听器
     */
	private class BtnCaptureDeleteOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View arg0) {
			// The adapter reads the mode on redraw, so the notifyDataSetChanged call below is
			// needed for the change to show.
			isDelete = true;				// 处于删除活动,所有的checkbox显示出来
			rl_delete_mode.setVisibility(View.VISIBLE);		// 显示删除模式
			rl_capture_mode.setVisibility(View.GONE);
			btnIsAllSelected.setText("全选");
			// Resets the toggle so its next press selects all, matching the button text set above.
			isAllSelected = false;
			if (captureAdapter != null)
				captureAdapter.notifyDataSetChanged();
		}
	}
	
	/**
     * 按下“正式删除”按钮，触发的事件监听器
     */
	private class BtnCaptureDeleteTrueOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View arg0) {
			// True when there is no adapter or nothing is selected; the click does anything only
			// while in delete mode.
			boolean temp = captureAdapter == null || captureAdapter.isDeleteEmpty();
			if(temp && isDelete){
				mMakeTextToast("请选择要删除的图片", true);
			}else if(isDelete){
				// 正式删除,弹出删除确认的Dialog
				// 删除之前，警示用户是否删除,Dialog
				deleteDialog.show();
			}
		}
	}
	
	private class PositiveDeleteBtnListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Storage is checked again because it may have been unmounted since the screen opened.
			// captureAdapter is non-null here, since the dialog is shown only when the adapter
			// exists.
			if(checkSDCard()){		
				showLoaidngDialog();
				if(deleteDialog != null){
					deleteDialog.dismiss();
				}	
				captureAdapter.deleteFiles();
			}else{
				mMakeTextToast("SD存储卡未安装", true);
			}
		}
	}
	
	private boolean checkSDCard(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
     * 按下“全选”按钮，触发的事件监听器
     */
	private class BtnIsAllSelectedOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View arg0) {
			// Each press flips the flag, and checkAll applies it to every item at once.
			isAllSelected = !isAllSelected;
			CaptureGridAdapter.checkAll(isAllSelected);
			//全选开关，全选与反选之间切换
			if(isAllSelected){			
				btnIsAllSelected.setText("反选");
			}else{
				btnIsAllSelected.setText("全选");
			}
			if (captureAdapter != null)
				captureAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Hides the select-all and return-to-gallery buttons.
	 */
	public void cancelDeleteButton(){
		btnIsAllSelected.setVisibility(View.INVISIBLE);
		btnReturnGallery.setVisibility(View.INVISIBLE);
	}
	
	/**
     * 显示加载进度条
     */
	private void showLoaidngDialog(){
		// Any exception from creating or showing the dialog is printed and swallowed, so the
		// deletion goes ahead without the dialog.
		try{
			if(loading_dialog == null){
				loading_dialog = new ProgressDialog(CapturePhotoPreviewActivity.this);
			}
			loading_dialog.setMessage("图片删除中···");
			loading_dialog.show();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
     * 按下“返回画廊”按钮，触发的事件监听器
     */
	private class BtnReturnGalleryOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View arg0) {
			isDelete = false;							// 不处于删除活动,所有的checkbox隐藏
			rl_delete_mode.setVisibility(View.GONE);
			rl_capture_mode.setVisibility(View.VISIBLE);
			if (captureAdapter != null)
				captureAdapter.notifyDataSetChanged();		// 通知全部内容改变
		}
	}
	
	/**
     * 按下“返回拍摄”按钮，触发的事件监听器
     */
	private class BtnReturnCaptureOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View arg0) {
			// finish() does not stop this method, so the capture screen is still started,
			// replacing this activity.
			finish();
			Intent in = new Intent(CapturePhotoPreviewActivity.this,CapturePhotoActivity.class);	// 目标:CapturePhoto
			startActivity(in);
		}
	}
	
	/**
	 * 显示Toast，isLong为true时显示较长时间
	 */
	private void mMakeTextToast(String str, boolean isLong) {
		if (isLong == true) {
			Toast.makeText(this, str, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, str,Toast.LENGTH_SHORT).show();
		}
	}
}
