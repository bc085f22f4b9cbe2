/*
 * Draws the game into an off-screen image, shows it, and gathers the device services the game loop
 * calls: images and sprite-sheet drawing, key state, a pausable game clock, MIDI sounds and a
 * record store. Callers draw through the graphics field after initScreen and initGraphics, then
 * call repaintArea. paint copies the buffer and lays the pause box over it on the screen only.
 * now, pause and resume share paused, pauseStart and pausedTime, so every time read through now
 * stops with the pause. Key events fill keysDown, actionKeys and command, which the game reads and
 * clearKeys empties.
 */
package ZenmeTor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's screen. MainPRG draws into an off-screen buffer through graphics, and paint shows
 * it. The canvas also keeps the image and sound slots, the keys, the game clock with its pause,
 * and the record store.
 */
public class GameCanvas
    extends Canvas
{

    /**
     * Keeps nothing, so width, height and graphics stay unset until initScreen and then
     * initGraphics have run.
     */
    public GameCanvas(MainPRG midlet)
    {
    }

    /**
     * Must run before initGraphics, which sizes the buffer from these. The centre is rounded down:
     * a 177 px wide screen gives centerX 88.
     */
    public void initScreen()
    {
        width = getWidth();
        height = getHeight();
        centerX = width / 2;
        centerY = height / 2;
    }

    /**
     * Makes sure there is a buffer of the screen's size, a new one when renew is set, and points
     * graphics at it with a full-screen clip, the default font and black.
     */
    public void initGraphics(boolean renew, MainPRG midlet)
    {
        // A kept buffer is reused only while it still matches the screen, so a size change after
        // initScreen gets a new one.
        if(renew || buffer == null || buffer.getWidth() != width || buffer.getHeight() != height)
            buffer = Image.createImage(width, height);
        // graphics is taken anew each time, so its clip, font and colour start from the image's
        // defaults.
        graphics = buffer.getGraphics();
    }

    /**
     * Undoes a caller's font, colour and clip, such as the clip drawPart leaves on its last part.
     */
    public void resetGraphics()
    {
        resetClip();
        graphics.setFont(Font.getDefaultFont());
        graphics.setColor(0, 0, 0);
    }

    protected void paint(Graphics g)
    {
        // Before initGraphics there is no buffer and nothing is drawn.
        if(buffer != null)
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        // The box goes onto the screen, not the buffer, so the picture under it comes back
        // unchanged at the first paint after resume.
        if(paused && checkPause)
            drawPauseBox(g);
    }

    /**
     * The box names the keys that act on the pause screen: * always, and 1, 2 and # when pause
     * is allowed.
     */
    private void drawPauseBox(Graphics g)
    {
        StringTable strings = MainPRG.strings;
        // Five at most: two fixed lines plus three that need pause allowed.
        String lines[] = new String[5];
        int n = 0;
        lines[n++] = strings.get(24);
        lines[n++] = strings.get(25);
        if(!pauseDisabled)
        {
            lines[n++] = strings.get(26);
            if(soundSupported)
                lines[n++] = (new StringBuffer()).append(strings.get(27)).append(" ").append(strings.get(MainPRG.soundOn ? 9 : 10)).toString();
            lines[n++] = strings.get(28);
        }
        int h = messageFont.getHeight();
        // Vertically centred with 4 px of padding above and below: five lines of 14 px give a box
        // 78 px high, starting at centerY - 39.
        int top = centerY - (n * h) / 2 - 4;
        g.setFont(messageFont);
        g.setColor(255, 255, 255);
        g.fillRect(10, top, width - 20, n * h + 8);
        g.setColor(0, 0, 0);
        // drawRect covers one pixel more than its width and height, so width - 21 and n * h + 7
        // put the outline on the edge of the filled box.
        g.drawRect(10, top, width - 21, n * h + 7);
        for(int i = 0; i < n; i++)
            g.drawString(lines[i], centerX, top + 4 + i * h, Graphics.TOP | Graphics.HCENTER);
    }

    public void repaintArea(int x, int y, int w, int h)
    {
        // serviceRepaints returns once paint has run, so the next frame is not drawn into the
        // buffer while it is being shown.
        repaint(x, y, w, h);
        serviceRepaints();
    }

    public void resetClip()
    {
        graphics.setClip(0, 0, width, height);
    }

    public void resetView()
    {
        // Right and bottom are exclusive: a view from 0 to 176 is 176 px wide.
        graphics.setClip(viewLeft, viewTop, viewRight - viewLeft, viewBottom - viewTop);
    }

    public void beginEffect()
    {
        resetView();
    }

    public void setImagePath(String path)
    {
        imagePath = path;
    }

    /**
     * Names that do not begin with / are looked up in the image path.
     */
    public void loadImage(int slot, String name)
    {
        // Relative names get the image path and a slash in front.
        if(!name.startsWith("/"))
            name = (new StringBuffer()).append(imagePath).append("/").append(name).toString();
        try
        {
            images[slot] = Image.createImage(name);
        }
        catch(IOException ioexception)
        {
            // A failed load empties the slot, and every draw method skips an empty slot, so a
            // missing picture is simply not drawn.
            images[slot] = null;
            System.out.println((new StringBuffer()).append("Error: ").append(name).toString());
        }
    }

    public void freeImage(int slot)
    {
        images[slot] = null;
    }

    /**
     * Flag 1 narrows the clip the caller set to the play area; flag 2 mirrors.
     */
    public void drawImage(int slot, int x, int y, int flags)
    {
        // Draws the whole image through drawRegion and keeps the caller's clip.
        if(images[slot] != null)
            drawRegion(slot, x, y, 0, 0, images[slot].getWidth(), images[slot].getHeight(), flags);
    }

    /**
     * Row frames[frame] is x, y, width and height in the sheet; frame -1 draws nothing.
     */
    public void drawFrame(int slot, int x, int y, int frame, short frames[][], int flags)
    {
        // Example: frames[2] = {32, 0, 16, 24} draws the 16 x 24 px part at 32, 0 of the sheet.
        if(frame >= 0 && images[slot] != null)
            drawPart(slot, x, y, frames[frame][0], frames[frame][1], frames[frame][2], frames[frame][3], flags);
    }

    /**
     * Draws the cell-th strip of cellWidth px, the sheet's full height.
     */
    public void drawCell(int slot, int x, int y, int cell, int cellWidth, int flags)
    {
        // Cell 3 with cellWidth 16 takes x 48 to 63 of the sheet.
        if(images[slot] != null)
            drawPart(slot, x, y, cell * cellWidth, 0, cellWidth, images[slot].getHeight(), flags);
    }

    /**
     * The clip becomes the part's place on the screen, whatever the caller set.
     */
    private void drawPart(int slot, int x, int y, int left, int top, int w, int h, int flags)
    {
        // The clip stays on this part afterwards, so later plain drawing needs resetClip or
        // resetView first.
        graphics.setClip(x, y, w, h);
        drawRegion(slot, x, y, left, top, w, h, flags);
    }

    private void drawRegion(int slot, int x, int y, int left, int top, int w, int h, int flags)
    {
        // clipRect intersects with the current clip, so the part ends up cut to both its own
        // rectangle and the play area.
        if((flags & 1) != 0)
            graphics.clipRect(viewLeft, viewTop, viewRight - viewLeft, viewBottom - viewTop);
        // With the mirror transform, MIDP anchors the flipped region at x, y, so a mirrored sprite
        // keeps its place on the screen.
        graphics.drawRegion(images[slot], left, top, w, h, (flags & 2) != 0 ? TRANS_MIRROR : 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void fillColor(int x, int y, int w, int h, int r, int g, int b)
    {
        graphics.setColor(r, g, b);
        graphics.fillRect(x, y, w, h);
    }

    public void fillGray(int x, int y, int w, int h, int v)
    {
        // v from 0 to 255 goes to all three channels: 128 gives mid grey.
        fillColor(x, y, w, h, v, v, v);
    }

    public void setGray(int v)
    {
        graphics.setColor(v, v, v);
    }

    /**
     * Centres the text on x, in the graphics' font: callers set the font they want first.
     */
    public void drawText(int font, int x, int y, String text)
    {
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Starts the text at x, in the graphics' font, the one the soft keys are measured with.
     */
    public void drawLabel(int font, int x, int y, String text)
    {
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public int abs(int v)
    {
        // Integer.MIN_VALUE comes back unchanged, because its negation overflows.
        return v < 0 ? -v : v;
    }

    public int sign(int v)
    {
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }

    /**
     * 0 to n - 1.
     */
    public int random(int n)
    {
        // Random.nextInt throws IllegalArgumentException for n of 0 or less.
        return randomizer.nextInt(n);
    }

    /**
     * In hundredths, with MainPRG's angles: sin(0) = 100, sin(90) = 0, sin(180) = -100 and
     * sin(270) = 0, so a jump starts at 270 and ends at 90 on the ground.
     */
    public int sin(int deg)
    {
        // Rounds half up. An angle of 60 gives 0.5 x 100 + 0.5, floored to 50. An angle of 45
        // gives 70.7 + 0.5, floored to 71.
        return (int)Math.floor(Math.cos(Math.toRadians(deg)) * 100D + 0.5D);
    }

    /**
     * In hundredths: cos(0) = 0, cos(90) = 100 and cos(270) = -100, so that the menu runner,
     * moving by (sin, -cos), enters the screen from the edge it is put on.
     */
    public int cos(int deg)
    {
        // Same rounding as sin: 30 gives 50.
        return (int)Math.floor(Math.sin(Math.toRadians(deg)) * 100D + 0.5D);
    }

    /**
     * The game clock in ms. It stands still while paused.
     */
    public long now()
    {
        // While paused this returns pauseStart, so the value after resume carries on from there
        // with no jump.
        if(paused)
            return pauseStart;
        else
            return System.currentTimeMillis() - pausedTime;
    }

    public void pause()
    {
        // now is read before paused is set, so pauseStart takes the running clock. A second pause
        // finds paused already set and keeps the same pauseStart.
        pauseStart = now();
        paused = true;
    }

    /**
     * Adds the time since pause to pausedTime, so the clock goes on from where it stood.
     */
    public void resume()
    {
        if(paused)
        {
            // paused is cleared first so that now reads the running clock. Paused at 10000 ms with
            // pausedTime 0 and resumed 3 s later: pausedTime becomes 3000, and now gives 10000
            // again.
            paused = false;
            pausedTime += now() - pauseStart;
        }
    }

    protected void keyPressed(int code)
    {
        setKey(code, true);
        // getGameAction gives 0 for a key with no game action, so index 0 collects those keys.
        actionKeys[getGameAction(code)] = true;
        // The soft keys: left is back (21), right is select (22).
        if(code == -6)
            command = 21;
        if(code == -7)
            command = 22;
    }

    protected void keyReleased(int code)
    {
        setKey(code, false);
        actionKeys[getGameAction(code)] = false;
    }

    public boolean isKeyDown(int code)
    {
        // Vector.contains compares with equals, so a fresh Integer finds the stored code.
        return keysDown.contains(new Integer(code));
    }

    public void setKey(int code, boolean down)
    {
        Integer key = new Integer(code);
        // Removing first keeps each code in the list at most once, so a repeated press adds no
        // second entry and one release clears it.
        keysDown.removeElement(key);
        if(down)
            keysDown.addElement(key);
    }

    public void clearKeys()
    {
        keysDown.removeAllElements();
        for(int i = 0; i < actionKeys.length; i++)
            actionKeys[i] = false;

        // A pending soft-key command is dropped as well.
        command = 0;
    }

    /**
     * True once for each press of that soft key.
     */
    public boolean isCommandPressed(int id)
    {
        // Only the latest soft key is kept: pressing the other one before this is read replaces
        // it.
        if(command != id)
            return false;
        command = 0;
        return true;
    }

    /**
     * The name has no extension: sounds are MIDI files. Until the device has given a player for
     * that format, each load asks for one, and the answer sets soundSupported.
     */
    public void loadSound(int slot, String name)
    {
        // null marks a slot with no resource, and playSound skips such a slot.
        sounds[slot] = (new StringBuffer()).append(name).append(".mid").toString();
        if(!resourceExists(sounds[slot]))
        {
            System.out.println((new StringBuffer()).append("Error: ").append(sounds[slot]).toString());
            sounds[slot] = null;
            return;
        }
        // soundSupported is static and becomes true only through a probe that got a player. Once
        // that has happened, no later load probes again; a failed probe is tried again at the next
        // load.
        if(soundSupported)
            return;
        try
        {
            Player player = createPlayer(slot);
            // The probe player is closed at once, and playSound creates its own.
            soundSupported = player != null;
            if(player != null)
                player.close();
        }
        catch(Exception exception)
        {
            soundSupported = false;
        }
    }

    private Player createPlayer(int slot)
        throws IOException, MediaException
    {
        // Each call makes a new stream and a new player, since a closed player cannot be started
        // again.
        return Manager.createPlayer(getClass().getResourceAsStream(sounds[slot]), "audio/midi");
    }

    /**
     * Loops -1 plays for ever. A sound that cannot play stays silent: that is not an error of
     * the game.
     */
    public void playSound(int slot, int loops, int volume)
    {
        // One player per slot: the sound already playing there is closed first.
        stopSound(slot);
        if(sounds[slot] == null)
            return;
        try
        {
            // If realize, the volume or start fails, the player stays in the slot and the next
            // stopSound closes it.
            players[slot] = createPlayer(slot);
            players[slot].setLoopCount(loops);
            players[slot].realize();
            VolumeControl control = (VolumeControl)players[slot].getControl("VolumeControl");
            // MMAPI volume runs from 0 to 100.
            if(control != null)
                control.setLevel(volume);
            players[slot].start();
        }
        catch(Exception exception) { }
    }

    public void stopSound(int slot)
    {
        // The slot's name stays, so the sound can be played again.
        if(players[slot] != null)
            players[slot].close();
        players[slot] = null;
    }

    public void freeSound(int slot)
    {
        stopSound(slot);
        sounds[slot] = null;
    }

    /**
     * Opens the record store, creating it when there is none, and says whether it could.
     */
    public boolean openStore(String name)
    {
        try
        {
            // true creates the store when it does not exist.
            store = RecordStore.openRecordStore(name, true);
            return true;
        }
        catch(RecordStoreException recordstoreexception)
        {
            // store keeps its earlier value when opening fails.
            return false;
        }
    }

    public int recordCount()
    {
        try
        {
            return store.getNumRecords();
        }
        catch(RecordStoreException recordstoreexception)
        {
            // A store that fails counts as empty.
            return 0;
        }
    }

    /**
     * One record holds the key followed by the value.
     */
    public void addRecord(String key, String value)
    {
        // There is no separator, so a reader must know the key's length to split a record.
        // getBytes here and the String in readRecord both use the platform's default encoding.
        byte data[] = (new StringBuffer()).append(key).append(value).toString().getBytes();
        try
        {
            store.addRecord(data, 0, data.length);
        }
        catch(RecordStoreException recordstoreexception) { }
    }

    public String readRecord(int id)
        throws RecordStoreException
    {
        // Record ids begin at 1. An unknown id throws InvalidRecordIDException, which is a
        // RecordStoreException.
        return new String(store.getRecord(id));
    }

    public boolean resourceExists(String name)
    {
        // The stream is opened only to test that the resource is there, and is closed at once.
        InputStream in = getClass().getResourceAsStream(name);
        if(in == null)
            return false;
        try
        {
            in.close();
        }
        catch(IOException ioexception) { }
        return true;
    }

    /**
     * javax.microedition.lcdui.game.Sprite.TRANS_MIRROR.
     */
    static final int TRANS_MIRROR = 2;
    /**
     * A device setting: soft keys do not act as fire here.
     */
    static boolean softKeysAsFire = false;
    /**
     * Shared by every canvas: loadSound sets it and the pause box reads it.
     */
    static boolean soundSupported = false;
    public int width;
    public int height;
    public int centerX;
    public int centerY;
    public Graphics graphics;
    private Image buffer;
    /**
     * Used here only by the pause box.
     */
    public Font messageFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * The play area, used by resetView and by drawing flag 1.
     */
    public int viewLeft;
    public int viewTop;
    public int viewRight;
    public int viewBottom;
    /**
     * Slots from 57 up hold the tileset.
     */
    public Image images[] = new Image[58];
    private String imagePath = "";
    private Random randomizer = new Random();
    /**
     * pauseStart holds the game clock at the moment of the pause. pausedTime is the sum of all
     * paused spans, subtracted from the real time.
     */
    public boolean paused = false;
    public long pauseStart = 0L;
    public long pausedTime = 0L;
    /**
     * True on menus: a soft key there must not pause.
     */
    public boolean pauseDisabled = true;
    /**
     * paint shows the pause box only when both this and paused are set.
     */
    public boolean checkPause = false;
    /**
     * Indexed by game action, UP 1 to GAME_D 12.
     */
    public boolean actionKeys[] = new boolean[13];
    /**
     * Codes of the keys now down, stored as Integer.
     */
    private Vector keysDown = new Vector();
    /**
     * 0 when no command is pending, otherwise 21 or 22 from the soft keys.
     */
    private int command = 0;
    /**
     * Resource names ending in .mid, by slot. players holds the current player of the same slot.
     */
    private String sounds[] = new String[8];
    private Player players[] = new Player[8];
    public RecordStore store;
}
