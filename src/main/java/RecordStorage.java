/*
 * Saves and restores one game snapshot as a single record in the device's record store, turning
 * fields of GameScreen and MainCanvas into a fixed 150-byte buffer and back. save and load each
 * open the store, pack or unpack the buffer with the little-endian helpers, and close it, so the
 * field order and byte offsets in the two methods must stay identical. Each returns 0 on success
 * and a negative code naming the step that failed.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class RecordStorage
{
  /**
   * Name of the record store that holds the one save record.
   */
  public String recordName = "PopstarRecord";
  
  /**
   * Checks the existing store names instead of opening the store, so that looking does not create
   * it.
   */
  public boolean hasRecordStore()
  {
    String[] names = RecordStore.listRecordStores();
    if (names == null) {
      return false;
    }
    for (int i = 0; i < names.length; i++) {
      if (this.recordName.equals(names[i])) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Stores the value little-endian, low byte first: 0x0102 gives data[offset] = 0x02 and
   * data[offset+1] = 0x01.
   */
  private void writeLong(byte[] data, int offset, long value)
  {
    for (int i = 0; i < 8; i++) {
      data[(offset + i)] = 
        ((byte)(value >> 8 * i & 255L));
    }
  }
  
  private long readLong(byte[] data, int offset)
  {
    long value = 0L;
    for (int i = 0; i < 8; i++) {
      // The cast to long comes before the shift because an int shift only uses the low 5 bits of
      // its count, so shifts of 32 to 56 would wrap.
      value += ((long)SpriteBank.toUnsigned(data[(offset + i)]) << 8 * i);
    }
    return value;
  }
  
  private void writeInt(byte[] data, int offset, int value)
  {
    for (int i = 0; i < 4; i++) {
      data[(offset + i)] = ((byte)(value >> 8 * i & 0xFF));
    }
  }
  
  private void writeByte(byte[] data, int offset, byte value)
  {
    data[offset] = value;
  }
  
  /**
   * Rebuilds the value from four little-endian bytes; the top byte shifted by 24 restores the
   * sign, so FF FF FF FF gives -1.
   */
  private int readInt(byte[] data, int offset)
  {
    int value = 0;
    for (int i = 0; i < 4; i++) {
      value += (SpriteBank.toUnsigned(data[(offset + i)]) << 8 * i);
    }
    return value;
  }
  
  private int readByte(byte[] data, int offset)
  {
    return SpriteBank.toUnsigned(data[offset]);
  }
  
  // Writes the string as single bytes followed by a 0 terminator
  private void writeString(String text, byte[] data, int offset)
  {
    // Each char keeps only its low 8 bits, and the caller must advance its position by length + 1
    // for the terminator.
    for (int i = 0; i < text.length(); i++) {
      data[(offset++)] = ((byte)text.charAt(i));
    }
    data[(offset++)] = 0;
  }
  
  /**
   * Reads bytes up to the 0 terminator, turning each into a char from 0 to 255, so an empty string
   * is just the terminator byte.
   */
  private String readString(byte[] data, int offset)
  {
    String str = "";
    while (data[offset] != 0)
    {
      str = str + (char)SpriteBank.toUnsigned(data[(offset++)]);
    }
    return str;
  }
  
  public int load(MainCanvas canvas, GameScreen screen)
  {
    // Returns -4 when no save exists, so a missing store is told apart from one that fails to
    // open.
    if (!hasRecordStore()) {
      return -4;
    }
    RecordStore recordStore=null;
    try
    {
      recordStore = RecordStore.openRecordStore(this.recordName, false);
    }
    catch (RecordStoreNotFoundException e)
    {
      return -11;
    }
    catch (RecordStoreFullException e)
    {
      return -13;
    }
    catch (RecordStoreException e)
    {
      return -12;
    }
    
    byte[] data = null;
    try
    {
      // Record 1 is copied into a 150-byte buffer, and getRecord throws if the record is larger,
      // which is reported as -2.
      data = new byte[150];
      recordStore.getRecord(1, data, 0);
    }
    catch (Exception e)
    {
      return -2;
    }
    int i = 0;
    
    screen.playerId = readString(data, i);
    i += screen.playerId.length() + 1;
    screen.playerName = readString(data, i);
    
    i += screen.playerName.length() + 1;
    // After the two strings, offsets 0 and 8 hold the two longs, offsets 16 to 59 hold thirteen
    // ints, and one byte per gear item starts at 60.
    screen.lastTickMillis = readLong(data, i);
    screen.elapsedMillis = readLong(data, i + 8);
    canvas.faceSelection[0] = readInt(data, i + 16);
    canvas.faceSelection[1] = readInt(data, i + 20);
    canvas.faceSelection[2] = readInt(data, i + 24);
    screen.fame = readInt(data, i + 28);
    screen.credits = readInt(data, i + 32);
    screen.hunger = readInt(data, i + 36);
    screen.tiredness = readInt(data, i + 40);
    screen.cleanliness = readInt(data, i + 44);
    screen.gearBonus = readInt(data, i + 48);
    screen.skill = readInt(data, i + 52);
    canvas.gender = readInt(data, i + 56);
    for (int j = 0; j < screen.gearOwned.length; j++) {
      // Any nonzero byte counts as owned.
      if (readByte(data, i + 60 + j) == 0) {
        screen.gearOwned[j] = false;
      } else {
        screen.gearOwned[j] = true;
      }
    }
    try
    {
      // A close failure returns -3 after every field has already been filled in.
      recordStore.closeRecordStore();
    }
    catch (Exception e)
    {
      return -3;
    }
    return 0;
  }
  
  public int save(GameScreen screen)
  {
    try
    {
      // Deleting the old store first means each save starts from an empty store, and a failure
      // here, such as no store existing yet, is ignored.
      RecordStore.deleteRecordStore(this.recordName);
    } catch (Exception e) {}
    RecordStore recordStore = null;
    try
    {
      recordStore = RecordStore.openRecordStore(this.recordName, true);
    }
    catch (RecordStoreNotFoundException e)
    {
      return -11;
    }
    catch (RecordStoreFullException e)
    {
      return -13;
    }
    catch (RecordStoreException e)
    {
      return -12;
    }
    int numRecords = 0;
    
    try
    {
      // A record count of 0 picks addRecord below, which in a new store gives record ID 1, the ID
      // load reads.
      numRecords = recordStore.getNumRecords();
    }
    catch (Exception e)
    {
      try { recordStore.closeRecordStore(); } catch (Exception closeEx) {}
      return -2;
    }
    // The two strings with their terminators, 60 fixed bytes and one byte per gear item must all
    // fit in these 150 bytes.
    byte[] data = new byte[150];
    
    int position = 0;
    writeString(screen.playerId, data, position);
    position += screen.playerId.length() + 1;
    writeString(screen.playerName, data, position);
    position += screen.playerName.length() + 1;
    // Load reads this slot back into screen.lastTickMillis.
    writeLong(data, position, System.currentTimeMillis());
    writeLong(data, position + 8, screen.elapsedMillis);
    // Load reads these three slots into canvas.faceSelection and the characterType slot into
    // canvas.gender, so the offsets must stay matched.
    writeInt(data, position + 16, screen.statValues[0]);
    writeInt(data, position + 20, screen.statValues[1]);
    writeInt(data, position + 24, screen.statValues[2]);
    writeInt(data, position + 28, screen.fame);
    writeInt(data, position + 32, screen.credits);
    writeInt(data, position + 36, screen.hunger);
    writeInt(data, position + 40, screen.tiredness);
    writeInt(data, position + 44, screen.cleanliness);
    writeInt(data, position + 48, screen.gearBonus);
    writeInt(data, position + 52, screen.skill);
    writeInt(data, position + 56, screen.characterType);
    int value = 0;
    for (int m = 0; m < screen.gearOwned.length; m++)
    {
      value = 0;
      if (screen.gearOwned[m]) {
        value = 1;
      }
      writeByte(data, position + 60 + m, (byte)value);
    }
    try
    {
      // setRecord on record 1 is only used if the store still holds records.
      if (numRecords == 0) {
        recordStore.addRecord(data, 0, data.length);
      } else {
        recordStore.setRecord(1, data, 0, data.length);
      }
    }
    catch (Exception e)
    {
      try { recordStore.closeRecordStore(); } catch (Exception closeEx) {}
      return -3;
    }
    try
    {
      recordStore.closeRecordStore();
    }
    catch (Exception e)
    {
      // Close failure has its own code, -5, since the record has already been written by then.
      return -5;
    }
    return 0;
  }
}
