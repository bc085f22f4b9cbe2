/*
 * A stand-in for the outside helper unnamed.iMidlet, which this project does not hold. It does the
 * one thing the game asks of it, through MicroEmulator.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class iMidlet
{

    /**
     * Ends the running MIDlet. The suite's own class loader hides MicroEmulator's classes, so
     * org.microemu.MIDletBridge is asked for through the loader of the MIDP classes.
     * notifyDestroyed marks the MIDlet destroyed first, so the host's own call of destroyApp that
     * follows does not come back here.
     */
    public static void fxEnd()
    {
        MIDlet midlet;
        try
        {
            Class bridge = Class.forName("org.microemu.MIDletBridge", true, MIDlet.class.getClassLoader());
            midlet = (MIDlet)bridge.getMethod("getCurrentMIDlet", new Class[0]).invoke(null, new Object[0]);
        }
        catch(Exception exception)
        {
            throw new RuntimeException(exception);
        }
        if(midlet != null)
            midlet.notifyDestroyed();
    }
}
