package com.garrorex.BG3;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.jscience.util.MathFP;

public final class Shot {

    public final static int OUTSIDE_LIFE = 5;
 
    public int x, y; // in current units

    private int xv, yv; // movement vector

    private int fpX, fpY;
    private int fpVX, fpVY;

    private int outsideTime; // time spent outside the map
    public int power = 6; // for damage calculation
    public int time; // how many frames in the air? (used for mirv)
    private int type;

    public final static int NORMAL = 0;
    public final static int MIRV = 1;
    public final static int[] damages = { 12,6 }; // these damages are the centers of ripples
    
    private static final int G = 200;
    
    public final int NEWadvanceOneFrame() {
	// all positions, height attributes etc. are ints but are implemented as fixed-point ints
	// Fixed point involves taking 10 binary digits from the decimal point downwards
	// giving us (32-10=)22 binary digits before the decimal point. This means anything up
	// to 4194303.(9999) is valid. There remains a remarkable resolution of 1024(10x)
	x = MathFP.toInt(fpX);
	y = MathFP.toInt(fpY);

	if (x < 0 || x > World.width )      return -1;        // outside the level
	if (y << 10 < World.heights[x])  return x;
	fpX = MathFP.add(fpX, fpVX); // "x += xv" in fixed point
        fpY = MathFP.add(fpY, fpVY); // "y += yv" in fixed point
	return -2;
	
    }
    

    /**
     * returns x if the shot hit the terrain at 'x',
     * -2 if it is still flying, and -1 once it has been outside the map too long
     */
    public final int advanceOneFrame() {
	int xDistance = (x + xv - x) >> 10;
	int dyPerX = 0; // y increase per unit increase of x
	if (xDistance == 0) dyPerX = yv;         // if we're moving straight up or down
	else dyPerX = yv / Math.abs(xDistance);   // if not, how many y per one x?
	int dx = 0;                               // direction of x : positive or negative
	if (xDistance == 0) dx = 0;
	else if ( xDistance > 0) dx = 1;
	else dx = -1;
	int tx = x >> 10;
	int ex = tx + xDistance;

	int ty = y;
	do {
	    ty += dyPerX;
	    tx += dx;
	    if ( tx < 0 || tx >= World.terrainWidth )  break;
	    if ( World.heights[tx] > ty) { 
		x = tx << 10;
		y = ty;
		return tx; 
	    }
	    if (tx == ex) {
                // we've reached the end of the loop without hitting the terrain
                
                
                // if we're a mirv and we've been flying more than 10 frames,
                // then split up into two smaller shots
                if (type == MIRV && time > 10 ) {
                    type = NORMAL;
		    power = 4;
		    World.addShot( new Shot(x,y, (xv*1250/50), (yv*1000)/50, NORMAL) );
		    World.shots[World.numShots-1].power = 4;
	  	    World.addShot( new Shot(x,y, (xv*750/50), (yv*1000)/50, NORMAL) );
		    World.shots[World.numShots-1].power = 4;
                }
		
		// fly a step
		time++;
		x += xv;
		y += yv;
		yv -= G;
		return -2;
	    }
	} while ( true );

	if ( tx < 0 ) {
	    x = -1;
	}
	else {
	    x = World.terrainWidth << 11;
	}
	
	outsideTime++;
	if (outsideTime > OUTSIDE_LIFE) return -1;
	return -2;
    }

    public Shot(int x, int y, int xv, int yv, int type) {
	this.x = x;
	this.y = y;
	this.xv = xv*50/1000;
	this.yv = yv*50/1000;
	outsideTime = 0;
	this.type = type;
	power = damages[type]; // power off my damages global array for this ARS type
	minimapHeight = World.minimapImageHeight;
    }

    private static Image image = null;

    private static int minimapHeight;
    /* draw shot, or an arrow at the top of the terrain view when above it */
    public final void paint ( Graphics g, int centerX ) {

	if ( image == null ) {
	    try {
		image = Image.createImage("/images/projectile.png");
	    } catch ( IOException e ) { }
	}

	int dy = World.terrainImageHeight - World.scaleTerrainHeight(y) + minimapHeight;
	int dx = (x >> 10) - centerX + World.w2;
	g.setColor(0);

	if ( dy < minimapHeight ) {
	    g.drawLine(dx-2,2+minimapHeight,dx,minimapHeight);
	    g.drawLine(dx+2,2+minimapHeight,dx,minimapHeight);
	} else {
	    g.drawImage(image, dx, dy, Graphics.TOP | Graphics.LEFT );
	}
    }

}
