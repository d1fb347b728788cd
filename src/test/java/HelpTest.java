/*
 * Opens help from the menu and checks how its text is wrapped and paged. It also checks how the
 * page index moves and how both FIRE and SOFT_LEFT return to the help entry of the menu.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The help screen: wrapped pages, turning them, and back to the menu. */
public class HelpTest {
    private static final int GAME_MENU = 3, HELP_SCREEN = 11;

    @Test
    public void helpWrapsItsTextIntoPagesThatTurnAndStopAtBothEnds() throws Exception {
        Phone.toMenu(false);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(HELP_SCREEN, Phone.state());
        Vector lines = (Vector) Phone.get("helpLines");
        int perPage = (Integer) Phone.get("linesPerPage");
        int pages = (Integer) Phone.get("pageCount");
        // Rounds up, so a partial last page counts: 10 lines at 4 per page give (10 + 3) / 4 = 3
        // pages.
        assertEquals((lines.size() + perPage - 1) / perPage, pages);
        assertTrue(pages >= 2);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        for (Object line : lines) {
            // Each wrapped line fits 108 pixels in the small system font, and line breaks are
            // split out rather than kept.
            assertTrue(line + " is too wide", font.stringWidth((String) line) <= 108);
            assertEquals(-1, ((String) line).indexOf('\n'));
        }

        // UP on the first page stays at 0.
        Phone.press(Phone.UP);
        assertEquals(0, Phone.get("pageIndex"));
        // One DOWN more than the page count shows that turning stops at the last page.
        for (int i = 0; i < pages + 1; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(pages - 1, Phone.get("pageIndex"));
        Phone.press(Phone.UP);
        assertEquals(pages - 2, Phone.get("pageIndex"));

        Phone.press(Phone.FIRE);
        assertEquals(GAME_MENU, Phone.state());
        // Leaving help keeps the menu on entry 2, so FIRE reopens help on its first page.
        assertEquals(2, Phone.get("menuSelection"));
        Phone.press(Phone.FIRE);
        assertEquals(HELP_SCREEN, Phone.state());
        assertEquals(0, Phone.get("pageIndex"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(GAME_MENU, Phone.state());
        assertEquals(2, Phone.get("menuSelection"));
    }
}
