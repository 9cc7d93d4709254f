/*
 * The settings screen that the wallpaper picker opens. Its preferences are stored in the package's
 * default preferences, where the wallpaper reads them. A change of the low quality setting also
 * sets "reload", so the renderer parses the other mesh when its surface is next created.
 */
package pl.raldavo.lwp.weedlivewallpaper;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		findPreference("pref_key_low").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.getSharedPreferences().edit().putBoolean("reload", true).commit();
				return true;
			}
		});
	}
}
