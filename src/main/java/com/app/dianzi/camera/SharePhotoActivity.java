/*
 * Shows the photo whose path arrives in the share_path extra and offers three buttons: back to the
 * capture screen with that path, on to the preview screen after setting a static flag, or share.
 * Sharing copies the photo to a sibling temp file on a worker thread, then opens a chooser for an
 * ACTION_SEND of that copy, and onDestroy deletes the copy. The isCopyed flag, guarded by the
 * activity's lock, lets repeat shares reuse the copy.
 */
package com.app.dianzi.camera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 直接分享图片
 * 
 */
public class SharePhotoActivity extends Activity implements OnClickListener {
	/**
	 * Intent extra key under which callers pass the absolute path of the photo to show and share.
	 */
	public static final String SHARE_PATH = "share_path";
	ImageView img_share_pic;
	Button btn_qiqitool_camera_share_back;
	Button btn_qiqitool_camera_share_back_to_gallery;
	Button btn_qiqitool_camera_share;
	String share_path;
	String temp_path;// 分享图片temp path
	/**
	 * Set only by a successful copyFile; a false return leaves it false, so the next share retries
	 * the copy.
	 */
	boolean isCopyed = false;
	/**
	 * Static, so it stays set after this activity finishes; this class only ever sets it to true.
	 */
	public static boolean isShareToGallery = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MobclickAgent.setDebugMode(true);
		MobclickAgent.onError(this);

		setContentView(R.layout.share);

		// temp_path, the decoded image, both back actions and sharing are all built from this
		// extra.
		share_path = getIntent().getStringExtra(SHARE_PATH);
		//同文件夹下temp文件,该temp文件可以随时删除
		temp_path = share_path + "temp";

		btn_qiqitool_camera_share_back = (Button) findViewById(R.id.btn_qiqitool_camera_share_back);
		btn_qiqitool_camera_share_back.setOnClickListener(this);
		btn_qiqitool_camera_share_back_to_gallery = (Button) findViewById(R.id.btn_qiqitool_camera_share_back_to_gallery);
		btn_qiqitool_camera_share_back_to_gallery.setOnClickListener(this);
		btn_qiqitool_camera_share = (Button) findViewById(R.id.btn_qiqitool_camera_share);
		btn_qiqitool_camera_share.setOnClickListener(this);

		// 调用provider的delete, 返回-1时隐藏分享按钮
		try {
			ContentResolver cr = getContentResolver();
			Uri uri = Uri
					.parse(PhotoImgCaptureActivity.Content_Provider_Path);
			// Only a result of exactly -1 hides the share button; any other count leaves it
			// visible, and an exception from the resolver is only logged, so the screen still
			// opens.
			if (cr.delete(uri, null, null) == -1)
				btn_qiqitool_camera_share.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		img_share_pic = (ImageView) findViewById(R.id.img_share_pic);
		img_share_pic.setImageBitmap(BitmapFactory.decodeFile(share_path));
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(SharePhotoActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(SharePhotoActivity.this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_qiqitool_camera_share_back:
			// 返回预览
			Intent inPhotoImg = new Intent(this, PhotoImgCaptureActivity.class);
			// The capture screen receives the same path under the key "fileName".
			inPhotoImg.putExtra("fileName", share_path);
			startActivity(inPhotoImg);
			finish();
			break;
		case R.id.btn_qiqitool_camera_share_back_to_gallery:
			isShareToGallery = true;
			Intent in = new Intent(this, CapturePhotoPreviewActivity.class);
			startActivity(in);
			finish();
			break;
		case R.id.btn_qiqitool_camera_share:
			share();
			break;
		}
	}

	/**
	 * 复制单个文件
	 * 
	 * @param share_file
	 *            String 原文件路径
	 * @param newPath
	 *            String 复制后路径
	 * @return boolean
	 */
	public boolean copyFile(String share_file, String newPath) {
		try {
			int bytesum = 0;
			int byteread = 0;
			File newFile = new File(newPath);
			// FileOutputStream truncates an existing target, so a leftover temp file is
			// overwritten rather than appended to.
			if (!newFile.exists()) {
				newFile.createNewFile();
			}
			FileInputStream inStream = new FileInputStream(share_file); // 读入原文件
			FileOutputStream fs = new FileOutputStream(newFile);
			byte[] buffer = new byte[1444];
			// Copies in chunks of up to 1444 bytes: a 3000-byte file is read as 1444, 1444 and 112
			// bytes, then read returns -1 and the loop ends.
			while ((byteread = inStream.read(buffer)) != -1) {
				bytesum += byteread; // 字节数 文件大小
				fs.write(buffer, 0, byteread);
				fs.flush();
			}
			inStream.close();
			fs.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		File f;
		try {
			// Removes the shared copy when the activity goes away; File.delete just returns false
			// if the copy was never written.
			f = new File(temp_path);
			f.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void share() {
		Toast.makeText(this, "正在打开分享,请稍后", Toast.LENGTH_SHORT).show();
		new Thread(new Runnable() {
			@Override
			public void run() {

				// The copy runs once per activity instance, and again after a failed copy. Later
				// taps wait for a copy in progress and reuse the temp file already written.
				synchronized (SharePhotoActivity.this) {
					if (!isCopyed) {
						isCopyed = copyFile(share_path, temp_path);
					}
				}

				Intent intentShare = new Intent(Intent.ACTION_SEND);
				intentShare.setType("image/jpeg");
				// Receivers get a file Uri for the temp copy rather than for the original at
				// share_path.
				intentShare.putExtra(Intent.EXTRA_STREAM,
						Uri.fromFile(new File(temp_path)));
				startActivity(Intent.createChooser(intentShare, "分享"));
			}
		}).start();
	}
}
