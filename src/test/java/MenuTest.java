/*
 * Covers every step outside the fight: the 2x2 main menu, stage select, options, help, the soft
 * keys and lifecycle callbacks that pause a fight, the saved record and the music. Each test moves
 * through screens with taps or soft key presses and paints frames so the game acts on them. It
 * then checks the step in state[0], the cursor in state[93] and related state entries, or private
 * fields read through hidden. The record store "R" is opened directly to confirm what a save
 * wrote.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The parts around the fight: menus, options, help, soft keys, pausing, records and sound. */
public class MenuTest extends Phone {

    @Test
    public void theMenuCursorMovesOverItsFourEntriesAndFireOpensThem() throws Exception {
        // The cursor moves on a 2x2 grid: from 0, RIGHT goes to 1, DOWN to 3, LEFT to 2 and UP
        // back to 0.
        assertEquals(0, state[93]);
        tap(RIGHT);
        assertEquals(1, state[93]);
        tap(DOWN);
        assertEquals(3, state[93]);
        tap(LEFT);
        assertEquals(2, state[93]);
        tap(UP);
        assertEquals(0, state[93]);
        // Entries 0 to 2 open steps 10, 11 and 12; entry 3 is left out because it ends the MIDlet,
        // as ExitTest shows.
        for (int entry = 0; entry < 3; entry++) {
            menu(entry);
            assertEquals(10 + entry, state[0]);
            home();
        }
    }

    @Test
    public void stageSelectOffersOnlyTheOpenStagesAndWrapsInItsColumn() {
        // With three stages open, 0 and 2 sit in the left column and only 1 in the right.
        state[97] = 3;
        menu(0);
        // UP from 0 wraps to 2, and DOWN from 2 wraps to 0.
        tap(UP);
        assertEquals(2, state[93]);
        tap(DOWN);
        assertEquals(0, state[93]);
        tap(RIGHT);
        // DOWN in the right column finds no other open stage and stays on 1.
        tap(DOWN);
        assertEquals(1, state[93]);
        tap(LEFT);
        tap(DOWN);
        // From 2, RIGHT would reach closed stage 3, so the cursor stays on 2.
        tap(RIGHT);
        assertEquals(2, state[93]);
        tap(FIRE);
        // Firing a stage goes to step 7 with the chosen stage in state[95].
        assertEquals(7, state[0]);
        assertEquals(2, state[95]);
    }

    @Test
    public void optionsSetDifficultySpeedAndSoundAndTheLastRowSaves() throws Exception {
        menu(1);
        // Row 0 is difficulty, set to 2; row 1 is speed, set to 1; row 2 turns soundOn off; row 3
        // saves and returns to the menu.
        tap(RIGHT);
        assertEquals(2, state[29]);
        tap(DOWN);
        tap(FIRE);
        assertEquals(1, state[28]);
        tap(DOWN);
        tap(FIRE);
        assertFalse((Boolean) hidden("soundOn"));
        tap(DOWN);
        tap(FIRE);
        assertEquals(9, state[0]);
        RecordStore store = RecordStore.openRecordStore("R", false);
        // Byte 4 of the record packs difficulty in its low bits and speed in bit 2: 2 | 1 << 2 =
        // 6.
        assertEquals(2 | 1 << 2, store.getRecord(1)[4]);
        store.closeRecordStore();

        // Unlike frames(), which clears timers[0], this marks a frame as just ended, so the paint
        // waits out the pacing; at the speed just chosen a frame must take from 45 to under 100
        // ms.
        game.timers[0] = System.currentTimeMillis();
        long start = System.currentTimeMillis();
        game.repaint();
        game.serviceRepaints();
        long frame = System.currentTimeMillis() - start;
        assertTrue(frame + " ms", frame >= 45 && frame < 100);

        // With the sound off, starting a fight must not build a new MIDI player.
        Player before = game.midiPlayer;
        fight(0);
        assertSame(before, game.midiPlayer);
        home();
        menu(1);
        // Fires the sound row a second time and then the save row, setting the cursor directly in
        // state[93].
        state[93] = 2;
        tap(FIRE);
        state[93] = 3;
        tap(FIRE);
    }

    @Test
    public void helpScrollsWithinItsBoundsAndFireReturns() {
        menu(2);
        // Twenty frames of DOWN stop at the bound 110; three frames of UP give 80, which is 10 per
        // frame; twenty more stop at 0.
        hold(DOWN, 20);
        assertEquals(110, hidden("helpScroll"));
        hold(UP, 3);
        assertEquals(80, hidden("helpScroll"));
        hold(UP, 20);
        assertEquals(0, hidden("helpScroll"));
        tap(FIRE);
        assertEquals(9, state[0]);
    }

    @Test
    public void softKeysPauseResumeAndLeaveAFight() throws Exception {
        fight(0);
        assertEquals(Player.STARTED, game.midiPlayer.getState());
        // A soft key acts on the next painted frame, so each press is followed by frames.
        press("暂停");
        frames(1);
        // Pausing sets state[32] to 1, replaces the pause key with an exit key and stops the
        // music.
        assertEquals(1, state[32]);
        assertNull(softKey("暂停"));
        assertNotNull(softKey("退出"));
        assertNotEquals(Player.STARTED, game.midiPlayer.getState());
        // state[8] must not advance over five paused frames and must grow once play resumes.
        int tick = state[8];
        frames(5);
        assertEquals(tick, state[8]);
        press("继续");
        frames(3);
        assertEquals(0, state[32]);
        assertTrue(state[8] > tick);
        press("暂停");
        frames(1);
        press("退出");
        frames(1);
        assertEquals(9, state[0]);
    }

    @Test
    public void pauseAppAndHideNotifyPauseAFightAndClearHeldKeys() throws Exception {
        fight(0);
        game.keyPressed(RIGHT);
        frames(1);
        // pauseApp must release the held RIGHT at once (state[98] back to 0); the pause itself
        // takes effect on the next frame.
        midlet.pauseApp();
        assertEquals(0, state[98]);
        frames(1);
        assertEquals(1, state[32]);
        assertNotNull(softKey("继续"));
        press("继续");
        frames(1);
        game.keyPressed(LEFT);
        frames(1);
        // hideNotify, with LEFT held, must do the same and also leave the music stopped.
        game.hideNotify();
        assertEquals(0, state[98]);
        frames(1);
        assertEquals(1, state[32]);
        assertNotEquals(Player.STARTED, game.midiPlayer.getState());
    }

    @Test
    public void fightMusicPlaysOnTheMidiDeviceToItsEnd() throws Exception {
        state[97] = 11;
        for (int stage : new int[] {4, 5}) {
            fight(stage);
            // Stage 4 plays sound 1 and stage 5 plays sound 2.
            assertEquals(stage < 5 ? 1 : 2, hidden("playingSound"));
            assertEquals(Player.STARTED, game.midiPlayer.getState());
            // game.wait frees the canvas lock so the player can run; the loop waits up to 100
            // times 50 ms for playingSound to fall to -1.
            for (int i = 0; i < 100 && (Integer) hidden("playingSound") != -1; i++) {
                game.wait(50);
            }
            assertEquals(-1, hidden("playingSound"));
            assertTrue((Boolean) hidden("effectPlayed"));
            home();
        }
    }

    @Test
    public void theSettingsRoundTripThroughTheRecord() {
        state[29] = 2;
        state[28] = 1;
        state[31] = 1;
        state[16] = 1;
        // The settings are saved and then cleared in memory, and state[25] is set to 7. Forcing
        // step 0 makes the game start over, reload the settings from the record within 200 frames
        // and reset state[25] to 0.
        game.saveRecord(0);
        state[29] = state[28] = state[31] = state[16] = 0;
        state[25] = 7;
        state[0] = 0;
        until(9, 200);
        assertEquals(2, state[29]);
        assertEquals(1, state[28]);
        assertEquals(1, state[31]);
        assertEquals(1, state[16]);
        assertEquals(0, state[25]);
    }

    @Test
    public void onlyTheLastSoftKeyBeforeAFrameActs() throws Exception {
        fight(0);
        // Two pauses before one frame act once, leaving the fight paused rather than toggled back.
        press("暂停");
        press("暂停");
        frames(1);
        assertEquals(1, state[32]);
        // Of exit then continue, only continue acts and the fight goes on unpaused; of continue
        // then exit, only exit acts and the menu returns.
        press("退出");
        press("继续");
        frames(1);
        assertEquals(16, state[0]);
        assertEquals(0, state[32]);
        press("暂停");
        frames(1);
        press("继续");
        press("退出");
        frames(1);
        assertEquals(9, state[0]);
    }
}
