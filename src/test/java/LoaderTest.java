/*
 * Starts from the sound prompt and shows that FIRE skips the splash into the loader (state 16)
 * within two seconds. Once the menu opens, every image slot is loaded except index 8, and the menu
 * selection wraps.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Splash, loader and the main menu's moves. */
public class LoaderTest {
    @Test
    public void fireSkipsTheSplashTheLoaderOpensTheMenuAndItWrapsPastResume() throws Exception {
        Phone.start();
        Phone.press(Phone.SOFT_LEFT);
        long shown = System.currentTimeMillis();
        Phone.press(Phone.FIRE);
        Phone.waitForState(16);
        assertTrue(System.currentTimeMillis() - shown < 2000);
        Phone.waitForState(3);

        Image[] images = (Image[]) Phone.get("images");
        for (int i = 0; i < images.length; i++) {
            assertEquals("image " + i, i != 8, images[i] != null);
        }
        assertEquals(1, Phone.get("menuSelection"));
        Phone.press(Phone.UP);
        // With no saved game, UP from entry 1 wraps to 5, skipping entry 0, the resume entry that
        // PauseTest reaches after saving.
        assertEquals(5, Phone.get("menuSelection"));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.get("menuSelection"));
        Phone.press(Phone.DOWN);
        assertEquals(2, Phone.get("menuSelection"));
    }
}
