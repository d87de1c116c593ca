import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements CommandListener, Runnable,
		PlayerListener {

	public int[] state = new int[108];
	public long[] timers = new long[2];
	public boolean[] flags = new boolean[4];

	private static long[] frameData = new long[225];
	private static long[] attackBoxes = new long[64];

	private static int[] frameSequence = new int[64];
	private static int[] animTable = new int[9];
	/**
	 * Per-slot arrays of five entries. runAi sets state[86] only to 2 or 3, which stays within
	 * them.
	 */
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

	/**
	 * Indexed by state[84] during the behaviour 10 jump, so animTable[5]'s frame count must not
	 * exceed these six entries. bounceY sums to 0, so a full run ends at the starting height.
	 * bounceX sums to -34, which with the x update moves 34 toward state[46].
	 */
	private static int[] bounceX = new int[] { 0, -6, -6, -6, -12, -4 };
	private static int[] bounceY = new int[] { 0, -18, -14, -4, 18, 18 };
	/**
	 * The same rule applies to the dash with animTable[6] and nine entries. dashYOffsets sums to 0
	 * and dashXOffsets to -48, so a full run lands level and 48 closer to state[46].
	 */
	private static int[] dashXOffsets = new int[] { 0, -6, -6, -6, -6, -6, -6,
			-6, -6 };
	private static int[] dashYOffsets = new int[] { 0, -32, -24, -18, -4, 6, 16,
			24, 32 };
	private static Random random = new Random();

	/**
	 * Advances the opponent by one tick; the behaviour set is chosen by
	 * state[96], the current action by state[75].
	 */
	public void runAi() {
		int index = 0;
		// Facing is only re-aimed while idle, so it stays fixed for a whole action. Moves below
		// subtract step * state[71] from state[72], which with this sign choice heads toward
		// state[46]. For example, state[46] = 100 and state[72] = 60 give state[71] = -1, and a
		// step of 12 takes state[72] to 72.
		if (state[75] == 0) {
			if (state[46] > state[72]) {
				state[71] = -1;
			} else {
				state[71] = 1;
			}
		}

		// nextInt() can return negative values, so roll lies in -127..127 and every roll % n below
		// can be negative. A test such as roll % 10 < 3 is also taken by any negative roll, and
		// results like roll % 5 or roll % 3 + 1 can fall below zero.
		byte roll = (byte) (random.nextInt() % 128);

		if (state[79] > 0) {
			state[79]--;
		}

		switch (state[96]) {
		case 0:
			if (state[75] == 0) {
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
					if (roll % 10 < 3) {
						state[72] -= 16 * state[71] >> 0;
						state[74] = 94;
						state[83] = 5;
						state[75] = 8;
						state[69] = 11;
						state[76] = 173;
						state[81] = 1;
					} else if (roll % 10 < 8) {
						state[72] -= 16 * state[71] >> 0;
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
				if (state[82] == 0) {
					// Walks toward state[46], faster when state[82] is set, and takes the step
					// back if it would end within 16.
					state[72] -= 2 * state[71] >> 0;
					if (abs(state[46] - state[72]) <= 16) {
						state[72] -= 2 * state[71] * -1 >> 0;
					}
				} else {
					state[72] -= 6 * state[71] >> 0;
					if (abs(state[46] - state[72]) <= 16) {
						state[72] -= 6 * state[71] * -1 >> 0;
					}
				}
				state[75] = 0;
				state[83]++;
				// Here state[83] counts ticks, so the walk frame advances every second tick.
				if (state[83] % 2 == 0) {
					state[84]++;
				}
				// animTable entries pack a frameSequence start offset in bits 8..15 and a frame
				// count in bits 0..7. For example, 0x0A05 plays frameSequence[10] to [14].
				// state[84] wraps to 0 once it reaches the count.
				if ((animTable[(0)] & 0xFF) <= state[84]) {
					state[84] = 0;
					state[83] = 0;
				}
				state[74] = frameSequence[((animTable[(0)] & 0xFF00) >> 8)
						+ state[84]];
				break;
			case 2:
			case 4:
				state[74] = frameSequence[((animTable[(4)] & 0xFF00) >> 8)
						+ state[84]];
				state[83]++;
				// After four ticks of wind-up, case 2 leads into a 10-step move (case 3) and case
				// 4 into a 4-step move (case 5).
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
				// state[83] is at least 4 on entry from the wind-up, so the height offset is
				// applied exactly once. The exit below undoes it (-16/+16 for case 3, +10/-10 for
				// case 5), and each pair must change together.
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
					state[74] = frameSequence[((animTable[(4)] & 0xFF00) >> 8)
							+ state[84]];
					state[72] -= 12 * state[71] >> 0;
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
				if ((animTable[(0)] & 0xFF) <= state[84]) {
					state[84] = 0;
				}
				if (state[78] > 0) {
					if (state[75] == 6) {
						if (abs(state[46] - state[72]) < 72) {
							state[72] += 12 * state[71] >> 0;
						} else {
							state[78] = 0;
						}
					} else {
						state[72] -= 12 * state[71] >> 0;
					}
					// Clamps to the 8..200 lane. Steps left at the edge move into state[79], which
					// blocks the 13-step rush until it counts down at the top of runAi.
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
				state[74] = frameSequence[((animTable[(0)] & 0xFF00) >> 8)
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
			// The slot count grows with state[8]: 2 above 300 and 3 above 600. Once it is 3 this
			// block leaves it alone.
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
					state[87] = -1;
					// Takes the first free projectile slot among the first state[86]; state[87]
					// stays -1 when all are busy. The slot is marked busy only when the wind-up
					// ends in cases 1-3 below, so state[87] must keep pointing at it until then.
					for (int i = 0; i < state[86]; i++) {
						if (enemyActive2[i] == 0) {
							state[87] = i;
							break;
						}
					}
					if (state[87] != -1) {
						if (roll % 10 < 3) {
							animSteps[state[87]] = 173;
							state[74] = 102;
							state[75] = 1;
						} else if (roll % 10 < 7) {
							animSteps[state[87]] = 187;
							state[74] = 103;
							state[75] = 2;
						} else {
							animSteps[state[87]] = 201;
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
						bulletTimer[state[87]] = 112;
						bulletDir[state[87]] = state[71];
					} else {
						state[78] = roll % 5;
						// Odd counts are rounded up so the wait is even: 1 becomes 2 and 3 becomes
						// 4. A negative odd value stays as it is, since its % 2 is -1.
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
					// state[85] holds the combo length of 1, 2 or 3 strikes, one fewer when
					// state[49] is 2. Case 11 decrements it per strike and chains another while it
					// stays positive and state[81] is not 2.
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
				if (state[83] <= 0) {
					enemyActive2[state[87]] = 1;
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
			if (state[75] == 0) {
				if (state[81] == 2 || state[81] == 4) {
					state[78] = 3;
					state[75] = 6;
					state[81] = 0;
				} else if (roll % 10 < 2
						&& abs(state[46] - state[72]) < 48
						&& state[80] == 0) {
					// The jump here (x 16 toward, y -16) is reversed in case 9 when state[83] runs
					// out, so the two must stay matched.
					if (state[48] >= 63) {
						state[72] += 16 * state[71] >> 0;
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
					state[74] = frameSequence[((animTable[(1)] & 0xFF00) >> 8)
							+ state[84]];
					state[84]++;
					if ((animTable[(1)] & 0xFF) <= state[84]) {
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
				state[74] = frameSequence[((animTable[(1)] & 0xFF00) >> 8)
						+ state[84]];
				state[84]++;
				state[78]--;
				if (state[78] <= 0 || state[83] == 0) {
					state[75] = 0;
					state[74] = 116;
					state[84] = 0;
					state[78] = 0;
					state[83] = 0;
					// state[80] records how the last action ended: 3 after case 2 and 2 after case
					// 9. Several choices above require it to be 0.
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
					state[72] -= 16 * state[71] >> 0;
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
							// state[80] = 4, set when state[48] is 60 and state[49] is 1, makes
							// the next strike land without its forward step.
							if (state[80] != 4) {
								state[72] -= 16 * state[71] >> 0;
							}
							state[74] = 129;
							state[69] = 27;
							state[76] = 173;
						} else {
							if (state[80] != 4) {
								state[72] -= 32 * state[71] >> 0;
							}
							state[74] = 130;
							state[69] = 30;
							state[76] = 187;
						}
						state[83] = 3;
						state[75] = 12;
					} else {
						state[72] -= 16 * state[71] >> 0;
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
					state[74] = frameSequence[((animTable[(1)] & 0xFF00) >> 8)
							+ state[84]];
					state[84]++;
					if ((animTable[(1)] & 0xFF) <= state[84]) {
						state[75] = 3;
						state[84] = 0;
					}
				}
				break;
			case 2:
				if (state[83] == 0) {
					state[74] = frameSequence[((animTable[(1)] & 0xFF00) >> 8)
							+ state[84]];
					state[84]++;
					if ((animTable[(1)] & 0xFF) <= state[84]) {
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
				if (abs(state[46] - state[72]) > 40) {
					state[74] = frameSequence[((animTable[(1)] & 0xFF00) >> 8)
							+ state[84]];
					// Frame 131 is the one set on return to idle; during the advance 134 is shown
					// instead.
					if (state[74] == 131) {
						state[74] = 134;
					}
					state[84]++;
					if ((animTable[(1)] & 0xFF) <= state[84]) {
						state[75] = 3;
						state[84] = 0;
					}
					state[72] -= 10 * state[71] >> 0;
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
					// Attacks advance one frame every third tick. The first frame steps 16 in and
					// sets the hit box, and finishing steps the 16 back, so a full strike leaves x
					// unchanged. Cases 11-13 follow the same pattern.
					state[83]++;
					if (state[83] % 3 == 0) {
						state[84]++;
						if (state[84] == 1) {
							state[72] -= 16 * state[71] >> 0;
							state[69] = 17;
							state[76] = 173;
						}
					}
					if ((animTable[(2)] & 0xFF) <= state[84]) {
						state[84] = 0;
						state[83] = 0;
						state[72] += 16 * state[71] >> 0;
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
					state[74] = frameSequence[((animTable[(2)] & 0xFF00) >> 8)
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
							state[72] -= 16 * state[71] >> 0;
							state[69] = 23;
							state[76] = 187;
						}
					}
					if ((animTable[(3)] & 0xFF) <= state[84]) {
						state[84] = 0;
						state[72] += 16 * state[71] >> 0;
						// state[80] chains strikes. Case 3 enters case 11 with state[80] = 1,
						// which goes on to case 10 with state[80] = 2, and case 10 then ends in a
						// slide of roll % 4 steps.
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
					state[74] = frameSequence[((animTable[(3)] & 0xFF00) >> 8)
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
							state[72] -= 16 * state[71] >> 0;
							state[69] = 23;
							state[76] = 187;
						}
					}
					if ((animTable[(4)] & 0xFF) <= state[84]) {
						state[84] = 0;
						state[83] = 0;
						state[72] += 16 * state[71] >> 0;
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
					state[74] = frameSequence[((animTable[(4)] & 0xFF00) >> 8)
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
							state[72] -= 16 * state[71] >> 0;
							state[69] = 20;
							state[76] = 201;
						}
					}
					if ((animTable[(5)] & 0xFF) <= state[84]) {
						state[84] = 0;
						state[83] = 0;
						state[72] += 16 * state[71] >> 0;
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
					state[74] = frameSequence[((animTable[(5)] & 0xFF00) >> 8)
							+ state[84]];
				}
				break;
			}
			break;
		case 4:
			for (int i = 0; i < state[86]; i++) {
				// delays[] holds each walker's x. Leaving the 0..224 lane retires the walker and
				// clears its hit state.
				if (delays[i] > 224 || delays[i] < 0) {
					enemyActive[i] = 0;
					enemyHit[i] = 0;
				}
				if (enemyActive[i] == 1) {
					if (enemyHit[i] == 4 || enemyHit[i] == -4) {
						// An enemyHit of 4 or -4 pushes the walker 24 per tick in that sign until
						// it leaves the lane.
						delays[i] += 6 * enemyHit[i] >> 0;
					} else {
						if (abs(state[46] - delays[i]) < 40
								&& bonuses[i] > 0) {
							// Strike frames change only on even phases, so each pose is held two
							// ticks. bonuses[i] counts strikes left and drops by one when frame
							// 144 or 148 is shown; at 2 left the walker also steps 16.
							if (enemyPhase[i] % 2 == 0) {
								if (enemyDir[i] == 1) {
									if (enemyFrame[i] == 145) {
										enemyFrame[i] = 144;
										counters[i] = 6;
										enemyCommand[i] = 201;
										bonuses[i]--;
									} else {
										enemyFrame[i] = 145;
										counters[i] = 10;
										enemyCommand[i] = 173;
									}
								} else if (enemyFrame[i] == 149) {
									enemyFrame[i] = 148;
									counters[i] = 17;
									enemyCommand[i] = 201;
									bonuses[i]--;
								} else {
									enemyFrame[i] = 149;
									counters[i] = 21;
									enemyCommand[i] = 173;
								}
								if (bonuses[i] == 2) {
									delays[i] -= 16 * enemyDir[i] >> 0;
								}
							}
							enemyPhase[i]++;
							// While enemyHit[i] is 2 the hit box is cleared every tick, and the
							// strike count is refilled once the walker is more than 40 away.
							if (enemyHit[i] == 2) {
								counters[i] = 0;
								enemyCommand[i] = 0;
							}
						} else {
							// Walkers move 6 per tick against enemyDir, so one entering at 224 has
							// enemyDir 1 and heads toward 0.
							delays[i] -= 6 * enemyDir[i] >> 0;
							enemyPhase[i]++;
							counters[i] = 0;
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
					if (enemyHit[i] == 2
							&& abs(state[46] - delays[i]) > 40) {
						bonuses[i] = roll % 3 + 1;
					}
				} else {
					if (state[88] <= 0) {
						enemyActive[i] = 1;
						bonuses[i] = roll % 3 + 1;
						state[88] = 15;
						enemyPhase[i] = 0;
						counters[i] = 0;
						enemyCommand[i] = 0;
						// Biases the spawn edge away from state[46]. When state[46] is nearer 224
						// the threshold drops to 3, otherwise it rises to 7, so for non-negative
						// rolls a new walker mostly enters at the farther edge. Every negative
						// roll picks the 224 side.
						state[106] = abs(state[46] - 224);
						state[107] = abs(state[46] - 0);
						if (state[106] < state[107]) {
							state[106] = -2;
						} else {
							state[106] = 2;
						}
						if (roll % 10 < 5 + state[106]) {
							enemyDir[i] = 1;
							delays[i] = 224;
							enemyFrame[i] = 142;
						} else {
							enemyDir[i] = -1;
							delays[i] = 0;
							enemyFrame[i] = 146;
						}
					}
					// This runs once per inactive slot each tick, including right after a spawn,
					// so the 15-tick gap between spawns shortens when several slots are free.
					state[88]--;
				}
			}
			break;
		case 5:
			if (state[75] == 0) {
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
							animSteps[0] = state[73] + 1;
							bulletFrameY[0] = 173;
							state[74] = 155;
							state[75] = 10;
						} else if (roll % 10 < 7) {
							animSteps[0] = state[73] + 15;
							bulletFrameY[0] = 187;
							state[74] = 156;
							state[75] = 10;
						} else {
							animSteps[0] = state[73] + 28;
							bulletFrameY[0] = 201;
							state[74] = 157;
							state[75] = 10;
						}
						if (state[71] == 1) {
							bulletX[0] = state[72] + 8;
							bulletTimer[0] = 160;
						} else {
							// Left-facing shots are offset by bits 16..31 of frameData[state[74]],
							// less 8.
							bulletX[0] = state[72]
									+ (int) (frameData[state[74]] >> 16 & 0xFFFFL)
									- 8;
							bulletTimer[0] = 161;
						}
						enemyActive2[0] = 1;
						// Resets the projectile's counters. Case 10 below holds until state[91]
						// turns positive with state[90] at or below 0.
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
						state[72] -= 16 * state[71] >> 0;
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
					state[72] -= 16 * state[71] >> 0;
				}
				break;
			case 12:
				stepWait(162);
				break;
			}
			break;
		case 7:
			// This set goes straight to 3 slots once state[8] passes 300.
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
						if (enemyActive2[i] == 0) {
							state[87] = i;
							break;
						}
					}
					if (state[87] != -1) {
						if (roll % 10 < 3) {
							enemyCommand[state[87]] = 173;
						} else if (roll % 10 < 7) {
							enemyCommand[state[87]] = 187;
						} else {
							enemyCommand[state[87]] = 201;
						}
						if (state[71] == 1) {
							bulletX[state[87]] = state[72];
							bulletTimer[state[87]] = 181;
						} else {
							bulletX[state[87]] = state[72]
									+ (int) (frameData[state[74]] >> 16 & 0xFFFFL);
							bulletTimer[state[87]] = 179;
						}
						bonuses[state[87]] = 0;
						animSteps[state[87]] = state[73];
						state[75] = 10;
						state[74] = 171;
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
					// The slot chosen above is marked busy only now, after the wind-up.
					enemyActive2[state[87]] = 1;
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
					// enemyHit[0] counts strikes. While it is 0..2 a strike sets enemyActive[0] to
					// 1; at 3 it sets 0 and restarts the count at 1. From zero the strikes go
					// active, active, active, and after that every third one is inactive.
					enemyActive[0] = 0;
					if (enemyHit[0] < 3) {
						enemyActive[0] = 1;
					} else {
						enemyHit[0] = 0;
					}
					enemyHit[0]++;
					state[72] -= 16 * state[71] >> 0;
					state[83] = 2;
					state[75] = 15;
				}
				break;
			case 15:
				stepWait(169);
				// The 16-unit step taken at the strike is given back only when enemyActive[0] is
				// 1, so after an inactive strike the opponent stays 16 closer.
				if (state[83] <= 0 && enemyActive[0] == 1) {
					state[72] += 16 * state[71] >> 0;
				}
				break;
			}
			break;
		case 8:
			if (state[75] == 0) {
				if (state[81] == 2 || state[81] == 4) {
					if (state[71] == 1) {
						if (abs(state[72] + 48) > 200) {
							state[75] = 5;
							state[78] = 4;
						} else {
							state[75] = 3;
							state[78] = 6;
						}
					} else if (abs(state[72] - 48) < 8) {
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
					state[72] -= 16 * state[71] >> 0;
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
				// bonuses[0] counts idle pauses here. After two, the opponent backs off through
				// case 5.
				if (state[78] <= 0 && roll % 10 < 5) {
					bonuses[0]++;
					if (bonuses[0] >= 2) {
						state[75] = 5;
						state[78] = 2;
						bonuses[0] = 0;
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
					state[72] -= 16 * state[71] >> 0;
					state[83] = 2;
					state[75] = 13;
				}
				break;
			case 13:
				stepWait(182);
				// This is checked on every tick of case 13, so a pending follow-up starts at once:
				// 1 replays case 12 and 2 replays case 11. Strikes in this set step 16 toward
				// state[46] each time, and nothing here steps back.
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
				if (state[81] == 2 && abs(state[46] - state[72]) < 24) {
					// Within 24 of either end of the 8..200 lane it takes the 6-step move;
					// otherwise it takes a 1-step slide.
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
					// A follow-up is queued for roll % 10 of 1, 4 or 9, which only non-negative
					// rolls produce.
					if (roll % 10 == 1 || roll % 10 == 4 || roll % 10 == 9) {
						state[85] = 1;
					}
					// delays[0] holds the lunge distance: 16 within 40 of state[46] and 32 beyond.
					// It is subtracted at the strike and added back when the wait ends, so nothing
					// may change it in between.
					if (abs(state[46] - state[72]) < 40) {
						delays[0] = 16 * state[71] >> 0;
					} else {
						delays[0] = 32 * state[71] >> 0;
					}
					state[72] -= delays[0];
					state[83] = 2;
					state[75] = 13;
				}
				break;
			case 13:
				stepWait(196);
				if (state[83] <= 0) {
					state[72] += delays[0];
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
					enemyActive[0] = 1;
					state[84] = 0;
					// roll % 2 is -1, 0 or 1, so this yields case 3, 4 or 5.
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
				state[74] = frameSequence[((animTable[(5)] & 0xFF00) >> 8)
						+ state[84]];
				state[72] += bounceX[state[84]] * state[71] >> 0;
				state[73] += bounceY[state[84]] >> 0;
				state[84]++;
				if ((animTable[(5)] & 0xFF) <= state[84]) {
					state[75] = 0;
					state[84] = 0;
				}
				break;
			case 5:
				state[74] = frameSequence[((animTable[(6)] & 0xFF00) >> 8)
						+ state[84]];
				state[72] += dashXOffsets[state[84]] * state[71] >> 0;
				state[73] += dashYOffsets[state[84]] >> 0;
				state[84]++;
				if ((animTable[(6)] & 0xFF) <= state[84]) {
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
					// away from state[46]. Line 1587 restores x and 1588 clears the offset.
					if (state[48] >= 63) {
						delays[0] = -(8 * state[71] >> 0);
					} else if (abs(state[46] - state[72]) > 32) {
						delays[0] = 24 * state[71] >> 0;
					} else {
						delays[0] = 8 * state[71] >> 0;
					}
					state[72] -= delays[0];
					state[83] = 2;
					state[75] = 11;
				}
				break;
			case 11:
				stepWait(203);
				if (state[83] <= 0) {
					state[72] += delays[0];
					delays[0] = 0;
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

}
