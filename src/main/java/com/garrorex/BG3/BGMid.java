/*
 * Runs the game as a MIDlet: it creates the canvas, swaps its soft-key commands between game and
 * menu, and handles them. It also keeps a registration check in a record store named "RegInfo".
 * Record 1 holds two ints, a challenge and a response. The first call to registeredState creates
 * that record with a random challenge, or reads it back and checks the response through
 * challengeResponse. A code the user enters is checked the same way and then written back.
 */
package com.garrorex.BG3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class BGMid extends MIDlet implements CommandListener
{
    /**
     * Set by the constructor and used by quitApp, which clears it after notifyDestroyed.
     */
    private static BGMid instance;

    /**
     * gameState, menuState and commandAction use this, so they need startApp to have run first.
     */
    private static BattlegroundCanvas canvas;

    static final Command scrollCommand = new Command("Scroll", Command.OK, 1);
    static final Command weaponCommand = new Command("Weapon", Command.BACK, 1);

    private final Display display;

    private static RecordStore myStore;

    public static final int NOT_REGISTERED = 0,
	FREE_REGISTERED = 1, MONEY_REGISTERED = 2;

    public BGMid() {
        instance = this;
        display = Display.getDisplay(this);
    }

    public void pauseApp() {
    }

    public void destroyApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    protected void startApp() throws MIDletStateChangeException {

        // Only Quit is added here. Scroll and Weapon are added or removed by gameState and
        // menuState.
        canvas = new BattlegroundCanvas(this);
	canvas.setCommandListener(this);
	canvas.setFullScreenMode(true);
	canvas.addCommand(quitCommand);

        display.setCurrent(canvas);
        canvas.start();
    }

    public static void gameState() {
	canvas.removeCommand(backCommand);
	// Weapon is only offered when the stored code checks as paid. registeredState may open the
	// record store on this call.
	if ( MONEY_REGISTERED == registeredState() ) canvas.addCommand(weaponCommand);
	canvas.addCommand(scrollCommand);

    }

    public static void menuState() {
	if ( MONEY_REGISTERED == registeredState() ) canvas.removeCommand(weaponCommand);
	canvas.removeCommand(scrollCommand);
    }

    /**
     * Commands are matched by identity against the static instances.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == quitCommand) {
	    destroyApp(false);
	    notifyDestroyed();
        }
	else if (c == scrollCommand) {
	    canvas.toggleScrollMode();
	}
	else if (c == weaponCommand) {
	    canvas.changeWeapon();
	}
    }




    /**
     * Returns 0, 1 or 2 (NOT_, FREE_ or MONEY_REGISTERED) and sets the message the canvas shows.
     * Either accepted kind is written to the store; a rejected one is not.
     */
    public static final int getAndWriteChallengeResponse(int response)
    {
	int responseOK = challengeResponse(response);
	if (responseOK == 0) { //reject
	    BattlegroundCanvas.registrationMessage =
		"The code you have entered appears to be incorrect.\n" +
		"Please try again.\n";
	} else {  // accept
	    writeChallengeResponse(challenge,response);
	    if ( 1 == responseOK ) {
	    BattlegroundCanvas.registrationMessage =
		"Thanks for leeting me know you enjoy Battleground!\n";
	    }
	    else if (2 == responseOK) {
		BattlegroundCanvas.registrationMessage =
		    "Thanks for paying for Battleground!\n" +
		    "You have helped to make the world a better place!\n";
	    }
	}
	return responseOK;
    }

    private static Command backCommand = new Command("Back", Command.BACK, 1);
    private static Command quitCommand = new Command("Quit", Command.EXIT, 1);


/**
 * Values 1 and 2 are later compared against registerState directly, matching FREE_REGISTERED and
 * MONEY_REGISTERED.
 */
private static final int JUST_STARTED = 0, REGISTERED = 1, RECORDSTORE_PROBLEM = 3;

private static int registerState = JUST_STARTED;

/**
 * Loaded from record 1 by registeredState, then read by challengeResponse.
 */
public static int challenge;
private static int response;



/**
 * Replaces record 1 with the two ints, 8 bytes. Record store errors, and the IOException rethrown
 * as one, are swallowed, so a failed write is silent.
 */
public static void writeChallengeResponse(int challenge, int response)
{
    try {
	myStore = RecordStore.openRecordStore("RegInfo",true);
	try {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(baos);
	    dos.writeInt(challenge);
	    dos.writeInt(response);
	    byte[] b = baos.toByteArray();
	    dos.close();
	    // In a fresh store the first addRecord gets id 1, which registeredState creates before any
	    // write.
	    myStore.setRecord(1,b,0,b.length);
	    // clean up
	    myStore.closeRecordStore();
	    myStore = null;
	} catch (IOException ioe) {
	    // replace exception as a RecordStoreException 
	    throw new RecordStoreException();
	}
    } catch (RecordStoreException e) {
    }
}

/**
 * Only a cached FREE_REGISTERED or a record store problem skips the store. Otherwise registerState
 * stays JUST_STARTED and each call reopens the store and checks again.
 */
public static int registeredState()
{

    if ( registerState == RECORDSTORE_PROBLEM ) return NOT_REGISTERED;
    if ( registerState == JUST_STARTED ) {
	try {
	    myStore = RecordStore.openRecordStore("RegInfo",true);
	    if (myStore.getNumRecords() == 0 ) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
		    
		    // write challenge
		    Random r = new Random();
		    // Gives a challenge in 0..99999, and the read below applies the same % 100000.
		    int newChallenge = Math.abs(r.nextInt()) % 100000;
		    r = null;
		    dos.writeInt(newChallenge);
		    
		    // write response
		    int newResponse = 0;
		    dos.writeInt(newResponse);
		    
		    byte[] b = baos.toByteArray();
		    dos.close();
		    myStore.addRecord(b,0,b.length);
		    
		    // clean up
		    myStore.closeRecordStore();
		    myStore = null;
		} catch (IOException ioe) {
		    // replace exception as a RecordStoreException 
		    throw new RecordStoreException();
		}
		// A new record always has response 0, so it is reported unregistered without checking.
		return NOT_REGISTERED; // tell the user to pony up the $ :)
	    } else {
		try {
		    byte[] data = myStore.getRecord(1);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			challenge = Math.abs(dis.readInt()) % 100000;
			response = Math.abs(dis.readInt());
			dis.close();
		} catch (IOException ioe) {
		    // replace exception as a RecordStoreException
		    throw new RecordStoreException();
		}
	    }    
	} catch (RecordStoreException e) { // problem accessing device or recordstore
	    // set the regstate, clean up if necessary
	    registerState = RECORDSTORE_PROBLEM;
	    // Closes the store if it was opened before the failure, ignoring a second error.
	    if (myStore != null) {
		try {
		    myStore.closeRecordStore();
		} catch (RecordStoreException e1) {
		}
	    }
	    myStore = null;
	    // device in a locked or transient state
	    return NOT_REGISTERED;
	}
	// check the stored response against the challenge
	int respOK = challengeResponse(response);
	return respOK;
    }
    if ( 1 == registerState ) return FREE_REGISTERED;
    if ( 2 == registerState ) return MONEY_REGISTERED;
    return NOT_REGISTERED;
}


/**
 * Also stores resp in the static response. Example: challenge 100 gives 1300 % 971 = 329 and
 * freeAdd 329, so 329 is the free code and 658 the paid one. Because challenge is at most 99999,
 * challenge*13 cannot overflow.
 */
public static int challengeResponse(int resp)
{
    response = resp;
    final int step1 = challenge * 13;
    final int step2 = step1 % 971;
    final int freeAdd = step2 % 567;
    if ( response == step2 ) {
	// Only the free result is cached in registerState. A paid match is rechecked on each
	// registeredState call.
	registerState = FREE_REGISTERED;
	return FREE_REGISTERED;
    }
    if ( response == step2 + freeAdd ) {
	return MONEY_REGISTERED;
    } else return NOT_REGISTERED;
    
    
}


}
