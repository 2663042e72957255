/*
 * Aims a computer-controlled tank over many calls to getMove. The first call of each turn picks or
 * keeps a target tank and an elevation angle, then picks an aim point that misses by less each
 * turn on the same target. It then finds a power by stepping a simulated trajectory. Later calls
 * nudge the tank's angle and then its power, with steps that grow each call, and return true once
 * both match the computed values.
 */
package com.garrorex.BG3;

import net.jscience.util.MathFP;

final class AIPlayer extends Player {
    public final static int EASY = 0, MEDIUM=1, HARD=2;
    /**
     * Indexed by skill (EASY, MEDIUM, HARD): how many turns on the same target before the aim
     * point is the target's own x.
     */
    private static int minTurnsToHit[] = {4,3,2};
    private int skill;
    /**
     * True at the start of a turn, so the next getMove recomputes angle, aim point and power.
     */
    private boolean newTurn = true;
    private int targetAngle, targetPower; // calculated angle and power for hitting anytime now :)
    private int turnTime; // how long we've been calculating turn
    private int sameTargetTurns;
    private Tank targetTank;
    private int targetX, targetY; // target position

    public final boolean getMove(int gameKey, int keyHoldTime, int keyPressed, boolean repeated) {
	// this method is called in a loop. It returns
	// true once the AI player has finished aiming and wants to fire.
	if (newTurn) {
	    // On a new target this is reset to 0 below, so the first turn at a target counts as 0.
	    sameTargetTurns ++;
	    
	    if ( targetTank != null && targetTank.health > 0 ) {
		// adjust aim
		if (Math.abs(targetX - tank.hitX) >= 4) {
		    if (targetAngle < 90) {
			// Math.abs(nextInt() % 5) is 0..4, so the angle moves 3..7 degrees toward vertical but
			// is clamped to stay outside 86..94.
			targetAngle += Math.abs(World.random.nextInt() % 5 )+ 3;
			if (targetAngle > 85) targetAngle = 85;
		    } else {
			targetAngle -= Math.abs(World.random.nextInt() % 5 ) + 3;
			if (targetAngle < 95) targetAngle = 95;
		    }
		}
	    } else {
		targetTank = BattlegroundCanvas.getOtherTank();
		sameTargetTurns = 0;
		// Angles above 90 fire to the right (Tank.fire negates the cosine), so the start angle is
		// 150±9 for a target on the right and 60±9 on the left.
		targetAngle = targetTank.x > tank.x ? 150 + (World.random.nextInt() % 10) :  60 + (World.random.nextInt() % 10);
	    }
	    
	    if ( minTurnsToHit[skill] - sameTargetTurns <= 0) {
		targetX = targetTank.x;
	    } else {
		targetX = targetTank.x;
		// Example on HARD (2 turns): turn 0 misses by 20+2*30=80 plus 0..14, turn 1 by 50 plus
		// 0..14, and turn 2 aims exactly; EASY starts at 20+4*15=80 and shrinks by 15 a turn.
		int offBy = 20 + ((minTurnsToHit[skill] - sameTargetTurns) * (60/minTurnsToHit[skill])) + (Math.abs(World.random.nextInt()) % 15);
		if ( World.random.nextInt() > 0) { offBy *= -1; }
		targetX += offBy;
	    }
	    
	    // Clamps the aim point to the terrain array. targetY stays in heights' fixed-point scale.
	    if ( targetX >= World.heights.length) {
		targetY = World.heights[World.heights.length - 1];
	    } else if ( targetX < 0) {
		targetY = World.heights[0];
	    } else {
		targetY = World.heights[targetX];
	    }
	    
	    int tx, hitY;
	    
	    tx = Math.abs(targetX - tank.x);
	    // Folds both sides to an elevation from horizontal, e.g. 150 gives 30 and 60 gives 60.
	    int degrees = 90-Math.abs(targetAngle - 90);
	    int fpDirCos = MathFP.cos( MathFP.mul(MathFP.toFP(degrees), Tank.PI_OVER_180  ) );
	    int fpDirSin = MathFP.sin( MathFP.mul(MathFP.toFP(degrees), Tank.PI_OVER_180  ) );	
	    
	    // starting from here :
	    // x = v*t*cos(n)
	    // y = v*t*sin(n) - g*t^2
	    // where t = x / v*cos(n);

	    int v = 10;
	    // Raises the speed from 10 until the predicted height at distance tx reaches targetY or
	    // the speed hits MAX_POWER.
	    do {

		// calculate y at x = targetX using given power	
		int fpV = MathFP.toFP(v);
		int fpT = MathFP.div( MathFP.toFP(tx), MathFP.mul( fpV, fpDirCos ) );
		int fpY = MathFP.toFP(tank.y);
		int fpGT2 = MathFP.mul( MathFP.toFP("37"), MathFP.mul(fpT, fpT) );
		int fpVY = MathFP.mul(fpV, fpDirSin);
		fpY = MathFP.add(fpY, MathFP.mul(fpVY ,fpT));
		fpY = MathFP.sub(fpY , fpGT2 );
		// Shifted left by 10 so it compares with heights' fixed-point values.
		hitY = MathFP.toInt(fpY) << 10;

		v ++;

	    } while (hitY < targetY && v < Tank.MAX_POWER);

	    // v was incremented once after the last test, so the power used is v-1.
	    targetPower = v-1;

	    // Restarting turnTime makes the first adjustment steps small.
	    turnTime = 0;
	    newTurn = false;

	}
	
	if (tank.power == targetPower && tank.angle == targetAngle) {
	    newTurn = true;
	    return true;
	} else {
	    turnTime++;
	    adjustPowerAndAngle();
	    return false;
	}
    }
    
    
    /**
     * Moves the angle first and the power only once the angle matches. Steps grow with turnTime
     * (angle 1, 2, 3…, power 2, 4, 6…), and an overshoot is snapped back to the target.
     */
    private void adjustPowerAndAngle() {
        
	if (tank.angle != targetAngle) {
	    if (targetAngle > tank.angle) {
		tank.aimTurretDelta(1*turnTime);
		if (targetAngle < tank.angle) { tank.aimTurret(targetAngle); }
	    }
	    else {
		tank.aimTurretDelta( -1*turnTime );
		if (targetAngle > tank.angle) { tank.aimTurret(targetAngle); }
	    }
	    
	} else if (tank.power > targetPower ) {
	    tank.setPowerDelta( -2 * turnTime );
	    if (tank.power < targetPower ) { tank.setPower(targetPower); }
	} else {
	    tank.setPowerDelta( 2 * turnTime );
	    if (tank.power > targetPower ) { tank.setPower(targetPower); }
	}    

    }
    
    /**
     * skill must be 0..2 because it indexes minTurnsToHit.
     */
    public AIPlayer(int skill) { super(); this.skill = skill; }
}
