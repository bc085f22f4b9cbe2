/*
 * Ends the MIDlet through its menu and checks what it saves to the file record store. Methods run
 * in name order, so exitEndsTheMidlet runs first. settingsSavedInOneRunLoadInTheNext then starts
 * twice on a store named from nanoTime, so only data from its own first run can be loaded.
 */
package ZenmeTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Ending the MIDlet, and what it saves for the next start, on the emulator's file record store.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest
{

    private static void exit()
    {
        MainPRG game = Phone.game;
        Phone.menu();
        Phone.choose(MainPRG.strings.get(7));
        // Exit is the menu item of string entry 7; done means the game thread has ended, with 5 s
        // allowed.
        Phone.waitFor(() -> !game.gameThread.isAlive(), 5000, "the end of the MIDlet");
    }

    @Test
    public void exitEndsTheMidlet()
    {
        Phone.menu();
        MainPRG game = Phone.game;
        exit();
        // After exit the bridge no longer hands back that instance.
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void settingsSavedInOneRunLoadInTheNext()
    {
        if(Phone.running())
            exit();
        String store = "settings-" + System.nanoTime();
        Phone.start("--rms", "file", "--id", store);
        // Entry 8's menu item turns sound off and is chosen only while sound is on.
        if(MainPRG.soundOn)
            Phone.choose(MainPRG.strings.get(8));
        Phone.waitFor(() -> !MainPRG.soundOn, 2000, "sound off");
        MainPRG.smartCompleted[2] = true;
        exit();
        // Both fields are overwritten in memory, so the asserts can pass only if the second start
        // loads the saved values.
        MainPRG.soundOn = true;
        MainPRG.smartCompleted[2] = false;
        Phone.start("--rms", "file", "--id", store);
        assertFalse(MainPRG.soundOn);
        assertTrue(MainPRG.smartCompleted[2]);
        // The menu label is rebuilt from the loaded setting: entry 8, a space, then entry 10.
        assertEquals(MainPRG.strings.get(8) + " " + MainPRG.strings.get(10), Phone.game.menuItems[1]);
    }
}
