import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import static org.junit.Assert.fail;

/** Runs the MIDlet in MicroEmulator headless, in the test's JVM, and drives it as a person would. */
public class Game {
    /**
     * waitFor polls this every 10 ms; an exception ends the wait.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the game; extra arguments go to MicroEmulator before the MIDlet's name. */
    public static void start(String... extra) throws Exception {
        // The arguments are "--appclassloader system", then the extras, then "App". For example,
        // ("--rms", "file") gives --appclassloader system --rms file App. The system loader lets
        // the tests read and set the same static fields the running game uses.
        String[] args = new String[extra.length + 3];
        args[0] = "--appclassloader";
        args[1] = "system";
        System.arraycopy(extra, 0, args, 2, extra.length);
        args[args.length - 1] = "App";
        // MicroEmulator 2.0.4's EventDispatcher.put reads its pending paint twice while its event
        // thread may clear it in between, and throws (a fault of the host, not of the game). The
        // loader's busy wait in App.run asks for repaints without pause and so meets it now and
        // then, before it has loaded anything; the loader is then started again.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable error) {
                error.printStackTrace();
                StackTraceElement[] stack = error.getStackTrace();
                // The loader is restarted only before settings are loaded, when the exception
                // comes from EventDispatcher in a thread whose frame next to the outermost is in
                // App.
                if (!App.settingsLoaded && stack[0].getClassName().endsWith("EventDispatcher")
                        && stack[stack.length - 2].getClassName().equals("App")) {
                    new Thread(App.midlet).start();
                }
            }
        });
        org.microemu.app.Headless.main(args);
        // Headless.main returns while the game loads on other threads, so this polls for the end
        // of loading.
        waitFor("loading done", new Condition() {
            public boolean holds() {
                return App.settingsLoaded;
            }
        });
    }

    /** Starts the game and skips the title screens with a key, up to the main menu. */
    public static List startToMenu(String... extra) throws Exception {
        start(extra);
        // One key skips all the title screens.
        key(Canvas.KEY_NUM5);
        return menu();
    }

    public static List menu() throws Exception {
        waitFor("main menu", new Condition() {
            public boolean holds() {
                // The menu screen can be shown before its entries are filled in.
                return current() == App.screens[0] && ((List) current()).size() > 0;
            }
        });
        return (List) current();
    }

    /** Waits until the display shows this screen, or a screen of this class, and returns it. */
    public static Displayable shows(final Object screen) throws Exception {
        waitFor("screen " + screen, new Condition() {
            public boolean holds() {
                // A Class matches any screen of that class; anything else must be the very screen
                // shown.
                return screen instanceof Class ? ((Class) screen).isInstance(current()) : current() == screen;
            }
        });
        return current();
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        // fail throws, so a condition that never holds ends the test after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    public static Displayable current() {
        return Display.getDisplay(App.midlet).getCurrent();
    }

    /**
     * Presses and releases a key once the canvas takes input. As on the phone, a key never comes in
     * the middle of a paint (paint is synchronized on the canvas).
     */
    public static void key(int code) throws Exception {
        final PuzzleCanvas canvas = PuzzleCanvas.instance;
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            synchronized (canvas) {
                // The check and the press sit under the canvas lock, so no paint or state change
                // comes between them. The canvas must take input, have no earlier press pending
                // and no screen change under way.
                if (is(canvas, "inputEnabled") && !is(canvas, "pressPending")
                        && ((Integer) get(canvas, "screenChange")) == 0 && current() == canvas) {
                    canvas.keyPressed(code);
                    break;
                }
            }
            if (System.currentTimeMillis() > end) {
                fail("the canvas takes no key");
            }
            Thread.sleep(10);
        }
        // The release waits until the game has handled the press.
        waitFor("the key to be handled", new Condition() {
            public boolean holds() throws Exception {
                return !is(canvas, "pressPending");
            }
        });
        synchronized (canvas) {
            canvas.keyReleased(code);
        }
    }

    public static void frames(int count) throws Exception {
        // Counts each frame as 70 ms of wall time.
        Thread.sleep(70L * count);
    }

    /** Picks a list entry by its text, as the list's select key does. */
    public static void choose(String entry) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                // Sets the selection and sends SELECT_COMMAND, as the select key would; fails when
                // no entry has exactly this text.
                list.setSelectedIndex(i, true);
                App.midlet.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        fail("no entry " + entry);
    }

    /** Gives one of App's commands (backCommand, yesCommand, quitCommand) on the current screen. */
    public static void command(String name) throws Exception {
        App.midlet.commandAction((Command) get(App.midlet, name), current());
    }

    public static Object get(Object owner, String name) throws Exception {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Given a Class, the field is read as static, with a null owner.
        return field.get(owner instanceof Class ? null : owner);
    }

    public static boolean is(Object owner, String name) throws Exception {
        // The field must be a boolean.
        return ((Boolean) get(owner, name)).booleanValue();
    }

    public static void set(Object owner, String name, Object value) throws Exception {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner instanceof Class ? null : owner, value);
    }

    /** Keeps the record store in files under a new home folder, for a later start to read. */
    public static File fileStore() throws Exception {
        // The temporary file only gives a new unique name; it is deleted and made a folder.
        File home = File.createTempFile("home", "");
        home.delete();
        home.mkdir();
        // The file record store goes under user.home; nextStart passes the same folder on.
        System.setProperty("user.home", home.getPath());
        return home;
    }

    /**
     * The phone's next start: the game in a new JVM on the same record store. Returns what it
     * reports (see main), one line a fact.
     */
    public static java.util.List nextStart(File home) throws Exception {
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "Game").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        java.util.List facts = new ArrayList();
        for (String line = out.readLine(); line != null; line = out.readLine()) {
            System.out.println("next start: " + line);
            if (line.startsWith("fact ")) {
                // "fact menu Continue..." is kept as "menu Continue...".
                facts.add(line.substring(5));
            }
        }
        // The output is read to its end before the wait, so the child never blocks on a full pipe.
        process.waitFor();
        return facts;
    }

    /** Starts the game on the file record store and reports its settings, menu and kept board. */
    public static void main(String[] args) throws Exception {
        try {
            report();
        } catch (Throwable error) {
            error.printStackTrace();
        }
        // The emulator's own threads would keep a failed start running.
        System.exit(0);
    }

    private static void report() throws Exception {
        List menu = startToMenu("--rms", "file");
        System.out.println("fact settings " + App.musicOn + " " + App.volumeLevel + " " + App.backlightOn + " "
            + com.siemens.mp.game.Light.on + " " + App.backgroundOn);
        System.out.println("fact menu " + menu.getString(0));
        if (PuzzleCanvas.hasGame) {
            choose("Continue...");
            shows(App.screens[1]);
            // currentLevel counts from 0; the list names levels from 1.
            choose("Level " + (PuzzleCanvas.currentLevel + 1));
            // The kept board comes back behind the pause menu.
            Board.waitForMenu();
            System.out.println("fact board " + Board.types());
        }
    }
}
