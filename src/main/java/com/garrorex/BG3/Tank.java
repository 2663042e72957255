/*
 * Holds one tank's position, health, power and turret angle, and draws it on the terrain and
 * minimap images. aimTurret clamps the angle, recomputes the muzzle tip with MathFP trig, and
 * redraws the turret, erasing the old line in sky colour. fire turns angle and power into a Shot's
 * start point and velocity. width, the image counter and the destroyed-tank image are static and
 * shared by all tanks.
 */
package com.garrorex.BG3;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.jscience.util.MathFP;

public final class Tank
{
    public static int terrainImageHeight;

    public int color;

    public int x;
    public int y;
    public int angle; // a tank always aims between 0 and 180

    public int power;

    public int turretTipDeltaX, turretTipDeltaY, OLDturretTipDeltaX, OLDturretTipDeltaY;
    public int tankTurretDeltaX, tankTurretDeltaY;
    public int health; // between 0 and 100

    public int orientation; // FLAT, LEFT_DOWN or RIGHT_DOWN

    public int shot = 0; // basic ARS type

    public int drawY; // where the bottom-left point of the tank image will be drawn on the terrain map

    public static int width; // width of the whole tank
    /**
     * Only FLAT is drawn by redrawTerrainMap; other orientations draw nothing.
     */
    public static int LEFT_DOWN = 0, FLAT = 1, RIGHT_DOWN = 2;
    public final static int MAX_POWER = 400;

    private Image tankImage;
    private static Image destroyedTankImage;
    /**
     * Each Tank constructed loads the image with this index and then advances it.
     */
    public static int tankImageI = 0; // index of the next tank image to load
    /**
     * Multiplying a MathFP degree value by this gives the radians passed to MathFP.cos and sin.
     */
    public final static int PI_OVER_180 = MathFP.div(12868, MathFP.toFP(180));
    
    public int hitX; // which x this tank was last hit at : -1 indicates current
		     // unknown. 
    
    public Tank(int x, int[] heights, int color, int angle) {
        this.x = x;
	
        // tankImage is an instance field, so this always runs and overwrites the static width with
        // the latest tank's image width. Load errors are ignored.
        if (tankImage == null) {
            try {
		tankImage = Image.createImage("/images/tank" + tankImageI + ".png");
		tankImageI ++;
                width = tankImage.getWidth();
		if (destroyedTankImage == null) {
		    destroyedTankImage = Image.createImage("/images/blownup.png");
		}

            } catch (Exception e) {}
        }
        this.color = color;
        this.angle = angle;
        health = 100;
        power = 50;
	hitX = -1;
        orientation = FLAT;
	// first turret stuff
	tankTurretDeltaX = 2; tankTurretDeltaY = -9;
	turretTipDeltaX = 1; turretTipDeltaY = -3;
	
        // change must run before aimTurret, because the turret is drawn at drawY. aimTurret draws
        // on World.terrainImageGraphics, which must already exist.
        change(heights);
        aimTurret(angle);

        
    }
    


    public void change(int[] heights) {
	// heights holds fixed-point values, so y is the whole-unit ground height and drawY is the
	// screen row from the scaled height.
	int scaledTerrainY = World.scaleTerrainHeight(heights[x]);
	y = heights[x] >> 10;
	drawY = terrainImageHeight - scaledTerrainY + 1;
    }
    
    public final void redrawTerrainMap(Graphics g) {
	// Clips to the tank's own column so the drawing touches nothing beside it.
	g.setClip(x - width/2, 0, width, World.terrainImageHeight);
        if (orientation == FLAT) {
	    if (health > 0) {
		g.drawImage(tankImage, x - width/2, drawY, Graphics.BOTTOM | Graphics.LEFT);
		redrawTurret(g);
	    } else {
		g.drawImage(destroyedTankImage, x - width/2, drawY, Graphics.BOTTOM | Graphics.LEFT);
	    }
        }
    }
    
    /**
     * The tip is 6 pixels from the turret base: angle 0 gives offset (-6,0), 90 gives (0,-6)
     * upward on screen, and 180 gives (6,0).
     */
    public final void aimTurret(int angle) {
        if (angle < 0) angle = 0;
        else if (angle > 180) angle = 180;
	
        this.angle = angle;

	// 6 is the muzzle length
	int radians = MathFP.mul( MathFP.toFP(angle) , PI_OVER_180);

	// the ol' turret tip move
	OLDturretTipDeltaX = turretTipDeltaX;
	turretTipDeltaX = MathFP.toInt(MathFP.mul( MathFP.cos(radians) , MathFP.toFP(-6) ));
        OLDturretTipDeltaY = turretTipDeltaY;
	turretTipDeltaY = MathFP.toInt(MathFP.mul( MathFP.sin(radians) , MathFP.toFP(-6) ));
	
        redrawTurret(World.terrainImageGraphics);
    }
    
    public void setPower(int power) {
        // Power is clamped to 5..MAX_POWER.
        if (power < 5) {this.power = 5;}
        else if (power > MAX_POWER) {this.power = MAX_POWER;}
        else {this.power = power;}
    }

    public void setPowerDelta(int delta) {
        setPower(power + delta);
    }

    public void aimTurretDelta(int delta) {
        aimTurret(angle+delta);
    }
    
    
    /* draw the turret onto the given graphics */
    public final void redrawTurret(Graphics g) {
	
        g.setClip(x-width/2, 0, width, World.terrainImageHeight);
	// draw over the old turret
	g.setColor(World.skyColor);
	g.drawLine(x + tankTurretDeltaX, drawY + tankTurretDeltaY, x + tankTurretDeltaX + OLDturretTipDeltaX, drawY + tankTurretDeltaY + OLDturretTipDeltaY);
	// draw the new turret
	g.setColor(0x171717);
	g.drawLine(x + tankTurretDeltaX, drawY + tankTurretDeltaY, x + tankTurretDeltaX + turretTipDeltaX, drawY + tankTurretDeltaY + turretTipDeltaY);
	
    }
    
    
    public Shot fire() {
	int radians = MathFP.mul( MathFP.toFP(angle) , PI_OVER_180);
        // + binds tighter than <<, so each whole sum is converted to fixed point. The x velocity
        // is negated so angles above 90 travel right, matching the turret drawn by aimTurret.
        return new Shot(x+tankTurretDeltaX + turretTipDeltaX << 10 , y + Math.abs(tankTurretDeltaY) + Math.abs(turretTipDeltaY) + 3 << 10,
			- MathFP.toInt(MathFP.mul( MathFP.cos(radians) , MathFP.toFP( power<<10 ) )),
			MathFP.toInt(MathFP.mul( MathFP.sin(radians) , MathFP.toFP( power<<10 ) )), shot );
    }
    
    public void redrawMinimap(Graphics g) {
	if ( health > 0 ) {
	    g.setColor(color);
	    // Draws a 3x3 square centred on the tank's x, scaled to minimap width, just above the
	    // scaled ground height. Destroyed tanks are not drawn.
	    g.fillRect((x * World.width/World.terrainImageWidth)-1, World.minimapImageHeight - World.scaleMinimapHeight(World.heights[x]) - 2, 3,3);
	}
    }
    

    

}
