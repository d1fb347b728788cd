/*
 * MIDlet entry point that builds one shared BlockCanvas on the first start, loads its splash image
 * and shows it; exiting runs destroyApp before telling the platform the MIDlet is destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class X extends MIDlet {
	public static X instance;
	public static BlockCanvas screen = null;
	
	public X() { instance = this; }

	public void startApp() {
		// Later starts, such as a resume after pauseApp, reuse the existing canvas.
		if (screen == null) {
			screen = new BlockCanvas();
			try {
				// Any failure loading the image is ignored, so startup still continues.
				BlockCanvas.splashImage = Image.createImage("/pow.png");
			} catch (Throwable t) {}
		}
		Display.getDisplay(instance).setCurrent(screen);
	}

	public void pauseApp() { }

	public void destroyApp(boolean unconditional) { 
		// The system may end the MIDlet before startApp has built the screen.
		if (screen != null) {
			screen.stopMusic();
		}
	}

	public static void exitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
