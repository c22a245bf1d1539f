/*
 * Checks the level list of Continue... and what each pick does: the level of the kept game brings
 * its board back behind the pause menu, and any other level is dealt afresh with all 144 tiles.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ContinueTest {
    @Test
    public void theSameLevelResumesTheSavedBoardAnotherRestarts() throws Exception {
        Board.newGame();
        Board.hint(false);
        Board.waitForPlay();
        String board = Board.types();
        Board.pauseMenuChoice(4);
        // Raising maxLevelReached to 1 makes the list show two levels, Level 1 and Level 2.
        PuzzleCanvas.maxLevelReached = 1;
        Game.menu();
        Game.choose("Continue...");
        List levels = (List) Game.shows(App.screens[1]);
        assertEquals(2, levels.size());
        assertEquals("Level 2", levels.getString(1));
        Game.choose("Level 1");
        // The kept board comes back behind the pause menu.
        Board.waitForMenu();
        Game.key(Canvas.KEY_NUM5);
        Board.waitForPlay();
        assertEquals(board, Board.types());

        Board.pauseMenuChoice(4);
        Game.menu();
        Game.choose("Continue...");
        Game.shows(App.screens[1]);
        Game.choose("Level 2");
        Board.waitForPlay();
        // currentLevel counts from 0, so Level 2 reads as 1.
        assertEquals(1, PuzzleCanvas.currentLevel);
        assertEquals(144, Board.tiles());
    }
}
