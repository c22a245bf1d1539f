/*
 * Key 0 during play flips App.musicOn, from on to off and back to on.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MuteTest {
    @Test
    public void key0TurnsTheMusicOffAndOn() throws Exception {
        Board.newGame();
        assertTrue(App.musicOn);
        Game.key(Canvas.KEY_NUM0);
        assertFalse(App.musicOn);
        Game.key(Canvas.KEY_NUM0);
        assertTrue(App.musicOn);
    }
}
