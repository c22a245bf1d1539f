/*
 * Deals level 1 with 144 tiles and a running clock, then exits. With a game kept, the menu's first
 * entry is Continue..., and New game first asks on a form: backCommand keeps the main menu,
 * yesCommand deals afresh.
 */
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NewGameTest {
    @Test
    public void dealsLevelOneAndAsksFirstOverASavedGame() throws Exception {
        Game.startToMenu();
        Game.choose("New game");
        Board.waitForPlay();
        assertEquals(0, PuzzleCanvas.currentLevel);
        assertEquals(144, Board.tiles());
        // The clock runs down from level 1's budget of 900 s.
        int first = PuzzleCanvas.timeRemaining;
        // timeRemaining is in ms: 900000 is 900 s, and over 890000 allows up to 10 s since the
        // deal.
        assertTrue(first <= 900000 && first > 890000);
        Game.frames(5);
        assertTrue(PuzzleCanvas.timeRemaining < first);

        Board.pauseMenuChoice(4);
        assertEquals("Continue...", Game.menu().getString(0));
        Game.choose("New game");
        Game.shows(Form.class);
        Game.command("backCommand");
        Game.menu();
        Game.choose("New game");
        Game.command("yesCommand");
        Board.waitForPlay();
        assertEquals(144, Board.tiles());
        assertFalse(PuzzleCanvas.levelWon);
    }
}
