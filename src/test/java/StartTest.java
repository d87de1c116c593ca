/*
 * Checks the record store "R" after launch and after a rewritten record is loaded, then walks each
 * stage from selection through loading to a fight under random keys. record() opens the existing
 * store, requires exactly one record and closes the store even when an assertion fails.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Launch, the saved record, and every stage loading into its fight. */
public class StartTest extends Phone {

    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("R", false);
        try {
            assertEquals(1, store.getNumRecords());
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void launchReachesTheMenuWithTheDefaultRecord() throws Exception {
        assertEquals(9, state[0]);
        byte[] saved = record();
        assertEquals(200, saved.length);
        assertEquals(1, saved[0]);
        // Bytes 1 to 10 of the 200-byte record must match the launch defaults, and the hi-score
        // read at launch must be 38400.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 1, 0, 0, 0, (byte) 0x96, 0}, java.util.Arrays.copyOfRange(saved, 1, 11));
        assertEquals(38400, state[34]);
    }

    @Test
    public void aSecondLaunchLoadsTheRecord() throws Exception {
        byte[] saved = record();
        saved[4] = 2 | 1 << 2;       // hard, fast
        saved[5] = 7;                // seven stages open
        saved[7] = saved[8] = 0;
        saved[9] = (byte) 0x96;
        saved[10] = 1;               // hi-score 38401
        RecordStore store = RecordStore.openRecordStore("R", false);
        store.setRecord(1, saved, 0, saved.length);
        store.closeRecordStore();
        // Forcing step 0 makes the game start over and read the rewritten record before it reaches
        // the menu.
        state[0] = 0;
        until(9, 200);
        assertEquals(2, state[29]);
        assertEquals(1, state[28]);
        assertEquals(7, state[97]);
        assertEquals(38401, state[34]);
    }

    @Test
    public void everyStageLoadsAndFights() throws Exception {
        state[97] = 11;
        // Seed 3 makes the key sequence the same on every run; the keys are the codes for keypad 0
        // to 9, pound and star.
        Random random = new Random(3);
        int[] keys = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 35, 42};
        for (int n = 0; n <= 10; n++) {
            choose(n);
            assertEquals(7, state[0]);
            // Each stage goes from step 7 to step 14 within 3 frames with state[96] set to n, then
            // on to steps 15 and 16.
            until(14, 3);
            assertEquals(n, state[96]);
            until(15, 1);
            until(16, 20);
            // Makes up to 300 random holds of 1 to 3 frames; the loop ends early if the game drops
            // below step 14, for example back to the menu.
            for (int i = 0; i < 300 && state[0] >= 14; i++) {
                hold(keys[random.nextInt(keys.length)], 1 + random.nextInt(3));
            }
            home();
        }
    }
}
