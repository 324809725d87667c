/*
 * MIDlet lifecycle: builds and shows one AppScreen on first start, and on exit releases
 * AppScreen's static resources before telling the platform it has finished.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class M extends MIDlet {
	private AppScreen screen = null;

	private boolean started = false;

	private Display display;

	public M() {
		display = Display.getDisplay(this);
	}

	public final void startApp() {
		// startApp runs again after a pause, so this flag keeps the existing screen.
		if (!started) {
			screen = new AppScreen(this);
			display.setCurrent(screen);
			started = true;
		}
	}

	public final void pauseApp() {
		//Not implemented
	}

	public final void destroyApp(boolean unconditional) {
		AppScreen.releaseResources();
	}

	public final void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
