package com.ry.RussianWinterLiveWallpaperDemo;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.service.wallpaper.WallpaperService;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start (mvn -q test -Dtest=ShowWallpaper): does the wallpaper picker's and the screen's part
 * under Robolectric. It finds the wallpaper through its intent filter and meta-data, starts the
 * service and makes its engine visible on a 720 x 1280 surface. It opens the wallpaper's settings
 * screen, makes there the choices given as -Dpicture, -Dwind, -Dsnowflake_big_max, -Drotation and
 * -Dlamp, and writes the screen to target/settings.png and a frame to target/wallpaper.png.
 * Robolectric's surface gives the engine no canvas, so the frames are drawn into a bitmap.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowWallpaper {
	static final int WIDTH = 720, HEIGHT = 1280;
	static WallpaperInfo info;
	static RussianWinterDemoShow service;

	static RussianWinterDemoShow.StarFieldsEngine start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		info = new WallpaperInfo(context, context.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0));
		service = (RussianWinterDemoShow) Robolectric.setupService(
				Class.forName(info.getServiceName()).asSubclass(WallpaperService.class));
		RussianWinterDemoShow.StarFieldsEngine engine = (RussianWinterDemoShow.StarFieldsEngine) service.onCreateEngine();
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, WIDTH, HEIGHT);
		engine.onVisibilityChanged(true);
		return engine;
	}

	static Bitmap frame(RussianWinterDemoShow.StarFieldsEngine engine) {
		Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		engine.drawScreen(new Canvas(frame));
		return frame;
	}

	static PreferenceActivity settings() throws Exception {
		return (PreferenceActivity) Robolectric.buildActivity(
				Class.forName(info.getSettingsActivity()).asSubclass(Activity.class)).setup().get();
	}

	/** Makes a choice on the settings screen as the user's dialog or tap does. */
	static void choose(PreferenceActivity screen, String key, String value) {
		Preference preference = screen.findPreference(key);
		if (preference instanceof ListPreference) ((ListPreference) preference).setValue(value);
		else if (preference instanceof EditTextPreference) ((EditTextPreference) preference).setText(value);
		else ((CheckBoxPreference) preference).setChecked(Boolean.parseBoolean(value));
	}

	static void write(Bitmap bitmap, String name) throws Exception {
		try (FileOutputStream out = new FileOutputStream("target/" + name)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote target/" + name + ", " + bitmap.getWidth() + " x " + bitmap.getHeight());
	}

	@Test
	public void show() throws Exception {
		RussianWinterDemoShow.StarFieldsEngine engine = start();
		Context context = RuntimeEnvironment.getApplication();
		System.out.println("Found " + info.getServiceName() + ": " + info.loadDescription(context.getPackageManager()));
		PreferenceActivity screen = settings();
		for (String key : new String[] {"picture", "wind", "snowflake_big_max", "rotation", "lamp"})
			if (System.getProperty(key) != null) choose(screen, key, System.getProperty(key));
		System.out.println("Settings: " + context.getSharedPreferences(RussianWinterDemoShow.SHARED_PREFS_NAME, 0).getAll());
		ShadowLooper.idleMainLooper();
		View view = screen.getWindow().getDecorView();
		view.jumpDrawablesToCurrentState();
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		write(shot, "settings.png");
		Bitmap frame = null;
		for (int i = 0; i < 5; i++) frame = frame(engine);
		write(frame, "wallpaper.png");
	}
}
