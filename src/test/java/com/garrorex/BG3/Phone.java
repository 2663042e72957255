package com.garrorex.BG3;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: the MIDlet started in MicroEmulator without a window, driven as the host drives it. */
final class Phone
{
	static BGMid midlet;
	static BattlegroundCanvas canvas;

	/** Starts the MIDlet anew, as the host does, after stopping the one before it. */
	static void start() throws Exception
	{
		if (canvas != null)
		{
			waitFor(() -> !World.nonInteractive);
			Thread old = (Thread) get("animationThread");
			old.interrupt();
			old.join();
			World.numShots = 0;
		}
		Headless.main(new String[] {"--appclassloader", "system", BGMid.class.getName()});
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof BGMid
			&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof BattlegroundCanvas);
		midlet = (BGMid) MIDletBridge.getCurrentMIDlet();
		canvas = (BattlegroundCanvas) Display.getDisplay(midlet).getCurrent();
		// Each start draws a new challenge into an empty store, and some challenges pass with the
		// stored response 0. While the logo shows, one fixed challenge with no response replaces it.
		BGMid.registeredState();
		BGMid.writeChallengeResponse(12345, 0);
	}

	/** Waits for the menu, starting the MIDlet first unless it is in the menu or on its way there. */
	static void toMenu() throws Exception
	{
		int s = BattlegroundCanvas.state;
		if (canvas == null || MIDletBridge.getCurrentMIDlet() != midlet || s == BattlegroundCanvas.GAME_STATE
			|| s == BattlegroundCanvas.GAME_OVER || s == BattlegroundCanvas.REGISTRATION_CODE_STATE)
		{
			start();
		}
		waitFor(() -> BattlegroundCanvas.state == BattlegroundCanvas.OPTIONS_STATE);
		// A key without a game action: once the menu has handled it, the menu has been set up.
		menuKey(Canvas.KEY_STAR);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	/** Presses the key of a game action, holds it until the condition holds, and releases it. */
	static void hold(int gameAction, BooleanSupplier until) throws InterruptedException
	{
		holdKey(canvas.getKeyCode(gameAction), until);
	}

	static void holdKey(int keyCode, BooleanSupplier until) throws InterruptedException
	{
		canvas.keyPressed(keyCode);
		waitFor(until);
		canvas.keyReleased(keyCode);
	}

	/** A private field of the canvas. */
	static Object get(String name)
	{
		try
		{
			Field f = BattlegroundCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(canvas);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	static int currentSel()
	{
		return (Integer) get("currentSel");
	}

	static Player[] players()
	{
		return (Player[]) get("players");
	}

	/** The commands the host shows for the canvas. */
	static Vector<?> commands() throws Exception
	{
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector<?>) m.invoke(canvas);
	}

	static Command command(String label) throws Exception
	{
		for (Object c : commands())
		{
			if (((Command) c).getLabel().equals(label))
			{
				return (Command) c;
			}
		}
		return null;
	}

	/** Presses a key in the menu and releases it once the menu has handled it. */
	static void menuKey(int keyCode) throws InterruptedException
	{
		holdKey(keyCode, () -> (Integer) get("lastGameKey") == -10);
	}

	/** Moves to a menu row and presses FIRE on it. */
	static void choose(int row) throws InterruptedException
	{
		while (currentSel() != row)
		{
			menuKey(canvas.getKeyCode(Canvas.DOWN));
		}
		menuKey(canvas.getKeyCode(Canvas.FIRE));
	}

	/** From the menu, starts a game: the first turn is the human's. */
	static void startGame() throws Exception
	{
		toMenu();
		choose(5);
		waitFor(() -> BattlegroundCanvas.state == BattlegroundCanvas.GAME_STATE);
	}

	static Tank human()
	{
		return World.tanks[0];
	}

	/** Turns the human's turret away from the AI's tank and fires at power 50, well short of both tanks. */
	static void fireAway() throws InterruptedException
	{
		if (World.tanks[1].x > human().x)
		{
			hold(Canvas.LEFT, () -> human().angle <= 45);
		}
		else
		{
			hold(Canvas.RIGHT, () -> human().angle >= 135);
		}
		hold(Canvas.FIRE, () -> World.nonInteractive);
	}
}
