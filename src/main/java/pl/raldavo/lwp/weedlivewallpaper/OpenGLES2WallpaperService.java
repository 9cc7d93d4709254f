/*
 * Wallpaper service whose engine creates an ORenderer only on devices that report OpenGL ES 2.0,
 * and feeds it user input. Horizontal drags become a fling speed handed to the renderer on
 * release. When the tilt preference is on, accelerometer readings become tilt angles. Without ES
 * 2.0 support r stays null and touch input is ignored.
 */
package pl.raldavo.lwp.weedlivewallpaper;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

public class OpenGLES2WallpaperService extends GLWallpaperService {

	Context c;

	@Override
	public WallpaperService.Engine onCreateEngine() {
		// Engines reach services and preferences through c, which is set before each engine is
		// made.
		c = this;
		return new OpenGLES2Engine();
	}

	class OpenGLES2Engine extends GLEngine {
		private ORenderer r;
		float prevX,prevY,tmp,valX,valY;
		float[] acc = new float[3];
		final float MOVESPEED = 1.7f;
		private boolean move;

		OpenGLES2Engine() {
			super();
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Wallpaper engines get no touches unless they ask for them.
			setTouchEventsEnabled(true);
			DisplayMetrics displayMetrics = new DisplayMetrics();
			WindowManager w = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
			w.getDefaultDisplay().getMetrics(displayMetrics);
			density = displayMetrics.density;
			ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
			// reqGlEsVersion keeps the major version in its high 16 bits, so 0x20000 means 2.0.
			final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;

			if (supportsEs2) {
				// Request an OpenGL ES 2.0 compatible context.
				setEGLContextClientVersion(2);
				// Set the renderer.
				r = new ORenderer(c);
				setRenderer(r);
			}

		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			// pass preview and sensor state to the renderer
			if (r != null) {
				// Refreshes the preview flag, sensor state and tilt setting before the base class
				// resumes rendering.
				r.isPreview = isPreview();
				r.sensorActive = mSensor == null ? false : true;
				SharedPreferences preferences = c.getSharedPreferences("pl.raldavo.lwp.weedlivewallpaper_preferences", Context.MODE_PRIVATE);
				move = preferences.getBoolean("pref_key_pers", false);
			}
			super.onVisibilityChanged(visible);
		}

		private boolean swap;
		private float prev;
		private float speed;
		private int dir;
		private float deltaX;
		private float density;

		@Override
		public void onTouchEvent(MotionEvent event) {

			if (event != null)
				if (r != null) {
					float x = event.getX();
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						// Drag step in density-independent pixels, halved. For example, 12 px at
						// density 2 gives 3, which is over the threshold of 2 and counts as a
						// fling.
						deltaX = (x - prev) / density / 2;
						if (Math.abs(deltaX) > 2) {
							swap = true;
							speed = deltaX;
						}
					}

					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (swap) {
							// Clamped to ±25 degrees per frame; a negative speed marks a left
							// spin.
							speed = speed > 25 ? 25 : speed;
							speed = speed < -25 ? -25 : speed;
							r.swapSpeed = speed;
							dir = speed < 0 ? 0 : 1;
							r.swap = true;
							r.left = dir == 0 ? true : false;
							swap = false;
						}
					}
					// prev is updated on every event, including the initial press, so the first
					// move is measured from the touch point.
					prev = x;
				}
			super.onTouchEvent(event);
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (mSensor != null && move) {
				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
					// axes maps device axes to screen axes for the current rotation.
					acc[0] = this.axes[0] * event.values[this.axes[2]];
					acc[1] = this.axes[1] * event.values[this.axes[3]];
					// scale relative to the sensor range, one decimal place
					acc[0] = (int) (acc[0] / range * 100) / 10.0f;
					acc[1] = (int) (acc[1] / range * 100) / 10.0f - range / 2;
					if(prevX != acc[0]){
						// tmp is the first decimal scaled to a digit. Digits of about 6–8 round
						// away from zero and 2–3 round toward zero; other digits keep the previous
						// value, so small jitter does not move the model.
						tmp = (acc[0]*10)%10;
						if(tmp > 5 && tmp < 9)
							valX = (float) Math.ceil(acc[0]);
						else if(tmp < 4 && tmp > 1)
							valX = (float) Math.floor(acc[0]);
						if(tmp < -5 && tmp > -9)
							valX = (float) Math.floor(acc[0]);
						else if(tmp > -4 && tmp < -1)
							valX = (float) Math.ceil(acc[0]);
						r.angle2X = MOVESPEED*valX;
					}
					prevX = acc[0];
					if(prevY != acc[1]){
						tmp = (acc[1]*10)%10;
						if(tmp > 5 && tmp < 9)
							valY = (float) Math.ceil(acc[1]);
						else if(tmp < 4 && tmp > 1)
							valY = (float) Math.floor(acc[1]);
						if(tmp < -5 && tmp > -9)
							valY = (float) Math.floor(acc[1]);
						else if(tmp > -4 && tmp < -1)
							valY = (float) Math.ceil(acc[1]);
						// The y reading is negated to become the rotation about the x axis.
						r.angle2Y = MOVESPEED*valY*-1;
					}
					prevY = acc[1];
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			//unused
		}
	}
}
