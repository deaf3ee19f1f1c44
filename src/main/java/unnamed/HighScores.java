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
    public int language;
    public String[] names = new String[10];
    public int[] scores = new int[10];
    public boolean musicOn;
    public boolean optionEnabled;

    public HighScores() {
        try {
            // When the store is missing or unreadable, the catch resets the table to defaults and
            // sets both flags.
            RecordStore store = RecordStore.openRecordStore("data", false);
            try {
                // The fields are read in the same order that save() writes them: 10 name/score
                // pairs, two booleans, then the language.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < 10; i++) {
                    names[i] = in.readUTF();
                    scores[i] = in.readInt();
                }
                musicOn = in.readBoolean();
                optionEnabled = in.readBoolean();
                language = in.readInt();
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            reset();
            musicOn = true;
            optionEnabled = true;
            language = 0;
        }
    }

    /**
     * Returns the slot index a score would take, or -1 if it does not beat any entry. Only a
     * strict win counts, so ties rank below existing scores. When name is null the table is not
     * changed, so this can serve as a rank query.
     */
    public final int insert(String name, int score) {
        int slot = -1;
        for (int n = 0; n < 10; n++) {
            if (score > scores[n]) {
                slot = n;
                // Setting n to 10 ends the loop at the first, highest-ranked slot that is beaten.
                n = 10;
            }
        }
        if (name != null) {
            if (slot >= 0) {
                // Shifts the lower entries down one place, which drops the tenth entry.
                for (int n = 9; n > slot; n--) {
                    names[n] = names[n - 1];
                    scores[n] = scores[n - 1];
                }

                names[slot] = name;
                scores[slot] = score;
                save();
            }
        }
        return slot;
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
            RecordStore store = RecordStore.openRecordStore("data", true);
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(buffer);
                for (int i = 0; i < 10; i++) {
                    out.writeUTF(names[i]);
                    out.writeInt(scores[i]);
                }

                out.writeBoolean(musicOn);
                out.writeBoolean(optionEnabled);
                out.writeInt(language);
                byte bytes[] = buffer.toByteArray();
                store.addRecord(bytes, 0, bytes.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
