/*
 * Sets every option on a file record store and checks that each takes effect on backCommand, that
 * the board lies on black with the background off, and that quitCommand saves the settings for a
 * new JVM to read.
 */
import java.io.File;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class OptionsTest {
    @Test
    public void optionsTakeEffectOnBackAndTheQuitCommandSavesThemForTheNextStart() throws Exception {
        File home = Game.fileStore();
        Game.startToMenu("--rms", "file");
        Game.choose("Options");
        Form options = (Form) Game.shows(Form.class);
        Game.frames(3);
        ((ChoiceGroup) options.get(0)).setSelectedIndex(1, true);
        ((Gauge) options.get(1)).setValue(3);
        ((ChoiceGroup) options.get(2)).setSelectedIndex(1, true);
        ((ChoiceGroup) options.get(3)).setSelectedIndex(1, true);
        Game.command("backCommand");
        Game.menu();
        assertFalse(App.musicOn);
        assertEquals(3, App.volumeLevel);
        assertFalse(com.siemens.mp.game.Light.on);
        assertFalse(App.backgroundOn);

        // With the background off the board lies on black.
        Game.choose("New game");
        Board.waitForPlay();
        int[] corner = new int[1];
        ((Image) Game.get(PuzzleCanvas.class, "background")).getRGB(corner, 0, 1, 0, 0, 1, 1);
        // Only the low 24 bits are compared, so the corner pixel must be black whatever its alpha.
        assertEquals(0, corner[0] & 0xffffff);

        Board.pauseMenuChoice(4);
        Game.menu();
        Game.command("quitCommand");
        // nextStart's first fact lists, in order, music, volume, backlight, the light's state and
        // background.
        assertEquals("settings false 3 false false false", Game.nextStart(home).get(0));
    }
}
