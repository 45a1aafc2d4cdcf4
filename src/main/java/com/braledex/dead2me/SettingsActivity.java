/*
 * Loads the pref_general screen and listens to the shared preferences while the screen exists. It
 * registers in onCreate and unregisters in onDestroy, so the listener never outlives the activity.
 */
package com.braledex.dead2me;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.braledex.dead2me.services.PhoneService;

/**
 * Shows pref_general. A change of the debug switch is handed to the running PhoneService.
 */
public class SettingsActivity extends SherlockPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_general);
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Only the debug switch is forwarded, and other keys change preferences without telling
		// the service. The value is read back from prefs and defaults to false if the key is
		// absent.
		if ("pref_debug_mode".equals(key)) {
			Intent intent = new Intent(this, PhoneService.class);
			intent.putExtra(PhoneService.TYPE, PhoneService.DEBUG);
			intent.putExtra(PhoneService.DEBUG_VALUE, prefs.getBoolean(key, false));
			// startService creates PhoneService if needed and delivers this intent to it as a
			// DEBUG command carrying the new switch value.
			startService(intent);
		}
	}
}
