/*
 * Checks lower-level game rules: scroll stepping, building narrower terrain when image memory runs
 * short, the turn order skipping a dead tank, and refusing to start a game with no human. Some
 * tests build World directly with a 176-pixel-wide screen rather than through the menu. The memory
 * test swaps MicroEmulator's static device for proxies seen only by the building thread, and
 * restores it in a finally block. The start-refusal test writes menu values straight into the
 * canvas's array and restores the defaults afterwards.
 */
package com.garrorex.BG3;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;

/** The rules that the jobs rest on. */
public class GameRulesTest
{
	@Test
	public void scrollReachesItsTargetWithoutPassingIt() throws Exception
	{
		Phone.toMenu();
		new World(176, 220, 2, true, 1);
		int target = 600, calls = 0;
		// Each call moves the view one step and returns true while it moved; the view must never
		// pass 600 and must arrive within 11 steps.
		while (World.scrollTo(target))
		{
			assertTrue(World.centerX <= target);
			assertTrue(++calls <= 11);
		}
		assertEquals(target, World.centerX);
	}

	@Test
	public void aWorldTooWideForTheDeviceMemoryIsBuiltNarrower() throws Exception
	{
		Phone.toMenu();
		Device device = DeviceFactory.getDevice();
		DeviceDisplay display = device.getDeviceDisplay();
		// DeviceFactory keeps the current device in a static field named "device", which is
		// replaced through reflection.
		Field current = DeviceFactory.class.getDeclaredField("device");
		current.setAccessible(true);
		// Only calls made from this thread see the small display, so the drawing threads keep the
		// real one.
		Thread builder = Thread.currentThread();
		// While this thread builds the world, the device has memory for images up to three screens
		// wide. The first image that fits gives the device back, since drawing needs its own display.
		Object small = Proxy.newProxyInstance(getClass().getClassLoader(), display.getClass().getInterfaces(),
			(p, m, a) -> {
				// A two-argument createImage receives the width first, then the height.
				if (m.getName().equals("createImage") && a.length == 2)
				{
					// Any image wider than 3 × 176 = 528 pixels fails, which forces the world to
					// retry with a narrower width.
					if ((Integer) a[0] > 3 * 176)
					{
						throw new OutOfMemoryError();
					}
					current.set(null, device);
				}
				return m.invoke(display, a);
			});
		current.set(null, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Device.class},
			(p, m, a) -> m.getName().equals("getDeviceDisplay") && Thread.currentThread() == builder
				? small : m.invoke(device, a)));
		try
		{
			new World(176, 220, 2, true, 2);
		}
		finally
		{
			// The real device is restored even if the build throws, so later tests draw normally.
			current.set(null, device);
		}
		// The terrain ends up exactly 528 columns wide, the widest that fit.
		assertEquals(3 * 176, World.terrainWidth);
		assertEquals(World.terrainWidth, World.heights.length);
	}

	@Test
	public void theNextPlayerWalkSkipsDeadTanks() throws Exception
	{
		Phone.startGame();
		// With the AI dead before the human fires, the turn walk has no other live tank to pass
		// to.
		World.tanks[1].health = 0;
		Phone.fireAway();
		Phone.waitFor(() -> BattlegroundCanvas.state == BattlegroundCanvas.GAME_OVER);
		// The walk skips the dead AI and comes back to the human at index 0.
		assertEquals(0, BattlegroundCanvas.currentPlayerI);
		assertEquals("Human 1", Phone.players()[0].name);
	}

	@Test
	public void startIsRefusedWithNoHuman() throws Exception
	{
		Phone.toMenu();
		int[] sel = (int[]) Phone.get("menuChoiceSel");
		// Zero humans and two AIs are written directly, past the unregistered limits the menu keys
		// enforce.
		sel[0] = 0;
		sel[1] = 2;
		try
		{
			// Row 5 starts the game, but with no human the canvas stays in the menu.
			Phone.choose(5);
			assertEquals(BattlegroundCanvas.OPTIONS_STATE, BattlegroundCanvas.state);
		}
		finally
		{
			// The one-human, one-AI values are put back so that later tests start from them.
			sel[0] = 1;
			sel[1] = 1;
		}
	}
}
