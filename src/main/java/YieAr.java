/*
 * Hosts the game canvas as a MIDlet, showing it on each start, starting its thread only on the
 * first, resetting input state on pause and stopping sound on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class YieAr extends MIDlet {
	
	private Display display;
	private GameCanvas screen;
	private boolean firstStart = true;
	
	public YieAr() {
		display = Display.getDisplay(this);
		screen = new GameCanvas(this);
	}
	
	public void startApp() {
		// Later calls only reshow the canvas, so a second game thread is never started.
		if (firstStart) {
			firstStart = false;
			display.setCurrent(screen);
			new Thread(screen).start();
		} else {
			display.setCurrent(screen);
		}
	}
	
	public void pauseApp() {
		screen.state[101] = 0;
		screen.keyState = 0;
		screen.state[103] = 0;
		screen.state[102] = 0;
		screen.state[100] = 0;
		screen.state[99] = 0;
		screen.state[98] = 0;
		// Only when the canvas is not destroyed and state[0] equals 16 does pausing also raise
		// exitRequested.
		if (!screen.destroyed && screen.state[0] == 16) {
			screen.state[32] = 1;
			screen.exitRequested = true;
		}
	}
	
	public void destroyApp(boolean unconditional) {
		screen.stopSound();
	}
	
}
