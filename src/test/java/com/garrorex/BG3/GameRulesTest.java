package com.garrorex.BG3;

import static org.junit.Assert.*;

import org.junit.Test;

/** The rules that the jobs rest on. */
public class GameRulesTest
{
	@Test
	public void scrollReachesItsTargetWithoutPassingIt() throws Exception
	{
		Phone.toMenu();
		new World(176, 220, 2, true, 1);
		int target = 600, calls = 0;
		while (World.scrollTo(target))
		{
			assertTrue(World.centerX <= target);
			assertTrue(++calls <= 11);
		}
		assertEquals(target, World.centerX);
	}

	@Test
	public void theNextPlayerWalkSkipsDeadTanks() throws Exception
	{
		Phone.startGame();
		World.tanks[1].health = 0;
		Phone.fireAway();
		Phone.waitFor(() -> BattlegroundCanvas.state == BattlegroundCanvas.GAME_OVER);
		assertEquals(0, BattlegroundCanvas.currentPlayerI);
		assertEquals("Human 1", Phone.players()[0].name);
	}

	@Test
	public void startIsRefusedWithNoHuman() throws Exception
	{
		Phone.toMenu();
		int[] sel = (int[]) Phone.get("menuChoiceSel");
		sel[0] = 0;
		sel[1] = 2;
		try
		{
			Phone.choose(5);
			assertEquals(BattlegroundCanvas.OPTIONS_STATE, BattlegroundCanvas.state);
		}
		finally
		{
			sel[0] = 1;
			sel[1] = 1;
		}
	}
}
