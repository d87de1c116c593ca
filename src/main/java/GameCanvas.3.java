import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Draws every sprite by clipping to one frame of a sheet image and shifting the sheet under the
 * clip. Logical coordinates are scaled by 3/4 and offset by (state[3], state[4]). 180x168 is the
 * full clip that is restored after each sprite.
 */
public class GameCanvas extends Canvas implements CommandListener, Runnable, PlayerListener {

    public int[] state = new int[108];
    public boolean[] flags = new boolean[4];

    // каждый элемент: x << 48 | y << 32 | ширина << 16 | высота
    private static long[] frameData = new long[225];          // массив упакованных координат/размеров спрайтов
    private static long[] attackBoxes = new long[64];              // упакованные хитбоксы героя
    private static int[] attackBoxStart = new int[32];             // индекс начала хитбоксов героя для кадра
    private static int[] attackBoxCount = new int[32];             // количество хитбоксов героя для кадра
    private static long[] bodyBoxes = new long[64];                // упакованные хитбоксы врагов
    private static int[] bodyBoxStart = new int[16];               // индекс начала хитбоксов врага для кадра
    private static int[] bodyBoxCount = new int[16];               // количество хитбоксов врага для кадра
    private static byte[] levelBytes = new byte[654];              // индексы кадров в frameData
    private static int[] enemyActive = new int[5];
    private static int[] enemyX = new int[5];
    private static int[] counters = new int[5];
    private static int[] enemyFrame = new int[5];
    private static int[] enemyCommand = new int[5];
    private static int[] enemyDir = new int[5];
    private static int[] enemyHit = new int[5];


    /**
     * Draws count frames named by levelBytes, spaced 8 logical units apart (6 pixels). levelBytes
     * entries are signed bytes, so only frames 0..127 can be reached from them. levelIndex + count
     * must not pass 654.
     */
    public void drawTileRow(Graphics g, int levelIndex, int count, int startX, int row) {
        int x = startX;
        for (int i = levelIndex; i < levelIndex + count; i++) {
            // The clip is the frame size at its screen position. The sheet is shifted left and up
            // by the frame's sheet offset so only that frame shows. Each term is scaled and
            // rounded down on its own: position 101 becomes 75, and sheet offset 10 becomes 7.
            g.setClip(
                    x * 3 / 4 + state[3],
                    row * 3 / 4 + state[4],
                    (int) (frameData[levelBytes[i]] >> 16 & 0xFFFF) * 3 / 4,
                    (int) (frameData[levelBytes[i]] & 0xFFFF) * 3 / 4
            );
            g.drawImage(
                    spriteImages[0],
                    x * 3 / 4 + state[3] - (int) (frameData[levelBytes[i]] >> 48 & 0xFFFF) * 3 / 4,
                    row * 3 / 4 + state[4] - (int) (frameData[levelBytes[i]] >> 32 & 0xFFFF) * 3 / 4,
                    Graphics.LEFT | Graphics.TOP
            );
            // Restore the full 180x168 clip so the next draw is not confined to this frame's
            // rectangle.
            g.setClip(state[3], state[4], 180, 168);
            x += 8;
        }
    }

    /**
     * Draws digits right to left, ending at xEnd, using frames 0–9 as digit glyphs. For 305 with
     * six digits it draws 5, 0, 3 when skipping leading zeros, and 000305 otherwise. Zero always
     * draws a single 0. Digits beyond digits are dropped, so 1234567 with six digits shows 234567.
     * A negative number gives a negative digit and a negative frame index.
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

            if (skipLeadingZeros && number == 0) {
                break;
            }
        }
    }

    // Заполнение таблиц начальными значениями
    public void loadLevelTables() {

        // Each call overwrites ids, levelDelays and boardGrid with these values element by
        // element, returning all three tables to their starting contents. Both loops assume
        // exactly 10 rows and 10 columns.
        int[] initialIds = {
                38400, 31500, 21300, 13600, 9400,
                8200, 7700, 6300, 5100, 4800
        };

        int[] initialDelays = {
                3, 2, 2, 1, 1, 1, 1, 1, 1, 1
        };

        int[][] initialGrid = {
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
            ids[i] = initialIds[i];
            levelDelays[i] = initialDelays[i];
            for (int j = 0; j < 10; j++) {
                boardGrid[i][j] = initialGrid[i][j];
            }
        }
    }

    private static int[] ids = new int[10];
    private static int[] levelDelays = new int[10];
    private static int[][] boardGrid = new int[10][10];
    private static Image[] spriteImages = new Image[7];


    /**
     * Integer.MIN_VALUE stays negative, because its negation overflows.
     */
    public int abs(int value) {
        if (value < 0) {
            value = -value;
        }
        return value;
    }

    public void drawScene(Graphics g, int imageIndex) {
        // Starting from 87, state[39] runs 92, 97, 102, 107, 112 and then wraps to 87, six
        // positions in all. A value below 87 climbs until it passes 112.
        if (state[32] == 0) {
            if (state[19] == 0) {
                state[39] += 5;
                if (state[39] > 112) {
                    state[39] = 87;
                }
            }
            // state[14] counts every call. While state[32] == 0, the black box is drawn for counts
            // 1–4 and skipped for 5–10, where 10 resets to 0 before the increment, giving a
            // ten-call period. While state[32] != 0 the counter keeps rising and is reset only
            // after state[32] returns to 0. The box position and its 18x6 size are screen pixels,
            // not scaled.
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
        // state[40] decides stacking. When it is 1, the sprite at state[72]/state[73] is drawn
        // first and the one at state[46]/state[47] covers it; otherwise the order is reversed.
        if (state[40] == 1) {
            // imageIndex + 1 must also index spriteImages, so imageIndex can be at most 5.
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


        // The y of 156 is added in screen pixels, while x is scaled. The frame index is 84 +
        // state[55].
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
     * Unlike drawScene, frame 49 is always drawn here, whatever state[19] is. state[39] advances
     * the same way.
     */
    public void drawBoard(Graphics g) {
        if (state[32] == 0) {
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

        // state[86] must not exceed 5, the length of every enemy array. All enemies share the y
        // value state[73].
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


                // state[0] picks the per-enemy work: 0x10 tests hits, 0x11 moves 6 units, 0x12
                // moves 3 units.
                if (state[0] == 0x10) {
                    if (state[43] == 0 || state[51] != 0 || state[50] == 0) {
                        if (counters[i] != 0 && state[77] == 0 && enemyCommand[i] != 0 && enemyHit[i] == 0) {
                            // The enemy side uses the single box bodyBoxes[counters[i]], not
                            // mirrored and placed relative to the enemy frame origin. Here
                            // counters[i] is a box index, not a count.
                            int heroLeft = enemyX[i] + ((int) (bodyBoxes[counters[i]] >> 48 & 0xFFFF) - (int) (frameData[enemyFrame[i]] >> 48 & 0xFFFF));
                            int heroTop = state[73] + ((int) (bodyBoxes[counters[i]] >> 32 & 0xFFFF) - (int) (frameData[enemyFrame[i]] >> 32 & 0xFFFF));
                            int heroRight = heroLeft + (int) (bodyBoxes[counters[i]] >> 16 & 0xFFFF);
                            int heroBottom = heroTop + (int) (bodyBoxes[counters[i]] & 0xFFFF);

                            // state[48] - state[21] must stay within 0..31, the size of
                            // attackBoxStart and attackBoxCount.
                            int boxCount = attackBoxCount[state[48] - state[21]];
                            int boxStart = attackBoxStart[state[48] - state[21]];
                            for (int boxIdx = 0; boxIdx < boxCount; boxIdx++) {
                                // When state[45] != 1 the box is mirrored across the frame width.
                                // Example: frame width 40, box offset 5 from the frame left, box
                                // width 10. The left edge is then state[46] + 25 instead of
                                // state[46] + 5.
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
                                // Edges are inclusive, so boxes that only touch count as a hit.
                                if (heroLeft <= abRight && heroTop <= abBottom && heroRight >= abDrawX && heroBottom >= abDrawY) {
                                    state[42]--;
                                    if (state[42] == 3) {
                                    }
                                    state[50] = 0;
                                    state[43] = 0;
                                    if ((state[42] % 2) == 0) {
                                        // After each hit state[46] moves one unit, and the
                                        // direction alternates with the parity of state[42].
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
                                        particleX = enemyX[i] + ((int) (bodyBoxes[counters[i]] >> 48 & 0xFFFF) - (int) (frameData[enemyFrame[i]] >> 48 & 0xFFFF));
                                    }
                                    // The particle's y comes from enemyCommand[i], not from
                                    // state[73].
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
                                    // Stop at the first overlapping box so one attack costs
                                    // state[42] only once.
                                    break;
                                }
                            }
                            // If nothing hit this frame, state[77] is still 0, so the pending
                            // attack in counters[i] and enemyCommand[i] is dropped. Each attack is
                            // tested only once.
                            if (state[77] == 0) {
                                counters[i] = 0;
                                enemyCommand[i] = 0;
                            }

                        }
                    } else {
                        // Here state[43] is a direct index into attackBoxes, not a frame offset.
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

                        // enemyFrame[i] - state[22] must stay within 0..15, the size of
                        // bodyBoxStart and bodyBoxCount.
                        int abCount = bodyBoxCount[enemyFrame[i] - state[22]];
                        int abStartIndex = bodyBoxStart[enemyFrame[i] - state[22]];
                        for (int idx = 0; idx < abCount; idx++) {
                            int abX = enemyX[i] + ((int) (bodyBoxes[abStartIndex + idx] >> 48 & 0xFFFF) - (int) (frameData[enemyFrame[i]] >> 48 & 0xFFFF));
                            int abY = state[73] + ((int) (bodyBoxes[abStartIndex + idx] >> 32 & 0xFFFF) - (int) (frameData[enemyFrame[i]] >> 32 & 0xFFFF));
                            int abRight = abX + (int) (bodyBoxes[abStartIndex + idx] >> 16 & 0xFFFF);
                            int abBottom = abY + (int) (bodyBoxes[abStartIndex + idx] & 0xFFFF);

                            if (heroRectX <= abRight && heroRectY <= abBottom && heroRectRight >= abX && heroRectBottom >= abY) {
                                state[51] = 1;
                                // enemyHit[i] becomes +4 or -4 only when state[45] is 1 or -1.
                                // Only those two values trigger the knockback in the 0x11 branch.
                                enemyHit[i] = 4 * state[45];
                                break;
                            }
                        }

                        // This runs only after a hit in this same pass, because the branch needs
                        // state[51] == 0 on entry. Setting state[51] and state[77] to 4 below
                        // sends every later enemy in the loop to the first branch, where state[77]
                        // != 0 blocks it. So at most one enemy scores per frame.
                        if (state[51] != 0) {
                            if (state[18] == 0 && state[51] == 1) {
                                state[68]--;
                            }
                            if (state[18] == 5) {
                                state[35]++;
                                if (state[35] > state[37]) {
                                    state[37] = state[35];
                                }
                            } else {
                                state[33] += state[59];
                                // The cap keeps the value within seven digits for drawNumber.
                                if (state[33] > 9999999) {
                                    state[33] = 9999999;
                                }
                                if (state[33] > state[34]) {
                                    state[34] = state[33];
                                }
                                // The thresholds are 30000, 110000 and 190000 for state[60] = 0, 1
                                // and 2. Only one step is taken per hit, so a single large gain
                                // passes one threshold even if it crosses several.
                                int scoreThreshold = 80000 * state[60] + 30000;
                                if (state[33] >= scoreThreshold && state[17] == 0) {
                                    state[41]++;
                                    if (state[41] > 12) {
                                        state[41] = 12;
                                    }
                                    state[60]++;
                                }
                            }
                            state[76] = 0;
                            state[69] = 0;
                            counters[i] = 0;
                            enemyCommand[i] = 0;
                            state[51] = 4;
                            state[77] = 4;
                        }
                    }
                } else if (state[0] == 0x11) {
                    if (enemyHit[i] == 4 || enemyHit[i] == -4) {
                        // Knockback moves enemyX by 24 units toward the sign of enemyHit[i]. The
                        // shared step below still applies, using the previous enemyDir.
                        enemyX[i] += (6 * enemyHit[i]) >> 0;
                    } else {
                        // enemyDir is -1 when state[46] lies left of the enemy, and enemyX -= 6 *
                        // enemyDir then adds 6. So the enemy moves 6 units per frame away from
                        // state[46]. Each turn also alternates between two frames, 146/147 or
                        // 142/143.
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
                    enemyX[i] -= (6 * enemyDir[i]) >> 0;
                } else if ((state[0] == 0x12)
                        && ((state[74] == 142 && state[83] == 0) ||
                        (state[74] == 143 && state[83] == 0))) {
                    enemyX[i] += (3 * enemyDir[i]) >> 0;
                }
            }
        }
        // Frames 151 and 150 are drawn after the enemies at screen y 132, x 0 and x 168, so they
        // cover enemies passing those areas.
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

}
