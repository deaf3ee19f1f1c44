package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Top-10 table, kept sorted by descending score, stored as record 1 of the record store "data".
 */
public class HighScores {
    public int count;
    public String[] names = new String[10];
    public int[] scores = new int[10];
    public boolean enabled;
    public boolean optionEnabled;

    public HighScores() {
        try {
            // When the store is missing or unreadable, the catch resets the table to defaults and
            // enables both flags.
            RecordStore recordstore = RecordStore.openRecordStore("data", false);
            try {
                // The fields are read in the same order that save() writes them: 10 name/score
                // pairs, two booleans, then count.
                DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(1)));
                for (int i = 0; i < 10; i++) {
                    names[i] = datainputstream.readUTF();
                    scores[i] = datainputstream.readInt();
                }
                enabled = datainputstream.readBoolean();
                optionEnabled = datainputstream.readBoolean();
                count = datainputstream.readInt();
            } finally {
                recordstore.closeRecordStore();
            }
        } catch (Exception e) {
            reset();
            enabled = true;
            optionEnabled = true;
            count = 0;
        }
    }

    /**
     * Returns the slot index a score would take, or -1 if it does not beat any entry. Only a
     * strict win counts, so ties rank below existing scores. When s is null the table is not
     * changed, so this can serve as a rank query.
     */
    public final int insert(String s, int i) {
        int j = -1;
        for (int k = 0; k < 10; k++) {
            if (i > scores[k]) {
                j = k;
                // Setting k to 10 ends the loop at the first, highest-ranked slot that is beaten.
                k = 10;
            }
        }
        if (s != null) {
            if (j >= 0) {
                // Shifts the lower entries down one place, which drops the tenth entry.
                for (int l = 9; l > j; l--) {
                    names[l] = names[l - 1];
                    scores[l] = scores[l - 1];
                }

                names[j] = s;
                scores[j] = i;
                save();
            }
        }
        return j;
    }

    public final void reset() {
        for (int i = 0; i < 10; i++) {
            names[i] = "DEBUZ";
            scores[i] = 0;
        }

    }

    public final void save() {
        try {
            // The store is deleted and recreated so that addRecord gives the new data record ID 1,
            // which the constructor reads.
            RecordStore.deleteRecordStore("data");
        } catch (Exception e) {
        }
        try {
            RecordStore recordstore = RecordStore.openRecordStore("data", true);
            try {
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                for (int i = 0; i < 10; i++) {
                    dataoutputstream.writeUTF(names[i]);
                    dataoutputstream.writeInt(scores[i]);
                }

                dataoutputstream.writeBoolean(enabled);
                dataoutputstream.writeBoolean(optionEnabled);
                dataoutputstream.writeInt(count);
                byte bytes[] = bytearrayoutputstream.toByteArray();
                recordstore.addRecord(bytes, 0, bytes.length);
            } finally {
                recordstore.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
