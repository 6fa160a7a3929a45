/*
 * Drives the front end of the game on a Canvas. It shows a sliding-logo intro, then the main menu,
 * paged instructions, a high-score list read over HTTP, and new-game setup: an overwrite prompt,
 * gender choice, multi-tap name entry and face features. The run thread animates the intro, then
 * repaints every 50 ms, commits timed-out multi-tap letters and performs any requested score
 * fetch. Key events reach keyPressed, either directly or through commandAction, and change the
 * shared screen state. keyPressed and paint are synchronized on this. setScreen rebuilds the
 * soft-key commands for each state. Setup writes the new player's fields into the GameCanvas and
 * ends the run loop by clearing running, with exitRequested marking a quit.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Stage extends Canvas implements Runnable, MenuListener, CommandListener {
	public boolean started = false;
	/**
	 * Values for screen. paint and keyPressed branch on them.
	 */
	public static final int STATE_MAIN_MENU = 1;
	public static final int STATE_IDLE = 2;
	public static final int STATE_SCORES_LOADING = 3;
	public static final int STATE_SCORES_LIST = 4;
	public static final int STATE_OVERWRITE_CONFIRM = 5;
	public static final int STATE_GENDER_SELECT = 6;
	public static final int STATE_NAME_ENTRY = 7;
	public static final int STATE_FEATURE_SELECT = 8;
	public static final int STATE_FINISHED = 9;
	public static final int STATE_INSTRUCTIONS = 10;
	public int screen;
	public Sprite menuBackground;
	public Sprite menuTop;
	public Sprite instructionsTop;
	public Sprite highscoreTop;
	public Sprite splash;
	public Sprite logo1;
	public Sprite logo2;
	/**
	 * While true, paint draws only the splash and logos, and keyPressed ignores every key except
	 * select.
	 */
	public boolean introRunning;
	public int introProgress;
	public Sprite leftSoftkey;
	public Sprite rightSoftkey;
	public Menu mainMenu;
	public Menu overwriteMenu;
	public Menu genderMenu;
	public String[] mainMenuItems;
	public String[] yesNoItems = { "Yes", "No" };
	public String[] genderItems = { "Boy", "Girl" };
	public boolean running = true;
	public ScoreStore saveStore;
	public static Sprite[] girlFaces = new Sprite[3];
	public static Sprite[] boyFaces = new Sprite[3];
	public Sprite[] selectedFaces = new Sprite[3];
	public boolean scoresFailed;
	public boolean exitRequested = false;
	public boolean leftCommandEnabled;
	public boolean rightCommandEnabled;
	public String leftLabel;
	public String rightLabel;
	/**
	 * Number of choices per feature, indexed [gender][featureIndex]. Gender 0 (girl) allows 5 for
	 * the middle feature, and gender 1 (boy) allows 3 for each.
	 */
	public int[][] featureCounts = { { 3, 5, 3 }, { 3, 3, 3 } };
	/**
	 * Character codes of '0' to '9'. Position n matches keyLetters[n].
	 */
	public int[] digitKeys = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57 };
	/**
	 * Letters cycled by repeated presses of each digit key, ending with the digit itself.
	 */
	public String[] keyLetters = { " ", "!@#1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };
	public String[] instructions = { "You are on your way", "to become a world", "famous popstar.",
			"Be sure that every", "basic human need is", "fulfilled before", "going on tour. If ",
			"you perform well you", "will end up in the", "world highscore", "list available at:", "highscores.example", "Use the left softkey",
			"for selections. The", "right softkey will", "take you back. Use", "the arrows to", "navigate." };
	/**
	 * Index of the first instruction line shown. It moves in pages of 6.
	 */
	public int instructionsOffset = 0;
	public int[] features = new int[3];
	public int featureIndex = 0;
	public Sprite featureArrow;
	public Sprite scrollArrow;
	public Popstar midlet;
	/**
	 * Filled as alternating entries, a ranked name and then its score, so 60 slots hold 30 pairs.
	 */
	public String[] scores = new String[60];
	/**
	 * Counted in pairs, so the first row shown uses scores[scoresOffset * 2].
	 */
	public int scoresOffset = 0;
	public GameCanvas game;
	/**
	 * Six name slots. A space marks an empty slot and is drawn as a dot.
	 */
	public char[] name = new char[6];
	/**
	 * Position in keyLetters of the letter the next press of the same key will give.
	 */
	public int letterIndex = 0;
	public int lastKey;
	/**
	 * -1 means no letter is pending. Otherwise it is the time of the last multi-tap press, used
	 * for the 1000 ms commit timeout.
	 */
	public long lastKeyTime = -1;
	public Command leftCommand;
	public Command rightCommand;
	public boolean waiting = false;
	public int cursor = 0;
	public Random random;
	public Font font;
	public final int ONE = 1;
	public final int ZERO = 0;
	public int gender = ZERO;
	/**
	 * Set from key handling and consumed by the run thread, which performs the network read off
	 * the event thread.
	 */
	public boolean fetchScoresRequested = false;
	public SpriteLoader loader;

	public Stage(Popstar midlet, SpriteLoader loader, GameCanvas game, ScoreStore saveStore, Random generator) {
		this.loader = loader;
		this.midlet = midlet;
		this.game = game;
		this.saveStore = saveStore;
		random = generator;
		font = midlet.getBoldFont();
		splash = loader.load("game1.kspr");
		logo1 = loader.load("logo1.kspr");
		logo2 = loader.load("logo2.kspr");
		menuBackground = loader.load("menubg.kspr");
		// Centres the background vertically. The same offset, (height - background height)/2, is
		// recomputed as top everywhere.
		menuBackground.setPosition(0, (getHeight() - menuBackground.height)/2);
		for (int n = 0; n < name.length; n++) {
			name[n] = ' '; 
		}
		featureArrow = loader.load("arrow1.kspr");
		leftSoftkey = loader.load("soft1.kspr");
		rightSoftkey = loader.load("soft2.kspr");
		menuTop = loader.load("menutop.kspr");
		// The menu header sprites are centred on x 40.
		menuTop.setPosition(40 - menuTop.width / 2, 07);
		instructionsTop = loader.load("instructionstop.kspr");
		instructionsTop.setPosition(40 - instructionsTop.width / 2, 07);
		highscoreTop = loader.load("highscoretop.kspr");
		highscoreTop.setPosition(40 - highscoreTop.width / 2, 07);

		scrollArrow = loader.load("arrow2.kspr");

		String[] main = new String[] { "New game", "Continue", "High scores", "Instructions", "Exit" };
		String[] main2 = new String[] { "New game", "High scores", "Instructions", "Exit" };
		// Continue is listed only when a save exists. The main menu then preselects it as row 1.
		if (saveStore.hasSavedGame()) {
			mainMenuItems = main;
		} else {
			mainMenuItems = main2;
		}
		mainMenu = new Menu(loader, this, mainMenuItems, null, (getHeight() - menuBackground.height)/2);
		// The yes/no and gender menus sit 9 pixels lower than the main menu to leave room for
		// their prompt line.
		overwriteMenu = new Menu(loader, this, yesNoItems, null, (getHeight() - menuBackground.height)/2 + 9);
		genderMenu = new Menu(loader, this, genderItems, null, (getHeight() - menuBackground.height)/2 + 9);

		if (saveStore.hasSavedGame()) {
			mainMenu.selected = 1;
		}

		for (int n = 1; n < 4; n++) {
			boyFaces[n - 1] = loader.load("bface" + n + ".kspr");
			girlFaces[n - 1] = loader.load("gface" + n + ".kspr");
		}

		// Every feature starts at choice 1, which is valid for every entry of featureCounts.
		for (int n = 0; n < features.length; n++) {
			features[n] = 1;
		}

		for (int n = 0; n < 3; n++) {
			girlFaces[n].setFrame(features[n]);
			boyFaces[n].setFrame(features[n]);
		}

		setScreen(STATE_MAIN_MENU);

		setCommandListener(this);
	}

	/**
	 * Boy faces are stacked 36 pixels apart. Girl parts use individual offsets, with the lower two
	 * shifted 19 pixels right.
	 */
	public static void positionFaces(int top) {
		for (int n = 0; n < 3; n++) {
			boyFaces[n].setPosition( 78, top + 0 + 15 + 36 * n);
			if (n == 0)
				girlFaces[n].setPosition( 78, top + 0 + 15);
			if (n == 1)
				girlFaces[n].setPosition( 78 + 19, top + 0 + 15 + 42);
			if (n == 2)
				girlFaces[n].setPosition( 78 + 19, top + 0 + 15 + 42 + 18);
		}
	}

	/**
	 * Each call removes and recreates both commands so the labels can change. Name entry shows
	 * Back at cursor 0 and Clear otherwise, which is why name-entry edits call setScreen(screen)
	 * again. Entering feature select always resets featureIndex to 0.
	 */
	private void setScreen(int which) {
		screen = which;
		leftCommandEnabled = false;
		rightCommandEnabled = false;
		leftLabel = "Select";
		rightLabel = "Back";

		if (screen == STATE_MAIN_MENU)
			leftCommandEnabled = true;
		if (screen == STATE_MAIN_MENU)
			leftCommandEnabled = true;

		if (which == STATE_OVERWRITE_CONFIRM || which == STATE_GENDER_SELECT) {
			leftCommandEnabled = true;
			rightCommandEnabled = true;
		}

		if (which == STATE_INSTRUCTIONS || which == STATE_SCORES_LIST)
			rightCommandEnabled = true;

		if (screen == STATE_NAME_ENTRY) {
			leftLabel = "Accept";
			if (cursor == 0) {
				rightLabel = "Back";
			} else {
				rightLabel = "Clear";
			}
			leftCommandEnabled = true;
			rightCommandEnabled = true;
		}

		if (screen == STATE_FEATURE_SELECT) {
			featureIndex = 0;
			leftLabel = "Accept";
			rightLabel = "Back";
			leftCommandEnabled = true;
			rightCommandEnabled = true;
		}

		if (leftCommandEnabled) {
			if (leftCommand != null)
				removeCommand(leftCommand);
			leftCommand = new Command(leftLabel, Command.SCREEN, 1);
			addCommand(leftCommand);
		} else {
			removeCommand(leftCommand);
			leftCommand = null;
		}

		if (rightCommandEnabled) {
			if (rightCommand != null)
				removeCommand(rightCommand);
			rightCommand = new Command(rightLabel, Command.BACK, 1);
			addCommand(rightCommand);
		} else {
			removeCommand(rightCommand);
			rightCommand = null;
		}
	}
	
	/**
	 * The intro adds 3 every 10 ms until it reaches 270, about 90 frames. logo1 slides from x -186
	 * and logo2 from x 186, both clamped to 0 once progress passes 186. Pressing select sets
	 * progress to 10000 and ends the loop at once.
	 */
	public void run() {

		introRunning = true;
		introProgress = 0;
		started = true;

		// Intro: both logos slide in from opposite sides
		while (introProgress < 270) {
			synchronized (this) {
				introProgress += 3;
			}
			int x = -186 + introProgress;
			if (x > 0)
				x = 0;
			logo1.setPosition(x, 56);

			x = 186 - introProgress;
			if (x < 0)
				x = 0;
			logo2.setPosition(x, 72);

			repaint();
			
			try {
				Thread.sleep(10);
			} catch (Exception e) {
				;
			}
		}

		introRunning = false;
		leftCommandEnabled = true;
		lastKey = -1;
		started = true;

		while (running) {
			// Drawing a number each 50 ms tick makes later random outcomes depend on how long the
			// player spends in the menus.
			random.nextInt();
			repaint();
			
			try {
				Thread.sleep(50);
				
			} catch (Exception e) {
				;
			}

			// Multi-tap timeout: move on to the next letter
			if (screen == STATE_NAME_ENTRY) {
				long time = System.currentTimeMillis();
				synchronized (this) {
					// A pending letter is committed once 1000 ms pass with no press. The cursor
					// moves on, clamped to the last slot.
					if (time - lastKeyTime > 1000 && lastKeyTime != -1) {
						cursor++;
						lastKeyTime = -1;
						letterIndex = 0;
						if (cursor >= name.length) {
							cursor = name.length - 1;
						}
					}
				}
			}

			if (fetchScoresRequested) {
				InputStream is = null;
				StreamConnection connection = null;
				scoresFailed = false;
				try {
					connection = (StreamConnection) Connector.open("http://www.highscores.example/game/scores.nsf/getlist");
					try {
						is = connection.openInputStream();
						// Lines alternate between name and score; names get a rank prefix
						for (int n = 0; n < scores.length; n++) {
							StringBuffer sb;

							if (n % 2 == 0) {
								sb = new StringBuffer("" + (n / 2 + 1) + ". ");
							} else {
								sb = new StringBuffer("");
							}

							int read = is.read();
							if (read > 31) {
								sb.append((char) read);
							}
							while ((read = is.read()) > 31) {
								if (read > 31) {
									sb.append((char) read);
								}
							}
							scores[n] = sb.toString();
						}
					} finally {
						if (is != null) {
							is.close();
						}
						if (connection != null) {
							connection.close();
						}
					}
				} catch (Exception e) {
					// Any failure switches the list screen to an "Unable to connect" message. The
					// screen changes to the list either way.
					scoresFailed = true;
				}
				setScreen(STATE_SCORES_LIST);
				repaint();
				fetchScoresRequested = false;
			}
		}
	}

	public synchronized void paint(Graphics graphics) {
		// Nothing is drawn until run has started.
		if (started == false)
			return;

		int top = (getHeight() - menuBackground.height)/2;

		DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);

		if (introRunning) {
			splash.draw(dg);
			logo1.draw(dg);
			logo2.draw(dg);
		} else {

			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, getWidth(), getHeight());

			graphics.setFont(midlet.getBoldFont());

			if (screen == STATE_MAIN_MENU) {
				// Main menu
				menuBackground.draw(dg);
				menuTop.draw(dg);
				mainMenu.draw(graphics);
			} else if (screen == STATE_INSTRUCTIONS) {
				graphics.setFont(midlet.getSmallBoldFont());
				menuBackground.draw(dg);
				instructionsTop.draw(dg);
				// Six lines per page, 16 pixels apart.
				for (int n = 0; n < 6; n++)
					graphics.drawString(instructions[n + instructionsOffset], 13, top + 28 + 16 * n,
							Graphics.TOP | Graphics.LEFT);
				if (instructionsOffset > 0) {
					scrollArrow.setFrame(0);
					scrollArrow.setPosition(142, top + 10);
					scrollArrow.draw(dg);
				}
				if (instructionsOffset < instructions.length - 6) {
					scrollArrow.setPosition(142, top + 124);
					scrollArrow.setFrame(1);
					scrollArrow.draw(dg);
				}
			} else if (screen == STATE_OVERWRITE_CONFIRM) {
				menuBackground.draw(dg);
				menuTop.draw(dg);
				String s = "Overwrite old?";
				graphics.drawString(s, (176 - font.stringWidth(s)) >> 1, top + 57 - 12,
						Graphics.TOP | Graphics.LEFT);
				overwriteMenu.draw(graphics);
			} else if (screen == STATE_GENDER_SELECT) {
				menuBackground.draw(dg);
				menuTop.draw(dg);
				String s = "Select gender:";
				graphics.drawString(s, (176 - font.stringWidth(s)) >> 1, top + 57 - 12,
						Graphics.TOP | Graphics.LEFT);
				genderMenu.draw(graphics);
			} else if (screen == STATE_NAME_ENTRY) {
				menuBackground.draw(dg);
				menuTop.draw(dg);
				String s = "Enter name:";
				graphics.drawString(s, (176 - font.stringWidth(s)) >> 1, top + 57, Graphics.TOP
						| Graphics.LEFT);

				// Slots are 15 pixels apart from x 49. The cursor slot gets a short line above and
				// below it.
				int x = 49;
				for (int n = 0; n < name.length; n++) {
					s = "" + name[n];
					if (!s.equals(" ")) {
						graphics
								.drawString(s, x - (font.stringWidth(s) / 2), top + 57 + 17 + 5, Graphics.TOP | Graphics.LEFT);
					} else {
						graphics.fillRect(x, top + 57 + 17 + 4 + 5, 2, 2);
					}
					
					if (cursor == n) {
						graphics.drawLine(x - 7, top + 80 - 4, x + 5, top + 76);
						graphics.drawLine(x - 7, top + 80 - 2 + 17, x + 5, top + 76 + 19);
					}
					x = x + 15;
				}
			} else if (screen == STATE_FEATURE_SELECT) {
				menuBackground.draw(dg);
				menuTop.draw(dg);
				graphics.drawString("SELECT", top + 4 + 4 + 10, 57, Graphics.TOP | Graphics.LEFT);
				if (featureIndex == 0)
					graphics.drawString("HAIR", top + 10 + 4 + 2 + 10, 74, Graphics.TOP | Graphics.LEFT);
				if (featureIndex == 1)
					graphics.drawString("EYES", top + 10 + 4 - 1 + 10, 74, Graphics.TOP | Graphics.LEFT);
				if (featureIndex == 2)
					graphics.drawString("MOUTH", top + 10 - 1 + 10, 74, Graphics.TOP | Graphics.LEFT);
				
				// Faces are repositioned on every frame because getFaces and this screen share the
				// same static sprites.
				positionFaces( (getHeight() - menuBackground.height)/2);

				for (int n = 0; n < 3; n++) {
					selectedFaces[n].setFrame( features[n]);
					selectedFaces[n].draw(dg);
				}

				// The arrow moves 28 pixels per feature row.
				featureArrow.setPosition(161 - 3, top + 16 * 2 + featureIndex * 28);
				featureArrow.draw(dg);
			} else if (screen == STATE_SCORES_LOADING) {
				menuBackground.draw(dg);
				highscoreTop.draw(dg);
				String s = "Retrieving";
				graphics.drawString(s, (176 - graphics.getFont().stringWidth(s)) >> 1, top + 57, Graphics.TOP | Graphics.LEFT);
				s = "data...";
				graphics.drawString(s, (176 - graphics.getFont().stringWidth(s)) >> 1, top + 57 + 17, Graphics.TOP | Graphics.LEFT);
			} else if (screen == STATE_SCORES_LIST) {
				menuBackground.draw(dg);
				highscoreTop.draw(dg);
				
				if (!scoresFailed) {
					for (int n = 0; n < 6; n++) {
						// Each row shows the ranked name on the left and the score right-aligned
						// at 168, 17 pixels per row.
						graphics.drawString(scores[n * 2 + scoresOffset * 2], 13, top + 17 * n + 29 - 2, Graphics.TOP | Graphics.LEFT);
						graphics.drawString(scores[n * 2 + scoresOffset * 2 + 1], 168 - graphics.getFont().stringWidth(scores[n * 2 + scoresOffset * 2 + 1]), top + 17 * n + 29 - 2,
								Graphics.TOP | Graphics.LEFT);
					}
					if (scoresOffset > 0) {
						scrollArrow.setFrame(0);
						scrollArrow.setPosition(142, top + 10);
						scrollArrow.draw(dg);
					}
					// With 30 pairs and 6 rows, offsets run 0, 6, 12, 18 and 24. The lower arrow
					// shows until the last page.
					if (scoresOffset < (scores.length / 2 - 6)) {
						scrollArrow.setPosition(142, top + 124);
						scrollArrow.setFrame(1);
						scrollArrow.draw(dg);
					}
				} else {
					String s = "Unable to";
					graphics.drawString(s, (176 - graphics.getFont().stringWidth(s)) / 2, top + 57,
							Graphics.TOP | Graphics.LEFT);
					s = "connect";
					graphics.drawString(s, (176 - graphics.getFont().stringWidth(s)) / 2, top + 57 + 17,
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	public synchronized void keyPressed(int key) {
		if (introRunning) {
			if (key == Popstar.KEY_SELECT) {
				introProgress = 10000; 
			}
			return;
		}
			
		if (screen == STATE_INSTRUCTIONS) {
			if (key == Popstar.KEY_BACK) {
				setScreen( STATE_MAIN_MENU);

			}
			// The 18 lines give pages at offsets 0, 6 and 12. Down is allowed while the offset is
			// below 11.
			if (key == Popstar.KEY_DOWN && instructionsOffset < instructions.length - 7)
				instructionsOffset = instructionsOffset + 6;
			if (key == Popstar.KEY_UP && instructionsOffset > 0)
				instructionsOffset = instructionsOffset - 6;
		} else if (screen == STATE_MAIN_MENU) 
		{
			mainMenu.onKey(key);
		} else if (screen == STATE_OVERWRITE_CONFIRM) 
		{
			overwriteMenu.onKey(key);
		} else if (screen == STATE_GENDER_SELECT) 
		{
			genderMenu.onKey(key);
		} else if (screen == STATE_NAME_ENTRY) 
		{
			// Multi-tap text entry: repeated presses of one key cycle through its letters
			for (int n = 0; n < digitKeys.length; n++) 
			{
				if (key == digitKeys[n]) 
				{
					if (lastKey != key && lastKey != -1 && lastKeyTime != -1) 
					{
						cursor++;
						lastKeyTime = -1;
						if (cursor >= name.length) {
							cursor = name.length - 1;
						}
						letterIndex = 0;
					}
					name[cursor] = keyLetters[n].charAt(letterIndex);
					lastKey = key;
					letterIndex++;
					lastKeyTime = System.currentTimeMillis();
					letterIndex = letterIndex % keyLetters[n].length();
					setScreen(screen);
				}
			}
			// A pending letter is committed first. The slot before the cursor is then blanked and
			// the cursor steps back. In the last slot, the slot is cleared in place, or the cursor
			// first steps back if the slot is already blank. At cursor 0 the screen also returns
			// to gender select.
			if (key == Popstar.KEY_BACK) 
			{
				if (cursor == 0) 
				{
					setScreen( STATE_GENDER_SELECT);
				}
				long time = System.currentTimeMillis();
				if (time - lastKeyTime < 1000 && lastKeyTime != -1) 
				{
					cursor++;
					lastKeyTime = -1;
					letterIndex = 0;
					if (cursor >= name.length) 
					{
						cursor = name.length - 1;
					}
				}
				if (cursor < (name.length - 1)) 
				{
					letterIndex = 0;
					cursor--;
					lastKey = -1;
					if (cursor < 0)
						cursor = 0;

					name[cursor] = ' ';
				} 
				else 
				{
					lastKey = -1;
					letterIndex = 0;
					if (name[cursor] == ' ')
						cursor--;
					name[cursor] = ' ';
				}
				setScreen( screen);
			}
			// Hunger falls in 1 to 10000 and fatigue in 0 to 9999. The player name keeps all six
			// slots, spaces included.
			if (key == Popstar.KEY_SELECT) 
			{
				// New-game stats: random hunger and fatigue, 500 credits and everything else zeroed.
				game.hunger = 10000 - Math.abs(random.nextInt()) % 10000;
				game.fatigue = Math.abs(random.nextInt()) % 10000;

				game.skill = 0;
				game.appearance = 0;
				game.fame = 0;
				game.gearScore = 0;
				game.credits = 500;
				game.playerName = "";

				for (int n = 0; n < game.gearOwned.length; n++) {
					game.gearOwned[n] = false;
				}
				game.lastTick = System.currentTimeMillis();

				for (int n = 0; n < name.length; n++) {
					game.playerName = game.playerName + name[n];
				}

				setScreen( STATE_FEATURE_SELECT);
			}
		} 
		else if (screen == STATE_FEATURE_SELECT) 
		{
			if (key == Popstar.KEY_BACK) 
			{
				setScreen( STATE_NAME_ENTRY);
			}
			if (key == Popstar.KEY_DOWN) {
				featureIndex++;
				if (featureIndex > 2)
					featureIndex = 2;
			}
			if (key == Popstar.KEY_UP) {
				featureIndex--;
				if (featureIndex < 0)
					featureIndex = 0;
			}
			if (key == Popstar.KEY_SELECT) {
				// Ending the run loop hands control on. elapsedTime 0 and a random start message
				// prepare the game.
				running = false;
				game.elapsedTime = 0;
				int n = Math.abs(random.nextInt());

				game.endText = game.startMessages[n % game.startMessages.length];
			}
			if (key == Popstar.KEY_RIGHT) {
				// Feature choices wrap both ways within featureCounts. For a girl's middle
				// feature, 4 goes to 0 on right and 0 goes to 4 on left.
				features[featureIndex]++;
				features[featureIndex] = features[featureIndex] % featureCounts[gender][featureIndex];
			}
			if (key == Popstar.KEY_LEFT) {
				features[featureIndex]--;
				if (features[featureIndex] < 0)
					features[featureIndex] = featureCounts[gender][featureIndex] - 1;
			}
		} 
		else if (screen == STATE_FINISHED) 
		{
			// On the finished screen, any key ends the loop.
			running = false;
		}
		else if (screen == STATE_SCORES_LIST) 
		{
			if (key == Popstar.KEY_BACK) 
			{
				setScreen( STATE_MAIN_MENU);
			}
			if (key == Popstar.KEY_UP) {
				if (scoresOffset > 0) {
					scoresOffset -= 6;
				}
			}
			if (key == Popstar.KEY_DOWN) {
				if (scoresOffset < (scores.length / 2 - 6)) {
					scoresOffset += 6;
				}
			}
		}
	}

	/**
	 * Main-menu actions are matched by label rather than index, because the position of each item
	 * depends on whether Continue is present.
	 */
	public void onMenuAction(Menu menu, int item, String label) 
	{
		if (introRunning)
			return;
		if (menu == mainMenu) 
		{
			if (label.equals("Instructions")) 
			{
				setScreen( STATE_INSTRUCTIONS);
			} else if (label.equals("New game")) {
				if (!saveStore.hasSavedGame()) {
					setScreen( STATE_GENDER_SELECT);
				} else {
					setScreen( STATE_OVERWRITE_CONFIRM);
				}
			}
			if (label.equals("Continue")) {
				saveStore.load(this, game);
				// The real time since the last tick is scaled by 5 and applied to the stats before
				// play resumes. The first stat below its threshold then picks the message pool.
				long elapsed = Math.abs(System.currentTimeMillis() - game.lastTick);
				game.updateStats(elapsed * 5, true, false);
				// Message priority: fatigue, hunger, skill, appearance below -10000, then credits below
				// 500, otherwise a normal message.
				if (game.fatigue < -10000)
					game.endText = game.tiredMessages[Math.abs(random.nextInt()) % game.tiredMessages.length];
				else if (game.hunger < -10000)
					game.endText = game.hungryMessages[Math.abs(random.nextInt()) % game.hungryMessages.length];
				else if (game.skill < -10000)
					game.endText = game.reluctantMessages[Math.abs(random.nextInt()) % game.reluctantMessages.length];
				else if (game.appearance < -10000)
					game.endText = game.groomMessages[Math.abs(random.nextInt()) % game.groomMessages.length];
				else if (game.credits < 500)
					game.endText = game.contentMessages[Math.abs(random.nextInt()) % game.contentMessages.length];
				else
					game.endText = game.happyMessages[Math.abs(random.nextInt()) % game.happyMessages.length];
				running = false;
			}
			if (label.equals("High scores")) {
				setScreen( STATE_SCORES_LOADING);
				repaint();
				// The flag is set after the loading screen, so the run thread shows it while it
				// reads.
				fetchScoresRequested = true;
			}
			if (label.equals("Exit")) {
				running = false;
				exitRequested = true;
			}
		} else if (menu == overwriteMenu) {
			// Row 0 is Yes, which starts a new game over the save.
			if (item == 0) {
				setScreen( STATE_GENDER_SELECT);
			} else {
				setScreen( STATE_MAIN_MENU);
			}
		}
		if (menu == genderMenu) {
			// Row 0 is Boy, gender 1. Feature choices reset to 1 so they stay inside the new
			// gender's counts.
			if (item == 0) {
				gender = 1;
				selectedFaces = boyFaces;
			} else {
				gender = 0;
				selectedFaces = girlFaces;
			}
			for (int n = 0; n < features.length; n++) {
				features[n] = 1;
			}
			setScreen( STATE_NAME_ENTRY);
		}
	}

	/**
	 * Back in any menu returns to the main menu.
	 */
	public void onMenuCancel(Menu menu, int item, String label) 
	{
		setScreen( STATE_MAIN_MENU);
	}

	/**
	 * Both face sets get the current feature frames and positions, then the set for the chosen
	 * gender is returned.
	 */
	public Sprite[] getFaces() 
	{
		positionFaces( (getHeight() - menuBackground.height)/2);
		for (int n = 0; n < 3; n++) 
		{
			girlFaces[n].setFrame( features[n]);
			boyFaces[n].setFrame( features[n]);
		}
		if (gender == 1) {
			return boyFaces;
		} else {
			return girlFaces;
		}
	}

	public int[] getSelectedFeatures() 
	{
		// Returns the live array, so callers see later changes to features.
		return features;
	}

	/**
	 * Soft commands are turned into the matching key codes so they follow the same per-screen
	 * handling as hardware keys.
	 */
	public void commandAction(Command command, Displayable d) {
		if (introRunning)
			return;
		if (command == rightCommand)
			keyPressed(Popstar.KEY_BACK);
		if (command == leftCommand)
			keyPressed(Popstar.KEY_SELECT);
	}

}
