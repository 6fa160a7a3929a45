/*
 * Persists one game save as a single 150-byte record in an RMS record store. save deletes any
 * existing store, recreates it and writes GameScreen fields in a fixed order, and load reads the
 * same layout back into GameScreen and MainMenu fields. Numbers are little-endian, and strings are
 * one byte per character ending in a zero byte. Both return 0 on success or a negative code for
 * the step that failed.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class SaveStore
{
	public String recordName = "PopstarRecord";
	
	/**
	 * listRecordStores gives null when the MIDlet has no record stores.
	 */
	public boolean hasRecordStore ()
	{
		// Check whether the record store exists.
		String[] stores = RecordStore.listRecordStores ();
		if (stores == null) return false;
		
		for (int c = 0; c < stores.length; c ++)
		{
			if (recordName.equals (stores [c]))
				return true;
		}
		return false;
	}

	private void writeLong (byte [] target, int index, long value)
	{
		// Least significant byte first; e.g. 0x0102 stores 0x02, then 0x01, then six zeros.
		for (int c = 0; c < 8; c ++)
			target [index + c] = (byte) ((value >> (c * 8)) & 0xFF);
	}
	private long readLong (byte [] target, int index)
	{
		// The long cast on each byte keeps shifts of 32 to 56 bits out of int arithmetic.
		long value = 0;
		for (int c = 0; c < 8; c ++)
			value += ((long) ResourceLoader.toUnsigned
				(target [index + c]) << ((long) (8 * c)));
		return value;
	}
	private void writeInt (byte [] target, int index, int value)
	{
		for (int c = 0; c < 4; c ++)
			target [index + c] = (byte) ((value >> (c * 8)) & 0xFF);
	}
	private void writeByte (byte [] target, int index, byte value)
	{
		target [index] = value;
	}
	private int readInt (byte [] target, int index)
	{
		// Four bytes, lowest first; e.g. 0x2C 0x01 0 0 gives 300, and four 0xFF bytes wrap back to
		// -1.
		int value = 0;
		for (int c = 0; c < 4; c ++)
			value += (ResourceLoader.toUnsigned (target [index + c]) << (8 * c));
		return value;
	}
	private int readByte (byte [] target, int index)
	{
		return ResourceLoader.toUnsigned (target [index]);
	}
	private void writeString (String value, byte [] target, int index)
	{
		// Each char is cut to its low 8 bits, so only characters up to 255 round-trip; a
		// terminating zero follows.
		for (int c = 0; c < value.length (); c ++)
			target [index ++] = (byte) value.charAt (c);
		target [index++] = (byte) 0;
	}
	private String readString (byte [] target, int index)
	{
		String value = "";
		while (target [index] != 0)
			value = value + (char) ResourceLoader.toUnsigned (target [index ++]);
		return value;
	}
	
	/**
	 * Codes: -4 no store, -11/-13/-12 open failures, -2 record read failure, -3 close failure.
	 */
	public int load (MainMenu menu, GameScreen screen)
	{
		// Try loading the record store.
		if (!hasRecordStore ())
			return -4;
	
		RecordStore store = null;
		
		try
		{
			store = RecordStore.openRecordStore (recordName, false);
		}
		catch (RecordStoreNotFoundException ex)
		{
			return -11;
		}
		catch (RecordStoreFullException ex)
		{
			return -13;
		}
		catch (RecordStoreException ex)
		{
			return -12;
		}

		// Read the record.
		int size = 0;
		// Same 150-byte size that save writes, so getRecord has room for the whole record.
		byte [] data = new byte [150];
		
		try
		{
			// The save lives in record 1, the first id in a freshly created store.
			store.getRecord (1, data, 0);
		}
		catch (Exception ex)
		{
			return -2;
		}	
		
		/*
			data:
			
			string		id
			string		name
			
			long		mtime
			long		playtime
			
			int [3]		face values
			
			int			fame
			int			credits
			int			hunger
			int			tiredness
			int			cleanliness
			
			int			gear bonus
			int			skill
			int			gender
			
			byte []		one byte per owned gear item
		*/
		
		screen.playerId = readString (data, size);
		// Skips the string and its terminator; e.g. id "ab" moves size from 0 to 3.
		size += screen.playerId.length () + 1;
		screen.playerName = readString (data, size);
		size += screen.playerName.length () + 1;
		
		// Save time, which save writes from the clock, followed by accumulated play time.
		screen.lastTickMillis = readLong (data, size);
		size += 8;
		screen.elapsedMillis = readLong (data, size);
		size += 8;
		
		menu.faceValues [0] = readInt (data, size);
		size += 4;
		menu.faceValues [1] = readInt (data, size);
		size += 4;
		menu.faceValues [2] = readInt (data, size);
		size += 4;
		
		screen.fame = readInt (data, size);
		size += 4;
		screen.credits = readInt (data, size);
		size += 4;
		screen.hunger = readInt (data, size);
		size += 4;
		screen.tiredness = readInt (data, size);
		size += 4;
		screen.cleanliness = readInt (data, size);
		size += 4;
		
		screen.gearBonus = readInt (data, size);
		size += 4;
		screen.skill = readInt (data, size);
		size += 4;
		// The int that save writes from characterType lands in the menu's gender field.
		menu.faceGender = readInt (data, size);
		size += 4;

		// Read the gear.
		for (int c = 0; c < screen.gearOwned.length; c ++)
		{
			// Gear flags follow the fixed fields, one byte each; any non-zero byte means owned.
			if (readByte (data, size + c) == 0)
				screen.gearOwned [c] = false;
			else
				screen.gearOwned [c] = true;
		}
		
		// Close the store.
		try
		{
			store.closeRecordStore ();
		}
		catch (Exception ex)
		{
			return -3;
		}
		
		return 0;
	}
	
	/**
	 * Codes: -11/-13/-12 open failures, -2 record count failure, -3 write failure, -5 close
	 * failure.
	 */
	public int save (GameScreen screen)
	{
		try
		{
			// Deleting first means the reopened store starts empty; a failure here, for example
			// when no store exists yet, is ignored.
			RecordStore.deleteRecordStore (recordName);
		}
		catch (Exception ex)
		{
		}
	
		// Open the store.
		RecordStore store = null;
		int count = 0;
		
		try
		{
			store = RecordStore.openRecordStore (recordName, true);
		}
		catch (RecordStoreNotFoundException ex)
		{
			return -11;
		}
		catch (RecordStoreFullException ex)
		{
			return -13;
		}
		catch (RecordStoreException ex)
		{
			return -12;
		}
		
		try
		{
			count = store.getNumRecords ();
		}
		catch (Exception ex)
		{
			try { store.closeRecordStore (); } catch (Exception closeEx) {}
			return -2;
		}
		
		// Prepare the data block.
		
		int size = 0;
		// The numeric fields take 60 bytes, so two 10-character strings with their terminators
		// leave 68 bytes for gear flags.
		byte [] data = new byte [150];
				
		/*
			data:
			
			string		id
			string		name
			
			long		mtime
			long		playtime
			
			int [3]		stat values
			
			int			fame
			int			credits
			int			hunger
			int			tiredness
			int			cleanliness
			
			int			gear bonus
			int			skill
			int			character type
			
			byte []		one byte per owned gear item
		*/
		
		writeString (screen.playerId, data, size);
		size += screen.playerId.length () + 1;
		writeString (screen.playerName, data, size);
		size += screen.playerName.length () + 1;
		
		// Stores the current time rather than a screen field; load puts it in lastTickMillis.
		writeLong (data, size, System.currentTimeMillis ());
		size += 8;
		writeLong (data, size, screen.elapsedMillis);
		size += 8;
		
		writeInt (data, size, screen.statValues [0]);
		size += 4;
		writeInt (data, size, screen.statValues [1]);
		size += 4;
		writeInt (data, size, screen.statValues [2]);
		size += 4;
		
		writeInt (data, size, screen.fame);
		size += 4;
		writeInt (data, size, screen.credits);
		size += 4;
		writeInt (data, size, screen.hunger);
		size += 4;
		writeInt (data, size, screen.tiredness);
		size += 4;
		writeInt (data, size, screen.cleanliness);
		size += 4;
		
		writeInt (data, size, screen.gearBonus);
		size += 4;
		writeInt (data, size, screen.skill);
		size += 4;
		writeInt (data, size, screen.characterType);
		size += 4;

		// Write the gear.
		for (int c = 0; c < screen.gearOwned.length; c ++)
		{
			int value = 0;
			if (screen.gearOwned [c]) value = 1;
			writeByte (data, size + c, (byte) value);
		}
		
		// Attempt to write the record.
		try
		{
			// With the store just deleted, count is normally 0 and the record is added as id 1;
			// the whole buffer is written, including zero padding.
			if (count == 0)
				store.addRecord (data, 0, data.length);
			else
				store.setRecord (1, data, 0, data.length);
		}
		catch (Exception ex)
		{
			try { store.closeRecordStore (); } catch (Exception closeEx) {}
			return -3;
		}

		// Close the store.
		try
		{
			store.closeRecordStore ();
		}
		catch (Exception ex)
		{
			return -5;
		}
		
		return 0;	
	}
}
