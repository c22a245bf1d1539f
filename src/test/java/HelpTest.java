/*
 * Walks the four help topics in order: each opens a form titled with the topic, whose last text
 * item holds a key word, and backCommand returns to the same help list. The Rules form has five
 * items, with tile pictures 30 pixels high at places 1 and 3. A last backCommand returns to the
 * main menu.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HelpTest {
    @Test
    public void fourTopicsWithTheirTextRulesWithTilePicturesBackToTheMenu() throws Exception {
        Game.startToMenu();
        Game.choose("Help");
        List help = (List) Game.shows(App.screens[2]);
        String[] topics = {"Description", "Rules", "Gallery", "Controls"};
        String[] words = {"objective", "free", "gallery", "Hint"};
        for (int i = 0; i < topics.length; i++) {
            assertEquals(topics[i], help.getString(i));
            Game.choose(topics[i]);
            Form form = (Form) Game.shows(Form.class);
            assertEquals(topics[i], form.getTitle());
            // indexOf matches case-sensitively, so the Controls text must hold Hint capitalized.
            assertTrue(((StringItem) form.get(form.size() - 1)).getText().indexOf(words[i]) >= 0);
            if (i == 1) {
                assertEquals(5, form.size());
                assertTrue(form.get(1) instanceof ImageItem && form.get(3) instanceof ImageItem);
                assertEquals(30, ((ImageItem) form.get(1)).getImage().getHeight());
            }
            Game.command("backCommand");
            Game.shows(help);
        }
        Game.command("backCommand");
        Game.menu();
    }
}
