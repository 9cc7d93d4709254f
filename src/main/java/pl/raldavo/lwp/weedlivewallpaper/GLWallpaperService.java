/*
 * Base for wallpaper engines that draw through a GLSurfaceView whose holder is redirected to the
 * engine's own surface. onCreate builds the view and takes the default accelerometer, if one
 * exists, keeping half its maximum range for scaling. Subclasses call setEGLContextClientVersion
 * and then setRenderer from their own onCreate. After that, visibility changes pause or resume
 * both rendering and sensor listening. onSurfaceChanged copies the row of rotationAxes that
 * matches the display rotation into axes, which subclasses use to remap sensor axes.
 */
package pl.raldavo.lwp.weedlivewallpaper;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

public abstract class GLWallpaperService extends WallpaperService {

	public abstract class GLEngine extends Engine implements SensorEventListener {

		// SENSOR
		private SensorManager mSensorManager;
		protected Sensor mSensor;
		private WindowManager mWindowManager;
		private Display mDisplay;

		private WallpaperGLSurfaceView glSurfaceView;
		private boolean rendererHasBeenSet;
		protected float range;
		private int rotation;
		/**
		 * Rows are indexed by rotation 0–3 and hold: sign for x, sign for y, the values index for
		 * x and the values index for y. For example, rotation 1 gives x = -values[1] and y =
		 * values[0].
		 */
		protected int[][] rotationAxes = {
				{ 1, 1, 0, 1 },
				{ -1, 1, 1, 0 },
				{ -1, -1, 0, 1 },
				{ 1, -1, 1, 0 } };
		protected int[] axes;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);

			this.glSurfaceView = new WallpaperGLSurfaceView(GLWallpaperService.this);

			// SENSOR
			mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			mDisplay = mWindowManager.getDefaultDisplay();
			rotation = mDisplay.getRotation();

			mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
				mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				range = mSensor.getMaximumRange() / 2;
			}

		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			// Before setRenderer the view has no render thread to pause or resume, so nothing is
			// done then.
			if (this.rendererHasBeenSet)
				if (visible) {
					this.glSurfaceView.onResume();
					if (mSensor != null)
						mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);

				} else {
					this.glSurfaceView.onPause();
					if (mSensor != null)
						mSensorManager.unregisterListener(this);
				}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			this.rotation = this.mDisplay.getRotation();
			this.axes = rotationAxes[this.rotation];
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			this.glSurfaceView.onDestroy();
		}

		protected void setRenderer(GLSurfaceView.Renderer renderer) {
			this.glSurfaceView.setRenderer(renderer);
			this.rendererHasBeenSet = true;
		}

		protected void setEGLContextClientVersion(int version) {
			this.glSurfaceView.setEGLContextClientVersion(version);
		}

		class WallpaperGLSurfaceView extends GLSurfaceView {

			WallpaperGLSurfaceView(Context context) {
				super(context);
			}

			@Override
			public SurfaceHolder getHolder() {
				// Hands out the engine's holder so GL output goes to the wallpaper surface.
				return GLEngine.this.getSurfaceHolder();
			}

			public void onDestroy() {
				// Calls the detach hook directly to stop the GL render thread when the engine is
				// destroyed.
				super.onDetachedFromWindow();
			}
		}

	}

}
