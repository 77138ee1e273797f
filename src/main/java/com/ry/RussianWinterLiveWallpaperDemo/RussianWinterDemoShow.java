/*
 * Runs an animated winter live wallpaper. The service creates an engine that loads a background
 * picture chosen in shared preferences. It scales and crops that picture to the screen plus a
 * horizontal scroll margin, then redraws about thirty times a second while the wallpaper is
 * visible. Each frame copies the visible window of that background, draws and moves an array of
 * SnowFlakeItem objects in the selected wind mode, optionally lays a night image over them and
 * writes the demo text three times. Preference changes and surface size changes both rebuild the
 * flake array and redraw, and home-screen offset changes slide the window across the wider
 * background.
 */
package com.ry.RussianWinterLiveWallpaperDemo;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class RussianWinterDemoShow extends WallpaperService {
	/**
	 * Passed as the speed of every flake; a flake's vertical step per frame is its scale times
	 * this value.
	 */
	static final int SPEED_MAX = 4;
	static final int SN_SIZE_MAX = 10;
	static final int SN_COUNT_DEFAULT = 50;

	/**
	 * These values match the integers stored as strings under the "wind" preference and select the
	 * movement branch in drawScreen.
	 */
	static final int WIND_SLOW = 1;
	static final int WIND_BLIZZARD = 2;
	static final int WIND_NIGHT = 3;

	static final int DEFAULT_ID = R.raw.i_7680;
	static final String DEFAULT_PICTURE = "i_7680.jpg";
	public static final String SHARED_PREFS_NAME = "RussianWinterSettings";

	/**
	 * These bitmaps are shared with the engine: sn is the flake sprite, base_bg is the decoded
	 * picture, bg is its screen-sized crop and night is the overlay stretched to the screen.
	 */
	Bitmap sn,bg,base_bg,night;

	/**
	 * These fields start at defaults and are overwritten by onSharedPreferenceChanged.
	 */
	int SN_COUNT_MAX = SN_COUNT_DEFAULT;
	int TYPE_WIND_CURRENT = WIND_SLOW;
	boolean SN_ROTATION = false;
	boolean LAMP = false;
		
	@Override	
	public Engine onCreateEngine() {
		Log.d("Engine","----------------------------------- onCreateEngine");

		// The sprite must be loaded before the engine is built, because the engine constructor
		// reaches initSnowFlake, which reads sn.getWidth().
		sn = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.sn);
		return new StarFieldsEngine();
	}
	
	class StarFieldsEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

		/**
		 * Posted to mHandler by drawFrame so that the next frame runs on the handler's thread.
		 */
		private final Runnable draw_frame = new Runnable() {public void run() {drawFrame();}};
		
		/**
		 * Its length equals SN_COUNT_MAX at the last initSnowFlake call, and the draw loops run up
		 * to SN_COUNT_MAX, so the array is rebuilt whenever the count can change.
		 */
		SnowFlakeItem[] sns;

        private Paint paint;
		private SharedPreferences mPrefs;
		private boolean mVisible;
		private Random rnd;	
		/**
		 * These start at 1, so rnd.nextInt(screen_width) in initSnowFlake gets a positive bound
		 * when the constructor runs before any surface size is known; nextInt(0) would throw.
		 */
		private int screen_width = 1;
		private int screen_height = 1;
		private int offset_wig = 1;
		private int offset_heg = 1;
		
		/**
		 * The point of interest in the source picture, in picture pixels, taken from the
		 * x_dimension and y_dimension arrays; getBackground centres the crop on it.
		 */
		private int center_wig = 0;
		private int center_heg = 0;
		private int screen_width_with_offset = screen_width + offset_wig;
		private int screen_height_with_offset = screen_height + offset_heg;
		/**
		 * The source rectangle copied from bg each frame; it is always one screen in size.
		 */
		private int left = 0, top = 0, right = left + screen_width,bottom = top + screen_height;
		private String DEMOText = "";		
		StarFieldsEngine() {
			super();
			Log.d("StarFieldsEngine","----------------------------------- StarFieldsEngine");
			rnd = new Random();
			mPrefs = getSharedPreferences(SHARED_PREFS_NAME, 0);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			// the overlay text is assembled piece by piece between the paint setup calls
			DEMOText += "D";		
			paint = new Paint();
			paint.setColor(Color.RED);
			DEMOText += "E";		
	        paint.setStyle(Paint.Style.FILL);
	        paint.setAntiAlias(true);
	        paint.setTextSize(50);
			DEMOText += "M";		
	        paint.setTextAlign(Paint.Align.CENTER);
	        paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			DEMOText += "O";		
			// A null key loads every setting, including the picture, but skips building bg;
			// onSurfaceChanged builds it once the size is known.
			onSharedPreferenceChanged(mPrefs, null);
		}
		/**
		 * Returns the stored value, first writing the default if the key is absent so later reads
		 * find a stored entry.
		 */
		public boolean getBooleanPrefValue(SharedPreferences prefs,String key, boolean defValue){
			if(!prefs.contains(key)){
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(key, defValue);
				editor.commit();
				Log.d("pref","key ADDED ---------------------- >" + defValue);				
			}
			return prefs.getBoolean(key, defValue);
		}
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs,String key) {
			Log.d("onSharedPreferenceChanged","----------------------------------- onSharedPreferenceChanged key "+key);
			
			// The current field value serves as the default, so a missing key keeps the last
			// setting.
			SN_ROTATION = getBooleanPrefValue(prefs,"rotation",SN_ROTATION);		
			LAMP = getBooleanPrefValue(prefs,"lamp",LAMP);		

			if(key==null || key.equals("wind")) {
				Log.d("onSharedPreferenceChanged","-------------- wind -------------------");
				String indexS = prefs.getString("wind", "1");
				try {
						// A number outside 1 to 3 is accepted here and then matches no case in
						// drawScreen, so no flakes are drawn.
						TYPE_WIND_CURRENT = Integer.parseInt(indexS);						
				} catch(NumberFormatException nfe) {
						SharedPreferences.Editor current = prefs.edit();
						current.putString("wind", "1");current.commit();
						TYPE_WIND_CURRENT = WIND_SLOW;		
				}
				Log.d("onSharedPreferenceChanged","-------------- wind ------------------- " + TYPE_WIND_CURRENT);				
			}
	
			String counterBig = prefs.getString("snowflake_big_max", Integer.toString(SN_COUNT_DEFAULT));
			try {
   				 SN_COUNT_MAX  = Integer.parseInt(counterBig);
   				 // Values outside 1 to 200 reach the catch, which commits the default of 50; that
   				 // commit changes the key and notifies this listener again, which then reads 50.
   				 if(SN_COUNT_MAX < 1 | SN_COUNT_MAX > 200) throw new NumberFormatException();
   			} catch(NumberFormatException nfe) {
				SharedPreferences.Editor current = prefs.edit();
				current.putString("snowflake_big_max", Integer.toString(SN_COUNT_DEFAULT));current.commit();
   			}			
			
			if(key==null || key.equals("picture")) {
				Log.d("onSharedPreferenceChanged","-------------- picture -------------------");
				int[] dx = getApplicationContext().getResources().getIntArray(R.array.x_dimension);
				int[] dy = getApplicationContext().getResources().getIntArray(R.array.y_dimension);
				String[] values = getApplicationContext().getResources().getStringArray(R.array.value);
				
				int index = 1;
				String indexS = prefs.getString("picture", "1");
				try {
					index = Integer.parseInt(indexS);
					// The stored index is 1-based: "3" selects values[2], dx[2] and dy[2].
					// Anything unparsable or outside 1 to values.length falls back to 1.
					if(index < 1 | index >values.length) throw new NumberFormatException();
				} catch(NumberFormatException nfe) {
						SharedPreferences.Editor current = prefs.edit();
						current.putString("picture", "1");current.commit();
						index = 1;
				}
				index--;
				String pic	= values[index];
				center_wig	= dx[index];
				center_heg	= dy[index];
				
				// The picture is looked up by name among raw resources; an id of 0 means no match,
				// so the default picture is used.
				int id = getApplicationContext().getResources().getIdentifier(pic, "raw", "com.ry.RussianWinterLiveWallpaperDemo"); 
				if(id==0)id=DEFAULT_ID;

				base_bg = getBitmapResource(id);

				if(key!=null)bg = getBackground(screen_width,screen_height,base_bg);
			}
				
			Log.d("onSharedPreferenceChanged","-------------- END onSharedPreferenceChanged -------------------");

			// Rebuilt on every preference change so that the count, rotation and night mode take
			// effect at once.
			initSnowFlake();
			drawFrame();
		}
		/**
		 * Opens the raw stream, decodes it and closes the stream even if decoding throws;
		 * decodeStream returns null when the data is not an image.
		 */
		public Bitmap getBitmapResource(int resourceId){
			Log.d("pref","getBitmapResource ---------------------- >" + resourceId);				
			Bitmap bi = null;
    		InputStream is = getApplicationContext().getResources().openRawResource(resourceId);
	        try {
	            bi = BitmapFactory.decodeStream(is);
	        } finally {
	                 try { is.close(); } catch (IOException e) {}
	        }
	        return bi;
		}
		
		
		/**
		 * Reads the screen size from the fields. It scales bmp to cover the screen plus the scroll
		 * margin, then crops a window of exactly that size.
		 */
		public Bitmap getBackground(int wig, int heg, Bitmap bmp){
			Log.d("getBackground","----------------------------------- getBackground ");
			int img_wig = bmp.getWidth(), img_heg = bmp.getHeight();
			
			// extra width used for scrolling with the home screen offset
			final int K_offset_wig = 3;
			// The margin is a third of the width: a 1080-pixel screen gives 360, for a 1440-pixel
			// target.
			offset_wig = screen_width/K_offset_wig;
			offset_heg  = 0;
			
			screen_width_with_offset = screen_width + offset_wig;
			screen_height_with_offset = screen_height + offset_heg;

			
			float scrK = (float) screen_width_with_offset / screen_height_with_offset;
			float imgK = (float) img_wig / img_heg;
			float cropK;
			
			// Cover scaling: for a 1440x1920 target (ratio 0.75) and a 2000x1500 image (ratio
			// 1.33), cropK = 1920/1500 = 1.28, giving 2560x1920, so the excess is cropped
			// horizontally.
			if(scrK > imgK)
				cropK = (float) screen_width_with_offset / img_wig;
			else
				cropK = (float) screen_height_with_offset / img_heg;
			int new_img_wig = (int)(img_wig*cropK);
			int new_img_heg = (int)(img_heg*cropK);
			
			Bitmap temp_bmp = Bitmap.createBitmap(new_img_wig,new_img_heg, Bitmap.Config.ARGB_8888);
			Canvas canvas_temp = new Canvas(temp_bmp);
			Rect src_temp= new Rect(0, 0, img_wig, img_heg);
			Rect dst_temp= new Rect(0, 0, new_img_wig, new_img_heg);
			canvas_temp.drawBitmap(bmp,src_temp,dst_temp,new Paint());
			
			int new_center_wig = (int) (center_wig*cropK);
			int new_center_heg = (int) (center_heg*cropK);
			
			int move_left = 0; 
			// The window shifts to put the centre point mid-target, clamped to the right edge.
			// With the example above and center_wig 1500, the scaled centre is 1920, 1920-720=1200
			// and min(1120,1200) gives 1120. A centre in the left half gives no shift.
			if(new_center_wig > screen_width_with_offset/2 ){
				move_left = Math.min(new_img_wig-screen_width_with_offset,new_center_wig - screen_width_with_offset/2);
			}
			
			int move_top = 0; 
			if(new_center_heg > screen_height_with_offset/2 ){
				move_top = Math.min(new_img_heg-screen_height_with_offset,new_center_heg - screen_height_with_offset/2);
			}


			
	        Bitmap ret = Bitmap.createBitmap(screen_width_with_offset, screen_height_with_offset, Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(ret);
			Rect dst = new Rect(0, 0, screen_width_with_offset, screen_height_with_offset);
			Rect src = new Rect(move_left,move_top,move_left+screen_width_with_offset,move_top+screen_height_with_offset);
	        canvas.drawBitmap(temp_bmp,src,dst,new Paint()); 
	        
	        // Resets the scroll window to the left edge until the next offset change.
	        left = 0;top = 0;right = left + screen_width;bottom = top + screen_height;
	        return ret;
		}
		/**
		 * Stretches the night image to exactly wig by heg without keeping its aspect ratio.
		 */
		public Bitmap getNight(int wig, int heg){
			Bitmap night = getBitmapResource(R.raw.night);
	        Bitmap ret = Bitmap.createBitmap(wig, heg, Bitmap.Config.ARGB_8888);
	        Canvas canvas_ret = new Canvas(ret);
			Rect src_temp= new Rect(0, 0, night.getWidth(), night.getHeight());
			Rect dst_temp= new Rect(0, 0, wig, heg);
			canvas_ret.drawBitmap(night,src_temp,dst_temp,new Paint());
			return ret;
		}
		
		@Override
		public void onDestroy() {
			Log.d("StarFieldsEngine","----------------------------------- onDestroy");
			super.onDestroy();
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
			// Removing the pending frame stops the runnable from drawing after the engine is
			// destroyed.
			mHandler.removeCallbacks(draw_frame);
		}


		@Override
		public void onVisibilityChanged(boolean visible) {
			Log.d("StarFieldsEngine","----------------------------------- onVisibilityChanged");
			mVisible = visible;
			// Becoming visible restarts the loop by drawing immediately; hiding cancels the queued
			// frame.
			if (visible) {drawFrame();} else {mHandler.removeCallbacks(draw_frame);}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,int width, int height) {
			Log.d("StarFieldsEngine","----------------------------------- onSurfaceChanged");

			super.onSurfaceChanged(holder, format, width, height);
			screen_width 	= width; 
			screen_height	= height;
			// The background and overlay are rebuilt at the new size, and the flakes are re-spread
			// over the new dimensions.
			bg 				= getBackground(screen_width,screen_height,base_bg);
			night = getNight(screen_width,screen_height);
			initSnowFlake();
			drawFrame();
		} 

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			Log.d("StarFieldsEngine","----------------------------------- onSurfaceDestroyed");
			super.onSurfaceDestroyed(holder);
			mVisible = false;
			mHandler.removeCallbacks(draw_frame);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xStep,float yStep, int xPixels, int yPixels) {
	   		// xOffset runs from 0 to 1 across home pages and maps to 0 to offset_wig: 0.5 with a
	   		// 360 margin gives left 180. offset_heg is 0, so top stays 0.
	   		left = (int) (offset_wig*xOffset);
			top = (int) (offset_heg*yOffset);
	   		right = left + screen_width;
			bottom = top + screen_height;
	   		drawFrame();	   		
		}
		
		/**
		 * Draws one frame, then reschedules itself every 33 ms (1000/30 in integer division) while
		 * visible. Removing first keeps a single pending callback even when several callbacks call
		 * this.
		 */
		void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				c = holder.lockCanvas();
				if (c != null) {
					drawScreen(c);
				}
			} finally {
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}

			mHandler.removeCallbacks(draw_frame);
			if (mVisible) {
				mHandler.postDelayed(draw_frame, 1000 / 30);
			}
		}

		void drawScreen(Canvas c) {

			c.save();
			Rect src = new Rect(left,top,right,bottom);	
			Rect dst = new Rect(0, 0, screen_width,screen_height);
			// The window and the destination are both screen-sized, so the background copies one
			// to one.
			c.drawBitmap(bg,src,dst,new Paint());
			
			switch(TYPE_WIND_CURRENT){
				case WIND_SLOW:{normal(c);break;}
				case WIND_BLIZZARD:{blizzard(c);break;}
				case WIND_NIGHT:{night(c);break;}
			}
			
			// The overlay matches the screen size and is drawn at the origin, above the flakes.
			if(LAMP)c.drawBitmap(night,0,0,new Paint());
			// Three copies of the text sit 75 pixels apart around the vertical centre.
			c.drawText(DEMOText, screen_width/2, screen_height/2-75, paint);
			c.drawText(DEMOText, screen_width/2, screen_height/2, paint);
			c.drawText(DEMOText, screen_width/2, screen_height/2+75, paint);
			c.restore();
		}
		
		void normal(Canvas c){	
			// Each flake is drawn at its current position and then moved, so movement shows on the
			// next frame.
			for(int i = 0; i < SN_COUNT_MAX; i++){
				sns[i].RenderBitmap(c, sn);
				sns[i].Move(screen_width,screen_height);
			}
		}
		void night(Canvas c){	
			for(int i = 0; i < SN_COUNT_MAX; i++){
				sns[i].RenderBitmap(c, sn);
				sns[i].MoveNight(screen_width,screen_height);
			}
		}
		void blizzard(Canvas c){	
			for(int i = 0; i < SN_COUNT_MAX; i++){
				sns[i].RenderBitmap(c, sn);
				sns[i].MoveBLIZZARD(screen_width,screen_height);
			}
		}
		void initSnowFlake() {
			Log.d("StarFieldsEngine","----------------------------------- initSN");
			 // Flakes start at random positions within the current screen size.
			 sns  = new  SnowFlakeItem[SN_COUNT_MAX];
			 int i;
			 for(i=0; i < SN_COUNT_MAX; i++){
					sns[i] = new SnowFlakeItem(rnd.nextInt(screen_width),rnd.nextInt(screen_height), SPEED_MAX,SN_ROTATION,true,sn.getWidth());
			}
			 // Night mode needs arc parameters set before MoveNight runs; rndStart spreads the
			 // flakes along their arcs.
			 if(TYPE_WIND_CURRENT == WIND_NIGHT){
				 for(i=0; i < SN_COUNT_MAX; i++){
					 sns[i].makeNight(screen_width,screen_height,true);
				 }
			 }
		 }
	}
	/**
	 * Created with the service, so it is bound to the looper of the creating thread, and
	 * draw_frame runs there.
	 */
	private final Handler mHandler = new Handler();

}
