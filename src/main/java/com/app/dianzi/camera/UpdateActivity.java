/*
 * Shows an update prompt and, once the user confirms, downloads the package named by the
 * update_url intent extra into a ParentManageApp folder on external storage, then hands it to the
 * system installer. onCreate reads the URL and wires the two buttons. The OK listener hides the
 * prompt and calls downloadUpdatedApp, which checks storage and then calls startDownload. The
 * download runs on a background thread and reports back only through han: message 1 opens the
 * installer and finishes, and message 2 shows a failure toast and restores the prompt. apk_file
 * and updateDialog are shared between that thread and the handler.
 */
package com.app.dianzi.camera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateActivity extends Activity {

	/**
	 * Source address of the package; its last path segment also becomes the saved file name.
	 */
	private String update_url;
	private String sd_path;
	private String home_path;

	private Button btn_camera_update_cancel;
	private Button btn_camera_update_ok;

	private ProgressDialog updateDialog;

	/**
	 * Written by the download thread before it posts message 1, and read by the handler to build
	 * the installer URI.
	 */
	private File apk_file;

	/**
	 * Created while the activity is constructed, so it is bound to the main thread's looper and
	 * handleMessage may touch views and dialogs.
	 */
	private MyHandler han = new MyHandler();

	LinearLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.setDebugMode(true);
		MobclickAgent.onError(this);
		this.setContentView(R.layout.update_layout);
		layout = (LinearLayout) findViewById(R.id.dialog_select);
		layout.setVisibility(View.VISIBLE);
		update_url = this.getIntent().getStringExtra("update_url");

		sd_path = Environment.getExternalStorageDirectory().getPath();
		// Download folder, created on the first download if it is absent.
		home_path = sd_path + "/ParentManageApp";

		btn_camera_update_cancel = (Button) findViewById(R.id.btn_camera_update_cancel);
		btn_camera_update_ok = (Button) findViewById(R.id.btn_camera_update_ok);

		btn_camera_update_cancel
				.setOnClickListener(new Btn_camera_update_cancelOnClickListener());
		btn_camera_update_ok
				.setOnClickListener(new Btn_camera_update_okOnClickListener());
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


	private void downloadUpdatedApp() {

		String app_url = update_url;
		// Takes the text after the last slash as the file name, so "dl/v2/new.apk" gives
		// "new.apk"; with no slash, lastIndexOf is -1 and the whole string is used.
		int last_index = app_url.lastIndexOf("/");
		String app_name = app_url.substring(last_index + 1, app_url.length());
		if (checkSDCard()) {
			startDownload(app_name, app_url);
		} else {
			Toast.makeText(this, "sd card faild", Toast.LENGTH_SHORT).show();
		}
	}

	private void startDownload(final String app_name, final String app_url) {
		// With no URL, no dialog or thread is started and no message is ever posted.
		if (update_url != null) {
			updateDialog = new ProgressDialog(this);
			updateDialog.setMessage("正在下载最新版本,请稍后···");
			updateDialog.show();

			new Thread(new Runnable() {

				@Override
				public void run() {

					InputStream is = null;
					FileOutputStream fos = null;
					try {
						URL url = new URL(update_url);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						is = conn.getInputStream();

						String download_url = update_url;
						int last_index = download_url.lastIndexOf("/");
						String app_name = download_url.substring(
								last_index + 1, download_url.length());
						Log.e("", "app name is: " + app_name);
						File home_floder = new File(home_path);
						if (!home_floder.exists()) {
							home_floder.mkdirs();
						}
						// An existing file with the same name is replaced, because
						// FileOutputStream truncates it.
						apk_file = new File(home_path + "/" + app_name);
						apk_file.createNewFile();
						fos = new FileOutputStream(apk_file);

						// Copies the response body in 1024-byte chunks until read returns -1 at
						// the end of the stream.
						byte[] buf = new byte[1024];
						int len = -1;

						while ((len = is.read(buf)) != -1) {
							fos.write(buf, 0, len);
						}
						fos.flush();

						// Posted only after the whole body is written and flushed; any exception
						// from connecting, creating the folder or writing posts 2 instead.
						han.sendEmptyMessage(1);
					} catch (Exception e) {
						han.sendEmptyMessage(2);
						e.printStackTrace();
					} finally {
						// A failure while closing is only logged and never changes the message
						// already sent.
						try {
							if (is != null) {
								is.close();
							}
							if (fos != null) {
								fos.close();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			}).start();
		}
	}

	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Dismisses and clears the dialog so that a later download creates a fresh one.
				if (updateDialog != null && updateDialog.isShowing()) {
					updateDialog.dismiss();
					updateDialog = null;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The installer is started in a new task, and this activity finishes right after,
				// which leaves the installer in front.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(apk_file),
						"application/vnd.android.package-archive");
				startActivity(intent);
				finish();
				break;
			case 2:
				if (updateDialog != null && updateDialog.isShowing()) {
					updateDialog.dismiss();
					updateDialog = null;
				}
				Toast.makeText(UpdateActivity.this, "下载失败,请稍后重试", Toast.LENGTH_SHORT).show();
				// Shows the prompt again so the user can retry with OK or leave with cancel.
				layout.setVisibility(View.VISIBLE);
				break;
			}
		}

	}

	private boolean checkSDCard() {
		// Returns true only for the mounted, writable state; read-only or removed storage reports
		// a different state and leads to a toast instead.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	private class Btn_camera_update_cancelOnClickListener implements
			View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			finish();
		}
	}

	private class Btn_camera_update_okOnClickListener implements
			View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			// Hides the prompt while the download runs; handler message 2 makes it visible again.
			layout.setVisibility(View.INVISIBLE);
			downloadUpdatedApp();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
}
