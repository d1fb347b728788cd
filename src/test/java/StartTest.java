/*
 * Starts the MIDlet from scratch at the sound prompt. SOFT_LEFT saves sound off and goes through
 * the splash to the menu. SOFT_RIGHT, with the prompt forced back, saves sound on and starts the
 * music. Choosing Quit stops the music and ends the MIDlet. savedSound reads the flag from store
 * "A" after the leading int.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** The suite's start, the sound prompt and Quit, through MainMidlet as the phone starts it. */
public class StartTest {
    private static final int SPLASH = 1, GAME_MENU = 3, SOUND_PROMPT = 19;

    /** The sound setting as saved in record store "A": int levelCount, then boolean sound. */
    private static boolean savedSound() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("A")));
        in.readInt();
        return in.readBoolean();
    }

    @Test
    public void startAsksForSoundEachSoftKeySavesItsChoiceAndQuitEndsTheMidlet() throws Exception {
        Phone.start();
        assertEquals(SOUND_PROMPT, Phone.state());

        Phone.press(Phone.SOFT_LEFT);
        assertEquals(SPLASH, Phone.state());
        assertFalse(savedSound());
        Phone.waitForState(GAME_MENU);

        // Forcing the prompt state again lets the second soft key be tested without restarting the
        // emulator.
        Phone.set("screenState", SOUND_PROMPT);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(savedSound());
        Phone.waitForState(GAME_MENU);
        Player music = (Player) Phone.get("musicPlayer");
        Phone.waitFor(() -> music.getState() == Player.STARTED, "music started");

        // Four DOWNs take the menu from entry 1 to entry 5, Quit.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(5, Phone.get("menuSelection"));
        // Only the press is sent, not Phone.press, because the MIDlet ends and no release or
        // settle should follow.
        Phone.display().keyPressed(Phone.FIRE);
        Phone.waitFor(() -> Phone.get("musicPlayer") == null, "music stopped");
        assertNotEquals(Player.STARTED, music.getState());
        // The emulator's MIDlet class keeps a private destroyed flag that notifyDestroyed sets; it
        // is read by reflection.
        java.lang.reflect.Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        Phone.waitFor(() -> destroyed.getBoolean(MainMidlet.midlet), "notifyDestroyed");
    }
}
