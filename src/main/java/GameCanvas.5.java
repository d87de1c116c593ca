import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas
    implements CommandListener, Runnable, PlayerListener {

  // ====== Game state ======
  public int[] state = new int[108];

  public boolean[] flags = new boolean[4];

  private static long[] frameData = new long[225];
  private static long[] attackBoxes = new long[64];

  // small tables for animations/jumps etc.
  private static int[] jumpOffsets = new int[]
      { -12, -14, -20, -6, 6, 20, 14, 12 };

  /**
   * Entries sum to 144, so a completed 13-step sequence in case 2 moves state[46] by 144 times
   * state[45].
   */
  private static int[] stepX = new int[]
      { 6, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 6 };

  /**
   * Entries sum to zero (-76 and +76), so a full 13-step run through case 2 leaves state[47] where
   * it started while stepX carries it sideways.
   */
  private static int[] rotationTable = new int[]
      { -8, -22, -18, -14, -8, -6, 0, 6, 8, 14, 18, 22, 8 };

  /**
   * Maps the values in state[101], state[102] and state[103] to a next action in state[49], a
   * frame in state[48] and horizontal moves in state[46]. state[45] is kept at 1 or -1 and selects
   * the mirrored action for each direction.
   */
  public void updateControls()
  {
    // Values are only read while state[53] is 0, that is, between multi-tick sequences.
    if (state[53] == 0)
    {
      switch (state[102])
      {
        case 1:
        case 4:
          // State 9 has no exit of its own in applyActionState. It ends here when state[102] holds
          // one of these values.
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

      // Overrides any state[49] chosen by the state[102] switch above.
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
          // state[52] counts 1, 2 and then resets, so the frame toggles between 56 and 57 every
          // second call.
          if (state[52] % 2 == 0)
          {
            if (state[48] == 56)
              state[48] = 57;
            else
              state[48] = 56;
            state[52] = 0;
          }
          // Facing only changes when state[96] is 4 or 31.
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

      // Runs after the state[103] switch, so where both set state[49] this one wins.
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
          // No horizontal step is taken while state[48] is 62.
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

      // When state[100] is -1, any frame other than 56 or 57 is reset to 56 and state[49] is
      // cleared.
      if (state[100] == -1)
        if (state[48] != 56 && state[48] != 57)
        {
          state[48] = 56;
          state[49] = 0;
        }
    }
    // While this countdown runs, applyActionState does nothing and the frame is held at 56. On
    // reaching zero, state[101] is set to 16 or 32768, chosen by state[57].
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
   * Advances the action in state[49] by one tick. state[53] counts steps within multi-tick
   * sequences and state[54] picks one of two variants. Sequences finish through 999, 200 or a
   * direct reset to 0, and each of these clears state[49] and state[53].
   */
  public void applyActionState()
  {
    // Nothing advances while the countdown in state[56] is running.
    if (state[56] == 0)
    {
      switch (state[49])
      {
        case 1:
        {
          state[48] = 60;
          state[55] = 0;
          // Each unit of state[29] doubles the value, e.g. 1000 << 2 = 4000. Java uses only the
          // low five bits of the shift count, and 1000 << 22 already overflows int.
          state[59] = 1000 << state[29];
          if (state[53] == 0)
          {
            // Only at step 0 can the sequence branch into state 100 instead of continuing the
            // offset table.
            if (state[101] == 16 || state[101] == 16384
                || state[101] == 8192 || state[103] == 16
                || state[103] == 16384 || state[103] == 8192)
            {
              state[49] = 100;
              state[54] = 0;
              state[53] = 4;
              // The break leaves the switch, so case 1 never falls through into case 2.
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
          // The bound keeps state[53] a valid index into jumpOffsets.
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
          // The bound keeps state[53] a valid index into stepX and rotationTable, which both have
          // 13 entries.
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
        // On state[46], the 8 path nets +6*state[45] for variant 0 (+11, +11, -16) and
        // +23*state[45] for variant 1 (+5, +5, +7, +6).
        case 8:
        {
          if (state[45] == 1)
            state[55] = 7;
          else
            state[55] = 1;
          state[48] = 59;
          state[59] = 1000 << state[29];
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
        // Adds back the same 14 or 6 that state 100 subtracted from state[47], so the round trip
        // is level.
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
        // Across case 2's entry and states 102 to 105, state[47] nets to zero. Variant 0 goes -14,
        // -14, +10, -10, +28 and variant 1 goes -14, -8, +10, +12. Keep these in step when editing
        // any one of them.
        case 102:
        {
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
        // In variant 0, state[53] enters at 4, so this state decrements to 3 and then 2. Only on
        // the next tick does it move to 107, without decrementing. Variant 1 leaves after one
        // tick, and its state[47] moves (-10, -6, +6, +10) cancel by state 109.
        case 106:
        {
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
          // state[53] enters at 3, so the pose holds for two ticks (3 to 2, 2 to 1) and finishes
          // on the third.
          if (state[53] <= 1)
          {
            state[49] = 0;
            state[53] = 0;
            state[43] = 0;
            state[50] = 0;
            // The 4-unit corrections pair with the entry steps. For example, a case 6 entry adds
            // 20*state[45], the correction removes 4 and the final step removes 16, netting zero.
            if (state[103] == 64 || state[103] == 256)
            {
              if (state[48] == 83 || state[48] == 69)
                state[46] -= (4*state[45]) << 0;
              else if (state[48] == 76 || state[48] == 67)
                state[46] += (4*state[45]) << 0;
              state[48] = 62;
            }
            else if (state[103] == 128)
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
        // Common exit that returns to frame 56 with the sequence counters and state[43] and
        // state[50] cleared.
        case 999:
        {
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

}
