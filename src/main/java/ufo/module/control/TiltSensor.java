/*
 * Turns accelerometer readings into a pair of tilt values, each in the range -64 to 64, and sends
 * them to a TiltCallback. The constructor only builds the listener; readings arrive after start()
 * registers it with the sensor service. stop() unregisters it and reports a centred (0, 0) tilt.
 * Sensor Y is reported as x and sensor X as y.
 */
package ufo.module.control;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class TiltSensor {

	private TiltCallback callback;

	private SensorManager sensorManager;

	private Sensor sensor;

	private SensorEventListener listener;

	/**
	 * Looks up the default accelerometer and prepares the listener. Nothing is delivered until
	 * start() is called.
	 */
	public TiltSensor(Context context, TiltCallback callback) {
		listener = null;
		this.callback = callback;

		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		listener = new SensorEventListener() {

			@Override
			public void onSensorChanged(SensorEvent event) {
				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
					// Readings are scaled by 10 before the dead zone is applied. For example, 3.5
					// becomes 35 and then 25, while 8.0 becomes 80, then 70, and is clamped to 64.
					int x = applyDeadZone((int) (event.values[1] * 10));
					int y = applyDeadZone((int) (event.values[0] * 10));

					notifyPosition(x, y);
				}

			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {

			}

		};
	}

	/**
	 * A null callback is accepted, and readings are then dropped. The third argument is always 64,
	 * which matches the clamp limit in applyDeadZone.
	 */
	private void notifyPosition(int x, int y) {
		if (callback != null) {
			callback.onTilt(x, y, 64);
		}
	}

	// Removes a dead zone of 10 around zero and clamps the result to [-64, 64].
	private int applyDeadZone(int raw) {
		int deadZone = 10;
		int limit = 64;
		int delta = 0;
		if (raw > deadZone) {
			delta = raw - deadZone;
		} else if (raw < -deadZone) {
			delta = raw + deadZone;
		}

		if (delta > limit) {
			return limit;
		} else if (delta < -limit) {
			return -limit;
		} else {
			return delta;
		}
	}

	public interface TiltCallback {
		void onTilt(int x, int y, int calib);
	}

	/**
	 * Sends a centred (0, 0) tilt even if start() was never called.
	 */
	public void stop() {
		if (listener != null) {
			sensorManager.unregisterListener(listener);
		}
		notifyPosition(0, 0);
	}

	/**
	 * freq is passed through unchanged as the sampling-rate argument of registerListener.
	 */
	public void start(int freq) {
		if (listener != null) {
			sensorManager.registerListener(listener, sensor, freq);
		}
	}

}
