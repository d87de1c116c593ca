import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements CommandListener, Runnable, PlayerListener {

    public int[] state = new int[108];

    public long[] timeStamps = new long[2];

    public boolean[] flags = new boolean[4];

    private static long[] longTable = new long[225];
    private static long[] cellMasks = new long[64];
    private static long[] cellFlags = new long[64];
    private static int[] frameTable = new int[64];
    // low byte: frame count, second byte: offset into frameTable
    private static int[] animInfo = new int[9];
    private static int[] slotValues = new int[5];
    private static int[] slotOffsets = new int[5];
    private static int[] slotStates = new int[5];
    private static int[] recordScores = new int[10];
    private static int[] recordLevels = new int[10];
    private static int[][] recordDetails = new int[10][10];

    private static RecordStore recordStore;
    private static byte[] recordBuffer = new byte[256];

    private boolean firstRun = true;

    private boolean effectPlayed = false;

    private static Command[] commands = {new Command("\u6682\u505c", 1, 1), new Command("\u7ee7\u7eed", 1, 1),
            new Command("", 1, 1), new Command("\u9000\u51fa", 1, 1)};

    private static int midiStatus = -1;
    private static int pendingEvent = -1;
    public Player midiPlayer;

    public void updateSlide(int speed) {
        state[78]--;
        // Moves against state[71], the direction sign, by speed per tick; state[78] counts the
        // remaining ticks.
        state[72] -= speed * state[71] >> 0;
        state[83]++;
        // advance the animation every second tick
        if (state[83] % 2 == 0) {
            state[84]++;
        }
        if ((animInfo[0] & 0xff) <= state[84]) {
            state[84] = 0;
            state[83] = 0;
        }
        // With animInfo[0] = 0x0A04, state[84] cycles 0-3 and picks frameTable[10] to
        // frameTable[13].
        state[74] = frameTable[((animInfo[0] & 0xff00) >> 8) + state[84]];
        if (state[78] <= 0) {
            state[75] = 0;
            state[83] = 0;
            state[78] = 0;
        }
    }

    public void updateBounceMove(int speed) {
        state[84]++;
        if ((animInfo[0] & 0xff) <= state[84]) {
            state[84] = 0;
        }
        if (state[78] > 0) {
            // Moves only while within 72 of state[46]; farther away, the countdown ends.
            if (abs(state[46] - state[72]) < 72) {
                state[72] += speed * state[71] >> 0;
            } else {
                state[78] = 0;
            }
            if (state[71] == 1) {
                if (state[72] > 200) {
                    state[72] = 200;
                    // Bounces off the 8..200 bounds only with more than 3 ticks left; otherwise
                    // the leftover count goes to state[79] and motion stops.
                    if (state[78] > 3) {
                        state[71] = -1;
                    } else {
                        state[79] = state[78];
                        state[78] = 0;
                    }
                }
            } else if (state[72] < 8) {
                state[72] = 8;
                if (state[78] > 3) {
                    state[71] = 1;
                } else {
                    state[79] = state[78];
                    state[78] = 0;
                }
            }
        }
        state[78]--;
        state[74] = frameTable[((animInfo[0] & 0xff00) >> 8) + state[84]];
        if (state[78] <= 0) {
            state[75] = 0;
            state[84] = 0;
            state[78] = 0;
            state[83] = 0;
        }
    }

    public void updateMove(int speed) {
        state[84]++;
        if ((animInfo[0] & 0xff) <= state[84]) {
            state[84] = 0;
        }
        state[72] += speed * state[71] >> 0;
        if (state[78] > 0) {
            if (state[71] == 1) {
                // Clamps to 8..200 and keeps the unused ticks in state[79].
                if (state[72] > 200) {
                    state[72] = 200;
                    state[79] = state[78];
                    state[78] = 0;
                }
            } else if (state[72] < 8) {
                state[72] = 8;
                state[79] = state[78];
                state[78] = 0;
            }
        }
        state[78]--;
        state[74] = frameTable[((animInfo[0] & 0xff00) >> 8) + state[84]];
        if (state[78] <= 0) {
            state[75] = 0;
            state[84] = 0;
            state[78] = 0;
            state[83] = 0;
        }
    }

    public void updateRecover(int frame) {
        // Counts state[83] down, then shows the given frame and clears the motion state.
        state[83]--;
        if (state[83] <= 0) {
            state[75] = 0;
            state[74] = frame;
            state[84] = 0;
            state[78] = 0;
            state[83] = 0;
            state[80] = 0;
        }
    }

    public void saveRecord(int section) {
        try {
            if (section == 0) {
                // Packs state[29] into bits 0-1, state[28] into bits 2-3, state[31] into bit 4 and
                // state[16] from bit 5, so each value must fit its width. Example: 1, 2, 1, 0
                // gives 1 | 8 | 16 = 25.
                state[106] = state[29] << 0 | state[28] << 2 | state[31] << 4 | state[16] << 5;
                recordBuffer[1] = (byte) (state[106] >> 24);
                recordBuffer[2] = (byte) (state[106] >> 16);
                recordBuffer[3] = (byte) (state[106] >> 8);
                recordBuffer[4] = (byte) state[106];
                recordBuffer[5] = (byte) state[97];
                recordBuffer[6] = (byte) state[26];
            } else if (section == 1) {
                recordBuffer[7] = (byte) (state[34] >> 24);
                recordBuffer[8] = (byte) (state[34] >> 16);
                recordBuffer[9] = (byte) (state[34] >> 8);
                recordBuffer[10] = (byte) state[34];
                // ten entries of 15 bytes each
                for (int i = 0; i < 10; i++) {
                    recordBuffer[11 + i * 15] = (byte) (recordScores[i] >> 24);
                    recordBuffer[12 + i * 15] = (byte) (recordScores[i] >> 16);
                    recordBuffer[13 + i * 15] = (byte) (recordScores[i] >> 8);
                    recordBuffer[14 + i * 15] = (byte) recordScores[i];
                    recordBuffer[15 + i * 15] = (byte) recordLevels[i];
                    for (int j = 0; j < 10; j++) {
                        recordBuffer[16 + i * 15 + j] = (byte) recordDetails[i][j];
                    }
                }
            } else {
                recordBuffer[161] = (byte) (state[36] >> 24);
                recordBuffer[162] = (byte) (state[36] >> 16);
                recordBuffer[163] = (byte) (state[36] >> 8);
                recordBuffer[164] = (byte) state[36];
                recordBuffer[165] = (byte) (state[37] >> 24);
                recordBuffer[166] = (byte) (state[37] >> 16);
                recordBuffer[167] = (byte) (state[37] >> 8);
                recordBuffer[168] = (byte) state[37];
            }
            // The whole 200-byte buffer is written on every call, so the sections not refreshed
            // keep whatever an earlier call left in the buffer. setRecord replaces record 1, which
            // must already exist; any failure is swallowed and the store is left as it was.
            recordStore = RecordStore.openRecordStore("R", true);
            recordStore.setRecord(1, recordBuffer, 0, 200);
            recordStore.closeRecordStore();
        } catch (Throwable ex) {}
    }

    public void requestSound(int sound) {
        // Sounds 0-5 are effects. A higher number is queued only once the previous effect has
        // ended or been stopped, so it cannot cut into one.
        if (sound <= 5 || effectPlayed) {
            pendingEvent = sound;
            if (pendingEvent >= 0 && pendingEvent <= 5) {
                effectPlayed = false;
            }
        }
    }

    public void stopCurrentSound() {
        if (midiStatus >= 0) {
            stopSound();
        }
    }

    public void stopSound() {
        try {
            // 400 is Player.STARTED
            if (midiPlayer.getState() == 400) {
                midiPlayer.stop();
                // Frees the player's resources after stopping, and marks an interrupted effect as
                // finished.
                midiPlayer.deallocate();
                if (midiStatus >= 0 && midiStatus <= 5) {
                    effectPlayed = true;
                }
                midiStatus = -1;
            }
        } catch (Exception ex) {}
    }

    public void playSound(int sound) {
        try {
            if (firstRun) {
                midiPlayer.close();
                midiPlayer = Manager.createPlayer(getClass()
                        .getResourceAsStream("s" + sound + ".mid"),
                        "audio/midi");
                midiPlayer.realize();
                midiPlayer.addPlayerListener(this);
                midiPlayer.prefetch();
                midiPlayer.start();
                if (sound >= 0 && sound <= 5) {
                    effectPlayed = false;
                }
                // Records the queued number, not the argument, as the sound now playing.
                midiStatus = pendingEvent;
                pendingEvent = -1;
            } else {
                pendingEvent = -1;
            }
        } catch (Exception ex) {
            System.out.println("PLAY SOUND E " + ex.toString());
        }
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        System.out.println("playerUpdate() and nowSnd=" + midiStatus);
        if (player == midiPlayer && event == "endOfMedia") {
            if (midiStatus >= 0 && midiStatus <= 5) {
                System.out.println("seFlag=true");
                effectPlayed = true;
            }
            midiStatus = -1;
        }
    }

    public void setSoftKeys(int keyL, int keyR) {
        // state[104] and state[105] hold the indices currently shown and must be valid indices
        // into commands.
        removeCommand(commands[state[104]]);
        removeCommand(commands[state[105]]);
        // index 2 is the empty command and is never shown
        if (keyL != 2) {
            addCommand(commands[keyL]);
        }
        if (keyR != 2) {
            addCommand(commands[keyR]);
        }
        state[104] = keyL;
        state[105] = keyR;
    }

}
