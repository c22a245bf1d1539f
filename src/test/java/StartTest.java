/*
 * Starts the game and checks that the puzzle canvas is shown. A single key press must then skip
 * the title screens and reach a main menu with exactly these five entries in order.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest {
    @Test
    public void aKeyAfterLoadingSkipsTheTitlesToTheMainMenu() throws Exception {
        Game.start();
        assertTrue(Game.current() == PuzzleCanvas.instance);
        // Timing starts at the key press, so a delay far below the titles' hold shows that they
        // were skipped.
        long pressed = System.currentTimeMillis();
        Game.key(Canvas.KEY_NUM5);
        List menu = Game.menu();
        // Unskipped, the title screens hold for eight seconds.
        assertTrue(System.currentTimeMillis() - pressed < 3000);
        String[] entries = {"New game", "Gallery: X-Mas", "Options", "Help", "Info"};
        assertEquals(entries.length, menu.size());
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], menu.getString(i));
        }
    }
}
