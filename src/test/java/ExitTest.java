/*
 * Checks that the destroyApp callback stops the fight music, and that firing the menu's last entry
 * marks the canvas destroyed and takes the MIDlet off the emulator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The Exit entry ends the MIDlet; destroyApp stops the sound. */
public class ExitTest extends Phone {

    @Test
    public void exitEndsTheMidletAndDestroyAppStopsTheSound() throws Exception {
        fight(0);
        assertEquals(Player.STARTED, game.midiPlayer.getState());
        midlet.destroyApp(true);
        assertNotEquals(Player.STARTED, game.midiPlayer.getState());
        home();
        menu(3);
        assertTrue(game.destroyed);
        // game.wait releases the canvas lock that the test rule holds, so the phone's threads can
        // finish the exit; the loop waits at most 100 times 50 ms.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            game.wait(50);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
