/*
 * Drives ORenderer under Robolectric by calling its surface and frame callbacks directly, with
 * null for the GL arguments. frames advances the main looper's clock before each onDrawFrame. The
 * tests read private state through WallpaperHost.field and check mesh parsing, turning by the base
 * speed, fling decay, the speed and quality settings, sprite caps per layout, and removal of
 * fallen sprites.
 */
package pl.raldavo.lwp.weedlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.raldavo.lwp.weedlivewallpaper.WallpaperHost.field;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ORendererTest {

	private Context context;
	private SharedPreferences preferences;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// This is the package's default preferences file, so settings written here are the ones
		// the renderer reads.
		preferences = context.getSharedPreferences("pl.raldavo.lwp.weedlivewallpaper_preferences", Context.MODE_PRIVATE);
	}

	/**
	 * The surface must be created before it is sized, and both before any frame.
	 */
	static ORenderer start(Context context, int width, int height) {
		ORenderer r = new ORenderer(context);
		r.onSurfaceCreated(null, null);
		r.onSurfaceChanged(null, width, height);
		return r;
	}

	/** Draws frames a second and a little apart on the uptime clock, the pace of sprite spawns. */
	static void frames(ORenderer r, int count) {
		for (int i = 0; i < count; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
			r.onDrawFrame(null);
		}
	}

	@Test
	public void framesTurnTheParsedMeshByTheBaseSpeed() throws Exception {
		ORenderer r = start(context, 480, 800);
		ORenderer.Obj obj = (ORenderer.Obj) field(r, "obj");
		assertEquals(24, obj.vertCount);
		// 24 vertices × 5 floats = 120, and data[1] is the first vertex's y.
		assertEquals(120, obj.data.length);
		assertEquals(1.5f, obj.data[1], 0f);

		frames(r, 3);
		// Three frames at the base speed of 1.5 give 3 × 1.5 = 4.5.
		assertEquals(4.5f, r.angle, 1e-4f);
		assertEquals(1.5f, r.speed, 0f);
	}

	@Test
	public void flingDecaysToTheBaseKeepingItsDirectionAndTheAngleWraps() {
		ORenderer r = start(context, 480, 800);
		r.swapSpeed = -25;
		r.swap = true;
		frames(r, 1);
		assertFalse(r.swap);
		// One frame moves the fling from −25 to −24.75, a step of 0.25 toward the base. Reaching
		// −1.5 takes (24.75 − 1.5) / 0.25 = 93 more frames, so 100 are enough, and the base keeps
		// the fling's negative sign.
		assertEquals(-24.75f, r.speed, 0f);
		frames(r, 100);
		assertEquals(-1.5f, r.speed, 0f);
		// Turning negative keeps the angle within (−360, 0].
		assertTrue(r.angle > -360 && r.angle <= 0);
	}

	@Test
	public void speedSettingSetsTheBaseSpeed() {
		preferences.edit().putString("pref_key_speed", "3").commit();
		ORenderer r = start(context, 480, 800);
		frames(r, 2);
		// Two frames give 8, so the setting "3" turns 4 per frame.
		assertEquals(8f, r.angle, 0f);
	}

	@Test
	public void lowQualityParsesTheSmallerMesh() throws Exception {
		preferences.edit().putBoolean("pref_key_low", true).commit();
		ORenderer r = start(context, 480, 800);
		// Low quality parses an 18-vertex mesh instead of 24.
		assertEquals(18, ((ORenderer.Obj) field(r, "obj")).vertCount);
		frames(r, 1);
	}

	@Test
	public void fallingSpritesFillTheCapsOfEachLayout() throws Exception {
		preferences.edit().putBoolean("pref_key_falling", true).commit();
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Each pair is {back, front}. The layouts are rotation 0 and rotation 270, first at the
		// default size and then at sw600dp. The surface is always 800×480, so only rotation and
		// qualifier change the caps.
		int[][] caps = { { 35, 5 }, { 25, 10 }, { 40, 10 }, { 10, 5 } };
		for (int layout = 0; layout < 4; layout++) {
			// The sw600dp qualifier is set once and stays for layout 3.
			if (layout == 2)
				RuntimeEnvironment.setQualifiers("sw600dp");
			shadowOf(display).setRotation(layout % 2 == 0 ? Surface.ROTATION_0 : Surface.ROTATION_270);
			ORenderer r = start(context, 800, 480);
			frames(r, 50);
			assertEquals(caps[layout][0], ((List<?>) field(r, "backList")).size());
			assertEquals(caps[layout][1], ((List<?>) field(r, "frontList")).size());
		}
	}

	@Test
	public void spritesBelowKillAreDropped() throws Exception {
		preferences.edit().putBoolean("pref_key_falling", true).commit();
		ORenderer r = start(context, 480, 800);
		// The slowest fall in BgEntityTest is 0.02 per tick, and from 6 down to −6 that takes 600
		// ticks, so 650 frames give the earliest sprites time to pass kill.
		frames(r, 650);
		for (String list : new String[] { "backList", "frontList" })
			for (Object o : (List<?>) field(r, list)) {
				BgEntity e = (BgEntity) o;
				assertTrue(e.posY >= e.kill);
			}
	}
}
