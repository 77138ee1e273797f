package com.ry.RussianWinterLiveWallpaperDemo;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/**
 * The start (mvn -q test -Dtest=ShowWallpaper): does the wallpaper picker's and the screen's part
 * under Robolectric. It finds the wallpaper through its intent filter and meta-data, starts the
 * service, makes its engine visible on a 720 x 1280 surface and writes a frame to target/wallpaper.png.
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

	@Test
	public void show() throws Exception {
		RussianWinterDemoShow.StarFieldsEngine engine = start();
		Context context = RuntimeEnvironment.getApplication();
		System.out.println("Found " + info.getServiceName() + ": " + info.loadDescription(context.getPackageManager()));
		System.out.println("Settings: " + context.getSharedPreferences(RussianWinterDemoShow.SHARED_PREFS_NAME, 0).getAll());
		Bitmap frame = null;
		for (int i = 0; i < 5; i++) frame = frame(engine);
		try (FileOutputStream out = new FileOutputStream("target/wallpaper.png")) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote target/wallpaper.png, " + WIDTH + " x " + HEIGHT);
	}
}
