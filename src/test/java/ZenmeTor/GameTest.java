/*
 * Drives the running game through Phone's key presses and checks the static state of MainPRG and
 * the canvas. All tests share one game, so each depends on starting from the menu. Waits are
 * polled with waitFor, which takes a condition, a limit in ms and a label. Game state is changed
 * inside whilePaused. Times the game measures are compared on the canvas's game clock, and labels
 * come through text so they follow strings.txt.
 */
package ZenmeTor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The game's jobs, played with keys on one started MIDlet. Each test begins and ends at the main
 * menu.
 */
public class GameTest
{

    /**
     * Reads the loaded table, so expected labels follow strings.txt.
     */
    private static String text(int entry)
    {
        return MainPRG.strings.get(entry);
    }

    @Test
    public void startsThroughTheSplashToTheMainMenu()
    {
        Phone.menu();
        assertTrue(Phone.splashShown);
        // Only the first menuCount items are compared. The second is cut to its first word because
        // its end names the current sound setting.
        String items[] = Arrays.copyOf(Phone.game.menuItems, MainPRG.menuCount);
        items[1] = items[1].substring(0, "Sound ".length());
        assertArrayEquals(new String[] {"Start game", "Sound ", "About", "Help", "Exit"}, items);
    }

    @Test
    public void menuWrapsAroundAndTurnsTheRunner()
    {
        Phone.menu();
        // From any of the five items, at most six UPs reach item 0.
        for(int i = 0; i < 6 && MainPRG.menuIndex != 0; i++)
            Phone.press(Phone.UP);
        // UP at the first item wraps to the last, and DOWN wraps back.
        Phone.press(Phone.UP);
        assertEquals(MainPRG.menuCount - 1, MainPRG.menuIndex);
        Phone.press(Phone.DOWN);
        assertEquals(0, MainPRG.menuIndex);
        // A left key raises the heading and a right key lowers it, by 10 to 40 degrees, since the
        // key may stay down a few frames before it goes up.
        int left = turn(Phone.LEFT);
        assertTrue("left turns by " + left, left > 0 && left <= 40);
        int right = turn(Phone.RIGHT);
        assertTrue("right turns by " + right, right < 0 && right >= -40);
        Sprite runner = MainPRG.menuSprite;
        // Speed is half the hundredths: at heading 0 that gives dx 50 px/s and dy 0.
        assertEquals(Phone.canvas.sin(runner.value) / 2, runner.dx);
        assertEquals(-Phone.canvas.cos(runner.value) / 2, runner.dy);
    }

    /**
     * Turns the runner while it is well inside the screen, and answers the change of heading. The
     * heading turns 10 degrees a frame while the key is down, so the key goes up at the first turn.
     */
    private int turn(int key)
    {
        Sprite runner = MainPRG.menuSprite;
        // Keeps the runner clear of the screen's edges while it turns.
        Phone.waitFor(() -> runner.x > 40 && runner.x < Phone.canvas.width - 60 && runner.y > 40 && runner.y < Phone.canvas.height - 40,
                20000, "the runner on the screen");
        int heading = runner.value;
        Phone.canvas.keyPressed(key);
        long end = System.currentTimeMillis() + 2000;
        // Holds the key until the heading first changes, for at most 2 s.
        while(runner.value == heading && System.currentTimeMillis() < end)
            Thread.yield();
        Phone.canvas.keyReleased(key);
        Phone.pause(100);
        // Maps the change into -180 to 179: a turn from 350 to 10 gives (10 - 350 + 540) % 360 -
        // 180 = 20.
        return (runner.value - heading + 540) % 360 - 180;
    }

    @Test
    public void soundSwitchesOffAndOnFromTheMenu()
    {
        Phone.menu();
        boolean sound = MainPRG.soundOn;
        // text(8) names the sound item; choosing it switches soundOn.
        Phone.choose(text(8));
        Phone.waitFor(() -> MainPRG.soundOn != sound, 2000, "sound switched");
        // Entry 9 is the word for on and entry 10 the word for off, as in the pause box, so the
        // label names the new setting.
        String label = text(8) + " " + text(sound ? 10 : 9);
        Phone.waitFor(() -> label.equals(Phone.game.menuItems[1]), 2000, label);
        // The cursor stays on the sound item, so FIRE switches the sound back and leaves the
        // setting as it was.
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> MainPRG.soundOn == sound, 2000, "sound switched back");
    }

    @Test
    public void aboutScrollsByItselfAndShowsTheSuiteVersion()
    {
        Phone.menu();
        // The version comes from the suite's descriptor, read through the MIDlet.
        assertEquals("1.0.0", Phone.game.getAppProperty("MIDlet-Version"));
        Phone.choose("About");
        Phone.waitFor(() -> Phone.screen().equals("showTextFile"), 3000, "About");
        Phone.pause(800);
        int first[] = Phone.picture();
        Phone.pause(1700);
        // About scrolls without any key, so pictures taken 1.7 s apart differ.
        assertFalse("scrolled", Arrays.equals(first, Phone.picture()));
        Phone.press(Phone.FIRE);
        Phone.waitFor(Phone::atMenu, 3000, "the menu");
        // Leaving About puts the cursor back on the first item.
        assertEquals(0, MainPRG.menuIndex);
    }

    @Test
    public void helpScrollsWithUpAndDown()
    {
        Phone.menu();
        Phone.choose("Help");
        Phone.waitFor(() -> Phone.screen().equals("showTextFile"), 3000, "Help");
        Phone.pause(800);
        int top[] = Phone.picture();
        Phone.pause(1200);
        // Help does not scroll by itself.
        assertArrayEquals("still", top, Phone.picture());
        Phone.press(Phone.DOWN);
        Phone.pause(300);
        assertFalse("scrolled down", Arrays.equals(top, Phone.picture()));
        Phone.press(Phone.UP);
        Phone.pause(300);
        // One DOWN followed by one UP gives back exactly the first picture.
        assertArrayEquals("back at the top", top, Phone.picture());
        Phone.press(Phone.FIRE);
        Phone.waitFor(Phone::atMenu, 3000, "the menu");
    }

    @Test
    public void characterChoiceStaysWithinTheFourAndSetsTheDifficulty()
    {
        Phone.menu();
        Phone.choose(text(2));
        Phone.waitFor(() -> Phone.screen().equals("selectSmart") && text(32).equals(Phone.game.menuItems[0]), 5000, "the choice");
        // LEFT at the first character does not wrap.
        Phone.press(Phone.LEFT);
        assertEquals(text(32), Phone.game.menuItems[0]);
        // Five RIGHTs stop at the fourth character, text(35).
        for(int i = 0; i < 5; i++)
            Phone.press(Phone.RIGHT);
        Phone.waitFor(() -> text(35).equals(Phone.game.menuItems[0]), 2000, "the fourth");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(Phone::atMenu, 3000, "back to the menu");
        Phone.choose(text(2));
        Phone.waitFor(() -> Phone.screen().equals("selectSmart"), 5000, "the choice");
        // One RIGHT from the first picks the second character, numbered 2, and the test expects
        // difficulty 3 for it.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen().equals("playLevel"), 5000, "level 1");
        assertEquals(2, MainPRG.selectedSmart);
        assertEquals(3, MainPRG.difficulty);
        Phone.menu();
    }

    @Test
    public void runningPaintsTheFloorAndRaisesThePercentage()
    {
        Phone.menu();
        Phone.startLevel();
        int x = MainPRG.playerX;
        Phone.waitFor(() -> MainPRG.paintedCount >= 4, 4000, "painted floor");
        assertTrue(MainPRG.playerX > x);
        // Tile 13 marks painted floor; the test checks the cell one tile behind the runner.
        assertEquals(13, Phone.game.map.tileAt(MainPRG.playerX - 16, MainPRG.playerY, 0));
        // At least a tenth of the level's paintable cells.
        assertTrue(MainPRG.paintedCount * 100 / MainPRG.paintTotal >= 10);
        Phone.menu();
    }

    @Test
    public void touchingThePoliceCostsEnergy()
    {
        Phone.menu();
        Phone.startLevel();
        int energy = MainPRG.energy;
        Phone.waitFor(() -> MainPRG.energy < energy, 8000, "a touch");
        // One touch costs 3 plus the difficulty: 5 at difficulty 2.
        assertEquals(energy - (3 + MainPRG.difficulty), MainPRG.energy);
        Phone.menu();
    }

    @Test
    public void landingOnThePoliceStunsItForItsTime()
    {
        Phone.menu();
        Phone.startLevel();
        Sprite police = Phone.sprite(1);
        // FIRE jumps once the police is at most 64 px ahead.
        Phone.waitFor(() -> police.x - MainPRG.playerX <= 64, 8000, "the police ahead");
        Phone.press(Phone.FIRE);
        // Bit 0x200 set means stunned.
        Phone.waitFor(() -> (police.state & 0x200) != 0, 2000, "the stomp");
        long stomp = police.stateTime;
        // A stomp costs no energy.
        assertEquals(MainPRG.maxEnergy, MainPRG.energy);
        // The stunned police rises above its start point.
        Phone.waitFor(() -> police.y < police.startY, 1000, "the stun bounce");
        Phone.waitFor(() -> (police.state & 0x200) == 0, 8000, "the end of the stun");
        // The stun lasts at least 6400 ms of game time from the stomp.
        assertTrue(Phone.canvas.now() - stomp >= 6400);
        Phone.menu();
    }

    /** A low jump 40 px before an attacking tank, on its way down into the beam: the beam hurts. */
    @Test
    public void aTankBeamHurtsARunnerThatFallsIntoIt()
    {
        Phone.menu();
        Phone.startLevel();
        Phone.finishAs(3);
        Phone.waitFor(() -> MainPRG.level == 4 && Phone.screen().equals("playLevel") && !Phone.canvas.pauseDisabled, 15000, "level 4");
        Sprite tank = Phone.sprite(4);
        int before[] = new int[2];
        // The tank has been attacking for 2.5 s with a positive dx. The runner is 0.6 s into a 32
        // px jump, 40 px to the right of the tank and 24 px above its feet.
        Phone.whilePaused(() -> {
            long now = Phone.canvas.now();
            tank.dx = Math.abs(tank.dx);
            tank.state = 64;
            tank.stateTime = now - 2500L;
            MainPRG.jumpHeight = 32;
            MainPRG.playerState = 0x20;
            MainPRG.actionTime = now - 600L;
            MainPRG.playerX = MainPRG.prevX = MainPRG.jumpStartX = tank.x + 40;
            MainPRG.jumpStartY = tank.y;
            MainPRG.playerY = MainPRG.prevY = tank.y - 24;
            MainPRG.hitRecently = false;
            before[0] = MainPRG.energy;
            before[1] = MainPRG.enemiesLeft;
        });
        Phone.waitFor(() -> MainPRG.energy < before[0], 1500, "the beam's hit");
        // The beam is not stunned, and no enemy is counted as beaten.
        assertEquals(0, Phone.game.laserSprite.state & 0x200);
        assertEquals(before[1], MainPRG.enemiesLeft);
        Phone.menu();
    }

    @Test
    public void extrasComeInTurnAndAllFiveGiveALifeAndEnergy()
    {
        Phone.menu();
        Phone.startLevel();
        int lives = MainPRG.lives;
        for(int n = 1; n <= 5; n++)
        {
            int number = n;
            // An extra's type is its number shifted left 24 bits, so extra 2 is 0x2000000. The
            // next extra stays absent until this one is taken.
            Phone.waitFor(() -> Phone.sprite(number << 24) != null, 3000, "extra " + n);
            if(n < 5)
                assertNull(Phone.sprite((n + 1) << 24));
            Sprite extra = Phone.sprite(n << 24);
            // Energy drops to 20 so the refill can be seen. The extra's start moves onto the
            // runner, where its next update puts it.
            Phone.whilePaused(() -> {
                MainPRG.energy = 20;
                extra.startX = MainPRG.playerX;
                extra.startY = MainPRG.playerY;
            });
            Phone.waitFor(() -> MainPRG.extrasCollected[number - 1], 2000, "extra " + n + " collected");
        }
        Phone.waitFor(() -> MainPRG.level == 2, 20000, "the next level");
        // All five extras together give one life and full energy.
        assertEquals(lives + 1, MainPRG.lives);
        assertEquals(MainPRG.maxEnergy, MainPRG.energy);
        Phone.menu();
    }

    @Test
    public void aCompletedLevelLeadsToTheNext()
    {
        Phone.menu();
        Phone.startLevel();
        Phone.finishAs(1);
        Phone.waitFor(() -> MainPRG.level == 2 && Phone.screen().equals("playLevel") && !Phone.canvas.pauseDisabled, 15000, "level 2");
        // Level 2 uses tileset 1 and a map 33 columns wide.
        assertEquals(1, MainPRG.tileset);
        assertEquals(33, Phone.game.map.columns);
        // The painted count starts over; a delta of 1 allows for a cell painted at once.
        assertEquals(0, MainPRG.paintedCount, 1);
        Phone.menu();
    }

    @Test
    public void deathByEnergyContinuesForALifeAndDeathByTimeEndsTheGame()
    {
        Phone.menu();
        Phone.startLevel();
        // Emptying the energy ends this life.
        Phone.whilePaused(() -> MainPRG.energy = 0);
        Phone.waitFor(() -> Phone.game.messageText.equals(text(21)), 6000, "out of energy");
        Phone.waitFor(() -> Phone.game.messageText.startsWith(text(20)), 8000, "continue?");
        Phone.pause(400);
        // FIRE at the continue question plays the level again with one life fewer.
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen().equals("playLevel") && !Phone.canvas.pauseDisabled, 8000, "level 1 again");
        assertEquals(1, MainPRG.level);
        assertEquals(0, MainPRG.lives);
        assertEquals(MainPRG.maxEnergy, MainPRG.energy);
        // Moves the level's start back so the time runs out within the wait.
        Phone.whilePaused(() -> MainPRG.levelStart = Phone.canvas.now() - 189500L);
        Phone.waitFor(() -> Phone.game.messageText.equals(text(22)), 6000, "time is up");
        // With no life left, game over follows and the game returns to the menu.
        Phone.waitFor(() -> Phone.game.messageText.equals(text(18)), 6000, "game over");
        Phone.waitFor(Phone::atMenu, 6000, "the menu");
    }

    @Test
    public void pauseStopsTheClockAndOffersHelpSoundAndQuit()
    {
        Phone.menu();
        Phone.startLevel();
        // * pauses the game.
        Phone.press(Phone.STAR);
        Phone.waitFor(() -> Phone.canvas.paused, 1000, "pause");
        long now = Phone.canvas.now();
        int timeLeft = MainPRG.timeLeft;
        Phone.pause(1200);
        // Both the game clock and the time left stand still while paused.
        assertEquals(now, Phone.canvas.now());
        assertEquals(timeLeft, MainPRG.timeLeft);
        boolean sound = MainPRG.soundOn;
        // On the pause box, 2 switches the sound and 1 opens help.
        Phone.press(Phone.KEY_2);
        Phone.waitFor(() -> MainPRG.soundOn != sound, 1000, "sound switched");
        Phone.press(Phone.KEY_1);
        Phone.waitFor(() -> Phone.screen().equals("showTextFile"), 3000, "help");
        Phone.pause(500);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen().equals("playLevel") && !Phone.canvas.paused, 3000, "the level going on");
        // The clock stays paused through help, so less than 1 s of game time passes across it.
        assertTrue(Phone.canvas.now() - now < 1000);
        Phone.press(Phone.STAR);
        // # on the pause box ends the game.
        Phone.press(Phone.POUND);
        Phone.waitFor(Phone::atMenu, 5000, "the menu");
        // Puts the sound setting back for the tests that follow.
        MainPRG.soundOn = sound;
    }

    @Test
    public void theFinalLevelMarksTheCharacterCompleted()
    {
        Phone.menu();
        Phone.startLevel();
        Phone.finishAs(11);
        Phone.waitFor(() -> MainPRG.level == 12 && Phone.screen().equals("playLevel") && !Phone.canvas.pauseDisabled, 15000, "level 12");
        Phone.finishAs(12);
        // The finale screen comes first, then scanlines over the play area, then the final dialog.
        Phone.waitFor(() -> Phone.screen().equals("playFor"), 15000, "the finale");
        Phone.waitFor(() -> scanlined(Phone.picture()), 4000, "scanlines over the play area");
        Phone.waitFor(() -> Phone.screen().equals("showDialog"), 15000, "the final dialog");
        // The first character is marked done, and the choice screen's second item then shows
        // text(52).
        assertTrue(MainPRG.smartCompleted[0]);
        // Presses FIRE until the dialog is gone.
        while(Phone.screen().equals("showDialog"))
            Phone.press(Phone.FIRE);
        Phone.menu();
        Phone.choose(text(2));
        Phone.waitFor(() -> Phone.screen().equals("selectSmart"), 5000, "the choice");
        assertEquals(text(52), Phone.game.menuItems[1]);
        Phone.menu();
    }

    /** Whether nine tenths of the even rows of the play area are black; sprites may cover the rest. */
    private static boolean scanlined(int pixels[])
    {
        GameCanvas canvas = Phone.canvas;
        int black = 0, all = 0;
        // Checks even rows only, starting at viewTop. ARGB is masked to RGB so alpha does not
        // count.
        for(int y = canvas.viewTop; y < canvas.viewBottom; y += 2)
            for(int x = canvas.viewLeft; x < canvas.viewRight; x++, all++)
                if((pixels[y * canvas.width + x] & 0xFFFFFF) == 0)
                    black++;
        // More than nine tenths must be black: 100 pixels need 91 black ones.
        return black * 10 > all * 9;
    }

    @Test
    public void aMissingLevelFileEndsTheGameBackToTheMenu()
    {
        Phone.menu();
        Phone.startLevel();
        // Level 13 has no file, so the GameException takes the game back to the menu.
        Phone.finishAs(13);
        Phone.waitFor(Phone::atMenu, 15000, "the menu");
        // The game thread survives, so the menu still runs.
        assertTrue(Phone.game.gameThread.isAlive());
    }
}
