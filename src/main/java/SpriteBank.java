/*
 * Reads every sprite's 1-bit pixel planes from one packed resource when it is constructed, in the
 * order of the name table, and hands them out by name. Each table entry's position matches its
 * position in the file. getSprite uses the loaded flags to decide whether to give out the stored
 * instance or a new Sprite built from it.
 */
import java.io.DataInputStream;

public class SpriteBank
{
  /**
   * Order matters: entry i names the i-th sprite packed in the data file.
   */
  public final String[] spriteFiles = {
    "arrow1.spr", "arrow2.spr", "bface1.spr", "bface2.spr", "bface3.spr", 
    "border.spr", "game1.spr", "game2.spr", "game3.spr", "game5.spr", 
    "gametop.spr", "gface1.spr", "gface2.spr", "gface3.spr", 
    "highscoretop.spr", "instructionstop.spr", 
    "kiloo.spr", "logo1.spr", "logo2.spr", "menubg.spr", "menutop.spr", 
    "rehearsetop.spr", "shoptop.spr", "sleeptop.spr", 
    "soft1.spr", "soft2.spr", "star.spr", 
    "statstop.spr", "tourtop.spr" };
  public boolean[] loaded = new boolean[this.spriteFiles.length];
  public Sprite[] sprites = new Sprite[this.spriteFiles.length];
  public int offsetX;
  public int offsetY;
  
  /**
   * Maps a signed byte to 0 to 255, so -1 becomes 255.
   */
  public static final int toUnsigned(byte value)
  {
    if (value < 0) {
      return 256 + value;
    }
    return value;
  }
  
  public SpriteBank()
  {
    String path = "/data/data.dat";
    try
    {
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
      
      byte[] header = new byte[6];
      for (int i = 0; i < this.spriteFiles.length; i++)
      {
        // Header: frame count, mask flag, width (2 bytes), height (2 bytes)
        in.readFully(header);
        
        int frameCount = toUnsigned(header[0]);
        // Width and height are stored big-endian, high byte first: bytes 0x01 0x40 give 320.
        int width = (toUnsigned(header[2]) << 8) + 
          toUnsigned(header[3]);
        
        int height = (toUnsigned(header[4]) << 8) + 
          toUnsigned(header[5]);
        
        Sprite sprite = new Sprite();
        sprite.colorPlanes = new byte[frameCount][];
        sprite.maskPlanes = new byte[frameCount][];
        sprite.width = width;
        sprite.height = height;
        sprite.frameCount = frameCount;
        for (int n = 0; n < frameCount; n++)
        {
          // Each plane holds 1 bit per pixel, so a 16 by 8 frame takes 128 bits, or 16 bytes.
          sprite.colorPlanes[n] = new byte[width * height >> 3];
          in.readFully(sprite.colorPlanes[n]);
        }
        // Mask planes are read only when flag byte 1 equals 1; otherwise maskPlanes keeps null
        // entries and no mask bytes follow in the stream.
        if (header[1] == 1) {
          for (int n = 0; n < frameCount; n++)
          {
            sprite.maskPlanes[n] = new byte[width * height >> 3];
            in.readFully(sprite.maskPlanes[n]);
          }
        }
        this.loaded[i] = false;
        this.sprites[i] = sprite;
      }
      in.close();
    }
    catch (Exception e)
    {
      // On any failure, the sprites not yet read stay null in sprites.
      System.out.println(e);
    }
  }
  
  // The first request gets the loaded sprite itself, later ones a copy sharing its planes
  public Sprite getSprite(String name)
  {
    int i = 0;
    // Linear search by exact file name; an unknown name prints a message and returns null.
    while ((i < this.spriteFiles.length) && 
      (!name.equals(this.spriteFiles[i]))) {
      i++;
    }
    if (i < this.spriteFiles.length)
    {
      if (!this.loaded[i])
      {
        this.loaded[i] = true;
        return this.sprites[i];
      }
      return new Sprite(this.sprites[i]);
    }
    System.out.println(name + " not found.");
    return null;
  }
}
