/*
 * Drives the game MIDlet end to end inside MicroEmulator through the Phone helper, checking what a
 * player can see or do, from the opening screens to quitting. Every test shares static game state
 * (BattlegroundCanvas.state, World, and the MIDlet and canvas that Phone holds), so each begins
 * with Phone.start, toMenu or startGame, and these restart the MIDlet only when it is not already
 * in the menu or heading there. Keys are pressed on the canvas and released only once a polled
 * condition holds, so every wait ends within Phone.waitFor's 30-second limit.
 */
package com.garrorex.BG3;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job in shared/JOBS.md, through the MIDlet as MicroEmulator runs it. */
public class BGMidTest
{
	@Test
	public void startShowsLogoCreditsTitleThenMenu() throws Exception
	{
		Phone.start();
		// Right after start the canvas shows the logo state, and the two waits below prove that
		// credits come before the title.
		assertEquals(BattlegroundCanvas.EDO_STATE, BattlegroundCanvas.state);
		Phone.waitFor(() -> BattlegroundCanvas.state == BattlegroundCanvas.CREDITS_STATE);
		Phone.waitFor(() -> BattlegroundCanvas.state == BattlegroundCanvas.TITLE_STATE);
		// The title state is not in toMenu's restart list, so this waits for the menu without
		// restarting.
		Phone.toMenu();
	}

	@Test
	public void menuMovesWrapsAndChangesValuesWithinTheUnregisteredLimits() throws Exception
	{
		Phone.toMenu();
		// This is the canvas's own array read by reflection, so later asserts see live values
		// without fetching it again.
		int[] sel = (int[]) Phone.get("menuChoiceSel");
		assertEquals(0, Phone.currentSel());
		// UP from row 0 wraps to the last row, 5, so the menu has six rows.
		menuKey(Canvas.UP);
		assertEquals(5, Phone.currentSel());
		menuKey(Canvas.DOWN);
		menuKey(Canvas.DOWN);
		menuKey(Canvas.DOWN);
		// Three DOWN presses from row 5 go 0, 1, 2, wrapping the other way.
		assertEquals(2, Phone.currentSel());
		menuKey(Canvas.RIGHT);
		menuKey(Canvas.RIGHT);
		assertEquals(2, sel[2]);
		menuKey(Canvas.LEFT);
		assertEquals(1, sel[2]);
		menuKey(Canvas.DOWN);
		menuKey(Canvas.RIGHT);
		// Row 3 moves by one per press as well, from 0 to 1 and back.
		assertEquals(1, sel[3]);
		menuKey(Canvas.LEFT);
		assertEquals(0, sel[3]);
		// Unregistered: one human, one AI, and "Register" in place of MapSize.
		menuKey(Canvas.DOWN);
		menuKey(Canvas.DOWN);
		menuKey(Canvas.DOWN);
		// From row 3, three DOWN presses go 4, 5 and then wrap to 0.
		assertEquals(0, Phone.currentSel());
		menuKey(Canvas.RIGHT);
		menuKey(Canvas.LEFT);
		menuKey(Canvas.DOWN);
		menuKey(Canvas.RIGHT);
		// After RIGHT then LEFT on row 0 and RIGHT on row 1, both counts still read 1.
		assertEquals(1, sel[0]);
		assertEquals(1, sel[1]);
		assertEquals("Register", ((String[]) Phone.get("menuChoiceDescriptions"))[4]);
	}

	/**
	 * Phone.menuKey takes raw key codes, so the game action is first mapped to this device's key.
	 */
	private static void menuKey(int gameAction) throws InterruptedException
	{
		Phone.menuKey(Phone.canvas.getKeyCode(gameAction));
	}

	@Test
	public void startBuildsTheWorldWithTwoNamedTanks() throws Exception
	{
		Phone.startGame();
		Player[] players = Phone.players();
		assertEquals("Human 1", players[0].name);
		assertEquals("AI 1", players[1].name);
		assertTrue(players[1] instanceof AIPlayer);
		assertEquals(2, World.tanks.length);
		// The two tanks are placed more than one tank width apart.
		assertTrue(Math.abs(World.tanks[0].x - World.tanks[1].x) > Tank.width);
		// The terrain holds one height per column.
		assertEquals(World.terrainWidth, World.heights.length);
		assertTrue(World.minimapImageHeight > 0);
		// These text buffers are filled while drawing, so they are polled rather than asserted at
		// once, and power starts at 50.
		Phone.waitFor(() -> Phone.canvas.angleBuffer.toString().equals("Ang: " + Phone.human().angle)
			&& Phone.canvas.powerBuffer.toString().equals("Pow: 50"));
	}

	@Test
	public void arrowsAimWithinBoundsFasterWhileHeldAndFireShoots() throws Exception
	{
		Phone.startGame();
		Tank tank = Phone.human();
		// Holding LEFT reaches angle 0, the lower bound.
		Phone.hold(Canvas.LEFT, () -> tank.angle == 0);
		// last[0] is the angle at the previous poll and last[1] is the largest step seen between
		// two polls.
		int[] last = {0, 0};
		Phone.hold(Canvas.RIGHT, () -> {
			last[1] = Math.max(last[1], tank.angle - last[0]);
			last[0] = tank.angle;
			return tank.angle == 180;
		});
		assertTrue("held keys speed up", last[1] > 1);
		// RIGHT is held on past 180 until keyHoldTime exceeds 3; the angle staying at 180 shows
		// the clamp.
		Phone.hold(Canvas.RIGHT, () -> (Integer) Phone.get("keyHoldTime") > 3);
		assertEquals(180, tank.angle);
		Phone.hold(Canvas.UP, () -> tank.power == Tank.MAX_POWER);
		Phone.hold(Canvas.DOWN, () -> tank.power == 5);
		Phone.hold(Canvas.DOWN, () -> (Integer) Phone.get("keyHoldTime") > 3);
		// Power likewise stops at 5 when DOWN is held on.
		assertEquals(5, tank.power);
		// World.nonInteractive turning true marks the shot in flight.
		Phone.hold(Canvas.FIRE, () -> World.nonInteractive);
		assertTrue(World.numShots > 0);
	}

	@Test
	public void shotCutsACraterDestroysTheTankNearItAndPassesTheTurn() throws Exception
	{
		Phone.startGame();
		// At power 5 the shell lands close to the firing tank.
		Phone.hold(Canvas.DOWN, () -> Phone.human().power == 5);
		// A copy is taken because the crater lowers World.heights in place.
		int[] before = World.heights.clone();
		Phone.hold(Canvas.FIRE, () -> World.nonInteractive);
		Phone.waitFor(() -> BattlegroundCanvas.state == BattlegroundCanvas.GAME_OVER);
		int hitX = Phone.human().hitX;
		// The hit lands within 12 columns of the human's tank, close enough to destroy it.
		assertTrue(Math.abs(hitX - Phone.human().x) < 12);
		assertTrue(World.heights[hitX] < before[hitX]);
		assertTrue(Phone.human().health <= 0);
		assertEquals(100, World.tanks[1].health);
		// With the human destroyed the turn passes to index 1, the AI, which wins untouched.
		assertEquals(1, BattlegroundCanvas.currentPlayerI);
	}

	@Test
	public void aiScrollsToItsTankAimsAndFiresByItself() throws Exception
	{
		Phone.startGame();
		Tank ai = World.tanks[1];
		// These values are recorded so a change in either shows the AI has started aiming.
		int angle = ai.angle, power = ai.power;
		Phone.fireAway();
		Phone.waitFor(() -> BattlegroundCanvas.currentPlayerI == 1 && (ai.angle != angle || ai.power != power));
		// The view centres on the AI tank, clamped to [w2, terrainWidth - w2 - 1]; for example, a
		// tank at x below w2 gives centerX equal to w2.
		assertEquals(Math.max(World.w2, Math.min(ai.x, World.terrainWidth - World.w2 - 1)), World.centerX);
		Phone.waitFor(() -> World.nonInteractive);
		// It is still the AI's turn while its own shot flies.
		assertEquals(1, BattlegroundCanvas.currentPlayerI);
	}

	@Test
	public void scrollCommandPansOnAHumanTurnOnly() throws Exception
	{
		Phone.startGame();
		Tank tank = Phone.human();
		// scrollTo returns true while the view still moves, so this waits until the view has
		// settled on the tank.
		Phone.waitFor(() -> !World.scrollTo(tank.x));
		int angle = tank.angle, center = World.centerX;
		Phone.midlet.commandAction(Phone.command("Scroll"), Phone.canvas);
		// At the left edge (centerX equal to w2) the view can only pan right; elsewhere panning
		// left has room.
		int direction = center == World.w2 ? Canvas.RIGHT : Canvas.LEFT;
		Phone.hold(direction, () -> Math.abs(World.centerX - center) > 20);
		// In scroll mode the arrows pan the view and leave the turret alone.
		assertEquals(angle, tank.angle);
		// Toggling again turns scroll mode off, as its false result shows.
		assertFalse(Phone.canvas.toggleScrollMode());
		Phone.fireAway();
		Phone.waitFor(() -> BattlegroundCanvas.currentPlayerI == 1 && !World.nonInteractive);
		Phone.midlet.commandAction(Phone.command("Scroll"), Phone.canvas);
		// On the AI's turn the Scroll command leaves scroll mode off.
		assertFalse((Boolean) Phone.get("scrollMode"));
	}

	@Test
	public void weaponCommandIsNotOfferedUnregistered() throws Exception
	{
		Phone.startGame();
		assertEquals(BGMid.NOT_REGISTERED, BGMid.registeredState());
		assertNotNull(Phone.command("Scroll"));
		assertNull(Phone.command("Weapon"));
	}

	@Test
	public void gameOverNamesTheWinnerThenFireLeadsThroughTheReminderToTheMenu() throws Exception
	{
		Phone.startGame();
		Phone.hold(Canvas.DOWN, () -> Phone.human().power == 5);
		// A power-5 shot destroys the human's own tank, as in the crater test, so the game ends.
		Phone.hold(Canvas.FIRE, () -> BattlegroundCanvas.state == BattlegroundCanvas.GAME_OVER);
		// At game over, currentPlayerI indexes the winner.
		assertEquals("AI 1", Phone.players()[BattlegroundCanvas.currentPlayerI].name);
		Phone.waitFor(() -> Phone.canvas.numExplosions > 0);
		Phone.hold(Canvas.FIRE, () -> BattlegroundCanvas.state != BattlegroundCanvas.GAME_OVER);
		// Unregistered, leaving game over goes to the registration reminder rather than straight
		// to the menu.
		assertEquals(BattlegroundCanvas.REGISTRATION_REMINDER_STATE, BattlegroundCanvas.state);
		Phone.toMenu();
		// Back in the menu the Scroll command is no longer offered.
		assertNull(Phone.command("Scroll"));
	}

	@Test
	public void registrationRefusesWrongAndEmptyCodesAndKeepsTheChallenge() throws Exception
	{
		Phone.toMenu();
		// Row 4 is the Register entry.
		Phone.choose(4);
		assertEquals(BattlegroundCanvas.REGISTRATION_CODE_STATE, BattlegroundCanvas.state);
		for (char digit : "12345".toCharArray())
		{
			// Each digit key is held until regCode has grown by exactly that digit, so no press is
			// lost or repeated.
			String typed = BattlegroundCanvas.regCode + digit;
			Phone.holdKey(digit, () -> BattlegroundCanvas.regCode.equals(typed));
		}
		assertRefused();
		// A second attempt starts from an empty code, and the empty code is refused too.
		Phone.choose(4);
		assertEquals("", BattlegroundCanvas.regCode);
		assertRefused();

		int challenge = BGMid.challenge;
		// The challenge and response are stored as two ints in record 1 of "RegInfo", challenge
		// first.
		BGMid.writeChallengeResponse(challenge, 12345);
		RecordStore store = RecordStore.openRecordStore("RegInfo", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		assertEquals(challenge, in.readInt());
		assertEquals(12345, in.readInt());
		// Clearing the cached challenge makes registeredState read it back from the store; 12345
		// is still not a valid response.
		BGMid.challenge = -1;
		assertEquals(BGMid.NOT_REGISTERED, BGMid.registeredState());
		assertEquals(challenge, BGMid.challenge);
	}

	private static void assertRefused() throws Exception
	{
		// The message is cleared so that the wait below can only match the message produced by
		// this attempt.
		BattlegroundCanvas.registrationMessage = "";
		Phone.hold(Canvas.FIRE, () -> BattlegroundCanvas.state == BattlegroundCanvas.REGISTRATION_CODE_CONFIRMATION);
		Phone.waitFor(() -> BattlegroundCanvas.registrationMessage.contains("appears to be incorrect"));
		Phone.toMenu();
	}

	@Test
	public void quitEndsTheMidlet() throws Exception
	{
		Phone.toMenu();
		Phone.midlet.commandAction(Phone.command("Quit"), Phone.canvas);
		// After Quit the emulator's current MIDlet is no longer this one.
		assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
