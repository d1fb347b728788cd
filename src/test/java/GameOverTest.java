/*
 * Plays two games to their end through Phone's key presses and field access. A score of 12345 goes
 * through name entry and lands sorted among five entries, which are also stored as five records in
 * store "B". A score of 4999 is below the lowest kept 5000 and leads straight back to the menu.
 * loseWith must be called from the menu with the new-game entry selected, and the table must
 * survive a freshly built canvas.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Game over, name entry and the high score table. */
public class GameOverTest {
    private static final int GAME_MENU = 3, GAME_PLAY = 5, GAME_SCORES = 9, GAME_NEW_HS = 10, GAME_OVER3 = 15;

    /**
     * Two FIREs open play from the menu. The score is set before the loss so the game-over path
     * judges it. One cell in row 11 and a zero drop timer make the next row advance end the game.
     */
    private static void loseWith(int score) throws Exception {
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(GAME_PLAY, Phone.state());
        int[][] board = Phone.emptyBoard();
        Phone.set("score", score);
        board[11][3] = 1;
        Phone.set("dropTimer", 0);
        Phone.waitForState(GAME_OVER3);
    }

    @Test
    public void aHighScoreTakesANameAndIsKeptSortedInFiveAndALowerOneGoesBackToTheMenu() throws Exception {
        Phone.toMenu(false);
        loseWith(12345);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(GAME_NEW_HS, Phone.state());
        // The expected "bcaaa9" and cursor 1 trace as follows: DOWN steps the first letter
        // forward, LEFT wraps the cursor to the sixth place, two UPs there give '9', RIGHT twice
        // wraps to place 1, and two DOWNs give 'c'.
        Phone.press(Phone.DOWN, Phone.LEFT, Phone.UP, Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.DOWN);
        assertEquals(1, Phone.get("nameCursor"));
        assertEquals("bcaaa9", new String((char[]) Phone.get("nameChars")));
        Phone.press(Phone.FIRE);
        assertEquals(GAME_SCORES, Phone.state());
        assertEquals(Arrays.asList("player", "player", "bcaaa9", "player", "player"), Phone.get("highNames"));
        // 12345 ranks third between 15000 and 10000, so the lowest earlier entry drops off to keep
        // five.
        assertEquals(Arrays.asList(20000, 15000, 12345, 10000, 5000), Phone.get("highScores"));
        RecordStore store = RecordStore.openRecordStore("B", false);
        assertEquals(5, store.getNumRecords());
        store.closeRecordStore();

        Phone.press(Phone.FIRE);
        assertEquals(GAME_MENU, Phone.state());
        // The table returns to the menu on its own entry, so three UPs reach the new-game entry
        // that loseWith's first FIRE expects.
        Phone.press(Phone.UP, Phone.UP, Phone.UP);
        loseWith(4999);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(GAME_MENU, Phone.state());
        assertEquals(5000, ((Vector) Phone.get("highScores")).lastElement());

        // A canvas built now must load the same table from the record store.
        BlockCanvas next = new BlockCanvas();
        assertEquals(Phone.get("highNames"), Phone.get(next, "highNames"));
        assertEquals(Phone.get("highScores"), Phone.get(next, "highScores"));
    }
}
