/*
 * Checks that the main menu ends with Info and holds no Online entry, and that Info shows the
 * title screens again on the canvas with introMode 1, which key 5 leaves for the main menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InfoTest {
    @Test
    public void onlineIsHiddenAndInfoShowsTheTitlesAgain() throws Exception {
        List menu = Game.startToMenu();
        assertEquals("Info", menu.getString(menu.size() - 1));
        for (int i = 0; i < menu.size(); i++) {
            assertTrue(!menu.getString(i).equals("Online"));
        }
        Game.choose("Info");
        Game.shows(PuzzleCanvas.instance);
        assertEquals(1, PuzzleCanvas.instance.introMode);
        assertTrue(Game.is(PuzzleCanvas.instance, "introActive"));
        assertTrue(App.midlet != null);
        Game.key(Canvas.KEY_NUM5);
        Game.menu();
    }
}
