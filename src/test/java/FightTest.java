/*
 * Exercises step 16, the fight. Each test drives keys and paints frames through Phone's helpers,
 * then reads the game's shared state array: fighter positions and health, score, strike fields and
 * projectiles. Tests also write state entries directly to place the fighters, fix health or open
 * stages before they watch what the next frames do. Loops that can end the fight restart it from
 * the menu. Every loop is bounded by a frame count, so a broken rule fails the test rather than
 * hanging it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The fight of step 16: controls, opponents, hits both ways, score. */
public class FightTest extends Phone {

    @BeforeClass
    public static void allStagesOpen() {
        // With 11 stages open, every stage from 0 to 10 can be chosen, which fight(n) needs for
        // stages beyond the default.
        state[97] = 11;
    }

    /** Strikes at the opponent until its health drops; false if that took too long. */
    static boolean hitOpponent() {
        // Runs at most 80 rounds, each a walk toward the opponent, a punch and two settling
        // frames; leaving step 16 ends the search.
        for (int i = 0; i < 80 && state[0] == 16; i++) {
            int health = state[68];
            if (approach(40)) {
                strike(toward(), PUNCH);
                frames(2);
            }
            // Health is read before the walk, so a drop from any strike in this round counts.
            if (state[68] < health) {
                return true;
            }
        }
        return false;
    }

    /** Lets the fight run without keys until the player's health drops. */
    static boolean waitToBeHit(int limit) {
        int health = state[42];
        // Advances one frame per round and stops early if the fight leaves step 16, for example
        // after a loss.
        for (int i = 0; i < limit && state[0] == 16; i++) {
            frames(1);
            if (state[42] < health) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void playerWalksJumpsCrouchesAndTurns() throws Exception {
        fight(2);
        int x = state[46];
        hold(RIGHT, 4);
        // The message dumps the whole state array to help read a failure.
        assertTrue(java.util.Arrays.toString(state), state[46] > x);
        game.keyPressed(UP);
        frames(4);
        // state[47] leaves 176 within four frames of UP and must settle back on exactly 176 ten
        // frames after release.
        assertTrue(state[47] < 176);
        game.keyReleased(UP);
        frames(10);
        assertEquals(176, state[47]);
        game.keyPressed(DOWN);
        frames(2);
        assertEquals(61, state[48]);
        game.keyReleased(DOWN);
        frames(3);
        // Placing the opponent at 60 and the player at 120 puts the opponent on the left, so
        // state[45] must turn to -1 within two frames.
        state[72] = 60;
        state[46] = 120;
        frames(2);
        assertEquals(-1, state[45]);
    }

    @Test
    public void everyPunchAndKickStrikesStandingCrouchedAndJumping() throws Exception {
        fight(2);
        // Codes 53, 48, 42 and 35 are the keypad 5, 0, star and pound keys; each is tried standing
        // (with RIGHT), crouched (DOWN) and jumping (UP).
        for (int key : new int[] {53, 48, 42, 35}) {
            for (int pose : new int[] {RIGHT, DOWN, UP}) {
                boolean struck = false;
                for (int attempt = 0; attempt < 3 && !struck; attempt++) {
                    // Each attempt resets the fighters to 40 and 184, 144 apart, and lets four
                    // frames pass before any key.
                    state[46] = 40;
                    state[72] = 184;
                    frames(4);
                    // For a jump the strike key goes down first and UP a frame later; otherwise
                    // the direction is held first, as strike() does.
                    game.keyPressed(pose == UP ? key : pose);
                    frames(1);
                    game.keyPressed(pose == UP ? pose : key);
                    for (int i = 0; i < 8; i++) {
                        frames(1);
                        // Any nonzero state[43] in the eight frames after the second key counts as
                        // a strike.
                        struck |= state[43] != 0;
                    }
                    game.keyReleased(key);
                    game.keyReleased(pose);
                    // Twelve quiet frames let the move finish before the next attempt.
                    frames(12);
                }
                assertTrue("key " + key + " with " + pose, struck);
            }
        }
    }

    @Test
    public void aStrikeLowersTheOpponentsHealthAndRaisesScoreHiScoreAndContinues() throws Exception {
        fight(2);
        // The score starts 10 below the launch hi-score of 38400; the hit must add exactly
        // state[59], and the hi-score in state[34] must then equal the score.
        state[33] = 38390;
        assertTrue(hitOpponent());
        assertEquals(7, state[68]);
        assertEquals(38390 + state[59], state[33]);
        assertEquals(state[33], state[34]);
        // The continues count must read 3, one above the 2 that a run begins with.
        assertEquals(3, state[41]);
    }

    @Test
    public void oneContactCountsOnce() throws Exception {
        fight(3);
        assertTrue(hitOpponent());
        int health = state[68], score = state[33];
        // Four more frames without keys must not count the same contact again.
        frames(4);
        assertEquals(health, state[68]);
        assertEquals(score, state[33]);
    }

    @Test
    public void theOpponentStrikesAStandingPlayer() throws Exception {
        fight(0);
        assertTrue(waitToBeHit(1500));
    }

    @Test
    public void aStage1ProjectileReachesAFarPlayer() throws Exception {
        fight(1);
        // Walking left for 30 frames opens a gap; the hit must land while the fighters are more
        // than 48 apart, so it came from range.
        hold(LEFT, 30);
        assertTrue(waitToBeHit(1500));
        assertTrue(Math.abs(state[46] - state[72]) > 48);
    }

    @Test
    public void strikingAProjectileKnocksItAway() throws Exception {
        // hidden returns the game's own arrays, so these references see each frame's updates
        // without being read again.
        int[] active = (int[]) hidden("bulletActive");
        int[] x = (int[]) hidden("bulletX");
        boolean knocked = false;
        for (int i = 0; i < 1500 && !knocked; i++) {
            // Back at the menu (step 9), the fight is restarted and the player walks away again.
            if (state[0] == 9) {
                fight(1);
                hold(LEFT, 30);
            }
            // The punch is thrown only when projectile 0 is active and 49 to 56 to the right of
            // the player, so the strike can meet it.
            if (state[0] == 16 && active[0] == 1 && x[0] - state[46] > 48 && x[0] - state[46] <= 56) {
                int health = state[68], score = state[33];
                strike(RIGHT, PUNCH);
                // A knock-away must take the projectile out, leave the opponent's health alone and
                // still add score.
                knocked = active[0] == 0 && state[68] == health && state[33] > score;
            } else {
                frames(1);
            }
        }
        assertTrue(knocked);
    }

    @Test
    public void stage4WalkersStrikeAndCanBeStruck() throws Exception {
        fight(4);
        assertTrue(waitToBeHit(1500));
        int health = state[68];
        // Runs up to 300 rounds, each striking any walker within 40 of the player, until the
        // opponent's health drops or the fight ends.
        for (int i = 0; i < 300 && state[68] == health && state[0] == 16; i++) {
            strikeNearWalkers();
            frames(1);
        }
        assertTrue(state[68] < health);
    }

    @Test
    public void theStage0BonusIsReachableOnHard() throws Exception {
        // In the options, RIGHT sets difficulty state[29] to 2 (hard), UP wraps to the save row,
        // and FIRE stores the setting and returns to the menu within two frames.
        menu(1);
        tap(RIGHT);
        assertEquals(2, state[29]);
        tap(UP);
        tap(FIRE);
        until(9, 2);
        fight(0);
        boolean bonus = false;
        for (int i = 0; i < 3000 && !bonus; i++) {
            if (state[0] == 9) {
                fight(0);
            }
            // Holding the player's health at 8 every round keeps the fight from being lost.
            state[42] = 8;
            int base = state[59];
            if (Math.abs(state[46] - state[72]) < 40) {
                strike(toward(), PUNCH);
            } else {
                frames(1);
            }
            // The bonus shows as a rise of at least 8000 in state[59], the points a hit adds,
            // within one round.
            bonus = state[59] >= base + 8000;
        }
        assertTrue(bonus);
    }

    @Test
    public void stage7ProjectilesKeepToTheirPathsOverManyShots() throws Exception {
        fight(7);
        int[] active = (int[]) hidden("bulletActive");
        int shots = 0;
        for (int i = 0; i < 1500; i++) {
            if (state[0] == 9) {
                fight(7);
            }
            // A shot is a switch of projectile 0 from inactive to active between two frames; three
            // shots in 1500 frames means it keeps being fired and cleared.
            boolean was = active[0] == 1;
            frames(1);
            if (!was && active[0] == 1) {
                shots++;
            }
        }
        assertTrue(shots >= 3);
    }
}
