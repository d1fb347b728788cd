/*
 * Spends a four-cell budget in one clear and checks the level-complete screen and the next level's
 * start. The screen waits for the particles to be gone, and FIRE opens the next level with the
 * score carried over and a new budget.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A spent budget completes the level; fire opens the next one with the score kept. */
public class LevelTest {
    private static final int GAME_PLAY = 5, GAME_WIN = 6, GAME_BEGIN = 13;

    @Test
    public void aSpentBudgetShowsLevelCompleteOnceTheParticlesAreGoneAndFireOpensTheNextLevel() throws Exception {
        Phone.toMenu(false);
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(GAME_PLAY, Phone.state());
        int[][] board = Phone.emptyBoard();
        Phone.set("budget", 4);
        board[0][0] = board[1][0] = board[2][0] = 3;
        board[0][1] = 3;
        // 6 moves to column 1 and 5 picks up its 3. 4 moves back and 5 drops it on column 0's
        // three 3s, so four cells clear for 4 x 10 = 40 points and a budget of 4 - 4 = 0.
        Phone.press('6', '5', '4', '5');
        assertEquals(0, Phone.get("budget"));
        Phone.waitForState(GAME_WIN);
        assertEquals(0, Phone.countParticles());
        assertEquals(1, Phone.get("level"));

        Phone.press(Phone.FIRE);
        assertEquals(GAME_BEGIN, Phone.state());
        assertEquals(1, Phone.get("level"));
        assertEquals(40, Phone.get("score"));
        assertEquals(60, Phone.get("budget"));
    }
}
