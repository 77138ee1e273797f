/*
 * Holds the position, size and motion state of one snowflake and draws the shared sprite for it.
 * The engine builds each flake with a start position, then each frame calls RenderBitmap followed
 * by one movement method. MoveNight depends on makeNight having set its arc parameters. newSize
 * picks a random scale that also sets the fall speed, so larger flakes fall faster.
 */
package com.ry.RussianWinterLiveWallpaperDemo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.Random;

public class SnowFlakeItem{
	
	private boolean autoSize;
	private int wig,speed;
	private float x,y,sx,sy,bx,n,n1,scale,angle,step = 0.1f,pi = (float) Math.PI,heg_rnd,rnd_x;
	private boolean rotation = false;
	private Random rnd;

	private int znak;
	SnowFlakeItem(){
		x=0;y=0;sx=0;sy=0;
		rotation = false;
	}
	SnowFlakeItem(int x,int y,int speed,boolean rotation,boolean autoSize,int wig){
		this.x = x;this.y = y;this.speed = speed;
		this.rotation = rotation;rnd = new Random();this.wig = wig;
		
		this.autoSize = autoSize;
		bx = x;
		if(rotation)angle = rnd.nextFloat()*360;		
		newSize();
	}
	void makeNight(int wig, int heg,boolean rndStart){
		// The base x lies in the middle half of the screen, and znak takes its sign from which
		// half bx falls in.
		bx = wig/4 + rnd.nextFloat()*wig/2;
		heg_rnd = rnd.nextFloat();
		n = -pi*0.5f;
		// The phase ends between pi/2 and pi; a smaller heg_rnd gives a longer run.
		n1 = pi*0.5f + pi*0.5f*(1f-heg_rnd);
		
		if(bx < wig/2)znak = -1; else znak = 1;
		rnd_x = rnd.nextFloat()*wig;
		if(rndStart) n += rnd.nextFloat()*(n1-n);
	}	
	
	void newSize(){
		if(autoSize){
			// The width is 0.3 to 1.3 times the sprite width, at least 2 px. With wig 20 and a
			// random 0.5 this gives 16 px, scale 0.8 and, with speed 4, sy 3.2.
			float n_w = wig*(0.3f+rnd.nextFloat()); if(n_w < 2)n_w = 2;
			scale = n_w/wig;
			sy = scale*speed;
		}
	}
	void Move(int width, int height){
		// Adds jitter of -2 to +2 pixels per frame, and wraps x at both edges.
		x = x + sx + rnd.nextInt(5) - 2f;
		if(x > width)x=0;if(x<0)x=width;
		y += sy;
		if(y > height){y = 0;x=rnd.nextInt(width);newSize();}if(y<0)y=height;		
		if(rotation){
			angle += rnd.nextFloat()*100 - 50;
			if(angle > 360)angle-=360;if(angle<0)angle+=360;
		}
	}
	
	void MoveNight(int width, int height){
		if(n>n1)makeNight(width,height,false);
		
		// Scale grows linearly with the phase n, so flakes enlarge along the arc.
		scale = (1f/wig) + 0.8f*n/n1;
		
		x = bx + znak*n*rnd_x/4f;
		
		// flake follows a sine arc across the screen
		y =  (float)(Math.sin(n)*height*heg_rnd);
		
		n += step;
	}

	void MoveBLIZZARD(int width, int height){		
		y += sy;
		// cy runs from 0 to 4 as y crosses the screen, so x swings by up to a full width around bx
		// and then wraps.
		double cy = y*4f/height;
		// Flakes with scale above 0.9 swing with a phase shifted by 3 radians from smaller ones.
		if(scale > 0.9f){
			sx = (float) Math.cos(cy);
		} else {
			sx = (float) Math.cos(cy-3);
		}
		
		sx *= width;
		
		x = bx + sx;
		
		
		if(x > width){x -= width;}
		if(x<0){x += width;}
		
		if(y > height){y = 0;bx=rnd.nextInt(width);newSize();}if(y<0)y=height;		
		if(rotation){
			angle += rnd.nextFloat()*100 - 50;
			if(angle > 360)angle-=360;if(angle<0)angle+=360;
		}
	}
	
	
	void Render(Canvas c){
		Paint p = new Paint();
		p.setColor(Color.WHITE);
	}
	Bitmap doScale(Bitmap bmp){
		float new_wig = bmp.getWidth()*scale;float new_heg = bmp.getHeight()*scale;
		if(new_wig < 1)new_wig = 1;if(new_heg < 1)new_heg = 1;
        // The extra pixel keeps truncation from cutting off the last row and column.
        Bitmap ret = Bitmap.createBitmap((int)new_wig+1,(int)new_heg+1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(ret);
        Matrix matrix = new Matrix(); 
        matrix.setScale(scale,scale);
        canvas.drawBitmap(bmp,matrix ,new Paint());
		return ret;
	}
	Bitmap doRotate(Bitmap bmp){
        Bitmap ret = Bitmap.createBitmap(bmp.getWidth(),bmp.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(ret);
        Matrix matrix = new Matrix(); 
        matrix.setRotate(angle, bmp.getWidth()/2,bmp.getHeight()/2);
        canvas.drawBitmap(bmp,matrix ,new Paint());
		return ret;
	}
	
	/**
	 * Rotates and then scales, allocating new bitmaps every frame; a scale of exactly 1 skips
	 * scaling.
	 */
	void RenderBitmap(Canvas c,Bitmap bitmap){
		if(rotation){
			bitmap = doRotate(bitmap);
		}
		
		if(scale!=1.0f) {
			bitmap = doScale(bitmap);
		}
		c.drawBitmap(bitmap, x, y, new Paint());
		

	}
	
}
