/*
 * The start: plays the Android wallpaper system and its GL thread, with Robolectric as the host.
 * The device reports OpenGL ES 2.0 and an accelerometer; the host binds OpenGLES2WallpaperService,
 * attaches, sizes and shows its engine, then draws frames with the engine's renderer, prints the
 * renderer's angle and speed after each second (25 frames), and hides and destroys the engine.
 *
 *   mvn test -Dtest=WallpaperHost [-Dframes=125] [-Dswipe=PIXELS]
 *
 * A swipe, given after the first second, is a press, ten moves and a release across PIXELS
 * (negative: to the left).
 */
package pl.raldavo.lwp.weedlivewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class)
public class WallpaperHost {

	/** The device: OpenGL ES 2.0 or not, and an accelerometer of range ±20. */
	static Sensor device(boolean es2) {
		Context context = RuntimeEnvironment.getApplication();
		ConfigurationInfo info = new ConfigurationInfo();
		info.reqGlEsVersion = es2 ? 0x20000 : 0x10001;
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(accelerometer).setMaximumRange(20);
		shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
		return accelerometer;
	}

	/** Binds the service and attaches, sizes and shows its engine, as the wallpaper system does. */
	static WallpaperService.Engine attach(boolean preview) {
		WallpaperService service = Robolectric.setupService(OpenGLES2WallpaperService.class);
		WallpaperService.Engine engine = service.onCreateEngine();
		((ShadowWallpaperEngine) Shadow.extract(engine)).preview = preview;
		engine.onCreate(engine.getSurfaceHolder());
		DisplayMetrics metrics = service.getResources().getDisplayMetrics();
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, metrics.widthPixels, metrics.heightPixels);
		engine.onVisibilityChanged(true);
		return engine;
	}

	/** A private field, such as the engine's renderer, which Android's GL thread alone holds. */
	static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** The engine's renderer; null without OpenGL ES 2.0. */
	static ORenderer renderer(WallpaperService.Engine engine) throws ReflectiveOperationException {
		return (ORenderer) field(engine, "r");
	}

	/** A finger's horizontal swipe: a press, ten moves and a release, pixels long in all. */
	static void swipe(WallpaperService.Engine engine, float pixels) {
		float x = 160;
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 200, 0));
		for (int i = 1; i <= 10; i++) {
			x += pixels / 10;
			engine.onTouchEvent(MotionEvent.obtain(0, i * 16, MotionEvent.ACTION_MOVE, x, 200, 0));
		}
		engine.onTouchEvent(MotionEvent.obtain(0, 176, MotionEvent.ACTION_UP, x, 200, 0));
	}

	@Test
	public void run() throws ReflectiveOperationException {
		device(true);
		WallpaperService.Engine engine = attach(false);
		ORenderer r = renderer(engine);
		DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		r.onSurfaceCreated(null, null);
		r.onSurfaceChanged(null, metrics.widthPixels, metrics.heightPixels);
		int frames = Integer.getInteger("frames", 125);
		float pixels = Float.parseFloat(System.getProperty("swipe", "0"));
		for (int i = 1; i <= frames; i++) {
			if (i == 26 && pixels != 0)
				swipe(engine, pixels);
			r.onDrawFrame(null);
			if (i % 25 == 0)
				System.out.printf("second %d: angle %.2f, speed %.2f%n", i / 25, r.angle, r.speed);
		}
		engine.onVisibilityChanged(false);
		engine.onDestroy();
	}
}
