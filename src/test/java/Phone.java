import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/**
 * Starts YieAr in MicroEmulator's headless phone, once per test class (surefire gives each class
 * its own JVM), and drives its canvas: keys go to keyPressed/keyReleased, and each test holds the
 * canvas lock so the game thread waits while the test paints the frames itself.
 */
public abstract class Phone {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, PUNCH = 53;
    static YieAr midlet;
    static GameCanvas game;
    static int[] state;

    @Rule
    public TestRule holdTheCanvas = (base, description) -> new Statement() {
        public void evaluate() throws Throwable {
            synchronized (game) {
                base.evaluate();
            }
        }
    };

    @BeforeClass
    public static void launch() throws Exception {
        if (game != null) {
            return;
        }
        EventDispatcher.maxFps = 0;
        Headless.main(new String[] {"--appclassloader", "system", "YieAr"});
        midlet = (YieAr) MIDletBridge.getCurrentMIDlet();
        while (Display.getDisplay(midlet).getCurrent() == null) {
            Thread.sleep(10);
        }
        game = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        state = game.state;
        synchronized (game) {
            until(9, 200);
        }
    }

    /** Brings the game back to the main menu, whatever step a test left it in. */
    @Before
    public void home() throws Exception {
        for (int i = 0; i < 500 && state[0] != 9; i++) {
            if (softKey("退出") != null) {
                press("退出");
            } else if (state[0] == 16 && softKey("暂停") != null) {
                press("暂停");
            } else if (state[0] == 10 || state[0] == 12) {
                tap(FIRE);
            } else if (state[0] == 11) {
                state[93] = 3;
                tap(FIRE);
            }
            frames(1);
        }
        until(9, 1);
    }

    /**
     * Paints n frames the way the game thread does, through the phone's event thread; clearing
     * the last frame's end time lets the frame pacing pass at once.
     */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            game.timers[0] = 0;
            game.repaint();
            game.serviceRepaints();
        }
    }

    /** Paints frames until step `step` of paint is reached, failing after `limit` frames. */
    static void until(int step, int limit) {
        for (int i = 0; i < limit && state[0] != step; i++) {
            frames(1);
        }
        assertTrue("step " + step + " not reached, at " + state[0], state[0] == step);
    }

    static void tap(int key) {
        game.keyPressed(key);
        frames(1);
        game.keyReleased(key);
        frames(1);
    }

    static void hold(int key, int n) {
        game.keyPressed(key);
        frames(n);
        game.keyReleased(key);
    }

    /** The soft keys the phone shows now, by label. */
    static Command softKey(String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(game)) {
            if (((Command) command).getLabel().equals(label)) {
                return (Command) command;
            }
        }
        return null;
    }

    static void press(String softKey) throws Exception {
        Command command = softKey(softKey);
        if (command == null) {
            fail("no soft key " + softKey);
        }
        game.commandAction(command, game);
    }

    /** A private field of the game, for what the screen alone does not show. */
    static Object hidden(String name) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** From the main menu, moves the 2x2 cursor to entry 0-3 and fires it. */
    static void menu(int entry) {
        until(9, 200);
        if (state[93] % 2 != entry % 2) {
            tap(RIGHT);
        }
        if (state[93] / 2 != entry / 2) {
            tap(DOWN);
        }
        tap(FIRE);
    }

    /** From the main menu, moves the stage select cursor to stage n and fires it. */
    static void choose(int n) {
        menu(0);
        for (int i = 0; i < n / 2; i++) {
            tap(DOWN);
        }
        if (n % 2 == 1) {
            tap(RIGHT);
        }
        assertTrue(state[93] == n);
        tap(FIRE);
    }

    /** Starts stage n from the stage select screen and plays on until the fight (step 16) runs. */
    static void fight(int n) {
        choose(n);
        until(16, 60);
        frames(6);
    }

    /** Leaves a fight through the pause soft keys, back to the main menu. */
    static void quitFight() throws Exception {
        press("暂停");
        frames(1);
        press("退出");
        until(9, 5);
    }

    /** Walks toward the opponent until within `range`; false if the fight ended first. */
    static boolean approach(int range) {
        for (int i = 0; i < 100 && state[0] == 16; i++) {
            if (Math.abs(state[46] - state[72]) < range) {
                return true;
            }
            hold(toward(), 1);
        }
        return false;
    }

    static int toward() {
        return state[46] < state[72] ? RIGHT : LEFT;
    }

    /** Holds `direction` and presses `key` with it, as a player strikes on the keypad. */
    static void strike(int direction, int key) {
        game.keyPressed(direction);
        frames(1);
        game.keyPressed(key);
        frames(1);
        game.keyReleased(key);
        game.keyReleased(direction);
        frames(1);
    }

    /** In the board stage, strikes at each walker that has come within reach. */
    static void strikeNearWalkers() {
        int[] walkerX = (int[]) hidden("enemyX");
        int[] active = (int[]) hidden("enemyActive");
        for (int w = 0; w < 3; w++) {
            if (active[w] == 1 && Math.abs(walkerX[w] - state[46]) < 40) {
                strike(walkerX[w] > state[46] ? RIGHT : LEFT, PUNCH);
            }
        }
    }
}
