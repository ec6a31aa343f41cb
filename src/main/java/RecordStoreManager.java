/*
 * Stores and reloads game settings, scores, level records and drawing slots in four MIDP record
 * stores, SYS, ADAT, QDAT and PDAT, selected by id 0 to 3. It also reads one language's strings
 * from a resource table. saveData fills the shared buffer as the version string followed by
 * big-endian fields, saveRecord writes it over the store's last record, and the buffer is then set
 * back to null. loadRecord returns the last record only when it starts with the current
 * MIDlet-Version, and loadData reads the fields in the same order saveData wrote them.
 */
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStoreManager {

    public static boolean saveEnabled = false;
    /**
     * Six 4-byte ints take 24 bytes and each level takes 8; 31 − 24 + 1 leaves 8 bytes for the
     * version prefix, so with 10 levels the buffer is 31 + 40 + 40 + 1 = 112 bytes.
     */
    public static final int qdatSize = 31 + 4 * GameStage.levelCount + 4 * GameStage.levelCount + 1;
    /**
     * Each board needs 2 bytes of length plus 5 bytes per point (x, y, colour) for 400 points, which
     * is 2002 bytes; 8 bytes are left for the version prefix.
     */
    public static final int pdatSize = 7 + 2 * SketchGame.slotCount + 2 * SketchGame.slotCount * 400 + 2 * SketchGame.slotCount * 400 + SketchGame.slotCount * 400 + 1;
    /**
     * Scratch array that saveData fills and saveRecord writes out; it holds data only during a
     * save.
     */
    public static byte[] buffer;
    /**
     * Each load or save reopens this field and closes it again before returning.
     */
    private static RecordStore store = null;

    /**
     * The offset increments change only the local copy, so callers advance by 4 themselves; bytes
     * 00 00 01 02 give 258.
     */
    private static int readInt(byte data[], int offset) {
        return ((data[offset++] & 0xFF) << 24) + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 8) + (((data[offset++] & 0xFF)));
    }

    /**
     * The cast keeps the sign, so bytes FF FE read as -2, which round-trips what writeShort
     * stores.
     */
    private static short readShort(byte data[], int offset) {
        return (short) (((data[offset++] & 0xFF) << 8) + (((data[offset++] & 0xFF))));
    }

    /**
     * Big-endian, and always returns 4, which callers add to their running offset; 258 is written
     * as 00 00 01 02.
     */
    private static int writeInt(int data, byte[] dest, int i) {
        int n = i;

        dest[i++] = (byte) ((data >> 24) &
                0xFF);
        dest[i++] = (byte) ((data >> 16) &
                0xFF);
        dest[i++] = (byte) ((data >> 8) &
                0xFF);
        dest[i++] = (byte) (data & 0xFF);

        return i - n;
    }

    /**
     * Big-endian, and always returns 2, which callers add to their running offset.
     */
    private static int writeShort(short data, byte[] dest, int i) {
        int n = i;

        dest[i++] = (byte) ((data >> 8) & 0xFF);
        dest[i++] = (byte) (data & 0xFF);

        return i - n;
    }

    /**
     * Returns null when the store does not exist (opening without create throws), when it has no
     * records, when reading fails, or when the prefix differs from the running version.
     */
    private static byte[] loadRecord(String recordName) {
        store = null;
        byte data[] = null;
        int numRecords;
        String ver = EtchASketch.midlet.getAppProperty("MIDlet-Version");
        try {
            store = RecordStore.openRecordStore(recordName, false);
            if ((numRecords = store.getNumRecords()) == 0) {
                store.closeRecordStore();
                return null;
            }

            // Only the last record is kept: saveRecord writes over it, and a store that earlier
            // saves appended to holds older records before it.
            for (int i = 0; i < numRecords; i++) {
                // RecordStore ids start at 1, so record i is read with id i + 1.
                int id = i + 1;
                data = store.getRecord(id);
            }
            store.closeRecordStore();

            // Only the first version.length() bytes are compared; a record shorter than that
            // throws, and the catch turns it into null.
            if (!new String(data, 0, ver.length()).equals(ver)) {
                data = null;

            }

            return data;
        } catch (Exception re) {
            return null;
        }

    }

    /**
     * Writes buffer[0..length) over the store's last record, or adds it to an empty store; if the
     * store has too little space, nothing is written and no error is reported.
     */
    private static void saveRecord(String recordName, int length) {
        store = null;
        try {
            store = RecordStore.openRecordStore(recordName, true /* create if necessary */);
            // The record count is used as the id of the record to replace.
            int last = store.getNumRecords();
            // The record written over gives its room back.
            if (length > store.getSizeAvailable() + (last > 0 ? store.getRecordSize(last) : 0)) {
                store.closeRecordStore();
                return;
            }

            if (last > 0) {
                store.setRecord(last, buffer, 0, length);
            } else {
                store.addRecord(buffer, 0, length);
            }
            store.closeRecordStore();
        } catch (Exception re) {
        }



    }

    /**
     * If the record is missing or stale, the fields keep their current values; only id 3 fills in
     * defaults and saves them. Each branch must read fields in exactly the order the matching
     * saveData branch writes them.
     */
    public static void loadData(int id) {
        byte data[] = null;
        int i = 0;

        if (id == 0) {
            if ((data = loadRecord("SYS")) != null) {
                i = 0;
                // Skips the version prefix that loadRecord already checked.
                i += EtchASketch.midlet.getAppProperty("MIDlet-Version").length();
                Background.paletteChoice = readInt(data, i);
                i += 4;
                AppState.language = data[i++];
                // Any nonzero byte turns sound on; saveData writes 1 or 0.
                SoundManager.soundEnabled = data[i] != 0;

            }


        } else if (id == 1) {
            if ((data = loadRecord("ADAT")) != null) {
                i = 0;
                i += EtchASketch.midlet.getAppProperty("MIDlet-Version").length();
                Animation.bestScore = readInt(data, i);
                i += 4;
                Animation.savedLives = readInt(data, i);
                i += 4;
                Animation.savedScore = readInt(data, i);
                i += 4;
                Animation.savedLevel = readInt(data, i);
                i += 4;
                Background.bestScore = readInt(data, i);
                i += 4;
                Background.unusedSavedA = readInt(data, i);
                i += 4;

                // 60 pairs of record score and time, 8 bytes each, 480 bytes in total.
                for (int j = 0; j < 60; j++) {
                    Background.recordScores[j] = readInt(data, i);
                    i += 4;
                    Background.recordTimes[j] = readInt(data, i);
                    i += 4;

                }


            }
        } else if (id == 2) {

            if ((data = loadRecord("QDAT")) != null) {
                i = 0;

                i += EtchASketch.midlet.getAppProperty("MIDlet-Version").length();
                GameStage.savedStage = readInt(data, i);
                i += 4;
                GameStage.savedLives = readInt(data, i);
                i += 4;
                GameStage.savedTotal = readInt(data, i);
                i += 4;
                GameStage.savedLevel = readInt(data, i);
                i += 4;
                Background.bestTotal = readInt(data, i);
                i += 4;
                Background.unusedSavedB = readInt(data, i);
                i += 4;
                // Each level stores a point value and a state value, 8 bytes per level.
                for (int j = 0; j < GameStage.levelCount; j++) {
                    Background.recordPoints[j] = readInt(data, i);
                    i += 4;
                    Background.recordStates[j] = readInt(data, i);
                    i += 4;

                }

            }
        } else if (id == 3) {
            if ((data = loadRecord("PDAT")) != null) {
                i = 0;

                i += EtchASketch.midlet.getAppProperty("MIDlet-Version").length();
                // Every slot stores its 2-byte length and then all 400 points, even when fewer are
                // used, giving 2 + 5 × 400 = 2002 bytes per slot.
                for (int j = 0; j < SketchGame.slotCount; j++) {
                    SketchGame.slotLengths[j] = readShort(data, i);
                    i += 2;
                    for (int k = 0; k < 400; k++) {
                        SketchGame.slotXs[j][k] = readShort(data, i);
                        i += 2;
                        SketchGame.slotYs[j][k] = readShort(data, i);
                        i += 2;
                        SketchGame.slotColors[j][k] = data[i++];
                    }
                }

            } else {
                // With no valid PDAT record, the slots are filled by loadSlots and saved at once,
                // so the next load finds a record.
                SketchGame.loadSlots();
                saveData(3);

            }
        }
    }

    /**
     * Any exception, such as writing past the end of an undersized buffer, abandons the save with
     * nothing reported. Because i counts only the bytes actually written, each record holds no
     * unused tail of its buffer.
     */
    public static void saveData(int id) {
        int i = 0;
        try {


            if (id == 0) {
                // With a 5-character version, 5 + 4 + 2 = 11 bytes are used; versions longer than 8
                // characters overflow.
                buffer = new byte[14];
                char[] chars = EtchASketch.midlet.getAppProperty("MIDlet-Version").toCharArray();
                for (int ii = 0; ii < chars.length; ii++) {
                    // Each char keeps only its low 8 bits, which matches the one-byte-per-char
                    // prefix that loadRecord compares.
                    buffer[i++] = (byte) chars[ii];
                }
                i += writeInt(Background.paletteChoice, buffer, i);
                buffer[i++] = (byte) AppState.language;
                buffer[i++] = (byte) (SoundManager.soundEnabled ? 1 : 0);

                // i is the byte count written: for example, 5 version bytes + 4 + 1 + 1 = 11.
                saveRecord("SYS", i);
            } else if (id == 1) {
                // The version, 24 bytes and 480 bytes of record pairs fit while the version is at
                // most 8 characters.
                buffer = new byte[512];
                char[] chars = EtchASketch.midlet.getAppProperty("MIDlet-Version").toCharArray();
                for (int ii = 0; ii < chars.length; ii++) {
                    buffer[i++] = (byte) chars[ii];
                }
                i += writeInt(Animation.bestScore, buffer, i);
                i += writeInt(Animation.savedLives, buffer, i);
                i += writeInt(Animation.savedScore, buffer, i);
                i += writeInt(Animation.savedLevel, buffer, i);
                i += writeInt(Background.bestScore, buffer, i);
                i += writeInt(Background.unusedSavedA, buffer, i);

                for (int j = 0; j < 60; j++) {
                    i += writeInt(Background.recordScores[j], buffer, i);
                    i += writeInt(Background.recordTimes[j], buffer, i);
                }

                saveRecord("ADAT", i);


            } else if (id == 2) {
                // Sized so that a version of up to 8 characters fits alongside all per-level
                // pairs.
                buffer = new byte[qdatSize];
                char[] chars = EtchASketch.midlet.getAppProperty("MIDlet-Version").toCharArray();
                for (int ii = 0; ii < chars.length; ii++) {
                    buffer[i++] = (byte) chars[ii];
                }
                i += writeInt(GameStage.savedStage, buffer, i);
                i += writeInt(GameStage.savedLives, buffer, i);
                i += writeInt(GameStage.savedTotal, buffer, i);
                i += writeInt(GameStage.savedLevel, buffer, i);
                i += writeInt(Background.bestTotal, buffer, i);
                i += writeInt(Background.unusedSavedB, buffer, i);
                for (int j = 0; j < GameStage.levelCount; j++) {
                    i += writeInt(Background.recordPoints[j], buffer, i);
                    i += writeInt(Background.recordStates[j], buffer, i);
                }

                saveRecord("QDAT", i);


            } else if (id == 3) {
                // With 3 slots this is 7 + 6 + 2400 + 2400 + 1200 + 1 = 6014 bytes: 3 × 2002 for
                // the slots plus 8 for the version.
                buffer = new byte[pdatSize];
                char[] chars = EtchASketch.midlet.getAppProperty("MIDlet-Version").toCharArray();
                for (int ii = 0; ii < chars.length; ii++) {
                    buffer[i++] = (byte) chars[ii];
                }

                for (int j = 0; j < SketchGame.slotCount; j++) {
                    i += writeShort(SketchGame.slotLengths[j], buffer, i);
                    for (int k = 0; k < 400; k++) {
                        i += writeShort(SketchGame.slotXs[j][k], buffer, i);
                        i += writeShort(SketchGame.slotYs[j][k], buffer, i);
                        buffer[i++] = SketchGame.slotColors[j][k];
                    }
                }

                saveRecord("PDAT", i);

            }
        } catch (Exception ex) {
        }
        // Runs after both success and failure, so the large PDAT buffer is never kept between
        // saves.
        buffer = null;
    }

    /**
     * The resource starts with a 4-byte offset per language; at that offset come a string count,
     * the longest length, the encoded lengths and then one byte per character. strings must have
     * room for every string in the table.
     */
    public static void readStrings(int langNum, String strings[], short keptIds[]) {
        int listedIndex = 0;
        int longest = 0;
        int count;
        int i = 0;
        DataInputStream stream = null;
        // Collects garbage before the length and char arrays are allocated.
        System.gc();

        try {

            stream = new DataInputStream(EtchASketch.midlet.getClass().getResourceAsStream(AppState.resourceNames[0]));
            stream.skipBytes(langNum * 4);
            // Reading the offset leaves the stream at langNum × 4 + 4, so that is subtracted: for
            // langNum 2 and offset 100, skip 8, read 4, then skip 88 to land on 100.
            stream.skipBytes(stream.readInt() - langNum * 4 - 4);
            int lengths[] = new int[count = stream.readShort()];
            // One char array of the longest length is reused for every string.
            char buffer[] = new char[longest = stream.readShort()];
            // string lengths: 7 bits per byte, high bit marks a second byte
            for (i = 0; i < count; i++) {
                lengths[i] = stream.readByte();
                if ((lengths[i] & 128) != 0) {
                    // readByte is signed, but the & 128 test still sees the high bit; bytes 85 02
                    // give 5 | (2 << 7) = 261.
                    lengths[i] = (lengths[i] & 127) | (stream.readByte() << 7);
                }
            }

            for (i = 0; i < count; i++) {
                for (int j = 0; j < lengths[i]; j++) {
                    int code = stream.readByte();
                    // Maps each signed byte to a char from 0 to 255, one byte per character.
                    if (code < 0) {
                        code += 256;
                    }
                    buffer[j] = (char) code;
                }
                // A null keptIds keeps every string; otherwise strings not listed are set to null,
                // although their bytes are still read to stay in step.
                if (keptIds == null) {
                    strings[i] = new String(buffer, 0, lengths[i]);
                } else {
                    // Linear search of keptIds for each string index.
                    for (listedIndex = 0; listedIndex < keptIds.length; listedIndex++) {
                        if (keptIds[listedIndex] == (short) i) {
                            break;
                        }
                    }
                    // keep only the strings whose index is listed
                    if (listedIndex < keptIds.length) {
                        strings[i] = new String(buffer, 0, lengths[i]);
                    } else {
                        strings[i] = null;
                    }
                }
            }

            stream.close();
        } catch (Exception ex) {
            // On failure, strings read so far stay set and the rest keep their old values; if the
            // resource was not found, stream is null and the close error is swallowed.
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
        System.gc();
    }
}
