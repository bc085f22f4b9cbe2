/*
 * Drives the game from test code. It boots MainPRG in MicroEmulator's headless host, reads the
 * game's state straight from its fields and feeds key codes into its GameCanvas. The current
 * screen is worked out by walking the game thread's stack, and waitFor polls that, or any other
 * condition, until it holds or a deadline passes. start fills game and canvas, which every other
 * helper reads, so start must run first, or menu, which calls start when nothing runs. Tests share
 * the one started game and use menu to return it to a known place.
 */
package ZenmeTor;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as the emulator runs it: MainPRG started by MicroEmulator's headless host in this JVM,
 * with the suite's properties, played with keys through its GameCanvas. One started MIDlet serves
 * the tests that run after each other.
 */
final class Phone
{
    /**
     * Codes handed to keyPressed: negative values for fire, the arrows and the soft keys; the next
     * line holds the ASCII codes of '*', '#', '1' and '2'.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = 42, POUND = 35, KEY_1 = 49, KEY_2 = 50;

    /** The MainPRG methods that each show a screen, nearest first on the game thread's stack. */
    private static final List<String> SCREENS = Arrays.asList("showLogo", "showIntro", "splashScreen", "mainMenu",
            "showTextFile", "selectSmart", "showMessage", "showDialog", "playFor", "playLevel");

    /**
     * Set by start and read by every helper and test; they point at the latest started MIDlet
     * until start runs again.
     */
    static MainPRG game;
    static GameCanvas canvas;
    /**
     * Reset before each start so an earlier run's value never carries over, then set from images
     * 21 and 5 while the splash screen shows.
     */
    static boolean splashShown;

    /**
     * Starts MainPRG with the emulator's options (--rms memory or file, and any more), presses fire
     * on the splash screen and waits for the main menu.
     */
    static void start(String... options)
    {
        // The fixed arguments load the suite's properties from the built JAD through the system
        // class loader, the caller's options follow, and the MIDlet class name goes last.
        List<String> args = new ArrayList<>(Arrays.asList("--appclassloader", "system", "--propertiesjad", "target/ZenmeTor.jad"));
        args.addAll(Arrays.asList(options));
        args.add("ZenmeTor.MainPRG");
        Headless.main(args.toArray(new String[0]));
        // Taken from the bridge, not constructed, so the tests act on the very instance the
        // emulator runs.
        game = (MainPRG)MIDletBridge.getCurrentMIDlet();
        canvas = game.canvas;
        splashShown = false;
        // The longest wait here, 40 s, since it covers the whole startup.
        waitFor(() -> screen().equals("splashScreen"), 40000, "the splash screen");
        // Read before fire leaves the splash screen.
        splashShown = canvas.images[21] != null && canvas.images[5] != null;
        press(FIRE);
        waitFor(() -> atMenu(), 10000, "the main menu");
    }

    static boolean running()
    {
        // False before the first start and once the game thread has ended, for example after the
        // menu's exit item.
        return game != null && game.gameThread.isAlive();
    }

    /** The main menu of the running game, started first when no game runs. */
    static void menu()
    {
        if(!running())
            start("--rms", "memory");
        // Each pass presses the key that leaves the current screen. A pause is left with STAR or
        // POUND depending on pauseDisabled, a level with STAR, selectSmart with the left soft key
        // and other screens with fire. mainMenu that is not yet atMenu gets no key and is just
        // waited on. A pass takes at least 530 ms (150 + 80 for a press, then 300), so 60 passes
        // give about 32 s.
        for(int i = 0; i < 60 && !atMenu(); i++)
        {
            String screen = screen();
            if(canvas.paused)
                press(canvas.pauseDisabled ? STAR : POUND);
            else if(screen.equals("playLevel"))
                press(STAR);
            else if(screen.equals("selectSmart"))
                press(SOFT_LEFT);
            else if(!screen.equals("mainMenu"))
                press(FIRE);
            pause(300);
        }
        assertTrue("back at the main menu", atMenu());
    }

    static boolean atMenu()
    {
        // All three must hold: the mainMenu method on the stack alone is not enough.
        return screen().equals("mainMenu") && !canvas.paused && MainPRG.menuCount >= 5;
    }

    /** The screen the game thread shows: the nearest screen method of MainPRG on its stack. */
    static String screen()
    {
        // The trace runs from the innermost frame outward, so the nearest screen wins: showMessage
        // called from inside playLevel gives "showMessage".
        for(StackTraceElement frame : game.gameThread.getStackTrace())
            if(frame.getClassName().equals("ZenmeTor.MainPRG") && SCREENS.contains(frame.getMethodName()))
                return frame.getMethodName();
        // An empty string when no screen method is on the stack, for example before the first
        // screen or after the thread ends; callers compare it with equals, so it simply matches
        // nothing.
        return "";
    }

    /** Moves down the main menu to the item that starts with the text, and selects it. */
    static void choose(String item)
    {
        // At most 8 DOWN presses, with menuIndex read again after each one. The match is by
        // prefix, so the text of string entry 8 matches a label such as that entry followed by " "
        // and entry 10.
        for(int i = 0; i < 8 && !game.menuItems[MainPRG.menuIndex].startsWith(item); i++)
            press(DOWN);
        assertTrue(item, game.menuItems[MainPRG.menuIndex].startsWith(item));
        press(FIRE);
    }

    /** From the main menu into level 1 with the first character. */
    static void startLevel()
    {
        // Waits until selectSmart lists string entry 32 first, so fire lands on a choice that is
        // already built.
        choose(MainPRG.strings.get(2));
        waitFor(() -> screen().equals("selectSmart") && game.menuItems[0].equals(MainPRG.strings.get(32)), 5000, "the choice");
        press(FIRE);
        // Waits for pauseDisabled to be false as well, so whilePaused can pause the level at once.
        waitFor(() -> screen().equals("playLevel") && !canvas.pauseDisabled, 10000, "level 1 running");
    }

    /** Runs the change while the level stands paused, so the game thread does not meet it halfway. */
    static void whilePaused(Runnable change)
    {
        // STAR toggles the pause. Each wait makes its toggle take effect before going on, so
        // change runs only while canvas.paused holds.
        press(STAR);
        waitFor(() -> canvas.paused, 2000, "pause");
        change.run();
        press(STAR);
        waitFor(() -> !canvas.paused, 2000, "resume");
    }

    /** Ends the running level as level n: the runner then paints the last floors on its way. */
    static void finishAs(int level)
    {
        whilePaused(() -> {
            MainPRG.level = level;
            paintAllButTheStart();
        });
    }

    /** Paints every floor but those of the bottom row from its middle on, where the runner starts. */
    private static void paintAllButTheStart()
    {
        TileMap map = game.map;
        for(int column = 0; column < map.columns; column++)
            for(int row = 0; row < map.rows; row++)
            {
                int tile = map.tiles[0][column][row];
                // Tiles 3 and 4 become 12 and 13, and paintedCount rises once for each so the
                // game's count matches the map. Bottom-row cells from columns / 2 on are left as
                // they are: with 30 columns, bottom columns 15 to 29 stay for the runner.
                if((tile == 3 || tile == 4) && !(row == map.rows - 1 && column >= map.columns / 2))
                {
                    map.tiles[0][column][row] = (byte)(tile + 9);
                    MainPRG.paintedCount++;
                }
            }
    }

    /** The sprite of that type in the level, or null. */
    static Sprite sprite(int type)
    {
        // Returns the first match in the order of MainPRG.sprites.
        for(Sprite sprite : MainPRG.sprites)
            if(sprite.type == type)
                return sprite;
        return null;
    }

    /** What the canvas shows now, as RGB pixels. */
    static int[] picture()
    {
        // Paints into an off-screen image of the canvas size on the test thread. The pixel at (x,
        // y) lands at index y * width + x, because the scan length is the width.
        Image image = Image.createImage(canvas.width, canvas.height);
        canvas.paint(image.getGraphics());
        int pixels[] = new int[canvas.width * canvas.height];
        image.getRGB(pixels, 0, canvas.width, 0, 0, canvas.width, canvas.height);
        return pixels;
    }

    /** A press as long as a player's: the pause screen looks at the keys every 100 ms. */
    static void press(int code)
    {
        // Each press takes at least 230 ms in all.
        canvas.keyPressed(code);
        pause(150);
        canvas.keyReleased(code);
        pause(80);
    }

    static void waitFor(BooleanSupplier condition, long ms, String what)
    {
        // The deadline counts from the call. A condition that already holds returns without
        // sleeping, and otherwise it is checked every 20 ms. The failure message names the screen
        // shown at the time.
        long end = System.currentTimeMillis() + ms;
        while(!condition.getAsBoolean())
        {
            assertTrue("waiting for " + what + ", at " + screen(), System.currentTimeMillis() < end);
            pause(20);
        }
    }

    static void pause(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch(InterruptedException e)
        {
            // Turns the interrupt into an unchecked exception so no helper has to declare it; the
            // test then fails.
            throw new RuntimeException(e);
        }
    }
}
