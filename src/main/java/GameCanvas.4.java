import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * All screen coordinates are offset by state[3] and state[4], and the drawable area is clipped to
 * 180x168 from that origin.
 */
public class GameCanvas
        extends Canvas
        implements CommandListener, Runnable, PlayerListener
{
    /**
     * All game state lives in these indexed slots. The methods below read and write them by fixed
     * index.
     */
    public int state[] = new int[108];
    public boolean flags[] = new boolean[4];
    // Packed boxes: x in bits 48-63, y in 32-47, width in 16-31, height in 0-15
    private static long frameData[] = new long[225];
    /**
     * Same packing as frameData. attackBoxStart and attackBoxCount give each frame's slice,
     * indexed by frame minus state[21].
     */
    private static long attackBoxes[] = new long[64];
    private static int attackBoxStart[] = new int[32];
    private static int attackBoxCount[] = new int[32];
    /**
     * bodyBoxStart and bodyBoxCount give each frame's slice, indexed by frame minus state[22].
     */
    private static long bodyBoxes[] = new long[64];
    private static int bodyBoxStart[] = new int[16];
    private static int bodyBoxCount[] = new int[16];
    /**
     * Per-slot arrays for up to 5 slots; the loops read the first state[86] of them. bulletX is x,
     * animSteps is y, and bulletTimer is the frame index.
     */
    private static int enemyActive2[] = new int[5];
    private static int bulletX[] = new int[5];
    private static int animSteps[] = new int[5];
    private static int bulletTimer[] = new int[5];
    private static int bulletDir[] = new int[5];
    private static Image spriteImages[] = new Image[7];
    private static Image enemySprites[] = new Image[8];

    public void paintFrame(Graphics g)
    {
        drawTileRow(g, 411, 3, 0, 0);
        drawTileRow(g, 414, 8, 80, 0);
        drawNumber(g, state[34], 7, 144, 8, true);
        drawNumber(g, state[33], 7, 48, 8, true);
        for(int i = 0; i < state[41]; i++)
        {
            // The clip is sized to the frame's width and height, and the image is shifted by the
            // frame's source x and y. Only that sub-rectangle of the sheet shows. Icon x is (2 +
            // i*8)*3/4: 1, 7, 13 and so on.
            g.setClip((2 + i * 8) * 3 / 4 + state[3], 12 + state[4], (int)(frameData[42] >> 16 & 65535L) * 3 / 4, (int)(frameData[42] & 65535L) * 3 / 4);
            g.drawImage(spriteImages[0], (2 + i * 8) * 3 / 4 + state[3] - (int)(frameData[42] >> 48 & 65535L) * 3 / 4, 12 + state[4] - (int)(frameData[42] >> 32 & 65535L) * 3 / 4, 20);
            // Restore the 180x168 area clip, or later draws stay limited to the icon.
            g.setClip(state[3], state[4], 180, 168);
        }

        drawTileRow(g, 339, 6, 2, 24);
        drawTileRow(g, 345 + state[96] * 6, 6, 185, 24);
        g.setColor(14575687);
        if(state[0] == 17)
        {
            // The results are kept in state[106] and state[107] as well as being used for the
            // fill.
            state[106] = 8 * (8 - state[42]) + state[58];
            state[107] = 8 * state[42] - state[58];
            g.fillRect((48 + state[106]) * 3 / 4 + state[3], 24 + state[4], state[107] * 3 / 4, 4);
        } else
        {
            // The bar ends at 48 + 64 = 112 in unscaled units. For example, state[42] = 5 gives x
            // 72 and width 40, which scale to 27 and 30 wide after the 3/4 factor.
            g.fillRect((48 + 8 * (8 - state[42])) * 3 / 4 + state[3], 24 + state[4], (8 * state[42]) * 3 / 4, 4);
        }
        // This x is not scaled by 3/4, unlike the bar above.
        g.fillRect(96 + state[3], 24 + state[4], (8 * state[68]) * 3 / 4, 4);
        // The segments are drawn after the filled bars so they appear on top.
        for(int j = 0; j < 8; j++)
        {
            g.setClip((48 + j * 8) * 3 / 4 + state[3], 24 + state[4], (int)(frameData[47] >> 16 & 65535L) * 3 / 4, (int)(frameData[47] & 65535L) * 3 / 4);
            g.drawImage(spriteImages[0], (48 + j * 8) * 3 / 4 + state[3] - (int)(frameData[47] >> 48 & 65535L) * 3 / 4, 24 + state[4] - (int)(frameData[47] >> 32 & 65535L) * 3 / 4, 20);
            g.setClip(state[3], state[4], 180, 168);
            g.setClip((128 + j * 8) * 3 / 4 + state[3], 24 + state[4], (int)(frameData[48] >> 16 & 65535L) * 3 / 4, (int)(frameData[48] & 65535L) * 3 / 4);
            g.drawImage(spriteImages[0], (128 + j * 8) * 3 / 4 + state[3] - (int)(frameData[48] >> 48 & 65535L) * 3 / 4, 24 + state[4] - (int)(frameData[48] >> 32 & 65535L) * 3 / 4, 20);
            g.setClip(state[3], state[4], 180, 168);
        }

        drawTileRow(g, 422, 2, 112, 32);
    }

    /**
     * The anchor 20 is TOP | LEFT. The clip exposes width x height of the image, taken from srcX,
     * srcY.
     */
    public void drawImageClipped(Graphics g, int imageId, int x, int y, int width, int height, int srcX, int srcY)
    {
        // imageId must be 0-7, the size of enemySprites. Images load lazily on first use.
        if(enemySprites[imageId] == null)
            loadImage(imageId);
        g.setClip(x + state[3], y + state[4], width, height);
        g.drawImage(enemySprites[imageId], state[3] + x - srcX, state[4] + y - srcY, 20);
        g.setClip(state[3], state[4], 180, 168);
    }

    public void drawImageScaled(Graphics g, int imageId, int x, int y)
    {
        if(enemySprites[imageId] == null)
            loadImage(imageId);
        // Only the position is scaled to 3/4; the image is drawn at its own size.
        g.drawImage(enemySprites[imageId], state[3] + x * 3 / 4, state[4] + y * 3 / 4, 20);
    }

    public void loadImage(int imageId)
    {
        String path = "";
        System.out.println((new StringBuffer()).append("function image id=").append(imageId).toString());
        try
        {
            if(enemySprites[imageId] == null)
            {
                String number = "";
                // Ids below 10 are zero-padded, so 7 loads "/07.png" and 12 loads "/12.png".
                if(imageId < 10)
                    number = (new StringBuffer()).append(number).append("0").append(imageId).toString();
                else
                    number = (new StringBuffer()).append(number).append("").append(imageId).toString();
                path = (new StringBuffer()).append(path).append("/").append(number).append(".png").toString();
                enemySprites[imageId] = Image.createImage(path);
                System.out.println((new StringBuffer()).append("load IMG id=").append(imageId).toString());
            }
        }
        catch(Exception e)
        {
            System.out.println("error loading");
        }
    }

    public void updateGame()
    {
        // At most one collision check runs per call, and each branch returns after it. Here the
        // attack is tested before the body; the else branch tests the body first.
        if(state[29] != 2 && state[96] < 8)
        {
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
                // Frame index minus state[22] must be 0-15, the size of bodyBoxStart and
                // bodyBoxCount.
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
                    // Edges are inclusive, so boxes that only touch count as a hit. Only the first
                    // overlapping box counts, because of the break.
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
                        // The bonus is added before the score update below, so this hit already
                        // scores it. For example, state[29] = 0 adds 2000 and 1 adds 4000. It
                        // accumulates in state[59].
                        state[59] += 2000 << state[29];
                        state[74] = 99;
                    }
                    break;
                }

                // This runs even after a body hit above and overwrites state[51] with 2. A slot
                // hit therefore wins, and state[68] is then not decremented.
                if(state[86] != 0)
                {
                    for(int bullet = 0; bullet < state[86]; bullet++)
                        if(enemyActive2[bullet] == 1)
                        {
                            // Only the first body box of each slot's frame is tested. bulletTimer
                            // holds that slot's frame index and must stay within
                            // state[22]..state[22]+15.
                            int bulletBox = bodyBoxStart[bulletTimer[bullet] - state[22]];
                            int boxLeft;
                            if(state[71] == 1)
                                boxLeft = bulletX[bullet] + (((int)(bodyBoxes[bulletBox] >> 48) & 0xffff) - ((int)(frameData[bulletTimer[bullet]] >> 48) & 0xffff));
                            else
                                boxLeft = bulletX[bullet] + ((int)(frameData[bulletTimer[bullet]] >> 16) & 0xffff) - (((int)(bodyBoxes[bulletBox] >> 48) & 0xffff) - ((int)(frameData[bulletTimer[bullet]] >> 48) & 0xffff) + ((int)(bodyBoxes[bulletBox] >> 16) & 0xffff));
                            int boxTop = animSteps[bullet] + (((int)(bodyBoxes[bulletBox] >> 32) & 0xffff) - ((int)(frameData[bulletTimer[bullet]] >> 32) & 0xffff));
                            if(attackLeft > boxLeft + ((int)(bodyBoxes[bulletBox] >> 16) & 0xffff) || attackTop > boxTop + ((int)(bodyBoxes[bulletBox]) & 0xffff) || attackRight < boxLeft || attackBottom < boxTop)
                                continue;
                            state[51] = 2;
                            state[81] = 3;
                            if(state[96] == 1 || state[96] == 7)
                                enemyActive2[bullet] = 0;
                            else
                            if(state[96] == 5)
                            {
                                // The direction flips only while state[91] is 0. Setting it to 2
                                // keeps another hit from flipping it back.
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
                        // Clamped so the value stays within seven digits.
                        if(state[33] > 9999999)
                            state[33] = 9999999;
                        if(state[33] > state[34])
                            state[34] = state[33];
                        // The next threshold is 80000 * state[60] + 30000: 30000, then 110000,
                        // then 190000. At most one step is granted per hit. state[60] advances
                        // even when state[41] is already capped at 12.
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
                    // The parity of the remaining count nudges x one pixel, alternating left and
                    // right on each hit.
                    if(state[68] % 2 == 0)
                        state[72]++;
                    else
                        state[72]--;
                    // Nonzero state[51] and state[77] close both checks until they are reset to 0,
                    // so one contact cannot score twice.
                    state[51] = 4;
                    state[77] = 4;
                }
                return;
            }
            // This runs only when no attack check ran, because that branch always returns. The
            // branch below tests the two checks in the opposite order.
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
                // Frame index minus state[21] must be 0-31, the size of attackBoxStart and
                // attackBoxCount.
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
                    if(state[42] == 3) {}
                    state[81] = 2;
                    state[40] = -1;
                    // Clearing state[50] and state[43] cancels the attacker's current attack box.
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

                // If nothing overlapped, state[69] and state[76] are cleared, so this check is
                // tried once per request.
                if(state[77] == 0)
                {
                    state[69] = 0;
                    state[76] = 0;
                }
                return;
            }
        } else
        {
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
                    if(state[42] == 3) {}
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
                    break;
                }

                if(state[86] != 0)
                {
                    for(int bullet = 0; bullet < state[86]; bullet++)
                        if(enemyActive2[bullet] == 1)
                        {
                            int bulletBox = bodyBoxStart[bulletTimer[bullet] - state[22]];
                            int boxLeft;
                            if(state[71] == 1)
                                boxLeft = bulletX[bullet] + (((int)(bodyBoxes[bulletBox] >> 48) & 0xffff) - ((int)(frameData[bulletTimer[bullet]] >> 48) & 0xffff));
                            else
                                boxLeft = bulletX[bullet] + ((int)(frameData[bulletTimer[bullet]] >> 16) & 0xffff) - (((int)(bodyBoxes[bulletBox] >> 48) & 0xffff) - ((int)(frameData[bulletTimer[bullet]] >> 48) & 0xffff) + ((int)(bodyBoxes[bulletBox] >> 16) & 0xffff));
                            int boxTop = animSteps[bullet] + (((int)(bodyBoxes[bulletBox] >> 32) & 0xffff) - ((int)(frameData[bulletTimer[bullet]] >> 32) & 0xffff));
                            if(attackLeft > boxLeft + ((int)(bodyBoxes[bulletBox] >> 16) & 0xffff) || attackTop > boxTop + ((int)(bodyBoxes[bulletBox]) & 0xffff) || attackRight < boxLeft || attackBottom < boxTop)
                                continue;
                            state[51] = 2;
                            state[81] = 3;
                            if(state[96] == 1 || state[96] == 7 || state[96] == 30)
                                enemyActive2[bullet] = 0;
                            else
                            if(state[96] == 5)
                            {
                                if(state[91] == 0)
                                    bulletDir[bullet] *= -1;
                                state[91] = 2;
                            }
                            if(state[96] == 0 && bulletBox + bullet == 10)
                            {
                                state[59] += 2000 << state[29];
                                state[74] = 99;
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
}
