/*
 * Goes through the pause menu: continue resumes the clock, a confirmed shuffle costs 20 to 25 s
 * and moves tiles, shuffle is refused at 20 s or less, a confirmed restart deals the level again
 * with all hints back, and exit returns to the main menu.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PauseMenuTest {
    @Test
    public void continueShuffleRestartAndExit() throws Exception {
        Board.newGame();
        PuzzleCanvas canvas = PuzzleCanvas.instance;
        Board.pauseMenuChoice(0);
        Board.waitForPlay();
        int running = PuzzleCanvas.timeRemaining;
        Game.frames(3);
        assertTrue(PuzzleCanvas.timeRemaining < running);

        // Shuffle, confirmed in its sub-menu: 20 s less, the same tiles in other places.
        String before = Board.types();
        int left = PuzzleCanvas.timeRemaining;
        Board.pauseMenuChoice(2);
        Board.confirm();
        Board.waitForPlay();
        assertTrue(left - PuzzleCanvas.timeRemaining >= 20000);
        // The upper bound leaves up to 5 s for the frames around the shuffle.
        assertTrue(left - PuzzleCanvas.timeRemaining < 25000);
        assertFalse(before.equals(Board.types()));
        assertEquals(144, Board.tiles());

        // At 20 s or less it is refused and the menu stays.
        Board.hint(false);
        // Skipping timeRemaining minus 15000 ms leaves about 15 s, under the 20 s a shuffle costs.
        Board.skip(PuzzleCanvas.timeRemaining - 15000);
        Board.pauseMenuChoice(2);
        Game.frames(3);
        // menuSub 0 shows that no confirmation sub-menu opened.
        assertEquals(0, Game.get(canvas, "menuSub"));
        assertTrue(Game.is(canvas, "pauseMenuOpen"));

        // Restart the level, confirmed.
        Game.key(Canvas.KEY_NUM6);
        Game.key(Canvas.KEY_NUM5);
        Board.confirm();
        Board.waitForPlay();
        assertEquals(144, Board.tiles());
        // The hint taken before is given back: hintState is 6 again, as at a deal.
        assertEquals(6, PuzzleCanvas.hintState);
        // Over 890000 ms shows the clock reset to the full budget, not left near 15 s.
        assertTrue(PuzzleCanvas.timeRemaining > 890000);

        Board.pauseMenuChoice(4);
        Game.menu();
    }
}
