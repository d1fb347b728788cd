/*
 * Fills a board with a held cell, a level, a score and a budget, then pauses, visits options, and
 * quits to save into store "C". Resume from the menu must restore every part, including the
 * cursor. Another screen taking the display also pauses play. The 5 key must not act twice across
 * the pause menu. A lost game removes the saved record. copy snapshots the board so it can be
 * compared after restore.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Pause, save on quit game, resume from the main menu, and what ends a saved game. */
public class PauseTest {
    private static final int GAME_MENU = 3, GAME_PLAY = 5, GAME_BEGIN = 13, GAME_OVER3 = 15,
            GAME_PAUSE = 17, CONFIG_PAUSE = 18;

    /**
     * Copies each row, so later writes to the live board leave the snapshot unchanged.
     */
    private static int[][] copy(int[][] board) {
        int[][] copy = new int[board.length][];
        for (int r = 0; r < board.length; r++) {
            copy[r] = board[r].clone();
        }
        return copy;
    }

    @Test
    public void quitGameSavesContinueRestoresItAndALostGameDeletesIt() throws Exception {
        Phone.toMenu(false);
        Phone.press(Phone.FIRE, Phone.FIRE);
        int[][] board = Phone.emptyBoard();
        board[0][0] = 1;
        board[0][1] = 10;
        board[1][0] = 3;
        ((int[]) Phone.get("pendingCells"))[0] = 2;
        Phone.set("level", 3);
        Phone.set("score", 777);
        Phone.set("budget", 33);
        // Two 6 presses put the cursor in column 2, which the restored game must bring back.
        Phone.press('6', '6');
        int[][] saved = copy(board);

        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(GAME_PAUSE, Phone.state());
        assertEquals(Arrays.asList("continue", "new game", "options", "quit game"), Phone.get("pauseMenuItems"));
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(CONFIG_PAUSE, Phone.state());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(GAME_PAUSE, Phone.state());
        // UP then FIRE lands on quit game, so returning from options puts the pause menu back on
        // its first row and UP wraps to the last.
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals(GAME_MENU, Phone.state());
        assertNotNull(Phone.record("C"));
        assertEquals(true, Phone.get("hasSavedGame"));
        // With a saved game, the menu opens on entry 0, the resume entry.
        assertEquals(0, Phone.get("menuSelection"));

        // Moving the cursor away first proves that resuming restores column 2 rather than keeping
        // the live value.
        Phone.set("cursorColumn", 0);
        Phone.press(Phone.FIRE);
        assertEquals(GAME_BEGIN, Phone.state());
        assertEquals(3, Phone.get("level"));
        assertEquals(777, Phone.get("score"));
        assertEquals(2, Phone.get("cursorColumn"));
        assertEquals(33, Phone.get("budget"));
        assertEquals(2, ((int[]) Phone.get("pendingCells"))[0]);
        assertArrayEquals(saved, (int[][]) Phone.get("board"));

        Phone.press(Phone.FIRE);
        assertEquals(GAME_PLAY, Phone.state());
        // Making a form current stands in for another screen taking the display, which must pause
        // play.
        Display.getDisplay(MainMidlet.midlet).setCurrent(new Form("call"));
        Phone.waitForState(GAME_PAUSE);
        Display.getDisplay(MainMidlet.midlet).setCurrent(MainMidlet.canvas);
        Phone.waitFor(() -> Phone.current() == MainMidlet.canvas, "the canvas back");
        Phone.press(Phone.FIRE);
        assertEquals(GAME_PLAY, Phone.state());

        // The 5 key that picks continue or new game is not handled again by the screen it opens.
        Phone.press(Phone.SOFT_RIGHT, '5');
        assertEquals(GAME_PLAY, Phone.state());
        // The held cell is still pending, so the 5 that chose continue did not also drop it.
        assertEquals(2, ((int[]) Phone.get("pendingCells"))[0]);
        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, '5');
        assertEquals(GAME_BEGIN, Phone.state());
        Phone.press(Phone.FIRE);

        // The second option started a new game; a cell in the bottom row with the timer at zero
        // ends it, and the loss must delete store "C".
        board = Phone.emptyBoard();
        board[11][4] = 1;
        Phone.set("dropTimer", 0);
        Phone.waitForState(GAME_OVER3);
        assertNull(Phone.record("C"));
    }
}
