/*
 * Plays moves with the cursor. Two matching free tiles are taken off; of two free tiles that don't
 * match, the second is marked until the mark clears; a tile that isn't free is marked and nothing
 * is taken. After the match, pairCount must equal the free pairs counted by Board.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MoveTest {
    @Test
    public void aMatchIsTakenAMismatchIsClearedAndATileThatIsNotFreeStays() throws Exception {
        Game.startToMenu();
        Game.choose("New game");
        Board.waitForPlay();
        int[] cells = Board.cells();

        int[] pair = Board.freePair(true);
        Board.goTo(pair[0]);
        Game.key(Canvas.KEY_NUM5);
        Board.goTo(pair[1]);
        Game.key(Canvas.KEY_NUM5);
        Board.waitForTiles(142);
        assertEquals(0, cells[pair[0]] & 1);
        assertEquals(0, cells[pair[1]] & 1);
        Board.waitForPlay();
        assertEquals(Board.freePairs(), Game.get(PuzzleCanvas.class, "pairCount"));

        int[] mismatch = Board.freePair(false);
        Board.goTo(mismatch[0]);
        Game.key(Canvas.KEY_NUM5);
        Board.goTo(mismatch[1]);
        Game.key(Canvas.KEY_NUM5);
        // Bit 26 is the mark on the refused second tile.
        assertTrue((cells[mismatch[1]] & 0x4000000) != 0);
        Board.waitForUnmarked(mismatch[1]);

        int blocked = Board.blocked();
        Board.goTo(blocked);
        Game.key(Canvas.KEY_NUM5);
        Board.waitForUnmarked(blocked);
        assertEquals(142, Board.tiles());
    }
}
