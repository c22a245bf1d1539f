/*
 * Drives the gallery from the main menu and from a running game. With no picture unlocked, key 5
 * opens nothing; once maxLevelReached is raised, pictures open panned to their preview offset, key
 * 6 pans, key 3 steps to the next and key 5 closes. In the second half, * and a pause menu entry
 * lead to the gallery, and leaving it with the Menu key comes back to the pause menu over the
 * game.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GalleryTest {
    @Test
    public void lockedSlotsAreRefusedPicturesOpenPanStepAndLeavingReturns() throws Exception {
        Game.startToMenu();
        Game.choose("Gallery: X-Mas");
        final PuzzleCanvas canvas = PuzzleCanvas.instance;
        Gallery.waitForList();
        Game.key(Canvas.KEY_NUM5);
        Game.frames(5);
        assertFalse(Game.is(canvas, "previewOpen"));

        // Two pictures unlocked: the first opens, pans and steps on to the second.
        PuzzleCanvas.maxLevelReached = 2;
        Game.key(Canvas.KEY_NUM5);
        Gallery.waitForPicture(0);
        // A picture opens with panX at minus its preview offset; key 6 then lowers panX further.
        assertEquals(-PuzzleCanvas.previewOffsets[0], Game.get(canvas, "panX"));
        Game.key(Canvas.KEY_NUM6);
        assertTrue((Integer) Game.get(canvas, "panX") < -PuzzleCanvas.previewOffsets[0]);
        Game.key(Canvas.KEY_NUM3);
        Gallery.waitForPicture(1);
        assertEquals(-PuzzleCanvas.previewOffsets[1], Game.get(canvas, "panX"));
        Game.key(Canvas.KEY_NUM5);
        Gallery.waitForList();
        // Key -1 is the Menu key; from a gallery opened off the main menu it leads back there.
        Game.key(-1);
        Game.menu();

        // From the game (* and the pause menu) it returns to the game, paused.
        Game.choose("New game");
        Board.waitForPlay();
        // From play, * opens the gallery, and the Menu key then returns to the pause menu, not
        // straight to play.
        Game.key(Canvas.KEY_STAR);
        Gallery.waitForList();
        Game.key(-1);
        Board.waitForMenu();
        Game.key(Canvas.KEY_NUM6);
        Game.key(Canvas.KEY_NUM5);
        Gallery.waitForList();
        Game.key(-1);
        Board.waitForMenu();
        Game.key(Canvas.KEY_NUM5);
        Board.waitForPlay();
    }
}
