package com.garrorex.BG3;

import javax.microedition.lcdui.Canvas;

final class HumanPlayer extends Player {
    
    public final boolean getMove(int gameKey, int keyHoldTime, int keyPressed, boolean repeated) {
	// this method is called in a loop. It returns
	// true if the player wants to fire.
        switch (gameKey) {
	    
	case Canvas.UP:
	    tank.setPowerDelta(keyHoldTime*2);
	    break;
	    
	case Canvas.LEFT:
	    tank.aimTurretDelta( -1*keyHoldTime );
	    break;
	    
	case Canvas.RIGHT:
	    tank.aimTurretDelta( keyHoldTime );
	    break;
	    
	case Canvas.DOWN:
	    tank.setPowerDelta(-2*keyHoldTime);
	    break;
	    
	case Canvas.FIRE:
            return true;
	}
        return false;
    }
}
