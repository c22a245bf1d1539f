import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WinTest {
    @Test
    public void aClearedBoardIsWonUnlocksTheNextLevelAndTheLastReturnsToTheMenu() throws Exception {
        Board.newGame();
        Board.clear();
        assertTrue(PuzzleCanvas.levelWon);
        assertEquals(1, PuzzleCanvas.maxLevelReached);
        // The won screen offers the gallery (0) and the next level (1).
        Board.waitForWonScreen();
        // Key 6 moves to the next-level choice, and key 5 takes it.
        Game.key(Canvas.KEY_NUM6);
        Game.key(Canvas.KEY_NUM5);
        Board.waitForPlay();
        assertEquals(1, PuzzleCanvas.currentLevel);
        assertEquals(144, Board.tiles());
        // Saved with the game, as a pause or an exit saves it.
        App.midlet.pauseApp();
        RecordStore store = RecordStore.openRecordStore("s", false);
        // Byte 8 of record 1 packs both levels as 1 | 1 << 4, that is 17.
        assertEquals(1 | 1 << 4, store.getRecord(1)[8]);
        store.closeRecordStore();

        // The last level: its won screen leads back to the main menu.
        Board.pauseMenuChoice(4);
        Game.menu();
        // Raised so that Continue... offers Level 6, which is level index 5.
        PuzzleCanvas.maxLevelReached = 5;
        Game.choose("Continue...");
        Game.shows(App.screens[1]);
        Game.choose("Level 6");
        Board.waitForPlay();
        assertEquals(5, PuzzleCanvas.currentLevel);
        Board.clear();
        // Clearing level index 5 raises the reached level to 6.
        assertEquals(6, PuzzleCanvas.maxLevelReached);
        // Its gallery choice, and leaving the gallery, lead to the main menu.
        Board.waitForWonScreen();
        Game.key(Canvas.KEY_NUM5);
        Gallery.waitForList();
        Game.key(-1);
        Game.menu();
    }
}
