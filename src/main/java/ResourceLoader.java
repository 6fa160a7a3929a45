/*
 * Decodes packed sprite sets and raw sound data from bundled resources. loadSprites replaces the
 * current set with one of four data files, decoding each record into a Sprite. getSprite finds
 * sprites by file name within that set: the first request gets the decoded sprite, and later ones
 * get a new Sprite sharing its pixel arrays.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;

public class ResourceLoader
{
    /**
     * Row s lists the sprites of set s in the order their records appear in data file s.
     */
    public static String [][] spriteNames =
    {
        {
            "kiloosplash.kspr", "support.kspr", "logo1.kspr", "logo2.kspr",
        },
        
        {
            "menubg.kspr", "arrow2.kspr", "gametop.kspr", "shoptop.kspr", 
            "statstop.kspr", "rehearsetop.kspr", "tourtop.kspr",
            "sleeptop.kspr", "soft1.kspr", "soft2.kspr", "arrow1.kspr",
            "menutop.kspr", "instructionstop.kspr", "highscoretop.kspr",
        },
        
        {
            "bface1.kspr", "bface2.kspr", "bface3.kspr",
        },
        
        {
            "gface1.kspr", "gface2.kspr", "gface3.kspr",
        },
    };

    public static String [] currentNames;
    public static boolean [] loaded;
    public static Sprite [] sprites;
    
    /**
     * e.g. (byte) 0xF0, which is -16, gives 240.
     */
    public final static int toUnsigned (byte value)
    {
        if (value < 0) return value + 256;
        else return value;
    }
    
    public static void loadSprites (int s)
    {
        // Clears the previous set and requests a collection before decoding the next one.
        loaded = null;
        sprites = null;
        System.gc ();
        
        currentNames = spriteNames [s];
        loaded = new boolean [currentNames.length];
        sprites = new Sprite [loaded.length];
        
        String [] files = {"/data/intro.dat", "/data/game.dat", "/data/bface.dat", "/data/gface.dat"};
        
        try
        {        
            DataInputStream stream = new DataInputStream ("".getClass ().getResourceAsStream (files [s]));
            byte [] data = new byte [8];

            Sprite sprite = null;
            
            for (int c = 0; c < currentNames.length; c ++)
            {
                // 8-byte header: byte 2 is the frame count, byte 3 must be 16, and bytes 4-5 and
                // 6-7 are big-endian width and height.
                stream.readFully (data);

                // Otherwise no frame data is read and the slot gets the last decoded sprite, or
                // null if there is none yet.
                if (toUnsigned (data [3]) == 16)
                {
                    int count = toUnsigned (data [2]);
                    int width = (toUnsigned (data [4]) << 8) + 
                        toUnsigned (data [5]);
                    int height = (toUnsigned (data [6]) << 8) + 
                        toUnsigned (data [7]);

                    sprite = new Sprite ();
                    sprite.pixels = new short [count][];
                    sprite.width = width;
                    sprite.height = height;
                    sprite.frameCount = count;

                    for (int f = 0; f < count; f ++)
                    {
                        // Each frame carries its own palette: a colour count, a big-endian
                        // transparent index, then three bytes per colour.
                        int depth = toUnsigned ((byte) stream.read ());
                        int transparent = (toUnsigned (((byte) stream.read ())) << 8) + 
                            toUnsigned (((byte) stream.read ()));
                        byte [] palette = new byte [depth * 3];
                        int [] values = new int [depth];
                        stream.readFully (palette);

                        for (int i = 0; i < palette.length / 3; i ++)
                        {
                            // Keeps the top 4 bits of each channel; e.g. 0xFF becomes 15.
                            int r = toUnsigned (palette [i * 3]) >> 4;
                            int g = toUnsigned (palette [i * 3 + 1]) >> 4;
                            int b = toUnsigned (palette [i * 3 + 2]) >> 4;
                            int alpha = 15;
                            if (i == transparent)
                                alpha = 0;
                            // Red goes in bits 0-3, green in 4-7, blue in 8-11 and alpha in 12-15;
                            // e.g. r=15, g=8, b=0, opaque gives 0xF08F.
                            values [i] = (r) + (g << 4) + (b << 8) + (alpha << 12); 
                        }

                        sprite.pixels [f] = 
                            new short [width * height];
                        byte [] pixels = new byte [sprite.pixels [f].length];
                        // One palette index byte per pixel, width times height of them per frame.
                        stream.readFully (pixels);
                        for (int i = 0; i < pixels.length; i ++)
                        {
                            byte pixel = pixels [i];
                            sprite.pixels [f][i] = (short) values [toUnsigned (pixel)];
                        }
                    }

                }

                loaded [c] = false;
                sprites [c] = sprite;
            }
            stream.close ();
        }
        catch (Exception ex)
        {
            ex.printStackTrace ();
        }
    }
    
    /**
     * If the name is absent the loop ends with c equal to the length, and null is returned.
     */
    public static Sprite getSprite (String name)
    {
        int c = 0;
        for (c = 0; c < currentNames.length; c ++)
            if (name.equals (currentNames [c])) break;
    
        if (c < currentNames.length)
        {
            // The first caller gets the decoded sprite; later callers get copies with their own
            // position and frame.
            if (!loaded [c])
            {
                loaded [c] = true;
                return sprites [c];
            }
            else
                return new Sprite (sprites [c]);
        }
        else
        System.out.println (name + " not found.");
        return null;
    }
    
    /**
     * Reads a 6-byte header, then the product of big-endian bytes 2-3 and 4-5, divided by 8, as
     * the sound body; e.g. 1 and 16000 give 2000 bytes.
     */
    public static Sound loadSound (String name)
    {
        try
        {
            InputStream stream = "".getClass ().getResourceAsStream (name);
            byte [] data = new byte [6];
            stream.read (data);
            
            int channels = (toUnsigned (data [2]) << 8) + toUnsigned (data [3]);
            int rate = (toUnsigned (data [4]) << 8) + toUnsigned (data [5]);
            data = new byte [channels * rate >> 3];
            stream.read (data);
            stream.close ();
            
            return new Sound (data, 1);
        }
        catch (Exception ex)
        {
            System.out.println ("error: " + name);
            return null;
        }
    }
}
