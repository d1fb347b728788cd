import static org.junit.Assert.*;

import org.junit.Test;

/** A new game: the get-ready title, the cursor, picking up and dropping, clears, bonus and cascade. */
public class PlayTest {
    private static final int NONE = Phone.NONE, GAME_PLAY = 5, GAME_BEGIN = 13, BONUS = 10;

    @Test
    public void pickUpDropClearBonusAndCascadeScoreAndSpendTheBudget() throws Exception {
        Phone.toMenu(false);
        Phone.press(Phone.FIRE);
        assertEquals(GAME_BEGIN, Phone.state());
        Phone.press(Phone.FIRE);
        assertEquals(GAME_PLAY, Phone.state());
        int[][] board = Phone.emptyBoard();
        assertEquals(0, Phone.get("cursorColumn"));
        Phone.press('4');
        assertEquals(7, Phone.get("cursorColumn"));
        Phone.press('6');
        assertEquals(0, Phone.get("cursorColumn"));

        // Row 0: a 2 to pick up, then 1 2 2 2; under the three 2s, three 1s that rise once they clear.
        board[0][0] = 2;
        board[0][3] = 1;
        board[0][4] = board[0][5] = board[0][6] = 2;
        board[1][4] = board[1][5] = board[1][6] = 1;
        Phone.press('5');
        assertEquals(NONE, board[0][0]);
        assertEquals(2, ((int[]) Phone.get("pendingCells"))[0]);
        Phone.press('4', '5');
        assertEquals(NONE, ((int[]) Phone.get("pendingCells"))[0]);
        // 4 x 10 for the drop's group, 4 x 10 + 1 x 500 for the cascade of 1s
        assertEquals(580, Phone.get("score"));
        assertEquals(50 - 4 - 4 - 5, Phone.get("budget"));
        for (int[] row : board) {
            for (int cell : row) {
                assertEquals(NONE, cell);
            }
        }

        // the bonus block clears all six cells of column 2: 6 x 15
        board[0][1] = BONUS;
        for (int r = 0; r < 6; r++) {
            board[r][2] = r % 2;
        }
        Phone.press('6', '6', '5', '6', '5');
        assertEquals(580 + 90, Phone.get("score"));
        assertEquals(37 - 6, Phone.get("budget"));
        for (int r = 0; r < 12; r++) {
            assertEquals(NONE, board[r][2]);
        }
    }
}
