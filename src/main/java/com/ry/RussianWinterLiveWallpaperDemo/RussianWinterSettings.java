package com.ry.RussianWinterLiveWallpaperDemo;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen, opened by the wallpaper picker. It edits the preferences that the engine reads
 * and listens to.
 */
public class RussianWinterSettings extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(RussianWinterDemoShow.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.settings);
	}
}
