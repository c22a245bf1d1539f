/*
 * Exercises the puzzle rules directly on level 1's deal: which tiles are free, which tile types
 * pair up, redealing a won last level, the save and load round trip, and tinting a PNG palette.
 * The tests share PuzzleCanvas's static state, so each one first calls deal() to put the board
 * back to a fresh level 1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.zip.CRC32;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules that the jobs rest on, on level 1's board, without the emulator. */
public class RulesTest {
    /**
     * Clearing the level and the won flag makes advanceLevel deal the first board afresh; the cell
     * array of that deal is returned.
     */
    private static int[] deal() throws Exception {
        PuzzleCanvas.currentLevel = 0;
        PuzzleCanvas.levelWon = false;
        PuzzleCanvas.hasGame = true;
        PuzzleCanvas.advanceLevel();
        return Board.cells();
    }

    /**
     * A layer spans 120 cells in rows of 12, shifted by 13. For example, layer 2, row 0, column 4
     * gives 240 + 0 + 4 + 13 = 257. The bit 0x2000000 is the one read as free.
     */
    private static boolean free(int[] cells, int layer, int row, int col) {
        return (cells[layer * 120 + row * 12 + col + 13] & 0x2000000) != 0;
    }

    @Test
    public void aTileIsFreeWithNothingOnTopAndOneSideOpen() throws Exception {
        int[] cells = deal();
        assertTrue(free(cells, 0, 0, 0));
        assertTrue(!free(cells, 0, 0, 1));
        assertTrue(!free(cells, 0, 0, 2));
        assertTrue(free(cells, 2, 0, 4));
        // The top tile sits half a tile right and up, over four tiles of layer 2.
        assertTrue(free(cells, 3, 4, 4));
        assertTrue(!free(cells, 2, 3, 5));
        assertTrue(!free(cells, 2, 4, 4));
        assertTrue(free(cells, 2, 5, 3));
    }

    @Test
    public void typesBelow34MatchThemselvesAndFlowersAndSeasonsTheirGroup() throws Exception {
        int[] cells = deal();
        // Each row gives two tile types and what selectCell must return for the second pick: 2
        // where the pair matches, 3 where it does not. So 34 pairs with 37 and 38 with 41, but 37
        // does not pair with 38.
        int[][] pairs = {{5, 5, 2}, {5, 6, 3}, {33, 34, 3}, {34, 37, 2}, {37, 38, 3}, {38, 41, 2}};
        // These are layer 0, row 0, column 0 and layer 2, row 0, column 4, two tiles the first
        // test shows to be free.
        int[] at = {13, 257};
        for (int i = 0; i < pairs.length; i++) {
            for (int j = 0; j < 2; j++) {
                // The mask 0x1f8 covers bits 3 to 8, which hold the tile type. The other bits are
                // kept and the new type is shifted into place.
                cells[at[j]] = cells[at[j]] & ~0x1f8 | pairs[i][j] << 3;
                // The cursor is placed on the cell and its tile marked free, so selectCell acts on
                // that cell.
                Game.set(PuzzleCanvas.class, "cursorCell", new Integer(at[j]));
                Game.set(PuzzleCanvas.class, "cursorTileFree", Boolean.TRUE);
                assertEquals(j == 0 ? 1 : pairs[i][2], PuzzleCanvas.selectCell());
            }
            // Ending the path lets the next pair start again from a first pick, which must return
            // 1.
            PuzzleCanvas.finishPath(false, false);
        }
    }

    @Test
    public void aWonLastLevelIsDealtAgain() throws Exception {
        deal();
        // Index 5 is the last level, so a won level 6 has no successor and advanceLevel deals it
        // again with all 144 tiles.
        PuzzleCanvas.currentLevel = 5;
        PuzzleCanvas.levelWon = true;
        PuzzleCanvas.advanceLevel();
        assertEquals(5, PuzzleCanvas.currentLevel);
        assertEquals(144, Board.tiles());
    }

    @Test
    public void aSavedGameIsReadBackIntoTheSameBoard() throws Exception {
        deal();
        PuzzleCanvas.timeRemaining = 900000;
        removeHintedPair();
        // tryShuffle is private, so it is reached by reflection. Invoking it with a null target
        // works only because it is static.
        Method shuffle = PuzzleCanvas.class.getDeclaredMethod("tryShuffle");
        shuffle.setAccessible(true);
        shuffle.invoke(null);
        removeHintedPair();
        String board = Board.types();
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        PuzzleCanvas.saveState(new DataOutputStream(saved));

        // Dealing again before loading means that the loaded data, not leftover state, has to
        // supply the board that is compared.
        deal();
        PuzzleCanvas.loadState(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
        assertEquals(board, Board.types());
        // The timer was set to 900000 before the hints and the shuffle, and it comes back 20000
        // lower.
        assertEquals(880000, PuzzleCanvas.timeRemaining);
        assertEquals(2, PuzzleCanvas.hintState);
    }

    /**
     * The test fails unless a hint is found; finishPath(true, true) then takes the hinted pair off
     * the board.
     */
    private static void removeHintedPair() {
        assertTrue(PuzzleCanvas.tryHint());
        PuzzleCanvas.finishPath(true, true);
    }

    @Test
    public void tintingAPaletteKeepsItsChunkCrc() throws Exception {
        // A short buffer: a 4-byte signature, then a 6-byte PLTE chunk holding two grey entries
        // (100 and 200), a zero CRC at bytes 18 to 21, then IEND.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 0, 0, 6, 'P', 'L', 'T', 'E', 100, 100, 100, (byte) 200, (byte) 200,
            (byte) 200, 0, 0, 0, 0, 0, 0, 0, 0, 'I', 'E', 'N', 'D'};
        PuzzleCanvas.tintPng(png, 0x00ff00, 128);
        // At weight 128 each channel lands halfway toward the tint, rounded down: red 100 becomes
        // 50, green 100 becomes 177 and green 200 becomes 227.
        assertEquals(50, png[12]);
        assertEquals((byte) 177, png[13]);
        assertEquals((byte) 227, png[16]);
        CRC32 crc = new CRC32();
        // The CRC covers the chunk type and its data, bytes 8 to 17, and must match the big-endian
        // int written at byte 18. It is masked so that it compares as unsigned.
        crc.update(png, 8, 10);
        assertEquals(crc.getValue(), new DataInputStream(new ByteArrayInputStream(png, 18, 4)).readInt() & 0xffffffffL);
    }
}
