package com.garrorex.BG3;

public abstract class Player {
    Tank tank; // this player's tank
    
    String name; // this player's name
    public abstract boolean getMove(int gameKey, int keyHoldTime, int keyPressed, boolean repeated);
    
    public void setTank(Tank tank) { this.tank = tank; }
}
