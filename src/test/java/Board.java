import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import static org.junit.Assert.assertTrue;

/** Reads and plays the board of the running game. */
public class Board {
    /** Starts the game (extra arguments go to MicroEmulator) and deals a new game from the main menu. */
    public static void newGame(String... extra) throws Exception {
        Game.startToMenu(extra);
        Game.choose("New game");
        waitForPlay();
    }

    /** Lets game time pass at once, as a wait that a person would sit through. */
    public static void skip(int ms) {
        // Lowering the base by ms counts as ms of game time gone by, with no real wait.
        // PauseMenuTest uses it to leave about 15 s on the clock.
        PuzzleCanvas.instance.timerBase -= ms;
    }

    /** Asks for a hint, given back first when asked, and waits until its pair is gone. */
    public static void hint(boolean giveBack) throws Exception {
        waitForPlay();
        if (giveBack) {
            // 6 is the value a restart gives (PauseMenuTest). Setting it gives back the hints
            // already used, so clear() never runs out of them.
            PuzzleCanvas.hintState = 6;
        }
        int left = tiles();
        Game.key(Canvas.KEY_NUM7);
        // The hinted pair stays on show for a while before it is taken; this lets that time pass
        // at once.
        skip(1750);
        // A hint takes exactly one pair, so two tiles.
        waitForTiles(left - 2);
    }

    /** Takes every tile off with hints, given back each time, and shuffles where no pair is left. */
    public static void clear() throws Exception {
        while (tiles() > 0) {
            waitForPlay();
            // pairCount is the game's own count of free pairs; MoveTest checks it against
            // freePairs().
            if ((Integer) Game.get(PuzzleCanvas.class, "pairCount") == 0) {
                // No free pair: the menu opens by itself, after 48 frames that this skips, on shuffle
                // (or, with two tiles left, on restart).
                Game.set(PuzzleCanvas.class, "noMovesTimer", new Integer(1));
                waitForMenu();
                // 5 picks the item the menu opened on: shuffle, or restart with two tiles left.
                Game.key(Canvas.KEY_NUM5);
            } else {
                hint(true);
            }
        }
        Game.waitFor("the level won", new Game.Condition() {
            public boolean holds() {
                return PuzzleCanvas.levelWon;
            }
        });
    }

    public static void waitForWonScreen() throws Exception {
        Game.waitFor("the won screen", new Game.Condition() {
            public boolean holds() throws Exception {
                // The level is won and the won screen's frame counter has reached 10.
                return PuzzleCanvas.levelWon && (Integer) Game.get(PuzzleCanvas.instance, "frameCounter") >= 10;
            }
        });
    }

    /** Waits until the tiles have flown in and the game takes moves. */
    public static void waitForPlay() throws Exception {
        Game.waitFor("play", new Game.Condition() {
            public boolean holds() throws Exception {
                PuzzleCanvas canvas = PuzzleCanvas.instance;
                // All of these must hold at once: the canvas is shown, the clock runs unpaused,
                // screenState is 0, no pause menu is open and the board is active.
                return Game.current() == canvas && canvas.timerRunning && !canvas.timerPaused
                    && PuzzleCanvas.screenState == 0 && !Game.is(canvas, "pauseMenuOpen") && Game.is(canvas, "boardActive");
            }
        });
    }

    public static int[] cells() throws Exception {
        // This is the game's own array, not a copy. Per cell: bit 0 is set when a tile is there,
        // bits 3 to 8 hold the type, bit 25 means free and bit 26 means marked. For example,
        // 0x2000000 | 5 << 3 | 1 is a free tile of type 5.
        return (int[]) Game.get(PuzzleCanvas.class, "cellStates");
    }

    public static int tiles() throws Exception {
        int count = 0;
        int[] cells = cells();
        for (int i = 0; i < cells.length; i++) {
            // Bit 0 is 1 only for a cell that holds a tile, so the sum counts tiles.
            count += cells[i] & 1;
        }
        return count;
    }

    /** Opens the pause menu with the Menu key and picks an item: 0 continue ... 4 exit. */
    public static void pauseMenuChoice(int item) throws Exception {
        // -1 is the Menu key.
        Game.key(-1);
        waitForMenu();
        // 6 moves the selection one item on; 5 then picks it.
        while ((Integer) Game.get(PuzzleCanvas.instance, "menuIndex") != item) {
            Game.key(Canvas.KEY_NUM6);
        }
        Game.key(Canvas.KEY_NUM5);
    }

    /** Says yes in the pause menu's sub-menu. */
    public static void confirm() throws Exception {
        Game.key(Canvas.KEY_NUM6);
        Game.key(Canvas.KEY_NUM5);
    }

    /** The types of the tiles on the board, cell by cell. */
    public static String types() throws Exception {
        StringBuffer types = new StringBuffer();
        int[] cells = cells();
        for (int i = 0; i < cells.length; i++) {
            // One entry per cell, with "-" for an empty cell. For example: "12,-,5,".
            types.append((cells[i] & 1) != 0 ? (cells[i] >> 3 & 0x3f) + "," : "-,");
        }
        return types.toString();
    }

    public static void waitForMenu() throws Exception {
        Game.waitFor("the pause menu", new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.is(PuzzleCanvas.instance, "pauseMenuOpen")
                    && (Integer) Game.get(PuzzleCanvas.instance, "menuTimer") <= 0;
            }
        });
    }

    public static int cursor() throws Exception {
        return (Integer) Game.get(PuzzleCanvas.class, "cursorCell");
    }

    /** Moves the cursor with 4 and 8 onto the topmost tile of a cell's stack. */
    public static void goTo(int cell) throws Exception {
        // Cell 13 is column 0 of a 12-column layout, so cell 40 is column (40 - 13) % 12 = 3. 4
        // moves across until the column matches, then 8 moves until the cursor is on the cell.
        int col = (cell - 13) % 12;
        for (int presses = 0; cursor() != cell; presses++) {
            // This fails after 200 presses rather than pressing forever on a cell the cursor never
            // lands on.
            assertTrue("cell " + cell + " out of reach", presses < 200);
            Game.key((cursor() - 13) % 12 != col ? Canvas.KEY_NUM4 : Canvas.KEY_NUM8);
        }
    }

    /** Free tiles (bit 25) as cell indices, with their types. */
    public static List free() throws Exception {
        List found = new ArrayList();
        int[] cells = cells();
        for (int i = 0; i < cells.length; i++) {
            if ((cells[i] & 0x2000000) != 0) {
                found.add(new int[] {i, cells[i] >> 3 & 0x3f});
            }
        }
        return found;
    }

    /** Whether two types match: the same type, or one flower or season group. */
    public static boolean match(int a, int b) {
        // Types below 34 match only themselves. From 34 on, types match within groups of four: 35
        // and 37 match, 37 and 38 don't.
        return a < 34 || b < 34 ? a == b : (a - 34) / 4 == (b - 34) / 4;
    }

    /** Two free tiles that match (match true) or that don't. */
    public static int[] freePair(boolean match) throws Exception {
        List free = free();
        for (int i = 0; i < free.size(); i++) {
            for (int j = i + 1; j < free.size(); j++) {
                int[] a = (int[]) free.get(i);
                int[] b = (int[]) free.get(j);
                // This returns the first such pair in cell order, or null when there is none.
                if (match(a[1], b[1]) == match) {
                    return new int[] {a[0], b[0]};
                }
            }
        }
        return null;
    }

    public static void waitForTiles(final int count) throws Exception {
        Game.waitFor(count + " tiles", new Game.Condition() {
            public boolean holds() throws Exception {
                // A paint takes a pair off for a moment to draw its burst; only whole paints count.
                synchronized (PuzzleCanvas.instance) {
                    return tiles() == count;
                }
            }
        });
    }

    public static void waitForUnmarked(final int cell) throws Exception {
        Game.waitFor("the mark to clear", new Game.Condition() {
            public boolean holds() throws Exception {
                // Bit 26 is the mark that a picked or refused tile carries until the game clears
                // it.
                return (cells()[cell] & 0x4000000) == 0;
            }
        });
    }

    /** The free pairs on the board: per type, and per flower or season group, its free tiles less one. */
    public static int freePairs() throws Exception {
        // There are 36 counters: types 0 to 33 one each, then types 34 to 37 and 38 to 41 as one
        // group each.
        int[] count = new int[36];
        List free = free();
        for (int i = 0; i < free.size(); i++) {
            int type = ((int[]) free.get(i))[1];
            count[type < 34 ? type : 34 + (type - 34) / 4]++;
        }
        int pairs = 0;
        for (int i = 0; i < count.length; i++) {
            // n free tiles of one type or group give n - 1 pairs, so 3 free give 2 and 1 free
            // gives 0.
            pairs += Math.max(count[i] - 1, 0);
        }
        return pairs;
    }

    /** A tile that is not free, with nothing in its stack above it, so that the cursor reaches it. */
    public static int blocked() throws Exception {
        int[] cells = cells();
        for (int i = 0; i < 480; i++) {
            // Cell i + 120 is the same place one layer up, so it must be empty for the tile to be
            // on top.
            if ((cells[i] & 1) != 0 && (cells[i] & 0x2000000) == 0 && (cells[i + 120] & 1) == 0) {
                return i;
            }
        }
        return -1;
    }
}
