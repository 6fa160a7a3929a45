/*
 * Shows two full-screen sprites in turn, each for two seconds, while blocking the calling thread.
 * paint chooses the sprite from the stage field, which playSplash switches from 0 to 1 between the
 * two repaints.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class SplashScreen extends Canvas {

	public Sprite splashSprite;
	public Sprite supportSprite;
	public boolean ready=false;
	public int stage=0;
	
	public SplashScreen(SpriteLoader library) {
		this.splashSprite = library.load("kiloosplash.kspr");
		this.supportSprite = library.load("support.kspr");
		this.ready=true;
	}

	public void paint(Graphics g) {
		// Skips painting until the constructor has fetched both sprites.
		if (!this.ready) {return;}
		DirectGraphics s = DirectUtils.getDirectGraphics(g);
		if  (this.stage == 1) {
			this.supportSprite.draw(s);
		}
		else {
			this.splashSprite.draw(s);
		}
	}
	
	public void playSplash() {
		this.repaint();
		try{Thread.sleep(2000);} catch (Exception e) {}
		this.stage = 1;
		this.repaint();
		try{Thread.sleep(2000);} catch (Exception e) {}
	}
}
