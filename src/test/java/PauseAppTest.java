/*
 * Hides the canvas and pauses the MIDlet during play, then reads record 1 of store s: the volume
 * just set and the bit for a kept game must be there. Starting again must bring back the pause
 * menu over the game.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PauseAppTest {
    @Test
    public void pausingSavesAndARunningGameComesBackToItsMenu() throws Exception {
        Board.newGame();
        App.volumeLevel = 7;
        PuzzleCanvas canvas = PuzzleCanvas.instance;
        synchronized (canvas) {
            canvas.hideNotify();
            App.midlet.pauseApp();
        }
        RecordStore store = RecordStore.openRecordStore("s", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        // Byte 4 holds the volume, set to 7 just before pausing.
        assertEquals(7, saved[4]);
        // A game is kept with the settings.
        assertEquals(1, saved[7] & 1);
        synchronized (canvas) {
            App.midlet.startApp();
            canvas.showNotify();
        }
        Board.waitForMenu();
    }
}
