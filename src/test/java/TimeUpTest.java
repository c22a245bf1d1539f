/*
 * Lets the timer run out by skipping ahead by the whole remaining time. The menu that opens must
 * have its first entry selected, and pressing 5 on it must restart with all 144 tiles and a fresh
 * timer above 890000.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TimeUpTest {
    @Test
    public void atZeroTheMenuOpensOnRestart() throws Exception {
        Board.newGame();
        Board.hint(false);
        Board.skip(PuzzleCanvas.timeRemaining);
        Board.waitForMenu();
        assertTrue(PuzzleCanvas.timeRemaining <= 0);
        assertEquals(0, Game.get(PuzzleCanvas.instance, "menuIndex"));
        Game.key(Canvas.KEY_NUM5);
        Board.waitForPlay();
        assertEquals(144, Board.tiles());
        assertTrue(PuzzleCanvas.timeRemaining > 890000);
    }
}
