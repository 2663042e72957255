/*
 * Plays a 15-frame explosion from a sprite sheet of 5 columns by 3 rows. The first instance loads
 * the sheet. x is kept in whole pixels while y stays fixed-point until paint scales it.
 */
package com.garrorex.BG3;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Explosion {
    
    public int x,y;
    public int power; // deadliness :)
    public int timeleft;
    public final static int EXPLOSION_LENGTH = 15;

    public static Image explosionImage;
    private static int w,h; // size of single frame

    public Explosion(int x, int y, int power) {

	if (explosionImage == null) {
	    try {
		explosionImage = Image.createImage("/images/explosion.png");
		w = explosionImage.getWidth() / 5;
		h = explosionImage.getHeight() / 3;
	    } catch (IOException e) {}
	}
	

	this.x = x >> 10;
	this.y = y;
	this.power = power;
	timeleft = EXPLOSION_LENGTH;
    }

    /* returns false once the explosion is done */
    public final boolean advanceOneFrame() {
	timeleft --;
	if (timeleft > 0) return true;
	else return false;
    }


    public final void paint ( Graphics g, int centerX ) {
	int dy = World.terrainImageHeight - World.scaleTerrainHeight(y) + World.minimapImageHeight;
	int dx = x - centerX + World.w2;
	g.setClip(dx-w/2,dy-h/2,w,h);
	// The sheet is shifted so the clipped frame shows. Example: 7 frames elapsed gives column
	// 7%5=2 and row 7/5=1.
	g.drawImage(explosionImage,dx-w/2-((EXPLOSION_LENGTH-timeleft) % 5)*w,dy-h/2-((EXPLOSION_LENGTH-timeleft) / 5)*h, Graphics.TOP | Graphics.LEFT);
    }



}
