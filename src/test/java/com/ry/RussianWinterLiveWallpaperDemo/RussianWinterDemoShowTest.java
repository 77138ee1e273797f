/*
 * Checks the running wallpaper engine through its pixels and its queued frames under Robolectric.
 * Before each test, ShowWallpaper.start brings up the service and a visible engine. prefs opens
 * the same shared preferences file the engine reads, so a test commits a setting and then draws a
 * frame with ShowWallpaper.frame to see the effect. The helpers pixels, shown, count, moves and
 * turned reduce a frame, or the flakes' private fields, to numbers the assertions compare.
 */
package com.ry.RussianWinterLiveWallpaperDemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class RussianWinterDemoShowTest {
	RussianWinterDemoShow.StarFieldsEngine engine;
	SharedPreferences prefs;

	@Before
	public void start() throws Exception {
		// Each test starts a fresh service and engine and overwrites ShowWallpaper's static
		// fields, so the helpers below read the current test's service.
		engine = ShowWallpaper.start();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences(RussianWinterDemoShow.SHARED_PREFS_NAME, 0);
	}

	/**
	 * Copies a WIDTH x HEIGHT window starting at column left into a row-major array with stride
	 * WIDTH; getPixels throws unless the bitmap is at least left + WIDTH wide.
	 */
	static int[] pixels(Bitmap bitmap, int left) {
		int[] pixels = new int[ShowWallpaper.WIDTH * ShowWallpaper.HEIGHT];
		bitmap.getPixels(pixels, 0, ShowWallpaper.WIDTH, left, 0, ShowWallpaper.WIDTH, ShowWallpaper.HEIGHT);
		return pixels;
	}

	/** The share of the frame's pixels that show the background seen from its column left. */
	static double shown(Bitmap frame, int left) {
		// For example, left 240 compares the frame with background columns 240 to 959 of the 960
		// px wide background.
		int[] seen = pixels(frame, 0), bg = pixels(ShowWallpaper.service.bg, left);
		int same = 0;
		for (int i = 0; i < seen.length; i++) if (seen[i] == bg[i]) same++;
		return same / (double) seen.length;
	}

	/**
	 * Only exact matches count, so blended edges of flakes or text add nothing.
	 */
	static int count(Bitmap frame, int colour) {
		int n = 0;
		for (int pixel : pixels(frame, 0)) if (pixel == colour) n++;
		return n;
	}

	/**
	 * The visibility test relies on this returning 0 when no frame is queued.
	 */
	static long nextFrame() {
		return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
	}

	@Test
	public void showsPictureFlakesAndTextAndRepostsEvery33ms() {
		Bitmap frame = ShowWallpaper.frame(engine);
		assertTrue(shown(frame, 0) > 0.9);
		assertTrue(count(frame, Color.WHITE) > 0);
		assertTrue(count(frame, Color.RED) > 1000);
		// Drawing a frame queues the next one at the current uptime plus 33 ms.
		assertEquals(SystemClock.uptimeMillis() + 33, nextFrame());
	}

	@Test
	public void pictureChoosesImageAndCropFollowsItsFocus() {
		// No looper idle follows the commit, so the engine must react to the change straight away.
		prefs.edit().putString("picture", "5").commit();
		Bitmap image = BitmapFactory.decodeResource(ShowWallpaper.service.getResources(), R.raw.i_7721);
		assertTrue(ShowWallpaper.service.base_bg.sameAs(image));
		// focus (240, 220) scaled by 1280 / 270, the crop centred on it in the 960 px wide background
		assertEquals(image.getPixel(240, 220), ShowWallpaper.service.bg.getPixel(480, 1042));
		// picture 3's focus (420, 135) lies near the right edge: the crop stops at the image's edge
		prefs.edit().putString("picture", "3").commit();
		assertEquals(ShowWallpaper.service.base_bg.getPixel(420, 135), ShowWallpaper.service.bg.getPixel(676, 640));
	}

	@Test
	public void pictureOutOfRangeIsRewrittenAsFirst() {
		prefs.edit().putString("picture", "13").commit();
		// The stored value is rewritten, not just the value in use.
		assertEquals("1", prefs.getString("picture", null));
		assertTrue(ShowWallpaper.service.base_bg.sameAs(
				BitmapFactory.decodeResource(ShowWallpaper.service.getResources(), R.raw.i_5213)));
	}

	/**
	 * Reads a private float by reflection, so these tests depend on SnowFlakeItem keeping fields
	 * named x and y.
	 */
	static float at(SnowFlakeItem flake, String name) throws Exception {
		Field field = SnowFlakeItem.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.getFloat(flake);
	}

	/** Over one frame: how many flakes moved sideways more than the slow snow's jitter, and how many rose. */
	int[] moves() throws Exception {
		// Indexes are matched after the frame, so engine.sns must keep the same array across it.
		float[][] before = new float[engine.sns.length][];
		for (int i = 0; i < before.length; i++) before[i] = new float[] {at(engine.sns[i], "x"), at(engine.sns[i], "y")};
		ShowWallpaper.frame(engine);
		int sideways = 0, up = 0;
		for (int i = 0; i < before.length; i++) {
			float dx = Math.abs(at(engine.sns[i], "x") - before[i][0]), dy = at(engine.sns[i], "y") - before[i][1];
			// a flake that wraps round the screen's edge, or starts again, jumps by half the screen or more
			if (dy < -ShowWallpaper.HEIGHT / 2) continue;
			// 2.5 px sits above the slow wind's sideways jitter; shifts of half the screen or more
			// are wraps, not drift.
			if (dx > 2.5f && dx < ShowWallpaper.WIDTH / 2) sideways++;
			if (dy < 0) up++;
		}
		return new int[] {sideways, up};
	}

	@Test
	public void eachWindMovesTheFlakesItsOwnWay() throws Exception {
		// Slow wind gives neither drift nor rising, blizzard gives drift without rising, and only
		// wind 3 lifts some flakes.
		prefs.edit().putString("wind", "1").commit();
		int[] slow = moves();
		assertEquals(0, slow[0]);
		assertEquals(0, slow[1]);
		prefs.edit().putString("wind", "2").commit();
		int[] blizzard = moves();
		assertTrue(blizzard[0] > 0);
		assertEquals(0, blizzard[1]);
		prefs.edit().putString("wind", "3").commit();
		assertTrue(moves()[1] > 0);
	}

	@Test
	public void unparsableWindIsRewrittenAsSlow() {
		// Wind 3 is set first, so the check shows the fallback goes to slow instead of keeping the
		// previous value.
		prefs.edit().putString("wind", "3").commit();
		prefs.edit().putString("wind", "night").commit();
		assertEquals("1", prefs.getString("wind", null));
		assertEquals(RussianWinterDemoShow.WIND_SLOW, ShowWallpaper.service.TYPE_WIND_CURRENT);
	}

	@Test
	public void flakeCountIsTakenAndOutOfRangeIsRewrittenAs50() {
		prefs.edit().putString("snowflake_big_max", "120").commit();
		assertEquals(120, engine.sns.length);
		// 201 is out of range, so the count resets to 50 instead of staying at 120.
		prefs.edit().putString("snowflake_big_max", "201").commit();
		assertEquals("50", prefs.getString("snowflake_big_max", null));
		assertEquals(50, engine.sns.length);
	}

	/** How many flakes, each drawn alone, leave the corner of their square's bounding box clear. */
	int turned() {
		// Each flake is drawn alone on a transparent bitmap, so its pixels can be found by alpha
		// alone.
		Bitmap frame = Bitmap.createBitmap(ShowWallpaper.WIDTH, ShowWallpaper.HEIGHT, Bitmap.Config.ARGB_8888);
		int turned = 0;
		for (SnowFlakeItem flake : engine.sns) {
			frame.eraseColor(Color.TRANSPARENT);
			flake.RenderBitmap(new Canvas(frame), ShowWallpaper.service.sn);
			int[] pixels = pixels(frame, 0);
			int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
			for (int i = 0; i < pixels.length; i++) {
				// Pixels below half alpha are treated as empty when finding the top-left corner of
				// the drawn box.
				if (pixels[i] >>> 24 < 0x80) continue;
				left = Math.min(left, i % ShowWallpaper.WIDTH);
				top = Math.min(top, i / ShowWallpaper.WIDTH);
			}
			// filtering blurs a square's edges, so its corner keeps at least a quarter of full alpha
			if (top != Integer.MAX_VALUE && pixels[top * ShowWallpaper.WIDTH + left] >>> 24 < 0x20) turned++;
		}
		return turned;
	}

	@Test
	public void rotationTurnsTheFlakes() {
		// With rotation off, every square stays axis-aligned, so none counts as turned.
		assertEquals(0, turned());
		prefs.edit().putBoolean("rotation", true).commit();
		assertTrue(turned() > 0);
	}

	@Test
	public void lampDrawsTheNightOverlayOverTheFlakes() {
		// the overlay's solid lamp, stretched to the screen, covers (360, 240)
		int lamp = ShowWallpaper.service.night.getPixel(360, 240);
		assertEquals(0xffffe600, lamp);
		assertNotEquals(lamp, ShowWallpaper.frame(engine).getPixel(360, 240));
		prefs.edit().putBoolean("lamp", true).commit();
		assertEquals(lamp, ShowWallpaper.frame(engine).getPixel(360, 240));
	}

	@Test
	public void offsetScrollsAcrossTheBackgroundsExtraThird() {
		// With xOffset 1 and a pixel offset of -240, the view moves across the background's extra
		// third: 960 - 720 = 240 columns.
		engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, -240, 0);
		Bitmap frame = ShowWallpaper.frame(engine);
		assertTrue(shown(frame, 240) > 0.9);
		assertTrue(shown(frame, 0) < 0.9);
	}

	@Test
	public void settingsScreenEditsReachTheRunningEngine() throws Exception {
		// Choices go through the screen's Preference objects, so they reach the engine as a user's
		// choices would.
		PreferenceActivity screen = ShowWallpaper.settings();
		ShowWallpaper.choose(screen, "wind", "2");
		assertEquals(RussianWinterDemoShow.WIND_BLIZZARD, ShowWallpaper.service.TYPE_WIND_CURRENT);
		// 500 is out of range and is stored as 50.
		ShowWallpaper.choose(screen, "snowflake_big_max", "500");
		assertEquals("50", prefs.getString("snowflake_big_max", null));
	}

	@Test
	public void onlyAVisibleEngineQueuesFrames() {
		// Hiding leaves no frame queued; showing queues one again; destroying the surface or the
		// engine leaves none, even right after becoming visible.
		engine.onVisibilityChanged(false);
		assertEquals(0, nextFrame());
		engine.onVisibilityChanged(true);
		assertEquals(SystemClock.uptimeMillis() + 33, nextFrame());
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		assertEquals(0, nextFrame());
		engine.onVisibilityChanged(true);
		engine.onDestroy();
		assertEquals(0, nextFrame());
	}
}
