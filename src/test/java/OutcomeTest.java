/*
 * Drives fights to their end, through step 17 after a win and step 18 after a loss. It checks the
 * score added, the hi-score, the continues, which stage opens or comes next, and what the record
 * keeps. winFight and tally are shared steps that tests chain, a win and then its tally, before
 * waiting for the next fight at step 16.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Steps 17 and 18: the stage won and the stage lost. */
public class OutcomeTest extends Phone {

    /** Brings the opponent to its last point and strikes until the fight is won, the player kept at full health. */
    static void winFight() {
        // Opponent health 1 means the next hit ends the fight; player health is reset to 8 every
        // round so the tally sees full health.
        state[68] = 1;
        for (int i = 0; i < 400 && state[0] == 16; i++) {
            state[42] = 8;
            // Stage 4 fights walkers, so strikes go to whichever walker is near.
            if (state[96] == 4) {
                strikeNearWalkers();
                frames(1);
            } else if (approach(40)) {
                strike(toward(), PUNCH);
            }
        }
        assertEquals(17, state[0]);
    }

    /** Plays step 17 to its end and returns the score it added. */
    static int tally() {
        int score = state[33];
        for (int i = 0; i < 300 && state[0] == 17; i++) {
            frames(1);
        }
        return state[33] - score;
    }

    @Test
    public void aWinAtFullHealthTalliesAddsTheBonusAndOpensTheNextStage() throws Exception {
        state[97] = 3;
        fight(2);
        state[33] = 29000;
        winFight();
        // The winning hit alone must leave the score under 30000, so the score passes the 38400
        // hi-score only during the tally.
        assertTrue(state[33] < 30000);
        // The tally of this first win must be 16 * 1200 + 3 * 10000 = 49200.
        assertEquals(16 * 1200 + 3 * (5000 << 1), tally());
        assertEquals(state[33], state[34]);
        assertEquals(3, state[41]);
        // The win opens one more stage, raising the open count to 4, and byte 5 of the record must
        // hold the same count.
        assertEquals(4, state[97]);
        until(16, 30);
        assertEquals(3, state[96]);
        RecordStore store = RecordStore.openRecordStore("R", false);
        assertEquals(4, store.getRecord(1)[5]);
        store.closeRecordStore();
    }

    @Test
    public void aLaterWinInTheSameRunAlsoTallies() throws Exception {
        fight(0);
        winFight();
        tally();
        until(16, 30);
        winFight();
        // A second win in the same run must tally 16 * 1200 + 2 * 10000 = 39200.
        assertEquals(16 * 1200 + 2 * (5000 << 1), tally());
    }

    @Test
    public void winningStage4SwitchesToTheSecondGroup() throws Exception {
        state[97] = 5;
        fight(4);
        winFight();
        tally();
        // After stage 4, state[7] reads 2, and the next fight is stage 5 with state[19] at 1.
        assertEquals(2, state[7]);
        until(16, 30);
        assertEquals(5, state[96]);
        assertEquals(1, state[19]);
    }

    @Test
    public void winningTheLastStageReturnsToTheMenu() throws Exception {
        state[97] = 11;
        fight(10);
        winFight();
        tally();
        assertEquals(9, state[0]);
        assertEquals(1, state[16]);
    }

    @Test
    public void aLossWithAContinueRestartsTheStageWithOneLess() throws Exception {
        fight(0);
        // Player health 1 lets the opponent end the fight; the test allows up to 2000 frames for
        // step 18, then the stage loads again at step 14.
        state[42] = 1;
        until(18, 2000);
        until(14, 200);
        assertEquals(1, state[41]);
        assertEquals(0, state[96]);
        until(16, 30);
        assertEquals(8, state[42]);
    }

    @Test
    public void aLossWithoutContinuesPlaysTheGameOverMusicAndReturnsToTheMenu() throws Exception {
        fight(0);
        // With no continues left, step 18 must play sound 5 at some frame before returning to the
        // menu, where the continues reset to 2.
        state[41] = 0;
        state[42] = 1;
        until(18, 2000);
        boolean gameOverMusic = false;
        for (int i = 0; i < 300 && state[0] == 18; i++) {
            frames(1);
            gameOverMusic |= (Integer) hidden("playingSound") == 5;
        }
        assertTrue(gameOverMusic);
        assertEquals(9, state[0]);
        assertEquals(2, state[41]);
    }
}
