import static org.junit.Assert.*;

import org.junit.Test;

/** The rules each board rests on: budget, drop delay and its floors, tile kinds, rows, points per group. */
public class RulesTest {
    private static final int NONE = Phone.NONE, GAME_PLAY = 5, GAME_WIN = 6, GAME_BEGIN = 13, BONUS = 10;

    /** Opens level {@code level} the way level complete does, and checks the new board. */
    private static void openLevel(int level, int budget, int dropDelay, int kinds, boolean fourthRow) throws Exception {
        Phone.set("screenState", GAME_WIN);
        Phone.set("level", level);
        Phone.press(Phone.FIRE);
        assertEquals(GAME_BEGIN, Phone.state());
        assertEquals(budget, Phone.get("budget"));
        assertEquals(dropDelay, Phone.get("dropTimer"));
        int[][] board = (int[][]) Phone.get("board");
        for (int r = 0; r < 4; r++) {
            for (int cell : board[r]) {
                assertEquals("row " + r + " at level " + level, r < 3 || fourthRow, cell != NONE);
                if (cell != NONE) {
                    assertTrue(cell < kinds || cell == BONUS);
                }
            }
        }
    }

    /** Lets the rows advance once after {@code rows} rows, and checks the delay to the next one. */
    private static void advanceAfter(int rows, int floor) throws Exception {
        Phone.press(Phone.FIRE);
        assertEquals(GAME_PLAY, Phone.state());
        Phone.emptyBoard();
        Phone.set("pieceCount", rows);
        Phone.set("dropTimer", 0);
        Phone.waitFor(() -> (Integer) Phone.get("pieceCount") == rows + 1, "the rows advancing");
        int delay = (Integer) Phone.get("dropTimer");
        assertTrue("delay " + delay, delay <= floor && delay > floor - 400);
    }

    /** Drops one cell under a column of {@code size - 1} like cells and returns the points it scored. */
    private static int clearGroupOf(int size) throws Exception {
        int[][] board = Phone.emptyBoard();
        for (int r = 0; r < size - 1; r++) {
            board[r][0] = 1;
        }
        board[0][7] = 1;
        Phone.set("cursorColumn", 7);
        int before = (Integer) Phone.get("score");
        Phone.press('5', '6', '5');
        assertEquals(NONE, board[0][0]);
        return (Integer) Phone.get("score") - before;
    }

    @Test
    public void eachLevelSetsBudgetDropDelayAndTileKindsAndBiggerGroupsScoreMore() throws Exception {
        Phone.toMenu(false);
        Phone.press(Phone.FIRE);
        openLevel(0, 50, 4450, 4, false);
        Phone.press(Phone.FIRE);
        assertEquals(6 * 15, clearGroupOf(6));
        assertEquals(8 * 20, clearGroupOf(8));
        assertEquals(10 * 30, clearGroupOf(10));
        openLevel(0, 50, 4450, 4, false);
        advanceAfter(100, 3500);

        openLevel(7, 70, 4650, 5, false);
        openLevel(22, 90, 4750, 8, false);
        openLevel(24, 130, 4750, 8, true);
        openLevel(25, 100, 5450, 9, true);
        advanceAfter(200, 5 * 250);
    }
}
