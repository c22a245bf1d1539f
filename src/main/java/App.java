/*
 * Runs a MIDlet mahjong game: it starts the intro canvas, builds the menus and help, options and
 * confirm screens, stores settings in a record store, and plays MIDI tracks. startApp decodes an
 * optional online address from the "/pku" resource, opens "/0" and starts a background thread.
 * That first run() call waits for the canvas fade, loads assets and saved settings, and sets
 * settingsLoaded. Later run() calls, started by showList, only re-apply a list selection or the
 * option choices. commandAction drives navigation through the numeric state field, with
 * STATE_CONFIRM OR'd in while a confirmation form is shown.
 */
import com.siemens.mp.game.Light;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Keeps the app's shared state in static fields, so PuzzleCanvas and other classes can reach the
 * MIDlet, the screens and the audio settings without passing references.
 */
public class App extends MIDlet implements CommandListener, Runnable {
    public static App midlet;
    public static PuzzleCanvas gameCanvas;
    /**
     * Holds the active MENU_* value, optionally OR'd with STATE_CONFIRM; commandAction switches on
     * the combined value.
     */
    private int state;
    /**
     * Raw main-menu row picked last; showMainMenu restores it, and it drops to 0 after a game
     * starts from the menu while gameStarted is still false.
     */
    private int selectedIndex;
    public Image[] images;
    /**
     * Index 0 means on and 1 means off; every ChoiceGroup here is read and set with that
     * convention.
     */
    public static final String[] ON_OFF =  {"On", "Off"};

    // Indices into the screens array
    private static final byte KEY_MAIN = 0;
    /**
     * Indices 0 to 2 hold Lists, which clearScreens empties but keeps; all higher indices hold
     * Forms.
     */
    private static final byte KEY_LEVELS = 1;
    private static final byte KEY_HELP = 2;
    /**
     * Help topic forms sit at KEY_HELP_DESC + topic, so topics 0 to 3 use slots 3 to 6, and topic
     * -1 maps to the help List at slot 2.
     */
    private static final byte KEY_HELP_DESC = 3;
    private static final byte KEY_OPTIONS = 7;
    private static final byte KEY_CONFIRM = 9;

    // Set while a confirmation form is shown
    private static final int STATE_CONFIRM = 0x100;

    // Main menu entries, counted as if "Continue..." and "Online" were both present
    private static final int MENU_LEVELS = 0;
    /**
     * These values work only after showing selection has been shifted by commandAction: +1 when no
     * "Continue..." row exists, and +1 more at or past Online when Online is hidden.
     */
    private static final int MENU_NEW_GAME = 1;
    private static final int MENU_GALLERY = 2;
    private static final int MENU_OPTIONS = 3;
    private static final int MENU_HELP = 4;
    private static final int MENU_ONLINE = 5;
    private static final int MENU_INFO = 6;

    private Command selectCommand, quitCommand, backCommand;
    private Command yesCommand, blankCommand;

    public static boolean mainMenuShown;
    private static ChoiceGroup musicChoice, backlightChoice, backgroundChoice;
    private static Gauge volumeGauge;

    public static boolean settingsLoaded = false;

    /**
     * Screens are created lazily; a null slot means the screen must be built on its next use.
     */
    public static Screen[] screens = new Screen[11];

    public static boolean backlightOn = true;
    public static boolean backgroundOn = true;

    private static ImageItem flowerItem, seasonItem;

    private static Display display;

    public static DataInputStream dataStream;

    public static String url;
    public static boolean openUrlOnExit;
    public static boolean onlineAvailable ;

    private int helpIndex;

    /**
     * Set once New game or a level has been picked; together with gameStarted it decides whether
     * commandAction ends on the game screen.
     */
    public static boolean confirmPending = false;

    public static boolean gameStarted = false;

    /**
     * Hand-off to run() on the helper thread: the list whose selection should be applied again,
     * and the row to select.
     */
    public static int listIndex;
    public static List pendingList;

    /**
     * On resume after pauseApp, midlet is already set, so the whole start-up sequence is skipped.
     */
    public final void startApp () {
        if (midlet != null) {
            return;
        }

        // Initialize a reference to this MIDlet
        midlet = this;

        DataInputStream pkuDis = null;
        // Decode the online URL stored in /pku and verify its checksum
        try {
            // The resource holds a seed, two masked ints, a length, the encoded bytes and a
            // one-byte checksum, read in that order.
            int seed = (pkuDis = new DataInputStream(getClass().getResourceAsStream("/pku")))
                .readInt();
            byte chk = 0;
            int square = seed * -seed;
            // The multiplier and modulus are stored XOR'd with values derived from the seed, and
            // the byte key stream starts from the derived value.
            int multiplier = pkuDis.readInt() ^ square;
            int value = square * -square;
            int modulus = pkuDis.readInt() ^ value;

            int len = pkuDis.readUnsignedShort();
            // The buffer is capped at 1023 bytes while the loop still counts from the full length,
            // so a longer length throws, and the catch leaves online unavailable.
            byte[] urld=new byte[len & 1023];

            pkuDis.readFully(urld);

            while (--len >= 0) {
                // Works from the last byte to the first: each step advances value = value *
                // multiplier % modulus, XORs its low byte into the byte, and adds the decoded byte
                // to the checksum with byte wraparound.
                chk += urld[len] ^= value = value * multiplier % modulus;
            }

            // The Online menu item appears only when the stored checksum byte matches the sum of
            // all decoded bytes.
            onlineAvailable = pkuDis.readByte() == chk;
            if (onlineAvailable) {
                url = new String(urld, "UTF-8");
            }
        } catch(Exception ex) {
            onlineAvailable = false;

        } finally {
            if (pkuDis != null) {
                try {
                    pkuDis.close();
                } catch (Exception ex2) {
                }
            }
        }

        try {
            // Open the main resource file
            dataStream = new DataInputStream(getClass().getResourceAsStream("/0"));
            // Reads a short length prefix and then that many bytes as the first intro frame,
            // before the canvas exists to show it.
            dataStream.readFully(PuzzleCanvas.introFrames[0] = new byte[dataStream.readShort()]);

            // dataStream stays open after this point; run() hands the rest of it to loadAssets and
            // then closes it.
            gameCanvas = new PuzzleCanvas(Display.getDisplay(this));
            gameCanvas.startIntro(0);

            // Build the menus and load the settings in the background
            new Thread(this).start();
        } catch (Exception ex) {
            // If "/0" is missing or short, there is nothing to show, so the app exits.
            exitApp();
        }

    }

    public final void pauseApp () {
        // Saving on pause keeps settings and game progress if the platform kills the MIDlet while
        // it is paused.
        saveSettings();
    }

    public final static void saveSettings () {
         /*
          * Save the settings to persistent storage
          */
        if (!settingsLoaded) {
            // Until run() has read the stored record, the fields still hold defaults, and saving
            // them would overwrite the real settings.
            return;
        }

        RecordStore rs;

        try {
            rs = RecordStore.openRecordStore("s", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Record layout: music flag, volume int, backlight flag, background flag, then game
            // state only if a game exists; run() reads the same order and uses available() to
            // detect the trailing part.
            dos.writeBoolean(musicOn);
            dos.writeInt(volumeLevel);
            dos.writeBoolean(backlightOn);
            dos.writeBoolean(backgroundOn);
            if (PuzzleCanvas.hasGame) {
                PuzzleCanvas.saveState(dos);
            }

            byte[] b = baos.toByteArray();
            // The store keeps a single settings record with id 1: it is added on the first save
            // and replaced afterwards.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(b, 0, b.length);
            } else {
                rs.setRecord(1, b, 0, b.length);
            }

            rs.closeRecordStore();
            dos.close();
            baos.close();

        } catch(Exception ex){
        }

    }

    public final void destroyApp (boolean unconditional) {
        closeMusic();
        // Music is closed and the game released before saving, so saveState sees the state after
        // releaseGame.
        PuzzleCanvas.instance.releaseGame();
        saveSettings();
    }

    public final static void exitApp () {
        //exit application
        // Set before destroyApp so the canvas can tell shutdown apart from a normal pause.
        PuzzleCanvas.exiting = true;
        midlet.destroyApp(true);
        try {
            if (openUrlOnExit) {
                // Opens the decoded online address only when the Online menu item requested it; a
                // platform that cannot handle it is ignored, and the exit still completes.
                midlet.platformRequest(url);
            }
        } catch (ConnectionNotFoundException ex) {

        } finally {
            midlet.notifyDestroyed();
            // Clearing midlet lets a later startApp on the same class run the full start-up again.
            midlet = null;
        }
    }

    public final void showMainMenu () {
        display.flashBacklight(0);

        List menu = (List)screens[KEY_MAIN];

        // Items are added only on first use; clearScreens empties this List, which rebuilds it on
        // the next call.
        if (menu.size() == 0) {
            //append all the main menu items if it's the first time
            menu.append("New game", images[1]);
            menu.append("Gallery: X-Mas", images[2]);
            menu.append("Options", images[3]);
            menu.append("Help", images[4]);
            if (onlineAvailable) {
                menu.append("Online", images[5]);
            }
            menu.append("Info", images[6]);
            menu.addCommand(quitCommand);
        }

        // Image equality here is reference equality, so an existing "Continue..." row at index 0
        // is recognised and not inserted twice.
        if (!menu.getImage(0).equals(images[0])) {
            //insert a "Continue..." item if a game is saved
            if (PuzzleCanvas.hasGame) {
                // Inserting at 0 shifts every other row down by one, which commandAction undoes by
                // adding 0 instead of 1 when hasGame is set.
                menu.insert(0, "Continue...", images[0]);
            }
        }

        // showList also starts a run() thread that re-applies this selection once more.
        showList(selectedIndex, menu);
        menu.setCommandListener(this);
        PuzzleCanvas.instance.setScreen(menu);

        //play menu music
        playTrack(4);
        mainMenuShown = true;
    }

    public final void clearScreens() {
        flowerItem = null; seasonItem = null;

        // Forms are removed from the array so they are rebuilt with fresh content; the three Lists
        // are kept because other code casts and appends to those slots directly.
        for (int i = screens.length; --i >= 0; ) {
            switch (i) {
            case KEY_MAIN:
            case KEY_LEVELS:
            case KEY_HELP:
                List list = (List)screens[i];
                if (list != null) {
                    int count = list.size();
                    while (--count >= 0) {
                        list.delete(0);
                    }
                }
                break;
            default:
                Form form = (Form)screens[i];
                if (form != null) {
                    int count = form.size();
                    while (--count >= 0) {
                        form.delete(0);
                    }

                    screens[i] = null;
                }
            }
        }

        collectGarbage();
    }

    private void showHelpScreen (int index) {
        // Topic -1 (the help list) keeps the last chosen topic, so the list reopens on the row
        // that was viewed.
        helpIndex = index != -1 ? index : helpIndex;

        try {
            Screen screen = screens[KEY_HELP_DESC + index];
            boolean isList = index == -1;

            // Builds a screen only once: the help list when it is still empty, or a topic form
            // whose slot is null.
            if ((isList && ((List)screen).size() == 0) || (screen == null)) {
                String text = null;
                switch (index) {
                case -1:
                    List list = (List)screens[KEY_HELP];
                    list.append("Description", images[8]);
                    list.append("Rules", images[8]);
                    list.append("Gallery", images[8]);
                    list.append("Controls", images[8]);
                    break;
                case 0:
                    text = "The objective of X-MahjongTM is to remove all tiles located in the playing area within a certain time limit. Each game in the X-MahjongTM series comes with a series of saucy photos from one particular model and you can always download X-MahjongTM with new girls.\n\nWe hope that you enjoy X-MahjongTM! Many hot models are waiting for you!\n\ngames-studio.example";
                    break;
                case 1:
                    // These tile pictures are held in static fields so clearScreens can drop them
                    // along with the forms that show them.
                    flowerItem = PuzzleCanvas.makeItem(new byte[] {6, 6, 0, 23});
                    seasonItem = PuzzleCanvas.makeItem(new byte[] {34, 35, 36, 37, 38, 39, 40, 41});
                    break;
                case 2:
                    text = "All the sexy poses of the model are available in the gallery. When you pass a new level you can open the new pose in the gallery. You can also move around the girl within the screen. All the poses you open are saved and you can see them anytime and show them to your friends.\n\nInformation regarding the current game status is saved on exit. You can always continue playing from where you stopped in your last session.";
                    break;
                case 3:
                    text = "Use your joystick or the following keys to navigate through X-MahjongTM:\n\n4 - Left\n6 - Right\n2 - Up\n8 - Down\n5 or Right soft key - Select\nLeft soft key - Menu\n1 - Change view (Previous image in gallery)\n3 - Next image in gallery\n7 - Hint\n* - Gallery\n# - Immediate game exit\n0 - Mute";
                    break;
                }

                if (!isList) {
                    // The form title is the text of the selected help row, so the help list must
                    // still hold the row for this topic.
                    screens[KEY_HELP_DESC + index] = new Form(((List)screens[KEY_HELP]).getString(((List)screens[KEY_HELP]).getSelectedIndex()));
                    Form form = (Form)screens[KEY_HELP_DESC + index];

                    if (index == 1) {
                        form.append("Each of the six levels of X-MahjongTM must be completed within a certain time limit. Each level contains a new tile set. Once you have completed each level successfully, the image of the sexy girl will be opened.\n\nThe level is completed once there are no more tiles remaining in the playing area. You can remove twin pairs of free tiles:\n\n");
                        form.append(flowerItem);
                        form.append("\nThe Flower and Season tiles you can remove with any other tile of their type:\n\n");
                        form.append(seasonItem);
                        form.append("\nA tile is free if there are no tiles on the top, to the left or to the right. The number of free pairs is displayed in the lower right corner of the playing area. If you can't find free tiles, you can use three hints, which remove free pairs. If there are no free pairs in the playing area you can Shuffle but it reduces the time remaining to solve the level.");

                    } else {
                        form.append(text);
                    }
                }

                screen = screens[KEY_HELP_DESC + index];
                if (index >= 0) {
                    // Detail forms get blankCommand, which commandAction ignores on purpose; it
                    // takes a soft-key slot and does nothing.
                    screen.addCommand(blankCommand);
                }

                screen.addCommand(backCommand);
            }

            if (isList) {
                showList(helpIndex, ((List)screens[KEY_HELP]));
            }

            screen.setCommandListener(this);
            PuzzleCanvas.instance.setScreen(screen);
        } catch (Throwable err) {
            // Any failure while building help, such as an image or memory error, ends the app
            // instead of leaving a broken screen.
            exitOnError();
        }
    }

    public final static void exitOnError () {
        exitApp();
    }

    public final void commandAction (Command c, Displayable d) {
        // The empty-label command on help forms must do nothing at all, not even the final screen
        // switch below.
        if (c == blankCommand) {
            return;
        }

        boolean confirm = false;
        boolean newGame = false;
        boolean options = false;

        if (c == quitCommand) {
            exitApp();

        } else if (c == yesCommand) {
            //confirm the pending question
            switch (state) {
            // STATE_CONFIRM is still set here, so the cases must match the combined value before
            // the flag is cleared below.
            case STATE_CONFIRM | MENU_NEW_GAME:
                newGame = true;
                break;
            case STATE_CONFIRM | MENU_OPTIONS:
                options = true;
                break;
            }

            state &= ~STATE_CONFIRM;

        } else if (c == backCommand) {
            //various 'back' reactions
            switch (state) {
            case MENU_LEVELS:
            case STATE_CONFIRM | MENU_NEW_GAME:
                state &= ~STATE_CONFIRM;
                showMainMenu();
                break;
            case MENU_OPTIONS:
                // Options take effect only when the user leaves the form: the gauge and choices
                // are copied into the settings, and the backlight is applied at once.
                volumeLevel = volumeGauge.getValue();
                musicOn = musicChoice.getSelectedIndex() == 0;
                setBacklight(
                    backlightOn = backlightChoice.getSelectedIndex() == 0);
                backgroundOn = backgroundChoice.getSelectedIndex() == 0;
                showMainMenu();
                break;
            case MENU_HELP:
                // MENU_HELP covers both the help list and a topic form, so the displayable tells
                // which one is being left.
                if (d == screens[KEY_HELP]) {
                    showMainMenu();
                } else {
                    showHelpScreen(-1);
                }
                break;
            case STATE_CONFIRM | MENU_OPTIONS:
                options = true;
                break;
            }

            state &= ~STATE_CONFIRM;

        } else if (c == selectCommand || c == List.SELECT_COMMAND) {
            if (d == screens[KEY_MAIN]) {
                // Maps the shown row to a MENU_* value: without a saved game, row 0 is "New game",
                // so 1 is added; with one, row 0 is "Continue..." and maps to MENU_LEVELS.
                state = (PuzzleCanvas.hasGame ? 0 : 1)
                    + (selectedIndex = ((List)screens[KEY_MAIN]).getSelectedIndex());
                // Without the "Online" item the later entries move up by one
                if (!onlineAvailable && state >= MENU_ONLINE) {
                    state++;
                }

                switch (state) {
                case MENU_LEVELS:
                    //choose level screen
                    final int levelsDone = Math.min(PuzzleCanvas.maxLevelReached + 1, 6);
                    stopMusic();

                    List list = (List)screens[KEY_LEVELS];

                    if (list.size() == 0) {
                        int count = 0;
                        while (count < levelsDone) {
                            list.append("Level " + (++count), images[7]);
                        }

                        list.addCommand(backCommand);
                    }

                    // Preselects the next level after a win and the current one otherwise, capped
                    // at the last offered; for example current 2 won with 3 offered gives min(3,
                    // 2) = 2.
                    showList(Math.min(PuzzleCanvas.currentLevel + (PuzzleCanvas.levelWon ? 1 : 0), levelsDone - 1), list);
                    list.setCommandListener(this);
                    PuzzleCanvas.instance.setScreen(list);
                    break;
                case MENU_NEW_GAME:
                    //'new game' option - confirm and reset
                    if (PuzzleCanvas.hasGame) {
                        // With no game to lose, newGame is set directly and the game screen is
                        // entered at the end of this method without asking.
                        showConfirm(KEY_CONFIRM, "New game", "Your previous gallery images and winnings will be lost. Are you sure you want to start a new game?");
                    } else {
                        newGame = true;
                    }

                    confirmPending = true;
                    break;
                case MENU_GALLERY:
                    //'show gallery images' option - show the gallery screen
                    gameCanvas.resetMenu();
                    gameStarted = true;
                    gameCanvas.menuStep = 5;
                    stopMusic();

                    if (confirmPending) {
                        // If a game was already chosen, the game screen opens here; otherwise the
                        // final branch below calls showGameScreen(2) because gameStarted is now
                        // set.
                        gameCanvas.showGameScreen(0);
                    }
                    break;
                case MENU_OPTIONS:
                    options = true;
                    break;
                case MENU_HELP:
                    showHelpScreen(-1);
                    break;
                case MENU_ONLINE:
                    //'online' option
                    openUrlOnExit = true; //open the URL on exit
                    // exitApp sees openUrlOnExit and asks the platform to open the address while
                    // shutting down.
                    exitApp();
                    break;
                case MENU_INFO:
                    gameCanvas.startIntro(1);
                    break;
                }
            } else if (d == screens[KEY_HELP]) {
                showHelpScreen(((List)screens[KEY_HELP]).getSelectedIndex());
            } else if (d == screens[KEY_LEVELS]) {
                final int selLevel = ((List)d).getSelectedIndex();
                // Compares the old current level with the new one while assigning it; a changed
                // level, a won level or an expired timer sets confirm, which leads to
                // showGameScreen(2), and otherwise showGameScreen(3) is called.
                if (PuzzleCanvas.currentLevel != (PuzzleCanvas.currentLevel = selLevel) ||
                    PuzzleCanvas.levelWon || PuzzleCanvas.timeRemaining <= 0) {
                    confirm = true;
                    PuzzleCanvas.levelWon = false;
                } else {
                    gameCanvas.showGameScreen(3);
                }

                confirmPending = true;
            }
        }

        // Stays on the menu screens unless a level or new game was chosen, or gameStarted is set
        // while confirmPending is clear; in those cases the else branch switches to the game.
        if (!(gameStarted && !confirmPending) && !confirm && !newGame) {
            if (options) {
                Form options_ = (Form)screens[KEY_OPTIONS];
                if (options_ == null) {
                    screens[KEY_OPTIONS] = new Form("Options");
                    options_ = (Form)screens[KEY_OPTIONS];

                    // The gauge runs 0 to 10, the same range playTrack scales to percent.
                    volumeGauge = new Gauge("Sound vol.:", true, 10, volumeLevel);
                    musicChoice = new ChoiceGroup("Music:", ChoiceGroup.EXCLUSIVE, ON_OFF, null);
                    backlightChoice = new ChoiceGroup("Backlight:", ChoiceGroup.EXCLUSIVE, ON_OFF, null);
                    backgroundChoice = new ChoiceGroup("Background:", ChoiceGroup.EXCLUSIVE, ON_OFF, null);

                    options_.append(musicChoice);
                    options_.append(volumeGauge);
                    options_.append(backlightChoice);
                    options_.append(backgroundChoice);
                    options_.addCommand(backCommand);
                }

                // Passing a null list makes the started run() call restoreOptions, which sets the
                // choice groups from the current flags each time the form opens.
                showList(0, null);

                options_.setCommandListener(this);
                PuzzleCanvas.instance.setScreen(options_);
                stopMusic();
            }
        } else {
            stopMusic();

            if (newGame) {
                //resetting game
                PuzzleCanvas.resetProgress();
            }

            // Switch to the game screen
            gameCanvas.showGameScreen(2);
            // The menu cursor returns to the top once a game starts from the menu.
            selectedIndex = !gameStarted ? 0 : selectedIndex;
        }
    }

    public final static void restoreOptions() {
        // Needs the options form to exist, because the choice groups are created only there; run()
        // checks musicChoice before calling this.
        musicChoice.setSelectedIndex(musicOn ? 0 : 1, true);
        backgroundChoice.setSelectedIndex(backgroundOn ? 0 : 1, true);
        backlightChoice.setSelectedIndex(backlightOn ? 0 : 1, true);
    }

    public final void run () {
        // First run builds the menus and restores saved settings;
        // later runs apply a pending list selection or the option choices
        if (settingsLoaded) {
            // The selection was already set by showList; it is set again here on the helper
            // thread.
            if (pendingList != null) {
                pendingList.setSelectedIndex(listIndex, true);
                pendingList = null;
            } else if (musicChoice != null) {
                restoreOptions();
            }

            return;
        }

        // Busy-waits, asking the canvas to repaint, until the intro reaches fade mode 2, so
        // loading starts only at that point in the intro.
        while (PuzzleCanvas.fadeMode != 2) {
            //wait for the canvas to reach fade mode 2
            PuzzleCanvas.requestRepaint();
        }

        display = Display.getDisplay(this);

        setBacklight(true);

        // The three Lists are created once here and never replaced, which is why clearScreens
        // empties them instead of nulling them.
        screens[KEY_MAIN] = new List("Main menu", List.IMPLICIT);
        screens[KEY_LEVELS] = new List("Choose level", List.IMPLICIT);
        screens[KEY_HELP] = new List("Help", List.IMPLICIT);

        quitCommand = new Command("Quit", Command.EXIT, 1);
        backCommand = new Command("Back", Command.BACK, 1);
        selectCommand = new Command("Select", Command.OK, 1);
        yesCommand = new Command("Yes", Command.SCREEN, 1);
        blankCommand = new Command("", Command.SCREEN, 1);

        try {
            // Load the game resources
            gameCanvas.loadAssets(dataStream);

            dataStream.close();
            dataStream = null;

            RecordStore rs = null;
            try {
                DataInputStream dis;
                rs = RecordStore.openRecordStore("s", true);

                // Read the settings
                musicOn = (dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)))).readBoolean();
                volumeLevel = dis.readInt();

                setBacklight(backlightOn = dis.readBoolean());
                backgroundOn = dis.readBoolean();

                // Read the level status, if saved
                if (dis.available() > 0) {
                    PuzzleCanvas.loadState(dis);
                }

                dis.close();
                rs.closeRecordStore();

                // Reached only when the record was read successfully.
                PuzzleCanvas.enterScreen(4);
            } catch (Throwable err) {
                // A failed read still closes the store that it opened.
                try {
                    // rs is null if opening failed; the NullPointerException is then swallowed by
                    // the inner catch.
                    rs.closeRecordStore();
                } catch (Throwable err2) {
                }
            }
        } catch (Throwable err) {
            exitOnError();
        }

        // Set even when reading failed, so the next save writes the current values and later run()
        // calls take the short path.
        settingsLoaded = true;
        PuzzleCanvas.fadeDelay = 0;
    }

    public final void showList (int index, List list) {
        // The list and row go in static fields because the run() thread reads them; a null list
        // means the options form should be refreshed.
        pendingList = list;
        if (list != null) {
            listIndex = index;
            list.setSelectedIndex(index , true);
        }

        // Apply the selection (or the option choices) again from another thread
        new Thread(this).start();
    }

    private void showConfirm (int index, String title, String msg) {
        state |= STATE_CONFIRM;
        Form confirm = (Form)screens[index];

        if (confirm == null) {
            screens[index] = new Form(title);
            (confirm = (Form)screens[index]).append(msg);
            confirm.addCommand(yesCommand);
            confirm.addCommand(backCommand);
        }

        confirm.setCommandListener(this);
        PuzzleCanvas.instance.setScreen(confirm);
    }

    public final static void setBacklight (boolean on) {
        if (!on) {
            Light.setLightOff();
            return;
        }

        Light.setLightOn();
    }

    public final static void collectGarbage () {
        System.gc();

        // Give chance to other threads to run.
        Thread.yield();
    }

    private static ByteArrayInputStream[] trackStreams;

    private static Player player;

    private static int currentTrack = -1;

    public final static void loadTracks (DataInputStream dis) throws Exception {
        // Five MIDI sequences, each prefixed by a short byte length, are stored from index 4 down
        // to 0, so the first one in the stream becomes the looping menu track 4.
        int count = 5;
        trackStreams = new ByteArrayInputStream[count];

        //read all the MIDI sequences
        byte[] buf;
        while (--count >= 0) {
            dis.readFully(buf = new byte[dis.readShort()]);
            trackStreams[count] = new ByteArrayInputStream(buf);
        }
    }

    public final static void playTrack (int track) {
        // Any track number of 5 or more just stops the music.
        if (track >= 5) {
            stopMusic();
            return;
        }

        try {
            // Only the looping menu track is kept playing when requested again; any other track
            // restarts from the beginning.
            if ((currentTrack == 4 && track == 4)) {
                return;
            }

            if (player != null) {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }

                player.deallocate();
                player.close();
            }

            final boolean loop = track == 4;

            if (musicOn) {
                // Resetting rewinds the shared in-memory stream so a track can be played again;
                // currentTrack is updated only when music is on.
                trackStreams[currentTrack = track].reset();

                player = Manager.createPlayer(trackStreams[track], "audio/midi");
                player.prefetch();

                // With volume 0, the player is prefetched but never started.
                if (volumeLevel != 0) {
                    if (loop) {
                        player.setLoopCount(-1);
                    }

                    ((VolumeControl)player.getControl("VolumeControl")).setLevel(volumeLevel * 100 / 10);
                    player.start();
                }
            }
        } catch (Exception ex) {
        }
    }

    public final static void closeMusic () {
        stopMusic();
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public final static void stopMusic () {
        try {
            if (player != null) {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }

                player.deallocate();
                player.close();
                player = null;
            }

            // Clearing the track also lets the next playTrack(4) start the menu music again.
            currentTrack = -1;
        } catch (Exception ex) {
            currentTrack = -1;
        }
    }

    public final static void toggleMusic () {
        stopMusic();
        // Only the flag changes; music resumes the next time playTrack is called with music on.
        musicOn = !musicOn;
    }

    public static boolean musicOn = true;

    /**
     * Range 0 to 10, matching the options gauge; 0 keeps playTrack from starting any player.
     */
    public static int volumeLevel = 5;
}
