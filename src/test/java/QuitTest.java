/*
 * Checks that the pound key saves the game and exits. It starts a game kept in a file-backed
 * record store, notes the board's tile types, presses pound and waits for the exit. A fresh start
 * from the same home must then offer Continue and show the same board.
 */
import java.io.File;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class QuitTest {
    @Test
    public void hashSavesTheGameAndTheNextStartContinuesTheSameBoard() throws Exception {
        File home = Game.fileStore();
        Board.newGame("--rms", "file");
        Board.hint(false);
        Board.waitForPlay();
        String board = Board.types();
        Game.key(Canvas.KEY_POUND);
        // The exit counts as done once App no longer holds a midlet.
        Game.waitFor("the exit", new Game.Condition() {
            public boolean holds() {
                return App.midlet == null;
            }
        });
        // In the facts of the next start, index 1 is the menu entry shown and index 2 the board's
        // types.
        List facts = Game.nextStart(home);
        assertEquals("menu Continue...", facts.get(1));
        assertEquals("board " + board, facts.get(2));
    }
}
