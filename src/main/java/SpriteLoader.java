/*
 * Decodes every sprite once at construction from one packed resource, reading the records in the
 * order of the sprites name array, and then hands them out by name. Each record's palette is
 * reduced to 4 bits per channel, and each pixel is stored as a short colour value so frames are
 * ready to draw. The first request for a name returns the decoded sprite itself. Later requests
 * get a new Sprite that shares the same frame arrays but keeps its own position and frame index.
 */
import java.io.DataInputStream;

public class SpriteLoader {
	public final String sprites[] = {"arrow1.kspr",
            "arrow2.kspr",
            "bface1.kspr",
            "bface2.kspr",
            "bface3.kspr",
            "game1.kspr",
            "game2.kspr",
            "game3.kspr",
            "game5.kspr",
            "gametop.kspr",
            "gface1.kspr",
            "gface2.kspr",
            "gface3.kspr",
            "highscoretop.kspr",
            "instructionstop.kspr",
            "menubg.kspr",
            "menutop.kspr",
            "rehearsetop.kspr",
            "shoptop.kspr",
            "sleeptop.kspr",
            "soft1.kspr",
            "soft2.kspr",
            "statstop.kspr",
            "tourtop.kspr",
            "logo1.kspr",
            "logo2.kspr",
            "kiloosplash.kspr",
            "support.kspr"};				//total sprites and their resource names
	public boolean[] loaded = new boolean[sprites.length];					//array of booleans stating whether the sprite has been loaded
	public Sprite[] spriteLibrary = new Sprite[sprites.length];			//array of sprites
	public int nextSprite = 0;								//index for the next sprite
	public int totalSprites;

	/**
	 * Maps a signed byte to 0–255, e.g. -1 becomes 255 and 100 stays 100.
	 */
	public final static int toUnsigned(byte value) {
		if (value < 0) {
			return 256 + value;
		}
		else {
			return value;
		}
	}

	public SpriteLoader() {
		String resourceName = "/data/data.dat";
		try {
			DataInputStream inputStream = new DataInputStream(this.getClass().getResourceAsStream(resourceName));
			byte[] buffer = new byte[8];
			Sprite sprite=null;
			// Records are read in sequence, so the i-th record in the resource must belong to the
			// i-th name.
			for (int i=0; i<this.sprites.length; i++) {								//repeat for each sprite
				inputStream.readFully(buffer);
				// When this check fails, no frame data is read and this entry gets whatever sprite
				// the previous entry produced, or null for the first entry.
				if (SpriteLoader.toUnsigned(buffer[3]) == 16) {										//sprite record header
					int frameCount = SpriteLoader.toUnsigned(buffer[2]);
					// Width and height are 16-bit big-endian, so bytes 0x01 0x40 give 320.
					int spriteWidth = (SpriteLoader.toUnsigned(buffer[4])<<8)+SpriteLoader.toUnsigned(buffer[5]);
					int spriteHeight = (SpriteLoader.toUnsigned(buffer[6])<<8)+SpriteLoader.toUnsigned(buffer[7]);
					sprite = new Sprite();												//create a sprite
					sprite.pixels = new short[frameCount][];							//create array of frames for this sprite
					sprite.width = spriteWidth;											//setup details
					sprite.height = spriteHeight;
					sprite.frameCount = frameCount;
					for (int f=0; f<frameCount; f++) {									//for each frame
						int colourCount = SpriteLoader.toUnsigned((byte)inputStream.read());
						inputStream.read();									//skip two bytes of the frame header
						inputStream.read();
						byte[] palette = new byte[colourCount*3];
						int[] translation = new int[colourCount];
						inputStream.readFully(palette);
						for (int c=0; c<palette.length/3; c++) {						//for each colour in the palette
							// Keeps the top 4 bits of each palette byte and packs the first into
							// bits 0–3, the second into bits 4–7 and the third into bits 8–11;
							// bytes 0xFF, 0x80, 0x10 give 0x18F.
							translation[c] =   (SpriteLoader.toUnsigned(palette[(c*3)])>>4)+
									((SpriteLoader.toUnsigned(palette[(c*3)+1])>>4)<<4)+
									((SpriteLoader.toUnsigned(palette[(c*3)+2])>>4)<<8);
						}
						// Each pixel is one byte that indexes the translated palette, stored row
						// by row across width times height entries.
						sprite.pixels[f] = new short[spriteWidth*spriteHeight];			//create and fill the frame with pixels
						byte[] pixels = new byte[ spriteWidth*spriteHeight];
						inputStream.readFully(pixels);
						for (int c=0; c<pixels.length; c++) {
							byte p = pixels[c];
							sprite.pixels[f][c] = (short)translation[SpriteLoader.toUnsigned(p)];						//setup the RGB colours for them in the frames
						}
					}
				}
				this.loaded[i] = false;
				this.spriteLibrary[i] = sprite;
			}
			inputStream.close();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public Sprite load(String requestedName) {
		int index=0;
		while (index<sprites.length && !requestedName.equals(sprites[index])) {index++;}			//locate the index of the correct sprite in the name array
		if (index < sprites.length){													//the name could be found in the array
			if (!loaded[index]) {													//the sprite has not been handed out yet
				loaded[index] = true;													//flag it as loaded from now on
				return spriteLibrary[index];								//give the original sprite object
			}
			else {														//the sprite is already in use, so create a copy sharing its frames
				Sprite sprite = new Sprite(spriteLibrary[index]);
				return sprite;
			}
		}
		else {
			return null;
		}
	}
}
