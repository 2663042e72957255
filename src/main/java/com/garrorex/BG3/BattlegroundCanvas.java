/*
 * Runs a full-screen game canvas as a state machine whose current screen is held in the static
 * state field: logo splash, credits, title, options menu, registration code entry and
 * confirmation, turn-based play, and game over. paint draws whatever state is set, and the splash
 * and game-over painters also count frames in timer and switch state when it expires. A separate
 * thread started by start() runs run(), which polls the key fields written by
 * keyPressed/keyReleased every WAIT_TIME ms, drives menu choices and turns, and calls repaint. The
 * single introImage slot is reused for each splash, the credits text and the faded menu
 * background; nulling it makes the menu rebuild.
 */
package com.garrorex.BG3;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class BattlegroundCanvas
	extends Canvas
	implements Runnable
{
	/**
	 * Number of counted ticks a timed screen stays up; timer grows once per paint on splash and
	 * game-over screens and once per loop pass on the confirmation screen.
	 */
	private static final int TIMER_TIME = 40;
	/**
	 * run keeps looping only while this field still refers to the running thread, so start()
	 * replacing it ends any earlier loop at its next check.
	 */
	private static Thread animationThread;
	public static int width;
	private static int height;
	/**
	 * Holds one of the state constants below; both the painting code and the run thread read and
	 * change it.
	 */
	public static int state;
	/**
	 * Reset to 0 on each timed transition so the next screen counts from zero.
	 */
	private static int timer;
	private static World world;
	public static final int GAME_STATE = 0;
	public static final int EDO_STATE = 1;
	public static final int TITLE_STATE = 2;
	public static final int GAME_OVER = 4;
	public static final int OPTIONS_STATE = 5;
	public static final int REGISTRATION_REMINDER_STATE = 6;
	public static final int REGISTRATION_CODE_STATE = 7;
	public static final int REGISTRATION_CODE_CONFIRMATION = 8;
	public static final int CREDITS_STATE = 9;
	
	public static final int startState = EDO_STATE;
	
	/**
	 * Shared image slot, in turn the logo, the credits text image, the title image and the faded
	 * menu background; set to null to free memory and to signal redrawMenu and the options loop to
	 * rebuild the menu.
	 */
	private static Image introImage;
	private Player[] players;
	/**
	 * Index into players of the tank whose turn it is; run moves it to the next living player
	 * after each shot.
	 */
	static int currentPlayerI;

	/**
	 * Indexed by the current tank's shot value; the constructor loads slots 0 and 1.
	 */
	private Image[] shotImages = new Image[3];

	public BattlegroundCanvas(MIDlet parent)
	{
		super();
		// Full-screen mode is set before reading getWidth/getHeight so the stored size is the
		// whole display.
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
		timer = 0;
		state = startState;
		try
		{
			shotImages[0] = Image.createImage("/images/Single.png");
			shotImages[1] = Image.createImage("/images/MIRV.png");
			introImage = Image.createImage("/images/edo.png");
		}
		catch (IOException ioe)
		{
			// If any image fails to load, the splash sequence is bypassed by jumping straight to
			// GAME_STATE.
			state = GAME_STATE;
		}

		// Both HUD buffers keep a five-character prefix that paint truncates back to before
		// appending the new value.
		powerBuffer = new StringBuffer("Pow: ");
		angleBuffer = new StringBuffer("Ang: ");
		// Line height plus a 2-pixel gap.
		fontSpacing = font.getHeight() + 2;
	}
	
	/**
	 * Small monospace bold font used for the HUD values and the credits text.
	 */
	static final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	int fontSpacing;
	StringBuffer angleBuffer;
	StringBuffer powerBuffer;
	StringBuffer healthBuffer;
	
	/**
	 * Dispatches on state; the game branch draws the world, then a white HUD strip below the
	 * terrain and minimap with angle on the left, power on the right, the selected shot image in
	 * the middle and the player's name at the tank.
	 */
	public final void paint(Graphics g)
	{
		if (state == GAME_STATE)
		{
			World.advanceOneFrame(g);
			if (false == World.nonInteractive && null != currentPlayer)
			{
		        g.setColor(255, 255, 255);
		        // The strip starts below the terrain and minimap images, where the HUD text is
		        // anchored to the screen bottom.
		        g.fillRect(0, World.terrainImageHeight + World.minimapImageHeight, width, height - World.terrainImageHeight);
		        
				// Keeps the first five characters, "Ang: ", and drops the old value.
				angleBuffer.delete(5, angleBuffer.length());
				angleBuffer.append(currentPlayer.tank.angle);
				g.setColor(0);
				g.drawString(angleBuffer.toString(), 0, height, Graphics.BOTTOM | Graphics.LEFT);
				
				powerBuffer.delete(5, powerBuffer.length());
				powerBuffer.append(currentPlayer.tank.power);
				g.drawString(powerBuffer.toString(), width, height, Graphics.BOTTOM | Graphics.RIGHT);
				
				// The shot image is anchored bottom-centre, between the angle and power strings.
				g.drawImage(shotImages[players[currentPlayerI].tank.shot], width / 2, height, Graphics.BOTTOM | Graphics.HCENTER);
				
				g.setColor (0);
				g.setFont (menuBold);
				// A tank within 30 pixels of the world bottom gets its name 15 pixels below
				// instead of 15 above so the label stays on screen; the x term turns the world x
				// into screen x relative to the view centre.
				if (players[currentPlayerI].tank.drawY > World.height - 30)
				{
					g.drawString (players[currentPlayerI].name, players[currentPlayerI].tank.x - World.centerX + width / 2, World.minimapImageHeight + players[currentPlayerI].tank.drawY + 15, Graphics.BOTTOM | Graphics.HCENTER);
				}
				else
				{
					g.drawString (players[currentPlayerI].name, players[currentPlayerI].tank.x - World.centerX + width / 2, World.minimapImageHeight + players[currentPlayerI].tank.drawY - 15, Graphics.BOTTOM | Graphics.HCENTER);
				}
			}
		}
		else if (state == REGISTRATION_REMINDER_STATE)
		{
			nagForRegistration(g);
		}
		else if (state == EDO_STATE)
		{
			edoState(g);
		}
		else if (state == CREDITS_STATE)
		{
			creditsState(g);
		}
		else if (state == TITLE_STATE)
		{
			titleState(g);
		}
		else if (state == GAME_OVER)
		{
			gameOverState(g);
		}
		else if (state == OPTIONS_STATE)
		{
			// previousSel is set to -1 and only ever decremented, while currentSel stays at 0 or
			// above, so the menu is redrawn on each paint in this state.
			if (currentSel != previousSel)
			{
				redrawMenu(g);
			}
		}
		else if (state == REGISTRATION_CODE_STATE)
		{
			g.drawImage(introImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			// Every message passed to drawCenteredMessage ends in a newline because its last line
			// is drawn only when a newline token follows it.
			String message = new StringBuffer("Challenge code: ").append(BGMid.challenge).append("\n").toString();
			String message2 = "Please go to tankgame.example/register and get a response code\n";
			final int lineHeight = menuBold.getHeight();
			g.setColor(0x00FFFFFF);
			// A white box as wide as the title image, starting three lines above centre and 1.5
			// lines tall, sits behind the challenge line on the faded background.
			g.fillRect(width / 2 - fadedBattlegroundWidth / 2, height  / 2 - lineHeight * 3, fadedBattlegroundWidth, lineHeight * 3 / 2);
			g.setColor(0);
			// Each call returns the y below its last line, so the three messages stack.
			int y = drawCenteredMessage(g, message, 5, height / 2 - lineHeight * 3, width - 10, menuBold);
			y = drawCenteredMessage(g, message2, 5, y, width - 10, font);
			drawCenteredMessage(g, new StringBuffer(String.valueOf(regCode)).append("\n").toString(), 5, y, width - 10, menuBold);
		}
		else if (state == REGISTRATION_CODE_CONFIRMATION)
		{
			g.drawImage(introImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setColor(0);
			final int lineHeight = menuBold.getHeight();
			drawCenteredMessage(g, registrationMessage, 5, height  / 2 - lineHeight * 3, width - 10, font);
		}
	}

	/**
	 * Splits msg into words at spaces and newlines, then greedily fills lines up to width pixels,
	 * drawing each centred at (x + width) / 2 and 1.5 font heights apart, and returns the y below
	 * the last line. Text after the final space or newline is never tokenised. For "Ang 1\n":
	 * tokens "Ang", "1", "\n"; line becomes "Ang", then "Ang 1", and the newline draws it and
	 * returns y + 1.5 heights.
	 */
	private int drawCenteredMessage(Graphics g, String msg, int x, int y, int width, Font f)
	{
		// The read loop stops at the first null, so a message may produce at most 49 tokens, each
		// newline counting as one.
		String[] tokens = new String[50];
		int tokenI = 0;
		int lastWordPos = 0;
		for (int pos = 0; pos < msg.length(); pos++)
		{
			char here = msg.charAt(pos);
			if (here == '\n' || here == ' ')
			{
				tokens[tokenI++] = msg.substring(lastWordPos, pos);
				lastWordPos = pos + 1;
				if (here == '\n')
				{
					// The literal itself is stored so the identity test below recognises newline
					// tokens; substrings are separate objects and never match it.
					tokens[tokenI++] = "\n";
				}
			}
		}
		
		tokenI = 0;
		String line = "";
		String word;
		g.setFont(f);
		int lineY = y;
		while ((word = tokens[tokenI++]) != null)
		{
			// A line is flushed on a newline token or when adding the next word would exceed
			// width; the overflowing word then starts the next line.
			if (word == "\n" || f.stringWidth(new StringBuffer(String.valueOf(line)).append(" ").append(word).toString()) > width)
			{
				g.drawString(line, (x + width) / 2, lineY, Graphics.TOP | Graphics.HCENTER);
				lineY += 3 * f.getHeight() / 2;

				if ("\n" == word)
				{
					line = "";
				}
				else
				{
					line = word;
				}
			}
			else
			{
				// Identity test against the literal that line was last set to, so the first word
				// on a line gets no leading space.
				if (line == "")
				{
					line = word;
					continue;
				}
				line = new StringBuffer(String.valueOf(line)).append(" ").append(word).toString();
			}
		}
		return lineY;
	}

	/**
	 * Digits typed on the registration code screen, parsed to an int on confirmation.
	 */
	public static String regCode = "";
	/**
	 * Top y of each menu row, filled by setupMenu.
	 */
	private static int[] menuTextYs;

	/**
	 * Shows the title image framed by a 1-pixel border; after TIMER_TIME paints it frees the image
	 * and enters the options state, where the run loop finds introImage null and builds the menu.
	 */
	private void titleState(Graphics g)
	{
		g.setFont(font);
		g.setColor(0x00FFFFFF);
		g.fillRect(0, 0, width, height);
		g.setColor(0);
		g.drawRect(width / 2 - introImage.getWidth() / 2 - 1, height / 2 - introImage.getHeight() / 2 - 1, introImage.getWidth() + 1, introImage.getHeight() + 1);
		g.drawImage(introImage, width / 2 - introImage.getWidth() / 2, height / 2 - introImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
		++timer;
		if (timer > TIMER_TIME)
		{
			introImage = null;
			System.gc();
			g.setColor(0x00FFFFFF);
			state = OPTIONS_STATE;
		}
	}

	/**
	 * Shows the credits image built in edoState; on expiry it loads the title image for
	 * titleState, falling back to GAME_STATE if that fails.
	 */
	private void creditsState(Graphics g)
	{
		g.setColor(0x00FFFFFF);
		g.fillRect(0, 0, width, height);
		g.setColor(0);
		++timer;
		g.drawImage(introImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
		if (timer > TIMER_TIME)
		{
			introImage = null;
			System.gc();
			state = TITLE_STATE;
			try
			{
				timer = 0;
				introImage = Image.createImage("/images/title.png");
			}
			catch (IOException ioe)
			{
				state = GAME_STATE;
			}
		}
	}

	/**
	 * Shows the framed logo with a caption 9 pixels below it; on expiry it builds the credits
	 * image for creditsState.
	 */
	private void edoState(Graphics g)
	{
		g.setColor(0x00FFFFFF);
		g.fillRect(0, 0, width, height);
		g.setColor(0);
		g.drawRect(width / 2 - introImage.getWidth() / 2 - 1, height / 2 - introImage.getHeight() / 2 - 1, introImage.getWidth() + 1, introImage.getHeight() + 1);
		g.drawImage(introImage, width / 2 - introImage.getWidth() / 2, height / 2 - introImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
		++timer;
		g.drawString("tankgame.example", width / 2, height / 2 + introImage.getHeight() / 2 + 9, Graphics.TOP | Graphics.HCENTER);
		if (timer > TIMER_TIME)
		{
			introImage = null;
			System.gc();
			state = CREDITS_STATE;
			timer = 0;
			g.setColor(0x00FFFFFF);
			String message = "Programming:\nSam Porter\n\nGraphics:\nLee Tamas\n)";
			// This first pass draws white on the freshly whitened screen, so it serves only to
			// measure the text height.
			int textHeight = drawCenteredMessage(g, message, 0, 0, width, font);
			if (textHeight > height)
			{
				// The variant without the blank line between the two sections is used when the
				// first does not fit the screen height.
				message = "Programming:\nSam Porter\nGraphics:\nLee Tamas\n)";
				textHeight = drawCenteredMessage(g, message, 0, 0, width, font);
			}
			
			// A mutable image exactly one text block tall, drawn in black, is what creditsState
			// centres.
			introImage = Image.createImage(width, textHeight);
			Graphics introGraphics = introImage.getGraphics();
			introGraphics.setColor(0);
			drawCenteredMessage(introGraphics, message, 0, 0, width, font);
		}
	}

	/**
	 * Draws the registration prompt over the faded background that gameOverState prepared, and
	 * after twice TIMER_TIME paints frees it and returns to the options menu, which rebuilds it.
	 */
	private void nagForRegistration(Graphics g)
	{
		g.drawImage(introImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setColor(0);
		final int lineHeight = menuBold.getHeight();
		drawCenteredMessage(g, "Please Register at tankgame.example/register\nFor more AI, weapons, and features!\n", 0, height / 2 - lineHeight * 3, width, menuBold);
		++timer;
		if (timer > TIMER_TIME * 2)
		{
			introImage = null;
			timer = 0;
			System.gc();
			state = OPTIONS_STATE;
		}
	}

	private static Font menuBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * Also restored as the row 4 values in setupMenu when the registration state is not 0.
	 */
	private static String[] menuMapSizes =
	{
		"S",
		"M",
		"L",
		null
	};
	/**
	 * One row per menu entry, one column per selectable value; a null marks a value that cannot be
	 * chosen, so left and right stop at it. The chosen column index is the value itself: Humans
	 * and AI counts, difficulty level, minimap index 0 meaning On, and map-size index. The
	 * all-null last row is the Start entry.
	 */
	private static String[][] menuChoiceValues =
	{
		{
			null,
			"1",
			"2",
			"3",
		},
		{
			"0",
			"1",
			"2",
			"3",
		},
		{
			"Easy",
			"Med",
			"Hard",
			null
		},
		{
			"On",
			"Off",
			null,
			null
		},
		menuMapSizes,
		{
			null,
			null,
			null,
			null,
		}
	};
	
	private static String[] menuChoiceDescriptions = {"Humans", "AI", "Diff.", "Minimap", "MapSize", "Start",};
	/**
	 * Starting column for each row: one human, one AI, Med, minimap On, medium map.
	 */
	private static int[] menuChoiceSel = { 1, 1, 1, 0, 1, 0, };
	private static int currentSel;
	private static int previousSel;
	private static int menuTextInc;

	private static int fadedBattlegroundWidth;
	public static final int WAIT_TIME = 50;
	private static Player currentPlayer;

	/**
	 * Builds the faded background, then reshapes the rows by registration state: 0 turns row 4
	 * into a value-less Register entry and allows one human and one AI; 1 allows up to two humans
	 * and zero to two AIs; 2 allows up to three of each. It then lays out rows and resets the
	 * selection.
	 */
	public static final void setupMenu()
	{
		drawFadedBattleground ();
		if (BGMid.registeredState() == 0)
		{
			menuChoiceValues[4] = menuChoiceValues[5];
			menuChoiceDescriptions[4] = "Register";
			String[] playerValues =
			{
				null,
				"1",
				null,
				null,
			};
			menuChoiceValues[0] = playerValues;
			String[] aiValues =
			{
				null,
				"1",
				null,
				null,
			};
			menuChoiceValues[1] = aiValues;
		}
		else
		{
			System.out.println();
			menuChoiceValues[4] = menuMapSizes;
			menuChoiceDescriptions[4] = "MapSize";
		}
		if (1 == BGMid.registeredState())
		{
			String[] playerValues =
			{
				null,
				"1",
				"2",
				null,
			};
			menuChoiceValues[0] = playerValues;
			String[] aiValues =
			{
				"0",
				"1",
				"2",
				null,
			};
			menuChoiceValues[1] = aiValues;
		}
		
		if (2 == BGMid.registeredState())
		{
			String[] playerValues =
			{
				null,
				"1",
				"2",
				"3",
			};
			menuChoiceValues[0] = playerValues;
			String[] aiValues =
			{
				"0",
				"1",
				"2",
				"3",
			};
			menuChoiceValues[1] = aiValues;
		}

		int menuTextHeight = menuBold.getHeight();
		// Rows are at least 11 pixels tall so the arrow glyphs drawn in redrawMenu fit.
		if (menuTextHeight < 11)
		{
			menuTextHeight = 11;
		}
		menuTextYs = new int[menuChoiceValues.length];
		menuTextInc = menuTextHeight * 3 / 2;
		// Rows are centred on the screen middle: with a 12-pixel font the step is 18, and on a
		// 320-pixel screen startY is 160 - 18 * 3 = 106, giving rows at 106, 124 and so on to 196.
		int startY = height / 2 - menuTextInc * (menuChoiceValues.length / 2);
		for (int i = 0; i < menuChoiceValues.length; i++)
		{
			menuTextYs[i] = startY + i * menuTextInc;
		}
		currentSel = 0;
		// -1 never equals a row index, so the next options paint redraws the menu.
		previousSel = -1;
	}

	/**
	 * Builds the image once and caches it in introImage. It also sets fadedBattlegroundWidth,
	 * which the menu highlight and the registration box use. White diagonals every 2 px, starting
	 * one height to the left, cover the whole image.
	 */
	public static final Image drawFadedBattleground()
	{
		if (introImage == null)
		{
			introImage = Image.createImage(width, height);
			Graphics introGraphics = introImage.getGraphics();
			Image titleImage = null;
			try
			{
				titleImage = Image.createImage("/images/title.png");
			}
			catch (Exception e)
			{
			}
			fadedBattlegroundWidth = titleImage.getWidth();
			introGraphics.drawImage(titleImage, width / 2 - titleImage.getWidth() / 2, height / 2 - titleImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
			introGraphics.setColor(0x00FFFFFF);
			for (int x = -height; x < width * 2; x+=2)
			{
				introGraphics.drawLine(x, 0, x + height, height);
			}
		}
		return introImage;
	}	
	
	/**
	 * Draws the background, then each row as "label: value" or, for Start and Register, the bare
	 * label (green when selected). The selected row gets a blue bar the width of the title image,
	 * plus a small left or right triangle when a non-null neighbouring value exists in that
	 * direction.
	 */
	public static void redrawMenu(Graphics g)
	{
		if (introImage == null)
		{
			setupMenu ();
		}
		g.drawImage(introImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		for (int i = 0; i < menuChoiceValues.length; ++i)
		{
			int useColor = 0;
			String useText;
			if (menuChoiceDescriptions[i] == "Start" || menuChoiceDescriptions[i] == "Register")
			{
				useText = menuChoiceDescriptions[i];
				if (currentSel == i)
				{
					useColor = 0xFF00;
				}
			}
			else
			{
				useText = new StringBuffer(String.valueOf(menuChoiceDescriptions[i])).append(": ").append(menuChoiceValues[i][menuChoiceSel[i]]).toString();
			}
	
			if (i == currentSel)
			{
				g.setColor(0xCC);
				// The bar starts a quarter step above the row top and is one row step tall, so it
				// spans the text with margin.
				g.fillRect(width / 2 - fadedBattlegroundWidth / 2 - 1, menuTextYs[i] - menuTextInc / 4, fadedBattlegroundWidth + 2, menuTextInc);
			}
			g.setColor (useColor);
			g.setFont (menuBold);
			g.drawString (useText, width / 2, menuTextYs[i], Graphics.TOP | Graphics.HCENTER);
			int textWidth = menuBold.stringWidth(useText);
			int textHeight = menuBold.getHeight();
			if (textHeight < 11)
			{
				textHeight = 11;
			}
	
			// Arrows are centred vertically on the row and placed 3 pixels beyond each end of the
			// text.
			int startX = width / 2 - textWidth / 2 - 3;
			int startY = menuTextYs[i] + (textHeight / 2);
			if (i == currentSel && menuChoiceSel[i] > 0 && menuChoiceValues[i][menuChoiceSel[i] - 1] != null)
			{
				g.drawLine(startX, startY + 2, startX, startY - 2);
				g.drawLine(startX - 1, startY + 2, startX - 1, startY - 2);
				g.drawLine(startX - 2, startY + 1, startX - 2, startY - 1);
				g.drawLine(startX - 3, startY, startX - 3, startY);
			}
			if (i == currentSel && menuChoiceSel[currentSel] < menuChoiceValues[currentSel].length - 1
				&& menuChoiceValues[currentSel][menuChoiceSel[currentSel] + 1] != null)
			{
				startX = width / 2 + textWidth / 2 + 3;
				startY = menuTextYs[i] + (textHeight / 2);
				g.drawLine(startX, startY + 2, startX, startY - 2);
				g.drawLine(startX + 1, startY + 2, startX + 1, startY - 2);
				g.drawLine(startX + 2, startY + 1, startX + 2, startY - 1);
				g.drawLine(startX + 3, startY, startX + 3, startY);
			}
		}
	}

	/**
	 * Must run after construction for the screens to advance, since run drives all state changes
	 * except the timed splash painters.
	 */
	public final void start()
	{
		animationThread = new Thread(this);
		animationThread.start();
	}

	/**
	 * Set by the current player's getMove to end the input loop and fire.
	 */
	boolean requestedFire = false;
	public static String registrationMessage = "";
	private boolean repeated;
	/**
	 * True from a key press until its release; each input-loop pass then adds one to keyHoldTime,
	 * so scrolling speeds up the longer a key is held.
	 */
	private boolean released;
	/**
	 * Count of tanks with health above 0 after the last shot; gameOverState shows "Nobody" when it
	 * is 0.
	 */
	private int activePlayers;
	/**
	 * Game action of the held key, or -1 when none; loops reset it after consuming it.
	 */
	private int gameKey;
	/**
	 * Set to -1 on each press and to -10 once the options loop has handled it, so each press acts
	 * on the menu once.
	 */
	private int lastGameKey;
	/**
	 * Raw key code; the registration loop sets it to -10 after reading it so one press adds one
	 * digit.
	 */
	private int keyPressed;
	private int keyHoldTime;
	/**
	 * When on, left and right pan the view by keyHoldTime instead of passing keys to the player;
	 * it is cleared after each shot.
	 */
	private static boolean scrollMode;
	/**
	 * Polls roughly every WAIT_TIME ms until animationThread changes or the thread is interrupted;
	 * timed splash and game-over screens fall to the final branch, which only repaints, because
	 * their painters advance timer.
	 */
	public final void run()
	{
		Thread currentThread = Thread.currentThread();
		try {
			for (; animationThread == currentThread; )
			{
				if (state == GAME_STATE)
				{
					currentPlayer = players[currentPlayerI];
					requestedFire = false;
					for (; !requestedFire; )
					{
						if (repeated)
						{
							keyHoldTime++;
						}
						if (scrollMode)
						{
							if (gameKey == LEFT)
							{
								World.setCenterDelta(-1 * keyHoldTime);
							}
							else if (gameKey == RIGHT)
							{
								World.setCenterDelta(keyHoldTime);
							}
						}
						else if (!World.scrollTo(currentPlayer.tank.x))
						{
							requestedFire = currentPlayer.getMove(gameKey, keyHoldTime, keyPressed, repeated);
						}
						repaint();
						synchronized (this)
						{
							wait(WAIT_TIME);
						}
					}
					scrollMode = false;
					
					World.fireTank(players[currentPlayerI].tank);
					
					// Repaints while the world is non-interactive after the shot.
					for (; World.nonInteractive; )
					{
						repaint();
						synchronized (this)
						{
							wait(WAIT_TIME);
						}
					}
					
					activePlayers = 0;
					int nextPlayer = -1;
					// Scans every offset from the current player; i = 0 is checked last, so
					// nextPlayer ends as the first living player after the current one, wrapping.
					// With three players, current 0 and player 1 dead: i = 2 picks 0, i = 1 picks
					// 2, i = 0 skips 1, so the next player is 2 and two are active.
					for (int i = players.length - 1; i > -1; i--)
					{
						if (players[(currentPlayerI + i + 1) % players.length].tank.health > 0)	
						{
							activePlayers++;
							nextPlayer = (currentPlayerI + i + 1) % players.length;
						}
					}					
					currentPlayerI = nextPlayer;
					if (activePlayers < 2)
					{
						state = GAME_OVER;
						timer = 0;
						// gameOverState fills this fresh array with up to six explosions.
						explosions = new Explosion[6];
					}
				}
				else if (state == OPTIONS_STATE)
				{
					// A null background means the menu is being entered; notifyRegistered means
					// the registration status may have changed, so rows are rebuilt.
					if (introImage == null || notifyRegistered)
					{
						notifyRegistered = false;
						BGMid.menuState();
						setupMenu();
						repaint();
					}
					// -10 marks the last key as already handled
					if (lastGameKey != -10)
					{
						switch (gameKey)
						{
							case UP:
								// Adding length - 1 before the modulo wraps row 0 up to the last
								// row without going negative.
								currentSel = (currentSel + menuChoiceValues.length - 1) % menuChoiceValues.length;
								repaint();
								break;
							case DOWN:
								currentSel = (currentSel + 1) % menuChoiceValues.length;
								repaint();
								break;
							case RIGHT:
								if (menuChoiceSel[currentSel] < menuChoiceValues[currentSel].length - 1
									&& menuChoiceValues[currentSel][menuChoiceSel[currentSel] + 1] != null)
								{
									menuChoiceSel[currentSel]++;
									// Makes previousSel differ from currentSel so the new value is
									// drawn.
									previousSel--;
	
									repaint();
								}
								break;
							case LEFT:
								if (menuChoiceSel[currentSel] > 0
									&& menuChoiceValues[currentSel][menuChoiceSel[currentSel] - 1] != null)
								{
									menuChoiceSel[currentSel]--;
									previousSel--;
	
									repaint();
								}
								break;
							case FIRE:
								{
									// Start needs the last row selected, at least two players in
									// total and at least one human; one human with zero AIs gives
									// a sum of 1 and is refused.
									if (currentSel == menuChoiceValues.length - 1
										&& menuChoiceSel[0] + menuChoiceSel[1] >= 2
										&& menuChoiceSel[0] > 0)
									{
										introImage = null;
										System.gc();
										
										startGame(menuChoiceSel[0] + menuChoiceSel[1], menuChoiceSel[4], menuChoiceSel[3]);
									}
									// The second-to-last row is Register only when unregistered;
									// the faded background is rebuilt for the code screen.
									if (menuChoiceValues.length - 2 == currentSel && BGMid.registeredState() == 0)
									{
										drawFadedBattleground();
										regCode = "";
										state = REGISTRATION_CODE_STATE;
									}
									break;
								}
						}
						lastGameKey = -10;
						gameKey = -1;
					}
					released = false;
					synchronized (this)
					{
						wait(WAIT_TIME);
					}
				}
				else if (state == REGISTRATION_CODE_STATE)
				{
					// The numeric 5 key commonly maps to the FIRE game action, so excluding it
					// keeps 5 usable as a digit.
					if (FIRE == gameKey && keyPressed != '5')
					{
						state = REGISTRATION_CODE_CONFIRMATION;
						timer = 0;
					}
					switch (keyPressed)
					{
						case KEY_NUM0:
							regCode += "0";
							break;
						case KEY_NUM1:
							regCode += "1";
							break;
						case KEY_NUM2:
							regCode += "2";
							break;
						case KEY_NUM3:
							regCode += "3";
							break;
						case KEY_NUM4:
							regCode += "4";
							break;
						case KEY_NUM5:
							regCode += "5";
							break;
						case KEY_NUM6:
							regCode += "6";
							break;
						case KEY_NUM7:
							regCode += "7";
							break;
						case KEY_NUM8:
							regCode += "8";
							break;
						case KEY_NUM9:
							regCode += "9";
							break;
					}
					if (-10 != keyPressed || -1 != gameKey)
					{
						repaint();
					}
					keyPressed = -10;
					gameKey = -1;
					synchronized (this)
					{
						wait(WAIT_TIME);
					}
				}
				else if (state == REGISTRATION_CODE_CONFIRMATION)
				{
					// On the first pass only, an empty entry is sent as -1, and notifyRegistered
					// makes the options menu rebuild for the new status.
					if (timer == 0)
					{
						int enteredCode = -1;
						if (regCode.length() > 0)
						{
							enteredCode = Integer.parseInt(regCode);
						}
						BGMid.getAndWriteChallengeResponse(enteredCode);
						notifyRegistered = true;
						repaint();
					}
					// After 60 passes the confirmation closes; nulling introImage makes the
					// options loop rebuild the menu.
					if (timer > TIMER_TIME * 3 / 2)
					{
						introImage = null;
						timer = 0;
						System.gc();
						state = OPTIONS_STATE;
					}
					timer++;
					synchronized (this)
					{
						wait(WAIT_TIME);
					}
				}
				else
				{
					repaint();
					synchronized (this)
					{
						wait(WAIT_TIME);
					}
				}
			}
		} 
		catch (InterruptedException e)
		{
		}
	}

	/**
	 * Caps the total at 4 players, creates the world with the minimap on for index 0, then fills
	 * humans first (count menuChoiceSel[0]) and AIs after, each bound to the tank at its index.
	 * Three humans and three AIs give four players: Human 1 to 3 and AI 1.
	 */
	private void startGame(int numPlayers, int worldWidth, int useMinimap)
	{
		BGMid.gameState();
		if (numPlayers > 4)
		{
			numPlayers = 4;
		}
		players = new Player[numPlayers];
		currentPlayerI = 0;	
		world = new World(width, height, numPlayers, useMinimap == 0, worldWidth);
		int i;
		for (i = 0; i < menuChoiceSel[0]; i++)
		{
			players[i] = new HumanPlayer();
			players[i].setTank(World.tanks[i]);
			players[i].name = new StringBuffer("Human ").append(i + 1).toString();
		}
		for (; i < numPlayers; i++)
		{
			players[i] = new AIPlayer (menuChoiceSel[2]);
			players[i].setTank(World.tanks[i]);		
			players[i].name = new StringBuffer("AI ").append(i - menuChoiceSel[0] + 1).toString();
		}	
		state = GAME_STATE;
	}

	/**
	 * Saving gameKey lets the options loop see whether a press was released before it was handled.
	 */
	public void keyReleased(int key)
	{
		lastGameKey = gameKey;
		gameKey = -1;
		keyPressed = -1;
		keyHoldTime = 0;
		repeated = false;
		released = true;
	}

	public void keyPressed(int key)
	{
		repeated = true;
		gameKey = getGameAction(key);
		keyPressed = key;
		keyHoldTime = 0;
		released = false;
		lastGameKey = -1;
	}
	
	/**
	 * Toggles only while waiting for a human player's input; returns the resulting mode either
	 * way.
	 */
	public boolean toggleScrollMode()
	{
		if (false == World.nonInteractive && players[currentPlayerI] instanceof HumanPlayer)
		{
			scrollMode = !scrollMode;
		}
		return scrollMode;
	}

	public void changeWeapon()
	{
		if (players[currentPlayerI] instanceof HumanPlayer)
		{
			// Cycles the human player's shot index through the entries of Shot.damages, wrapping
			// to 0.
			players[currentPlayerI].tank.shot = (players[currentPlayerI].tank.shot + 1) % Shot.damages.length;
		}
	}

	/**
	 * Count of live entries packed at the front of explosions.
	 */
	int numExplosions = 0;
	Explosion[] explosions;
	public static boolean notifyRegistered = false;
	/**
	 * Draws the world and a winner banner while spawning random explosions into free slots,
	 * animating each through its sprite-sheet frames and compacting the array as they finish.
	 * After TIMER_TIME paints a FIRE press leaves, to the options menu when registered, else via
	 * the registration reminder.
	 */
	public void gameOverState (Graphics g)
	{
		timer++;
		World.advanceOneFrame(g);
		g.setColor(0x00FFFFFF);
		g.fillRect(0, World.terrainImageHeight + World.minimapImageHeight, width, height - World.terrainImageHeight);
		
		if (World.random.nextInt() % 10 > 3 && numExplosions < explosions.length)
		{
			int x = (Math.abs (World.random.nextInt()) % width) << 10;
			int y = (Math.abs (World.random.nextInt()) % height);
			explosions[numExplosions] = new Explosion (x, y, 0);
			numExplosions++;
		}
		g.setFont(titleFont);
		g.setColor(0x00FFFFFF);

		String name = "Nobody";
		if (activePlayers > 0)
		{
			name = players[currentPlayerI].name;
		}
		g.drawString (name, width / 2, height / 4, Graphics.TOP | Graphics.HCENTER);
		g.drawString ("Wins!", width / 2, 3 * height / 4, Graphics.TOP | Graphics.HCENTER);

		for (int i = 0; i < numExplosions; i++)
		{
			Explosion e = explosions[i];
			// explosion frames are 35x49, five per row in the sheet
			g.setClip (e.x - 17, e.y - 24, 35, 49);
			// Frame index is EXPLOSION_LENGTH minus timeleft; frame 7 is column 2, row 1, so the
			// sheet is shifted 70 left and 49 up inside the clip cell.
			g.drawImage(Explosion.explosionImage, e.x - 17 - ((Explosion.EXPLOSION_LENGTH - e.timeleft) % 5) * 35,
						e.y - 24 - ((Explosion.EXPLOSION_LENGTH - e.timeleft) / 5) * 49,
						Graphics.TOP | Graphics.LEFT);
			if (!explosions[i].advanceOneFrame())
			{
				for (int j = i + 1; j < numExplosions; j++)
				{
					explosions[j - 1] = explosions[j];
				}
				numExplosions--;
				i--; // the next explosion has moved into slot i
			}
		}
		
		if (timer > TIMER_TIME && gameKey == FIRE)
		{
			numExplosions = 0;
			for (int i = 0; i < explosions.length; i++)
			{
				explosions[i] = null;
			}
			currentSel = 0;
			previousSel = -1;
			
			// The options loop rebuilds the menu because introImage was freed when the game began;
			// the reminder screen needs the faded background built first.
			if (BGMid.registeredState() != 0)
			{
				state = OPTIONS_STATE;
			}
			else
			{
				drawFadedBattleground();
				timer = 0;
				state = REGISTRATION_REMINDER_STATE;
			}
		}
	}

	/**
	 * Picks a random starting tank from the current index plus 0 to 9, then steps forward past the
	 * current player's tank and dead tanks, so it needs another living tank to return; tank
	 * indexes match player indexes as startGame assigns them.
	 */
	public static Tank getOtherTank()
	{
		int i;
		for (i = (Math.abs(World.random.nextInt()) % 10 + currentPlayerI) % World.tanks.length;
			i == currentPlayerI || World.tanks[i].health <= 0;
			i = (i + 1) % World.tanks.length);
		return World.tanks[i];
	}
}
