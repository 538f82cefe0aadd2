/*
 * Static helpers that read and change the device's network state through the system connectivity
 * and Wi-Fi services. Mobile data is toggled by running the svc shell command and Wi-Fi through
 * WifiManager, while the two query methods report whether a network is usable and whether Wi-Fi is
 * switched on.
 */
package com.app.dianzi.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class NetController {
	private boolean isSendReport;
	private boolean isBlock;
	private SharedPreferences sf;
	public static boolean isHome = false;

	/**
	 * 手机设置网络是否开启 enable-开启网络 ; disable-关闭网络 cmd = enable;disable
	 * */
	public static void setNetWorkEnable(String cmd, Context context) {
		// 检查用户上网开关的状态 Context：从Context获取相关系统服务
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo gprs = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (gprs == null) { // 没有移动网络的设备（如只有Wifi的平板）
			return;
		}

		// Acts only when the current state differs from the request; any cmd other than "enable"
		// or "disable" matches neither side and does nothing.
		if ((gprs.isConnected() && cmd.equals("disable"))
				|| (!gprs.isConnected() && cmd.equals("enable"))) {
			String[] args = { "svc", "data", "" };
			if (cmd.equals("enable")) {
				args[2] = "enable";
			} else {
				args[2] = "disable";
			}
			// 操作网络
			try {
				// Runs "svc data enable" or "svc data disable" without waiting for the process; a
				// failure to start it is printed and otherwise ignored.
				Runtime.getRuntime().exec(args);

			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	public static void setWifiEnable(boolean setEnable, Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		// setEnable：false-关闭Wifi;true-开启Wifi
		if (!setEnable && wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(false);
		} else if (setEnable && !wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
	}

	/**
	 * 检查网络是否已经连接
	 * */
	public static boolean isConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
		// Checks isAvailable rather than isConnected, so an available network that is not yet
		// connected counts as true; having no active network gives false.
		if (activeInfo != null && activeInfo.isAvailable()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 返回Wifi的状态
	 * */
	public static boolean isWifiEnabled(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		if (wifiManager.isWifiEnabled()) {
			return true;
		} else {
			return false;
		}
	}
}
