/*
 * Saves and restores game progress as a single 150-byte record in an RMS record store. The fields
 * are laid out in a fixed order: two zero-terminated strings, two longs, a run of 32-bit ints,
 * then one byte per gear flag. The private helpers write or read one value at a given offset in a
 * shared buffer, and save and load walk that buffer with a running position. Both return 0 on
 * success or a negative code.
 */
import javax.microedition.rms.RecordStore;

public class ScoreStore {

	public String recordName = "PopstarRecord";

	public boolean hasSavedGame() {
		// listRecordStores returns null when the MIDlet owns no record stores, so that case counts
		// as absent.
		String recordStores[] = RecordStore.listRecordStores();
		if (recordStores == null) {
			return false;
		}
		for (int i=0; i<recordStores.length; i++) {
			if (recordName.equals(recordStores[i])) {
				return true;
			}
		}
		return false;
	}

	private void writeLong(byte[] buffer, int position, long value) {
		for (int i=0; i<8; i++) {
			// Little-endian: byte i holds bits 8i to 8i+7, so 0x0102 is written as 02 01 00 00 00
			// 00 00 00.
			buffer[position+i] = (byte)((value >> i*8)&(0xFF));
		}
	}

	private long readLong(byte[] buffer, int position) {
		long value = 0;
		for (int i=0; i<8; i++) {
			// Each byte is widened to 0–255 before shifting, so a high bit is not sign-extended
			// into the upper bytes. The cast to long comes before the shift, so shifts up to 56
			// bits keep their value.
			value += ((long)SpriteLoader.toUnsigned(buffer[position+i])) << (i*8);
		}
		return value;
	}

	private void writeInt(byte[] buffer, int position, int value) {
		for (int i=0; i<4; i++) {
			buffer[position+i] = (byte)((value >> i*8)&(0xFF));
		}
	}

	private void writeByte(byte[] buffer, int position, byte value) {
		buffer[position] = value;
	}

	private int readInt(byte[] buffer, int position) {
		int value = 0;
		for (int i=0; i<4; i++) {
			value += ((int)SpriteLoader.toUnsigned(buffer[position+i])) << (i*8);
		}
		return value;
	}

	private int readByte(byte[] buffer, int position) {
		int value = 0;
		value = SpriteLoader.toUnsigned(buffer[position]);
		return value;
	}

	private void writeString(String value, byte[] buffer, int position) {
		for (int i=0; i<value.length(); i++) {
			// Each char is cut to its low 8 bits, so only characters below 256 survive a save and
			// load unchanged; the trailing zero byte ends the string.
			buffer[position++] = (byte)value.charAt(i);
		}
		buffer[position++] = 0;
	}

	private String readString(byte[] buffer, int position) {
		String value = "";
		char currentChar;
		// Reads until a zero byte; the caller then skips the string by its length plus one for the
		// terminator.
		while (buffer[position] != 0) {
			currentChar = (char)SpriteLoader.toUnsigned(buffer[position++]);
			value += currentChar;
		}
		return value;
	}

	public int load(Stage stage, GameCanvas game) {
		// When nothing has been saved yet, this returns -4 without opening anything.
		if (hasSavedGame()) {
			RecordStore recordStore = null;
			try {
				recordStore = RecordStore.openRecordStore(recordName, false);
			}
			catch(javax.microedition.rms.RecordStoreNotFoundException f) {
				return -11;
			}
			catch(javax.microedition.rms.RecordStoreFullException f) {
				return -13;
			}
			catch(javax.microedition.rms.RecordStoreException f) {
				return -12;
			}
			byte[] buffer;
			try {
				buffer = new byte[150];
				// The first record added to a fresh store gets ID 1, and save always recreates the
				// store before writing, so record 1 holds the whole saved state.
				recordStore.getRecord(1, buffer, 0);
			}
			catch(Exception e) {
				return -2;
			}
			
			// Fields must be read in exactly the order save writes them, and each string advances
			// the position by its length plus one for the terminator.
			int currentPosition = 0;
			game.playerId = readString(buffer, currentPosition);
			currentPosition += game.playerId.length()+1;
			game.playerName = readString(buffer, currentPosition);
			currentPosition += game.playerName.length()+1;
			game.lastTick = readLong(buffer, currentPosition);
			currentPosition += 8;
			game.elapsedTime = readLong(buffer, currentPosition);
			currentPosition += 8;
			stage.features[0] = readInt(buffer, currentPosition);
			currentPosition += 4;
			stage.features[1] = readInt(buffer, currentPosition);
			currentPosition += 4;
			stage.features[2] = readInt(buffer, currentPosition);
			currentPosition += 4;
			game.fame = readInt(buffer, currentPosition);
			currentPosition += 4;
			game.credits = readInt(buffer, currentPosition);
			currentPosition += 4;
			game.hunger = readInt(buffer, currentPosition);
			currentPosition += 4;
			game.fatigue = readInt(buffer, currentPosition);
			currentPosition += 4;
			game.appearance = readInt(buffer, currentPosition);
			currentPosition += 4;
			game.gearScore = readInt(buffer, currentPosition);
			currentPosition += 4;
			game.skill = readInt(buffer, currentPosition);
			currentPosition += 4;
			stage.gender = readInt(buffer, currentPosition);
			currentPosition += 4;
			// Gear flags follow the ints, one byte each, and any non-zero byte is read as owned.
			for (int i=0; i<game.gearOwned.length; i++) {
				if (readByte(buffer, currentPosition+i) == 0) {
					game.gearOwned[i] = false;
				}
				else {
					game.gearOwned[i] = true;
				}
			}

			try {
				recordStore.closeRecordStore();
			}
			catch(Exception e) {
				return -3;
			}
			return 0;

		}
		else {
			return -4;
		}
	}

	public int save(GameCanvas game) {
		try {
			// Deleting first makes the store come back empty, so a failure here, such as no store
			// existing yet, is ignored.
			RecordStore.deleteRecordStore(recordName);
		}
		catch (Exception e)  {}
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(recordName, true);
		}
		catch(javax.microedition.rms.RecordStoreNotFoundException f) {
			return -11;
		}
		catch(javax.microedition.rms.RecordStoreFullException f) {
			return -13;
		}
		catch(javax.microedition.rms.RecordStoreException f) {
			return -12;
		}
		int numRecords=0;
		try {
			numRecords = recordStore.getNumRecords();
		}
		catch(Exception e) {
			try { recordStore.closeRecordStore(); } catch(Exception closeEx) {}
			return -2;
		}
		// The buffer is fixed at 150 bytes and unused bytes stay zero. The two longs take 16 bytes
		// and the eleven ints take 44, so both names with their terminators and the gear flags
		// must fit in the remaining 90 bytes.
		byte[] buffer = new byte[150];
		int currentPosition = 0;
		writeString(game.playerId, buffer, currentPosition);
		currentPosition += game.playerId.length()+1;
		writeString(game.playerName, buffer, currentPosition);
		currentPosition += game.playerName.length()+1;
		// The save time is stored in the slot that load reads back into lastTick.
		writeLong(buffer, currentPosition, System.currentTimeMillis());
		currentPosition += 8;
		writeLong(buffer, currentPosition, game.elapsedTime);
		currentPosition += 8;
		writeInt(buffer, currentPosition, game.characterStats[0]);
		currentPosition += 4;
		writeInt(buffer, currentPosition, game.characterStats[1]);
		currentPosition += 4;
		writeInt(buffer, currentPosition, game.characterStats[2]);
		currentPosition += 4;
		writeInt(buffer, currentPosition, game.fame);
		currentPosition += 4;
		writeInt(buffer, currentPosition, game.credits);
		currentPosition += 4;
		writeInt(buffer, currentPosition, game.hunger);
		currentPosition += 4;
		writeInt(buffer, currentPosition, game.fatigue);
		currentPosition += 4;
		writeInt(buffer, currentPosition, game.appearance);
		currentPosition += 4;
		writeInt(buffer, currentPosition, game.gearScore);
		currentPosition += 4;
		writeInt(buffer, currentPosition, game.skill);
		currentPosition += 4;
		writeInt(buffer, currentPosition, game.characterId);
		currentPosition += 4;
		for (int i=0; i<game.gearOwned.length; i++) {
			int value=0;
			if (game.gearOwned[i]) {value=1;}
			writeByte(buffer, currentPosition+i, (byte)value);
		}

		try {
			// After the delete the store is normally empty, so the record is added. setRecord on
			// ID 1 covers a store that still holds records.
			if (numRecords == 0){
				recordStore.addRecord(buffer, 0, buffer.length);
			}
			else {recordStore.setRecord(1, buffer, 0, buffer.length);}
		}
		catch(Exception e) {
			try { recordStore.closeRecordStore(); } catch(Exception closeEx) {}
			return -3;
		}
		try {
			recordStore.closeRecordStore();
		}
		catch(Exception e) {
			return -5;
		}
		return 0;
	}
}
