/*
 * Attaches OpenGLES2WallpaperService's engine through WallpaperHost and checks what reaches its
 * renderer. Swipes past a threshold set a clamped fling speed and a direction. With the tilt
 * setting on, accelerometer readings become tilt angles that depend on display rotation.
 * Visibility adds and removes the engine, which is itself the SensorEventListener, from the sensor
 * manager. Without OpenGL ES 2.0 there is no renderer.
 */
package pl.raldavo.lwp.weedlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class)
public class OpenGLES2WallpaperServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private ShadowSensorManager sensors() {
		return shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
	}

	private void tilt(Sensor accelerometer, float x, float y) {
		sensors().sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { x, y, 9.8f }).build());
	}

	/**
	 * Each test that needs tilt calls this before attaching the engine.
	 */
	private void tiltOn() {
		context.getSharedPreferences("pl.raldavo.lwp.weedlivewallpaper_preferences", Context.MODE_PRIVATE).edit()
				.putBoolean("pref_key_pers", true).commit();
	}

	@Test
	public void swipeOverTheThresholdHandsTheRendererAClampedSpeedAndDirection() throws Exception {
		WallpaperHost.device(true);
		WallpaperService.Engine engine = WallpaperHost.attach(false);
		ORenderer r = WallpaperHost.renderer(engine);

		WallpaperHost.swipe(engine, 30);
		// A 30-pixel swipe stays under the threshold, so no fling is handed over.
		assertFalse(r.swap);

		WallpaperHost.swipe(engine, -600);
		assertTrue(r.swap);
		// −600 pixels ends at −25, the clamp's size, whereas 100 pixels below gives 5, within it.
		assertEquals(-25f, r.swapSpeed, 0f);
		assertTrue(r.left);

		WallpaperHost.swipe(engine, 100);
		assertEquals(5f, r.swapSpeed, 0f);
		assertFalse(r.left);
	}

	@Test
	public void readingsBecomeTiltAnglesByTheRoundingRule() throws Exception {
		Sensor accelerometer = WallpaperHost.device(true);
		tiltOn();
		WallpaperService.Engine engine = WallpaperHost.attach(false);
		ORenderer r = WallpaperHost.renderer(engine);
		assertTrue(r.sensorActive);

		// Range 10: x 2.75 reads 2.7 and rounds up to 3; y 7.25 reads 7.2, less 5, 2.2 rounds down to 2.
		tilt(accelerometer, 2.75f, 7.25f);
		// Each rounded unit is worth 1.7 degrees, with y's sign reversed: 3 × 1.7 = 5.1 and 2 ×
		// 1.7 = 3.4, negated.
		assertEquals(5.1f, r.angle2X, 1e-5f);
		assertEquals(-3.4f, r.angle2Y, 1e-5f);
		// 4.0 has digit 0, which keeps the last value; -2.7 rounds away from zero to -3.
		tilt(accelerometer, 4.05f, 7.25f);
		assertEquals(5.1f, r.angle2X, 1e-5f);
		tilt(accelerometer, -2.75f, 7.25f);
		// −3 × 1.7 = −5.1.
		assertEquals(-5.1f, r.angle2X, 1e-5f);
	}

	@Test
	public void rotationRemapsTheAxes() throws Exception {
		Sensor accelerometer = WallpaperHost.device(true);
		tiltOn();
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		shadowOf(display).setRotation(Surface.ROTATION_90);
		ORenderer r = WallpaperHost.renderer(WallpaperHost.attach(false));

		// At ROTATION_90 the readings arrive with x and y swapped yet give the same magnitudes. x
		// comes out negated to −5.1, while y stays −3.4.
		tilt(accelerometer, 7.25f, 2.75f);
		assertEquals(-5.1f, r.angle2X, 1e-5f);
		assertEquals(-3.4f, r.angle2Y, 1e-5f);
	}

	@Test
	public void withTiltOffReadingsChangeNothing() throws Exception {
		Sensor accelerometer = WallpaperHost.device(true);
		ORenderer r = WallpaperHost.renderer(WallpaperHost.attach(false));
		tilt(accelerometer, 2.75f, 7.25f);
		// pref_key_pers was never set, so both angles stay at their starting 0.
		assertEquals(0f, r.angle2X, 0f);
		assertEquals(0f, r.angle2Y, 0f);
	}

	@Test
	public void visibilityRegistersAndUnregistersTheSensorListener() {
		WallpaperHost.device(true);
		WallpaperService.Engine engine = WallpaperHost.attach(false);
		assertTrue(sensors().hasListener((SensorEventListener) engine));
		engine.onVisibilityChanged(false);
		assertFalse(sensors().hasListener((SensorEventListener) engine));
		engine.onDestroy();
	}

	@Test
	public void withoutOpenGLES2ThereIsNoRendererAndTouchesAreIgnored() throws Exception {
		WallpaperHost.device(false);
		WallpaperService.Engine engine = WallpaperHost.attach(false);
		assertNull(WallpaperHost.renderer(engine));
		// The test passes when the swipe returns without throwing while there is no renderer.
		WallpaperHost.swipe(engine, -600);
	}
}
