/*
 * Presses 1 four times; the orientation field must step through 1, 3, 2 and 0, cycling the four
 * board views.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ViewTest {
    @Test
    public void key1TurnsTheBoardThroughItsFourViews() throws Exception {
        Board.newGame();
        int[] views = {1, 3, 2, 0};
        for (int i = 0; i < views.length; i++) {
            Game.key(Canvas.KEY_NUM1);
            assertEquals(views[i], Game.get(PuzzleCanvas.class, "orientation"));
        }
    }
}
