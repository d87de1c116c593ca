/*
 * Runs a two-fighter game on a MIDP Canvas as one frame-stepped state machine. run() keeps calling
 * repaint() and serviceRepaints(), and each paint() call derives key edges, advances the step held
 * in state[0], draws it into a 180x168 area centred on the screen, and then busy-waits until the
 * frame time has passed. Key and soft-key callbacks only record bits for paint() to read later, so
 * all game logic runs on the paint thread. Nearly every variable lives in the shared state[]
 * array, which paint(), updateGame(), updateControls(), applyActionState(), runAi() and the step
 * helpers all read and write. Frame rectangles, hit boxes and animation runs are loaded from
 * resource files at start and again for each stage. Settings, the high score, a ten-row table and
 * two counters persist in record 1 of the record store named R.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * One object serves as canvas, command listener, thread body and media listener. The callbacks
 * keyPressed, keyReleased, commandAction and playerUpdate only set fields; paint() acts on them.
 * Static fields are shared across instances, and the constructor overwrites the midlet reference
 * and the font each time it runs.
 */
public class GameCanvas extends Canvas implements CommandListener, Runnable, PlayerListener {
    /**
     * Slot meanings are fixed only by use. 0 is the current step, 1-2 the screen size, 3-4 the
     * play-area offsets, 42 and 68 the player's and opponent's remaining hits, 46-48 and 72-74
     * their x, y and frame, and 45 and 71 their facing signs. 98-103 are key masks, 104-105 the
     * shown soft-key command indices, and 106-107 scratch values that many steps reuse. Any new
     * slot must stay below 108.
     */
    public int[] state = new int[108];
    /**
     * The busy-wait that ends each frame sets timers[0], and the next frame copies it into
     * timers[1], so their difference measures the time spent in the current frame.
     */
    public long[] timers = new long[2];
    public boolean[] flags = new boolean[4];
    // Packed boxes: x in bits 48-63, y in 32-47, width in 16-31, height in 0-15
    private static long[] frameData = new long[225];
    /**
     * Boxes for the player's frames, read from /1500. Frame f owns attackBoxCount[f - state[21]]
     * entries starting at attackBoxStart[f - state[21]]. The same list serves both for the
     * player's strikes and as the area that opponent strikes and projectiles are tested against.
     */
    private static long[] attackBoxes = new long[64];
    /**
     * Filled from the (start, count) byte pairs in /1501, one pair per player frame in file order.
     * These arrays hold 32 frames, and attackBoxes holds 64 boxes.
     */
    private static int[] attackBoxStart = new int[32];
    private static int[] attackBoxCount = new int[32];
    /**
     * Opponent boxes, read from /1300+stage after the counts in /1400+stage. Frame f owns
     * bodyBoxCount[f - state[22]] boxes from bodyBoxStart[f - state[22]]. Single indices such as
     * state[69] or enemyStrikeBox[i] also point straight into this array.
     */
    private static long[] bodyBoxes = new long[64];
    private static int[] bodyBoxStart = new int[16];
    private static int[] bodyBoxCount = new int[16];
    /**
     * 654 frame numbers read from /2001 for drawTileRow. Each HUD label or message is a run of
     * consecutive entries, such as the six at 345 + stage * 6 for the stage label.
     */
    private static byte[] tileFrames = new byte[654];
    /**
     * One entry per stage, packed as start << 8 | length, giving the run of winPoseFrames that
     * step 17 plays as player frames.
     */
    private static int[] winPoseRanges = new int[11];
    private static int[] winPoseFrames = new int[64];
    /**
     * Opponent frame numbers for the current stage, read from /3000+stage. animTable and state[64]
     * to state[66] address runs inside it.
     */
    private static int[] frameSequence = new int[64];
    private static int[] xOffsets = new int[5];
    // low byte: frame count, second byte: offset into frameSequence
    private static int[] animTable = new int[9];
    /**
     * Per-slot arrays for up to 5 slots; the loops read the first state[86] of them.
     */
    private static int[] bulletActive = new int[5];
    /**
     * Projectile position in logical units. A slot retires once its x leaves 0..240.
     */
    private static int[] bulletX = new int[5];
    private static int[] bulletY = new int[5];
    /**
     * Projectile frame number. Hit tests look up bodyBoxStart[bulletFrame - state[22]], so this
     * value must lie between state[22] and state[22] + 15.
     */
    private static int[] bulletFrame = new int[5];
    /**
     * The y at which a projectile's impact spark is drawn. Stage 7 copies the moving y into it
     * while an arc runs, then sets it to 173, 187 or 201 when the arc ends.
     */
    private static int[] bulletFrameY = new int[5];
    /**
     * Holds +1 or -1. Straight flight subtracts 8 * bulletDir per tick, and stage 5 negates it to
     * pull the chain back in.
     */
    private static int[] bulletDir = new int[5];
    /**
     * Stage 4 walkers use all of the enemy arrays. Other stages reuse enemyActive[0], enemyX[0],
     * enemyCounts[0] and enemyHit[0] as single counters or flags, explained where each is set.
     */
    private static int[] enemyActive = new int[5];
    private static int[] enemyX = new int[5];
    /**
     * Index into bodyBoxes of a walker's pending strike, with 0 meaning none. drawWalkerScene
     * tests it on one frame and clears it after a miss; after a hit, runAi clears it.
     */
    private static int[] enemyStrikeBox = new int[5];
    private static int[] enemyFrame = new int[5];
    /**
     * For walkers, the y of the strike spark (173 or 201). In stage 7, the arc kind of a thrown
     * object (173, 187 or 201), dropped to 0 when the arc finishes.
     */
    private static int[] enemyCommand = new int[5];
    private static int[] enemyDir = new int[5];
    /**
     * Walker tick counter. Walk and strike poses change only when it is even, so each pose shows
     * for two ticks.
     */
    private static int[] enemyPhase = new int[5];
    /**
     * Walker strikes left before it walks on. Stage 7 uses it as the step index into the arc
     * tables, and stage 8 as a count of idle pauses.
     */
    private static int[] enemyCounts = new int[5];
    /**
     * Walker hit state: +4 or -4 after being struck (the walker then slides 24 per tick in that
     * sign), 2 after it has struck the player, 0 otherwise.
     */
    private static int[] enemyHit = new int[5];
    /**
     * X of each chain segment in stage 5, filled up to state[90] entries. The reversal test caps
     * the count at 7, so the eighth entry is spare.
     */
    private static int[] chainX = new int[8];
    // small tables for animations/jumps etc.
    private static int[] jumpOffsets = {-12, -14, -20, -6, 6, 20, 14, 12};
    /**
     * Thirteen forward steps summing to 144, paired with rotationTable, whose entries sum to zero.
     * Move 2 therefore carries the player 144 * facing and ends at its starting y.
     */
    private static int[] stepX = {6, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 6};
    private static int[] rotationTable = {-8, -22, -18, -14, -8, -6, 0, 6, 8, 14, 18, 22, 8};
    /**
     * Arc for a thrown object of kind 173. Its nine steps move x by -34 * bulletDir and y by -2 in
     * total, and the arc ends when enemyCounts reaches 9.
     */
    private static int[] kickX = {-10, -6, -6, -10, 6, 6, -2, -6, -6};
    private static int[] kickY = {2, -12, -12, -6, 6, -2, -2, 12, 12};
    /**
     * Arc for kind 187: the same nine steps plus a tenth, giving totals of -40 * bulletDir in x
     * and +14 in y. It ends at count 10.
     */
    private static int[] dropX = {-10, -6, -6, -10, 6, 6, -2, -6, -6, -6};
    private static int[] dropY = {2, -12, -12, -6, 6, -2, -2, 12, 12, 16};
    /**
     * Arc for kind 201: eleven steps with totals of -46 * bulletDir in x and +24 in y. It ends at
     * count 11.
     */
    private static int[] shotDx3 = {-10, -6, -6, -10, 6, 6, -2, -6, -6, -6, -6};
    private static int[] shotDy3 = {2, -12, -12, -6, 6, -2, -2, 12, 12, 12, 14};
    /**
     * Stage 10 path over run animTable[5]. The y steps sum to zero and the x steps to -34, applied
     * as -34 * state[71]. The run must have no more than 6 frames, the table length.
     */
    private static int[] bounceX = {0, -6, -6, -6, -12, -4};
    private static int[] bounceY = {0, -18, -14, -4, 18, 18};
    /**
     * Stage 10 path over run animTable[6]. The y steps sum to zero and the x steps move -48 *
     * state[71] in total. The run may have at most 9 frames.
     */
    private static int[] dashXOffsets = {0, -6, -6, -6, -6, -6, -6, -6, -6};
    private static int[] dashYOffsets = {0, -32, -24, -18, -4, 6, 16, 24, 32};
    private static int[] digitValues = new int[6];
    private static int[] digitWidths = new int[6];
    /**
     * Ten rows, each holding a score, a level byte and ten name codes. All three arrays are
     * serialised into the record by saveRecord(1).
     */
    private static int[] topScores = new int[10];
    private static int[] topScoreLevels = new int[10];
    private static int[][] topScoreNames = new int[10][10];
    /**
     * Set by the constructor. run() uses it to end the application once destroyed is set.
     */
    public static YieAr midlet;
    /**
     * Set by choosing the fourth main-menu item (step 13). run() then calls notifyDestroyed and
     * returns.
     */
    public boolean destroyed = false;
    /**
     * keyWasReleased, keyHeldFlag and keyHandled work together with pendingReleases. They let a
     * press and its release that both arrive between two frames still show as pressed for exactly
     * one frame.
     */
    private boolean keyWasReleased = false;
    private boolean keyHeldFlag = false;
    private boolean keyHandled = false;
    /**
     * Code of the last direction or fire press (2, 128, 8, 32 or 16). Menu steps act on it and
     * reset it to 0, so each press moves a menu once.
     */
    public int keyState = 0;
    private int selectIndex = 0;
    /**
     * Bits whose release arrived before paint() had seen the press. The next paint() clears them
     * from state[98] after it has computed the edges.
     */
    private int pendingReleases = 0;
    /**
     * Frames spent in step 1. It drives the logo schedule through fadeStep.
     */
    private int pauseTicks = 0;
    private int fadeStep = 0;
    private boolean firstPaint = true;
    /**
     * True on the first frame of a step, so that step can queue its music once. Steps set it when
     * they hand over to the next.
     */
    private boolean sceneEntered = false;
    /**
     * Lets step 18 queue its second sound only once per loss.
     */
    private boolean endMusicPending = false;
    private static Font font;
    private static Random random = new Random();
    private static InputStream resourceStream;
    /**
     * Whole-file buffer for /3000+n and /1400+n. One read(byte[]) fills at most 256 bytes, so
     * those files must fit in it.
     */
    private static byte[] readBuffer = new byte[256];
    private static RecordStore recordStore;
    /**
     * Mirror of the 200-byte record. saveRecord updates one section and writes all of the first
     * 200 bytes, so the other sections must already hold loaded values.
     */
    private static byte[] recordBuffer = new byte[256];
    /**
     * Slot 0 holds shared frames (digits, sparks, HUD pieces). Slots 1 and 2 hold the player for
     * facing +1 and -1, 4 the stage background, and 5 and 6 the opponent for state[71] = 1 and -1.
     * Slot 3 is loaded from /3.
     */
    private static Image[] spriteImages = new Image[7];
    /**
     * Full screens and menu sheets, indexed by image id and loaded on demand from /NN.png. Step 1
     * frees ids 4-7 after the logos.
     */
    private static Image[] screenImages = new Image[8];
    private boolean soundOn = true;
    private boolean effectPlayed = false;
    public boolean gameOver = false;
    public boolean exitRequested = false;
    /**
     * The left soft key shows index 0 or 1 depending on state[32], and the right shows index 3
     * only while paused. Index 2 has an empty label, and setSoftKeys skips it.
     */
    private static Command[] menuCommands = {new Command("暂停", Command.SCREEN, 1), new Command("继续", Command.SCREEN, 1), new Command("", Command.SCREEN, 1), new Command("退出", Command.SCREEN, 1)};
    /**
     * 131072 after the left soft key, 262144 after the right, and 0 once step 16 has consumed it.
     */
    private int softKeyCommand = 0;
    /**
     * Scroll of the help image in 10-unit steps, held within 0..110.
     */
    private int helpScroll = 0;
    private int gcCounter = 0;
    /**
     * Sound now playing and sound waiting for paint() to start it, each -1 for none. Ids name the
     * files s0.mid to s5.mid.
     */
    private static int playingSound = -1;
    private static int queuedSound = -1;
    private static int cursorX = -1;
    private static int cursorY = -1;
    private boolean assetsLoaded = false;
    /**
     * Replaced on every playSound call. paint() creates the first one.
     */
    public Player midiPlayer;

    public GameCanvas(YieAr gameMidlet) {
        // The screen size is read only here, so later size changes do not move the play area.
        this.state[1] = getWidth();
        this.state[2] = getHeight();
        // offsets that center the 180x168 play area on the screen
        this.state[3] = (this.state[1] - 180) >> 1;
        // Example: a 240x320 screen gives offsets 30 and 76. A screen narrower than 180 gives a
        // negative offset, since (176 - 180) >> 1 is -2, and the border fill in paint() then has
        // no width on that side.
        this.state[4] = (this.state[2] - 168) >> 1;
        midlet = gameMidlet;
        // Monospace bold medium. paint() sets it on the Graphics every frame.
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        setCommandListener(this);
        this.firstPaint = true;
        this.gcCounter = 0;
        this.timers[1] = 0;
        this.gameOver = false;
        this.exitRequested = false;
        // Step 0 loads the saved record and the logo images on the first paint.
        this.state[0] = 0;
    }

    public void showNotify() {
    }

    /**
     * Runs when the canvas is hidden. Every key mask and keyState is cleared so no key stays held
     * on return, and unless the game is ending, the music stops and a running fight is paused.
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
            if (this.state[0] == 16) {
                // state[32] = 1 pauses the fight. exitRequested makes the next paint() show the
                // paused soft keys from the paint thread.
                this.state[32] = 1;
                this.exitRequested = true;
            }
        }
    }

    /**
     * Calls paint synchronously and never sleeps, so frame pacing comes entirely from the wait at
     * the end of paint(). Once destroyed is set, the loop ends the application on its next pass.
     */
    @Override // java.lang.Runnable
    public void run() {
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
    public void keyPressed(int keyCode) {
        // A press that finds no key held starts a new group, and keyHandled false means paint()
        // has not seen it yet. A press made while other keys are held is treated as already
        // handled.
        if (this.state[98] == 0) {
            this.keyHeldFlag = true;
            this.keyHandled = false;
        } else {
            this.keyHeldFlag = false;
            this.keyHandled = true;
        }
        // Each recognised key sets one bit of state[98]. Only the four directions and fire also
        // set keyState, and codes that match no branch change nothing.
        if (getGameAction(keyCode) == UP || keyCode == KEY_NUM2) {
            this.keyState = 2;
            this.state[98] |= 2;
        } else if (getGameAction(keyCode) == DOWN || keyCode == KEY_NUM8) {
            this.keyState = 128;
            this.state[98] |= 128;
        } else if (getGameAction(keyCode) == LEFT || keyCode == KEY_NUM4) {
            this.keyState = 8;
            this.state[98] |= 8;
        } else if (getGameAction(keyCode) == RIGHT || keyCode == KEY_NUM6) {
            this.keyState = 32;
            this.state[98] |= 32;
        } else if (getGameAction(keyCode) == FIRE || keyCode == KEY_NUM5) {
            this.keyState = 16;
            this.state[98] |= 16;
        } else if (keyCode == KEY_NUM0) {
            this.state[98] |= 16384;
        } else if (keyCode == KEY_NUM1) {
            this.state[98] |= 1;
        } else if (keyCode == KEY_NUM3) {
            this.state[98] |= 4;
        } else if (keyCode == KEY_NUM7) {
            this.state[98] |= 64;
        } else if (keyCode == KEY_NUM9) {
            this.state[98] |= 256;
        } else if (keyCode == KEY_POUND) {
            this.state[98] |= 65536;
        } else if (keyCode == KEY_STAR) {
            this.state[98] |= 32768;
        }
    }

    @Override // javax.microedition.lcdui.Canvas
    public void keyReleased(int keyCode) {
        // Tells paint() that a release arrived since its last frame.
        this.keyWasReleased = true;
        // If paint() has already seen the press, the bit is cleared now. Otherwise the release is
        // deferred through pendingReleases, so a tap shorter than a frame still registers as a
        // press.
        if (this.keyHandled) {
            if (getGameAction(keyCode) == UP || keyCode == KEY_NUM2) {
                // -3 is ~2. Each constant in this chain is the complement of the bit set in
                // keyPressed, for example -129 is ~128 and -65537 is ~65536.
                this.state[98] &= -3;
            } else if (getGameAction(keyCode) == DOWN || keyCode == KEY_NUM8) {
                this.state[98] &= -129;
            } else if (getGameAction(keyCode) == LEFT || keyCode == KEY_NUM4) {
                this.state[98] &= -9;
            } else if (getGameAction(keyCode) == RIGHT || keyCode == KEY_NUM6) {
                this.state[98] &= -33;
            } else if (getGameAction(keyCode) == FIRE || keyCode == KEY_NUM5) {
                this.state[98] &= -17;
            } else if (keyCode == KEY_NUM0) {
                this.state[98] &= -16385;
            } else if (keyCode == KEY_NUM1) {
                this.state[98] &= -2;
            } else if (keyCode == KEY_NUM3) {
                this.state[98] &= -5;
            } else if (keyCode == KEY_NUM7) {
                this.state[98] &= -65;
            } else if (keyCode == KEY_NUM9) {
                this.state[98] &= -257;
            } else if (keyCode == KEY_POUND) {
                this.state[98] &= -65537;
            } else if (keyCode == KEY_STAR) {
                this.state[98] &= -32769;
            }
        } else if (getGameAction(keyCode) == UP || keyCode == KEY_NUM2) {
            this.pendingReleases |= 2;
        } else if (getGameAction(keyCode) == DOWN || keyCode == KEY_NUM8) {
            this.pendingReleases |= 128;
        } else if (getGameAction(keyCode) == LEFT || keyCode == KEY_NUM4) {
            this.pendingReleases |= 8;
        } else if (getGameAction(keyCode) == RIGHT || keyCode == KEY_NUM6) {
            this.pendingReleases |= 32;
        } else if (getGameAction(keyCode) == FIRE || keyCode == KEY_NUM5) {
            this.pendingReleases |= 16;
        } else if (keyCode == KEY_NUM0) {
            this.pendingReleases |= 16384;
        } else if (keyCode == KEY_NUM1) {
            this.pendingReleases |= 1;
        } else if (keyCode == KEY_NUM3) {
            this.pendingReleases |= 4;
        } else if (keyCode == KEY_NUM7) {
            this.pendingReleases |= 64;
        } else if (keyCode == KEY_NUM9) {
            this.pendingReleases |= 256;
        } else if (keyCode == KEY_POUND) {
            this.pendingReleases |= 65536;
        } else if (keyCode == KEY_STAR) {
            this.pendingReleases |= 32768;
        }
        // Step 12 keeps scrolling while keyState holds down or up, so releasing any key there
        // stops the scroll.
        if (this.state[0] == 12) {
            this.keyState = 0;
        }
        // With no key held, the next press starts a new group.
        if (this.state[98] == 0) {
            this.keyHeldFlag = false;
            this.keyHandled = true;
        }
    }

    @Override // javax.microedition.lcdui.CommandListener
    public void commandAction(Command command, Displayable displayable) {
        // Matches only the commands now shown, at state[104] and state[105]. Step 16 consumes the
        // resulting code in paint().
        if (command == menuCommands[this.state[104]]) {
            this.softKeyCommand = 131072;
        } else if (command == menuCommands[this.state[105]]) {
            this.softKeyCommand = 262144;
        }
    }


	/**
	 * Runs one full frame on the paint thread: input edges, a deferred sound, the step in
	 * state[0], the black borders and the frame-time wait. After drawing a clipped frame, each
	 * step sets the clip back to the 180x168 play area.
	 */
	@Override
	public void paint(Graphics graphics)
	{
		int i;

		if (this.firstPaint)
		{
			// The first player loads s0.mid and releases its resources at once. playingSound = 0
			// marks it as current, so stopIfPlaying reaches stopSound, which acts only on a
			// started player.
			this.firstPaint = false;
			try
			{
				midiPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("s"+0+".mid"), "audio/midi");
				midiPlayer.deallocate();
				midiPlayer.addPlayerListener(this);
				playingSound = 0;
			} catch (Exception ex)
			{
				// On failure midiPlayer stays null, and later sound calls end inside their own
				// catch blocks.
				System.out.println("SOUND ERROR " + ex.toString());
			}
		}

		// timers[0] still holds the time the previous frame finished waiting, so it becomes this
		// frame's start.
		timers[1] = timers[0];

		if (++gcCounter > 10)
		{
			System.gc();
		}

		graphics.setFont(font);
		// Edge detection of the key bits: pressed, held, released, idle
		state[101] = ~state[99] & state[98];
		// Example: a previous mask of 16 and a current mask of 16|32 give pressed 32, held 16 and
		// released 0. state[100] equals -1 only when no key was down in either frame.
		state[103] = state[99] & state[98];
		state[102] = state[99] & ~state[98];
		state[100] = ~state[99] & ~state[98];
		state[99] = state[98];

		// keyHeldFlag marks a press that started a new group. If that key was also released before
		// this frame, its deferred release is applied now, after the edges above have already
		// shown it as pressed.
		if (keyHeldFlag)
		{
			keyHeldFlag = false;
			if (keyWasReleased && !keyHandled)
			{
				// XOR with all ones forms ~pendingReleases, which clears just those bits from the
				// held mask.
				state[98] &= 0xffffffff ^ pendingReleases;
				pendingReleases = 0;
				keyWasReleased = false;
				keyHandled = true;
			}
			else if (keyWasReleased)
			{
				keyWasReleased = false;
			}
		}

		// From here on, releases in the current group clear their bits directly in keyReleased.
		if (!keyHandled)
		{
			keyHandled = true;
		}

		// Clears the whole screen, so steps draw on black unless they paint their own background.
		graphics.setColor(0);
		graphics.fillRect(0, 0, state[1], state[2]);

		// Play a deferred sound event
		if (queuedSound >= 0)
		{
			// Stops whatever is playing so playSound can close and replace midiPlayer. queuedSound
			// is cleared only when playSound succeeds or sound is off, so a failed start is tried
			// again on the next frame.
			stopIfPlaying();
			playSound(queuedSound);
		}

		if (exitRequested)
		{
			// With state[32] = 1 this shows command 1 on the left and command 3 on the right.
			setSoftKeys(0+state[32], 2+state[32]);
			exitRequested    = false;
		}

		// Steps in use: 0 load, 1 logos, 4 data load, 9 main menu, 10 stage select, 11 options, 12
		// help, 7 stage loader, 14 stage reset, 15 stage intro, 16 fight, 17 win, 18 loss. Step 13
		// and any other value match no case, so only the background and borders are drawn.
		switch (state[0])
		{
		case 0:
			try
			{
				// Opens store R, creating it if needed. With no records yet it writes defaults;
				// otherwise it reads record 1.
				recordStore = RecordStore.openRecordStore("R",true);
				i = recordStore.getNumRecords();
				if (i == 0)
				{
					// Defaults are set here. state[29] = 1 is the three-valued option that shifts
					// move points and sets opponent hits, and state[28] = 0 gives 100 ms frames.
					// One stage is unlocked in state[97], the high score state[34] starts at
					// 38400, and both counters (state[36], state[37]) start at 30.
					state[29] = 1;
					state[30] = state[29];
					state[28] = 0;
					state[31] = 0;
					state[16] = 0;
					state[34] = 38400;
					state[97] = 1;
					state[26] = 0;
					state[36] = 30;
					state[37] = 30;

					// Bits 0-1 hold state[29], bits 2-3 state[28], bit 4 state[31] and bit 5
					// state[16]. Example: values 1, 1, 0 and 1 pack to 1 + 4 + 32 = 37.
					state[106] = (state[29] << 0)|((state[28] << 2))|((state[31] << 4))|((state[16] << 5));

					// Fills the score table so the bytes below serialise its starting rows.
					resetTopScores();
					recordBuffer[1] = (byte)(state[106] >> 24);
					recordBuffer[2] = (byte)(state[106] >> 16);
					recordBuffer[3] = (byte)(state[106] >> 8);
					recordBuffer[4] = (byte)(state[106]);
					recordBuffer[5] = (byte)state[97];
					recordBuffer[6] = (byte)state[26];
					recordBuffer[7] = (byte)(state[34] >> 24);
					recordBuffer[8] = (byte)(state[34] >> 16);
					recordBuffer[9] = (byte)(state[34] >> 8);
					recordBuffer[10] = (byte)(state[34]);

					for (int i2 = 0; i2 < 10; ++i2)
					{
						recordBuffer[11 + i2 * 15] = (byte)(topScores[i2] >> 24);
						recordBuffer[12 + i2 * 15] = (byte)(topScores[i2] >> 16);
						recordBuffer[13 + i2 * 15] = (byte)(topScores[i2] >> 8);
						recordBuffer[14 + i2 * 15] = (byte)(topScores[i2]);
						recordBuffer[15 + i2 * 15] = (byte)topScoreLevels[i2];
						for (int i3 = 0; i3 < 10; ++i3)
						{
							recordBuffer[16 + i2 * 15 + i3] = (byte)topScoreNames[i2][i3];
						}
					}

					recordBuffer[161] = (byte)(state[36] >> 24);
					recordBuffer[162] = (byte)(state[36] >> 16);
					recordBuffer[163] = (byte)(state[36] >> 8);
					recordBuffer[164] = (byte)(state[36]);
					recordBuffer[165] = (byte)(state[37] >> 24);
					recordBuffer[166] = (byte)(state[37] >> 16);
					recordBuffer[167] = (byte)(state[37] >> 8);
					recordBuffer[168] = (byte)(state[37]);

					// Record layout: byte 0 is the marker; 1–4 packed settings; 5 state[97]; 6
					// state[26]; 7–10 state[34]; then ten 15-byte slots from byte 11, each a
					// 4-byte score, a level byte and 10 name bytes, with the last slot ending at byte
					// 160; 161–164 state[36]; 165–168 state[37]. Ints are big-endian.
					recordBuffer[0] = 1;

					// addRecord returns the new id, which has to be 1, since every later read and
					// saveRecord uses record 1. Only the first 200 bytes are stored.
					state[106] = recordStore.addRecord(recordBuffer, 0, 200);
				}
				else
				{
					// Reads into the same buffer that saveRecord later patches, so partial saves
					// keep the other sections.
					recordStore.getRecord(1, recordBuffer, 0);
					state[106] = (((recordBuffer[1] & 255) << 24)|((recordBuffer[2] & 255) << 16)|((recordBuffer[3] & 255) << 8)|(recordBuffer[4] & 255));
					// Single bytes come back as signed values, so state[97], state[26], the score
					// levels and the name bytes read back negative if they were saved above 127.
					state[97] = recordBuffer[5];
					state[26] = recordBuffer[6];
					state[34] = (((recordBuffer[7] & 255) << 24)|((recordBuffer[8] & 255) << 16)|((recordBuffer[9] & 255) << 8)|(recordBuffer[10] & 255));

					for (int i2 = 0; i2 < 10; ++i2)
					{
						topScores[i2] = (((recordBuffer[11 + i2 * 15] & 255) << 24)|((recordBuffer[12 + i2 * 15] & 255) << 16)|((recordBuffer[13 + i2 * 15] & 255) << 8)|(recordBuffer[14 + i2 * 15] & 255));
						topScoreLevels[i2] = recordBuffer[15 + i2 * 15];
						for (int i3 = 0; i3 < 10; ++i3)
						{
							topScoreNames[i2][i3] = recordBuffer[16 + i2 * 15 + i3];
						}
					}

					state[36] = (((recordBuffer[161] & 255) << 24)|((recordBuffer[162] & 255) << 16)|((recordBuffer[163] & 255) << 8)|(recordBuffer[164] & 255));
					state[37] = (((recordBuffer[165] & 255) << 24)|((recordBuffer[166] & 255) << 16)|((recordBuffer[167] & 255) << 8)|(recordBuffer[168] & 255));

					// Unpacks the bits packed above: 37 gives state[29] = 1, state[28] = 1,
					// state[31] = 0 and state[16] = 1. state[30] keeps a copy of state[29], which
					// step 9 restores when a game starts.
					state[29] = state[106] >> 0 & 3;
					state[30] = state[29];
					state[28] = state[106] >> 2 & 3;
					state[31] = state[106] >> 4 & 1;
					state[16] = state[106] >> 5 & 1;

					if (state[31] == 0)
					{
						state[25] = state[26];
					}
					else
					{
						state[25] = 0;
					}
				}

				// Any failure above is swallowed. Slots set so far are kept, the rest stay 0, and
				// loading continues.
				recordStore.closeRecordStore();
			}
			catch (Throwable ex)
			{
			}

			// Logo images for step 1.
			loadImage(4);
			loadImage(5);
			loadImage(6);
			loadImage(7);
			pauseTicks = 0;
			state[0] = 1;
			break;
		case 1:
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, state[1], state[2]);
			// Schedule by frame count: frames 0-2 are blank, 3-6 show image 4, 7-10 image 5, 11-14
			// image 6 and 15-46 image 7. Frame 47 frees the four images and moves to step 4. At
			// 100 ms per frame this takes about 4.7 seconds.
			if (pauseTicks <= 2)
			{
				fadeStep = -1;
			}
			else if (pauseTicks <= 6)
			{
				fadeStep = 0;
			}
			else if (pauseTicks <= 10)
			{
				fadeStep = 1;
			}
			else if (pauseTicks <= 14)
			{
				fadeStep = 2;
			}
			else if (pauseTicks <= 46)
			{
				fadeStep = 3;
			}
			else
			{
				screenImages[4] = null;
				screenImages[5] = null;
				screenImages[6] = null;
				screenImages[7] = null;
				System.gc();
				state[0] = 4;
			}

			// On frame 47 fadeStep still holds 3. The pauseTicks test stops the freed image from
			// being drawn, which would otherwise reload it.
			if (pauseTicks <= 46 && fadeStep >= 0)
			{
				drawImageScaled(graphics, 4 + fadeStep, 34, 100);
			}

			++pauseTicks;
			break;
		case 4:
			try
			{
				// Sprite sheets named /0, /4, /5 and /3 fill slots 0-3. Slots 4-6 are filled per
				// stage in step 7.
				spriteImages[0] = Image.createImage("/0");
				spriteImages[1] = Image.createImage("/4");
				spriteImages[2] = Image.createImage("/5");
				spriteImages[3] = Image.createImage("/3");
				loadImage(0);
				loadImage(2);
				loadImage(3);
				loadImage(1);
				resourceStream = null;
				// /1501 is a list of (start, count) byte pairs, one per player frame, read until
				// end of stream. i counts frames, and state[107] totals their boxes, which then
				// sizes the read of /1500.
				resourceStream = this.getClass().getResourceAsStream("/1501");
				i = 0;
				state[106] = 0;
				state[107] = 0;
				while (true)
				{
					state[106] = resourceStream.read();
					if (state[106] == -1)
					{
						resourceStream.close();
						resourceStream = null;
						resourceStream = this.getClass().getResourceAsStream("/1500");
						state[20] = 0;
						// /1500 begins with a 16-bit base frame, so player frame f maps to box
						// entry f - state[21].
						state[21] = resourceStream.read() << 8;
						state[21] |= resourceStream.read();

						for (int i2 = 0; i2 < state[107]; ++i2)
						{
							// read() returns 0-255. Casting to long before shifting keeps the
							// upper 32 bits, so each box is eight big-endian bytes.
							attackBoxes[i2] = (long)resourceStream.read() << 56;
							attackBoxes[i2] |= (long)resourceStream.read() << 48;
							attackBoxes[i2] |= (long)resourceStream.read() << 40;
							attackBoxes[i2] |= (long)resourceStream.read() << 32;
							attackBoxes[i2] |= (long)resourceStream.read() << 24;
							attackBoxes[i2] |= (long)resourceStream.read() << 16;
							attackBoxes[i2] |= (long)resourceStream.read() << 8;
							attackBoxes[i2] |= (long)resourceStream.read();
						}

						resourceStream.close();
						resourceStream = null;
						resourceStream = this.getClass().getResourceAsStream("/2999");
						state[106] = resourceStream.read();
						// /2999 starts with the winPoseFrames length, then state[62] stage start
						// bytes and one closing byte. Each winPoseRanges entry becomes start << 8 |
						// length. Example: starts 0, 5, 9 with closing byte 12 give 0x0005, 0x0504
						// and 0x0903.
						state[62] = resourceStream.read();

						for (int i2 = 0; i2 < state[62]; ++i2)
						{
							// Each start byte goes into the high byte. Once the next start is
							// known, the previous entry's low byte receives the difference.
							winPoseRanges[i2] = resourceStream.read() << 8;
							if (i2 > 0)
							{
								winPoseRanges[i2-1] |= ((winPoseRanges[i2] & 0xff00) >> 8) - ((winPoseRanges[i2-1] & 0xff00) >> 8);
							}
						}

						// The closing byte ends the last stage's run. state[107] is only scratch
						// here.
						state[107] = resourceStream.read() << 8;
						winPoseRanges[state[62]-1] |= ((state[107] & 0xff00) >> 8) - ((winPoseRanges[state[62]-1] & 0xff00) >> 8);

						for (int i2 = 0; i2 < state[106]; ++i2)
						{
							winPoseFrames[i2] = resourceStream.read();
						}

						resourceStream.close();
						resourceStream = null;
						resourceStream = this.getClass().getResourceAsStream("/2001");

						// The byte cast makes file values above 127 negative.
						for (int i2 = 0; i2 < 654; ++i2)
						{
							tileFrames[i2] = (byte)resourceStream.read();
						}

						resourceStream.close();
						resourceStream = null;
						resourceStream = this.getClass().getResourceAsStream("/2000");

						for (int i2 = 0; i2 < 225; ++i2)
						{
							frameData[i2] = (long)resourceStream.read() << 56;
							frameData[i2] |= (long)resourceStream.read() << 48;
							frameData[i2] |= (long)resourceStream.read() << 40;
							frameData[i2] |= (long)resourceStream.read() << 32;
							frameData[i2] |= (long)resourceStream.read() << 24;
							frameData[i2] |= (long)resourceStream.read() << 16;
							frameData[i2] |= (long)resourceStream.read() << 8;
							frameData[i2] |= (long)resourceStream.read();
						}
						// Leaves the read loop once every file is in.
						break;
					}

					// Records the pair for frame i. The arrays hold 32 frames and 64 boxes.
					attackBoxStart[i] = state[106];
					attackBoxCount[i] = resourceStream.read();
					state[107] += attackBoxCount[i];
					++i;
				}
			}
			catch (Throwable ex)
			{
			}

			// Opens the main menu with its music pending and every key mask cleared, so keys held
			// during loading do not act. A failure anywhere above is swallowed, and the menu still
			// opens with whatever tables were filled.
			state[106] = 0;
			state[0] = 9;
			sceneEntered = true;

			// Clear all input state machine values
			state[101] = 0;
			keyState = 0;
			state[103] = 0;
			state[102] = 0;
			state[100] = 0;
			state[99] = 0;
			state[98] = 0;

			break;
		case 7:
			try
			{
				// state[7] selects the work, one part per frame. Values 1 or 2 load the background
				// and move state[7] to 6-16; on the next frame those values load the opponent
				// sheets and tables.
				switch (state[7])
				{
				case 1:
				case 2:
					spriteImages[4] = null;
					System.gc();
					// Background /1 for sprite set state[19] = 0, /2 for set 1.
					spriteImages[4] = Image.createImage("/" + (1 + state[19]));
					// Example: state[95] = 12 gives state[7] = 6 + 12 % 11 = 7.
					state[7] = 6 + (state[95] % 11);
					break;
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
					spriteImages[5] = null;
					spriteImages[6] = null;
					System.gc();
					// Stage index 0-10. The two opponent sheets are /(6 + n) and /(17 + n -
					// state[19]), so n = 3 with state[19] = 0 loads /9 and /20.
					state[96] = state[95] % 11;
					spriteImages[5] = Image.createImage("/" + (6 + state[96]));
					spriteImages[6] = Image.createImage("/" + (6 + state[96] + 11 - state[19]));
					if (state[19] == 0)
					{
						digitValues[0] = 40;
						digitWidths[0] = 80;
						digitValues[1] = 104;
						digitWidths[1] = 88;
						digitValues[2] = 168;
						digitWidths[2] = 88;
						digitValues[3] = 72;
						digitWidths[3] = 168;
						digitValues[4] = 136;
						digitWidths[4] = 168;
					}
					else if (state[19] == 1)
					{
						digitValues[0] = 24;
						digitWidths[0] = 88;
						digitValues[1] = 80;
						digitWidths[1] = 88;
						digitValues[2] = 136;
						digitWidths[2] = 88;
						digitValues[3] = 192;
						digitWidths[3] = 88;
						digitValues[4] = 80;
						digitWidths[4] = 168;
						digitValues[5] = 136;
						digitWidths[5] = 168;
					}

					// Closes the stream left open by the previous load.
					resourceStream.close();
					resourceStream = null;
					// Layout: byte 0 is the frameSequence length and byte 1 the number of runs,
					// followed by one more start byte than there are runs, and then the frames.
					// Runs 0-2 go to state[64], state[65] and state[66], the rest to animTable,
					// each as start << 8 | (next start - start). Example: starts 0, 4 and 10 give
					// 0x0004 and 0x0406. Bytes are signed here, so starts must stay below 128.
					resourceStream = this.getClass().getResourceAsStream("/" + (3000 + state[96]));
					resourceStream.read(readBuffer);
					state[62] = readBuffer[1];
					state[63] = 0;
					i = 0;

					// The first three entries are fixed animation ranges, the rest go to the table
					int offset = 2;
					for (; i < state[62]; ++offset)
					{
						switch (i)
						{
						case 0:
							state[64] = readBuffer[offset] << 8;
							state[64] |= readBuffer[offset + 1] - readBuffer[offset];
							break;
						case 1:
							state[65] = readBuffer[offset] << 8;
							state[65] |= readBuffer[offset + 1] - readBuffer[offset];
							break;
						case 2:
							state[66] = readBuffer[offset] << 8;
							state[66] |= readBuffer[offset + 1] - readBuffer[offset];
							break;
						default:
							animTable[state[63]] = readBuffer[offset] << 8;
							animTable[state[63]] |= (readBuffer[offset + 1] - readBuffer[offset]);
							++state[63];
						}

						++i;
					}

					// offset now points at the closing start byte, which is skipped before the
					// frame list begins.
					++offset;

					for (int entry = 0; entry < readBuffer[0]; ++offset)
					{
						// Masking with 255 undoes the sign of bytes above 127, so frame numbers
						// 0-255 come through.
						frameSequence[entry] = readBuffer[offset];
						frameSequence[entry] &= 255;
						++entry;
					}

					resourceStream.close();
					resourceStream = null;
					// /1400+n holds (start, count) byte pairs for at most 16 opponent frames.
					// state[106] totals the boxes to be read from /1300+n.
					resourceStream = this.getClass().getResourceAsStream("/" + (1400 + state[96]));
					state[107] = resourceStream.read(readBuffer);
					state[106] = 0;

					for (int i4 = 0; i4 < state[107] >> 1; ++i4)
					{
						bodyBoxStart[i4] = readBuffer[i4 << 1];
						bodyBoxStart[i4] &= 255;
						bodyBoxCount[i4] = readBuffer[(i4 << 1) + 1];
						bodyBoxCount[i4] &= 255;
						state[106] += bodyBoxCount[i4];
					}

					resourceStream.close();
					resourceStream = null;
					resourceStream = this.getClass().getResourceAsStream("/" + (1300 + state[96]));
					state[20] = 0;
					// Base opponent frame: frame f maps to bodyBoxStart[f - state[22]]. Step 14
					// also starts the opponent on this frame.
					state[22] = resourceStream.read() << 8;
					state[22] |= resourceStream.read();
					state[22] &= 0xffff;

					for (int i4 = 0; i4 < state[106]; ++i4)
					{
						bodyBoxes[i4] = (long)resourceStream.read() << 56;
						bodyBoxes[i4] |= (long)resourceStream.read() << 48;
						bodyBoxes[i4] |= (long)resourceStream.read() << 40;
						bodyBoxes[i4] |= (long)resourceStream.read() << 32;
						bodyBoxes[i4] |= (long)resourceStream.read() << 24;
						bodyBoxes[i4] |= (long)resourceStream.read() << 16;
						bodyBoxes[i4] |= (long)resourceStream.read() << 8;
						bodyBoxes[i4] |= (long)resourceStream.read();
					}

					// Hands over to the stage reset with state[84] and the menu cursor state[93]
					// at 0.
					state[92] = 6;
					state[84] = 0;
					state[93] = 0;
					state[0] = 14;
					break;
				default:
					break;
				}
			}
			catch (Throwable ex)
			{
			}

			// After a swallowed failure state[0] stays 7, so the same part is tried again on the
			// next frame.
			break;
		case 9:
			if (sceneEntered)
			{
				sceneEntered = false;
				queueSound(0);
			}

			// Draws the title image and four items in a 2x2 grid, each a 30x12 cut from image 2.
			drawImageScaled(graphics, 0, 24, 53);
			drawImageClipped(graphics, 2, 50, 100, 30, 12, 0, 0);
			drawImageClipped(graphics, 2, 105, 100, 30, 12, 30, 0);
			drawImageClipped(graphics, 2, 50, 130, 30, 12, 60, 0);
			drawImageClipped(graphics, 2, 105, 130, 30, 12, 90, 0);
			// The cursor runs 0-3. Up or down adds 2, which after the modulo swaps rows, and left
			// or right toggles the column within the row. Example: 1 with left gives 0, and 0 with
			// up gives 2. Codes 512, 4096, 1024, 2048 and 8192 are accepted beside the keyPressed
			// codes.
			if (keyState == 512 || keyState == 2)
			{
				keyState = 0;
				state[93] += 2;
			}

			if (keyState == 4096 || keyState == 128)
			{
				keyState = 0;
				state[93] += 2;
			}

			if (keyState == 1024 || keyState == 8)
			{
				keyState = 0;
				if ((state[93] % 2) == 0)
				{
					++state[93];
				}
				else
				{
					--state[93];
				}
			}

			if (keyState == 2048 || keyState == 32)
			{
				keyState = 0;
				if ((state[93] % 2) == 0)
				{
					++state[93];
				}
				else
				{
					--state[93];
				}
			}

			state[93] %= 4;
			if (state[93] < 2)
			{
				// The column x goes through * 4 / 3 and then * 3 / 4 in integer steps. Column 0
				// turns 35 into 46 and then 34, while column 1 turns 90 into 120 and back to 90.
				// The clip exposes only frame 86 of sheet 1.
				graphics.setClip((35 + (state[93] % 2) * 55) * 4 / 3 * 3 / 4 + state[3], 99 + state[4], (int)((frameData[86] >> 16) & 0xffff) * 3 / 4, (int)((frameData[86]) & 0xffff) * 3 / 4);
				graphics.drawImage(spriteImages[1], (35 + (state[93] % 2) * 55) * 4 / 3 * 3 / 4  + state[3] - ((int)((frameData[86] >> 48) & 0xffff) * 3 / 4), 99 + state[4] - ((int)((frameData[86] >> 32) & 0xffff) * 3 / 4), Graphics.LEFT | Graphics.TOP);
				graphics.setClip(state[3], state[4], 180, 168);
			}
			else
			{
				graphics.setClip((35 + (state[93] % 2) * 55) * 4 / 3 * 3 / 4 + state[3], 129 + state[4], (int)((frameData[86] >> 16) & 0xffff) * 3 / 4, (int)(frameData[86]  & 0xffff) * 3 / 4);
				graphics.drawImage(spriteImages[1], (35 + (state[93] % 2) * 55) * 4 / 3 * 3 / 4 + state[3] - ((int)((frameData[86] >> 48) & 0xffff) * 3 / 4), 129 + state[4] - ((int)((frameData[86] >> 32) & 0xffff) * 3 / 4), Graphics.LEFT | Graphics.TOP);
				graphics.setClip(state[3], state[4], 180, 168);
			}

			if (keyState == 8192 || keyState == 16)
			{
				keyState = 0;
				// Item 0 opens step 10, 1 step 11, 2 step 12 and 3 step 13. A new game starts with
				// score state[33] = 0, two lives in state[41], extra-life count state[60] = 0, and
				// state[29] restored from state[30].
				state[0] = 10 + state[93];
				state[93] = 0;
				state[92] = 0;
				state[33] = 0;
				state[17] = 0;
				state[18] = 0;
				state[35] = 0;
				if (state[0] == 12)
				{
					helpScroll = 0;
					state[98] = 0;
				}

				state[29] = (state[30]);
				state[94] = 1;
				state[60] = 0;
				state[41] = 2;
				if (state[0] == 13)
				{
					// run() sees this on its next pass and ends the application.
					destroyed = true;
				}
			}
			break;
		case 10:
			// Shows at least one entry even if the saved unlocked count is 0 or less.
			if (state[97] < 1)
			{
				state[97] = 1;
			}

			drawImageClipped(graphics, 2, 75, 20, 15, 12, 45, 24);
			drawImageClipped(graphics, 2, 90, 20, 15, 12, 75, 24);

			// Entries run in two columns 70 apart and rows 20 apart. Entry i shows glyph 15 * i
			// from sheet row 36 when selected or row 48 otherwise, and entry 10 is built from two
			// glyphs.
			for (i = 0; i < state[97]; ++i)
			{
				if (i == state[93])
				{
					if (i < 10)
					{
						drawImageClipped(graphics, 2, 30 + (i % 2) * 70, 50 + (i / 2) * 20, 15, 12, 120, 0);
						drawImageClipped(graphics, 2, 45 + (i % 2) * 70, 50 + (i / 2) * 20, 15, 12, 15 * i, 36);
						drawImageClipped(graphics, 2, 60 + (i % 2) * 70, 50 + (i / 2) * 20, 15, 12, 135, 0);
					}
					else
					{
						drawImageClipped(graphics, 2, 30 + (i % 2) * 70, 50 + (i / 2) * 20, 15, 12, 120, 0);
						drawImageClipped(graphics, 2, 45 + (i % 2) * 70, 50 + (i / 2) * 20, 15, 12, 135, 36);
						drawImageClipped(graphics, 2, 60 + (i % 2) * 70, 50 + (i / 2) * 20, 15, 12, 0, 36);
						drawImageClipped(graphics, 2, 75 + (i % 2) * 70, 50 + (i / 2) * 20, 15, 12, 135, 0);
					}
				}
				else if (i < 10)
				{
					drawImageClipped(graphics, 2, 30 + (i % 2) * 70, 50 + (i / 2) * 20, 15, 12, 90, 24);
					drawImageClipped(graphics, 2, 45 + (i % 2) * 70, 50 + (i / 2) * 20, 15, 12, 15 * i, 48);
					drawImageClipped(graphics, 2, 60 + (i % 2) * 70, 50 + (i / 2) * 20, 15, 12, 105, 24);
				}
				else
				{
					drawImageClipped(graphics, 2, 30 + (i % 2) * 70, 50 + (i / 2) * 20, 15, 12, 90, 24);
					drawImageClipped(graphics, 2, 45 + (i % 2) * 70, 50 + (i / 2) * 20, 15, 12, 135, 48);
					drawImageClipped(graphics, 2, 60 + (i % 2) * 70, 50 + (i / 2) * 20, 15, 12, 0, 48);
					drawImageClipped(graphics, 2, 75 + (i % 2) * 70, 50 + (i / 2) * 20, 15, 12, 105, 24);
				}
			}

			if (keyState == 512 || keyState == 2)
			{
				keyState = 0;
				// Up moves one row with wrap. With an odd count c, an even cursor adds c - 1 and
				// an odd cursor adds c - 3, and the modulo below wraps the result: for c = 5, 0
				// becomes 4, 2 becomes 0 and 3 becomes 1. With an even count it adds c - 2.
				if (state[97] % 2 != 0)
				{
					if ((state[93] % 2) == 0)
					{
						state[93] += (state[97] - 1);
					}
					else
					{
						state[93] += (state[97] - 3);
					}
				}
				else
				{
					state[93] += (state[97] - 2);
				}
			}

			if (keyState == 4096 || keyState == 128)
			{
				keyState = 0;
				state[93] += 2;
			}

			if (keyState == 1024 || keyState == 8)
			{
				keyState = 0;
				if ((state[93] % 2) == 0)
				{
					++state[93];
					// Stepping right from the last even entry of an odd count would land past the
					// end, so that step is undone.
					if (state[93] >= state[97])
					{
						--state[93];
					}
				}
				else
				{
					--state[93];
				}
			}

			if (keyState == 2048 || keyState == 32)
			{
				keyState = 0;
				if ((state[93] % 2) == 0)
				{
					++state[93];
					if (state[93] >= state[97])
					{
						--state[93];
					}
				}
				else
				{
					--state[93];
				}
			}

			// With an odd count the left column has one more entry, so even cursors wrap at c + 1
			// and odd ones at c - 1. Example: for c = 5, 6 wraps to 0 and 5 wraps to 1.
			if (state[97] % 2 != 0)
			{
				if ((state[93] % 2) == 0)
				{
					state[93] %= (state[97] + 1);
				}
				else
				{
					state[93] %= (state[97] - 1);
				}
			}
			else
			{
				state[93] %= state[97];
			}

			// The cursor sits at x 10 + 70 * column and y 50 + 20 * row, passed through the same
			// 4/3-then-3/4 integer rounding.
			graphics.setClip((10 + (state[93] % 2) * 70) * 4 / 3 * 3 / 4 + state[3], (50 + (state[93] / 2) * 20) * 4 / 3 * 3 / 4 + state[4], (int)((frameData[86] >> 16) & 0xffff) * 3 / 4, (int)(frameData[86]  & 0xffff) * 3 / 4);
			graphics.drawImage(spriteImages[1], (10 + (state[93] % 2) * 70) * 4 / 3 * 3 / 4 + state[3] - ((int)((frameData[86] >> 48) & 0xffff) * 3 / 4), (50 + (state[93] / 2) * 20) * 4 / 3 * 3 / 4 + state[4] - ((int)((frameData[86] >> 32) & 0xffff) * 3 / 4), Graphics.LEFT | Graphics.TOP);
			graphics.setClip(state[3], state[4], 180, 168);
			if (keyState == 8192 || keyState == 16)
			{
				keyState = 0;
				// The chosen entry becomes the stage number. Stages 0-4 use sprite set 0 and the
				// rest set 1, and step 7 starts with its background part.
				state[95] = state[93];
				if (state[95] < 5)
				{
					state[19] = 0;
				}
				else
				{
					state[19] = 1;
				}

				state[17] = 0;
				state[18] = 0;
				state[35] = 0;
				state[0] = 7;
				state[7] = 1;
				state[33] = 0;
				state[93] = 0;
			}
			break;
		case 11:
			// Four rows 30 apart: the state[29] value, the state[28] value, sound on or off, and a
			// last item that saves and leaves.
			drawImageClipped(graphics, 2, 75, 20, 30, 12, 45, 24);
			drawImageClipped(graphics, 2, 30, 50, 30, 12, 105, 12);
			switch (state[29])
			{
			case 0:
				drawImageClipped(graphics, 2, 110, 50, 30, 12, 30, 12);
				break;
			case 1:
				drawImageClipped(graphics, 2, 110, 50, 30, 12, 60, 12);
				break;
			case 2:
				drawImageClipped(graphics, 2, 110, 50, 30, 12, 90, 12);
			}

			drawImageClipped(graphics, 2, 30, 80, 15, 12, 135, 12);
			drawImageClipped(graphics, 2, 45, 80, 15, 12, 120, 12);
			switch (state[28])
			{
			case 0:
				drawImageClipped(graphics, 2, 110, 80, 30, 12, 60, 12);
				break;
			case 1:
				drawImageClipped(graphics, 2, 110, 80, 15, 12, 0, 24);
				drawImageClipped(graphics, 2, 125, 80, 15, 12, 135, 12);
			}

			drawImageClipped(graphics, 2, 30, 110, 30, 12, 0, 12);
			if (soundOn)
			{
				drawImageClipped(graphics, 2, 110, 110, 15, 12, 0, 0);
			}
			else
			{
				drawImageClipped(graphics, 2, 110, 110, 15, 12, 135, 0);
			}

			drawImageClipped(graphics, 2, 30, 140, 30, 12, 15, 24);
			// The cursor y is 50 + 30 * row after the integer 4/3 and 3/4 steps. Example: row 1
			// turns 80 into 106 and then 79.
			graphics.setClip(9 + state[3], (50 + 30 * (state[93])) * 4 / 3 * 3 / 4 + state[4], (int)((frameData[86] >> 16) & 0xffff) * 3 / 4, (int)(frameData[86]  & 0xffff) * 3 / 4);
			graphics.drawImage(spriteImages[1], 9 + state[3] - ((int)((frameData[86] >> 48) & 0xffff) * 3 / 4), (50 + 30 * (state[93])) * 4 / 3 * 3 / 4 + state[4] - ((int)((frameData[86] >> 32) & 0xffff) * 3 / 4), Graphics.LEFT | Graphics.TOP);
			graphics.setClip(state[3], state[4], 180, 168);
			if (keyState == 512 || keyState == 2)
			{
				keyState = 0;
				// Adding 3 and then taking modulo 4 moves the cursor up one row with wrap.
				state[93] += 3;
				state[15] = 0;
			}

			if (keyState == 4096 || keyState == 128)
			{
				keyState = 0;
				++state[93];
				state[15] = 0;
			}

			state[93] %= 4;
			graphics.setColor(0xffffff);
			if (state[93] == 0)
			{
				if (keyState == 1024 || keyState == 8)
				{
					keyState = 0;
					// Adding 2 and then taking modulo 3 steps state[29] down with wrap. Right,
					// fire and select step it up.
					state[29] += 2;
				}

				if (keyState == 2048 || keyState == 32 || keyState == 8192 || keyState == 16)
				{
					keyState = 0;
					++state[29];
				}

				state[29] %= 3;
			}
			else if (state[93] == 1)
			{
				if (keyState == 8192 || keyState == 16 || keyState == 1024 || keyState == 8 || keyState == 2048 || keyState == 32)
				{
					keyState = 0;
					// XOR toggles between 0 and 1, and the modulo leaves those two values
					// unchanged.
					state[28] ^= 1;
				}

				state[28] %= 3;
			}
			else if (state[93] == 2)
			{
				if (keyState == 8192 || keyState == 16 || keyState == 1024 || keyState == 8 || keyState == 2048 || keyState == 32)
				{
					keyState = 0;
					soundOn = !soundOn;
				}
			}
			else if (state[93] == 3)
			{
				if (keyState == 8192 || keyState == 16)
				{
					keyState = 0;
					// Saves the settings section. state[30] takes the new state[29], so the next
					// game starts with it.
					saveRecord(0);
					state[93] = 0;
					state[92] = 0;
					state[15] = 0;
					state[30] = state[29];
					state[106] = 0;
					state[0] = 9;
				}
			}
			break;
		case 12:
			graphics.setClip(0, 0, state[1], state[2]);
			graphics.setColor(0);
			graphics.fillRect(0, 0, state[1], state[2]);
			// keyState is not reset here, so a held down or up key scrolls 10 per frame until
			// keyReleased clears it. The scroll stays within 0..110.
			if (keyState == 4096 || keyState == 128)
			{
				helpScroll += 10;
				if (helpScroll > 110)
				{
					helpScroll = 110;
				}
			}

			if (keyState == 512 || keyState == 2)
			{
				helpScroll -= 10;
				if (helpScroll < 0)
				{
					helpScroll = 0;
				}
			}

			// Draws image 1 with its top raised by helpScroll scaled by 3/4.
			drawImageScaled(graphics, 1, 0, 0 - helpScroll);
			if (keyState == 8192 || keyState == 16)
			{
				keyState = 0;
				state[106] = 0;
				state[0] = 9;
			}
			break;
		case 14:
			// Reset the stage before it starts
			state[96] = state[95] % 11;
			state[92] = 12;
			state[8] = 0;
			state[27] = 0;
			state[39] = 87;
			state[32] = 0;
			// The player's hits refill to 8 unless state[17] is 1. In that case they refill only
			// when the score is 0, and on an even state[95] they gain 4 >> state[29] (4, 2 or 1),
			// capped at 8. Example: 5 hits with state[29] = 1 become 7.
			if (state[17] != 1)
			{
				state[42] = 8;
			}
			else
			{
				if (state[33] == 0)
				{
					state[42] = 8;
				}

				if (state[95] % 2 == 0)
				{
					state[42] += 4 >> state[29];
					if (state[42] > 8)
					{
						state[42] = 8;
					}
				}
			}

			// The player starts at x 40, y 176 on frame 56, facing +1. The opponent starts at x
			// 184, y 176 on the stage's base frame state[22].
			state[43] = 0;
			state[45] = 1;
			state[46] = 40;
			state[47] = 176;
			state[48] = 56;
			state[49] = 0;
			state[50] = 0;
			state[51] = 0;
			state[52] = 0;
			state[53] = 0;
			state[54] = 0;
			state[55] = 6;
			state[56] = 0;
			state[58] = 0;
			state[61] = 0;
			// The opponent takes 4 hits when state[29] is 0 and 8 otherwise.
			if (state[29] == 0)
			{
				state[68] = 4;
			}
			else
			{
				state[68] = 8;
			}

			state[69] = 0;
			state[70] = 0;
			state[71] = 1;
			state[72] = 184;
			state[73] = 176;
			state[74] = state[22];
			state[75] = 0;
			state[76] = 0;
			state[77] = 0;
			state[78] = 0;
			state[79] = 0;
			state[80] = 0;
			state[81] = 0;
			state[82] = 0;
			state[83] = 0;
			state[84] = 0;
			state[85] = 0;
			state[90] = 0;
			state[91] = 0;

			for (i = 0; i < 5; ++i)
			{
				bulletActive[i] = 0;
				bulletX[i] = 0;
				bulletY[i] = 0;
				bulletFrameY[i] = 0;
				enemyActive[i] = 0;
				enemyX[i] = 0;
				enemyStrikeBox[i] = 0;
				enemyFrame[i] = 0;
				enemyCommand[i] = 0;
				enemyDir[i] = 0;
				enemyPhase[i] = 0;
				enemyCounts[i] = 0;
				enemyHit[i] = 0;
			}

			// Projectile or walker slots: stage 1 gets 1 (3 when state[29] is 2), stage 4 gets 3,
			// stage 5 gets 1, stage 7 gets 2 (3 when state[29] is 2), and every other stage 0.
			if (state[96] == 1)
			{
				if (state[29] != 2)
				{
					state[86] = 1;
				}
				else
				{
					state[86] = 3;
				}
			}
			else if (state[96] == 4)
			{
				state[86] = 3;
			}
			else if (state[96] == 5)
			{
				state[86] = 1;
			}
			else if (state[96] == 7)
			{
				if (state[29] != 2)
				{
					state[86] = 2;
				}
				else
				{
					state[86] = 3;
				}
			}
			else
			{
				state[86] = 0;
			}

			// Stage 0 puts the opponent 8 higher. Stages 2 and 3 start the AI in action 1, and
			// stage 4 starts one walker at the right edge with a 15-tick spawn delay.
			if (state[96] == 0)
			{
				state[73] = 168;
			}
			else if (state[96] != 2 && state[96] != 3)
			{
				if (state[96] == 4 || state[96] == 31)
				{
					enemyActive[0] = 1;
					enemyX[0] = 224;
					enemyFrame[0] = 142;
					enemyDir[0] = 1;
					enemyCounts[0] = 2;
					state[88] = 15;
				}
			}
			else
			{
				state[75] = 1;
			}

			state[0] = 15;
			break;
		case 15:
			// The stage number shows unless state[18] is set, using the same glyphs as step 10.
			if (state[18] == 0)
			{
				if (state[96] < 10)
				{
					drawImageClipped(graphics, 2, 68, 86, 15, 12, 120, 0);
					drawImageClipped(graphics, 2, 83, 86, 15, 12, 15 * (state[96]), 36);
					drawImageClipped(graphics, 2, 98, 86, 15, 12, 135, 0);
				}
				else
				{
					drawImageClipped(graphics, 2, 60, 86, 15, 12, 120, 0);
					drawImageClipped(graphics, 2, 75, 86, 15, 12, 135, 36);
					drawImageClipped(graphics, 2, 90, 86, 15, 12, 0, 36);
					drawImageClipped(graphics, 2, 105, 86, 15, 12, 135, 0);
				}
			}

			// state[92] is 12 on the first intro frame and 11 on the second, so the settings are
			// saved once.
			if (state[92] == 11)
			{
				saveRecord(0);
			}

			if (state[92] > 0)
			{
				--state[92];
			}

			graphics.setColor(0);
			// Fills black from x = state[92] * 15 pixels to the right edge. The black grows
			// leftward each frame until state[92] = 0 covers the whole area and the fight begins.
			graphics.fillRect(state[92] * 20 * 3 / 4 + state[3], 0 + state[4],  180, 168);
			if (state[92] == 0)
			{
				// Enters the fight with music pending and every key mask cleared.
				state[0] = 16;
				sceneEntered = true;

				// Clear all input state machine values
				state[101] = 0;
				keyState = 0;
				state[103] = 0;
				state[102] = 0;
				state[100] = 0;
				state[99] = 0;
				state[98] = 0;
			}
			break;
		case 16:
			if (sceneEntered)
			{
				// Stage music: sound 1 for stages 0-4, sound 2 for the rest.
				if (state[96] < 5)
				{
					queueSound(1);
				}
				else
				{
					queueSound(2);
				}

				sceneEntered = false;
			}

			drawHud(graphics);
			// For six frames after entry the fight only draws the HUD, the background and the edge
			// frames, while a black fill starting at x = state[92] * 30 pixels shrinks toward the
			// right. The soft keys appear on the sixth frame, and soft-key presses made during the
			// wipe are discarded.
			if (state[92] < 6)
			{
				++state[92];
				graphics.setColor(0);
				graphics.setClip(0 + state[3], 30 + state[4], (int)((frameData[54] >> 16) & 0xffff) * 3 / 4, (int)(frameData[54]  & 0xffff) * 3 / 4);
				graphics.drawImage(spriteImages[4], 0 + state[3] - ((int)((frameData[54] >> 48) & 0xffff) * 3 / 4), 30 + state[4] - ((int)((frameData[54] >> 32) & 0xffff) * 3 / 4), Graphics.LEFT | Graphics.TOP);
				graphics.setClip(state[3], state[4], 180, 168);
				if (state[96] == 4 || state[96] == 31)
				{
					graphics.setClip(0 + state[3], 132 + state[4], (int)((frameData[151] >> 16) & 0xffff) * 3 / 4, (int)(frameData[151]  & 0xffff) * 3 / 4);
					graphics.drawImage(spriteImages[5], 0 + state[3] - ((int)((frameData[151] >> 48) & 0xffff) * 3 / 4), 132 + state[4] - ((int)((frameData[151] >> 32) & 0xffff) * 3 / 4), Graphics.LEFT | Graphics.TOP);
					graphics.setClip(state[3], state[4], 180, 168);
					graphics.setClip(168 + state[3], 132 + state[4], (int)((frameData[150] >> 16) & 0xffff) * 3 / 4, (int)(frameData[150]  & 0xffff) * 3 / 4);
					graphics.drawImage(spriteImages[5], 168 + state[3] - ((int)((frameData[150] >> 48) & 0xffff) * 3 / 4), 132 + state[4] - ((int)((frameData[150] >> 32) & 0xffff) * 3 / 4), Graphics.LEFT | Graphics.TOP);
					graphics.setClip(state[3], state[4], 180, 168);
				}

				graphics.fillRect(state[92] * 40 * 3 / 4 + state[3], 0 + state[4], 180, 168);
				if (state[92] >= 6)
				{
					setSoftKeys(0+state[32], 2+state[32]);
				}

				softKeyCommand = 0;
				break;
			}

			if (softKeyCommand == 131072)
			{
				softKeyCommand = 0;
				// The left soft key toggles pause, and pausing stops the music.
				state[32] ^= 1;
				setSoftKeys(0+state[32], 2+state[32]);
				if (state[32] == 1)
				{
					stopIfPlaying();
				}
			}

			if (state[32] == 0)
			{
				// state[8] counts unpaused fight ticks. Stages 1 and 7 open extra projectile slots
				// once it passes 300 and 600.
				++state[8];
				// While the player is on frame 56, 57, 61 or 62, it turns to face the opponent.
				// The walker stage is excluded; there, facing follows movement.
				if (state[96] != 4 && state[96] != 31 && (state[48] == 56 || state[48] == 57 || state[48] == 61 || state[48] == 62))
				{
					if (state[46] > state[72])
					{
						state[45] = -1;
					}
					else
					{
						state[45] = 1;
					}
				}

				if (state[96] != 4 && state[96] != 31)
				{
					// Hit tests run before controls and AI, so they use the poses set on the
					// previous frame, which are also the ones drawn below.
					updateGame();
				}
			}

			if (state[96] == 4 || state[96] == 31)
			{
				drawWalkerScene(graphics);
			}
			else
			{
				// The opponent is drawn from sheet 5 or 6 depending on its facing.
				drawScene(graphics, 5);
			}

			for (i = 0; i < state[86]; ++i)
			{
				if (bulletActive[i] == 1)
				{
					// Projectiles move only outside the player's hit freeze and while unpaused,
					// but they are drawn on every frame.
					if (state[51] == 0 && state[32] == 0)
					{
						if (state[96] == 1 || state[96] == 30)
						{
							// Stage 1: straight flight of 8 per tick against bulletDir, cycling
							// frames 112-115.
							bulletX[i] -= 8 * bulletDir[i];
							bulletFrame[i]++;
							if (bulletFrame[i] > 115)
							{
								bulletFrame[i] = 112;
							}
						}
						else if (state[96] == 5)
						{
							// Stage 5 keeps one chain in slot 0, and its head moves 8 per tick.
							// While extending, every second tick stores a segment at the head's x.
							// Once retracting (state[91] > 0), every other tick removes one
							// segment, and the slot retires when none are left.
							bulletX[0] -= 8 * bulletDir[0];
							state[89] += 1;
							if ((state[89] % 2) == 0)
							{
								if (state[91] == 0)
								{
									if (state[71] == 1)
									{
										chainX[state[90]] = bulletX[0];
									}
									else
									{
										// Facing -1 shifts the stored x by the head frame's width
										// minus the segment frame's width, so segments line up
										// with the head's far edge.
										chainX[state[90]] = bulletX[0] + ((int)((frameData[bulletFrame[0]] >> 16) & 0xffff) - (int)((frameData[159] >> 16) & 0xffff));
									}

									state[90] += 1;
									// The chain reverses after 7 segments (chainX[] holds 8)
									// or once its head crosses the player's centre, state[46] plus
									// half the current frame width.
									if (state[90] == 7 || ((state[71] == 1 && (state[46] + ((int)((frameData[state[48]] >> 16) & 0xffff) >> 1)) - bulletX[0] > 0) || (state[71] == -1 && (state[46] + ((int)((frameData[state[48]] >> 16) & 0xffff) >> 1)) - bulletX[0] < 0)))
									{
										bulletDir[0] *= -1;
										state[91] = 1;
									}
								}
							}
							else if (state[91] > 0)
							{
								state[90] -= 1;
								if (state[90] <= 0)
								{
									bulletActive[0] = 0;
								}
							}
						}
						else if (state[96] == 7)
						{
							// Stage 7: enemyCommand picks the arc table and enemyCounts the step
							// in it. At the table's end (9, 10 or 11) the object flies straight at
							// 8 per tick. Frame 177 shows from step 4, and 179 or 181 from step 7.
							if (enemyCommand[i] == 173)
							{
								if (enemyCounts[i] == 9)
								{
									enemyCommand[i] = 0;
									bulletFrameY[i] = 173;
								}
								else
								{
									// Each arc step adds the table entry for enemyCounts, with x
									// mirrored by bulletDir. bulletFrameY follows y, so a spark
									// from a hit appears at the object.
									bulletX[i] += kickX[enemyCounts[i]] * bulletDir[i];
									bulletY[i] += kickY[enemyCounts[i]];
									bulletFrameY[i] = bulletY[i];
								}
							}
							else if (enemyCommand[i] == 187)
							{
								if (enemyCounts[i] == 10)
								{
									enemyCommand[i] = 0;
									bulletFrameY[i] = 187;
								}
								else
								{
									bulletX[i] += dropX[enemyCounts[i]] * bulletDir[i];
									bulletY[i] += dropY[enemyCounts[i]];
									bulletFrameY[i] = bulletY[i];
								}
							}
							else if (enemyCommand[i] == 201)
							{
								if (enemyCounts[i] == 11)
								{
									enemyCommand[i] = 0;
									bulletFrameY[i] = 201;
								}
								else
								{
									bulletX[i] += shotDx3[enemyCounts[i]] * bulletDir[i];
									bulletY[i] += shotDy3[enemyCounts[i]];
									bulletFrameY[i] = bulletY[i];
								}
							}

							if (enemyCommand[i] == 0)
							{
								if (bulletDir[i] == 1)
								{
									bulletFrame[i] = 178;
								}
								else
								{
									bulletFrame[i] = 180;
								}

								bulletX[i] -= 8 * bulletDir[i];
							}

							enemyCounts[i]++;
							if (enemyCounts[i] == 4)
							{
								bulletFrame[i] = 177;
							}

							if (enemyCounts[i] == 7)
							{
								if (bulletDir[i] == 1)
								{
									bulletFrame[i] = 179;
								}
								else
								{
									bulletFrame[i] = 181;
								}
							}
						}
					}

					// Draws the stored chain segments with frame 159 at this slot's y. state[90]
					// is 0 outside stage 5, so this loop only draws there.
					for (int segment = 0; segment < state[90]; ++segment)
					{
						int clipX = chainX[segment] * 3 / 4 + state[3];
						int clipWidth = (int)((frameData[159] >> 16) & 0xffff) * 3 / 4;
						int clipHeight = (int)(frameData[159]  & 0xffff) * 3 / 4;
						int drawX = chainX[segment] * 3 / 4 + state[3] - ((int)((frameData[159] >> 48) & 0xffff) * 3 / 4);
						int drawY = bulletY[i] * 3 / 4 + state[4] - ((int)((frameData[159] >> 32) & 0xffff) * 3 / 4);
						graphics.setClip(clipX, bulletY[i] * 3 / 4 + state[4], clipWidth, clipHeight);
						graphics.drawImage(spriteImages[5], drawX, drawY, Graphics.LEFT | Graphics.TOP);
						graphics.setClip(state[3], state[4], 180, 168);
					}

					graphics.setClip(bulletX[i] * 3 / 4 + state[3], bulletY[i] * 3 / 4 + state[4], (int)((frameData[bulletFrame[i]] >> 16) & 0xffff) * 3 / 4, (int)(frameData[bulletFrame[i]]  & 0xffff) * 3 / 4);
					graphics.drawImage(spriteImages[5], bulletX[i] * 3 / 4 + state[3] - ((int)((frameData[bulletFrame[i]] >> 48) & 0xffff) * 3 / 4), bulletY[i] * 3 / 4 + state[4] - ((int)((frameData[bulletFrame[i]] >> 32) & 0xffff) * 3 / 4), Graphics.LEFT | Graphics.TOP);
					graphics.setClip(state[3], state[4], 180, 168);
					// Outside 0..240 the slot retires, but it is still tested for a hit on this
					// frame.
					if (bulletX[i] < 0 || bulletX[i] > 240)
					{
						bulletActive[i] = 0;
					}

					// A chain that has already struck is not tested again, and this leaves the
					// whole slot loop.
					if (state[91] == 2)
					{
						break;
					}

					// Test the projectile's body box against the player's attack boxes
					int i6 = bodyBoxStart[bulletFrame[i] - state[22]];
					int i21;
					// Facing +1 places the box at its offset from the frame origin, while facing
					// -1 mirrors it within the frame width. Example: with width 40, box offset 5
					// and box width 10, the left edge is x + 5 facing +1 and x + 40 - 15 = x + 25
					// facing -1.
					if (bulletDir[i] == 1)
					{
						i21 = bulletX[i] + (((int)((bodyBoxes[i6] >> 48) & 0xffff)) - ((int)((frameData[bulletFrame[i]] >> 48) & 0xffff)));
					}
					else
					{
						i21 = bulletX[i] + (int)((frameData[bulletFrame[i]] >> 16) & 0xffff) - (((int)((bodyBoxes[i6] >> 48) & 0xffff)) - ((int)((frameData[bulletFrame[i]] >> 48) & 0xffff)) + ((int)((bodyBoxes[i6] >> 16) & 0xffff)));
					}

					int i13 = bulletY[i] + (((int)((bodyBoxes[i6] >> 32) & 0xffff)) - ((int)((frameData[bulletFrame[i]] >> 32) & 0xffff)));
					int i25 = i21 + ((int)((bodyBoxes[i6] >> 16) & 0xffff));
					int i11 = i13 + ((int)(bodyBoxes[i6]  & 0xffff));
					int i7 = attackBoxCount[state[48] - state[21]];
					int i14 = attackBoxStart[state[48] - state[21]];

					for (int i15 = 0; i15 < i7; ++i15)
					{
						int i16;
						if (state[45] == 1)
						{
							i16 = state[46] + (((int)((attackBoxes[i14 + i15] >> 48) & 0xffff)) - ((int)((frameData[state[48]] >> 48) & 0xffff)));
						}
						else
						{
							i16 = state[46] + (int)((frameData[state[48]] >> 16) & 0xffff) - (((int)((attackBoxes[i14 + i15] >> 48) & 0xffff)) - ((int)((frameData[state[48]] >> 48) & 0xffff)) + ((int)((attackBoxes[i14 + i15] >> 16) & 0xffff)));
						}

						int i17 = state[47] + (((int)((attackBoxes[i14 + i15] >> 32) & 0xffff)) - ((int)((frameData[state[48]] >> 32) & 0xffff)));
						int i18 = i16 + ((int)((attackBoxes[i14 + i15] >> 16) & 0xffff));
						int i19 = i17 + ((int)(attackBoxes[i14 + i15]  & 0xffff));
						// Edges are inclusive, so boxes that only touch count as a hit.
						if (i21 <= i18 && i13 <= i19 && i25 >= i16 && i11 >= i17)
						{
							// The player loses one hit. state[81] = 2 tells runAi the player was
							// struck, state[40] = -1 draws the opponent on top, and the player's
							// pending strike spark is cancelled.
							state[42] -= 1;

							state[81] = 2;
							state[40] = -1;
							state[50] = 0;
							state[76] = 0;
							// Shifts the player 1 left or right by the parity of its hits, giving
							// a shake.
							if ((state[42] % 2) == 0)
							{
								++state[46];
							}
							else
							{
								--state[46];
							}

							// Stage values 1, 7 and 30 retire the projectile. Stage 5 turns the
							// chain back once and marks it as spent.
							if (state[96] == 1 || state[96] == 7 || state[96] == 30)
							{
								bulletActive[i] = 0;
							}
							else if (state[96] == 5)
							{
								if (state[91] == 0)
								{
									bulletDir[i] *= -1;
								}

								state[91] = 2;
							}

							// Starts a four-frame freeze on both sides: state[51] stops player
							// controls and projectile motion, and state[77] stops the AI.
							state[51] = 4;
							state[77] = 4;
							// i21 and i13 are reused as screen coordinates for the spark, drawn at
							// once at the box's left edge and the slot's spark y.
							i21 = i21 * 3 / 4 + state[3];
							i13 = bulletFrameY[i] * 3 / 4 + state[4];
							i25 = (int)((frameData[44] >> 16) & 0xffff) * 3 / 4;
							i11 = (int)(frameData[44]  & 0xffff) * 3 / 4;
							int i12 = i21 - (int)((frameData[44] >> 48) & 0xffff) * 3 / 4;
							int i28 = i13 - (int)((frameData[44] >> 32) & 0xffff) * 3 / 4;
							graphics.setClip(i21, i13, i25, i11);
							graphics.drawImage(spriteImages[0], i12, i28, Graphics.LEFT | Graphics.TOP);
							graphics.setClip(state[3], state[4], 180, 168);
							// Leaves only the box loop, so the next slot is still tested.
							break;
						}
					}
				}
			}

			// During the freeze after the player's strike, the spark is drawn at the strike box's
			// x and the y in state[50]. It uses frame 46 in stage 7, 45 when the opponent shows
			// frame 165, and 43 otherwise.
			if (state[51] != 0 && state[50] != 0)
			{
				int attackLeft;
				int sparkX;
				if (state[45] == 1)
				{
					attackLeft = state[46] + (((int)((attackBoxes[state[43]] >> 48) & 0xffff)) - ((int)((frameData[state[48]] >> 48) & 0xffff)));
				}
				else
				{
					attackLeft = state[46] + ((int)((frameData[state[48]] >> 16) & 0xffff)) - (((int)((attackBoxes[state[43]] >> 48) & 0xffff)) - ((int)((frameData[state[48]] >> 48) & 0xffff)) + ((int)((attackBoxes[state[43]] >> 16) & 0xffff)));
				}

				if (state[96] == 7)
				{
					sparkX = attackLeft * 3 / 4 + state[3];
					graphics.setClip(sparkX, state[50] * 3 / 4 + state[4], (int)((frameData[46] >> 16) & 0xffff) * 3 / 4, (int)(frameData[46]  & 0xffff) * 3 / 4);
					graphics.drawImage(spriteImages[0], sparkX - ((int)((frameData[46] >> 48) & 0xffff) * 3 / 4), state[50] * 3 / 4 + state[4] - ((int)((frameData[46] >> 32) & 0xffff) * 3 / 4), Graphics.LEFT | Graphics.TOP);
					graphics.setClip(state[3], state[4], 180, 168);
				}
				else if (state[74] == 165)
				{
					sparkX = attackLeft * 3 / 4 + state[3];
					graphics.setClip(sparkX, state[50] * 3 / 4 + state[4], (int)((frameData[45] >> 16) & 0xffff) * 3 / 4, (int)(frameData[45]  & 0xffff) * 3 / 4);
					graphics.drawImage(spriteImages[0], sparkX - ((int)((frameData[45] >> 48) & 0xffff) * 3 / 4), state[50] * 3 / 4 + state[4] - ((int)((frameData[45] >> 32) & 0xffff) * 3 / 4), Graphics.LEFT | Graphics.TOP);
					graphics.setClip(state[3], state[4], 180, 168);
				}
				else
				{
					sparkX = attackLeft * 3 / 4 + state[3];
					graphics.setClip(sparkX, state[50] * 3 / 4 + state[4], (int)((frameData[43] >> 16) & 0xffff) * 3 / 4, (int)(frameData[43]  & 0xffff) * 3 / 4);
					graphics.drawImage(spriteImages[0], sparkX - ((int)((frameData[43] >> 48) & 0xffff) * 3 / 4), state[50] * 3 / 4 + state[4] - ((int)((frameData[43] >> 32) & 0xffff) * 3 / 4), Graphics.LEFT | Graphics.TOP);
					graphics.setClip(state[3], state[4], 180, 168);
				}
			}
			else if (state[77] != 0 && state[76] != 0)
			{
				int sparkX;
				// During the freeze after the opponent's strike, spark frame 44 is drawn at the
				// opponent's x (mirrored by state[71]) and the y in state[76].
				if (state[71] == 1)
				{
					sparkX = state[72];
				}
				else
				{
					sparkX = state[72] + ((int)((frameData[state[74]] >> 16) & 0xffff)) - (((int)((bodyBoxes[state[69]] >> 48) & 0xffff)) - ((int)((frameData[state[74]] >> 48) & 0xffff)) + ((int)((bodyBoxes[state[69]] >> 16) & 0xffff)));
				}

				graphics.setClip(sparkX * 3 / 4 + state[3], state[76] * 3 / 4 + state[4], (int)((frameData[44] >> 16) & 0xffff) * 3 / 4, (int)(frameData[44]  & 0xffff) * 3 / 4);
				graphics.drawImage(spriteImages[0], sparkX * 3 / 4 + state[3] - ((int)((frameData[44] >> 48) & 0xffff) * 3 / 4), state[76] * 3 / 4 + state[4] - ((int)((frameData[44] >> 32) & 0xffff) * 3 / 4), Graphics.LEFT | Graphics.TOP);
				graphics.setClip(state[3], state[4], 180, 168);
			}

			// Controls run only outside the player's freeze and the AI only outside the
			// opponent's. Both x values are then held within 8..200.
			if (state[32] == 0)
			{
				if (state[51] == 0)
				{
					updateControls();
					applyActionState();
				}

				if (state[77] == 0)
				{
					runAi();
				}

				if (state[46] < 8)
				{
					state[46] = 8;
				}
				else if (state[46] > 200)
				{
					state[46] = 200;
				}

				if (state[72] < 8)
				{
					state[72] = 8;
				}
				else if (state[72] > 200)
				{
					state[72] = 200;
				}

				// When the player's freeze ends with no hits left, both fighters return to the
				// ground and step 18 starts. The break skips the win check on that frame.
				if (state[51] > 0)
				{
					--state[51];
					if (state[51] == 0)
					{
						state[50] = 0;
						state[43] = 0;
						if (state[42] <= 0)
						{
							state[47] = 176;
							state[73] = 176;
							state[53] = 0;
							state[52] = 0;
							state[84] = 0;
							state[83] = 0;
							if (state[96] == 0)
							{
								state[73] = 168;
							}

							state[42] = 0;
							state[0] = 18;
							sceneEntered = true;
							setSoftKeys(2, 2);
							System.out.println("step=STEP_STAGE_LOSE");
							break;
						}
					}
				}

				// When the opponent's freeze ends with no hits left, step 17 starts with the
				// opponent facing +1.
				if (state[77] > 0)
				{
					--state[77];
					if (state[77] == 0)
					{
						state[76] = 0;
						state[69] = 0;
						if (state[68] <= 0)
						{
							state[47] = 176;
							state[73] = 176;
							state[53] = 0;
							state[52] = 0;
							state[84] = 0;
							state[83] = 0;
							if (state[96] == 0)
							{
								state[73] = 168;
							}

							state[68] = 0;
							state[71] = 1;
							state[0] = 17;
							sceneEntered = true;
							setSoftKeys(2, 2);
							System.out.println("step=STEP_STAGE_WIN");
						}
					}
				}

				// While unpaused this break ends the frame, so everything below it runs only with
				// state[32] = 1. That part draws the pause label and reacts to softKeyCommand.
				break;
			}

			// Paused: draws the pause label, then handles the soft keys.
			drawImageClipped(graphics, 3, 75, 84, 30, 12, 60, 0);
			// Only the exact value 262144 leaves the paused fight for the menu, and only 131072
			// resumes it. Any other softKeyCommand value is ignored.
			if (softKeyCommand == 262144)
			{
				softKeyCommand = 0;
				// Returns to the menu with lives reset to 2, the key masks cleared and the empty
				// soft keys.
				state[0] = 9;
				sceneEntered = true;

				// Clear all input state machine values
				state[101] = 0;
				keyState = 0;
				state[103] = 0;
				state[102] = 0;
				state[100] = 0;
				state[99] = 0;
				state[98] = 0;
				state[41] = 2;
				state[92] = 0;
				state[93] = 0;
				state[60] = 0;
				state[106] = 0;
				setSoftKeys(2, 2);
			}

			if (softKeyCommand == 131072)
			{
				state[32] ^= 1;
				softKeyCommand = 0;
				setSoftKeys(0 + state[32], 2 + state[32]);
			}
			break;
		case 17:
		{
			int i2;

			// Win music is queued once.
			if (sceneEntered)
			{
				queueSound(3);
				sceneEntered = false;
			}

			// Reaching frame 100 sets up the 6-step fade below.
			if (state[27] == 100)
			{
				state[92] = 6;
			}

			// i is this stage's pose count and i2 its first index into winPoseFrames.
			i = winPoseRanges[state[96]] & 255;
			i2 = (winPoseRanges[state[96]] & 0xff00) >> 8;
			// With no hold running, the next pose is taken. state[53] stops at the last pose, and
			// while poses remain state[27] is held at 100, so the fade waits for them.
			if (state[52] == 0)
			{
				state[48] = winPoseFrames[i2 + state[53]];
				if (state[53] < i - 1)
				{
					++state[53];
					if (state[27] > 100)
					{
						state[27] = 100;
					}
				}
			}

			if (state[52] == 0)
			{
				// Each pose may set a hold time in state[52] and shift x by 16 * facing. state[61]
				// tracks the last shift: poses 70 and 77 set it to 1 on the last pose and skip
				// their shift while it is 1, and poses 59 and 61 shift back and set it to 2.
				switch (state[48])
				{
				case 56:
					state[52] = 3;
					break;
				case 57:
					state[52] = 3;
					break;
				case 59:
					if (state[61] == 1)
					{
						state[46] -= 16 * state[45];
						state[61] = 2;
					}
					break;
				case 60:
					state[55] = 0;
					state[52] = 8;
					break;
				case 61:
					if (state[61] != 2)
					{
						state[46] -= 16 * state[45];
					}

					if (state[53] >= i - 1)
					{
						state[61] = 2;
					}
					break;
				case 68:
					state[55] = 4;
					state[46] += 16 * state[45];
					state[52] = 3;
					break;
				case 70:
					if (state[45] == 1)
					{
						state[55] = 6;
					}
					else
					{
						state[55] = 2;
					}

					if (state[61] != 1)
					{
						state[46] += 16 * state[45];
					}

					state[52] = 3;
					if (state[53] >= i - 1)
					{
						state[61] = 1;
					}
					break;
				case 75:
					if (state[45] == 1)
					{
						state[55] = 2;
					}
					else
					{
						state[55] = 6;
					}

					state[46] += 16 * state[45];
					state[52] = 3;
					break;
				case 77:
					state[55] = 5;
					if (state[61] != 1)
					{
						state[46] += 16 * state[45];
					}

					state[52] = 3;
					if (state[53] >= i - 1)
					{
						state[61] = 1;
					}
					break;
				default:
					break;
				}
			}
			else
			{
				if (state[48] == 60)
				{
					// Pose 60 rises and falls over its 8-tick hold, taking jumpOffsets[0..7] as
					// state[52] counts down from 8 to 1.
					state[47] += jumpOffsets[8-state[52]];
				}

				--state[52];
				// After poses 68, 70 and 75, the 16-unit step is undone and the player stands on
				// frame 56 if poses remain.
				if (state[52] == 0 && (state[48] == 68 || state[48] == 70 || state[48] == 75) && state[53] < i - 1)
				{
					state[46] -= 16 * state[45];
					state[48] = 56;
				}
			}

			// The opponent shows the beaten frame for the stage, 213 + stage - state[19].
			state[74] = 213 + state[96] - state[19];
			if (state[46] < 8)
			{
				state[46] = 8;
			}
			else if (state[46] > 200)
			{
				state[46] = 200;
			}

			if (state[72] < 8)
			{
				state[72] = 8;
			}
			else if (state[72] > 200)
			{
				state[72] = 200;
			}

			drawHud(graphics);
			if (state[96] == 4 || state[96] == 31)
			{
				drawWalkerScene(graphics);
			}
			else
			{
				drawScene(graphics, 3);
			}

			if (state[27] >= 100)
			{
				// After frame 115 a black fill grows from the right, 30 pixels per step, until
				// state[92] reaches 0.
				if (state[27] > 115)
				{
					--state[92];
					graphics.setColor(0);
					graphics.fillRect(state[92] * 40 * 3 / 4 + state[3], 0 + state[4], 180, 168);
					if (state[92] == 0)
					{
						// Advances to the next stage, raises state[97] so it is unlocked, and
						// saves the score section.
						++state[95];
						++state[96];
						if (state[96] < 5)
						{
							state[19] = 0;
						}
						else
						{
							state[19] = 1;
						}

						if (state[96] < 11)
						{
							if (state[97] < state[96] + 1)
							{
								state[97] = state[96] + 1;
							}

							// Stage 5 switches to sprite set 1 and reloads the background through
							// state[7] = 2. Other stages load only the opponent data.
							if (state[96] == 5)
							{
								state[19] = 1;
								state[7] = 1 + state[19];
								state[0] = 7;
								saveRecord(1);
							}
							else
							{
								state[7] = 6 + state[96];
								state[0] = 7;
								saveRecord(1);
							}
						}
						else if (state[17] == 1)
						{
							// Past stage 10 with state[17] set, state[29] rises by one up to 2,
							// and play restarts from stage 0, since 11 % 11 is 0. When state[29]
							// is already 2, the game returns to the menu.
							if ((state[29]) < 2)
							{
								++state[29];
								state[19] = 0;
								state[7] = 1 + state[19];
								state[0] = 7;
								saveRecord(1);
							}
							else
							{
								--state[95];
								saveRecord(0);
								state[0] = 9;
								sceneEntered = true;
								saveRecord(1);

								// Clear all input state machine values
								state[101] = 0;
								keyState = 0;
								state[103] = 0;
								state[102] = 0;
								state[100] = 0;
								state[99] = 0;
								state[98] = 0;
								setSoftKeys(2, 2);
							}
						}
						else
						{
							// Without state[17], finishing stage 10 sets state[16], which is saved
							// in bit 5, and returns to the menu.
							state[16] = 1;
							--state[95];
							saveRecord(0);
							state[0] = 9;
							sceneEntered = true;
							saveRecord(1);

							// Clear all input state machine values
							state[101] = 0;
							keyState = 0;
							state[103] = 0;
							state[102] = 0;
							state[100] = 0;
							state[99] = 0;
							state[98] = 0;
							setSoftKeys(2, 2);
						}
					}
				}
			}
			else if (state[27] >= 30)
			{
				// From frame 30, 4 units of the player's remaining hits (8 per hit) are counted
				// off each frame for 1200 points, until state[58] reaches 8 * state[42]. Example:
				// 8 hits take 16 frames and give 19200 points.
				if (state[58] == 8 * state[42])
				{
					state[27] = 100;
					// Full hits (state[58] = 64) add (stage + 1) * (5000 << state[29]). Example:
					// stage 2 with state[29] = 1 gives 3 * 10000 = 30000.
					if (state[58] >> 3 == 8)
					{
						state[59] = (state[96] + 1) * (5000 << state[29]);
						state[33] += state[59];
						if (state[33] > 9999999)
						{
							state[33] = 9999999;
						}
					}
				}
				else
				{
					state[58] += 4;
					state[33] += 1200;
					if (state[33] > 9999999)
					{
						state[33] = 9999999;
					}
				}

				if (state[33] > state[34])
				{
					state[34] = state[33];
				}

				// Extra lives come at 30000, then 110000, 190000 and so on, 80000 apart, up to 12
				// lives, and only while state[17] is 0.
				if (state[33] >= 80000 * state[60] + 30000 && state[17] == 0)
				{
					++state[41];
					if (state[41] > 12)
					{
						state[41] = 12;
					}

					++state[60];
				}
			}

			++state[27];
			break;
		}
		case 18:
		{
			int i2;

			if (sceneEntered)
			{
				// Loss music is queued, and endMusicPending allows the second sound once.
				queueSound(4);
				sceneEntered = false;
				endMusicPending = true;
			}

			if (state[27] == 30)
			{
				// On frame 30 with no lives left, sound 5 is queued.
				if (state[41] - 1 < 0 && endMusicPending)
				{
					queueSound(5);
					endMusicPending = false;
				}
			}

			// The opponent's run for this step normally comes from state[65]. Stage 8 uses
			// state[66] when state[68] is even and also marks slot 0 active.
			if (state[96] != 8)
			{
				i = state[65] & 255;
				i2 = (state[65] & 0xff00) >> 8;
			}
			else if ((state[68] % 2) == 0)
			{
				enemyActive[0] = 1;
				i = state[66] & 255;
				i2 = (state[66] & 0xff00) >> 8;
			}
			else
			{
				i = state[65] & 255;
				i2 = (state[65] & 0xff00) >> 8;
			}

			// Per-stage movement during the run. Stages 2, 3 and 8 force state[83] to 2, so the
			// increment below reaches 3 and the run advances every tick instead of every third.
			switch (state[96])
			{
			case 0:
				if (state[84] == 2 && state[83] < 4)
				{
					++state[83];
					state[72] += 8 * state[71];
				}
				break;
			case 2:
				state[83] = 2;
				break;
			case 3:
				state[83] = 2;
				break;
			case 4:
			case 31:
				for (int i3 = 0; i3 < state[86]; ++i3)
				{
					if (enemyDir[i3] == 1)
					{
						// Walkers copy the opponent's run frame, plus 4 for those facing -1, so
						// 142 becomes 146.
						enemyFrame[i3] = frameSequence[i2 + state[84]];
					}
					else
					{
						enemyFrame[i3] = frameSequence[i2 + state[84]] + 4;
					}
				}

				if (frameSequence[i2 + state[84]] == 142 || frameSequence[i2 + state[84]] == 143)
				{
					state[83] = 2;
				}
				break;
			case 5:
				if (state[83] > 0)
				{
					if (state[74] == 152)
					{
						state[72] += 4 * state[71];
					}
					else if (state[74] == 153)
					{
						state[72] -= 4 * state[71];
					}
				}
				break;
			case 8:
				state[83] = 2;
				if (enemyActive[0] == 1)
				{
					if (state[84] >= 1 && state[84] <= 8)
					{
						if (state[84] == 1)
						{
							state[73] -= 8;
						}
						else if (state[84] == 8)
						{
							state[73] += 8;
						}

						state[72] += 8 * state[71];
					}
				}
				else if (state[84] < i - 1)
				{
					state[72] += 12 * state[71];
				}
				break;
			default:
				break;
			}

			// While run frames remain, state[27] stays at 30, so the fade and the life check wait
			// for the run.
			if (state[84] < i - 1)
			{
				if (state[27] > 30)
				{
					state[27] = 30;
				}
			}

			state[74] = frameSequence[i2 + state[84]];
			// Advances the run every third tick through state[83].
			if (state[84] < i - 1)
			{
				++state[83];
				if (state[83] % 3 == 0)
				{
					++state[84];
					state[83] = 0;
				}
			}

			// The player alternates frames 81 and 82 every two ticks: state[52] counts ticks, and
			// state[53] flips between 0 and 1.
			++state[52];
			if ((state[52] % 2) == 0)
			{
				++state[53];
			}

			if (state[53] >= 2)
			{
				state[53] = 0;
				state[52] = 0;
			}

			state[48] = 81 + state[53];
			if (state[46] < 8)
			{
				state[46] = 8;
			}
			else if (state[46] > 200)
			{
				state[46] = 200;
			}

			if (state[72] < 8)
			{
				state[72] = 8;
			}
			else if (state[72] > 200)
			{
				state[72] = 200;
			}

			drawHud(graphics);

			if (state[96] == 4 || state[96] == 31)
			{
				drawWalkerScene(graphics);
			}
			else
			{
				drawScene(graphics, 5);
			}

			if (state[27] >= 30)
			{
				// With a life left, the fade after frame 55 ends by taking that life and
				// restarting the stage at step 14.
				if (state[41] - 1 >= 0)
				{
					if (state[27] > 55)
					{
						--state[92];
						graphics.setColor(0);
						graphics.fillRect(state[92] * 40 * 3 / 4 + state[3], 0 + state[4], 180, 168);
						if (state[92] == 0)
						{
							--state[41];
							state[92] = 6;
							state[83] = 0;
							state[84] = 0;
							state[93] = 0;
							state[0] = 14;
							saveRecord(1);
						}
					}
				}
				else
				{
					// With no lives left, a black bar and message tiles 543-552 show. After frame
					// 110 the game fades back to the menu with lives reset to 2.
					graphics.setColor(0);
					graphics.fillRect(54 + state[3], 90 + state[4], 60, 6);
					drawTileRow(graphics, 543, 10, 72, 120);
					if (state[27] > 110)
					{
						--state[92];
						graphics.setColor(0);
						graphics.fillRect(state[92] * 40 * 3 / 4 + state[3], 0 + state[4], 180, 168);
						if (state[92] == 0)
						{
							state[41] = 2;
							// With state[18] set, the two counters are saved too.
							if (state[18] != 0)
							{
								saveRecord(2);
								state[0] = 9;
								sceneEntered = true;
								saveRecord(1);

								// Clear all input state machine values
								state[101] = 0;
								keyState = 0;
								state[103] = 0;
								state[102] = 0;
								state[100] = 0;
								state[99] = 0;
								state[98] = 0;
								state[92] = 0;
								state[93] = 0;
								state[60] = 0;
								state[106] = 0;
							}
							else
							{
								state[0] = 9;
								sceneEntered = true;
								saveRecord(1);

								// Clear all input state machine values
								state[101] = 0;
								keyState = 0;
								state[103] = 0;
								state[102] = 0;
								state[100] = 0;
								state[99] = 0;
								state[98] = 0;
								setSoftKeys(2, 2);
							}

							state[18] = 0;
							state[17] = 0;
						}
					}
				}
			}

			++state[27];
			break;
		}
		default:
			break;
		}

		// Paints the four borders outside the play area black, then sets the clip back to the play
		// area. The bottom band is one pixel taller.
		graphics.setClip(0, 0, state[1], state[2]);
		graphics.setColor(0);
		graphics.fillRect(0, 0, state[3], state[2]);
		graphics.fillRect(180 + state[3], 0, state[3], state[2]);
		graphics.fillRect(0, 0, state[1], state[4]);
		graphics.fillRect(0, 168 + state[4], state[1], state[4] + 1);
		graphics.setClip(state[3], state[4], 180, 168);

		// Hold the frame until its time slice, shortened by the speed setting, has passed
		do
		{
			// Example: with state[28] = 0 the loop spins until 100 ms have passed since frame
			// start, and with 1 until 50 ms. It spins on the paint thread.
			timers[0] = System.currentTimeMillis();
		}
		while (100 >> state[28] > timers[0] - timers[1]);
	}

    /**
     * Draws count frames named by tileFrames, spaced 8 logical units apart (6 pixels). tileFrames
     * entries are signed bytes, so only frames 0..127 can be reached from them. firstTile + count
     * must not pass 654.
     */
    public void drawTileRow(Graphics g, int firstTile, int count, int startX, int row) {
        // Each tile clips to its frame's size at its spot, then draws the whole sheet offset by
        // the frame's sheet position, so only that frame shows. Example: a frame at sheet (20, 10)
        // puts the sheet 15 and 7 pixels up and left of the spot.
        int x = startX;
        for (int i = firstTile; i < firstTile + count; i++) {
            g.setClip(
                    x * 3 / 4 + state[3],
                    row * 3 / 4 + state[4],
                    (int) (frameData[tileFrames[i]] >> 16 & 0xFFFF) * 3 / 4,
                    (int) (frameData[tileFrames[i]] & 0xFFFF) * 3 / 4
            );
            g.drawImage(
                    spriteImages[0],
                    x * 3 / 4 + state[3] - (int) (frameData[tileFrames[i]] >> 48 & 0xFFFF) * 3 / 4,
                    row * 3 / 4 + state[4] - (int) (frameData[tileFrames[i]] >> 32 & 0xFFFF) * 3 / 4,
                    Graphics.LEFT | Graphics.TOP
            );
            g.setClip(state[3], state[4], 180, 168);
            x += 8;
        }
    }

    /**
     * Draws number right to left from xEnd, one digit frame (frames 0-9 of sheet 0) per place, 8
     * units apart. With skipLeadingZeros it stops after the highest nonzero digit: 305 in 7 places
     * shows 305, and 0 shows a single 0. Without it, 305 shows as 0000305. number must not be
     * negative.
     */
    public void drawNumber(Graphics g, int number, int digits, int xEnd, int y, boolean skipLeadingZeros) {
        int remaining = digits;

        while (remaining-- > 0) {
            int digit = number % 10;
            number /= 10;

            g.setClip(
                    xEnd * 3 / 4 + state[3],
                    y * 3 / 4 + state[4],
                    (int) (frameData[digit] >> 16 & 0xFFFF) * 3 / 4,
                    (int) (frameData[digit] & 0xFFFF) * 3 / 4
            );
            g.drawImage(
                    spriteImages[0],
                    xEnd * 3 / 4 + state[3] - (int) (frameData[digit] >> 48 & 0xFFFF) * 3 / 4,
                    y * 3 / 4 + state[4] - (int) (frameData[digit] >> 32 & 0xFFFF) * 3 / 4,
                    Graphics.LEFT | Graphics.TOP
            );
            g.setClip(state[3], state[4], 180, 168);

            xEnd -= 8;

            // The check comes after drawing, so any digits value of 1 or more draws at least one
            // digit.
            if (skipLeadingZeros && number == 0) {
                break;
            }
        }
    }

    // Заполнение таблиц начальными значениями
    public void resetTopScores() {

        // Each call overwrites topScores, topScoreLevels and topScoreNames with these values
        // element by element, returning all three tables to their starting contents. Both loops
        // assume exactly 10 rows and 10 columns.
        int[] initialScores = {
                38400, 31500, 21300, 13600, 9400,
                8200, 7700, 6300, 5100, 4800
        };

        int[] initialLevels = {
                3, 2, 2, 1, 1, 1, 1, 1, 1, 1
        };

        // Each name is ten glyph codes, stored byte by byte by saveRecord(1).
        int[][] initialNames = {
                {29, 37, 30, 29, 31, 14, 11, 10, 10, 10},
                {35, 37, 29, 31, 17, 19, 23, 25, 30, 25},
                {11, 37, 19, 24, 25, 31, 15, 10, 10, 10},
                {18, 37, 18, 25, 28, 19, 10, 10, 10, 10},
                {23, 37, 30, 11, 21, 15, 23, 30, 10, 10},
                {24, 19, 29, 18, 19, 21, 11, 33, 11, 10},
                {29, 37, 19, 33, 11, 23, 25, 30, 25, 10},
                {29, 18, 19, 21, 11, 33, 11, 10, 10, 10},
                {18, 11, 29, 15, 17, 11, 33, 11, 10, 10},
                {18, 11, 30, 11, 24, 25, 10, 10, 10, 10}
        };

        for (int i = 0; i < 10; i++) {
            topScores[i] = initialScores[i];
            topScoreLevels[i] = initialLevels[i];
            for (int j = 0; j < 10; j++) {
                topScoreNames[i][j] = initialNames[i][j];
            }
        }
    }

    /**
     * Integer.MIN_VALUE stays negative, since its negation overflows.
     */
    public int abs(int value) {
        if (value < 0) {
            value = -value;
        }
        return value;
    }

    /**
     * Draws the background, both fighters in an order chosen by state[40], and the frame under the
     * player. It also advances two frame counters: state[39] only while unpaused, state[14] on
     * every frame.
     */
    public void drawScene(Graphics g, int imageIndex) {
        if (state[32] == 0) {
            if (state[19] == 0) {
                // Sprite set 0 only: frame 49 at x 37 moves down 5 per frame from 87 and jumps
                // back after passing 112, giving 87, 92 and so on up to 112, then 87 again.
                state[39] += 5;
                if (state[39] > 112) {
                    state[39] = 87;
                }
            }
            // state[14] counts frames. On 5 of every 10, an 18x6 black box covers the top-left
            // corner of the play area.
            if (state[14] < 5) {
                g.setColor(0);
                g.fillRect(
                        0 + state[3],
                        0 + state[4],
                        18, 6);
            } else if (state[14] >= 10) {
                state[14] = 0;
            }
        }
        state[14]++;

        g.setClip(
                0 + state[3],
                30 + state[4],
                (int) (frameData[54] >> 16 & 0xFFFF) * 3 / 4,
                (int) (frameData[54] & 0xFFFF) * 3 / 4
        );
        g.drawImage(
                spriteImages[4],
                0 + state[3] - (int) (frameData[54] >> 48 & 0xFFFF) * 3 / 4,
                30 + state[4] - (int) (frameData[54] >> 32 & 0xFFFF) * 3 / 4,
                Graphics.LEFT | Graphics.TOP
        );
        g.setClip(state[3], state[4], 180, 168);
        if (state[19] == 0) {
            g.setClip(
                    37 + state[3],
                    state[39] * 3 / 4 + state[4],
                    (int) (frameData[49] >> 16 & 0xFFFF) * 3 / 4,
                    (int) (frameData[49] & 0xFFFF) * 3 / 4
            );
            g.drawImage(
                    spriteImages[0],
                    37 + state[3] - (int) (frameData[49] >> 48 & 0xFFFF) * 3 / 4,
                    state[39] * 3 / 4 + state[4] - (int) (frameData[49] >> 32 & 0xFFFF) * 3 / 4,
                    Graphics.LEFT | Graphics.TOP
            );
            g.setClip(state[3], state[4], 180, 168);
        }
        // state[40] = 1, set when the player lands a hit, draws the opponent first so the player
        // is on top. Otherwise the player is drawn first.
        if (state[40] == 1) {
            if (state[71] == 1) {
                g.setClip(
                        state[72] * 3 / 4 + state[3],
                        state[73] * 3 / 4 + state[4],
                        (int) (frameData[state[74]] >> 16 & 0xFFFF) * 3 / 4,
                        (int) (frameData[state[74]] & 0xFFFF) * 3 / 4
                );
                g.drawImage(
                        spriteImages[imageIndex],
                        state[72] * 3 / 4 + state[3] - (int) (frameData[state[74]] >> 48 & 0xFFFF) * 3 / 4,
                        state[73] * 3 / 4 + state[4] - (int) (frameData[state[74]] >> 32 & 0xFFFF) * 3 / 4,
                        Graphics.LEFT | Graphics.TOP
                );
                g.setClip(state[3], state[4], 180, 168);
            } else {
                g.setClip(
                        state[72] * 3 / 4 + state[3],
                        state[73] * 3 / 4 + state[4],
                        (int) (frameData[state[74]] >> 16 & 0xFFFF) * 3 / 4,
                        (int) (frameData[state[74]] & 0xFFFF) * 3 / 4
                );
                g.drawImage(
                        spriteImages[imageIndex + 1],
                        state[72] * 3 / 4 + state[3] - (int) (frameData[state[74]] >> 48 & 0xFFFF) * 3 / 4,
                        state[73] * 3 / 4 + state[4] - (int) (frameData[state[74]] >> 32 & 0xFFFF) * 3 / 4,
                        Graphics.LEFT | Graphics.TOP
                );
                g.setClip(state[3], state[4], 180, 168);
            }
            if (state[45] == 1) {
                g.setClip(
                        state[46] * 3 / 4 + state[3],
                        state[47] * 3 / 4 + state[4],
                        (int) (frameData[state[48]] >> 16 & 0xFFFF) * 3 / 4,
                        (int) (frameData[state[48]] & 0xFFFF) * 3 / 4
                );
                g.drawImage(
                        spriteImages[1],
                        state[46] * 3 / 4 + state[3] - (int) (frameData[state[48]] >> 48 & 0xFFFF) * 3 / 4,
                        state[47] * 3 / 4 + state[4] - (int) (frameData[state[48]] >> 32 & 0xFFFF) * 3 / 4,
                        Graphics.LEFT | Graphics.TOP
                );
                g.setClip(state[3], state[4], 180, 168);
            } else {
                g.setClip(
                        state[46] * 3 / 4 + state[3],
                        state[47] * 3 / 4 + state[4],
                        (int) (frameData[state[48]] >> 16 & 0xFFFF) * 3 / 4,
                        (int) (frameData[state[48]] & 0xFFFF) * 3 / 4
                );
                g.drawImage(
                        spriteImages[2],
                        state[46] * 3 / 4 + state[3] - (int) (frameData[state[48]] >> 48 & 0xFFFF) * 3 / 4,
                        state[47] * 3 / 4 + state[4] - (int) (frameData[state[48]] >> 32 & 0xFFFF) * 3 / 4,
                        Graphics.LEFT | Graphics.TOP
                );
                g.setClip(state[3], state[4], 180, 168);
            }
        } else {
            if (state[45] == 1) {
                g.setClip(
                        state[46] * 3 / 4 + state[3],
                        state[47] * 3 / 4 + state[4],
                        (int) (frameData[state[48]] >> 16 & 0xFFFF) * 3 / 4,
                        (int) (frameData[state[48]] & 0xFFFF) * 3 / 4
                );
                g.drawImage(
                        spriteImages[1],
                        state[46] * 3 / 4 + state[3] - (int) (frameData[state[48]] >> 48 & 0xFFFF) * 3 / 4,
                        state[47] * 3 / 4 + state[4] - (int) (frameData[state[48]] >> 32 & 0xFFFF) * 3 / 4,
                        Graphics.LEFT | Graphics.TOP
                );
                g.setClip(state[3], state[4], 180, 168);
            } else {
                g.setClip(
                        state[46] * 3 / 4 + state[3],
                        state[47] * 3 / 4 + state[4],
                        (int) (frameData[state[48]] >> 16 & 0xFFFF) * 3 / 4,
                        (int) (frameData[state[48]] & 0xFFFF) * 3 / 4
                );
                g.drawImage(
                        spriteImages[2],
                        state[46] * 3 / 4 + state[3] - (int) (frameData[state[48]] >> 48 & 0xFFFF) * 3 / 4,
                        state[47] * 3 / 4 + state[4] - (int) (frameData[state[48]] >> 32 & 0xFFFF) * 3 / 4,
                        Graphics.LEFT | Graphics.TOP
                );
                g.setClip(state[3], state[4], 180, 168);
            }
            if (state[71] == 1) {
                g.setClip(
                        state[72] * 3 / 4 + state[3],
                        state[73] * 3 / 4 + state[4],
                        (int) (frameData[state[74]] >> 16 & 0xFFFF) * 3 / 4,
                        (int) (frameData[state[74]] & 0xFFFF) * 3 / 4
                );
                g.drawImage(
                        spriteImages[imageIndex],
                        state[72] * 3 / 4 + state[3] - (int) (frameData[state[74]] >> 48 & 0xFFFF) * 3 / 4,
                        state[73] * 3 / 4 + state[4] - (int) (frameData[state[74]] >> 32 & 0xFFFF) * 3 / 4,
                        Graphics.LEFT | Graphics.TOP
                );
                g.setClip(state[3], state[4], 180, 168);
            } else {
                g.setClip(
                        state[72] * 3 / 4 + state[3],
                        state[73] * 3 / 4 + state[4],
                        (int) (frameData[state[74]] >> 16 & 0xFFFF) * 3 / 4,
                        (int) (frameData[state[74]] & 0xFFFF) * 3 / 4
                );
                g.drawImage(
                        spriteImages[imageIndex + 1],
                        state[72] * 3 / 4 + state[3] - (int) (frameData[state[74]] >> 48 & 0xFFFF) * 3 / 4,
                        state[73] * 3 / 4 + state[4] - (int) (frameData[state[74]] >> 32 & 0xFFFF) * 3 / 4,
                        Graphics.LEFT | Graphics.TOP
                );
                g.setClip(state[3], state[4], 180, 168);
            }
        }


        // Draws frame 84 + state[55] at the player's x + 8 and y 156. applyActionState sets
        // state[55] between 0 and 7 for each move.
        g.setClip(
                (state[46] + 8) * 3 / 4 + state[3],
                156 + state[4],
                (int) (frameData[84 + state[55]] >> 16 & 0xFFFF) * 3 / 4,
                (int) (frameData[84 + state[55]] & 0xFFFF) * 3 / 4
        );
        g.drawImage(
                spriteImages[1],
                (state[46] + 8) * 3 / 4 + state[3]
                        - (int) (frameData[84 + state[55]] >> 48 & 0xFFFF) * 3 / 4,
                156 + state[4]
                        - (int) (frameData[84 + state[55]] >> 32 & 0xFFFF) * 3 / 4,
                Graphics.LEFT | Graphics.TOP
        );
        g.setClip(state[3], state[4], 180, 168);
    }

    /**
     * Stage 4 version of drawScene. Because walkers are drawn here, their hit tests and their win-
     * and loss-step movement also run here.
     */
    public void drawWalkerScene(Graphics g) {
        if (state[32] == 0) {
            // The frame-49 counter runs as in drawScene, but no blink box is drawn.
            if (state[19] == 0) {
                state[39] += 5;
                if (state[39] > 112) {
                    state[39] = 87;
                }
            }
        }
        g.setClip(
                0 + state[3],
                30 + state[4],
                (int) (frameData[54] >> 16 & 0xFFFF) * 3 / 4,
                (int) (frameData[54] & 0xFFFF) * 3 / 4
        );
        g.drawImage(
                spriteImages[4],
                0 + state[3] - (int) (frameData[54] >> 48 & 0xFFFF) * 3 / 4,
                30 + state[4] - (int) (frameData[54] >> 32 & 0xFFFF) * 3 / 4,
                Graphics.LEFT | Graphics.TOP
        );
        g.setClip(state[3], state[4], 180, 168);

        g.setClip(
                37 + state[3],
                state[39] * 3 / 4 + state[4],
                (int) (frameData[49] >> 16 & 0xFFFF) * 3 / 4,
                (int) (frameData[49] & 0xFFFF) * 3 / 4
        );
        g.drawImage(
                spriteImages[0],
                37 + state[3] - (int) (frameData[49] >> 48 & 0xFFFF) * 3 / 4,
                state[39] * 3 / 4 + state[4] - (int) (frameData[49] >> 32 & 0xFFFF) * 3 / 4,
                Graphics.LEFT | Graphics.TOP
        );
        g.setClip(state[3], state[4], 180, 168);
        if (state[45] == 1) {
            g.setClip(
                    state[46] * 3 / 4 + state[3],
                    state[47] * 3 / 4 + state[4],
                    (int) (frameData[state[48]] >> 16 & 0xFFFF) * 3 / 4,
                    (int) (frameData[state[48]] & 0xFFFF) * 3 / 4
            );
            g.drawImage(
                    spriteImages[1],
                    state[46] * 3 / 4 + state[3]
                            - (int) (frameData[state[48]] >> 48 & 0xFFFF) * 3 / 4,
                    state[47] * 3 / 4 + state[4]
                            - (int) (frameData[state[48]] >> 32 & 0xFFFF) * 3 / 4,
                    Graphics.LEFT | Graphics.TOP
            );
            g.setClip(state[3], state[4], 180, 168);
        } else {
            g.setClip(
                    state[46] * 3 / 4 + state[3],
                    state[47] * 3 / 4 + state[4],
                    (int) (frameData[state[48]] >> 16 & 0xFFFF) * 3 / 4,
                    (int) (frameData[state[48]] & 0xFFFF) * 3 / 4
            );
            g.drawImage(
                    spriteImages[2],
                    state[46] * 3 / 4 + state[3]
                            - (int) (frameData[state[48]] >> 48 & 0xFFFF) * 3 / 4,
                    state[47] * 3 / 4 + state[4]
                            - (int) (frameData[state[48]] >> 32 & 0xFFFF) * 3 / 4,
                    Graphics.LEFT | Graphics.TOP
            );
            g.setClip(state[3], state[4], 180, 168);
        }
        g.setClip(
                (state[46] + 8) * 3 / 4 + state[3],
                156 + state[4],
                (int) (frameData[84 + state[55]] >> 16 & 0xFFFF) * 3 / 4,
                (int) (frameData[84 + state[55]] & 0xFFFF) * 3 / 4
        );
        g.drawImage(
                spriteImages[1],
                (state[46] + 8) * 3 / 4 + state[3]
                        - (int) (frameData[84 + state[55]] >> 48 & 0xFFFF) * 3 / 4,
                156 + state[4]
                        - (int) (frameData[84 + state[55]] >> 32 & 0xFFFF) * 3 / 4,
                Graphics.LEFT | Graphics.TOP
        );
        g.setClip(state[3], state[4], 180, 168);

        // Walkers stand on the opponent's y, state[73].
        for (int i = 0; i < state[86]; i++) {
            if (enemyActive[i] == 1) {

                g.setClip(
                        enemyX[i] * 3 / 4 + state[3],
                        state[73] * 3 / 4 + state[4],
                        (int) (frameData[enemyFrame[i]] >> 16 & 0xFFFF) * 3 / 4,
                        (int) (frameData[enemyFrame[i]] & 0xFFFF) * 3 / 4
                );
                g.drawImage(
                        spriteImages[5],
                        enemyX[i] * 3 / 4 + state[3]
                                - (int) (frameData[enemyFrame[i]] >> 48 & 0xFFFF) * 3 / 4,
                        state[73] * 3 / 4 + state[4]
                                - (int) (frameData[enemyFrame[i]] >> 32 & 0xFFFF) * 3 / 4,
                        Graphics.LEFT | Graphics.TOP
                );
                g.setClip(state[3], state[4], 180, 168);


                if (state[0] == 0x10) {
                    // In the fight, a walker's strike is tested unless the player has a live
                    // strike; otherwise the player's strike is tested. Example: state[43] = 39,
                    // state[51] = 0 and state[50] = 187 take the else branch.
                    if (state[43] == 0 || state[51] != 0 || state[50] == 0) {
                        // Skipped during the opponent freeze and for a walker that has already
                        // struck.
                        if (enemyStrikeBox[i] != 0 && state[77] == 0 && enemyCommand[i] != 0 && enemyHit[i] == 0) {
                            // The enemy side uses the single box bodyBoxes[enemyStrikeBox[i]], not
                            // mirrored and placed relative to the enemy frame origin.
                            int strikeLeft = enemyX[i] + ((int) (bodyBoxes[enemyStrikeBox[i]] >> 48 & 0xFFFF) - (int) (frameData[enemyFrame[i]] >> 48 & 0xFFFF));
                            int strikeTop = state[73] + ((int) (bodyBoxes[enemyStrikeBox[i]] >> 32 & 0xFFFF) - (int) (frameData[enemyFrame[i]] >> 32 & 0xFFFF));
                            int strikeRight = strikeLeft + (int) (bodyBoxes[enemyStrikeBox[i]] >> 16 & 0xFFFF);
                            int strikeBottom = strikeTop + (int) (bodyBoxes[enemyStrikeBox[i]] & 0xFFFF);

                            // As in updateGame, strikes are tested against the player's per-frame
                            // box list.
                            int boxCount = attackBoxCount[state[48] - state[21]];
                            int boxStart = attackBoxStart[state[48] - state[21]];
                            for (int boxIdx = 0; boxIdx < boxCount; boxIdx++) {
                                int abDrawX;
                                if (state[45] == 1) {
                                    abDrawX = state[46] + ((int) (attackBoxes[boxStart + boxIdx] >> 48 & 0xFFFF) - (int) (frameData[state[48]] >> 48 & 0xFFFF));
                                } else {
                                    abDrawX = state[46] + (int) (frameData[state[48]] >> 16 & 0xFFFF)
                                            - ((int) (attackBoxes[boxStart + boxIdx] >> 48 & 0xFFFF) - (int) (frameData[state[48]] >> 48 & 0xFFFF) + (int) (attackBoxes[boxStart + boxIdx] >> 16 & 0xFFFF));
                                }
                                int abDrawY = state[47] + ((int) (attackBoxes[boxStart + boxIdx] >> 32 & 0xFFFF) - (int) (frameData[state[48]] >> 32 & 0xFFFF));
                                int abRight = abDrawX + (int) (attackBoxes[boxStart + boxIdx] >> 16 & 0xFFFF);
                                int abBottom = abDrawY + (int) (attackBoxes[boxStart + boxIdx] & 0xFFFF);
                                if (strikeLeft <= abRight && strikeTop <= abBottom && strikeRight >= abDrawX && strikeBottom >= abDrawY) {
                                    // The player loses one hit and its strike is cancelled. Both
                                    // sides freeze four frames, and enemyHit 2 stops this walker
                                    // striking for the rest of its pass.
                                    state[42]--;
                                    state[50] = 0;
                                    state[43] = 0;
                                    if ((state[42] % 2) == 0) {
                                        state[46]++;
                                    } else {
                                        state[46]--;
                                    }
                                    state[51] = 4;
                                    state[77] = 4;
                                    enemyHit[i] = 2;

                                    int particleX;
                                    if (enemyDir[i] == 1) {
                                        particleX = enemyX[i];
                                    } else {
                                        particleX = enemyX[i] + ((int) (bodyBoxes[enemyStrikeBox[i]] >> 48 & 0xFFFF) - (int) (frameData[enemyFrame[i]] >> 48 & 0xFFFF));
                                    }
                                    // Draws the spark at the walker's x (using the box offset when
                                    // facing -1) and at the strike's y.
                                    g.setClip(
                                            particleX * 3 / 4 + state[3],
                                            enemyCommand[i] * 3 / 4 + state[4],
                                            (int) (frameData[44] >> 16 & 0xFFFF) * 3 / 4,
                                            (int) (frameData[44] & 0xFFFF) * 3 / 4
                                    );
                                    g.drawImage(
                                            spriteImages[0],
                                            particleX * 3 / 4 + state[3]
                                                    - (int) (frameData[44] >> 48 & 0xFFFF) * 3 / 4,
                                            enemyCommand[i] * 3 / 4 + state[4]
                                                    - (int) (frameData[44] >> 32 & 0xFFFF) * 3 / 4,
                                            Graphics.LEFT | Graphics.TOP
                                    );
                                    g.setClip(state[3], state[4], 180, 168);
                                    break;
                                }
                            }
                            // If nothing hit this frame, state[77] is still 0, so the pending
                            // attack in enemyStrikeBox[i] and enemyCommand[i] is dropped. Each
                            // attack is tested only once.
                            if (state[77] == 0) {
                                enemyStrikeBox[i] = 0;
                                enemyCommand[i] = 0;
                            }

                        }
                    } else {
                        int heroRectX;
                        if (state[45] == 1) {
                            heroRectX = state[46] + ((int) (attackBoxes[state[43]] >> 48 & 0xFFFF) - (int) (frameData[state[48]] >> 48 & 0xFFFF));
                        } else {
                            heroRectX = state[46] + (int) (frameData[state[48]] >> 16 & 0xFFFF)
                                    - ((int) (attackBoxes[state[43]] >> 48 & 0xFFFF) - (int) (frameData[state[48]] >> 48 & 0xFFFF) + (int) (attackBoxes[state[43]] >> 16 & 0xFFFF));
                        }
                        int heroRectY = state[47] + ((int) (attackBoxes[state[43]] >> 32 & 0xFFFF) - (int) (frameData[state[48]] >> 32 & 0xFFFF));
                        int heroRectRight = heroRectX + (int) (attackBoxes[state[43]] >> 16 & 0xFFFF);
                        int heroRectBottom = heroRectY + (int) (attackBoxes[state[43]] & 0xFFFF);

                        int bodyCount = bodyBoxCount[enemyFrame[i] - state[22]];
                        int bodyStart = bodyBoxStart[enemyFrame[i] - state[22]];
                        for (int idx = 0; idx < bodyCount; idx++) {
                            int bodyX = enemyX[i] + ((int) (bodyBoxes[bodyStart + idx] >> 48 & 0xFFFF) - (int) (frameData[enemyFrame[i]] >> 48 & 0xFFFF));
                            int bodyY = state[73] + ((int) (bodyBoxes[bodyStart + idx] >> 32 & 0xFFFF) - (int) (frameData[enemyFrame[i]] >> 32 & 0xFFFF));
                            int bodyRight = bodyX + (int) (bodyBoxes[bodyStart + idx] >> 16 & 0xFFFF);
                            int bodyBottom = bodyY + (int) (bodyBoxes[bodyStart + idx] & 0xFFFF);

                            // A hit sets enemyHit to 4 * facing, so the walker is knocked 24 per
                            // tick in the player's facing direction until it leaves the lane.
                            if (heroRectX <= bodyRight && heroRectY <= bodyBottom && heroRectRight >= bodyX && heroRectBottom >= bodyY) {
                                state[51] = 1;
                                enemyHit[i] = 4 * state[45];
                                break;
                            }
                        }

                        if (state[51] != 0) {
                            // A hit lowers state[68] only while state[18] is 0, so the stage ends
                            // after that many walkers are struck.
                            if (state[18] == 0 && state[51] == 1) {
                                state[68]--;
                            }
                            if (state[18] == 5) {
                                state[35]++;
                                if (state[35] > state[37]) {
                                    state[37] = state[35];
                                }
                            } else {
                                // The score gains the move's value from state[59], capped at
                                // 9,999,999. It may raise the high score and give an extra life,
                                // as in updateGame.
                                state[33] += state[59];
                                if (state[33] > 9999999) {
                                    state[33] = 9999999;
                                }
                                if (state[33] > state[34]) {
                                    state[34] = state[33];
                                }
                                int scoreThreshold = 80000 * state[60] + 30000;
                                if (state[33] >= scoreThreshold && state[17] == 0) {
                                    state[41]++;
                                    if (state[41] > 12) {
                                        state[41] = 12;
                                    }
                                    state[60]++;
                                }
                            }
                            // Clears any pending opponent strike and freezes both sides for four
                            // frames.
                            state[76] = 0;
                            state[69] = 0;
                            enemyStrikeBox[i] = 0;
                            enemyCommand[i] = 0;
                            state[51] = 4;
                            state[77] = 4;
                        }
                    }
                } else if (state[0] == 0x11) {
                    // In the win step, knocked walkers keep sliding while the others turn away
                    // from the player and alternate walk frames. The last line applies to every
                    // active walker, so a knocked one moves 6 * enemyHit - 6 * enemyDir per tick.
                    if (enemyHit[i] == 4 || enemyHit[i] == -4) {
                        enemyX[i] += 6 * enemyHit[i];
                    } else {
                        if (state[46] - enemyX[i] < 0) {
                            enemyDir[i] = -1;
                            if (enemyFrame[i] == 146)
                                enemyFrame[i] = 147;
                            else
                                enemyFrame[i] = 146;
                        } else {
                            enemyDir[i] = 1;
                            if (enemyFrame[i] == 142)
                                enemyFrame[i] = 143;
                            else
                                enemyFrame[i] = 142;
                        }
                    }
                    enemyX[i] -= 6 * enemyDir[i];
                } else if ((state[0] == 0x12)
                        && ((state[74] == 142 && state[83] == 0) ||
                        (state[74] == 143 && state[83] == 0))) {
                    // In the loss step, walkers move 3 * enemyDir while the opponent run shows
                    // frame 142 or 143 with state[83] at 0.
                    enemyX[i] += 3 * enemyDir[i];
                }
            }
        }
        // Frames 150 and 151 of sheet 5 are drawn at both edges, over the walkers.
        g.setClip(
                0 + state[3],
                132 + state[4],
                (int) (frameData[151] >> 16 & 0xFFFF) * 3 / 4,
                (int) (frameData[151] & 0xFFFF) * 3 / 4
        );
        g.drawImage(
                spriteImages[5],
                0 + state[3] - (int) (frameData[151] >> 48 & 0xFFFF) * 3 / 4,
                132 + state[4] - (int) (frameData[151] >> 32 & 0xFFFF) * 3 / 4,
                Graphics.LEFT | Graphics.TOP
        );
        g.setClip(state[3], state[4], 180, 168);
        g.setClip(
                168 + state[3],
                132 + state[4],
                (int) (frameData[150] >> 16 & 0xFFFF) * 3 / 4,
                (int) (frameData[150] & 0xFFFF) * 3 / 4
        );
        g.drawImage(
                spriteImages[5],
                168 + state[3] - (int) (frameData[150] >> 48 & 0xFFFF) * 3 / 4,
                132 + state[4] - (int) (frameData[150] >> 32 & 0xFFFF) * 3 / 4,
                Graphics.LEFT | Graphics.TOP
        );
        g.setClip(state[3], state[4], 180, 168);
    }

    /**
     * Draws the top bar: labels, the high score and score, one icon per life, the stage label,
     * both hit bars and their segment frames.
     */
    public void drawHud(Graphics g)
    {
        drawTileRow(g, 411, 3, 0, 0);
        drawTileRow(g, 414, 8, 80, 0);
        // The high score is right-aligned ending at x 144 and the score ending at 48, each in
        // seven places with leading zeros hidden.
        drawNumber(g, state[34], 7, 144, 8, true);
        drawNumber(g, state[33], 7, 48, 8, true);
        for(int i = 0; i < state[41]; i++)
        {
            g.setClip((2 + i * 8) * 3 / 4 + state[3], 12 + state[4], (int)(frameData[42] >> 16 & 65535L) * 3 / 4, (int)(frameData[42] & 65535L) * 3 / 4);
            g.drawImage(spriteImages[0], (2 + i * 8) * 3 / 4 + state[3] - (int)(frameData[42] >> 48 & 65535L) * 3 / 4, 12 + state[4] - (int)(frameData[42] >> 32 & 65535L) * 3 / 4, Graphics.LEFT | Graphics.TOP);
            g.setClip(state[3], state[4], 180, 168);
        }

        drawTileRow(g, 339, 6, 2, 24);
        // Six label tiles per stage, starting at 345 + stage * 6.
        drawTileRow(g, 345 + state[96] * 6, 6, 185, 24);
        g.setColor(14575687);
        // In the win step, the player's bar shrinks from the left as state[58] grows. Example: 8
        // hits with state[58] = 16 start at 64 with a width of 48 units, which is 36 pixels.
        if(state[0] == 17)
        {
            state[106] = 8 * (8 - state[42]) + state[58];
            state[107] = 8 * state[42] - state[58];
            g.fillRect((48 + state[106]) * 3 / 4 + state[3], 24 + state[4], state[107] * 3 / 4, 4);
        } else
        {
            // Otherwise the bar is 8 units per hit, right-aligned at 112. Example: 5 hits start at
            // 48 + 24 = 72.
            g.fillRect((48 + 8 * (8 - state[42])) * 3 / 4 + state[3], 24 + state[4], (8 * state[42]) * 3 / 4, 4);
        }
        // The opponent bar starts at pixel 96, already scaled, and grows right by 6 pixels per
        // hit.
        g.fillRect(96 + state[3], 24 + state[4], (8 * state[68]) * 3 / 4, 4);
        for(int j = 0; j < 8; j++)
        {
            g.setClip((48 + j * 8) * 3 / 4 + state[3], 24 + state[4], (int)(frameData[47] >> 16 & 65535L) * 3 / 4, (int)(frameData[47] & 65535L) * 3 / 4);
            g.drawImage(spriteImages[0], (48 + j * 8) * 3 / 4 + state[3] - (int)(frameData[47] >> 48 & 65535L) * 3 / 4, 24 + state[4] - (int)(frameData[47] >> 32 & 65535L) * 3 / 4, Graphics.LEFT | Graphics.TOP);
            g.setClip(state[3], state[4], 180, 168);
            g.setClip((128 + j * 8) * 3 / 4 + state[3], 24 + state[4], (int)(frameData[48] >> 16 & 65535L) * 3 / 4, (int)(frameData[48] & 65535L) * 3 / 4);
            g.drawImage(spriteImages[0], (128 + j * 8) * 3 / 4 + state[3] - (int)(frameData[48] >> 48 & 65535L) * 3 / 4, 24 + state[4] - (int)(frameData[48] >> 32 & 65535L) * 3 / 4, Graphics.LEFT | Graphics.TOP);
            g.setClip(state[3], state[4], 180, 168);
        }

        drawTileRow(g, 422, 2, 112, 32);
    }

    /**
     * The clip exposes width x height of the image, taken from srcX, srcY.
     */
    public void drawImageClipped(Graphics g, int imageId, int x, int y, int width, int height, int srcX, int srcY)
    {
        // imageId must be 0-7, the size of screenImages. Images load lazily on first use.
        if(screenImages[imageId] == null)
            loadImage(imageId);
        // x and y are pixel offsets in the play area and are not scaled. Example: srcX 30 with x
        // 105 puts the image at 75, so image columns 30-59 appear at 105-134.
        g.setClip(x + state[3], y + state[4], width, height);
        g.drawImage(screenImages[imageId], state[3] + x - srcX, state[4] + y - srcY, Graphics.LEFT | Graphics.TOP);
        g.setClip(state[3], state[4], 180, 168);
    }

    public void drawImageScaled(Graphics g, int imageId, int x, int y)
    {
        if(screenImages[imageId] == null)
            loadImage(imageId);
        // Here x and y are scaled by 3/4. No clip is set, so the whole image draws within the
        // current clip.
        g.drawImage(screenImages[imageId], state[3] + x * 3 / 4, state[4] + y * 3 / 4, Graphics.LEFT | Graphics.TOP);
    }

    public void loadImage(int imageId)
    {
        // Builds /NN.png with two digits for ids below 10: id 4 gives /04.png and 12 gives
        // /12.png. A slot already loaded is kept, and a failed load leaves it null, so the next
        // use tries again.
        String path = "";
        System.out.println("function image id=" + imageId);
        try
        {
            if(screenImages[imageId] == null)
            {
                String number = "";
                if(imageId < 10)
                    number = number + "0" + imageId;
                else
                    number = number + imageId;
                path = path + "/" + number + ".png";
                screenImages[imageId] = Image.createImage(path);
                System.out.println("load IMG id=" + imageId);
            }
        }
        catch(Exception e)
        {
            System.out.println("error loading");
        }
    }

    /**
     * Runs at most one strike test per frame. Normally the player's strike is checked first. With
     * state[29] = 2, or from stage 8 on, the opponent's strike goes first, so it decides a frame
     * where both are live.
     */
    public void updateGame()
    {
        if(state[29] != 2 && state[96] < 8)
        {
            // The player's strike is live when it has a box (state[43]) and a spark y (state[50])
            // and the player is not frozen.
            if(state[43] != 0 && state[51] == 0 && state[50] != 0)
            {
                int attackLeft;
                if(state[45] == 1)
                    attackLeft = state[46] + (((int)(attackBoxes[state[43]] >> 48) & 0xffff) - ((int)(frameData[state[48]] >> 48) & 0xffff));
                else
                    attackLeft = state[46] + ((int)(frameData[state[48]] >> 16) & 0xffff) - (((int)(attackBoxes[state[43]] >> 48) & 0xffff) - ((int)(frameData[state[48]] >> 48) & 0xffff) + ((int)(attackBoxes[state[43]] >> 16) & 0xffff));
                int attackTop = state[47] + (((int)(attackBoxes[state[43]] >> 32) & 0xffff) - ((int)(frameData[state[48]] >> 32) & 0xffff));
                int attackRight = attackLeft + ((int)(attackBoxes[state[43]] >> 16) & 0xffff);
                int attackBottom = attackTop + ((int)(attackBoxes[state[43]]) & 0xffff);
                // The strike is tested against every body box of the opponent's current frame.
                int boxCount = bodyBoxCount[state[74] - state[22]];
                int boxStart = bodyBoxStart[state[74] - state[22]];
                for(int box = 0; box < boxCount; box++)
                {
                    int boxLeft;
                    if(state[71] == 1)
                        boxLeft = state[72] + (((int)(bodyBoxes[boxStart + box] >> 48) & 0xffff) - ((int)(frameData[state[74]] >> 48) & 0xffff));
                    else
                        boxLeft = state[72] + ((int)(frameData[state[74]] >> 16) & 0xffff) - (((int)(bodyBoxes[boxStart + box] >> 48) & 0xffff) - ((int)(frameData[state[74]] >> 48) & 0xffff) + ((int)(bodyBoxes[boxStart + box] >> 16) & 0xffff));
                    int boxTop = state[73] + (((int)(bodyBoxes[boxStart + box] >> 32) & 0xffff) - ((int)(frameData[state[74]] >> 32) & 0xffff));
                    if(attackLeft > boxLeft + ((int)(bodyBoxes[boxStart + box] >> 16) & 0xffff) || attackTop > boxTop + ((int)(bodyBoxes[boxStart + box]) & 0xffff) || attackRight < boxLeft || attackBottom < boxTop)
                        continue;
                    // state[51] = 1 marks a hit that costs the opponent a hit. state[81] = 4 tells
                    // runAi it was struck.
                    state[51] = 1;
                    state[81] = 4;
                    // In stage 6, a strike with spark y 187 against frames 162 or 163 switches the
                    // opponent to frame 165. It costs nothing and reports state[81] = 5.
                    if(state[96] == 6 && state[50] == 187 && (state[74] == 162 || state[74] == 163))
                    {
                        state[74] = 165;
                        state[51] = 2;
                        state[81] = 5;
                    }
                    // In stage 0, striking box 10 adds 2000 << state[29] to this move's points and
                    // shows frame 99.
                    if(state[96] == 0 && boxStart + box == 10)
                    {
                        state[59] += 2000 << state[29];
                        state[74] = 99;
                    }
                    break;
                }

                // Projectiles can be struck too, but that only sets state[51] = 2, so the opponent
                // loses no hit.
                if(state[86] != 0)
                {
                    for(int bullet = 0; bullet < state[86]; bullet++)
                        if(bulletActive[bullet] == 1)
                        {
                            // Only the first body box of each slot's frame is tested. bulletFrame
                            // holds that slot's frame index and must stay within
                            // state[22]..state[22]+15.
                            int bulletBox = bodyBoxStart[bulletFrame[bullet] - state[22]];
                            int boxLeft;
                            if(state[71] == 1)
                                boxLeft = bulletX[bullet] + (((int)(bodyBoxes[bulletBox] >> 48) & 0xffff) - ((int)(frameData[bulletFrame[bullet]] >> 48) & 0xffff));
                            else
                                boxLeft = bulletX[bullet] + ((int)(frameData[bulletFrame[bullet]] >> 16) & 0xffff) - (((int)(bodyBoxes[bulletBox] >> 48) & 0xffff) - ((int)(frameData[bulletFrame[bullet]] >> 48) & 0xffff) + ((int)(bodyBoxes[bulletBox] >> 16) & 0xffff));
                            int boxTop = bulletY[bullet] + (((int)(bodyBoxes[bulletBox] >> 32) & 0xffff) - ((int)(frameData[bulletFrame[bullet]] >> 32) & 0xffff));
                            if(attackLeft > boxLeft + ((int)(bodyBoxes[bulletBox] >> 16) & 0xffff) || attackTop > boxTop + ((int)(bodyBoxes[bulletBox]) & 0xffff) || attackRight < boxLeft || attackBottom < boxTop)
                                continue;
                            state[51] = 2;
                            state[81] = 3;
                            if(state[96] == 1 || state[96] == 7)
                                bulletActive[bullet] = 0;
                            else
                            if(state[96] == 5)
                            {
                                if(state[91] == 0)
                                    bulletDir[bullet] *= -1;
                                state[91] = 2;
                            }
                            break;
                        }

                }
                // Applies a landed strike. state[40] = 1 draws the player on top, and the score or
                // counter changes. Any pending opponent strike is cleared, the opponent shakes by
                // 1, and both sides freeze for four frames.
                if(state[51] != 0)
                {
                    if(state[51] == 1)
                        state[68]--;
                    state[40] = 1;
                    // With state[18] = 2, hits count into state[35] and its best, state[36],
                    // instead of the score.
                    if(state[18] == 2)
                    {
                        state[35]++;
                        if(state[35] > state[36])
                            state[36] = state[35];
                    } else
                    {
                        state[33] += state[59];
                        if(state[33] > 9999999)
                            state[33] = 9999999;
                        if(state[33] > state[34])
                            state[34] = state[33];
                        // Same extra-life rule as step 17: first at 30000, then every 80000.
                        if(state[33] >= 80000 * state[60] + 30000 && state[17] == 0)
                        {
                            state[41]++;
                            if(state[41] > 12)
                                state[41] = 12;
                            state[60]++;
                        }
                    }
                    state[76] = 0;
                    state[69] = 0;
                    if(state[68] % 2 == 0)
                        state[72]++;
                    else
                        state[72]--;
                    state[51] = 4;
                    state[77] = 4;
                }
                return;
            }
            // The opponent's strike is live when runAi has set a box (state[69]) and a spark y
            // (state[76]) and the opponent is not frozen. The box is mirrored by state[71].
            if(state[69] != 0 && state[77] == 0 && state[76] != 0)
            {
                int bodyLeft;
                if(state[71] == 1)
                    bodyLeft = state[72] + (((int)(bodyBoxes[state[69]] >> 48) & 0xffff) - ((int)(frameData[state[74]] >> 48) & 0xffff));
                else
                    bodyLeft = state[72] + ((int)(frameData[state[74]] >> 16) & 0xffff) - (((int)(bodyBoxes[state[69]] >> 48) & 0xffff) - ((int)(frameData[state[74]] >> 48) & 0xffff) + ((int)(bodyBoxes[state[69]] >> 16) & 0xffff));
                int bodyTop = state[73] + (((int)(bodyBoxes[state[69]] >> 32) & 0xffff) - ((int)(frameData[state[74]] >> 32) & 0xffff));
                int bodyRight = bodyLeft + ((int)(bodyBoxes[state[69]] >> 16) & 0xffff);
                int bodyBottom = bodyTop + ((int)(bodyBoxes[state[69]]) & 0xffff);
                int boxCount = attackBoxCount[state[48] - state[21]];
                int boxStart = attackBoxStart[state[48] - state[21]];
                for(int box = 0; box < boxCount; box++)
                {
                    int boxLeft;
                    if(state[45] == 1)
                        boxLeft = state[46] + (((int)(attackBoxes[boxStart + box] >> 48) & 0xffff) - ((int)(frameData[state[48]] >> 48) & 0xffff));
                    else
                        boxLeft = state[46] + ((int)(frameData[state[48]] >> 16) & 0xffff) - (((int)(attackBoxes[boxStart + box] >> 48) & 0xffff) - ((int)(frameData[state[48]] >> 48) & 0xffff) + ((int)(attackBoxes[boxStart + box] >> 16) & 0xffff));
                    int boxTop = state[47] + (((int)(attackBoxes[boxStart + box] >> 32) & 0xffff) - ((int)(frameData[state[48]] >> 32) & 0xffff));
                    if(bodyLeft > boxLeft + ((int)(attackBoxes[boxStart + box] >> 16) & 0xffff) || bodyTop > boxTop + ((int)(attackBoxes[boxStart + box]) & 0xffff) || bodyRight < boxLeft || bodyBottom < boxTop)
                        continue;
                    // The player loses one hit, and its own strike is cancelled.
                    state[42]--;
                    state[81] = 2;
                    state[40] = -1;
                    state[50] = 0;
                    state[43] = 0;
                    if(state[42] % 2 == 0)
                        state[46]++;
                    else
                        state[46]--;
                    state[51] = 4;
                    state[77] = 4;
                    break;
                }

                // With no hit this frame the strike is dropped, so each opponent strike is tested
                // on one frame only.
                if(state[77] == 0)
                {
                    state[69] = 0;
                    state[76] = 0;
                }
                return;
            }
        } else
        {
            // Runs the same two tests in the other order.
            if(state[69] != 0 && state[77] == 0 && state[76] != 0)
            {
                int bodyLeft;
                if(state[71] == 1)
                    bodyLeft = state[72] + (((int)(bodyBoxes[state[69]] >> 48) & 0xffff) - ((int)(frameData[state[74]] >> 48) & 0xffff));
                else
                    bodyLeft = state[72] + ((int)(frameData[state[74]] >> 16) & 0xffff) - (((int)(bodyBoxes[state[69]] >> 48) & 0xffff) - ((int)(frameData[state[74]] >> 48) & 0xffff) + ((int)(bodyBoxes[state[69]] >> 16) & 0xffff));
                int bodyTop = state[73] + (((int)(bodyBoxes[state[69]] >> 32) & 0xffff) - ((int)(frameData[state[74]] >> 32) & 0xffff));
                int bodyRight = bodyLeft + ((int)(bodyBoxes[state[69]] >> 16) & 0xffff);
                int bodyBottom = bodyTop + ((int)(bodyBoxes[state[69]]) & 0xffff);
                int boxCount = attackBoxCount[state[48] - state[21]];
                int boxStart = attackBoxStart[state[48] - state[21]];
                for(int box = 0; box < boxCount; box++)
                {
                    int boxLeft;
                    if(state[45] == 1)
                        boxLeft = state[46] + (((int)(attackBoxes[boxStart + box] >> 48) & 0xffff) - ((int)(frameData[state[48]] >> 48) & 0xffff));
                    else
                        boxLeft = state[46] + ((int)(frameData[state[48]] >> 16) & 0xffff) - (((int)(attackBoxes[boxStart + box] >> 48) & 0xffff) - ((int)(frameData[state[48]] >> 48) & 0xffff) + ((int)(attackBoxes[boxStart + box] >> 16) & 0xffff));
                    int boxTop = state[47] + (((int)(attackBoxes[boxStart + box] >> 32) & 0xffff) - ((int)(frameData[state[48]] >> 32) & 0xffff));
                    if(bodyLeft > boxLeft + ((int)(attackBoxes[boxStart + box] >> 16) & 0xffff) || bodyTop > boxTop + ((int)(attackBoxes[boxStart + box]) & 0xffff) || bodyRight < boxLeft || bodyBottom < boxTop)
                        continue;
                    state[42]--;
                    state[81] = 2;
                    state[40] = -1;
                    state[50] = 0;
                    state[43] = 0;
                    if(state[42] % 2 == 0)
                        state[46]++;
                    else
                        state[46]--;
                    state[51] = 4;
                    state[77] = 4;
                    break;
                }

                if(state[77] == 0)
                {
                    state[69] = 0;
                    state[76] = 0;
                }
                return;
            }
            if(state[43] != 0 && state[51] == 0 && state[50] != 0)
            {
                int attackLeft;
                if(state[45] == 1)
                    attackLeft = state[46] + (((int)(attackBoxes[state[43]] >> 48) & 0xffff) - ((int)(frameData[state[48]] >> 48) & 0xffff));
                else
                    attackLeft = state[46] + ((int)(frameData[state[48]] >> 16) & 0xffff) - (((int)(attackBoxes[state[43]] >> 48) & 0xffff) - ((int)(frameData[state[48]] >> 48) & 0xffff) + ((int)(attackBoxes[state[43]] >> 16) & 0xffff));
                int attackTop = state[47] + (((int)(attackBoxes[state[43]] >> 32) & 0xffff) - ((int)(frameData[state[48]] >> 32) & 0xffff));
                int attackRight = attackLeft + ((int)(attackBoxes[state[43]] >> 16) & 0xffff);
                int attackBottom = attackTop + ((int)(attackBoxes[state[43]]) & 0xffff);
                int boxCount = bodyBoxCount[state[74] - state[22]];
                int boxStart = bodyBoxStart[state[74] - state[22]];
                for(int box = 0; box < boxCount; box++)
                {
                    int boxLeft;
                    if(state[71] == 1)
                        boxLeft = state[72] + (((int)(bodyBoxes[boxStart + box] >> 48) & 0xffff) - ((int)(frameData[state[74]] >> 48) & 0xffff));
                    else
                        boxLeft = state[72] + ((int)(frameData[state[74]] >> 16) & 0xffff) - (((int)(bodyBoxes[boxStart + box] >> 48) & 0xffff) - ((int)(frameData[state[74]] >> 48) & 0xffff) + ((int)(bodyBoxes[boxStart + box] >> 16) & 0xffff));
                    int boxTop = state[73] + (((int)(bodyBoxes[boxStart + box] >> 32) & 0xffff) - ((int)(frameData[state[74]] >> 32) & 0xffff));
                    if(attackLeft > boxLeft + ((int)(bodyBoxes[boxStart + box] >> 16) & 0xffff) || attackTop > boxTop + ((int)(bodyBoxes[boxStart + box]) & 0xffff) || attackRight < boxLeft || attackBottom < boxTop)
                        continue;
                    state[51] = 1;
                    state[81] = 4;
                    if(state[96] == 6 && state[50] == 187 && (state[74] == 162 || state[74] == 163))
                    {
                        state[74] = 165;
                        state[51] = 2;
                        state[81] = 5;
                    }
                    if(state[96] == 0 && boxStart + box == 10)
                    {
                        state[59] += 2000 << state[29];
                        state[74] = 99;
                    }
                    break;
                }

                if(state[86] != 0)
                {
                    for(int bullet = 0; bullet < state[86]; bullet++)
                        if(bulletActive[bullet] == 1)
                        {
                            int bulletBox = bodyBoxStart[bulletFrame[bullet] - state[22]];
                            int boxLeft;
                            if(state[71] == 1)
                                boxLeft = bulletX[bullet] + (((int)(bodyBoxes[bulletBox] >> 48) & 0xffff) - ((int)(frameData[bulletFrame[bullet]] >> 48) & 0xffff));
                            else
                                boxLeft = bulletX[bullet] + ((int)(frameData[bulletFrame[bullet]] >> 16) & 0xffff) - (((int)(bodyBoxes[bulletBox] >> 48) & 0xffff) - ((int)(frameData[bulletFrame[bullet]] >> 48) & 0xffff) + ((int)(bodyBoxes[bulletBox] >> 16) & 0xffff));
                            int boxTop = bulletY[bullet] + (((int)(bodyBoxes[bulletBox] >> 32) & 0xffff) - ((int)(frameData[bulletFrame[bullet]] >> 32) & 0xffff));
                            if(attackLeft > boxLeft + ((int)(bodyBoxes[bulletBox] >> 16) & 0xffff) || attackTop > boxTop + ((int)(bodyBoxes[bulletBox]) & 0xffff) || attackRight < boxLeft || attackBottom < boxTop)
                                continue;
                            state[51] = 2;
                            state[81] = 3;
                            if(state[96] == 1 || state[96] == 7 || state[96] == 30)
                                bulletActive[bullet] = 0;
                            else
                            if(state[96] == 5)
                            {
                                if(state[91] == 0)
                                    bulletDir[bullet] *= -1;
                                state[91] = 2;
                            }
                            break;
                        }

                }
                if(state[51] != 0)
                {
                    if(state[51] == 1)
                        state[68]--;
                    state[40] = 1;
                    if(state[18] == 2)
                    {
                        state[35]++;
                        if(state[35] > state[36])
                            state[36] = state[35];
                    } else
                    {
                        state[33] += state[59];
                        if(state[33] > 9999999)
                            state[33] = 9999999;
                        if(state[33] > state[34])
                            state[34] = state[33];
                        if(state[33] >= 80000 * state[60] + 30000 && state[17] == 0)
                        {
                            state[41]++;
                            if(state[41] > 12)
                                state[41] = 12;
                            state[60]++;
                        }
                    }
                    state[76] = 0;
                    state[69] = 0;
                    if(state[68] % 2 == 0)
                        state[72]++;
                    else
                        state[72]--;
                    state[51] = 4;
                    state[77] = 4;
                }
                return;
            }
        }
    }

  /**
   * Turns key edges into a move request in state[49] while no move is running (state[53] = 0).
   * Codes are relative to facing: 1 up, 2 and 8 up toward and away, 3 and 7 toward and away, 4 and
   * 6 low toward and away, 5 down. The cases compare whole masks, so two keys held together, for
   * example 8|32 = 40, match no case.
   */
  public void updateControls()
  {
    if (state[53] == 0)
    {
      // Releasing 1, 3 or up ends request 9 and returns to standing.
      switch (state[102])
      {
        case 1:
        case 4:
          if (state[49] == 9)
          {
            state[48] = 56;
            state[49] = 0;
          }
          break;

        case 2:
        case 512:
          if (state[49] == 9)
          {
            state[48] = 56;
            state[49] = 0;
          }
          break;

        case 8:
        case 32:
        case 1024:
        case 2048:
          // Releasing a direction while up is pressed or held starts request 1. While down is
          // held, it sets request 5.
          if (state[101] == 512 || state[103] == 512
              || state[101] == 2 || state[103] == 2)
          {
            state[49] = 1;
            state[53] = 0;
          }
          if (state[103] == 128 || state[103] == 4096)
          {
            state[49] = 5;
          }
          break;

        // Releasing a fire key schedules a three-frame stand followed by a synthetic press: 16 for
        // the first key group, 32768 for star and pound.
        case 16:
        case 8192:
        case 16384:
          state[56] = 3;
          state[57] = 0;
          break;

        case 32768:
        case 65536:
          state[56] = 3;
          state[57] = 1;
          break;

        default:
          break;
      }

      // Holding left or right walks 4 per tick and alternates frames 56 and 57 every other tick.
      // In the walker stage, facing follows the walk.
      switch (state[103])
      {
        case 8:
        case 1024:
          state[52]++;
          state[46] -= 4;
          if (state[45] == 1)
            state[49] = 7;
          else
            state[49] = 3;
          if (state[52] % 2 == 0)
          {
            if (state[48] == 56)
              state[48] = 57;
            else
              state[48] = 56;
            state[52] = 0;
          }
          if (state[96] == 4 || state[96] == 31)
            state[45] = -1;
          break;

        case 32:
        case 2048:
          state[52]++;
          state[46] += 4;
          if (state[45] == 1)
            state[49] = 3;
          else
            state[49] = 7;
          if (state[52] % 2 == 0)
          {
            if (state[48] == 56)
              state[48] = 57;
            else
              state[48] = 56;
            state[52] = 0;
          }
          if (state[96] == 4 || state[96] == 31)
            state[45] = 1;
          break;

        case 64:
          if (state[45] == 1)
            state[49] = 6;
          else
            state[49] = 4;
          break;

        case 128:
        case 4096:
          state[49] = 5;
          break;

        case 256:
          if (state[45] == 1)
            state[49] = 4;
          else
            state[49] = 6;
          break;

        default:
          break;
      }

      // Presses set the request directly. Up with a side held picks the diagonal according to
      // facing.
      switch (state[101])
      {
        case 1:
          if (state[45] == 1)
            state[49] = 8;
          else
            state[49] = 2;
          break;

        case 2:
        case 512:
          state[49] = 1;
          if (state[103] == 32 || state[103] == 2048)
          {
            if (state[45] == 1)
              state[49] = 2;
            else
              state[49] = 8;
          }
          else if (state[103] == 8 || state[103] == 1024)
          {
            if (state[45] == 1)
              state[49] = 8;
            else
              state[49] = 2;
          }
          break;

        case 4:
          if (state[45] == 1)
            state[49] = 2;
          else
            state[49] = 8;
          break;

        case 8:
        case 1024:
          // Pressing the side the player faces while up is held sets pose 59 at once. The other
          // side requests 8.
          if (state[103] == 2 || state[103] == 512)
          {
            if (state[45] == 1)
              state[49] = 8;
            else
            {
              state[48] = 59;
              state[55] = 7;
            }
          }
          else if (state[103] == 128 || state[103] == 4096)
          {
            state[46] -= 4;
            if (state[45] == 1)
              state[49] = 6;
            else
              state[49] = 4;
          }
          else
          {
            state[46] -= 4;
            state[48] = 56;
            if (state[45] == 1)
              state[49] = 7;
            else
              state[49] = 3;
          }
          if (state[96] == 4 || state[96] == 31)
            state[45] = -1;
          break;

        case 32:
        case 2048:
          if (state[103] == 2 || state[103] == 512)
          {
            if (state[45] == 1)
            {
              state[48] = 59;
              state[55] = 1;
            }
            else
              state[49] = 8;
          }
          else if (state[103] == 128 || state[103] == 4096)
          {
            state[46] += 4;
            if (state[45] == 1)
              state[49] = 4;
            else
              state[49] = 6;
          }
          else
          {
            state[46] += 4;
            state[48] = 56;
            if (state[45] == 1)
              state[49] = 3;
            else
              state[49] = 7;
          }
          if (state[96] == 4 || state[96] == 31)
            state[45] = 1;
          break;

        case 64:
          // Frame 62 suppresses the 4-unit step for keys 7 and 9.
          if (state[48] != 62)
            state[46] -= 4;
          if (state[45] == 1)
            state[49] = 6;
          else
            state[49] = 4;
          break;

        case 128:
        case 4096:
          state[49] = 5;
          break;

        case 256:
          if (state[48] != 62)
            state[46] += 4;
          if (state[45] == 1)
            state[49] = 4;
          else
            state[49] = 6;
          break;

        default:
          break;
      }

      // state[100] is -1 only when no key was down this frame or last; the player then returns to
      // standing.
      if (state[100] == -1)
        if (state[48] != 56 && state[48] != 57)
        {
          state[48] = 56;
          state[49] = 0;
        }
    }
    // Counts the scheduled stand. On its last frame the synthetic press goes into state[101],
    // which applyActionState reads in the same frame.
    if (state[56] > 0)
    {
      state[56]--;
      state[48] = 56;
      if (state[56] == 0)
        if (state[57] == 0)
          state[101] = 16;
        else
          state[101] = 32768;
    }
  }

  /**
   * Advances the move in state[49] by one tick, using state[53] as its counter, once no scheduled
   * stand is pending. Fire keys (16, 8192, 16384) and the other pair (32768, 65536), pressed or
   * held, pick one of two attacks. Each attack sets state[43] (its box), state[50] (spark y: 173,
   * 187 or 201, top to bottom) and state[59] (points, a base << state[29]).
   */
  public void applyActionState()
  {
    if (state[56] == 0)
    {
      switch (state[49])
      {
        case 1:
        {
          state[48] = 60;
          state[55] = 0;
          state[59] = 1000 << state[29];
          // An attack can start only on the first tick. It leads to state 100, with state[54]
          // naming the key group.
          if (state[53] == 0)
          {
            if (state[101] == 16 || state[101] == 16384
                || state[101] == 8192 || state[103] == 16
                || state[103] == 16384 || state[103] == 8192)
            {
              state[49] = 100;
              state[54] = 0;
              state[53] = 4;
              break;
            }
            if (state[101] == 32768 || state[103] == 32768
                || state[101] == 65536 || state[103] == 65536)
            {
              state[49] = 100;
              state[54] = 1;
              state[53] = 5;
              break;
            }
          }
          // Plain jump: eight ticks of jumpOffsets ending on the start y, then standing.
          if (state[53] < 8)
          {
            state[47] += jumpOffsets[state[53]] << 0;
            state[53]++;
            break;
          }
          else
          {
            state[53] = 0;
            state[48] = 56;
            state[49] = 0;
            break;
          }
        }
        case 2:
        {
          if (state[45] == 1)
            state[55] = 1;
          else
            state[55] = 7;
          state[48] = 60;
          if (state[53] == 0)
          {
            if (state[101] == 16 || state[101] == 16384
                || state[101] == 8192 || state[103] == 16
                || state[103] == 16384 || state[103] == 8192)
            {
              state[59] = 250 << state[29];
              state[49] = 102;
              state[46] += (25*state[45]) << 0;
              state[47] -= 14;
              state[54] = 0;
              state[53] = 5;
              break;
            }
            if (state[101] == 32768 || state[103] == 32768
                || state[101] == 65536 || state[103] == 65536)
            {
              state[59] = 300 << state[29];
              state[48] = 64;
              state[49] = 102;
              state[46] += (24*state[45]) << 0;
              state[47] -= 14;
              state[54] = 1;
              state[53] = 5;
              break;
            }
          }
          // Thirteen ticks of stepX and rotationTable: 144 units along facing, ending on the start
          // y.
          if (state[53] < 13)
          {
            state[46] += (stepX[state[53]]*state[45]) << 0;
            state[47] += rotationTable[state[53]] << 0;
            state[53]++;
            break;
          }
          else
          {
            state[53] = 0;
            state[48] = 56;
            state[49] = 0;
            break;
          }
        }
        case 3:
        {
          if (state[45] == 1)
            state[55] = 2;
          else
            state[55] = 6;
          state[59] = 250 << state[29];
          // Attacks from a step lunge 12 along facing and hold 3 ticks in state 200. When both key
          // groups are down, the second block wins.
          if (state[101] == 16 || state[101] == 16384
              || state[101] == 8192 || state[103] == 16
              || state[103] == 16384 || state[103] == 8192)
          {
            state[48] = 75;
            state[43] = 39;
            state[49] = 200;
            state[46] += (12*state[45]) << 0;
            state[53] = 3;
            state[50] = 187;
          }
          if (state[101] == 32768 || state[103] == 32768 || state[101] == 65536 || state[103] == 65536)
          {
            state[48] = 66;
            state[43] = 19;
            state[49] = 200;
            state[46] += (12*state[45]) << 0;
            state[53] = 3;
            state[50] = 187;
          }
          break;
        }
        case 4:
        {
          if (state[45] == 1)
            state[55] = 3;
          else
            state[55] = 5;
          state[48] = 62;
          state[59] = 450 << state[29];
          // From request 4, the first group uses box 41 with spark y 187, and the second uses box
          // 21 with 201.
          if (state[101] == 16 || state[101] == 16384
              || state[101] == 8192 || state[103] == 16
              || state[103] == 16384 || state[103] == 8192)
          {
            state[48] = 76;
            state[43] = 41;
            state[49] = 200;
            state[46] += (12*state[45]) << 0;
            state[53] = 3;
            state[50] = 187;
          }
          if (state[101] == 32768 || state[103] == 32768 || state[101] == 65536 || state[103] == 65536)
          {
            state[48] = 67;
            state[43] = 21;
            state[49] = 200;
            state[46] += (12*state[45]) << 0;
            state[53] = 3;
            state[50] = 201;
          }
          break;
        }
        case 5:
        {
          state[55] = 4;
          state[48] = 61;
          state[59] = 350 << state[29];
          if (state[101] == 16 || state[101] == 16384
              || state[101] == 8192 || state[103] == 16
              || state[103] == 16384 || state[103] == 8192)
          {
            state[48] = 77;
            state[43] = 43;
            state[49] = 200;
            state[46] += (16*state[45]) << 0;
            state[53] = 3;
            state[50] = 201;
          }
          if (state[101] == 32768 || state[103] == 32768 || state[101] == 65536 || state[103] == 65536)
          {
            state[48] = 68;
            state[43] = 23;
            state[49] = 200;
            state[46] += (16*state[45]) << 0;
            state[53] = 3;
            state[50] = 201;
          }
          break;
        }
        case 6:
        {
          if (state[45] == 1)
            state[55] = 5;
          else
            state[55] = 3;
          state[48] = 62;
          state[59] = 500 << state[29];
          if (state[101] == 16 || state[101] == 16384
              || state[101] == 8192 || state[103] == 16
              || state[103] == 16384 || state[103] == 8192)
          {
            state[48] = 83;
            state[43] = 53;
            state[49] = 200;
            state[46] += (20*state[45]) << 0;
            state[53] = 3;
            state[50] = 187;
          }
          if (state[101] == 32768 || state[103] == 32768 || state[101] == 65536 || state[103] == 65536)
          {
            state[48] = 69;
            state[43] = 25;
            state[49] = 200;
            state[46] += (20*state[45]) << 0;
            state[53] = 3;
            state[50] = 173;
          }
          break;
        }
        case 7:
        {
          if (state[45] == 1)
            state[55] = 6;
          else
            state[55] = 2;
          state[59] = 1000 << state[29];
          if (state[101] == 16 || state[101] == 16384
              || state[101] == 8192 || state[103] == 16
              || state[103] == 16384 || state[103] == 8192)
          {
            state[48] = 78;
            state[43] = 45;
            state[49] = 200;
            state[46] += (20*state[45]) << 0;
            state[53] = 3;
            state[50] = 173;
          }
          if (state[101] == 32768 || state[103] == 32768 || state[101] == 65536 || state[103] == 65536)
          {
            state[48] = 70;
            state[43] = 29;
            state[49] = 200;
            state[46] += (20*state[45]) << 0;
            state[53] = 3;
            state[50] = 173;
          }
          break;
        }
        case 8:
        {
          if (state[45] == 1)
            state[55] = 7;
          else
            state[55] = 1;
          state[48] = 59;
          state[59] = 1000 << state[29];
          // Without either key group, the request becomes 9 (frame 58), held until updateControls
          // sees the release.
          if (state[101] == 16 || state[101] == 16384
              || state[101] == 8192 || state[103] == 16
              || state[103] == 16384 || state[103] == 8192)
          {
            state[48] = 79;
            state[49] = 106;
            state[46] += (11*state[45]) << 0;
            state[54] = 0;
            state[53] = 4;
          }
          else if (state[101] == 32768 || state[103] == 32768
              || state[101] == 65536 || state[103] == 65536)
          {
            state[48] = 56;
            state[49] = 106;
            state[46] += (5*state[45]) << 0;
            state[47] -= 10;
            state[54] = 1;
            state[53] = 5;
          }
          else
            state[49] = 9;
          break;
        }
        case 9:
        {
          state[48] = 58;
          break;
        }
        case 100:
        {
          // Jump attack: it rises 14 (or 6) and holds for the count set in request 1, then state
          // 101 lands by the same amount, so y ends where it started. With count 4, the pose holds
          // one tick in state 100 and three in 101, the last of which lands.
          if (state[54] == 0)
          {
            state[48] = 73;
            state[43] = 34;
            state[46] += (17*state[45]) << 0;
            state[47] -= 14;
          }
          else
          {
            state[48] = 63;
            state[43] = 14;
            state[46] += (16*state[45]) << 0;
            state[47] -= 6;
          }
          state[49] = 101;
          state[53]--;
          state[50] = 173;
          break;
        }
        case 101:
        {
          if (state[53] <= 1)
          {
            state[48] = 60;
            if (state[54] == 0)
              state[47] += 14;
            else
              state[47] += 6;
            state[49] = 999;
            break;
          }
          else
          {
            state[53]--;
            break;
          }
        }
        case 102:
        {
          // The flip attack continues through states 102-105. For both groups the y changes sum to
          // zero: -14 -14 +10 -10 +28 and -14 -8 +10 +12.
          if (state[54] == 0)
          {
            state[48] = 61;
            state[49] = 103;
            state[47] -= 14;
          }
          else
          {
            state[48] = 65;
            state[43] = 17;
            state[49] = 103;
            state[47] -= 8;
            state[50] = 173;
          }
          state[53]--;
          break;
        }
        case 103:
        {
          if (state[53] <= 2)
          {
            if (state[54] == 0)
            {
              state[48] = 74;
              state[43] = 36;
              state[47] += 10;
              state[50] = 173;
            }
            else
            {
              state[48] = 64;
              state[43] = 0;
              state[50] = 0;
            }
            state[49] = 104;
            break;
          }
          else
          {
            state[53]--;
            break;
          }
        }
        case 104:
        {
          if (state[54] == 0)
  {
            state[48] = 60;
            state[47] -= 10;
          }
          else
            state[47] += 10;
          state[49] = 105;
          state[53]--;
          break;
        }
        case 105:
        {
          if (state[54] == 0)
          {
            state[46] += (11*state[45]) << 0;
            state[47] += 28;
          }
          else
          {
            state[46] += (9*state[45]) << 0;
            state[47] += 12;
          }
          state[49] = 999;
          break;
        }
        case 106:
        {
          // Back-jump attack: the first group waits until the count falls to 2, strikes, then
          // steps back 16. The second group strikes on the next tick and lands through 108 and
          // 109, with y changes of -10 -6 +6 +10 summing to zero.
          if (state[54] == 0)
          {
            if (state[53] <= 2)
            {
              state[48] = 80;
              state[43] = 48;
              state[49] = 107;
              state[46] += (11*state[45]) << 0;
              state[50] = 173;
              break;
            }
          }
          else
          {
            state[48] = 71;
            state[49] = 107;
            state[46] += (5*state[45]) << 0;
            state[47] -= 6;
          }
          state[53]--;
          break;
        }
        case 107:
        {
          if (state[54] == 0)
          {
            state[48] = 58;
            state[49] = 999;
            state[46] -= (16*state[45]) << 0;
          }
          else
          {
            state[48] = 72;
            state[43] = 32;
            state[49] = 108;
            state[46] += (7*state[45]) << 0;
            state[50] = 173;
          }
          state[53]--;
          break;
        }
        case 108:
        {
          state[49] = 109;
          state[46] += (6*state[45]) << 0;
          state[47] += 6;
          break;
        }
        case 109:
        {
          state[49] = 999;
          state[47] += 10;
          break;
        }
        case 200:
        {
          // Recovery after a ground attack: when the hold ends, the player steps back 16 along
          // facing. With 7 or 9 held, frames 83 and 69 first step 4 back and 76 and 67 step 4
          // forward, so lunges of 20 and 12 end where they began.
          if (state[53] <= 1)
          {
            state[49] = 0;
            state[53] = 0;
            state[43] = 0;
            state[50] = 0;
            if (state[103] == 64 || state[103] == 256)
            {
              if (state[48] == 83 || state[48] == 69)
                state[46] -= (4*state[45]) << 0;
              else if (state[48] == 76 || state[48] == 67)
                state[46] += (4*state[45]) << 0;
              state[48] = 62;
            }
            else if (state[103] == 128 || state[103] == 4096)
              state[48] = 61;
            else
              state[48] = 56;
            state[46] -= (16*state[45]) << 0;
            break;
          }
          else
          {
            state[53]--;
            break;
          }
        }
        case 999:
        {
          // Ends any move: standing frame, no request, no counter, no strike box and no spark.
          state[48] = 56;
          state[49] = 0;
          state[53] = 0;
          state[43] = 0;
          state[50] = 0;
          break;
        }
        default:
          break;
      }
    }
  }

	/**
	 * Advances the opponent by one tick; the behaviour set is chosen by
	 * state[96], the current action by state[75].
	 */
	public void runAi() {
		int index = 0;
		// Turns to face the player only between actions: -1 when the player is to the right.
		if (state[75] == 0) {
			if (state[46] > state[72]) {
				state[71] = -1;
			} else {
				state[71] = 1;
			}
		}

		// nextInt() % 128 lies in -127..127 and fits in a byte, so roll can be negative. roll % n
		// is then negative as well, and every test of the form roll % n < k with k of 1 or more
		// passes.
		byte roll = (byte) (random.nextInt() % 128);

		// state[79] is a cooldown left over when the opponent was stopped at an edge. Choices that
		// need it at 0 wait until it runs out.
		if (state[79] > 0) {
			state[79]--;
		}

		switch (state[96]) {
		case 0:
			// Stage 0 choices in priority order: back away after being struck, a pending push from
			// state[80], leaving an edge, long-range jumps, a random low jump, a response to the
			// player's request 2, close strikes, and otherwise walking.
			if (state[75] == 0) {
				// Once either side has lost a hit, state[82] raises the walking speed from 2 to 6
				// per tick.
				if (state[42] != 8 || state[68] != 8) {
					state[82] = 1;
				}
				if (state[81] == 1 || state[81] == 2 || state[81] == 4) {
					state[78] = 2;
					state[75] = 6;
					state[81] = 0;
				} else if (state[80] > 0) {
					state[78] = state[80];
					state[75] = 7;
					state[80] = 0;
				} else if (state[72] < 24 || state[72] > 184) {
					// Within 24 of an edge it faces away from that edge and starts the jump,
					// keeping roll % 7 ticks of push for its next choice.
					if (state[72] < 24) {
						state[71] = -1;
					} else {
						state[71] = 1;
					}
					state[84] = 0;
					state[83] = 0;
					state[75] = 2;
					state[80] = roll % 7;
				} else if (abs(state[46] - state[72]) > 72) {
					state[84] = 0;
					state[83] = 0;
					state[75] = 2;
					if (roll % 7 == 0) {
						state[75] = 4;
					}
				} else if (abs(state[46] - state[72]) < 48 && roll % 12 == 0) {
					state[84] = 0;
					state[83] = 0;
					state[75] = 4;
				} else if (abs(state[46] - state[72]) < 32 && state[49] == 2
						&& state[79] == 0) {
					state[75] = 6;
					state[78] = 13;
					state[80] = 0;
				} else if (abs(state[46] - state[72]) < 48
						&& state[83] == 0) {
					// Close strikes step 16 toward the player and set a body box (state[69]) and a
					// spark y (state[76]) for updateGame. state[83] is the hold before cases 8-10
					// return to frame 92.
					if (roll % 10 < 3) {
						state[72] -= 16 * state[71];
						state[74] = 94;
						state[83] = 5;
						state[75] = 8;
						state[69] = 11;
						state[76] = 173;
						state[81] = 1;
					} else if (roll % 10 < 8) {
						state[72] -= 16 * state[71];
						state[74] = 95;
						state[83] = 4;
						state[75] = 9;
						state[69] = 14;
						state[76] = 187;
						state[81] = 1;
					} else {
						state[74] = 96;
						state[83] = 4;
						state[75] = 10;
						state[69] = 16;
						state[76] = 201;
						state[81] = 1;
					}
				} else {
					state[75] = 1;
				}
			}
			switch (state[75]) {
			case 1:
				// Walks toward the player, but undoes the step once within 16.
				if (state[82] == 0) {
					state[72] -= 2 * state[71];
					if (abs(state[46] - state[72]) <= 16) {
						state[72] -= 2 * state[71] * -1;
					}
				} else {
					state[72] -= 6 * state[71];
					if (abs(state[46] - state[72]) <= 16) {
						state[72] -= 6 * state[71] * -1;
					}
				}
				state[75] = 0;
				state[83]++;
				if (state[83] % 2 == 0) {
					state[84]++;
				}
				// Walk frames come from run 0 and advance every second tick.
				if ((animTable[0] & 0xFF) <= state[84]) {
					state[84] = 0;
					state[83] = 0;
				}
				state[74] = frameSequence[((animTable[0] & 0xFF00) >> 8)
						+ state[84]];
				break;
			case 2:
			// A four-tick wind-up on run 4. Case 3 then rises 16 for 10 ticks, or case 5 drops 10
			// for 4.
			case 4:
				state[74] = frameSequence[((animTable[4] & 0xFF00) >> 8)
						+ state[84]];
				state[83]++;
				if (state[83] >= 4) {
					if (state[75] == 2) {
						state[78] = 10;
						state[75] = 3;
					} else {
						state[78] = 4;
						state[75] = 5;
					}
					state[84]++;
				}
				break;
			case 3:
			case 5:
				// The rise or drop is applied once, on the first tick, while state[83] is still
				// above 0.
				if (state[83] > 0) {
					state[83] = 0;
					if (state[75] == 3) {
						state[73] -= 16;
					} else {
						state[73] += 10;
					}
				}
				if (state[81] == 2) {
					state[78] = 0;
				} else {
					state[74] = frameSequence[((animTable[4] & 0xFF00) >> 8)
							+ state[84]];
					// Moves 12 per tick toward the player with box 21 live. It ends when the ticks
					// run out or x leaves 8..200, restoring y.
					state[72] -= 12 * state[71];
				}
				state[69] = 21;
				state[81] = 1;
				if (state[75] == 3) {
					state[76] = 171;
				} else {
					state[76] = 187;
				}
				if (state[78] <= 0
						|| (state[78] > 0 && (state[72] < 8 || state[72] > 200))) {
					if (state[75] == 3) {
						state[73] += 16;
					} else {
						state[73] -= 10;
					}
					state[75] = 0;
					state[74] = 92;
					state[84] = 0;
					state[78] = 0;
					state[83] = 0;
					state[69] = 0;
					state[81] = 0;
					state[76] = 0;
				}
				state[78]--;
				break;
			case 6:
			case 7:
				state[84]++;
				if ((animTable[0] & 0xFF) <= state[84]) {
					state[84] = 0;
				}
				if (state[78] > 0) {
					if (state[75] == 6) {
						// Case 6 moves away from the player while within 72, and case 7 moves
						// toward it. Reaching an edge stops the move and passes the remaining
						// ticks to the state[79] cooldown.
						if (abs(state[46] - state[72]) < 72) {
							state[72] += 12 * state[71];
						} else {
							state[78] = 0;
						}
					} else {
						state[72] -= 12 * state[71];
					}
					if (state[71] == 1) {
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
				if (state[78] <= 0) {
					state[75] = 0;
					state[74] = 92;
					state[84] = 0;
					state[78] = 0;
					state[83] = 0;
				}
				state[78]--;
				state[74] = frameSequence[((animTable[0] & 0xFF00) >> 8)
						+ state[84]];
				break;
			case 8:
			case 9:
			case 10:
				stepWait(92);
				break;
			}
			break;
		case 1:
			// More projectile slots open as the fight goes on: 2 after 300 ticks, 3 after 600.
			if (state[86] != 3) {
				if (state[8] > 600) {
					state[86] = 3;
				} else if (state[8] > 300) {
					state[86] = 2;
				}
			}
			if (state[75] == 0) {
				if (state[81] == 2 || state[81] == 3 || state[81] == 4) {
					state[78] = 2;
					state[75] = 6;
					state[81] = 0;
				} else if (abs(state[46] - state[72]) > 56) {
					// Far away, it fires from the first free slot, remembered in state[87], at one
					// of three heights. Facing -1 starts the projectile at the far edge of the
					// current frame.
					state[87] = -1;
					for (int i = 0; i < state[86]; i++) {
						if (bulletActive[i] == 0) {
							state[87] = i;
							break;
						}
					}
					if (state[87] != -1) {
						if (roll % 10 < 3) {
							bulletY[state[87]] = 173;
							state[74] = 102;
							state[75] = 1;
						} else if (roll % 10 < 7) {
							bulletY[state[87]] = 187;
							state[74] = 103;
							state[75] = 2;
						} else {
							bulletY[state[87]] = 201;
							state[74] = 104;
							state[75] = 3;
						}
						if (state[71] == 1) {
							bulletX[state[87]] = state[72];
						} else {
							bulletX[state[87]] = state[72]
									+ (int) (frameData[state[74]] >> 16 & 0xFFFFL);
						}
						state[83] = 2;
						bulletFrame[state[87]] = 112;
						bulletDir[state[87]] = state[71];
					} else {
						// With no free slot it waits an even 0-4 ticks, since odd rolls are
						// rounded up.
						state[78] = roll % 5;
						if (state[78] % 2 == 1) {
							state[78]++;
						}
						state[75] = 8;
					}
				} else if (abs(state[46] - state[72]) <= 16) {
					state[75] = 5;
					state[78] = 6;
				} else if (abs(state[46] - state[72]) < 40
						&& state[49] == 2 && state[79] == 0) {
					state[75] = 5;
					state[78] = 13;
				} else if (abs(state[46] - state[72]) <= 16) {
					state[75] = 5;
					state[78] = 6;
				} else if (abs(state[46] - state[72]) < 48
						&& state[83] == 0) {
					if (roll % 10 < 3) {
						state[74] = 105;
						state[83] = 3;
						state[75] = 10;
					} else if (roll % 10 < 7) {
						state[74] = 104;
						state[83] = 4;
						state[75] = 10;
					} else {
						state[74] = 111;
						state[69] = 25;
						state[76] = 201;
						state[83] = 4;
						state[75] = 11;
					}
					// Close strikes repeat state[85] times, 1-3 by roll, or one fewer while the
					// player is in request 2.
					if (roll % 20 < 8) {
						state[85] = 1;
					} else if (roll % 20 < 18) {
						state[85] = 2;
					} else {
						state[85] = 3;
					}
					if (state[49] == 2) {
						state[85]--;
					}
				} else {
					state[78] = 2;
					state[75] = 8;
				}
			}
			switch (state[75]) {
			case 1:
			case 2:
			case 3:
				state[83]--;
				// After the wind-up the projectile goes live with its spark height, and case 4
				// then holds until frame 100 returns.
				if (state[83] <= 0) {
					bulletActive[state[87]] = 1;
					state[83] = 2;
					if (state[75] == 1) {
						state[74] = 106;
						bulletFrameY[state[87]] = 173;
					} else if (state[75] == 2) {
						state[74] = 107;
						bulletFrameY[state[87]] = 187;
					} else {
						state[74] = 108;
						bulletFrameY[state[87]] = 201;
					}
					state[75] = 4;
				}
				break;
			case 4:
				stepWait(100);
				break;
			case 5:
				stepMove(12);
				break;
			case 6:
				stepSlide(12);
				break;
			case 8:
				stepDecay(2);
				break;
			case 10:
				state[83]--;
				if (state[83] <= 0) {
					if (state[74] == 105) {
						state[74] = 109;
						state[69] = 19;
						state[76] = 173;
						state[83] = 4;
						state[75] = 11;
					} else if (state[74] == 104) {
						state[74] = 110;
						state[69] = 22;
						state[76] = 187;
						state[83] = 3;
						state[75] = 11;
					} else {
						state[74] = 111;
						state[69] = 25;
						state[76] = 201;
						state[83] = 4;
						state[75] = 11;
					}
				}
				break;
			case 11:
				state[83]--;
				if (state[83] <= 0) {
					state[85]--;
					// Chains another strike while repeats remain and the last strike was not
					// struck.
					if (state[85] > 0 && state[81] != 2) {
						if (state[74] == 109) {
							state[75] = 10;
							if (roll % 10 < 5) {
								state[83] = 4;
								state[74] = 104;
							} else {
								state[74] = 100;
								state[83] = 2;
							}
						} else if (state[74] == 110) {
							state[75] = 10;
							if (roll % 10 < 5) {
								state[74] = 105;
								state[83] = 3;
							} else {
								state[74] = 100;
								state[83] = 2;
							}
						} else {
							state[75] = 10;
							if (roll % 10 < 5) {
								state[74] = 105;
								state[83] = 3;
							} else {
								state[74] = 104;
								state[83] = 4;
								state[75] = 10;
							}
						}
					} else {
						if (state[81] == 2) {
							state[75] = 0;
						} else {
							state[75] = 8;
							state[78] = roll % 5;
							if (state[78] % 2 == 1) {
								state[78]++;
							}
						}
						state[74] = 100;
						state[84] = 0;
						state[83] = 0;
					}
				}
				break;
			}
			break;
		case 2:
			// state[80] carries memory between choices: 4 after the player jumps straight, so the
			// next strike does not step in; 1, 2 and 3 mark the last action taken.
			if (state[75] == 0) {
				if (state[81] == 2 || state[81] == 4) {
					state[78] = 3;
					state[75] = 6;
					state[81] = 0;
				} else if (roll % 10 < 2
						&& abs(state[46] - state[72]) < 48
						&& state[80] == 0) {
					// Jumps over the player when it is on frame 63 or higher, rising 16 and moving
					// 16 toward it.
					if (state[48] >= 63) {
						state[72] += 16 * state[71];
						state[73] -= 16;
						state[74] = 125;
						state[83] = 3;
						state[75] = 9;
					}
				} else if (abs(state[46] - state[72]) < 40
						&& state[49] == 2 && state[79] == 0) {
					state[75] = 5;
					state[78] = 13;
				} else if (abs(state[46] - state[72]) <= 16) {
					state[75] = 5;
					state[78] = 6;
				} else if (abs(state[46] - state[72]) < 48
						&& state[80] == 0 && state[48] == 60
						&& state[49] == 1) {
					state[80] = 4;
				} else if (abs(state[46] - state[72]) < 56
						&& state[80] == 0
						&& (state[48] == 56 || state[48] == 57)) {
					// With all its hits it first backs off for 2 ticks, then strikes with
					// state[80] = 1.
					if (state[68] == 8) {
						state[75] = 6;
						state[78] = 2;
						state[80] = 1;
					} else if (roll % 10 < 4) {
						state[78] = roll % 7;
						state[83] = state[78];
						state[75] = 2;
					} else if (roll % 10 < 6) {
						state[74] = 128;
						state[83] = 2;
						state[75] = 10;
					} else if (roll % 10 < 8) {
						state[74] = 128;
						state[83] = 3;
						state[75] = 11;
					} else {
						state[74] = 126;
						state[83] = 3;
						state[75] = 10;
					}
				} else if (abs(state[46] - state[72]) < 48
						&& state[83] == 0) {
					if (state[80] == 1) {
						state[74] = 128;
						state[83] = 3;
						state[75] = 11;
					} else if (roll % 10 < 3) {
						state[74] = 128;
						state[83] = 2;
						state[75] = 10;
					} else if (roll % 10 < 7) {
						state[74] = 128;
						state[83] = 3;
						state[75] = 11;
					} else {
						state[74] = 126;
						state[83] = 3;
						state[75] = 10;
					}
				} else {
					state[78] = 2;
					state[75] = 8;
				}
			}
			switch (state[75]) {
			case 1:
				if (state[83] == 0) {
					state[74] = frameSequence[((animTable[1] & 0xFF00) >> 8)
							+ state[84]];
					state[84]++;
					if ((animTable[1] & 0xFF) <= state[84]) {
						state[83] = 12;
					}
				} else {
					state[83]--;
					if (state[83] <= 0) {
						state[75] = 0;
					}
				}
				break;
			case 2:
				state[74] = frameSequence[((animTable[1] & 0xFF00) >> 8)
						+ state[84]];
				state[84]++;
				state[78]--;
				if (state[78] <= 0 || state[83] == 0) {
					state[75] = 0;
					state[74] = 116;
					state[84] = 0;
					state[78] = 0;
					state[83] = 0;
					state[80] = 3;
				}
				break;
			case 5:
				stepMove(12);
				break;
			case 6:
				stepSlide(12);
				break;
			case 8:
				stepDecay(2);
				break;
			case 9:
				state[83]--;
				if (state[83] <= 0) {
					state[72] -= 16 * state[71];
					state[73] += 16;
					state[75] = 0;
					state[74] = 116;
					state[84] = 0;
					state[78] = 0;
					state[83] = 0;
					state[80] = 2;
				}
				break;
			case 10:
			case 11:
				state[83]--;
				if (state[83] <= 0) {
					if (state[74] == 128) {
						if (state[75] == 10) {
							// State 10 steps 16 and state 11 steps 32 toward the player before
							// striking, unless state[80] is 4.
							if (state[80] != 4) {
								state[72] -= 16 * state[71];
							}
							state[74] = 129;
							state[69] = 27;
							state[76] = 173;
						} else {
							if (state[80] != 4) {
								state[72] -= 32 * state[71];
							}
							state[74] = 130;
							state[69] = 30;
							state[76] = 187;
						}
						state[83] = 3;
						state[75] = 12;
					} else {
						state[72] -= 16 * state[71];
						state[74] = 127;
						state[69] = 20;
						state[76] = 201;
						state[83] = 4;
						state[75] = 12;
					}
				}
				break;
			case 12:
				stepWait(116);
				break;
			}
			break;
		case 3:
			// Stage 3 strikes through runs 2-5 (cases 10-13). Every third tick advances the run,
			// the first advance steps 16 in and sets the box, and the end of the run steps back
			// out.
			if (state[75] == 0) {
				if (state[81] == 4) {
					state[78] = 4;
					state[75] = 6;
					state[81] = 0;
				} else if (state[80] == 2) {
					state[80] = 0;
					state[84] = roll % 6;
					state[75] = 2;
				} else if (abs(state[46] - state[72]) <= 16) {
					state[75] = 4;
					state[78] = 6;
				} else if (abs(state[46] - state[72]) > 56) {
					state[84] = 0;
					state[83] = 0;
					state[75] = 1;
				} else if (abs(state[46] - state[72]) < 40) {
					if (roll % 10 < 3) {
						state[84] = 0;
						state[83] = 0;
						state[75] = 10;
					} else if (roll % 10 < 6) {
						state[84] = 0;
						state[83] = 0;
						state[75] = 11;
					} else if (roll % 10 < 8) {
						state[84] = 0;
						state[83] = 0;
						state[75] = 12;
					} else {
						state[84] = 0;
						state[83] = 0;
						state[75] = 13;
					}
				} else {
					state[78] = 2;
					state[75] = 5;
				}
			}
			switch (state[75]) {
			case 1:
				if (state[83] == 0) {
					state[74] = frameSequence[((animTable[1] & 0xFF00) >> 8)
							+ state[84]];
					state[84]++;
					if ((animTable[1] & 0xFF) <= state[84]) {
						state[75] = 3;
						state[84] = 0;
					}
				}
				break;
			case 2:
				if (state[83] == 0) {
					state[74] = frameSequence[((animTable[1] & 0xFF00) >> 8)
							+ state[84]];
					state[84]++;
					if ((animTable[1] & 0xFF) <= state[84]) {
						if (roll % 10 < 7) {
							state[75] = 3;
							state[84] = 0;
						} else {
							state[75] = 0;
							state[84] = 0;
						}
					}
				}
				break;
			case 3:
				// Chases at 10 per tick while more than 40 away, showing frame 134 in place of
				// 131, and stops near an edge.
				if (abs(state[46] - state[72]) > 40) {
					state[74] = frameSequence[((animTable[1] & 0xFF00) >> 8)
							+ state[84]];
					if (state[74] == 131) {
						state[74] = 134;
					}
					state[84]++;
					if ((animTable[1] & 0xFF) <= state[84]) {
						state[75] = 3;
						state[84] = 0;
					}
					state[72] -= 10 * state[71];
					if (state[72] >= 184 || state[72] <= 24) {
						state[75] = 0;
						state[84] = 0;
						state[83] = 0;
					}
				} else if (state[81] == 4) {
					state[78] = 4;
					state[75] = 6;
					state[81] = 0;
				} else {
					state[75] = 11;
					state[84] = 0;
					state[83] = 2;
					state[80] = 1;
				}
				break;
			case 4:
				stepMove(12);
				break;
			case 5:
				stepDecay(2);
				break;
			case 6:
				stepSlide(12);
				break;
			case 10:
				if (state[81] == 4) {
					state[78] = 4;
					state[75] = 6;
					state[81] = 0;
				} else {
					state[83]++;
					if (state[83] % 3 == 0) {
						state[84]++;
						if (state[84] == 1) {
							state[72] -= 16 * state[71];
							state[69] = 17;
							state[76] = 173;
						}
					}
					if ((animTable[2] & 0xFF) <= state[84]) {
						state[84] = 0;
						state[83] = 0;
						state[72] += 16 * state[71];
						if (state[81] != 2) {
							if (state[80] == 2) {
								state[84] = 0;
								state[78] = roll % 4;
								state[75] = 6;
							} else {
								state[75] = 0;
								state[81] = 0;
							}
							state[74] = 131;
						} else if (abs(state[46] - state[72]) < 48) {
							state[75] = 10;
							state[81] = 0;
						} else {
							state[75] = 0;
							state[74] = 131;
							state[81] = 0;
						}
					}
					state[74] = frameSequence[((animTable[2] & 0xFF00) >> 8)
							+ state[84]];
				}
				break;
			case 11:
				if (state[81] == 4) {
					state[78] = 4;
					state[75] = 6;
					state[81] = 0;
				} else {
					state[83]++;
					if (state[83] % 3 == 0) {
						state[84]++;
						if (state[84] == 1) {
							state[72] -= 16 * state[71];
							state[69] = 23;
							state[76] = 187;
						}
					}
					if ((animTable[3] & 0xFF) <= state[84]) {
						state[84] = 0;
						state[72] += 16 * state[71];
						// After case 11, state[80] = 1 chains into case 10 unless the player
						// struck back.
						if (state[80] != 1) {
							state[75] = 0;
							state[83] = 0;
							state[74] = 131;
						} else if (state[81] == 2) {
							state[75] = 11;
							state[83] = 0;
							state[80] = 0;
							state[81] = 0;
						} else {
							state[75] = 10;
							state[83] = 2;
							state[80] = 2;
							state[81] = 0;
						}
					}
					state[74] = frameSequence[((animTable[3] & 0xFF00) >> 8)
							+ state[84]];
				}
				break;
			case 12:
				if (state[81] == 4) {
					state[78] = 4;
					state[75] = 6;
					state[81] = 0;
				} else {
					state[83]++;
					if (state[83] % 3 == 0) {
						state[84]++;
						if (state[84] == 1) {
							state[72] -= 16 * state[71];
							state[69] = 23;
							state[76] = 187;
						}
					}
					if ((animTable[4] & 0xFF) <= state[84]) {
						state[84] = 0;
						state[83] = 0;
						state[72] += 16 * state[71];
						if (state[81] != 2) {
							state[75] = 0;
							state[74] = 131;
							state[81] = 0;
						} else if (abs(state[46] - state[72]) < 48) {
							state[75] = 12;
							state[81] = 0;
						} else {
							state[75] = 0;
							state[74] = 131;
							state[81] = 0;
						}
					}
					state[74] = frameSequence[((animTable[4] & 0xFF00) >> 8)
							+ state[84]];
				}
				break;
			case 13:
				if (state[81] == 4) {
					state[78] = 4;
					state[75] = 6;
					state[81] = 0;
				} else {
					state[83]++;
					if (state[83] % 3 == 0) {
						state[84]++;
						if (state[84] == 1) {
							state[72] -= 16 * state[71];
							state[69] = 20;
							state[76] = 201;
						}
					}
					if ((animTable[5] & 0xFF) <= state[84]) {
						state[84] = 0;
						state[83] = 0;
						state[72] += 16 * state[71];
						if (state[81] != 2) {
							state[75] = 0;
							state[74] = 131;
							state[81] = 0;
						} else if (abs(state[46] - state[72]) < 48) {
							state[75] = 13;
							state[81] = 0;
						} else {
							state[75] = 0;
							state[74] = 131;
							state[81] = 0;
						}
					}
					state[74] = frameSequence[((animTable[5] & 0xFF00) >> 8)
							+ state[84]];
				}
				break;
			}
			break;
		case 4:
			// Stage 4 has no single opponent; each slot is a separate walker.
			for (int i = 0; i < state[86]; i++) {
				// enemyX[] holds each walker's x. Leaving the 0..224 lane retires the walker and
				// clears its hit state.
				if (enemyX[i] > 224 || enemyX[i] < 0) {
					enemyActive[i] = 0;
					enemyHit[i] = 0;
				}
				if (enemyActive[i] == 1) {
					if (enemyHit[i] == 4 || enemyHit[i] == -4) {
						enemyX[i] += 6 * enemyHit[i];
					} else {
						if (abs(state[46] - enemyX[i]) < 40
								&& enemyCounts[i] > 0) {
							// Strike frames change only on even phases, so each pose is held two
							// ticks. enemyCounts[i] counts strikes left and drops by one when frame
							// 144 or 148 is shown; at 2 left the walker also steps 16.
							if (enemyPhase[i] % 2 == 0) {
								if (enemyDir[i] == 1) {
									if (enemyFrame[i] == 145) {
										enemyFrame[i] = 144;
										enemyStrikeBox[i] = 6;
										enemyCommand[i] = 201;
										enemyCounts[i]--;
									} else {
										enemyFrame[i] = 145;
										enemyStrikeBox[i] = 10;
										enemyCommand[i] = 173;
									}
								} else if (enemyFrame[i] == 149) {
									enemyFrame[i] = 148;
									enemyStrikeBox[i] = 17;
									enemyCommand[i] = 201;
									enemyCounts[i]--;
								} else {
									enemyFrame[i] = 149;
									enemyStrikeBox[i] = 21;
									enemyCommand[i] = 173;
								}
								if (enemyCounts[i] == 2) {
									enemyX[i] -= 16 * enemyDir[i];
								}
							}
							enemyPhase[i]++;
							if (enemyHit[i] == 2) {
								enemyStrikeBox[i] = 0;
								enemyCommand[i] = 0;
							}
						} else {
							enemyX[i] -= 6 * enemyDir[i];
							enemyPhase[i]++;
							enemyStrikeBox[i] = 0;
							enemyCommand[i] = 0;
							if (enemyPhase[i] % 2 == 0) {
								if (enemyDir[i] == 1) {
									if (enemyFrame[i] == 142) {
										enemyFrame[i] = 143;
									} else {
										enemyFrame[i] = 142;
									}
								} else if (enemyFrame[i] == 146) {
									enemyFrame[i] = 147;
								} else {
									enemyFrame[i] = 146;
								}
							}
						}
					}
					// A walker that has struck gets new strikes once it is more than 40 away.
					if (enemyHit[i] == 2
							&& abs(state[46] - enemyX[i]) > 40) {
						enemyCounts[i] = roll % 3 + 1;
					}
				} else {
					// Free slots count down state[88], and at 0 a walker spawns and the delay
					// resets to 15. The counter drops once per free slot per tick, so it runs
					// faster when more slots are free.
					if (state[88] <= 0) {
						enemyActive[i] = 1;
						enemyCounts[i] = roll % 3 + 1;
						state[88] = 15;
						enemyPhase[i] = 0;
						enemyStrikeBox[i] = 0;
						enemyCommand[i] = 0;
						// The spawn side leans away from the player. Nearer the right edge the
						// threshold is 3, so a right-side spawn (roll % 10 < 3) is less likely.
						state[106] = abs(state[46] - 224);
						state[107] = abs(state[46] - 0);
						if (state[106] < state[107]) {
							state[106] = -2;
						} else {
							state[106] = 2;
						}
						if (roll % 10 < 5 + state[106]) {
							enemyDir[i] = 1;
							enemyX[i] = 224;
							enemyFrame[i] = 142;
						} else {
							enemyDir[i] = -1;
							enemyX[i] = 0;
							enemyFrame[i] = 146;
						}
					}
					state[88]--;
				}
			}
			break;
		case 5:
			if (state[75] == 0) {
				// Uses stepSlide after being struck from more than 32 away or on state[81] = 4. It
				// responds to the player's request 2, strikes within 24, and throws the chain at
				// 48-128.
				if ((state[81] == 2 && abs(state[46] - state[72]) > 32)
						|| state[81] == 4) {
					state[78] = 2;
					state[84] = 1;
					state[75] = 2;
					state[81] = 0;
				} else if (abs(state[46] - state[72]) < 40
						&& state[49] == 2 && state[79] == 0) {
					state[75] = 3;
					state[84] = 1;
					state[78] = 13;
				} else if (abs(state[46] - state[72]) < 24) {
					if (roll % 10 < 3) {
						state[75] = 3;
						state[84] = 1;
						state[78] = 8;
					} else if (roll % 10 < 7) {
						state[74] = 158;
						state[69] = 18;
						state[76] = 173;
						state[83] = 2;
						state[75] = 11;
					} else {
						state[74] = 154;
						state[69] = 7;
						state[76] = 187;
						state[83] = 3;
						state[75] = 11;
					}
				} else if (abs(state[46] - state[72]) > 48
						&& abs(state[46] - state[72]) < 128) {
					if (state[83] == 0) {
						if (roll % 10 < 3) {
							// The chain starts 1, 15 or 28 below the opponent's y, and 8 inside
							// its frame edge on the facing side.
							bulletY[0] = state[73] + 1;
							bulletFrameY[0] = 173;
							state[74] = 155;
							state[75] = 10;
						} else if (roll % 10 < 7) {
							bulletY[0] = state[73] + 15;
							bulletFrameY[0] = 187;
							state[74] = 156;
							state[75] = 10;
						} else {
							bulletY[0] = state[73] + 28;
							bulletFrameY[0] = 201;
							state[74] = 157;
							state[75] = 10;
						}
						if (state[71] == 1) {
							bulletX[0] = state[72] + 8;
							bulletFrame[0] = 160;
						} else {
							bulletX[0] = state[72]
									+ (int) (frameData[state[74]] >> 16 & 0xFFFFL)
									- 8;
							bulletFrame[0] = 161;
						}
						bulletActive[0] = 1;
						state[91] = 0;
						state[89] = 0;
						state[90] = 0;
						state[83] = 2;
						bulletDir[0] = state[71];
					} else {
						state[78] = 4;
						state[84] = 1;
						state[83] = 0;
						state[75] = 1;
					}
				} else {
					state[78] = 4;
					state[84] = 1;
					state[83] = 0;
					state[75] = 1;
				}
			}
			switch (state[75]) {
			case 1:
				stepDecay(4);
				break;
			case 2:
				stepSlide(12);
				break;
			case 3:
				stepMove(12);
				break;
			case 10:
				// Waits until the chain has come back in, then returns to choosing on frame 153.
				if (state[91] > 0 && state[90] <= 0) {
					state[75] = 0;
					state[74] = 153;
				}
				break;
			case 11:
				stepWait(153);
				break;
			}
			break;
		case 6:
			if (state[75] == 0) {
				// state[81] = 5, the stage 6 case from updateGame, gets either an even-roll
				// stepSlide or an immediate strike.
				if (state[81] == 2 || state[81] == 4) {
					state[78] = 4;
					state[84] = 1;
					state[75] = 2;
					state[81] = 0;
				} else if (state[81] == 5) {
					if (roll % 2 == 0) {
						state[78] = 4;
						state[84] = 1;
						state[75] = 2;
						state[81] = 0;
					} else {
						state[74] = 168;
						state[69] = 19;
						state[76] = 187;
						state[83] = 3;
						state[75] = 12;
					}
				} else if (abs(state[46] - state[72]) <= 16) {
					state[75] = 3;
					state[78] = 4;
				} else if (abs(state[46] - state[72]) < 48) {
					// Three close strike patterns are chosen by roll; the middle one steps 16 in
					// at once.
					if (roll % 10 < 3) {
						state[74] = 164;
						state[83] = 3;
						state[75] = 10;
					} else if (roll % 10 < 8) {
						state[74] = 168;
						state[69] = 19;
						state[76] = 187;
						state[83] = 3;
						state[75] = 12;
						state[72] -= 16 * state[71];
					} else {
						state[74] = 164;
						state[83] = 3;
						state[75] = 11;
					}
				} else if (abs(state[46] - state[72]) < 40
						&& state[49] == 2 && state[79] == 0) {
					state[75] = 3;
					state[84] = 1;
					state[78] = 13;
				} else {
					state[78] = 2;
					state[75] = 1;
				}
			}
			switch (state[75]) {
			case 1:
				stepDecay(2);
				break;
			case 2:
				stepSlide(12);
				break;
			case 3:
				stepMove(12);
				break;
			case 10:
			case 11:
				state[83]--;
				// After the wind-up the strike steps 16 in and holds until frame 162.
				if (state[83] <= 0) {
					if (state[75] == 10) {
						state[74] = 166;
						state[69] = 13;
						state[76] = 173;
					} else {
						state[74] = 167;
						state[69] = 16;
						state[76] = 201;
					}
					state[83] = 2;
					state[75] = 12;
					state[72] -= 16 * state[71];
				}
				break;
			case 12:
				stepWait(162);
				break;
			}
			break;
		case 7:
			// A third slot opens after 300 ticks.
			if (state[86] != 3 && state[8] > 300) {
				state[86] = 3;
			}
			if (state[75] == 0) {
				if (state[81] == 2 || state[81] == 4) {
					state[78] = 2;
					state[84] = 1;
					state[75] = 2;
					state[81] = 0;
				} else if (abs(state[46] - state[72]) < 40
						&& state[49] == 2 && state[79] == 0) {
					state[75] = 3;
					state[78] = 13;
				} else if (abs(state[46] - state[72]) <= 16) {
					state[75] = 3;
					state[78] = 6;
				} else if (abs(state[46] - state[72]) > 56) {
					state[87] = -1;
					for (int i = 0; i < state[86]; i++) {
						if (bulletActive[i] == 0) {
							state[87] = i;
							break;
						}
					}
					if (state[87] != -1) {
						if (roll % 10 < 3) {
							// A thrown object takes arc kind 173, 187 or 201 by roll, starts at
							// the opponent's y, and goes live after 3 ticks.
							enemyCommand[state[87]] = 173;
						} else if (roll % 10 < 7) {
							enemyCommand[state[87]] = 187;
						} else {
							enemyCommand[state[87]] = 201;
						}
						state[74] = 171;
						if (state[71] == 1) {
							bulletX[state[87]] = state[72];
							bulletFrame[state[87]] = 181;
						} else {
							bulletX[state[87]] = state[72]
									+ (int) (frameData[state[74]] >> 16 & 0xFFFFL);
							bulletFrame[state[87]] = 179;
						}
						enemyCounts[state[87]] = 0;
						bulletY[state[87]] = state[73];
						state[75] = 10;
						state[83] = 3;
						bulletDir[state[87]] = state[71];
					} else {
						state[78] = roll % 5;
						if (state[78] % 2 == 1) {
							state[78]++;
						}
						state[75] = 1;
					}
				} else if (abs(state[46] - state[72]) < 48) {
					if (roll % 10 < 3) {
						state[75] = 12;
					} else if (roll % 10 < 7) {
						state[75] = 13;
					} else {
						state[75] = 14;
					}
					state[83] = 2;
					state[74] = 173;
				} else {
					state[78] = 2;
					state[75] = 1;
				}
			}
			switch (state[75]) {
			case 1:
				stepDecay(2);
				break;
			case 2:
				stepSlide(12);
				break;
			case 3:
				stepMove(12);
				break;
			case 10:
				state[83]--;
				if (state[83] <= 0) {
					bulletActive[state[87]] = 1;
					state[83] = 2;
					state[74] = 172;
					state[75] = 15;
				}
				break;
			case 12:
			case 13:
			case 14:
				state[83]--;
				if (state[83] <= 0) {
					if (state[75] == 12) {
						state[74] = 174;
						state[69] = 6;
						state[76] = 173;
					} else if (state[75] == 13) {
						state[74] = 175;
						state[69] = 9;
						state[76] = 187;
					} else {
						state[74] = 176;
						state[69] = 12;
						state[76] = 201;
					}
					// enemyActive[0] and enemyHit[0] count strikes: enemyActive[0] is 0 on the
					// fourth strike and then on every third one after it. On those strikes case 15
					// does not step back, so the opponent keeps the 16 it moved in.
					enemyActive[0] = 0;
					if (enemyHit[0] < 3) {
						enemyActive[0] = 1;
					} else {
						enemyHit[0] = 0;
					}
					enemyHit[0]++;
					state[72] -= 16 * state[71];
					state[83] = 2;
					state[75] = 15;
				}
				break;
			case 15:
				stepWait(169);
				if (state[83] <= 0 && enemyActive[0] == 1) {
					state[72] += 16 * state[71];
				}
				break;
			}
			break;
		case 8:
			if (state[75] == 0) {
				// When struck it backs away from the player: 4 ticks at 16 when within 48 of the
				// edge behind it, otherwise 6 ticks at 12.
				if (state[81] == 2 || state[81] == 4) {
					if (state[71] == 1) {
						if (abs(state[72] + 48) > 200) {
							state[75] = 5;
							state[78] = 4;
						} else {
							state[75] = 3;
							state[78] = 6;
						}
					} else if (state[72] - 48 < 8) {
						state[75] = 5;
						state[78] = 4;
					} else {
						state[75] = 3;
						state[78] = 6;
					}
					state[84] = 1;
					state[81] = 0;
				} else if (abs(state[46] - state[72]) < 32) {
					state[75] = 2;
					state[78] = 4;
				} else if (abs(state[46] - state[72]) < 64
						&& state[48] >= 63) {
					state[75] = 2;
					state[78] = 2;
				} else if (abs(state[46] - state[72]) < 56) {
					if (roll % 10 < 3) {
						state[75] = 10;
					} else if (roll % 10 < 7) {
						state[75] = 11;
					} else {
						state[75] = 12;
					}
					state[72] -= 16 * state[71];
					state[83] = 2;
					state[74] = 184;
				} else {
					state[78] = 4;
					state[75] = 1;
				}
			}
			switch (state[75]) {
			case 1:
				stepDecay(2);
				// enemyCounts[0] counts idle pauses here. After two, the opponent backs off through
				// case 5.
				if (state[78] <= 0 && roll % 10 < 5) {
					enemyCounts[0]++;
					if (enemyCounts[0] >= 2) {
						state[75] = 5;
						state[78] = 2;
						enemyCounts[0] = 0;
					}
				}
				break;
			case 2:
				stepSlide(12);
				if (state[78] <= 0) {
					if (roll % 10 < 1) {
						state[75] = 10;
					} else if (roll % 10 < 7) {
						state[75] = 11;
						if (roll % 10 == 6) {
							state[85] = 1;
						}
					} else {
						state[75] = 12;
						if (roll % 10 == 9) {
							state[85] = 2;
						}
					}
				}
				break;
			case 3:
				stepMove(12);
				break;
			case 5:
				stepSlide(-16);
				break;
			case 10:
			case 11:
			case 12:
				state[83]--;
				if (state[83] <= 0) {
					if (state[75] == 10) {
						state[74] = 185;
						state[69] = 10;
						state[76] = 173;
					} else if (state[75] == 11) {
						state[74] = 190;
						state[69] = 17;
						state[76] = 187;
					} else {
						state[74] = 195;
						state[69] = 25;
						state[76] = 201;
					}
					state[81] = 1;
					state[72] -= 16 * state[71];
					state[83] = 2;
					state[75] = 13;
				}
				break;
			case 13:
				stepWait(182);
				// A follow-up queued in state[85] chains a second strike after the wait.
				if (state[85] == 1) {
					state[75] = 12;
					state[85] = 0;
				} else if (state[85] == 2) {
					state[75] = 11;
					state[85] = 0;
				}
				break;
			}
			break;
		case 9:
			if (state[75] == 0) {
				// When struck at close range it uses stepSlide(16) for one tick, or stepMove(12)
				// for six ticks when within 24 of an edge.
				if (state[81] == 2 && abs(state[46] - state[72]) < 24) {
					if ((state[72] + 24 > 200) || (state[72] - 24 < 8)) {
						state[78] = 6;
						state[75] = 3;
					} else {
						state[78] = 1;
						state[75] = 2;
					}
					state[81] = 0;
				} else if (state[81] == 4) {
					state[78] = 3;
					state[75] = 2;
					state[81] = 0;
				} else if (abs(state[46] - state[72]) < 40
						&& state[49] == 2 && state[79] == 0) {
					state[75] = 3;
					state[78] = 13;
				} else if (abs(state[46] - state[72]) <= 16) {
					state[75] = 3;
					state[78] = 3;
				} else if (abs(state[46] - state[72]) <= 56) {
					state[75] = 10;
					state[74] = 199;
					state[83] = 2;
				} else {
					state[78] = 3;
					state[75] = 1;
				}
			}
			switch (state[75]) {
			case 1:
				stepSlide(-4);
				break;
			case 2:
				stepSlide(16);
				break;
			case 3:
				stepMove(12);
				break;
			case 10:
				state[83]--;
				if (state[83] <= 0) {
					if (roll % 10 < 2) {
						state[74] = 200;
						state[69] = 13;
						state[76] = 173;
					} else if (roll % 10 < 5) {
						state[74] = 201;
						state[69] = 17;
						state[76] = 187;
					} else {
						state[74] = 202;
						state[69] = 21;
						state[76] = 201;
					}
					// Rolls ending in 1, 4 or 9 queue one repeat in state[85].
					if (roll % 10 == 1 || roll % 10 == 4 || roll % 10 == 9) {
						state[85] = 1;
					}
					// enemyX[0] holds the lunge distance: 16 within 40 of state[46] and 32 beyond.
					// It is subtracted at the strike and added back when the wait ends, so nothing
					// may change it in between.
					if (abs(state[46] - state[72]) < 40) {
						enemyX[0] = 16 * state[71];
					} else {
						enemyX[0] = 32 * state[71];
					}
					state[72] -= enemyX[0];
					state[83] = 2;
					state[75] = 13;
				}
				break;
			case 13:
				stepWait(196);
				if (state[83] <= 0) {
					state[72] += enemyX[0];
					if (state[85] != 0) {
						state[85] = 0;
						state[75] = 10;
						state[74] = 199;
						state[83] = 2;
					}
				}
				break;
			}
			break;
		case 10:
			if (state[75] == 0) {
				if (state[81] == 2 && abs(state[46] - state[72]) < 24) {
					if ((state[72] + 24 > 200) || (state[72] - 24 < 8)) {
						state[78] = 6;
						state[75] = 3;
					} else {
						state[78] = 1;
						state[75] = 2;
					}
					state[81] = 0;
				} else if (abs(state[46] - state[72]) < 40
						&& state[49] == 2 && state[79] == 0) {
					state[75] = 3;
					state[78] = 13;
				} else if (abs(state[46] - state[72]) <= 16) {
					state[75] = 3;
					state[78] = 3;
				} else if (enemyActive[0] == 0 && state[68] <= 4
						&& abs(state[46] - state[72]) < 40) {
					// Once state[68] is 4 or less and the player is near, it makes one bounce from
					// run 5 or 6. enemyActive[0] marks the bounce as used until step 14 resets it.
					enemyActive[0] = 1;
					state[84] = 0;
					state[75] = 4 + roll % 2;
				} else if (abs(state[46] - state[72]) < 48) {
					state[75] = 10;
					state[74] = 203;
					state[83] = 2;
				} else {
					state[78] = 3;
					state[75] = 1;
				}
			}
			switch (state[75]) {
			case 1:
				stepSlide(-4);
				break;
			case 2:
				stepSlide(16);
				break;
			case 3:
				stepMove(12);
				break;
			case 4:
				state[74] = frameSequence[((animTable[5] & 0xFF00) >> 8)
						+ state[84]];
				// The y steps 0, -18, -14, -4, +18 and +18 return to the start, while x moves -34
				// * state[71] in total, toward the player.
				state[72] += bounceX[state[84]] * state[71];
				state[73] += bounceY[state[84]];
				state[84]++;
				if ((animTable[5] & 0xFF) <= state[84]) {
					state[75] = 0;
					state[84] = 0;
				}
				break;
			case 5:
				state[74] = frameSequence[((animTable[6] & 0xFF00) >> 8)
						+ state[84]];
				state[72] += dashXOffsets[state[84]] * state[71];
				state[73] += dashYOffsets[state[84]];
				state[84]++;
				if ((animTable[6] & 0xFF) <= state[84]) {
					state[75] = 0;
					state[84] = 0;
				}
				break;
			case 10:
				state[83]--;
				if (state[83] <= 0) {
					if (roll % 10 < 3) {
						state[74] = 209;
						state[69] = 17;
						state[76] = 173;
					} else if (roll % 10 < 7) {
						state[74] = 210;
						state[69] = 20;
						state[76] = 187;
					} else {
						state[74] = 211;
						state[69] = 23;
						state[76] = 201;
					}
					// With state[48] of 63 or more the offset is negated, so the strike steps 8
					// away from state[46]. Case 11 restores x and clears the offset.
					if (state[48] >= 63) {
						enemyX[0] = -(8 * state[71]);
					} else if (abs(state[46] - state[72]) > 32) {
						enemyX[0] = 24 * state[71];
					} else {
						enemyX[0] = 8 * state[71];
					}
					state[72] -= enemyX[0];
					state[83] = 2;
					state[75] = 11;
				}
				break;
			case 11:
				stepWait(203);
				if (state[83] <= 0) {
					state[72] += enemyX[0];
					enemyX[0] = 0;
					// After the strike, a player within 16 gets a stepMove. Otherwise another
					// strike follows only once the bounce has been used and the player is within
					// 40.
					if (abs(state[46] - state[72]) <= 16) {
						state[75] = 3;
						state[78] = 3;
					} else if (enemyActive[0] == 1
							&& abs(state[46] - state[72]) < 40) {
						state[75] = 10;
					}
				}
				break;
			}
			break;
		}
	}

    /**
     * Moves state[72] by speed against state[71] for state[78] ticks. A positive speed moves
     * toward the side the player was on when state[71] was set, and a negative speed moves away.
     * Run 0 advances every second tick.
     */
    public void stepSlide(int speed) {
        state[78]--;
        state[72] -= speed * state[71];
        state[83]++;
        // advance the animation every second tick
        if (state[83] % 2 == 0) {
            state[84]++;
        }
        if ((animTable[0] & 0xff) <= state[84]) {
            state[84] = 0;
            state[83] = 0;
        }
        // With animTable[0] = 0x0A04, state[84] cycles 0-3 and picks frameSequence[10] to
        // frameSequence[13].
        state[74] = frameSequence[((animTable[0] & 0xff00) >> 8) + state[84]];
        // At the end the opponent returns to choosing (state[75] = 0) but keeps its last frame.
        if (state[78] <= 0) {
            state[75] = 0;
            state[83] = 0;
            state[78] = 0;
        }
    }

    /**
     * Moves away from the player by speed per tick while within 72, for state[78] ticks, advancing
     * run 0 every tick. At an edge with more than 3 ticks left it flips state[71] and continues
     * the other way; otherwise the remaining ticks go to the state[79] cooldown.
     */
    public void stepDecay(int speed) {
        state[84]++;
        if ((animTable[0] & 0xff) <= state[84]) {
            state[84] = 0;
        }
        if (state[78] > 0) {
            if (abs(state[46] - state[72]) < 72) {
                state[72] += speed * state[71];
            } else {
                state[78] = 0;
            }
            if (state[71] == 1) {
                if (state[72] > 200) {
                    state[72] = 200;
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
        state[74] = frameSequence[((animTable[0] & 0xff00) >> 8) + state[84]];
        if (state[78] <= 0) {
            state[75] = 0;
            state[84] = 0;
            state[78] = 0;
            state[83] = 0;
        }
    }

    /**
     * Moves away from the player by speed every tick, even on the last one, at any distance and
     * without turning. An edge stops it and passes the remaining ticks to state[79].
     */
    public void stepMove(int speed) {
        state[84]++;
        if ((animTable[0] & 0xff) <= state[84]) {
            state[84] = 0;
        }
        state[72] += speed * state[71];
        if (state[78] > 0) {
            if (state[71] == 1) {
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
        state[74] = frameSequence[((animTable[0] & 0xff00) >> 8) + state[84]];
        if (state[78] <= 0) {
            state[75] = 0;
            state[84] = 0;
            state[78] = 0;
            state[83] = 0;
        }
    }

    /**
     * Counts down the hold in state[83]. At 0 the opponent goes back to choosing on the given
     * frame, and state[80] is cleared.
     */
    public void stepWait(int frame) {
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

    /**
     * Updates one section of recordBuffer, then rewrites record 1 with the first 200 bytes.
     * Section 0 is the packed settings, the unlocked count and state[26]; section 1 is the high
     * score and table; any other value is the two counters. Record 1 must already exist from step
     * 0, and any failure is swallowed.
     */
    public void saveRecord(int section) {
        try {
            if (section == 0) {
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
                    recordBuffer[11 + i * 15] = (byte) (topScores[i] >> 24);
                    recordBuffer[12 + i * 15] = (byte) (topScores[i] >> 16);
                    recordBuffer[13 + i * 15] = (byte) (topScores[i] >> 8);
                    recordBuffer[14 + i * 15] = (byte) topScores[i];
                    recordBuffer[15 + i * 15] = (byte) topScoreLevels[i];
                    for (int j = 0; j < 10; j++) {
                        recordBuffer[16 + i * 15 + j] = (byte) topScoreNames[i][j];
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
            // Opens the store for each save and closes it in finally, even if setRecord fails.
            recordStore = RecordStore.openRecordStore("R", true);
            try {
                recordStore.setRecord(1, recordBuffer, 0, 200);
            } finally {
                recordStore.closeRecordStore();
            }
        } catch (Throwable ex) {}
    }

    /**
     * Ids 0-5 are always queued; others are queued only once effectPlayed is set. paint() starts
     * the queued id on its next frame.
     */
    public void queueSound(int sound) {
        if (sound <= 5 || effectPlayed) {
            queuedSound = sound;
            if (queuedSound >= 0 && queuedSound <= 5) {
                effectPlayed = false;
            }
        }
    }

    public void stopIfPlaying() {
        if (playingSound >= 0) {
            stopSound();
        }
    }

    /**
     * Acts only on a started player. Stopping one of ids 0-5 sets effectPlayed as if it had ended.
     */
    public void stopSound() {
        try {
            if (midiPlayer.getState() == Player.STARTED) {
                midiPlayer.stop();
                midiPlayer.deallocate();
                if (playingSound >= 0 && playingSound <= 5) {
                    effectPlayed = true;
                }
                playingSound = -1;
            }
        } catch (Exception ex) {}
    }

    /**
     * Replaces midiPlayer with a new player for s<id>.mid and starts it once. With sound off the
     * request is dropped. playingSound is copied from queuedSound, so callers set queuedSound to
     * the same id first, as paint() does.
     */
    public void playSound(int sound) {
        try {
            if (soundOn) {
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
                playingSound = queuedSound;
                queuedSound = -1;
            } else {
                queuedSound = -1;
            }
        } catch (Exception ex) {
            System.out.println("PLAY SOUND E " + ex.toString());
        }
    }

    /**
     * END_OF_MEDIA from the current player clears playingSound and sets effectPlayed for ids 0-5.
     * Events from replaced players are ignored, and event is compared by reference with the
     * interface constant.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        System.out.println("playerUpdate() and nowSnd=" + playingSound);
        if (player == midiPlayer && event == END_OF_MEDIA) {
            if (playingSound >= 0 && playingSound <= 5) {
                System.out.println("seFlag=true");
                effectPlayed = true;
            }
            playingSound = -1;
        }
    }

    public void setSoftKeys(int keyL, int keyR) {
        // state[104] and state[105] hold the indices currently shown and must be valid indices
        // into menuCommands.
        removeCommand(menuCommands[state[104]]);
        removeCommand(menuCommands[state[105]]);
        // index 2 is the empty command and is never shown
        if (keyL != 2) {
            addCommand(menuCommands[keyL]);
        }
        if (keyR != 2) {
            addCommand(menuCommands[keyR]);
        }
        // Example: setSoftKeys(1, 3) while paused shows commands 1 and 3, and setSoftKeys(2, 2)
        // clears both sides.
        state[104] = keyL;
        state[105] = keyR;
    }

}
