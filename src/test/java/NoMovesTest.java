/*
 * Plays by hints until a board has no free pair and more than two tiles, passing won screens and
 * restart menus on the way. The pause menu must then open on shuffle, item 2; shuffling keeps the
 * tile count, costs at least 20000 ms and leaves a free pair.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NoMovesTest {
    @Test
    public void withNoFreePairTheMenuOpensOnShuffle() throws Exception {
        Board.newGame();
        while (true) {
            Board.waitForPlay();
            int pairs = (Integer) Game.get(PuzzleCanvas.class, "pairCount");
            if (pairs == 0 && Board.tiles() > 2) {
                break;
            } else if (Board.tiles() == 0) {
                Board.waitForWonScreen();
                // Keys 6 and 5 leave the won screen for a new board.
                Game.key(Canvas.KEY_NUM6);
                Game.key(Canvas.KEY_NUM5);
            } else if (pairs == 0) {
                // The last pair lies stacked: the menu opens on restart instead.
                Board.waitForMenu();
                // Index 3 is restart, in pauseMenuChoice's numbering where 2 is shuffle.
                assertEquals(3, Game.get(PuzzleCanvas.instance, "menuIndex"));
                Game.key(Canvas.KEY_NUM5);
            } else {
                Board.hint(true);
            }
        }
        int tiles = Board.tiles();
        int left = PuzzleCanvas.timeRemaining;
        Board.waitForMenu();
        assertEquals(2, Game.get(PuzzleCanvas.instance, "menuIndex"));
        Game.key(Canvas.KEY_NUM5);
        Board.waitForPlay();
        assertEquals(tiles, Board.tiles());
        assertTrue(left - PuzzleCanvas.timeRemaining >= 20000);
        assertTrue((Integer) Game.get(PuzzleCanvas.class, "pairCount") > 0);
    }
}
