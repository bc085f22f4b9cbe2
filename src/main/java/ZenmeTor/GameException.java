package ZenmeTor;

/**
 * Ends the game: # on the pause box throws it, and so does a level file that is missing or
 * broken. playGame catches it and goes back to the menu; from the menu it reaches run, which ends
 * the MIDlet.
 */
public class GameException
    extends Exception
{
}
