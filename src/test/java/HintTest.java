/*
 * Uses the three hints of a new game, checking the first in detail, and then finds a fourth
 * refused with nothing taken.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HintTest {
    @Test
    public void threeHintsShowAndTakeAFreePairThenTheyAreRefused() throws Exception {
        Board.newGame();
        int[] cells = Board.cells();
        Game.key(Canvas.KEY_NUM7);
        // Bit 0 of hintState shows the hint; both hinted cells carry bits 25 and 26, free and
        // marked, and hold matching types.
        assertEquals(1, PuzzleCanvas.hintState & 1);
        int first = (Integer) Game.get(PuzzleCanvas.class, "hintFirst");
        int second = (Integer) Game.get(PuzzleCanvas.class, "hintSecond");
        assertTrue((cells[first] & cells[second] & 0x6000000) == 0x6000000);
        assertTrue(Board.match(cells[first] >> 3 & 0x3f, cells[second] >> 3 & 0x3f));
        // cells is the game's own array, so after the wait it shows the hinted tile gone.
        Board.skip(1750);
        Board.waitForTiles(142);
        assertEquals(0, cells[first] & 1);
        // hintState falls by 2 for each hint: 6 at the deal, 4 after one, 0 after three.
        assertEquals(4, PuzzleCanvas.hintState);

        Board.hint(false);
        Board.hint(false);
        assertEquals(0, PuzzleCanvas.hintState);
        Game.key(Canvas.KEY_NUM7);
        Game.frames(5);
        assertEquals(0, PuzzleCanvas.hintState);
        assertEquals(0, PuzzleCanvas.screenState);
        assertEquals(138, Board.tiles());
    }
}
