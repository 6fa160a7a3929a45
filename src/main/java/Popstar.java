/*
 * MIDlet entry point: startApp shows the splash canvas and starts a thread on run, which plays the
 * intro, loads the second sprite set, builds the game screen and main menu, and runs the menu.
 * Unless the menu requested exit, the chosen character is passed to the game screen, which then
 * runs; the app is destroyed afterwards.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class Popstar extends MIDlet implements Runnable
{
	public static Popstar instance;
	
	public Thread thread;
	
	public GameScreen board;
	public MainMenu screen;
	public SplashCanvas splash;
	
	public SaveStore records = new SaveStore ();
	public Random random = new Random (System.currentTimeMillis ());
	
	public static int KEY_LEFT = -3;
	public static int KEY_RIGHT = -4;
	public static int KEY_UP = -1;
	public static int KEY_DOWN = -2;
	public static int KEY_SELECT = -6;
	public static int KEY_BACK = -7;
	public static int KEY_FIRE = -5;
	
	public Popstar ()
	{
		instance = this;
		// Intro sprites must be loaded before SplashCanvas is built, since its constructor looks
		// them up by name.
		ResourceLoader.loadSprites (0);
		splash = new SplashCanvas ();
	}
	
	public Font getBoldFont ()
	{
		return Font.getFont (Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	}
	
	public Font getSmallBoldFont ()
	{
		return Font.getFont (Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}
	
	public int getFontOffset ()
	{
		// Extra height of the small bold font over 12 pixels; e.g. a 14-pixel font gives 2.
		return getSmallBoldFont ().getHeight () - 12;
	}
	
	public void startApp ()
	{
		Display.getDisplay (this).setCurrent (splash);
        thread = new Thread (this);
        thread.start ();
	}
	
	public void run ()
	{
		splash.playIntro ();
		splash.release ();
		ResourceLoader.loadSprites (1);
		board = new GameScreen (this, records, random);
		screen = new MainMenu (this, board, records, random);
		Display.getDisplay (this).setCurrent (screen);
		screen.run ();
		if (!screen.exitRequested)
		{
			board.setCharacter (screen.getFaces (),
				screen.getFaceValues (), screen.faceGender);
			screen = null;
			Display.getDisplay (this).setCurrent (board);
			board.run ();
		}
		destroyApp (false);
	}
	
	public void pauseApp ()
	{
	}
	
	public void destroyApp (boolean unconditional)
	{
		notifyDestroyed ();
		instance = null;
	}
}
