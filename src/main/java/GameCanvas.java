import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements CommandListener, Runnable, PlayerListener {
    public int[] state = new int[108];
    public long[] timers = new long[2];
    public boolean[] flags = new boolean[4];
    private static long[] frameData = new long[225];
    private static long[] attackBoxes = new long[64];
    private static int[] attackBoxStart = new int[32];
    private static int[] attackBoxCount = new int[32];
    private static long[] bodyBoxes = new long[64];
    private static int[] bodyBoxStart = new int[16];
    private static int[] bodyBoxCount = new int[16];
    private static byte[] levelBytes = new byte[654];
    private static int[] stageInfo = new int[11];
    private static int[] stageLayout = new int[64];
    private static int[] frameSequence = new int[64];
    private static int[] xOffsets = new int[5];
    private static int[] animTable = new int[9];
    private static int[] enemyActive2 = new int[5];
    private static int[] bulletX = new int[5];
    private static int[] animSteps = new int[5];
    private static int[] bulletTimer = new int[5];
    private static int[] bulletFrameY = new int[5];
    private static int[] bulletDir = new int[5];
    private static int[] enemyActive = new int[5];
    private static int[] delays = new int[5];
    private static int[] counters = new int[5];
    private static int[] enemyFrame = new int[5];
    private static int[] enemyCommand = new int[5];
    private static int[] enemyDir = new int[5];
    private static int[] enemyPhase = new int[5];
    private static int[] bonuses = new int[5];
    private static int[] enemyHit = new int[5];
    private static int[] directions = new int[8];
    private static int[] jumpOffsets = {-12, -14, -20, -6, 6, 20, 14, 12};
    private static int[] stepX = {6, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 6};
    private static int[] rotationTable = {-8, -22, -18, -14, -8, -6, 0, 6, 8, 14, 18, 22, 8};
    /**
     * Each X table has the same length as its Y partner (9, 10, 11, 6 and 9 entries), so edit them
     * in pairs.
     */
    private static int[] kickX = {-10, -6, -6, -10, 6, 6, -2, -6, -6};
    private static int[] kickY = {2, -12, -12, -6, 6, -2, -2, 12, 12};
    private static int[] dropX = {-10, -6, -6, -10, 6, 6, -2, -6, -6, -6};
    private static int[] dropY = {2, -12, -12, -6, 6, -2, -2, 12, 12, 16};
    private static int[] shotDx3 = {-10, -6, -6, -10, 6, 6, -2, -6, -6, -6, -6};
    private static int[] shotDy3 = {2, -12, -12, -6, 6, -2, -2, 12, 12, 12, 14};
    private static int[] bounceX = {0, -6, -6, -6, -12, -4};
    private static int[] bounceY = {0, -18, -14, -4, 18, 18};
    private static int[] dashXOffsets = {0, -6, -6, -6, -6, -6, -6, -6, -6};
    private static int[] dashYOffsets = {0, -32, -24, -18, -4, 6, 16, 24, 32};
    private static int[] digitValues = new int[6];
    private static int[] digitWidths = new int[6];
    private static int[] ids = new int[10];
    private static int[] levelDelays = new int[10];
    private static int[][] boardGrid = new int[10][10];
    public static YieAr midlet;
    public boolean destroyed = false;
    private boolean fireHeld = false;
    private boolean keyHeldFlag = false;
    private boolean keyHandled = false;
    public int keyState = 0;
    private int selectIndex = 0;
    private int keyMask = 0;
    private int pauseTicks = 0;
    private int fadeStep = 0;
    private boolean running = true;
    private boolean sceneEntered = false;
    private boolean endMusicPending = false;
    private static Font font;
    private static Random random = new Random();
    private static InputStream resourceStream;
    private static byte[] readBuffer = new byte[256];
    private static RecordStore recordStore;
    private static byte[] recordBuffer = new byte[256];
    private static Image[] spriteImages = new Image[7];
    private static Image[] enemySprites = new Image[8];
    private boolean firstRun = true;
    private boolean effectPlayed = false;
    public boolean gameOver = false;
    public boolean exitRequested = false;
    /**
     * All four commands are SCREEN type with equal priority.
     */
    private static Command[] menuCommands = {new Command("暂停", 1, 1), new Command("继续", 1, 1), new Command("", 1, 1), new Command("退出", 1, 1)};
    private int blinkTimer = 0;
    private int pendingAction = 0;
    private int gcCounter = 0;
    private static int midiStatus = -1;
    private static int pendingEvent = -1;
    private static int cursorX = -1;
    private static int cursorY = -1;
    private boolean assetsLoaded = false;
    public Player midiPlayer;

    public GameCanvas(YieAr gameMidlet) {
        this.state[1] = getWidth();
        this.state[2] = getHeight();
        // offsets that center the 180x168 play area on the screen
        this.state[3] = (this.state[1] - 180) >> 1;
        this.state[4] = (this.state[2] - 168) >> 1;
        midlet = gameMidlet;
        // Monospace bold at medium size, by the MIDP Font constants.
        font = Font.getFont(32, 1, 0);
        setCommandListener(this);
        this.running = true;
        this.gcCounter = 0;
        this.timers[1] = 0;
        this.gameOver = false;
        this.exitRequested = false;
        this.state[0] = 0;
    }

    public void showNotify() {
    }

    /**
     * Clears every held key and the key mask so no key stays latched while the canvas is hidden
     * and no key-up arrives.
     */
    public void hideNotify() {
        this.state[101] = 0;
        this.keyState = 0;
        this.state[103] = 0;
        this.state[102] = 0;
        this.state[100] = 0;
        this.state[99] = 0;
        this.state[98] = 0;
        if (!this.destroyed) {
            stopIfPlaying();
            // Hiding the canvas in state 16 sets state[32] and requests exit instead of waiting
            // for a key.
            if (this.state[0] == 16) {
                this.state[32] = 1;
                this.exitRequested = true;
            }
        }
    }

    @Override // java.lang.Runnable
    public void run() {
        // There is no sleep, so the frame rate is bounded only by how fast paint completes. The
        // loop ends only through destroyed, which also ends the MIDlet from this thread.
        while (true) {
            synchronized (this) {
                if (this.destroyed) {
                    midlet.notifyDestroyed();
                    return;
                } else {
                    repaint();
                    serviceRepaints();
                }
            }
        }
    }

    // state[98] holds a bit mask of the keys currently held down
    @Override // javax.microedition.lcdui.Canvas
    public void keyPressed(int i) {
        // Whether another key was already down decides how the matching release is handled.
        if (this.state[98] == 0) {
            this.keyHeldFlag = true;
            this.keyHandled = false;
        } else {
            this.keyHeldFlag = false;
            this.keyHandled = true;
        }
        // Accepts both the game action and the raw digit code, because some handsets map
        // directions only to one of them.
        if (getGameAction(i) == 1 || i == 50) {
            this.keyState = 2;
            this.state[98] |= 2;
        } else if (getGameAction(i) == 6 || i == 56) {
            this.keyState = 128;
            this.state[98] |= 128;
        } else if (getGameAction(i) == 2 || i == 52) {
            this.keyState = 8;
            this.state[98] |= 8;
        } else if (getGameAction(i) == 5 || i == 54) {
            this.keyState = 32;
            this.state[98] |= 32;
        } else if (getGameAction(i) == 8 || i == 53) {
            this.keyState = 16;
            this.state[98] |= 16;
        } else if (i == 48) {
            this.state[98] |= 16384;
        } else if (i == 49) {
            this.state[98] |= 1;
        } else if (i == 51) {
            this.state[98] |= 4;
        } else if (i == 55) {
            this.state[98] |= 64;
        } else if (i == 57) {
            this.state[98] |= 256;
        } else if (i == 35) {
            this.state[98] |= 65536;
        } else if (i == 42) {
            this.state[98] |= 32768;
        }
    }

    @Override // javax.microedition.lcdui.Canvas
    public void keyReleased(int i) {
        this.fireHeld = true;
        // The masks are bit complements; for example, -3 is ~2 and clears only the UP bit.
        if (this.keyHandled) {
            if (getGameAction(i) == 1 || i == 50) {
                this.state[98] &= -3;
            } else if (getGameAction(i) == 6 || i == 56) {
                this.state[98] &= -129;
            } else if (getGameAction(i) == 2 || i == 52) {
                this.state[98] &= -9;
            } else if (getGameAction(i) == 5 || i == 54) {
                this.state[98] &= -33;
            } else if (getGameAction(i) == 8 || i == 53) {
                this.state[98] &= -17;
            } else if (i == 48) {
                this.state[98] &= -16385;
            } else if (i == 49) {
                this.state[98] &= -2;
            } else if (i == 51) {
                this.state[98] &= -5;
            } else if (i == 55) {
                this.state[98] &= -65;
            } else if (i == 57) {
                this.state[98] &= -257;
            } else if (i == 35) {
                this.state[98] &= -65537;
            } else if (i == 42) {
                this.state[98] &= -32769;
            }
        } else if (getGameAction(i) == 1 || i == 50) {
            this.keyMask |= 2;
        } else if (getGameAction(i) == 6 || i == 56) {
            this.keyMask |= 128;
        } else if (getGameAction(i) == 2 || i == 52) {
            this.keyMask |= 8;
        } else if (getGameAction(i) == 5 || i == 54) {
            this.keyMask |= 32;
        } else if (getGameAction(i) == 8 || i == 53) {
            this.keyMask |= 16;
        } else if (i == 48) {
            this.keyMask |= 16384;
        } else if (i == 49) {
            this.keyMask |= 1;
        } else if (i == 51) {
            this.keyMask |= 4;
        } else if (i == 55) {
            this.keyMask |= 64;
        } else if (i == 57) {
            this.keyMask |= 256;
        } else if (i == 35) {
            this.keyMask |= 65536;
        } else if (i == 42) {
            this.keyMask |= 32768;
        }
        // In state 12 a release also clears the single-key code.
        if (this.state[0] == 12) {
            this.keyState = 0;
        }
        // Once no bits remain, later releases clear bits directly.
        if (this.state[98] == 0) {
            this.keyHeldFlag = false;
            this.keyHandled = true;
        }
    }

    @Override // javax.microedition.lcdui.CommandListener
    public void commandAction(Command command, Displayable displayable) {
        // state[104] and state[105] must index menuCommands in the range 0 to 3. If both name the
        // same command, the first branch wins.
        if (command == menuCommands[this.state[104]]) {
            // 131072 is 1 << 17 and 262144 is 1 << 18, one bit above the highest key bit, 65536.
            this.blinkTimer = 131072;
        } else if (command == menuCommands[this.state[105]]) {
            this.blinkTimer = 262144;
        }
    }

}
