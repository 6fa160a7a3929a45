/*
 * Drives the front-end screens shown before play: main menu, instructions, downloaded high scores,
 * the overwrite and gender prompts, multi-tap name entry and face selection. run() repaints every
 * 50 ms while looping is true, and in the same loop it commits timed-out name letters and performs
 * any pending high-score download. keyPressed, onMenuAction and paint are synchronized on the
 * canvas, so input and drawing never interleave. State changes go through enterState, which also
 * sets the soft-key labels. Starting a game, continuing or exiting all end the loop by clearing
 * looping, and only the Exit item also sets exitRequested.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MainCanvas extends FullCanvas implements Runnable, MenuListener {
	public boolean running = false;
	public static final int STATE_MAIN_MENU = 1;
	public static final int STATE_SPLASH = 2;
	public static final int STATE_FETCHING = 3;
	public static final int STATE_SCORES = 4;
	public static final int STATE_OVERWRITE = 5;
	public static final int STATE_GENDER = 6;
	public static final int STATE_NAME = 7;
	public static final int STATE_APPEARANCE = 8;
	public static final int STATE_EXIT = 9;
	public static final int STATE_INSTRUCTIONS = 10;
	/**
	 * Holds one of the STATE_ constants and is assigned only through enterState, which keeps the
	 * soft-key labels in step with it.
	 */
	public int state;

	public Sprite background;
	public Sprite border;
	public Sprite menuTop;
	public Sprite instructionsTop;
	public Sprite highscoreTop;
	public Sprite softKeyLeft;
	public Sprite softKeyRight;
	public Menu mainMenu;
	public Menu overwriteMenu;
	public Menu genderMenu;
	/**
	 * Holds the list with "Continue" only when a save record store exists at construction time.
	 */
	public String menuItems[];

	public String yesNo[] = {"Yes", "No"};
	public String boyGirl[] = {"Boy", "Girl"};

	public boolean looping = true;
	public RecordStorage saveStore;

	public Sprite[] girlFaces = new Sprite[3];
	public Sprite[] boyFaces = new Sprite[3];
	/**
	 * After the gender prompt this points at boyFaces or girlFaces itself, so frames set through
	 * it change that set.
	 */
	public Sprite[] faces = new Sprite[3];

	public boolean fetchFailed;
	public boolean exitRequested = false;

	public boolean showLeftLabel;
	public boolean showRightLabel;
	public String leftLabel;
	public String rightLabel;
	/**
	 * Indexed [gender][appearanceStep] and gives how many frames each part cycles through; row 0
	 * (girl) allows 5 eye styles, row 1 (boy) 3.
	 */
	public int faceOptionCounts[][] = {{3, 5, 3}, {3, 3, 3}};

	/**
	 * Character codes for keys '0' to '9'; a match at index i picks the letters keyLetters[i]
	 * cycles through, e.g. pressing '2' three times gives A, B, then C.
	 */
	public int[] keyDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
	public String[] keyLetters = {" ", "!@#1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
	public String[] instructionLines = {
		"You are on your way",
		"to become a world ",
		"famous popstar.",
		"Be sure that every",
		"basic human need",
		"is fulfilled before",
		"going on tour. If you",
		"perform well you will",
		"end up in the world",
		"based high score list",
		"available at:",
		"highscores.example",
		"Use the left softkey",
		"for selections.",
		"The right softkey",
		"will take you back.",
		"Finally use the",
		"arrows to navigate.",
		"For support issues",
		"please email",
		"help@studio.example"
	};
	public int instructionScroll;

	/**
	 * Current frame for hair, eyes and mouth, in that order; each starts at 1.
	 */
	public int faceSelection[] = new int[3];
	/**
	 * Which face part is being edited, 0 to 2; going past 2 finishes setup.
	 */
	public int appearanceStep;

	public Sprite cursor;
	public Sprite scrollArrow;

	public Popstar midlet;
	/**
	 * Sixty entries shown as 30 rows: each even entry starts with a rank such as "1." and fills
	 * the left column, and the following odd entry is drawn right-aligned.
	 */
	public String[] scores = new String[60];
	/**
	 * First visible row, in steps of 3 up to 60/2 - 3 = 27, so the last page reaches entry 2*2 +
	 * 54 + 1 = 59.
	 */
	public int scoreScroll;
	public GameScreen gameState;

	/**
	 * Six name slots; a space is drawn as a small dot and is kept in playerName.
	 */
	public char[] nameChars = new char[6];
	public int letterIndex;
	/**
	 * Code of the last digit key pressed in name entry; -1 means no letter is being cycled.
	 */
	public int lastKey;
	/**
	 * Time of the last multi-tap press; -1 means no letter is waiting to be committed.
	 */
	public long keyTime = -1l;
	/**
	 * Slot being edited, kept within 0 to 5.
	 */
	public int nameCursor;
	public Random random;
	public Font font;

	public final int constantOne = 1;
	public int reserved;
	/**
	 * 1 after choosing "Boy", 0 after "Girl"; it starts at 0.
	 */
	public int gender;
	/**
	 * Set by onMenuAction and cleared by run() once the download finishes.
	 */
	public boolean fetchRequested = false;
	public SpriteBank resourceLoader;

	/**
	 * Loads every sprite, builds the three menus and opens on the main menu; when a save exists,
	 * "Continue" at index 1 is preselected.
	 */
	public MainCanvas(Popstar midlet, SpriteBank resourceLoader, GameScreen gameState, RecordStorage saveStore, Random random) {
		this.resourceLoader = resourceLoader;
		this.midlet = midlet;
		this.gameState = gameState;
		this.saveStore = saveStore;
		this.random = random;

		font = midlet.getSmallBoldFont();
		this.background = resourceLoader.getSprite("menubg.spr");
		background.setPosition(0, 0 + 5);

		border = resourceLoader.getSprite("border.spr");
		for (int i = 0; i < nameChars.length; i++) {
			nameChars[i] = ' ';
		}

		cursor = resourceLoader.getSprite("arrow1.spr");
		softKeyLeft = resourceLoader.getSprite("soft1.spr");
		softKeyRight = resourceLoader.getSprite("soft2.spr");

		menuTop = resourceLoader.getSprite("menutop.spr");
		menuTop.setPosition(5, 0 + 5);

		instructionsTop = resourceLoader.getSprite("instructionstop.spr");
		instructionsTop.setPosition(5, 0 + 5);

		highscoreTop = resourceLoader.getSprite("highscoretop.spr");
		highscoreTop.setPosition(5, 0 + 5);

		scrollArrow = resourceLoader.getSprite("arrow2.spr");

		String[] menuItemsWithContinue = {"New game", "Continue", "High scores", "Instructions", "Exit"};
		String[] menuItemsWithoutContinue = {"New game", "High scores", "Instructions", "Exit"};

		if (saveStore.hasRecordStore()) {
			menuItems = menuItemsWithContinue;
		} else {
			menuItems = menuItemsWithoutContinue;
		}


		mainMenu = new Menu(midlet, resourceLoader, this, menuItems, null, 5);
		overwriteMenu = new Menu(midlet, resourceLoader, this, yesNo, null, 14);
		genderMenu = new Menu(midlet, resourceLoader, this, boyGirl, null, 14);

		if (saveStore.hasRecordStore()) {
			mainMenu.selected = 1;
		}


		// Loads face sprites numbered 1 to 3 into indexes 0 to 2.
		for (int i = 1; i < 4; i++) {
			boyFaces[i - 1] = resourceLoader.getSprite("bface" + i + ".spr");
			girlFaces[i - 1] = resourceLoader.getSprite("gface" + i + ".spr");
		}

		for (int i = 0; i < faceSelection.length; i++) {
			faceSelection[i] = 1;
		}

		// All face layers share position 54,5, so they stack into one face when drawn.
		for (int i = 0; i < 3; i++) {
			girlFaces[i].setFrame(faceSelection[i]);
			girlFaces[i].setPosition(54, 5);

			boyFaces[i].setFrame(faceSelection[i]);
			boyFaces[i].setPosition(54, 5);
		}

		enterState(STATE_MAIN_MENU);
	}

	/**
	 * Clears both soft-key flags and labels, then turns on only those the new state uses; the
	 * fetching screen shows neither.
	 */
	private void enterState(int state) {
		this.state = state;

		showLeftLabel = false;
		showRightLabel = false;
		leftLabel = "Select";
		rightLabel = "Back";
		if (state == STATE_MAIN_MENU) {
			showLeftLabel = true;
		}
		if (state == STATE_MAIN_MENU) {
			showLeftLabel = true;
		}
		if (state == STATE_OVERWRITE || state == STATE_GENDER) {
			showLeftLabel = true;
			showRightLabel = true;
		}
		if (state == STATE_INSTRUCTIONS || state == STATE_SCORES) {
			showRightLabel = true;
		}
		// The right key reads "Clear" once the cursor has left the first slot, which is why name
		// edits call enterState again.
		if (state == STATE_NAME) {
			leftLabel = "Accept";
			if (nameCursor == 0) {
				rightLabel = "Back";
			} else {
				rightLabel = "Clear";
			}
			showLeftLabel = true;
			showRightLabel = true;
		}

		if (state == STATE_APPEARANCE) {
			// Entering this state always restarts at the hair step, including when returning from
			// name entry.
			appearanceStep = 0;
			leftLabel = "Next";
			rightLabel = "Back";
			showLeftLabel = true;
			showRightLabel = true;
		}
	}

	public void run() {
		showLeftLabel = true;
		lastKey = -1;
		running = true;

		while (looping) {
			// Draws a number each frame so values drawn later depend on how many frames have
			// passed.
			random.nextInt();
			this.repaint();
			this.serviceRepaints();

			try {
				Thread.sleep(50);
			} catch (Exception ioe) {
			}

			// multi-tap entry: move to the next letter after a second without input
			if (state == STATE_NAME) {
				// Locks the canvas so the timeout cannot interleave with keyPressed editing the
				// same fields.
				synchronized (this) {
					// A letter pressed at t=5000 is committed once a frame runs after t=6000; the
					// cursor stops at slot 5, so further letters replace that slot.
					if (System.currentTimeMillis() - keyTime > 1000l && keyTime != -1l) {
						nameCursor++;
						keyTime = -1l;
						letterIndex = 0;

						if (nameCursor >= nameChars.length) {
							nameCursor = nameChars.length - 1;
						}
					}
				}
			}

			// The fetch blocks this loop, so nothing repaints until it ends. onMenuAction paints
			// the "Retrieving data..." screen before it sets this flag.
			if (fetchRequested) {
				InputConnection connection = null;
				InputStream stream = null;

				fetchFailed = false;
				try {
					connection = (StreamConnection) Connector.open("http://www.highscores.example/scores/getlist");
					try {
						stream = connection.openInputStream();
						// Each entry ends at the first character at or below octal 037, or at the
						// end of the stream, so any control character such as a newline separates
						// entries. The first character is read on its own and dropped if it is a
						// control character, so a CR LF pair ends one entry rather than producing
						// an empty one.
						for (int i = 0; i < scores.length; i++) {
							StringBuffer entry;
							// Even indexes get a rank prefix: i=0 gives "1.", i=2 gives "2.", i=58
							// gives "30.".
							if (i % 2 == 0) {
								entry = new StringBuffer(String.valueOf((i / 2) + 1) + ".");
							} else {
								entry = new StringBuffer("");
							}
							// read() returns -1 at end of stream, which is not above 037, so once
							// data runs out every remaining entry holds only its prefix or is
							// empty.
							int c = stream.read();
							if (c > '\037') {
								entry.append((char) c);
							}

							while ((c = stream.read()) > '\037') {
								if (c > '\037') {
									entry.append((char) c);
								}
							}
							scores[i] = entry.toString();
							System.gc();
						}
					} finally {
						if (stream != null) {
							stream.close();
						}
						if (connection != null) {
							connection.close();
						}
					}
				} catch (Exception e) {
					// Any exception marks the fetch failed; entries read so far stay in the array,
					// but paint shows only the connection message.
					fetchFailed = true;
				}

				enterState(STATE_SCORES);

				this.repaint();
				fetchRequested = false;
			}
		}
	}

	/**
	 * Draws nothing until run() has started; each frame clears the 96 by 65 area, draws the
	 * current state's screen and then the soft keys.
	 */
	public synchronized void paint(Graphics g) {
		if (!running) return;
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);

		g.setColor(0xffffff);
		g.fillRect(0, 0, 96, 65);
		g.setColor(0);
		g.setFont(font);

		if (state == STATE_MAIN_MENU) {
			background.draw(directGraphics);
			menuTop.draw(directGraphics);
			mainMenu.draw(g);
		} else {
			if (state == STATE_INSTRUCTIONS) {
				g.setFont(midlet.getBoldFont());

				background.draw(directGraphics);
				instructionsTop.draw(directGraphics);

				for (int i = 0; i < 3; i++) {
					g.drawString(instructionLines[i + instructionScroll], 4, 3 + 9 * i + (12 - midlet.getFontOffset()) + 5, 0);
				}

				if (instructionScroll > 0) {
					scrollArrow.setFrame(0);
					scrollArrow.setPosition(3, 10);
					scrollArrow.draw(directGraphics);
				}
				if (instructionScroll < (instructionLines.length - 4)) {
					scrollArrow.setPosition(3, 47 + 1);
					scrollArrow.setFrame(1);
					scrollArrow.draw(directGraphics);
				}

			} else {
				if (state == STATE_OVERWRITE) {
					background.draw(directGraphics);
					menuTop.draw(directGraphics);

					String s = "Overwrite old?";
					// Centres the text: (96 - width) >> 1 halves the spare width, so a 60-pixel
					// string starts at x 18.
					g.drawString(s, (96 - font.stringWidth(s)) >> 1, 12 - midlet.getFontOffset() + 5, 0);
					overwriteMenu.draw(g);
				} else {
					if (state == STATE_GENDER) {
						background.draw(directGraphics);
						menuTop.draw(directGraphics);

						String s = "Select gender:";
						g.drawString(s, (96 - font.stringWidth(s)) >> 1, 12 - midlet.getFontOffset() + 5, 0);

						genderMenu.draw(g);
					} else if (state == STATE_NAME) {
						background.draw(directGraphics);
						menuTop.draw(directGraphics);

						String s = "Enter name:";
						g.drawString(s, (96 - font.stringWidth(s)) >> 1, 16 - midlet.getFontOffset() + 5, 0);

						// Slot centres run from x 22 in steps of 10, ending at 72; the cursor slot
						// is marked by lines above and below at y 33 and 45.
						int textLeft = 22;
						for (int i = 0; i < nameChars.length; i++) {
							g.setColor(0);

							String s2 = String.valueOf(nameChars[i]);
							if (!s2.equals(" ")) {
								g.drawString(s2, textLeft - font.stringWidth(s2) / 2, 30 - midlet.getFontOffset() + 5, 0);
							} else {
								g.fillRect(textLeft, 30 - midlet.getFontOffset() + 5 + 4, 2, 2);
							}
							if (nameCursor == i) {
								g.drawLine(textLeft - 4, 33, textLeft + 3, 33);
								g.drawLine(textLeft - 4, 45, textLeft + 3, 45);
							}
							textLeft += 10;
						}
					} else if (state == STATE_APPEARANCE) {
						background.draw(directGraphics);
						border.setPosition(48, 5 + 0);
						border.draw(directGraphics);
						menuTop.draw(directGraphics);

						g.drawString("SELECT", 8, 18 - midlet.getFontOffset() + 5, 0);
						if (appearanceStep == 0) {
							g.drawString("HAIR", 16, 28 - midlet.getFontOffset() + 5, 0);
						}
						if (appearanceStep == 1) {
							g.drawString("EYES", 13, 28 - midlet.getFontOffset() + 5, 0);
						}
						if (appearanceStep == 2) {
							g.drawString("MOUTH", 9, 28 - midlet.getFontOffset() + 5, 0);
						}

						// Draws hair, eyes and mouth on top of each other with the chosen frames;
						// the cursor sits at y 5, 23 or 41 beside the part being edited.
						for (int i = 0; i < 3; i++) {
							faces[i].setFrame(faceSelection[i]);
							faces[i].draw(directGraphics);
						}
						cursor.setPosition(87, 0 + 18 * appearanceStep + 5);
						cursor.draw(directGraphics);
					} else if (state == STATE_FETCHING) {
						background.draw(directGraphics);
						highscoreTop.draw(directGraphics);

						String s = "Retrieving";
						g.drawString(s, (96 - g.getFont().stringWidth(s)) >> 1, 0 + midlet.getFontOffset() + 17 + 5, 0);
						s = "data...";
						g.drawString(s, (96 - g.getFont().stringWidth(s)) >> 1, 0 + midlet.getFontOffset() + 17 + 12 + 5, 0);

					} else if (state == STATE_SCORES) {
						background.draw(directGraphics);
						highscoreTop.draw(directGraphics);

						if (!fetchFailed) {
							for (int i = 0; i < 3; i++) {
								// scoreScroll counts rows, so the entry index doubles it: with
								// scoreScroll 3 the rows show entries 6 to 11.
								g.drawString(scores[i * 2 + scoreScroll * 2], 5, 11 * i + 11 - midlet.getFontOffset() + 5, 0);
								g.drawString(scores[i * 2 + scoreScroll * 2 + 1], 92 - (g.getFont().stringWidth(scores[i * 2 + scoreScroll * 2 + 1])), 11 * i + 11 - midlet.getFontOffset() + 5, 0);
							}
							if (scoreScroll > 0) {
								scrollArrow.setFrame(0);
								scrollArrow.setPosition(3, 10);

								scrollArrow.draw(directGraphics);
							}
							if (scoreScroll < (scores.length / 2) - 3) {
								scrollArrow.setPosition(3, 47 + 1);
								scrollArrow.setFrame(1);

								scrollArrow.draw(directGraphics);
							}
						} else {
							String s = "Unable to";
							g.drawString(s, (96 - g.getFont().stringWidth(s)) >> 1, 0 + midlet.getFontOffset() + 17 + 5, 0);
							s = "connect";
							g.drawString(s, (96 - g.getFont().stringWidth(s)) >> 1, 0 + midlet.getFontOffset() + 17 + 12 + 5, 0);
						}
					}
				}
			}
		}

		g.setFont(midlet.getBoldFont());
		g.setColor(0);

		// Soft-key text is centred over its key sprite, at x 6 for the left key and x 61 for the
		// right.
		if (showLeftLabel) {
			softKeyLeft.setPosition(6, 56);
			softKeyLeft.draw(directGraphics);
			g.drawString(leftLabel, -1 + softKeyLeft.x + (softKeyLeft.width - (g.getFont().stringWidth(leftLabel))) / 2, 54, 0);
		}

		if (showRightLabel) {
			softKeyRight.setPosition(61, 56);

			int textLeft = softKeyRight.x + (softKeyRight.width - g.getFont().stringWidth(rightLabel)) / 2;
			// On the appearance screen the right key sprite is not drawn; a white box is drawn
			// behind the label instead.
			if (state != STATE_APPEARANCE) {
				softKeyRight.draw(directGraphics);
			} else {
				g.setColor(0xffffff);
				g.fillRect(textLeft - 12, 54, textLeft + g.getFont().stringWidth(rightLabel) + 10, 65);
			}

			g.setColor(0);
			g.drawString(rightLabel, textLeft, 54, 0);
		}
	}

	/**
	 * Runs the current state's key handling; keys a state does not use are ignored.
	 */
	public synchronized void keyPressed(int code) {
		if (state == STATE_INSTRUCTIONS) {
			if (code == Popstar.KEY_BACK) {
				enterState(STATE_MAIN_MENU);
			}
			if (code == Popstar.KEY_DOWN) {
				if (instructionScroll < (instructionLines.length - 4)) {
					instructionScroll += 3;
				}
			}
			if (code == Popstar.KEY_UP) {
				if (instructionScroll > 0) {
					instructionScroll -= 3;
				}
			}
		} else if (state == STATE_MAIN_MENU) {
			mainMenu.onKey(code);
		} else if (state == STATE_OVERWRITE) {
			overwriteMenu.onKey(code);
		} else if (state == STATE_GENDER) {
			genderMenu.onKey(code);
		} else if (state == STATE_NAME) {
			for (int i = 0; i < keyDigits.length; i++) {
				if (code == keyDigits[i]) {
					// Pressing a different digit while a letter is pending commits it and moves
					// on: 2, 2, 3 gives "B" then "D" in the next slot.
					if (lastKey != code && lastKey != -1 && keyTime != -1l) {
						nameCursor++;
						keyTime = -1l;

						if (nameCursor >= nameChars.length) {
							nameCursor = nameChars.length - 1;
						}
						letterIndex = 0;
					}
					// Uses letterIndex before advancing it; the modulo wraps it, so "ABC2" yields
					// A, B, C, 2 and then A again.
					nameChars[nameCursor] = keyLetters[i].charAt(letterIndex);
					lastKey = code;
					letterIndex++;
					keyTime = System.currentTimeMillis();
					letterIndex %= keyLetters[i].length();

					enterState(state);
				}
			}
			// At slot 0 this returns to the gender prompt, and the steps below still run in this
			// call, blanking slot 0.
			if (code == Popstar.KEY_BACK) {
				if (nameCursor == 0) {
					enterState(STATE_GENDER);
				}

				// A letter typed less than a second ago is committed first, so Back erases it:
				// with 'A' pending in slot 2 the cursor goes to 3 and then back to 2, which is
				// blanked.
				if (System.currentTimeMillis() - keyTime < 1000l && keyTime != -1l) {
					nameCursor++;
					keyTime = -1l;
					letterIndex = 0;

					if (nameCursor >= nameChars.length) {
						nameCursor = nameChars.length - 1;
					}
				}
				if (nameCursor < nameChars.length - 1) {
					letterIndex = 0;

					nameCursor -= 1;
					lastKey = -1;
					if (nameCursor < 0) {
						nameCursor = 0;
					}
					nameChars[nameCursor] = ' ';
				} else {
					lastKey = -1;
					letterIndex = 0;

					if (nameChars[nameCursor] == ' ') {
						nameCursor--;
					}
					nameChars[nameCursor] = ' ';
				}
				enterState(state);
			}
			// Select resets every stat for a new game and copies the name into playerName before
			// face setup.
			if (code == Popstar.KEY_SELECT) {
				// Starts a new game: hunger falls in 1..10000 and tiredness in 0..9999. playerName
				// always has six characters, including any blank slots.
				gameState.hunger = 10000 - (Math.abs(random.nextInt()) % 10000);
				gameState.tiredness = (Math.abs(random.nextInt()) % 10000);
				gameState.skill = 0;
				gameState.cleanliness = 0;
				gameState.gearBonus = 0;
				gameState.fame = 0;
				gameState.credits = 500;
				gameState.playerName = "";

				for (int i = 0; i < gameState.gearOwned.length; i++) {
					gameState.gearOwned[i] = false;
				}

				// Continue measures time away from this stamp.
				gameState.lastTickMillis = System.currentTimeMillis();

				for (int i = 0; i < nameChars.length; i++) {
					gameState.playerName = gameState.playerName + nameChars[i];
				}
				enterState(STATE_APPEARANCE);
			}
		} else if (state == STATE_APPEARANCE) {
			// Back steps to the previous part and restores "Next", since "Accept" is shown only on
			// the last part; below hair it returns to name entry.
			if (code == Popstar.KEY_BACK) {
				leftLabel = "Next";
				appearanceStep--;
				if (appearanceStep < 0) {
					enterState(STATE_NAME);
				}
			}
			if (code == Popstar.KEY_SELECT) {
				appearanceStep++;
				if (appearanceStep == 2) {
					leftLabel = "Accept";
				}
				// Past the mouth step the loop ends, elapsed time is zeroed and a welcome text is
				// chosen at random.
				if (appearanceStep > 2) {
					looping = false;

					gameState.elapsedMillis = 0l;
					gameState.sleepText = gameState.welcomeTexts[Math.abs(random.nextInt()) % gameState.welcomeTexts.length];
				}
			}
			if (code == Popstar.KEY_UP) {
				// Up wraps through the frame count: a girl on eyes goes 4 to 0; Down from 0 wraps
				// to count - 1.
				faceSelection[appearanceStep]++;
				faceSelection[appearanceStep] %= faceOptionCounts[gender][appearanceStep];
			}
			if (code == Popstar.KEY_DOWN) {
				faceSelection[appearanceStep]--;
				if (faceSelection[appearanceStep] < 0) {
					faceSelection[appearanceStep] = faceOptionCounts[gender][appearanceStep] - 1;
				}
			}
		} else if (state == STATE_EXIT) {
			looping = false;
			return;
		} else if (state == STATE_SCORES) {
			// Back returns to the main menu; Up and Down move three rows at a time within 0 to 27.
			if (code == Popstar.KEY_BACK) {
				enterState(STATE_MAIN_MENU);
			}
			if (code == Popstar.KEY_UP) {
				if (scoreScroll > 0) {
					scoreScroll -= 3;
				}
			}
			if (code == Popstar.KEY_DOWN) {
				if (scoreScroll < (scores.length / 2) - 3) {
					scoreScroll += 3;
				}
			}
		}
	}

	/**
	 * The main menu is matched by item text, so these strings must equal the labels given to the
	 * menu.
	 */
	public synchronized void onMenuAction(Menu menu, int number, String item) {
		if (menu == mainMenu) {
			if (item.equals("Instructions")) {
				enterState(STATE_INSTRUCTIONS);
			} else if (item.equals("New game")) {
				// With a save present, a new game first asks whether to overwrite it.
				if (!saveStore.hasRecordStore()) {
					enterState(STATE_GENDER);
				} else {
					enterState(STATE_OVERWRITE);
				}
			}
			if (item.equals("Continue")) {
				saveStore.load(this, gameState);

				// Wall time since the last stamp is scaled by 5, and the absolute value keeps it
				// positive if the clock went backwards; 60 seconds away gives 300000.
				long elapsed = Math.abs(System.currentTimeMillis() - gameState.lastTickMillis) * 5;
				gameState.advanceTime(elapsed, true, false);

				// Picks one message in order: the first of tiredness, hunger, skill or cleanliness
				// below -10000, then credits under 500, otherwise the fine texts.
				if (gameState.tiredness < -10000) {
					gameState.sleepText = gameState.tiredTexts[Math.abs(random.nextInt()) % gameState.tiredTexts.length];
				} else if (gameState.hunger < -10000) {
					gameState.sleepText = gameState.hungryTexts[Math.abs(random.nextInt()) % gameState.hungryTexts.length];
				} else if (gameState.skill < -10000) {
					gameState.sleepText = gameState.reluctantTexts[Math.abs(random.nextInt()) % gameState.reluctantTexts.length];
				} else if (gameState.cleanliness < -10000) {
					gameState.sleepText = gameState.messyTexts[Math.abs(random.nextInt()) % gameState.messyTexts.length];
				} else if (gameState.credits < 500) {
					gameState.sleepText = gameState.happyTexts[Math.abs(random.nextInt()) % gameState.happyTexts.length];
				} else {
					gameState.sleepText = gameState.fineTexts[Math.abs(random.nextInt()) % gameState.fineTexts.length];
				}

				looping = false;
			}
			if (item.equals("High scores")) {
				// The fetch screen is set and repainted before the flag, so it is visible while
				// run() blocks on the download.
				enterState(STATE_FETCHING);
				this.repaint();
				fetchRequested = true;
			}
			if (item.equals("Exit")) {
				looping = false;
				exitRequested = true;
			}
		} else if (menu == overwriteMenu) {
			// Item 0 ("Yes") goes on to the gender prompt; "No" returns to the main menu.
			if (number == 0) {
				enterState(STATE_GENDER);
			} else {
				enterState(STATE_MAIN_MENU);
			}
		}
		if (menu == genderMenu) {
			// Item 0 is "Boy", which maps to gender 1 and the boy face set.
			if (number == 0) {
				gender = 1;
				faces = boyFaces;
			} else {
				gender = 0;
				faces = girlFaces;
			}
			enterState(STATE_NAME);
		}
	}

	/**
	 * Any menu cancel returns to the main menu.
	 */
	public void onMenuCancel(Menu menu, int number, String item) {
		enterState(STATE_MAIN_MENU);
	}

	public int getGender() {
		return gender;
	}

	/**
	 * Syncs both face sets to the current selection and position, then returns the set matching
	 * gender, or null for any other gender value.
	 */
	public Sprite[] getFaces() {
		for (int i = 0; i < 3; i++) {
			girlFaces[i].setFrame(faceSelection[i]);
			girlFaces[i].setPosition(54, 5);

			boyFaces[i].setFrame(faceSelection[i]);
			boyFaces[i].setPosition(54, 5);
		}
		if (gender == 1) {
			return boyFaces;
		} else if (gender == 0) {
			return girlFaces;
		}
		return null;
	}

	/**
	 * Returns the live array, so changes by the caller affect what this canvas draws.
	 */
	public int[] getFaceSelection() {
		return faceSelection;
	}
}
