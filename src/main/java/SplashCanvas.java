/*
 * Intro canvas with three stages that playIntro advances on the calling thread. The splash and
 * support sprites each show for two seconds, then a background image appears while two logos slide
 * in from the left and right. paint draws the current stage on an orange fill, and a key press
 * ends the slide at once by pushing progress past its limit.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class SplashCanvas extends GameCanvas
{
    public Sprite splashSprite;
    public Sprite supportSprite;
    public Sprite logo1Sprite;
    public Sprite logo2Sprite;
    
    public Image gameImage;
    
    /**
     * Keeps paint from drawing until the constructor has fetched every sprite.
     */
    public boolean ready = false;
    public int stage = 0;
    public int progress;

    public SplashCanvas ()
    {
        super (false);
        super.setFullScreenMode (true);

        // Load the sprites.
        splashSprite = ResourceLoader.getSprite ("kiloosplash.kspr");
        supportSprite = ResourceLoader.getSprite ("support.kspr");
        
        logo1Sprite = ResourceLoader.getSprite ("logo1.kspr");
        logo2Sprite = ResourceLoader.getSprite ("logo2.kspr");
        
        splashSprite.setPosition ((getWidth () - splashSprite.width) / 2,
            (getHeight () - splashSprite.height) / 2);
        supportSprite.setPosition ((getWidth () - supportSprite.width) / 2,
            (getHeight () - supportSprite.height) / 2);
        
        // Load the big image...
        try
        {
            // If loading fails, gameImage stays null and the exception is ignored.
            gameImage = Image.createImage ("/data/game1.png");
        }
        catch (Exception ex)
        {
        }
        ready = true;
    }
    
    public void paint (Graphics g)
    {
        if (!ready) return;
        
        DirectGraphics dg = DirectUtils.getDirectGraphics (g);
        
        g.setClip (0, 0, getWidth (), getHeight ());
        g.setColor (0xFF8700);
        g.fillRect (0, 0, getWidth (), getHeight ());
        
        if (stage == 1)
        {
            supportSprite.draw (dg);
        }
        else if (stage == 0)
        {
            splashSprite.draw (dg);
        }
        else
        {
            g.drawImage (gameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            
            logo1Sprite.draw (dg);
            logo2Sprite.draw (dg);
        }
    }
    
    public void playIntro ()
    {
        repaint ();
        try { Thread.sleep (2000l); } catch (Exception ex) {}
        
        stage = 1;
        repaint ();
        try { Thread.sleep (2000l); } catch (Exception ex) {}
        
        stage = 2;
        progress = 0;
        
        ready = true;
        // Each step adds 3 and sleeps 10 ms, so 90 steps take at least 0.9 seconds.
        while (progress < 270)
        {
            // Shares the lock with keyPressed, which sets progress to 10000 so the loop ends after
            // this step with both logos at 0.
            synchronized (this)
            {
                progress += 3;
            }
            
            // Logo 1 starts 186 pixels left of x 0 and arrives at progress 186; e.g. progress 90
            // puts it at -96.
            int offset = -186 + progress;
            if (offset > 0) offset = 0;
            logo1Sprite.setPosition (offset, 52);
            
            // Logo 2 mirrors this, moving from x 186 down to 0.
            offset = 186 - progress;
            if (offset < 0) offset = 0;
            logo2Sprite.setPosition (offset, 64);
            
            repaint ();
            try { Thread.sleep (10); } catch (Exception ex) {}
        }
    }
    
    public void release ()
    {
        splashSprite = null;
        supportSprite = null;
        gameImage = null;
        logo1Sprite = null;
        logo2Sprite = null;
    }
    
    public synchronized void keyPressed (int keyCode)
    {
        progress = 10000;
    }
}
