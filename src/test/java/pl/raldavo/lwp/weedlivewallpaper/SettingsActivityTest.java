/*
 * Opens SettingsActivity under Robolectric. Its list items must write the speed choice and the
 * three switches into the package's default preferences. A low quality change must set reload,
 * after which a preview and a real renderer both parse the 18-vertex mesh but only the real one
 * clears the flag. The service's wallpaper metadata must name this activity.
 */
package pl.raldavo.lwp.weedlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class)
public class SettingsActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences preferences = context.getSharedPreferences("pl.raldavo.lwp.weedlivewallpaper_preferences", Context.MODE_PRIVATE);

	@Test
	public void theScreenWritesEachSettingWhereTheWallpaperReadsIt() {
		// Item 0 opens the speed dialog, and items 1 to 3 toggle the three switches; item 3 is low
		// quality, as the reload test shows.
		ListView list = Robolectric.buildActivity(SettingsActivity.class).setup().get().getListView();
		list.performItemClick(null, 0, 0);
		ListView speeds = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals(3, speeds.getAdapter().getCount());
		// The third of the three choices stores "3".
		speeds.performItemClick(null, 2, 2);
		// The choice posts the dialog's dismiss to a decor view that Robolectric never attaches.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 1; i <= 3; i++)
			list.performItemClick(null, i, 0);

		assertEquals("3", preferences.getString("pref_key_speed", null));
		assertTrue(preferences.getBoolean("pref_key_falling", false));
		assertTrue(preferences.getBoolean("pref_key_pers", false));
		assertTrue(preferences.getBoolean("pref_key_low", false));
	}

	@Test
	public void aLowQualityChangeReloadsTheMeshAndOnlyTheRealWallpaperClearsTheFlag() throws Exception {
		// Both engines are attached before the change, so both renderers already exist when reload
		// is set.
		WallpaperHost.device(true);
		ORenderer preview = WallpaperHost.renderer(WallpaperHost.attach(true));
		ORenderer real = WallpaperHost.renderer(WallpaperHost.attach(false));

		Robolectric.buildActivity(SettingsActivity.class).setup().get().getListView().performItemClick(null, 3, 0);
		assertTrue(preferences.getBoolean("reload", false));

		// onSurfaceCreated is called directly, as the GL thread calls it when a surface is created
		// again.
		preview.onSurfaceCreated(null, null);
		assertEquals(18, ((ORenderer.Obj) WallpaperHost.field(preview, "obj")).vertCount);
		// The preview parses the new mesh but leaves reload set for the real wallpaper.
		assertTrue(preferences.getBoolean("reload", false));
		real.onSurfaceCreated(null, null);
		assertEquals(18, ((ORenderer.Obj) WallpaperHost.field(real, "obj")).vertCount);
		assertFalse(preferences.getBoolean("reload", false));
	}

	@Test
	public void thePickerFindsTheSettingsActivity() throws Exception {
		// The service is resolved with its metadata so that WallpaperInfo can read the settings
		// activity from it.
		Intent intent = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(context.getPackageName());
		WallpaperInfo info = new WallpaperInfo(context,
				context.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA).get(0));
		assertEquals(SettingsActivity.class.getName(), info.getSettingsActivity());
	}
}
