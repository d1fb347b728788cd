/*
 * Walks the three option rows: vibrate and sound toggle, and volume steps between 0 and 100.
 * SOFT_RIGHT writes the values to store "A" and returns to the menu on the options entry.
 * SOFT_LEFT drops the changes and restores what was saved. settings reads the three current values
 * so each step can be compared as one triple.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Options: the rows, their toggles and the volume, saving and discarding. */
public class OptionsTest {
    private static final int GAME_MENU = 3, CONFIG = 8;

    private static Object[] settings() throws Exception {
        return new Object[] {Phone.get("vibrateOn"), Phone.get("soundOn"), ((Number) Phone.get("volume")).intValue()};
    }

    @Test
    public void rowsToggleAndStepTheRightKeySavesForTheNextStartTheLeftDiscards() throws Exception {
        Phone.toMenu(true);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(CONFIG, Phone.state());
        assertArrayEquals(new Object[] {true, true, 50}, settings());

        // The rows wrap both ways: UP from row 0 gives 2 and DOWN from 2 gives 0.
        Phone.press(Phone.UP);
        assertEquals(2, Phone.get("optionIndex"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.get("optionIndex"));
        Phone.press(Phone.RIGHT);
        assertArrayEquals(new Object[] {false, true, 50}, settings());
        // FIRE followed by LEFT on the vibrate row ends with it still off.
        Phone.press(Phone.FIRE, Phone.LEFT);
        assertArrayEquals(new Object[] {false, true, 50}, settings());
        Phone.press(Phone.DOWN, Phone.LEFT);
        assertArrayEquals(new Object[] {false, false, 50}, settings());
        Phone.press(Phone.DOWN);
        // Volume moves by 5. Twelve RIGHTs from 50 would pass 100 but stop there, and 21 LEFTs
        // would pass 0 but stop there, so three RIGHTs then give 15.
        for (int i = 0; i < 12; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(100, settings()[2]);
        for (int i = 0; i < 21; i++) {
            Phone.press(Phone.LEFT);
        }
        assertEquals(0, settings()[2]);
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);

        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(GAME_MENU, Phone.state());
        assertEquals(3, Phone.get("menuSelection"));
        // The saved record holds an int, then the sound flag, the volume as a byte, and a boolean,
        // in that order; the test checks the last three as false, 15 and false.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Phone.record("A")));
        saved.readInt();
        assertFalse(saved.readBoolean());
        assertEquals(15, saved.readByte());
        assertFalse(saved.readBoolean());

        // Changes made after reopening options are undone by SOFT_LEFT, back to the saved false,
        // false, 15.
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT);
        assertArrayEquals(new Object[] {true, true, 15}, settings());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(GAME_MENU, Phone.state());
        assertArrayEquals(new Object[] {false, false, 15}, settings());

        // After another canvas is constructed, the values read are still the saved ones.
        new BlockCanvas();
        assertArrayEquals(new Object[] {false, false, 15}, settings());
    }
}
