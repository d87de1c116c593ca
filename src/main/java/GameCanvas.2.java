import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * The whole game runs as a step machine in paint, chosen by state[0]. Logic uses 240×224 units
 * drawn at 3/4 scale into a view offset by state[3] and state[4].
 */
public class GameCanvas extends Canvas implements CommandListener, Runnable, PlayerListener
{
	public int[]					state = new int[108];
	public long[]					timers = new long[2];
	public boolean[]				flags = new boolean[4];
	private static long[]			frameData = new long[225];
	private static long[]			attackBoxes = new long[64];
	private static int[]			attackBoxStart = new int[32];
	private static int[]			attackBoxCount = new int[32];
	private static long[]			bodyBoxes = new long[64];
	private static int[]			bodyBoxStart = new int[16];
	private static int[]			bodyBoxCount = new int[16];
	private static byte[]			levelBytes = new byte[654];
	private static int[]			stageInfo = new int[11];
	private static int[]			stageLayout = new int[64];
	private static int[]			frameSequence = new int[64];
	private static int[]			animTable = new int[9];
	private static int[]			enemyActive2 = new int[5];
	private static int[]			bulletX = new int[5];
	private static int[]			animSteps = new int[5];
	private static int[]			bulletTimer = new int[5];
	private static int[]			bulletFrameY = new int[5];
	private static int[]			bulletDir = new int[5];
	private static int[]			enemyActive = new int[5];
	private static int[]			enemyX = new int[5];
	private static int[]			enemyCounter = new int[5];
	private static int[]			enemyFrame = new int[5];
	private static int[]			enemyCommand = new int[5];
	private static int[]			enemyDir = new int[5];
	private static int[]			enemyStep = new int[5];
	private static int[]			enemyHit = new int[5];
	private static int[]			enemyPhase = new int[5];
	private static int[]			directions = new int[8];
	private static int[]			jumpOffsets = {-12, -14, -20, -6, 6, 20, 14, 12};
	private static int[]			kickX = {-10, -6, -6, -10, 6, 6, -2, -6, -6};
	private static int[]			kickY = {2, -12, -12, -6, 6, -2, -2, 12, 12};
	private static int[]			dropX = {-10, -6, -6, -10, 6, 6, -2, -6, -6, -6};
	private static int[]			dropY = {2, -12, -12, -6, 6, -2, -2, 12, 12, 16};
	private static int[]			shotDx3 = {-10, -6, -6, -10, 6, 6, -2, -6, -6, -6, -6};
	private static int[]			shotDy3 = {2, -12, -12, -6, 6, -2, -2, 12, 12, 12, 14};
	private static int[]			digitValues = new int[6];
	private static int[]			digitWidths = new int[6];
	private static int[]			ids = new int[10];
	private static int[]			levelDelays = new int[10];
	private static int[][]			boardGrid = new int[10][10];
	public boolean					quitSelected = false;

	private boolean	fireHeld, keyHeldFlag, keyHandled;
	public int	keyState;
	private int keyMask;

	private int		pauseTicks, fadeStep;
	private boolean	running = true, sceneEntered;
	private boolean	endMusicPending;

	private static Font							font;
	private static InputStream resourceStream;
	private static byte[]							readBuffer = new byte[256];
	private static RecordStore						recordStore;
	private static byte[]							recordBuffer = new byte[256];
	private static Image[]						spriteImages = new Image[7];
	private static Image[]						enemySprites = new Image[8];

	private boolean	firstRun = true;
	public boolean	exitRequested;
	private int		blinkTimer, scrollY, gcCounter;

	private static int	midiStatus = -1;
	private static int	pendingEvent = -1;
	public Player		midiPlayer;


	@Override
	public void paint(Graphics graphics)
	{
		int i;

		if (this.running)
		{
			this.running = false;
			try
			{
				midiPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("s"+0+".mid"), "audio/midi");
				midiPlayer.deallocate();
				midiPlayer.addPlayerListener(this);
				midiStatus = 0;
			} catch (Exception ex)
			{
				System.out.println("SOUND ERROR " + ex.toString());
			}
		}

		// The previous frame's finishing time becomes this frame's reference, so the pacing loop
		// at the end counts this frame's paint time as part of the slice.
		timers[1] = timers[0];

		// Once gcCounter passes 10, every paint calls System.gc() until something resets it.
		if (++gcCounter > 10)
		{
			System.gc();
		}

		graphics.setFont(font);
		// Edge detection of the key bits: pressed, held, released, idle
		state[101] = ~state[99] & state[98];
		state[103] = state[99] & state[98];
		state[102] = state[99] & ~state[98];
		state[100] = ~state[99] & ~state[98];
		// Stored after the four masks, so the next frame compares against this frame's keys.
		state[99] = state[98];

		if (keyHeldFlag)
		{
			keyHeldFlag = false;
			if (fireHeld && !keyHandled)
			{
				// XOR with all ones forms ~keyMask, which clears just those bits from the held
				// mask.
				state[98] &= 0xffffffff ^ keyMask;
				keyMask = 0;
				fireHeld = false;
				keyHandled = true;
			}
			else if (fireHeld)
			{
				fireHeld = false;
			}
		}

		if (!keyHandled)
		{
			keyHandled = true;
		}

		graphics.setColor(0);
		graphics.fillRect(0, 0, state[1], state[2]);

		// Play a deferred sound event
		if (pendingEvent >= 0)
		{
			stopIfPlaying();
			playSound(pendingEvent);
		}

		if (exitRequested)
		{
			setSoftKeys(0+state[32], 2+state[32]);
			exitRequested    = false;
		}

		switch (state[0])
		{
		case 0:
			try
			{
				recordStore = RecordStore.openRecordStore("R",true);
				i = recordStore.getNumRecords();
				if (i == 0)
				{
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

					// Packs the settings into one int: bits 0–1 hold state[29], bits 2–3
					// state[28], bit 4 state[31] and bit 5 state[16]. The defaults above give 1.
					// The unpacking at the load branch must use the same shifts.
					state[106] = (state[29] << 0)|((state[28] << 2))|((state[31] << 4))|((state[16] << 5));

					loadLevelTables();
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
						recordBuffer[11 + i2 * 15] = (byte)(ids[i2] >> 24);
						recordBuffer[12 + i2 * 15] = (byte)(ids[i2] >> 16);
						recordBuffer[13 + i2 * 15] = (byte)(ids[i2] >> 8);
						recordBuffer[14 + i2 * 15] = (byte)(ids[i2]);
						recordBuffer[15 + i2 * 15] = (byte)levelDelays[i2];
						for (int i3 = 0; i3 < 10; ++i3)
						{
							recordBuffer[16 + i2 * 15 + i3] = (byte)boardGrid[i2][i3];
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
					// 4-byte id, a delay byte and 10 grid bytes, with the last slot ending at byte
					// 160; 161–164 state[36]; 165–168 state[37]. Ints are big-endian.
					recordBuffer[0] = 1;

					// Only the first 200 bytes are stored. state[106] now holds the new record id,
					// not the packed settings, which were already copied into the buffer.
					state[106] = recordStore.addRecord(recordBuffer, 0, 200);
				}
				else
				{
					// Reads record id 1, the id the first addRecord gets in an empty store. The
					// 256-byte buffer must stay larger than the stored 200 bytes.
					recordStore.getRecord(1, recordBuffer, 0);
					state[106] = (((recordBuffer[1] & 255) << 24)|((recordBuffer[2] & 255) << 16)|((recordBuffer[3] & 255) << 8)|(recordBuffer[4] & 255));
					// Single bytes come back as signed values, so state[97], state[26], the delays
					// and the grid cells read back negative if they were saved above 127.
					state[97] = recordBuffer[5];
					state[26] = recordBuffer[6];
					state[34] = (((recordBuffer[7] & 255) << 24)|((recordBuffer[8] & 255) << 16)|((recordBuffer[9] & 255) << 8)|(recordBuffer[10] & 255));

					for (int i2 = 0; i2 < 10; ++i2)
					{
						ids[i2] = (((recordBuffer[11 + i2 * 15] & 255) << 24)|((recordBuffer[12 + i2 * 15] & 255) << 16)|((recordBuffer[13 + i2 * 15] & 255) << 8)|(recordBuffer[14 + i2 * 15] & 255));
						levelDelays[i2] = recordBuffer[15 + i2 * 15];
						for (int i3 = 0; i3 < 10; ++i3)
						{
							boardGrid[i2][i3] = recordBuffer[16 + i2 * 15 + i3];
						}
					}

					state[36] = (((recordBuffer[161] & 255) << 24)|((recordBuffer[162] & 255) << 16)|((recordBuffer[163] & 255) << 8)|(recordBuffer[164] & 255));
					state[37] = (((recordBuffer[165] & 255) << 24)|((recordBuffer[166] & 255) << 16)|((recordBuffer[167] & 255) << 8)|(recordBuffer[168] & 255));

					state[29] = state[106] >> 0 & 3;
					state[30] = state[29];
					state[28] = state[106] >> 2 & 3;
					state[31] = state[106] >> 4 & 1;
					state[16] = state[106] >> 5 & 1;

					// state[25] starts from the stored state[26] only when flag bit 4 is clear;
					// otherwise it starts at 0.
					if (state[31] == 0)
					{
						state[25] = state[26];
					}
					else
					{
						state[25] = 0;
					}
				}

				// Any failure skips the rest of this block. The fields keep whatever was set so
				// far, and startup still goes on to load the images.
				recordStore.closeRecordStore();
			}
			catch (Throwable ex)
			{
			}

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
				// Splash timing: ticks 0–2 draw nothing, then 4 ticks each for images 4–6 and 32
				// for image 7. At 47 the splash images are dropped before step 4 loads the game
				// sheets.
				enemySprites[4] = null;
				enemySprites[5] = null;
				enemySprites[6] = null;
				enemySprites[7] = null;
				System.gc();
				state[0] = 4;
			}

			// On the last tick (47) fadeStep is left from before, and the bound keeps it from
			// being drawn.
			if (pauseTicks <= 46 && fadeStep >= 0)
			{
				drawImageScaled(graphics, 4 + fadeStep, 34, 100);
			}

			++pauseTicks;
			break;
		case 4:
			try
			{
				spriteImages[0] = Image.createImage("/0");
				spriteImages[1] = Image.createImage("/4");
				spriteImages[2] = Image.createImage("/5");
				spriteImages[3] = Image.createImage("/3");
				loadImage(0);
				loadImage(2);
				loadImage(3);
				loadImage(1);
				resourceStream = null;
				resourceStream = this.getClass().getResourceAsStream("/1501");
				i = 0;
				state[106] = 0;
				state[107] = 0;
				while (true)
				{
					// /1501 is read as (start, count) byte pairs until end of stream. state[107]
					// sums the counts and gives the number of 8-byte boxes read from /1500. The
					// tables allow at most 32 pairs and 64 boxes in total.
					state[106] = resourceStream.read();
					if (state[106] == -1)
					{
						resourceStream.close();
						resourceStream = null;
						resourceStream = this.getClass().getResourceAsStream("/1500");
						state[20] = 0;
						// A 16-bit big-endian base frame number. Attack box lookups subtract it
						// from the frame index (see the collision test).
						state[21] = resourceStream.read() << 8;
						state[21] |= resourceStream.read();

						for (int i2 = 0; i2 < state[107]; ++i2)
						{
							// Each box is one big-endian long holding four 16-bit fields: x at bit
							// 48, y at bit 32, width at bit 16, height in the low bits. frameData
							// uses the same layout for its sheet rectangles.
							attackBoxes[i2] = (long)resourceStream.read() << 56;
							attackBoxes[i2] = (long)resourceStream.read() << 48;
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
						// /2999 starts with the stageLayout length, then state[62] stage start
						// bytes and one closing byte. Each stageInfo entry becomes start << 8 |
						// length. Example: starts 0, 5, 9 with closing byte 12 give 0x0005, 0x0504
						// and 0x0903.
						state[62] = resourceStream.read();

						for (int i2 = 0; i2 < state[62]; ++i2)
						{
							stageInfo[i2] = resourceStream.read() << 8;
							if (i2 > 0)
							{
								// The low byte is still zero here because entry i-1 was stored as
								// start << 8 only, so OR-ing in the length difference is enough.
								stageInfo[i2-1] |= ((stageInfo[i2] & 0xff00) >> 8) - ((stageInfo[i2-1] & 0xff00) >> 8);
							}
						}

						state[107] = resourceStream.read() << 8;
						// The closing byte supplies the length of the last stage, which has no
						// following start.
						stageInfo[state[62]-1] |= ((state[107] & 0xff00) >> 8) - ((stageInfo[state[62]-1] & 0xff00) >> 8);

						for (int i2 = 0; i2 < state[106]; ++i2)
						{
							stageLayout[i2] = resourceStream.read();
						}

						resourceStream.close();
						resourceStream = null;
						resourceStream = this.getClass().getResourceAsStream("/2001");

						for (int i2 = 0; i2 < 654; ++i2)
						{
							levelBytes[i2] = (byte)resourceStream.read();
						}

						resourceStream.close();
						resourceStream = null;
						resourceStream = this.getClass().getResourceAsStream("/2000");

						// 225 frames of 8 bytes each. A frame is drawn by clipping to width by
						// height at the target point and offsetting the sheet by its x and y.
						for (int i2 = 0; i2 < 225; ++i2)
						{
							frameData[i2] = (long)resourceStream.read() << 56;
							frameData[i2] = (long)resourceStream.read() << 48;
							frameData[i2] |= (long)resourceStream.read() << 40;
							frameData[i2] |= (long)resourceStream.read() << 32;
							frameData[i2] |= (long)resourceStream.read() << 24;
							frameData[i2] |= (long)resourceStream.read() << 16;
							frameData[i2] |= (long)resourceStream.read() << 8;
							frameData[i2] |= (long)resourceStream.read();
						}
						break;
					}

					attackBoxStart[i] = state[106];
					attackBoxCount[i] = resourceStream.read();
					state[107] += attackBoxCount[i];
					++i;
				}
			}
			catch (Throwable ex)
			{
			}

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
				switch (state[7])
				{
				case 1:
				case 2:
					spriteImages[4] = null;
					System.gc();
					spriteImages[4] = Image.createImage("/" + (1 + state[19]));
					// After the group image is loaded, the next frame falls through to the stage
					// load. The % 11 maps state[95] = 11 back to stage 0 after a full round.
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
					state[96] = state[95] % 11;
					spriteImages[5] = Image.createImage("/" + (6 + state[96]));
					// Picks the stage's second sheet. Example: stage 3 with state[19] = 0 loads
					// images 9 and 20; stage 7 with state[19] = 1 loads 13 and 23.
					spriteImages[6] = Image.createImage("/" + (6 + state[96] + 11 - state[19]));
					// Group 0 fills five pairs and group 1 fills six. Entry 5 keeps its earlier
					// value while group 0 is loaded.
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

					resourceStream.close();
					resourceStream = null;
					resourceStream = this.getClass().getResourceAsStream("/" + (3000 + state[96]));
					resourceStream.read(readBuffer);
					// /3000+n layout: byte 0 is the frame sequence length, byte 1 the number of
					// range starts, the starts begin at byte 2, then one closing start, then the
					// sequence. With 4 ranges the starts sit at bytes 2–5, the closer at 6 and the
					// sequence from 7.
					state[62] = readBuffer[1];
					state[63] = 0;
					i = 0;

					// The first three entries are fixed animation ranges, the rest go to the table
					int i2 = 2;
					for (; i < state[62]; ++i2)
					{
						switch (i)
						{
						case 0:
							// Range starts are used as signed bytes, so they only work below 128,
							// while frameSequence masks its entries to 0–255. animTable holds 9
							// entries, so a file may have at most 12 ranges.
							state[64] = readBuffer[i2] << 8;
							state[64] |= readBuffer[i2 + 1] - readBuffer[i2];
							break;
						case 1:
							state[65] = readBuffer[i2] << 8;
							state[65] |= readBuffer[i2 + 1] - readBuffer[i2];
							break;
						case 2:
							state[66] = readBuffer[i2] << 8;
							state[66] |= readBuffer[i2 + 1] - readBuffer[i2];
							break;
						default:
							animTable[state[63]] = readBuffer[i2] << 8;
							animTable[state[63]] |= (readBuffer[i2 + 1] - readBuffer[i2]);
							++state[63];
						}

						++i;
					}

					// Skips the closing start byte, which only served to compute the last range's
					// length.
					++i2;

					for (int iz = 0; iz < readBuffer[0]; ++i2)
					{
						frameSequence[iz] = readBuffer[i2];
						frameSequence[iz] &= 255;
						++iz;
					}

					resourceStream.close();
					resourceStream = null;
					resourceStream = this.getClass().getResourceAsStream("/" + (1400 + state[96]));
					// /1400+n is (start, count) pairs. Halving the byte count gives the pair
					// count, at most 16. The counts add up to the number of body boxes read from
					// /1300+n.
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
					// The 16-bit base frame for this stage. Body box lookups subtract it, and the
					// opponent's first frame (state[74]) starts from it.
					state[22] = resourceStream.read() << 8;
					state[22] |= resourceStream.read();
					state[22] &= 0xffff;

					for (int i4 = 0; i4 < state[106]; ++i4)
					{
						bodyBoxes[i4] = (long)resourceStream.read() << 56;
						bodyBoxes[i4] = (long)resourceStream.read() << 48;
						bodyBoxes[i4] |= (long)resourceStream.read() << 40;
						bodyBoxes[i4] |= (long)resourceStream.read() << 32;
						bodyBoxes[i4] |= (long)resourceStream.read() << 24;
						bodyBoxes[i4] |= (long)resourceStream.read() << 16;
						bodyBoxes[i4] |= (long)resourceStream.read() << 8;
						bodyBoxes[i4] |= (long)resourceStream.read();
					}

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

			break;
		case 9:
			if (sceneEntered)
			{
				sceneEntered = false;
				queueSound(0);
			}

			drawImageScaled(graphics, 0, 24, 53);
			drawImageClipped(graphics, 2, 50, 100, 30, 12, 0, 0);
			drawImageClipped(graphics, 2, 105, 100, 30, 12, 30, 0);
			drawImageClipped(graphics, 2, 50, 130, 30, 12, 60, 0);
			drawImageClipped(graphics, 2, 105, 130, 30, 12, 90, 0);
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

			// Four menu entries in a 2×2 grid. Up and down both add 2 (the other row), and left
			// and right flip the low bit. The entry number plus 10 is the next step.
			state[93] %= 4;
			if (state[93] < 2)
			{
				// Positions pass through * 4 / 3 * 3 / 4 and lose remainders: 35 gives 46, then
				// 34. The view is 180×168 pixels showing a 240×224 logical area scaled by 3/4.
				graphics.setClip((35 + (state[93] % 2) * 55) * 4 / 3 * 3 / 4 + state[3], 99 + state[4], (int)((frameData[86] >> 16) & 0xffff) * 3 / 4, (int)((frameData[86]) & 0xffff) * 3 / 4);
				graphics.drawImage(spriteImages[1], (35 + (state[93] % 2) * 55) * 4 / 3 * 3 / 4  + state[3] - ((int)((frameData[86] >> 48) & 0xffff) * 3 / 4), 99 + state[4] - ((int)((frameData[86] >> 32) & 0xffff) * 3 / 4), 20);
				graphics.setClip(state[3], state[4], 180, 168);
			}
			else
			{
				graphics.setClip((35 + (state[93] % 2) * 55) * 4 / 3 * 3 / 4 + state[3], 129 + state[4], (int)((frameData[86] >> 16) & 0xffff) * 3 / 4, (int)(frameData[86]  & 0xffff) * 3 / 4);
				graphics.drawImage(spriteImages[1], (35 + (state[93] % 2) * 55) * 4 / 3 * 3 / 4 + state[3] - ((int)((frameData[86] >> 48) & 0xffff) * 3 / 4), 129 + state[4] - ((int)((frameData[86] >> 32) & 0xffff) * 3 / 4), 20);
				graphics.setClip(state[3], state[4], 180, 168);
			}

			if (keyState == 8192 || keyState == 16)
			{
				keyState = 0;
				state[0] = 10 + state[93];
				state[93] = 0;
				state[92] = 0;
				state[33] = 0;
				state[17] = 0;
				state[18] = 0;
				state[35] = 0;
				if (state[0] == 12)
				{
					scrollY = 0;
					state[98] = 0;
				}

				state[29] = (state[30]);
				state[94] = 1;
				state[60] = 0;
				state[41] = 2;
				if (state[0] == 13)
				{
					quitSelected = true;
				}
			}
			break;
		case 10:
			if (state[97] < 1)
			{
				state[97] = 1;
			}

			drawImageClipped(graphics, 2, 75, 20, 15, 12, 45, 24);
			drawImageClipped(graphics, 2, 90, 20, 15, 12, 75, 24);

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

			// Up adds one column length minus a row, so after the wrap below the cursor ends one
			// row higher.
			if (keyState == 512 || keyState == 2)
			{
				keyState = 0;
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

			// Wraps the cursor within its column. With 5 stages the even column has 3 entries
			// (modulo 6) and the odd column 2 (modulo 4): up from 0 gives 4+0 = 4, and down from 3
			// gives 5 % 4 = 1.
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

			graphics.setClip((10 + (state[93] % 2) * 70) * 4 / 3 * 3 / 4 + state[3], (50 + (state[93] / 2) * 20) * 4 / 3 * 3 / 4 + state[4], (int)((frameData[86] >> 16) & 0xffff) * 3 / 4, (int)(frameData[86]  & 0xffff) * 3 / 4);
			graphics.drawImage(spriteImages[1], (10 + (state[93] % 2) * 70) * 4 / 3 * 3 / 4 + state[3] - ((int)((frameData[86] >> 48) & 0xffff) * 3 / 4), (50 + (state[93] / 2) * 20) * 4 / 3 * 3 / 4 + state[4] - ((int)((frameData[86] >> 32) & 0xffff) * 3 / 4), 20);
			graphics.setClip(state[3], state[4], 180, 168);
			if (keyState == 8192 || keyState == 16)
			{
				keyState = 0;
				// Stages 0–4 use group 0 and stages 5 and up use group 1. Step 7 loads the group
				// image first (state[7] = 1).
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
			if (firstRun)
			{
				drawImageClipped(graphics, 2, 110, 110, 15, 12, 0, 0);
			}
			else
			{
				drawImageClipped(graphics, 2, 110, 110, 15, 12, 135, 0);
			}

			drawImageClipped(graphics, 2, 30, 140, 30, 12, 15, 24);
			graphics.setClip(9 + state[3], (50 + 30 * (state[93])) * 4 / 3 * 3 / 4 + state[4], (int)((frameData[86] >> 16) & 0xffff) * 3 / 4, (int)(frameData[86]  & 0xffff) * 3 / 4);
			graphics.drawImage(spriteImages[1], 9 + state[3] - ((int)((frameData[86] >> 48) & 0xffff) * 3 / 4), (50 + 30 * (state[93])) * 4 / 3 * 3 / 4 + state[4] - ((int)((frameData[86] >> 32) & 0xffff) * 3 / 4), 20);
			graphics.setClip(state[3], state[4], 180, 168);
			if (keyState == 512 || keyState == 2)
			{
				keyState = 0;
				state[93] += 3;
				state[15] = 0;
			}

			if (keyState == 4096 || keyState == 128)
			{
				keyState = 0;
				++state[93];
				state[15] = 0;
			}

			// Up adds 3, which is one step back modulo 4. The same trick with 2 modulo 3 steps
			// state[29] backward.
			state[93] %= 4;
			graphics.setColor(0xffffff);
			if (state[93] == 0)
			{
				if (keyState == 1024 || keyState == 8)
				{
					keyState = 0;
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
					state[28] ^= 1;
				}

				state[28] %= 3;
			}
			else if (state[93] == 2)
			{
				if (keyState == 8192 || keyState == 16 || keyState == 1024 || keyState == 8 || keyState == 2048 || keyState == 32)
				{
					keyState = 0;
					firstRun = !firstRun;
				}
			}
			else if (state[93] == 3)
			{
				if (keyState == 8192 || keyState == 16)
				{
					keyState = 0;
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
			if (keyState == 4096 || keyState == 128)
			{
				// keyState is not cleared here, so the scroll repeats every frame while the value
				// stays set. It is clamped to 0–110 in steps of 10.
				scrollY += 10;
				if (scrollY > 110)
				{
					scrollY = 110;
				}
			}

			if (keyState == 512 || keyState == 2)
			{
				scrollY -= 10;
				if (scrollY < 0)
				{
					scrollY = 0;
				}
			}

			drawImageScaled(graphics, 1, 0, 0 - scrollY);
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
			state[39] = 87;
			state[32] = 0;
			// A fresh start gets 8 points. A continued run keeps state[42] and adds 4 >> state[29]
			// on even stages, capped at 8: with state[29] = 1, 5 becomes 7.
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
				enemyActive2[i] = 0;
				bulletX[i] = 0;
				animSteps[i] = 0;
				bulletFrameY[i] = 0;
				enemyActive[i] = 0;
				enemyX[i] = 0;
				enemyCounter[i] = 0;
				enemyFrame[i] = 0;
				enemyCommand[i] = 0;
				enemyDir[i] = 0;
				enemyStep[i] = 0;
				enemyHit[i] = 0;
				enemyPhase[i] = 0;
			}

			// state[86] sets how many projectile slots are processed. The slot arrays hold 5.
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
					enemyHit[0] = 2;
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

			if (state[92] == 11)
			{
				saveRecord(0);
			}

			if (state[92] > 0)
			{
				--state[92];
			}

			graphics.setColor(0);
			// A closing wipe: the black rect starts at x = state[92]*15, so 11 covers from 165 and
			// 0 covers the whole view before step 16.
			graphics.fillRect(state[92] * 20 * 3 / 4 + state[3], 0 + state[4],  180, 168);
			if (state[92] == 0)
			{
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

			paintFrame(graphics);
			// Opening wipe over 6 frames: the cover starts at state[92]*30 and moves right to 180.
			// The soft keys appear on the last frame.
			if (state[92] < 6)
			{
				++state[92];
				graphics.setColor(0);
				graphics.setClip(0 + state[3], 30 + state[4], (int)((frameData[54] >> 16) & 0xffff) * 3 / 4, (int)(frameData[54]  & 0xffff) * 3 / 4);
				graphics.drawImage(spriteImages[4], 0 + state[3] - ((int)((frameData[54] >> 48) & 0xffff) * 3 / 4), 30 + state[4] - ((int)((frameData[54] >> 32) & 0xffff) * 3 / 4), 20);
				graphics.setClip(state[3], state[4], 180, 168);
				if (state[96] == 4 || state[96] == 31)
				{
					graphics.setClip(0 + state[3], 132 + state[4], (int)((frameData[151] >> 16) & 0xffff) * 3 / 4, (int)(frameData[151]  & 0xffff) * 3 / 4);
					graphics.drawImage(spriteImages[5], 0 + state[3] - ((int)((frameData[151] >> 48) & 0xffff) * 3 / 4), 132 + state[4] - ((int)((frameData[151] >> 32) & 0xffff) * 3 / 4), 20);
					graphics.setClip(state[3], state[4], 180, 168);
					graphics.setClip(168 + state[3], 132 + state[4], (int)((frameData[150] >> 16) & 0xffff) * 3 / 4, (int)(frameData[150]  & 0xffff) * 3 / 4);
					graphics.drawImage(spriteImages[5], 168 + state[3] - ((int)((frameData[150] >> 48) & 0xffff) * 3 / 4), 132 + state[4] - ((int)((frameData[150] >> 32) & 0xffff) * 3 / 4), 20);
					graphics.setClip(state[3], state[4], 180, 168);
				}

				graphics.fillRect(state[92] * 40 * 3 / 4 + state[3], 0 + state[4], 180, 168);
				if (state[92] >= 6)
				{
					setSoftKeys(0+state[32], 2+state[32]);
				}

				blinkTimer = 0;
				break;
			}

			// The exact value 131072 flips the pause flag. Pausing also stops the music, and the
			// soft key pair shifts with state[32].
			if (blinkTimer == 131072)
			{
				blinkTimer = 0;
				state[32] ^= 1;
				setSoftKeys(0+state[32], 2+state[32]);
				if (state[32] == 1)
				{
					stopIfPlaying();
				}
			}

			if (state[32] == 0)
			{
				++state[8];
				// The player turns toward the opponent only in frames 56, 57, 61 and 62. The board
				// stages (4, 31) keep their facing.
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
					updateGame();
				}
			}

			if (state[96] == 4 || state[96] == 31)
			{
				drawBoard(graphics);
			}
			else
			{
				drawScene(graphics, 5);
			}

			for (i = 0; i < state[86]; ++i)
			{
				if (enemyActive2[i] == 1)
				{
					if (state[51] == 0 && state[32] == 0)
					{
						if (state[96] == 1 || state[96] == 30)
						{
							// Moves 8 units per frame against bulletDir and cycles frames 112–115:
							// after 115 comes 116, which is reset to 112.
							bulletX[i] -= (8 * bulletDir[i] >> 0);
							bulletTimer[i]++;
							if (bulletTimer[i] > 115)
							{
								bulletTimer[i] = 112;
							}
						}
						else if (state[96] == 5)
						{
							bulletX[0] -= (8 * bulletDir[0] >> 0);
							state[89] += 1;
							// The chain grows on every second frame and shrinks on the others, and
							// the slot frees when the segment count reaches 0.
							if ((state[89] % 2) == 0)
							{
								if (state[91] == 0)
								{
									if (state[71] == 1)
									{
										directions[state[90]] = bulletX[0];
									}
									else
									{
										// Facing left, each stored point is shifted by the width
										// difference between the head frame and trail frame 159,
										// so the segments line up with the head's right edge.
										directions[state[90]] = bulletX[0] + ((int)((frameData[bulletTimer[0]] >> 16) & 0xffff) - (int)((frameData[159] >> 16) & 0xffff));
									}

									state[90] += 1;
									// The chain reverses after 7 segments (directions[] holds 8)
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
									enemyActive2[0] = 0;
								}
							}
						}
						else if (state[96] == 7)
						{
							// Each command follows its offset table one step per frame: kick 9
							// steps, drop 10, shot 11. The end checks 9, 10 and 11 must match the
							// table lengths. Summed, the y tables end 2 units higher, 14 lower and
							// 24 lower.
							if (enemyCommand[i] == 173)
							{
								if (enemyHit[i] == 9)
								{
									enemyCommand[i] = 0;
									bulletFrameY[i] = 173;
								}
								else
								{
									bulletX[i] += (kickX[enemyHit[i]] * bulletDir[i] >> 0);
									animSteps[i] += (kickY[enemyHit[i]] >> 0);
									bulletFrameY[i] = animSteps[i];
								}
							}
							else if (enemyCommand[i] == 187)
							{
								if (enemyHit[i] == 10)
								{
									enemyCommand[i] = 0;
									bulletFrameY[i] = 187;
								}
								else
								{
									bulletX[i] += (dropX[enemyHit[i]] * bulletDir[i] >> 0);
									animSteps[i] += (dropY[enemyHit[i]] >> 0);
									bulletFrameY[i] = animSteps[i];
								}
							}
							else if (enemyCommand[i] == 201)
							{
								if (enemyHit[i] == 11)
								{
									enemyCommand[i] = 0;
									bulletFrameY[i] = 201;
								}
								else
								{
									bulletX[i] += (shotDx3[enemyHit[i]] * bulletDir[i] >> 0);
									animSteps[i] += (shotDy3[enemyHit[i]] >> 0);
									bulletFrameY[i] = animSteps[i];
								}
							}

							if (enemyCommand[i] == 0)
							{
								if (bulletDir[i] == 1)
								{
									bulletTimer[i] = 178;
								}
								else
								{
									bulletTimer[i] = 180;
								}

								bulletX[i] -= (8 * bulletDir[i] >> 0);
							}

							enemyHit[i]++;
							if (enemyHit[i] == 4)
							{
								bulletTimer[i] = 177;
							}

							if (enemyHit[i] == 7)
							{
								if (bulletDir[i] == 1)
								{
									bulletTimer[i] = 179;
								}
								else
								{
									bulletTimer[i] = 181;
								}
							}
						}
					}

					for (int i2 = 0; i2 < state[90]; ++i2)
					{
						int i3 = directions[i2] * 3 / 4 + state[3];
						int i4 = (int)((frameData[159] >> 16) & 0xffff) * 3 / 4;
						int i5 = (int)(frameData[159]  & 0xffff) * 3 / 4;
						int i6 = directions[i2] * 3 / 4 + state[3] - ((int)((frameData[159] >> 48) & 0xffff) * 3 / 4);
						int i7 = animSteps[i] * 3 / 4 + state[4] - ((int)((frameData[159] >> 32) & 0xffff) * 3 / 4);
						graphics.setClip(i3, animSteps[i] * 3 / 4 + state[4], i4, i5);
						graphics.drawImage(spriteImages[5], i6, i7, 20);
						graphics.setClip(state[3], state[4], 180, 168);
					}

					graphics.setClip(bulletX[i] * 3 / 4 + state[3], animSteps[i] * 3 / 4 + state[4], (int)((frameData[bulletTimer[i]] >> 16) & 0xffff) * 3 / 4, (int)(frameData[bulletTimer[i]]  & 0xffff) * 3 / 4);
					graphics.drawImage(spriteImages[5], bulletX[i] * 3 / 4 + state[3] - ((int)((frameData[bulletTimer[i]] >> 48) & 0xffff) * 3 / 4), animSteps[i] * 3 / 4 + state[4] - ((int)((frameData[bulletTimer[i]] >> 32) & 0xffff) * 3 / 4), 20);
					graphics.setClip(state[3], state[4], 180, 168);
					// A projectile leaves its slot once it is outside the 0–240 logical width.
					if (bulletX[i] < 0 || bulletX[i] > 240)
					{
						enemyActive2[i] = 0;
					}

					// After a hit the stage-5 chain stays in state 2: it is still drawn but no
					// longer tested or moved.
					if (state[91] == 2)
					{
						break;
					}

					// Test the projectile's body box against the player's attack boxes
					int i6 = bodyBoxStart[bulletTimer[i] - state[22]];
					int i21;
					// Facing left mirrors the box inside the frame width. With frame width 40, box
					// offset 5 and box width 10, the box starts at x+5 facing right and at x+25
					// facing left.
					if (bulletDir[i] == 1)
					{
						i21 = bulletX[i] + (((int)((bodyBoxes[i6] >> 48) & 0xffff)) - ((int)((frameData[bulletTimer[i]] >> 48) & 0xffff)));
					}
					else
					{
						i21 = bulletX[i] + (int)((frameData[bulletTimer[i]] >> 16) & 0xffff) - (((int)((bodyBoxes[i6] >> 48) & 0xffff)) - ((int)((frameData[bulletTimer[i]] >> 48) & 0xffff)) + ((int)((bodyBoxes[i6] >> 16) & 0xffff)));
					}

					int i13 = animSteps[i] + (((int)((bodyBoxes[i6] >> 32) & 0xffff)) - ((int)((frameData[bulletTimer[i]] >> 32) & 0xffff)));
					int i25 = i21 + ((int)((bodyBoxes[i6] >> 16) & 0xffff));
					int i11 = i13 + ((int)(bodyBoxes[i6]  & 0xffff));
					// The player's frame is looked up relative to the attack base state[21].
					// state[48] must lie within the loaded pairs.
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
						// Edges count as touching, so boxes that only share a border still hit.
						if (i21 <= i18 && i13 <= i19 && i25 >= i16 && i11 >= i17)
						{
							// A hit costs one point of state[42], nudges the player one unit (the
							// direction alternates with parity) and sets a 4-frame stun on both
							// sides (state[51], state[77]), during which controls and AI are
							// skipped.
							state[42] -= 1;
							if (state[42] == 3)
							{
							}

							state[81] = 2;
							state[40] = -1;
							state[50] = 0;
							state[76] = 0;
							if ((state[42] % 2) == 0)
							{
								++state[46];
							}
							else
							{
								--state[46];
							}

							if (state[96] == 1 || state[96] == 7 || state[96] == 30)
							{
								enemyActive2[i] = 0;
							}
							else if (state[96] == 5)
							{
								if (state[91] == 0)
								{
									bulletDir[i] *= -1;
								}

								state[91] = 2;
							}

							state[51] = 4;
							state[77] = 4;
							i21 = i21 * 3 / 4 + state[3];
							i13 = bulletFrameY[i] * 3 / 4 + state[4];
							i25 = (int)((frameData[44] >> 16) & 0xffff) * 3 / 4;
							i11 = (int)(frameData[44]  & 0xffff) * 3 / 4;
							int i12 = i21 - (int)((frameData[44] >> 48) & 0xffff) * 3 / 4;
							int i28 = i13 - (int)((frameData[44] >> 32) & 0xffff) * 3 / 4;
							graphics.setClip(i21, i13, i25, i11);
							graphics.drawImage(spriteImages[0], i12, i28, 20);
							graphics.setClip(state[3], state[4], 180, 168);
							break;
						}
					}
				}
			}

			if (state[51] != 0 && state[50] != 0)
			{
				int i1;
				int i8;
				if (state[45] == 1)
				{
					i1 = state[46] + (((int)((attackBoxes[state[43]] >> 48) & 0xffff)) - ((int)((frameData[state[48]] >> 48) & 0xffff)));
				}
				else
				{
					i1 = state[46] + ((int)((frameData[state[48]] >> 16) & 0xffff)) - (((int)((attackBoxes[state[43]] >> 48) & 0xffff)) - ((int)((frameData[state[48]] >> 48) & 0xffff)) + ((int)((attackBoxes[state[43]] >> 16) & 0xffff)));
				}

				if (state[96] == 7)
				{
					i8 = i1 * 3 / 4 + state[3];
					graphics.setClip(i8, state[50] * 3 / 4 + state[4], (int)((frameData[46] >> 16) & 0xffff) * 3 / 4, (int)(frameData[46]  & 0xffff) * 3 / 4);
					graphics.drawImage(spriteImages[0], i8 - ((int)((frameData[46] >> 48) & 0xffff) * 3 / 4), state[50] * 3 / 4 + state[4] - ((int)((frameData[46] >> 32) & 0xffff) * 3 / 4), 20);
					graphics.setClip(state[3], state[4], 180, 168);
				}
				else if (state[74] == 165)
				{
					i8 = i1 * 3 / 4 + state[3];
					graphics.setClip(i8, state[50] * 3 / 4 + state[4], (int)((frameData[45] >> 16) & 0xffff) * 3 / 4, (int)(frameData[45]  & 0xffff) * 3 / 4);
					graphics.drawImage(spriteImages[0], i8 - ((int)((frameData[45] >> 48) & 0xffff) * 3 / 4), state[50] * 3 / 4 + state[4] - ((int)((frameData[45] >> 32) & 0xffff) * 3 / 4), 20);
					graphics.setClip(state[3], state[4], 180, 168);
				}
				else
				{
					i8 = i1 * 3 / 4 + state[3];
					graphics.setClip(i8, state[50] * 3 / 4 + state[4], (int)((frameData[43] >> 16) & 0xffff) * 3 / 4, (int)(frameData[43]  & 0xffff) * 3 / 4);
					graphics.drawImage(spriteImages[0], i8 - ((int)((frameData[43] >> 48) & 0xffff) * 3 / 4), state[50] * 3 / 4 + state[4] - ((int)((frameData[43] >> 32) & 0xffff) * 3 / 4), 20);
					graphics.setClip(state[3], state[4], 180, 168);
				}
			}
			else if (state[77] != 0 && state[76] != 0)
			{
				int i8;
				if (state[71] == 1)
				{
					i8 = state[72];
				}
				else
				{
					i8 = state[72] + ((int)((frameData[state[74]] >> 16) & 0xffff)) - (((int)((bodyBoxes[state[69]] >> 48) & 0xffff)) - ((int)((frameData[state[74]] >> 48) & 0xffff)) + ((int)((bodyBoxes[state[69]] >> 16) & 0xffff)));
				}

				graphics.setClip(i8 * 3 / 4 + state[3], state[76] * 3 / 4 + state[4], (int)((frameData[44] >> 16) & 0xffff) * 3 / 4, (int)(frameData[44]  & 0xffff) * 3 / 4);
				graphics.drawImage(spriteImages[0], i8 * 3 / 4 + state[3] - ((int)((frameData[44] >> 48) & 0xffff) * 3 / 4), state[76] * 3 / 4 + state[4] - ((int)((frameData[44] >> 32) & 0xffff) * 3 / 4), 20);
				graphics.setClip(state[3], state[4], 180, 168);
			}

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

				// Both fighters stay between 8 and 200 logical units.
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

				if (state[51] > 0)
				{
					--state[51];
					if (state[51] == 0)
					{
						state[50] = 0;
						state[43] = 0;
						// The loss is taken only when the stun ends, so the hit spark finishes
						// first. The break leaves the switch before the pause section.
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

				if (state[77] > 0)
				{
					--state[77];
					if (state[77] == 0)
					{
						state[76] = 0;
						state[69] = 0;
						// Same as the player's loss check, but for state[68] running out, which
						// leads to the win step.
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
				// state[32] = 1. That part draws the pause label and reacts to blinkTimer.
				break;
			}

			drawImageClipped(graphics, 3, 75, 84, 30, 12, 60, 0);
			// Only the exact value 262144 leaves the paused fight for the menu, and only 131072
			// resumes it. Any other blinkTimer value is ignored.
			if (blinkTimer == 262144)
			{
				blinkTimer = 0;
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

			if (blinkTimer == 131072)
			{
				state[32] ^= 1;
				blinkTimer = 0;
				setSoftKeys(0 + state[32], 2 + state[32]);
			}
			break;
		case 17:
		{
			int i2;

			if (sceneEntered)
			{
				queueSound(3);
				sceneEntered = false;
			}

			if (state[27] == 30)
			{
				state[27] = 100;
			}

			if (state[27] == 100)
			{
				state[92] = 6;
			}

			i = stageInfo[state[96]] & 255;
			i2 = (stageInfo[state[96]] & 0xff00) >> 8;
			if (state[52] == 0)
			{
				state[48] = stageLayout[i2 + state[53]];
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
						state[46] -= (16 * state[45] >> 0);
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
						state[46] -= (16 * state[45] >> 0);
					}

					if (state[53] >= i - 1)
					{
						state[61] = 2;
					}
					break;
				case 68:
					state[55] = 4;
					state[46] += (16 * state[45] >> 0);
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
						state[46] += (16 * state[45] >> 0);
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

					state[46] += (16 * state[45] >> 0);
					state[52] = 3;
					break;
				case 77:
					state[55] = 5;
					if (state[61] != 1)
					{
						state[46] += (16 * state[45] >> 0);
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
					// state[52] counts 8 down to 1, indexing jumpOffsets 0–7. Those sum to 0, so
					// the jump lands at its start height.
					state[47] += (jumpOffsets[8-state[52]] >> 0);
				}

				--state[52];
				// Once a step move finishes and more entries remain, the 16-unit step is undone
				// and the pose returns to 56.
				if (state[52] == 0 && (state[48] == 68 || state[48] == 70 || state[48] == 75) && state[53] < i - 1)
				{
					state[46] -= (16 * state[45] >> 0);
					state[48] = 56;
				}
			}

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

			paintFrame(graphics);
			if (state[96] == 4 || state[96] == 31)
			{
				drawBoard(graphics);
			}
			else
			{
				drawScene(graphics, 3);
			}

			if (state[27] >= 100)
			{
				if (state[27] > 115)
				{
					--state[92];
					graphics.setColor(0);
					graphics.fillRect(state[92] * 40 * 3 / 4 + state[3], 0 + state[4], 180, 168);
					if (state[92] == 0)
					{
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

						// Unlocks the next stage in the menu. Moving from 4 to 5 switches groups,
						// so the group image is reloaded (state[7] = 2).
						if (state[96] < 11)
						{
							if (state[97] < state[96] + 1)
							{
								state[97] = state[96] + 1;
							}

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
								// state[95] steps back to 10 so the saved stage stays valid.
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
				if (state[58] == 8 * state[42])
				{
					state[27] = 100;
					if (state[58] >> 3 == 8)
					{
						// A full 8-point state[42] earns (stage+1) * (5000 << state[29]). Stage 2
						// with state[29] = 1 gives 3 * 10000 = 30000.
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
					// The tally runs 2 frames and 2400 points per point of state[42] until
					// state[58] reaches 8 * state[42]. The score is capped at 9,999,999.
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

				// Extra continues come at 30000, 110000, 190000 and so on, only outside state[17]
				// mode, up to 12.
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
				queueSound(4);
				sceneEntered = false;
				endMusicPending = true;
			}

			if (state[27] == 30)
			{
				if (state[41] - 1 < 0 && endMusicPending)
				{
					queueSound(5);
					endMusicPending = false;
				}
			}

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

			switch (state[96])
			{
			case 0:
				if (state[84] == 2 && state[83] < 4)
				{
					++state[83];
					state[72] += (8 * state[71] >> 0);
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
						state[72] += (4 * state[71] >> 0);
					}
					else if (state[74] == 153)
					{
						state[72] -= (4 * state[71] >> 0);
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

						state[72] += (8 * state[71] >> 0);
					}
				}
				else if (state[84] < i - 1)
				{
					state[72] += (12 * state[71] >> 0);
				}
				break;
			default:
				break;
			}

			if (state[84] < i - 1)
			{
				if (state[27] > 30)
				{
					state[27] = 30;
				}
			}

			state[74] = frameSequence[i2 + state[84]];
			// The defeat sequence advances one frame every 3 paints until its last entry.
			if (state[84] < i - 1)
			{
				++state[83];
				if (state[83] % 3 == 0)
				{
					++state[84];
					state[83] = 0;
				}
			}

			// state[48] runs 81, 82, 82 and repeats, since state[53] steps on even counts and
			// resets at 2.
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

			paintFrame(graphics);

			if (state[96] == 4 || state[96] == 31)
			{
				drawBoard(graphics);
			}
			else
			{
				drawScene(graphics, 5);
			}

			if (state[27] >= 30)
			{
				// With continues left, the fade goes back to step 14 to retry the stage.
				// Otherwise, after frame 110, continues reset to 2 and the game returns to the
				// menu.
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

		graphics.setClip(0, 0, state[1], state[2]);
		graphics.setColor(0);
		// Letterbox bars around the 180×168 view at (state[3], state[4]). The bottom bar is one
		// row taller than state[4], which covers an odd leftover height.
		graphics.fillRect(0, 0, state[3], state[2]);
		graphics.fillRect(180 + state[3], 0, state[3], state[2]);
		graphics.fillRect(0, 0, state[1], state[4]);
		graphics.fillRect(0, 168 + state[4], state[1], state[4] + 1);
		graphics.setClip(state[3], state[4], 180, 168);

		// Hold the frame until its time slice, shortened by the speed setting, has passed
		do
		{
			// Busy-waits until the frame's time slice has passed since timers[1], the end of the
			// previous frame. The slice is 100 >> state[28]: 100 ms with state[28] = 0 and 50 ms
			// with 1, so the toggle on options row 1 doubles the game speed. Nothing sleeps or
			// yields inside the loop.
			timers[0] = System.currentTimeMillis();
		}
		while (100 >> state[28] > timers[0] - timers[1]);
	}

}
