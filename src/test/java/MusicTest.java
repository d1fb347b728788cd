/*
 * Checks the menu tune with sound on: its player loops forever, is released and stopped when sound
 * is switched off in options, and starts again when switched back on.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

/** The menu music: started and looping with sound on, stopped when sound is turned off. */
public class MusicTest {
    /**
     * Reads the player the canvas currently holds and waits until it is playing.
     */
    private static Player started() throws Exception {
        Player music = (Player) Phone.get("musicPlayer");
        Phone.waitFor(() -> music.getState() == Player.STARTED, "music started");
        return music;
    }

    @Test
    public void soundOnLoopsTheTuneAndSoundOffInOptionsStopsIt() throws Exception {
        Phone.toMenu(true);
        Player music = started();
        Field loops = music.getClass().getDeclaredField("iLoopCount");
        loops.setAccessible(true);
        // The emulator player's loop count field is read by reflection; -1 means MMAPI's
        // loop-forever setting.
        assertEquals(-1, loops.getInt(music));

        // DOWN DOWN FIRE opens options from entry 1, DOWN selects the sound row, and LEFT turns
        // sound off.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.LEFT);
        assertNull(Phone.get("musicPlayer"));
        assertNotEquals(Player.STARTED, music.getState());
        Phone.press(Phone.RIGHT);
        started();
        // After FIRE on that row the canvas again holds no player.
        Phone.press(Phone.FIRE);
        assertNull(Phone.get("musicPlayer"));
    }
}
