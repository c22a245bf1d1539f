/** Waits on the gallery of the running game. */
public class Gallery {
    /**
     * Holds once the canvas is current with no board, no open picture and no intro, which is the
     * gallery's list.
     */
    public static void waitForList() throws Exception {
        Game.waitFor("the gallery", new Game.Condition() {
            public boolean holds() throws Exception {
                PuzzleCanvas canvas = PuzzleCanvas.instance;
                return Game.current() == canvas && !Game.is(canvas, "boardActive") && !Game.is(canvas, "previewOpen")
                    && !Game.is(canvas, "introActive");
            }
        });
    }

    /**
     * Holds only when a picture is open, its slide has reached slideState 1 and menuSelection
     * equals slot, so a locked slot never satisfies it.
     */
    public static void waitForPicture(final int slot) throws Exception {
        Game.waitFor("picture " + slot, new Game.Condition() {
            public boolean holds() throws Exception {
                PuzzleCanvas canvas = PuzzleCanvas.instance;
                return Game.is(canvas, "previewOpen") && (Integer) Game.get(canvas, "slideState") == 1
                    && (Integer) Game.get(canvas, "menuSelection") == slot;
            }
        });
    }
}
