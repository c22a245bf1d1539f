import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MuteTest {
    @Test
    public void key0TurnsTheMusicOffAndOn() throws Exception {
        Board.newGame();
        assertTrue(App.musicOn);
        Game.key(48);
        assertFalse(App.musicOn);
        Game.key(48);
        assertTrue(App.musicOn);
    }
}
