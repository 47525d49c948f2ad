import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The saved game behind Continue: the canvas's level state in one record of a record store.
 * Record layout: levelMode, mapType, levelNumber, then the 4x5 progress flags, one byte each.
 */
public class LevelLoader {

    private static final String STORE_NAME = "save";
    private GameCanvas canvas;

    public LevelLoader(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Saves the level just picked; each call replaces the one record.
     */
    public void prepare() {
        // 3 header bytes and 4 rows of 5 flags make 23 bytes; every progress row must hold at
        // least 5 flags.
        byte[] data = new byte[3 + 4 * 5];
        data[0] = (byte) this.canvas.levelMode;
        data[1] = (byte) this.canvas.mapType;
        data[2] = (byte) this.canvas.levelNumber;
        int i = 0;
        while (i < 4) {
            // Row i starts at byte 3 + 5 * i, so row 2 fills bytes 13 to 17.
            System.arraycopy(this.canvas.progress[i], 0, data, 3 + i * 5, 5);
            i++;
        }
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // The store only ever holds this one record, which takes ID 1 when it is first added;
            // later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (RecordStoreException e) {
            System.out.println(new StringBuffer().append(STORE_NAME).append(" save error: ").append(e).toString());
        }
    }

    /**
     * Reads the save back into the canvas; with no save the canvas is left as it is.
     */
    public void load() {
        try {
            // true creates the store if it is missing, so a first load finds no records instead of
            // failing.
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                // Fields come back as signed bytes, so only values from -128 to 127 read back as
                // they were saved.
                this.canvas.levelMode = data[0];
                this.canvas.mapType = data[1];
                this.canvas.levelNumber = data[2];
                int i = 0;
                while (i < 4) {
                    System.arraycopy(data, 3 + i * 5, this.canvas.progress[i], 0, 5);
                    i++;
                }
            }
            store.closeRecordStore();
        }
        catch (RecordStoreException e) {
            System.out.println(new StringBuffer().append(STORE_NAME).append(" load error: ").append(e).toString());
        }
    }
}
