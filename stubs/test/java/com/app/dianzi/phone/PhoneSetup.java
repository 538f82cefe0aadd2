package com.app.dianzi.phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.provider.MediaStore;

import com.dalrolor.app.net.NetService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

/**
 * Stand-in for what the app's phone had and Robolectric's phone lacks: mounted external
 * storage, an accelerometer and a media store (MediaStoreStandIn). It also points the update
 * check at UpdateServer's port on this machine, through NetService's shared client.
 */
public class PhoneSetup {

	public static void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		NetService.httpclient = UpdateServer.client();
	}
}
