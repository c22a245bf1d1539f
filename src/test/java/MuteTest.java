import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MuteTest {
    @Test
    public void key0TurnsTheMusicOffAndOn() throws Exception {
        Board.newGame();
        assertTrue(App.musicOn);
        PuzzleCanvas.instance.keyPressed(48);
        assertFalse(App.musicOn);
        PuzzleCanvas.instance.keyPressed(48);
        assertTrue(App.musicOn);
    }
}
