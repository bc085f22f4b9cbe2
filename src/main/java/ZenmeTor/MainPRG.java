/*
 * Runs a MIDP platform game on its own thread. The constructor creates the canvas and string table
 * and starts that thread, and run calls play, which goes through logo, intro, splash screen and
 * main menu before it saves settings and ends. Each screen is a blocking loop that draws through
 * GameCanvas and then calls refresh, which also polls the pause keys and can throw GameException
 * to unwind to playGame or run. Inside a level, playLevel repeats timer, death check, drawGame,
 * updatePlayer and camera easing until every paintable tile is painted or all extras are
 * collected. Player, sprite, level and menu state live mostly in static fields that all of these
 * methods read and write directly.
 */
package ZenmeTor;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.iMidlet;

/**
 * Serves as the MIDlet and also as the Runnable behind gameThread. The platform calls the
 * lifecycle methods, while all menus and gameplay run on gameThread inside run.
 */
public class MainPRG
    extends MIDlet
    implements Runnable
{

    /**
     * A GameException thrown anywhere under play ends here and leads to destroyApp(true). The
     * MIDletStateChangeException that destroyApp declares is caught and dropped, so run returns in
     * every case once play stops.
     */
    public void run()
    {
        try
        {
            play();
        }
        catch(GameException _ex)
        {
            try
            {
                destroyApp(true);
            }
            catch(MIDletStateChangeException ex) { }
        }
    }

    /**
     * Creates the canvas before the string table, because StringTable is built from it. gameThread
     * is started last, so run finds display, canvas and strings already set. gameThread itself
     * already exists, because field initialisers run before this body.
     */
    public MainPRG()
    {
        System.out.println("abc");
        if(canvas == null)
        {
            canvas = new GameCanvas(this);
            display = Display.getDisplay(this);
            strings = new StringTable(canvas);
            gameThread.start();
        }
    }

    public void showCanvas()
    {
        display.setCurrent(canvas);
    }

    /**
     * The platform calls this at start and again after a pause. It only shows the canvas again;
     * the game thread keeps its own state and is not restarted.
     */
    public void startApp()
    {
        showCanvas();
    }

    /**
     * Pauses the canvas first and then reports the paused state to the platform with notifyPaused.
     */
    public void pauseApp()
    {
        canvas.pause();
        notifyPaused();
    }

    /**
     * The unconditional flag is not consulted. The only action is iMidlet.fxEnd, the same call
     * that exitGame and the end of play make.
     */
    public void destroyApp(boolean unconditional)
        throws MIDletStateChangeException
    {
        iMidlet.fxEnd();
    }

    public static void emptyHook()
    {
    }

    public void exitGame()
    {
        iMidlet.fxEnd();
    }

    /**
     * While soundOn is false the request is dropped, not queued. The slot is one of the SOUND_
     * constants that was loaded into the canvas earlier.
     */
    public void playSound(int slot, int loops, int volume)
    {
        if(soundOn)
            canvas.playSound(slot, loops, volume);
    }

    /**
     * Called before the running level is left for help, death or level-end screens. With fromPause
     * it takes the canvas out of pause and blocks further pausing, so the next screen can read
     * keys without toggling pause. The map animation stops, and graphics are re-initialised except
     * on LAST_LEVEL.
     */
    public void suspendGame(boolean fromPause)
    {
        if(fromPause)
        {
            canvas.resume();
            canvas.pauseDisabled = true;
        }
        map.stopAnimation();
        if(level != LAST_LEVEL)
            canvas.initGraphics(false, this);
        redrawStatus = true;
    }

    /**
     * Undoes suspendGame. With toPause, pausing is allowed again and the canvas goes back to
     * paused. On ordinary levels the view is reset and the map animation restarts with
     * setAnimation(0, 4, 2). On LAST_LEVEL graphics are only re-initialised if they are missing.
     * The status bar is marked for a full redraw in both cases.
     */
    public void resumeGame(boolean toPause)
    {
        if(toPause)
        {
            canvas.pauseDisabled = false;
            canvas.pause();
        }
        if(level != LAST_LEVEL)
        {
            canvas.resetView();
            map.setAnimation(0, 4, 2);
            map.animating = true;
        } else
        if(canvas.graphics == null)
            canvas.initGraphics(false, this);
        redrawStatus = true;
    }

    /**
     * Toggles pause on the star key (MIDP code 42), or on the back and select commands when
     * pausing is allowed. While paused: key 1 (49) opens help, key 2 (50) toggles sound if
     * supported, and the pound key (35) resumes and throws GameException to abort. Returns whether
     * the canvas is still paused afterwards.
     */
    private boolean checkPauseKeys()
        throws GameException
    {
        if(canvas.isKeyDown(42) || !canvas.pauseDisabled && (backPressed() || selectPressed()))
        {
            // Clears the star key so that one press toggles pause once instead of on every poll.
            canvas.setKey(42, false);
            if(canvas.paused)
                canvas.resume();
            else
                canvas.pause();
        }
        if(canvas.paused && !canvas.pauseDisabled)
        {
            if(canvas.isKeyDown(49))
            {
                canvas.setKey(49, false);
                suspendGame(true);
                // pauseStart and pausedTime bracket the help screen, so the time spent reading
                // help is added to the canvas's paused time.
                canvas.pauseStart = canvas.now();
                showHelp();
                canvas.pausedTime += canvas.now() - canvas.pauseStart;
                resumeGame(true);
                // Blanks the screen to black so no help text remains when the game view resumes.
                canvas.fillColor(0, 0, canvas.width, canvas.height, 0, 0, 0);
                canvas.resume();
            }
            if(canvas.isKeyDown(50) && GameCanvas.soundSupported)
            {
                canvas.setKey(50, false);
                soundOn = !soundOn;
                // refresh runs checkPauseKeys again through repaintArea. Key 50 is already
                // cleared, so sound is not toggled a second time.
                refresh();
            }
            if(canvas.isKeyDown(35))
            {
                canvas.setKey(35, false);
                canvas.resume();
                // The canvas is resumed before the throw so it is not left paused when control
                // unwinds to playGame's catch or to run.
                throw new GameException();
            }
        }
        return canvas.paused;
    }

    /**
     * Stores checkPause on the canvas, polls the pause keys, then repaints the area. If the canvas
     * is still paused afterwards, this call blocks and polls every 100 ms until it is unpaused. It
     * then clears all keys, so the unpausing press does not reach the game, and marks the status
     * bar for a redraw.
     */
    public void repaintArea(int x, int y, int w, int h, boolean checkPause)
        throws GameException
    {
        canvas.checkPause = checkPause;
        if(canvas.checkPause)
            checkPauseKeys();
        canvas.repaintArea(x, y, w, h);
        if(canvas.paused && canvas.checkPause)
        {
            while(checkPauseKeys())
                try
                {
                    Thread.sleep(100L);
                }
                catch(InterruptedException interruptedexception) { }

            canvas.clearKeys();
            redrawStatus = true;
        }
    }

    public void refresh()
        throws GameException
    {
        // Full-screen repaint with pause checking. Almost every loop calls this once per frame, so
        // this is where pause and abort take effect.
        repaintArea(0, 0, canvas.width, canvas.height, true);
    }

    /**
     * Codes 1 left, 2 right, 3 up, 4 down, 5 fire, 6 back, 8 exit. 52, 54, 50, 56, 53 and 55 equal
     * the MIDP codes for keys 4, 6, 2, 8, 5 and 7. With clear true, a hit clears all keys so one
     * press acts once.
     */
    private boolean isKey(int key, boolean clear)
    {
        boolean pressed = false;
        if(key == KEY_LEFT)
            pressed = canvas.actionKeys[2] || canvas.isKeyDown(52);
        if(key == KEY_RIGHT)
            pressed = canvas.actionKeys[5] || canvas.isKeyDown(54);
        if(key == KEY_UP)
            pressed = canvas.actionKeys[1] || canvas.isKeyDown(50);
        if(key == KEY_DOWN)
            pressed = canvas.actionKeys[6] || canvas.isKeyDown(56);
        // Soft key -21 counts as fire and -20 as back only when GameCanvas.softKeysAsFire is set.
        // When that flag is clear, -12 gives KEY_EXIT instead.
        if(key == KEY_FIRE)
            pressed = canvas.actionKeys[8] || canvas.isKeyDown(53) || canvas.isKeyDown(-21) && GameCanvas.softKeysAsFire;
        if(key == KEY_BACK)
            pressed = canvas.actionKeys[9] || canvas.isKeyDown(55) || canvas.isKeyDown(-20) && GameCanvas.softKeysAsFire;
        if(key == KEY_EXIT && canvas.isKeyDown(-12) && !GameCanvas.softKeysAsFire)
            pressed = true;
        if(pressed && clear)
            canvas.clearKeys();
        return pressed;
    }

    /**
     * Draws the loading screen at the current progress percentage. With the title image present,
     * the title is shown top-down by clipping it to progress percent of its height; a 40 px title
     * at progress 60 shows its top 24 rows. Without it, a 93 px bar is filled in proportion and
     * labelled with string 14.
     */
    void drawLoading()
    {
        if(canvas.graphics == null)
        {
            return;
        } else
        {
            canvas.resetGraphics();
            canvas.fillColor(0, 0, canvas.width, canvas.height, 68, 17, 17);
            if(canvas.images[9] != null)
            {
                int titleHeight = canvas.images[9].getHeight();
                int y = canvas.centerY - titleHeight / 2;
                canvas.graphics.setClip(0, y, canvas.width, titleHeight * progress / 100);
                drawTitle(y);
                canvas.resetClip();
            } else
            {
                int x = canvas.centerX - 47;
                int y = canvas.centerY - 10;
                // In MIDP constants, Font.getFont(64, 0, 8) asks for a proportional, plain, small
                // font.
                canvas.graphics.setFont(Font.getFont(64, 0, 8));
                canvas.setGray(255);
                canvas.graphics.fillRect(x, y, 93, 21);
                canvas.graphics.setColor(255, 119, 102);
                canvas.graphics.fillRect(x, y, progress * 93 / 100, 21);
                canvas.setGray(0);
                canvas.graphics.drawRect(x + 1, y + 1, 90, 18);
                String text = strings.get(14);
                // If string 14 comes back as the literal text NULL, a fixed English label is used
                // instead.
                if(text.equals("NULL"))
                    text = "Please Wait";
                // Anchor 17 is HCENTER|TOP, so the label is centred horizontally on centerX.
                canvas.graphics.drawString(text, canvas.centerX, y + 4, 17);
            }
            return;
        }
    }

    /**
     * progress only holds a real value during this call. It is set, drawn and repainted, then put
     * back to -1.
     */
    void showProgress(int percent)
    {
        progress = percent;
        if(canvas.graphics != null)
            drawLoading();
        canvas.repaintArea(0, 0, canvas.width, canvas.height);
        progress = -1;
    }

    private void loadTitle()
        throws GameException
    {
        canvas.loadImage(9, "/pics/title.png");
    }

    /**
     * Allocates the full-screen mutable image in slot 55, starting black. drawBackground paints
     * trails into it and blits it every frame, and overlayGraphics keeps its Graphics for that.
     * menuSprite starts at (-100, -100) moving up-left, so drawBackground's off-screen test
     * respawns it from a screen edge.
     */
    private void createOverlay()
    {
        canvas.images[55] = Image.createImage(canvas.width, canvas.height);
        overlayGraphics = canvas.images[55].getGraphics();
        overlayGraphics.setColor(0, 0, 0);
        overlayGraphics.fillRect(0, 0, canvas.width, canvas.height);
        menuSprite.reset(canvas.now());
        menuSprite.startX = -100;
        menuSprite.startY = -100;
        menuSprite.x = menuSprite.startX;
        menuSprite.y = menuSprite.startY;
        menuSprite.dx = -1;
        menuSprite.dy = -1;
        menuSprite.setBounds(0, 0, PLAYER_FRAMES[0][2], PLAYER_FRAMES[0][3]);
    }

    /**
     * Loads the menu assets and moves the progress bar between steps. createOverlay must run after
     * the canvas size is known and before any drawBackground call, because drawBackground draws
     * into the overlay.
     */
    private void loadMenuResources(boolean flag)
        throws GameException
    {
        loadTitle();
        showProgress(20);
        canvas.loadSound(1, "/sound/start");
        showProgress(40);
        canvas.loadImage(5, "/pics/info_message.png");
        showProgress(60);
        loadDefaultSmart();
        showProgress(80);
        canvas.loadImage(1, "/pics/menu_center.png");
        canvas.loadImage(2, "/pics/menu_up.png");
        canvas.loadImage(3, "/pics/menu_down.png");
        canvas.loadImage(7, "/pics/double_arrow.png");
        showProgress(90);
        createOverlay();
        showProgress(95);
    }

    /**
     * Drops the overlay graphics, frees every image slot and frees the menu sound in slot 1.
     * Callers load what they need again afterwards; playGame, for example, calls loadGameResources
     * right after this.
     */
    private void freeAll()
    {
        overlayGraphics = null;
        System.gc();
        for(int i = 0; i < canvas.images.length; i++)
            canvas.freeImage(i);

        canvas.freeSound(1);
        System.gc();
    }

    private void loadSmart(int slot, int index)
    {
        canvas.loadImage(slot, "/pics/smart.png");
    }

    /**
     * Slot 25 holds the character image that menuSprite and selectSmart draw with PLAYER_FRAMES.
     */
    private void loadDefaultSmart()
    {
        loadSmart(25, 0);
    }

    /**
     * Loads the level sounds 2 to 7 and the in-game images. statusWidth is read from the status
     * image here, so drawStatus depends on this call having run. The character image goes into the
     * slot named by playerImage, which drawPlayer draws from.
     */
    private void loadGameResources()
        throws GameException
    {
        canvas.loadSound(2, "/sound/levelstart");
        canvas.loadSound(3, "/sound/levelend");
        canvas.loadSound(4, "/sound/endgame");
        canvas.loadSound(5, "/sound/enemy_death");
        canvas.loadSound(6, "/sound/chara_hit");
        canvas.loadSound(7, "/sound/secret");
        showProgress(10);
        canvas.loadImage(15, "/pics/status_screen.png");
        statusWidth = canvas.images[15].getWidth();
        canvas.loadImage(56, "/pics/numbers.png");
        showProgress(20);
        loadSmart(playerImage, selectedSmart - 1);
        canvas.loadImage(5, "/pics/info_message.png");
        canvas.loadImage(8, "/pics/extra.png");
        canvas.loadImage(32, "/pics/stars.png");
        showProgress(50);
        canvas.loadImage(41, "/pics/biker.png");
        canvas.loadImage(42, "/pics/police.png");
        canvas.loadImage(43, "/pics/tank.png");
    }

    /**
     * Releases the tile map and frees every image slot. map is set to null so a later loadLevel
     * does not release it a second time.
     */
    private void unloadLevel()
    {
        if(map != null)
        {
            map.release();
            map = null;
        }
        for(int i = 0; i < canvas.images.length; i++)
            canvas.freeImage(i);

        System.gc();
    }

    /**
     * Sets up the screen and graphics and keeps the bottom 25 rows below the play view for the
     * status bar, whose top is statusY. All 50 sprites are allocated once here; later levels reuse
     * them through clear and spawn. doubleTapTime of 500 ms is the window in which a jump after a
     * direction press becomes a running jump.
     */
    private void initGame()
        throws GameException
    {
        runtime = Runtime.getRuntime();
        canvas.initScreen();
        canvas.initGraphics(true, this);
        canvas.setImagePath("/images");
        font = canvas.graphics.getFont();
        canvas.resetGraphics();
        canvas.viewLeft = 0;
        canvas.viewTop = 0;
        canvas.viewRight = canvas.width;
        canvas.viewBottom = canvas.height - 25;
        statusY = canvas.viewBottom;
        doubleTapTime = 500;
        fontHeight = canvas.graphics.getFont().getHeight();
        // Only a screen exactly 176 px wide gets screenOffset -5.
        if(canvas.width == 176)
            screenOffset = -5;
        showProgress(95);
        long time = canvas.now();
        for(int i = 0; i < 50; i++)
        {
            sprites[i] = new Sprite(time);
        }
    }

    /**
     * Converts world to screen coordinates by adding the view origin and subtracting the camera.
     * For example, x 300 with viewLeft 0 and cameraX 220 gives 80.
     */
    int toScreenX(int i)
    {
        return (i + canvas.viewLeft) - cameraX;
    }

    int toScreenY(int i)
    {
        return (i + canvas.viewTop) - cameraY;
    }

    /**
     * Shifts the sprite's bound box by the camera and tests it for overlap with the view size.
     * Touching a view edge counts as visible.
     */
    private boolean isVisible(Sprite sprite)
    {
        int left = (sprite.x + sprite.boundLeft) - cameraX;
        int right = (sprite.x + sprite.boundRight) - cameraX;
        int top = (sprite.y + sprite.boundTop) - cameraY;
        int bottom = (sprite.y + sprite.boundBottom) - cameraY;
        return right >= 0 && bottom >= 0 && left <= canvas.viewRight - canvas.viewLeft && top <= canvas.viewBottom - canvas.viewTop;
    }

    /**
     * Picks a frame from the state; mask 0x250 covers bits 0x10, 0x40 and 0x200. A tank at its
     * startX outside state 64 uses frame 1. Otherwise it uses frame 0, or 2 when facing left, and
     * in state 16 it bobs 1 px every 500 ms. For other states frame stays -1.
     */
    private void drawTank(Sprite sprite, long l)
    {
        int frame = -1;
        int dy = 0;
        if((sprite.state & 0x250) != 0)
        {
            if(sprite.startX == sprite.x && sprite.state != 64)
                frame = 1;
            else
            {
                frame = 0;
                if(sprite.dx < 0)
                    frame += 2;
                if(sprite.state == 16)
                    dy = -(int)((l / 500L) % 2L);
            }
        }
        // The sprite position is its bottom centre. The image is drawn 20 px to the left (half the
        // tank width) and 16 px up (its height).
        int x = toScreenX(sprite.x) - 20;
        int y = toScreenY(sprite.y) - 16 + dy;
        // In state 64 the beam is drawn only between LASER_START and LASER_END ms after the state
        // began. It runs from the tank's front to the view edge on the side it faces.
        if(sprite.state == 64)
        {
            int beamTime = (int)(l - sprite.stateTime);
            if(beamTime > LASER_START && beamTime < LASER_END)
            {
                beamTime -= LASER_START;
                canvas.resetClip();
                canvas.beginEffect();
                // The red level pulses with the absolute sine of beamTime/10 degrees, plus 50.
                canvas.graphics.setColor(canvas.abs(canvas.sin((beamTime / 10) % 360)) + 50, 0, 0);
                // Thickness grows 1 px per 100 ms up to 5, and odd hundreds subtract one to make
                // it flicker. For example, beamTime 730 gives 5 - 1 = 4, and 800 gives 5.
                int thickness = beamTime / 100;
                if(thickness > 5)
                    thickness = 5;
                thickness -= (beamTime / 100) % 2;
                if(sprite.dx > 0)
                    canvas.graphics.fillRect(x + 40, (y + 5) - thickness / 2, (canvas.viewRight - x) - 40, thickness);
                else
                    canvas.graphics.fillRect(canvas.viewLeft, (y + 5) - thickness / 2, x - canvas.viewLeft, thickness);
            }
        }
        canvas.drawFrame(sprite.image, x, y, frame, TANK_FRAMES, 1);
    }

    /**
     * Works like drawTank with mask 0x210, that is bits 0x10 and 0x200. A police sprite at its
     * startX shows frame 1, otherwise frame 0, or 2 when facing left. Both cases bob 1 px every
     * 500 ms.
     */
    private void drawPolice(Sprite sprite, long l)
    {
        int frame = -1;
        int dy = 0;
        if((sprite.state & 0x210) != 0)
        {
            if(sprite.startX == sprite.x)
                frame = 1;
            else
            {
                frame = 0;
                if(sprite.dx < 0)
                    frame += 2;
            }
            dy = -(int)((l / 500L) % 2L);
        }
        canvas.drawFrame(sprite.image, toScreenX(sprite.x) - 12, (toScreenY(sprite.y) - 16) + dy, frame, POLICE_FRAMES, 1);
    }

    /**
     * States 32 and 128 use frame 1 or 3 by direction. States with bit 0x10 or 0x200 override this
     * with frame 0 or 2 plus the 1 px bob. The 19 px lift matches the height in BIKER_FRAMES.
     */
    private void drawBiker(Sprite sprite, long l)
    {
        int frame = -1;
        int dy = 0;
        if(sprite.state == 32 || sprite.state == 128)
            if(sprite.dx > 0)
                frame = 1;
            else
                frame = 3;
        if((sprite.state & 0x210) != 0)
        {
            frame = 0;
            if(sprite.dx < 0)
                frame += 2;
            dy = -(int)((l / 500L) % 2L);
        }
        canvas.drawFrame(sprite.image, toScreenX(sprite.x) - 12, (toScreenY(sprite.y) - 19) + dy, frame, BIKER_FRAMES, 1);
    }

    private void drawOther(Sprite sprite, long l)
    {
    }

    /**
     * Only bikers hop, and only on one check in four. The cells 8, 16 and so on up to 56 px ahead
     * must all pass isWalkable with walls allowed. The sprite then enters state 32, and its walk
     * limit in the hop direction is capped at 64 px, where updateEnemy lands it.
     */
    private boolean tryHop(Sprite sprite)
    {
        if(sprite.type != TYPE_BIKER)
            return false;
        int step = canvas.sign(sprite.dx) * 8;
        if(canvas.random(4) == 0)
        {
            boolean free = true;
            for(int dx = step; canvas.abs(dx) < 64; dx += step)
                free &= isWalkable(sprite.x + dx, sprite.y, true);

            if(free)
            {
                sprite.state = 32;
                findWalkLimits(sprite, true);
                if(sprite.dx > 0 && sprite.maxX > sprite.x + 64)
                    sprite.maxX = sprite.x + 64;
                if(sprite.dx < 0 && sprite.minX < sprite.x - 64)
                    sprite.minX = sprite.x - 64;
                return true;
            } else
            {
                return false;
            }
        } else
        {
            return false;
        }
    }

    /**
     * Scans down from one tile below the sprite to the first solid tile and sets fallLimit so the
     * sprite's bottom rests on top of that tile. Example: y 32 with solid at 80; the loop exits
     * with bottom 96, giving fallLimit 80 - boundBottom. It also scans up through tiles that are
     * neither solid nor wall.
     */
    private void findFallLimits(Sprite sprite)
    {
        int bottom = sprite.y + 16;
        for(boolean open = true; bottom < map.rows * 16 && open; bottom += 16)
            open = !isSolid(map.tileAt(sprite.x, bottom, 0));

        sprite.fallLimit = ((bottom - 16) - sprite.boundBottom);
        int top = sprite.y - 16;
        for(boolean open = true; top >= 0 && open; top -= 16)
        {
            int tile = map.tileAt(sprite.x, top, 0);
            open = !isSolid(tile) && !isWall(tile);
        }

        // The loop stops one step past the blocking tile, so adding 32 puts riseLimit at the
        // bottom edge of that tile, adjusted by boundTop.
        sprite.riseLimit = ((top + 32) - sprite.boundTop);
    }

    /**
     * Tests for ground at the sprite's feet, then one tile higher. Either result sets walking
     * (state 16) with the sprite snapped to the tile grid, but only the first restores full speed,
     * sign(dx) * 40. With no ground at either height, the sprite falls in state 128 at dy 64 with
     * a tenth of its horizontal speed.
     */
    private void landSprite(Sprite sprite)
    {
        if(isWalkable(sprite.x, sprite.y, false))
        {
            sprite.state = 16;
            sprite.y = snapY(sprite.y);
            sprite.dx = canvas.sign(sprite.dx) * 40;
            sprite.dy = 0;
            findWalkLimits(sprite, false);
        } else
        if(isWalkable(sprite.x, sprite.y - 16, false))
        {
            sprite.state = 16;
            sprite.y = snapY(sprite.y - 16);
            findWalkLimits(sprite, false);
        } else
        {
            sprite.state = 128;
            sprite.dx /= 10;
            sprite.dy = 64;
            findFallLimits(sprite);
        }
    }

    /**
     * Only tanks attack, and only after ATTACK_DELAY (1000 ms) in the current state. The player
     * must be within 32 px vertically and on the side the tank faces, and the tank must be
     * visible. State 64 then begins, and the caller calls setState with the current time.
     */
    private boolean tryAttack(Sprite sprite, long l)
    {
        if(sprite.type != TYPE_TANK)
            return false;
        if(l - sprite.stateTime >= 1000L && sprite.state != 64)
        {
            int dy = sprite.y - playerY;
            if(canvas.abs(dy) < 32 && ((sprite.dx < 0 && sprite.x - playerX > 0) || (sprite.dx > 0 && sprite.x - playerX < 0)) && isVisible(sprite))
            {
                sprite.state = 64;
                return true;
            } else
            {
                return false;
            }
        } else
        {
            return false;
        }
    }

    /**
     * Advances and draws one enemy per frame. State 64 holds a tank in place for 4000 ms, then
     * walking resumes. Walking (16) and hopping (32) sprites turn, hop or land at their walk
     * limits. do_bounce gathers every state change of the frame, so setState is called once, after
     * drawing, with the final state.
     */
    private void updateEnemy(Sprite sprite, long l)
    {
        boolean do_bounce = false;
        if(sprite.state == 64)
        {
            if(l - sprite.stateTime > 4000L)
            {
                sprite.state = 16;
                do_bounce = true;
            }
        } else
        {
            sprite.update(l);
        }
        if(sprite.state == 16 || sprite.state == 32)
        {
            if(sprite.state == 32)
            {
                long dt = l - sprite.stateTime;
                // Hop arc: the angle starts at 270 degrees and advances 180 degrees per HOP_TIME
                // (1600 ms); the sine is scaled by 32/100 against startY.
                sprite.y = sprite.startY - (canvas.sin((int)(((dt * 180L) / 1600L + 270L) % 360L)) * 32) / 100;
            }
            if(sprite.dx > 0)
            {
                if(sprite.x > sprite.maxX)
                {
                    // Clamps the sprite onto the limit and resets its motion origin there, so
                    // later updates continue from the limit.
                    sprite.startX = sprite.maxX;
                    sprite.x = sprite.startX;
                    sprite.y = sprite.startY;
                    if(sprite.state == 16)
                    {
                        if(!tryHop(sprite))
                            sprite.dx *= -1;
                    } else
                    if(sprite.state == 32)
                        landSprite(sprite);
                    do_bounce = true;
                } else
                if(tryAttack(sprite, l))
                    do_bounce = true;
            } else
            if(sprite.x < sprite.minX)
            {
                sprite.startX = sprite.minX;
                sprite.x = sprite.startX;
                sprite.y = sprite.startY;
                if(sprite.state == 16)
                {
                    if(!tryHop(sprite))
                        sprite.dx *= -1;
                } else
                if(sprite.state == 32)
                    landSprite(sprite);
                do_bounce = true;
            } else
            if(tryAttack(sprite, l))
                do_bounce = true;
        }
        // Stun (bit 0x200) lasts STUN_TIME (6400 ms). When it ends, a sprite with hop or fall bits
        // falls with dy 64; a hopping sprite also loses the hop bit and has dx divided by 10
        // again. A walking sprite instead gets back the factor of 10 that checkCollision took at
        // the stomp.
        if((sprite.state & 0x200) != 0)
        {
            long dt = l - sprite.stateTime;
            if(dt < 6400L)
            {
                // Stun bounce: the sprite rises up to 16/100 of the sine scale above startY,
                // repeating every 800 ms.
                sprite.y = sprite.startY - (canvas.sin((int)((dt * 180L) / 800L % 180L + 270L) % 360) * 16) / 100;
            } else
            {
                sprite.state &= ~0x200;
                if((sprite.state & 0xa0) != 0)
                {
                    if((sprite.state & 0x20) != 0)
                    {
                        sprite.state &= ~0x20;
                        sprite.dx /= 10;
                    }
                    sprite.state |= 0x80;
                    sprite.dy = 64;
                    findFallLimits(sprite);
                } else
                {
                    sprite.dx *= 10;
                }
                do_bounce = true;
            }
        }
        // A falling sprite that has passed fallLimit is placed exactly on it and then landed.
        if(sprite.state == 128 && sprite.y > sprite.fallLimit)
        {
            sprite.startY = sprite.fallLimit;
            sprite.y = sprite.startY;
            landSprite(sprite);
            do_bounce = true;
        }
        if(isVisible(sprite))
        {
            // For the first 5600 ms of a stun, stars from slot 32 show above the sprite,
            // alternating two 14 px cells every 500 ms.
            if((sprite.state & 0x200) != 0 && l - sprite.stateTime < 5600L)
                canvas.drawCell(32, toScreenX(sprite.x) - 8, toScreenY(sprite.y) - 32, (int)(l / 500L % 2L), 14, 1);
            if(sprite.type == TYPE_POLICE)
                drawPolice(sprite, l);
            if(sprite.type == TYPE_BIKER)
                drawBiker(sprite, l);
            if(sprite.type == TYPE_TANK)
                drawTank(sprite, l);
        }
        if(do_bounce)
            sprite.setState(l, sprite.state);
    }

    /**
     * type >> 24 gives the extra's number, and EXTRA_OFFSETS at that index and the next bound its
     * columns in the strip. For example, TYPE_EXTRA_2 draws columns 5 to 11. value flips sign on
     * each visible frame and only positive frames draw, so the item blinks.
     */
    private void updateExtra(Sprite sprite, long l)
    {
        sprite.update(l);
        long dt = l - sprite.stateTime;
        int sx = toScreenX(sprite.x) - 9;
        int sy = toScreenY(sprite.y) - 19;
        if(isVisible(sprite) && (sprite.type & TYPE_EXTRA_MASK) != 0)
        {
            if(sprite.value > 0)
            {
                int type = (sprite.type >> 24) - 1;
                canvas.graphics.setClip(sx, 0, EXTRA_OFFSETS[type + 1] - EXTRA_OFFSETS[type], canvas.height);
                canvas.drawImage(sprite.image, sx - EXTRA_OFFSETS[type], sy, 1);
            }
            sprite.value *= -1;
        }
    }

    /**
     * Walks all 50 slots every frame and skips empty ones. A slot becomes free again when
     * collection sets its type to TYPE_NONE.
     */
    private void updateSprites(long l)
    {
        for(int i = 0; i < 50; i++)
        {
            Sprite sprite = sprites[i];
            if(sprite.type == TYPE_NONE)
                continue;
            if(sprite.type == TYPE_POLICE || sprite.type == TYPE_BIKER || sprite.type == TYPE_TANK || sprite.type == TYPE_SOLID)
                updateEnemy(sprite, l);
            if((sprite.type & TYPE_EXTRA_MASK) != 0)
                updateExtra(sprite, l);
        }

    }

    /**
     * Frame 0 is standing or walking, 1 is the step shown in the first 300 ms of a walk action,
     * and 2 is in the air. The step frame uses mirror flags opposite to facing. For 2000 ms after
     * a hit, blinkPhase flips on each call and the sprite is skipped on negative phases.
     */
    private void drawPlayer(long l)
    {
        int frame = 0;
        int flags = facing;
        if((playerState & 0x100) != 0)
            frame = 0;
        if(l - hitTime > 2000L)
            hitRecently = false;
        if(hitRecently && frame == 0)
        {
            blinkPhase *= -1;
            if(blinkPhase < 0)
                return;
        }
        if((playerState & 0xa0) != 0 && frame == 0)
            frame = 2;
        if(((playerState & 0x10) != 0 || playerState == 0) && frame == 0)
        {
            frame = 0;
            if(l - actionTime < 300L && playerState != 0 && ((prevState & 0xa0) == 0 || stomped))
            {
                frame = 1;
                if(facing == FACE_LEFT)
                    flags = 0;
                else
                    flags = 2;
            }
        }
        int x = toScreenX(playerX) - PLAYER_HALF_WIDTH;
        int y = toScreenY(playerY) - PLAYER_OFFSET_Y;
        canvas.drawFrame(playerImage, x, y, frame, PLAYER_FRAMES, flags | 1);
    }

    public void idleHook()
    {
    }

    private void drawArea(int i, int j, int k, int l, long l1, boolean flag)
    {
    }

    /**
     * Advances the map animation before drawing layer 0 at the camera position.
     */
    private void drawMap(long l)
    {
        map.update();
        map.draw(cameraX, cameraY, 0, l);
    }

    /**
     * Draws horizontal lines every pixel_size rows over the whole screen or just the view. A size
     * below 1 counts as 1, and size 1 becomes a 2 px grid of both vertical and horizontal lines.
     * drawGame and selectSmart pass a shrinking size to darken the screen over time.
     */
    private void drawScanlines(int pixel_size, int draw_r, int draw_g, int draw_b, boolean full_screen)
    {
        int xstart;
        int xend;
        int ystart;
        int yend;
        if(full_screen)
        {
            xstart = 0;
            xend = canvas.width;
            ystart = 0;
            yend = canvas.height;
        } else
        {
            xstart = canvas.viewLeft;
            xend = canvas.viewRight;
            ystart = canvas.viewTop;
            yend = canvas.viewBottom;
        }
        if(pixel_size < 1)
            pixel_size = 1;
        canvas.graphics.setColor(draw_r, draw_g, draw_b);
        if(pixel_size == 1)
        {
            pixel_size = 2;
            for(int x = xstart; x < xend; x += pixel_size)
                canvas.graphics.drawLine(x, ystart, x, yend);

        }
        for(int y = ystart; y < yend; y += pixel_size)
            canvas.graphics.drawLine(xstart, y, xend, y);

    }

    /**
     * The order sets the layering: map, optional scanlines (bit 1 of draw_mode), sprites, player,
     * then death fade and status, each drawn over the earlier ones. Exceptions from drawMap are
     * caught and ignored, and the rest of the frame still draws.
     */
    void drawGame(int draw_mode)
    {
        long time = canvas.now();
        try
        {
            drawMap(time);
        }
        catch(Exception exception) { }
        if((draw_mode & 1) != 0)
        {
            drawScanlines(2, 0, 0, 0, true);
        }
        canvas.graphics.setColor(255, 0, 0);
        updateSprites(time);
        drawPlayer(time);
        canvas.resetClip();
        if((playerState & 0x100) != 0)
            drawScanlines(7 - (int)(time - actionTime) * 7 / 3000, 0, 0, 0, false);
        if(redrawStatus || updateStatus)
            drawStatus(redrawStatus, time);
        afterDraw();
    }

    /**
     * While messageTime is below messageOpenTime, the box opens from its centre. Both halves of
     * image 5 are clipped to openWidth, which grows linearly; half-width 50 at time 150 of 300
     * gives 25. The text is clipped to the opened part. After that the whole box is drawn.
     */
    void drawMessage()
    {
        canvas.graphics.setFont(canvas.messageFont);
        int halfWidth = canvas.images[5].getWidth() / 2;
        if(messageTime < messageOpenTime)
        {
            int openWidth = (halfWidth * messageTime) / messageOpenTime;
            if(openWidth > halfWidth)
                openWidth = halfWidth;
            canvas.graphics.setClip(messageX - openWidth, 0, openWidth, canvas.height + 1);
            canvas.drawImage(5, messageX - openWidth, messageY, 0);
            canvas.graphics.setClip(messageX, 0, openWidth, canvas.height + 1);
            canvas.drawImage(5, (messageX - halfWidth * 2) + openWidth, messageY, 0);
            canvas.graphics.setClip(messageX - openWidth, 0, openWidth * 2, canvas.height + 1);
            canvas.setGray(0);
            canvas.drawText(0, messageX, messageY + 6, messageText);
            canvas.resetClip();
        } else
        {
            canvas.drawImage(5, messageX - halfWidth, messageY, 0);
            canvas.setGray(0);
            canvas.drawText(0, messageX, messageY + 6, messageText);
        }
    }

    /**
     * Blocks for duration + messageOpenTime ms. When ignoreKeys is false, fire or back after the
     * opening ends it early. Returns true only when a key ended it; refresh can throw
     * GameException.
     */
    boolean showMessage(String text, int cx, int cy, int duration, boolean ignoreKeys)
        throws GameException
    {
        boolean done = false;
        System.out.println(text);
        messageText = text;
        messageX = cx;
        // messageY is the top of the box, chosen so the box is centred vertically on cy.
        messageY = cy - canvas.images[5].getHeight() / 2;
        long time = canvas.now();
        do
        {
            messageTime = (int)(canvas.now() - time);
            if(canvas.graphics != null)
                drawMessage();
            refresh();
            // Keys are ignored while the box is still opening.
            if(!ignoreKeys && messageTime > messageOpenTime)
            {
                if(isKey(KEY_FIRE, true))
                    done = true;
                if(isKey(KEY_BACK, true))
                    done = true;
            }
        } while(!done && messageTime < duration + messageOpenTime);
        messageText = "";
        return done;
    }

    boolean showMessageAt(String text, int cx, int cy, int duration)
        throws GameException
    {
        return showMessage(text, cx, cy, duration, false);
    }

    boolean showMessageCentered(String text, int duration, boolean ignoreKeys)
        throws GameException
    {
        return showMessage(text, canvas.centerX, canvas.centerY, duration, ignoreKeys);
    }

    /**
     * Keys cannot end it, so it always runs for duration plus messageOpenTime ms.
     */
    boolean showTimedMessage(String text, int duration)
        throws GameException
    {
        return showMessage(text, canvas.centerX, canvas.centerY, duration, true);
    }

    /**
     * Up and down wrap the selection and clear keys, so one press moves one item. Left and right
     * do not clear keys, so holding one turns the background sprite 10 degrees per frame, keeping
     * value within 0 to 359. Its motion then restarts from its current position, backdated 50 ms,
     * on the new heading.
     */
    void updateMenuInput()
    {
        boolean move = false;
        if(isKey(KEY_DOWN, true))
        {
            if(menuIndex + 1 < menuCount)
                menuIndex++;
            else
                menuIndex = 0;
        }
        if(isKey(KEY_UP, true))
        {
            if(menuIndex > 0)
                menuIndex--;
            else
                menuIndex = menuCount - 1;
        }
        if(isKey(KEY_LEFT, false))
        {
            menuSprite.value += 10;
            if(menuSprite.value >= 360)
                menuSprite.value -= 360;
            move = true;
        }
        if(isKey(KEY_RIGHT, false))
        {
            menuSprite.value -= 10;
            if(menuSprite.value < 0)
                menuSprite.value += 360;
            move = true;
        }
        if(move)
        {
            long time = canvas.now();
            menuSprite.startX = menuSprite.x;
            menuSprite.startY = menuSprite.y;
            menuSprite.reset(time - 50L);
            updateMenuSpriteSpeed();
        }
    }

    /**
     * Returns the pixels covered in t ms at v px per second; 250 ms at 60 gives 15. t is cast to
     * int before multiplying.
     */
    int distance(long t, int v)
    {
        return ((int)t * v) / 1000;
    }

    /**
     * Height above the jump start. It follows a sine arc over JUMP_TIME (800 ms) scaled by
     * jumpHeight/100, then a straight descent. For example, jumpHeight 32 at time 1000 gives (800
     * - 1000) * 32 / 200 = -32.
     */
    int jumpOffset(long time)
    {
        if(time < 800L)
            return (canvas.sin((int)(((time * 180L) / 800L + 270L) % 360L)) * jumpHeight) / 100;
        else
            return (((int)(800L - time) * jumpHeight) / 200);
    }

    /**
     * Tile ids that can be stood on. Tile 5 counts only when tileset is not 0.
     */
    private boolean isSolid(int n)
    {
        return n == 1 || n == 2 || n == 3 || n == 4 || (n == 5 && tileset != 0) || n == 12 || n == 13;
    }

    /**
     * Only tile 8 blocks sideways movement and stops the upward scan in findFallLimits.
     */
    private boolean isWall(int n)
    {
        return n == 8;
    }

    /**
     * paintTiles turns tiles 3 and 4 into 12 and 13. isSolid also accepts those, so painted ground
     * can still be walked on, and a tile is never counted twice.
     */
    private boolean isPaintable(int n)
    {
        return n == 3 || n == 4;
    }

    /**
     * Integer blend with w in percent; lerp(0, 200, 25) gives 50.
     */
    private int lerp(int a, int b, int w)
    {
        return (a * (100 - w) + b * w) / 100;
    }

    /**
     * Steps from the previous position towards the new one in 1% increments and probes each point
     * shifted by dx. It stops at the first percent where the probe hits a wall, because the i-- is
     * undone by the loop's i++. With no wall i reaches 100 and the new position stays.
     */
    private void pushBack(int dx)
    {
        boolean bump = false;
        int i;
        for(i = 0; i < 100 && !bump; i++)
            if(hitsWall(lerp(prevX, playerX, i) + dx, lerp(prevY, playerY, i)))
            {
                i--;
                bump = true;
            }

        playerX = lerp(prevX, playerX, i);
        playerY = lerp(prevY, playerY, i);
    }

    /**
     * Probes two heights, 5 and 28 px above the feet, so a wall tile at body or head height
     * blocks.
     */
    private boolean hitsWall(int x, int y)
    {
        int c = map.tileAt(x, y - 5, 0);
        int cup = map.tileAt(x, y - 28, 0);
        return isWall(c) || isWall(cup);
    }

    private void setJumpOffset(int offset)
    {
        playerY = jumpStartY - offset;
    }

    /**
     * Places the player dist px from jumpStartX in the facing direction. Walls are probed every 16
     * px back from the target with a 10 px lead. Any wall clears the walk bit and pulls the player
     * back along this frame's path.
     */
    private void movePlayer(int dist)
    {
        int d;
        if(facing == FACE_LEFT)
            d = -1;
        else
            d = 1;
        int lead = 10;
        boolean bump = false;
        for(int x = 0; dist - x > 0; x += 16)
            if(hitsWall(jumpStartX + d * (lead + dist - x), playerY))
            {
                playerState &= ~0x10;
                bump = true;
            }

        // The position is always computed from jumpStartX, not added to, so dist is the total
        // travelled since the origin.
        playerX = jumpStartX + d * dist;
        if(bump)
            pushBack(d * lead);
    }

    /**
     * Rounds towards zero to a 16 px tile edge: 37 gives 32, and -5 gives 0.
     */
    private int snapX(int x)
    {
        return x / 16 * 16;
    }

    private int snapY(int y)
    {
        return y / 16 * 16;
    }

    /**
     * A cell is walkable when its tile is solid and the tile one row up is not a wall. allowWall
     * skips the solid test, so tryHop's check only asks for no wall above and gaps are accepted.
     */
    private boolean isWalkable(int x, int y, boolean allowWall)
    {
        boolean free = true;
        if(allowWall == false && !isSolid(map.tileAt(x, y, 0)))
            free = false;
        if(isWall(map.tileAt(x, y - 16, 0)))
            free = false;
        return free;
    }

    /**
     * Scans right, then left, one tile at a time from the neighbouring cell until isWalkable fails
     * or the map edge is reached. The stop point becomes maxX or minX, adjusted by the sprite's
     * bounds. Example: x 40, boundRight 12, first failure at 88; the loop exits at 104, so maxX =
     * 96 - 8 - 12 = 76.
     */
    private void findWalkLimits(Sprite sprite, boolean allowWall)
    {
        int i = sprite.x + 16;
        for(boolean free = true; i < map.columns * 16 && free; i += 16)
            free = isWalkable(i, sprite.y, allowWall);

        sprite.maxX = (snapX(i) - 8) - sprite.boundRight;
        i = sprite.x - 16;
        for(boolean free = true; i >= 0 && free; i -= 16)
            free = isWalkable(i, sprite.y, allowWall);

        sprite.minX = (snapX(i) + 24) - sprite.boundLeft;
    }

    /**
     * Fills the first free slot out of 50; when none is free the spawn is dropped. Enemies start
     * walking left at their speed, lifted by ENEMY_OFFSET_Y, with v = 3 + difficulty, doubled for
     * tanks. setBounds comes before findWalkLimits because the limits subtract the bounds.
     */
    private void spawnSprite(int type, int x, int y)
    {
        for(int slot = 0; slot < 50; slot++)
        {
            Sprite sprite = sprites[slot];
            if(sprite.type == TYPE_NONE)
            {
                if(type == TYPE_POLICE)
                {
                    sprite.setBounds(-12, -21, 12, 0);
                    int v = 3 + difficulty;
                    sprite.state = 16;
                    sprite.spawn(type, x, y + ENEMY_OFFSET_Y, -POLICE_SPEED, 0, 42, v, difficulty, canvas.now());
                    findWalkLimits(sprite, false);
                }
                if(type == TYPE_BIKER)
                {
                    sprite.setBounds(-12, -24, 12, 0);
                    int v = 3 + difficulty;
                    sprite.state = 16;
                    sprite.spawn(type, x, y + ENEMY_OFFSET_Y, -BIKER_SPEED, 0, 41, v, difficulty, canvas.now());
                    findWalkLimits(sprite, false);
                }
                if(type == TYPE_TANK)
                {
                    sprite.setBounds(-20, -21, 20, 0);
                    int v = (3 + difficulty) * 2;
                    sprite.state = 16;
                    sprite.spawn(type, x, y + ENEMY_OFFSET_Y, -20, 0, 43, v, difficulty * 2, canvas.now());
                    findWalkLimits(sprite, false);
                }
                if((type & TYPE_EXTRA_MASK) != 0)
                {
                    sprite.spawn(type, x, y, 0, 0, 8, 1, 1, canvas.now());
                    sprite.setBounds(-8, -16, 8, 0);
                    sprite.state = 0;
                }
                break;
            }
        }

    }

    /**
     * Paints every paintable tile in the player's row between the walk origin and the current x,
     * widened by 8 px on each side, one tile at a time. Each painted tile raises paintedCount,
     * which drawStatus shows as a percentage and playLevel compares with paintTotal.
     */
    private void paintTiles()
    {
        int mn;
        int mx;
        if(jumpStartX > playerX)
        {
            mx = jumpStartX;
            mn = playerX;
        } else
        {
            mn = jumpStartX;
            mx = playerX;
        }
        mx += 8;
        mn -= 8;
        for(int x = mn; x < mx; x += 16)
        {
            int c = map.tileAt(x, playerY, 0);
            if(isPaintable(c))
            {
                map.setTile(c + 9, x, playerY, 0);
                paintedCount++;
            }
        }

    }

    /**
     * Reads keys and moves the player for one frame. Walking (0x10) measures distance from
     * actionTime and jumpStartX. A jump sets 0x20, starts from jumpStartY and adds falling (0x80)
     * after 400 ms. Walking off an edge starts a fall at the descending part of the arc.
     * Collisions are checked last, against the path from prevX and prevY.
     */
    private void updatePlayer()
    {
        long time = canvas.now();
        int moving = 0;
        boolean new_action = false;
        int oldState = playerState;
        // Fire starts a 32 px jump and up or back a 64 px jump; neither works while in the air
        // (0xa0).
        if(isKey(KEY_FIRE, false) && (playerState & 0xa0) == 0)
        {
            jumpHeight = 32;
            new_action = true;
            moving = 1;
        }
        if((playerState & 0xa0) == 0)
        {
            // Walking continues while the walk bit is set, even after the key is released.
            // movePlayer clears the bit when it meets a wall.
            if(isKey(KEY_LEFT, false) || facing == FACE_LEFT && (playerState & 0x10) != 0)
            {
                if((playerState & 0x10) != 0 && facing == FACE_LEFT)
                {
                    movePlayer(distance(time - actionTime, 60));
                } else
                {
                    // Pressing a new direction does not move the player yet. It turns and restarts
                    // the walk timer and origin.
                    facing = FACE_LEFT;
                    playerState = 16;
                    actionTime = time;
                    jumpStartX = playerX;
                }
                moveTime = time;
                moving = 1;
                moveTicks = 0L;
            }
            if(isKey(KEY_RIGHT, false) || facing == FACE_RIGHT && (playerState & 0x10) != 0)
            {
                if((playerState & 0x10) != 0 && facing == FACE_RIGHT)
                {
                    movePlayer(distance(time - actionTime, 60));
                } else
                {
                    facing = FACE_RIGHT;
                    playerState = 16;
                    actionTime = time;
                    jumpStartX = playerX;
                }
                moveTime = time;
                moving = 1;
                moveTicks = 0L;
            }
        }
        if((isKey(KEY_UP, true) || isKey(KEY_BACK, false)) && (playerState & 0xa0) == 0)
        {
            jumpHeight = 64;
            new_action = true;
            moving = 1;
        }
        if(isKey(KEY_DOWN, false))
            moving = 1;
        moveTicks++;
        if(new_action && !stomped)
        {
            if((playerState & 0xa0) == 0)
            {
                playerState |= 0x20;
                // A jump within doubleTapTime of the last direction input, or within 5 frames of
                // it, keeps the walk bit and so becomes a running jump.
                if(time - moveTime < doubleTapTime || moveTicks < 5L)
                    playerState |= 0x10;
                actionTime = time;
                jumpStartX = playerX;
                jumpStartY = playerY;
            }
            moving = 1;
        }
        // The ascent block runs whenever the jump bit is set, whether or not the fall bit is.
        if((playerState & 0x20) != 0)
        {
            long dt = time - actionTime;
            // The rise ends at 400 ms, not at JUMP_TIME. The fall bit then takes over with the
            // same actionTime, so the fall block continues the same arc.
            if(dt < 400L)
            {
                setJumpOffset(jumpOffset(dt));
                if((playerState & 0x10) != 0)
                    movePlayer(distance(dt, 60));
                moving = 1;
            } else
            {
                playerState |= 0x80;
            }
        }
        // Walking off ground backdates actionTime by 800 ms, so jumpOffset starts at its linear
        // descent from height 0.
        if(!hasGround(playerX, playerY, 24) && (playerState & 0xa0) == 0)
        {
            playerState |= 0x80;
            jumpStartX = playerX;
            jumpStartY = playerY;
            actionTime = time - 800L;
            moving = 1;
        }
        if((playerState & 0x10) != 0)
            paintTiles();
        if((playerState & 0x80) != 0)
        {
            long dt = time - actionTime;
            int dist = jumpOffset(dt);
            playerY = jumpStartY - dist;
            // Horizontal travel in the air happens only while dt is below 800. A fall that starts
            // by walking off an edge begins at dt 800, so it drops straight down.
            if((playerState & 0x10) != 0 && dt < 800L)
            {
                int time_off;
                if((playerState & 0x20) != 0)
                    time_off = 0;
                else
                    time_off = 800;
                movePlayer(distance(dt - time_off, 60));
            }
            // head starts at the top of the jump (-jumpHeight) or at the start height for a fall,
            // and moves down one tile until ground under a 24 px span is found. When the drop
            // -dist reaches it, playerY snaps to that tile and the frame counts as not moving.
            int head = 0;
            if((playerState & 0x20) != 0)
                head = -jumpHeight;
            for(; !hasGround(playerX, jumpStartY + head, 24); head += 16);
            if(-dist >= head)
            {
                playerY = jumpStartY + (head / 16) * 16;
                moving = 0;
            } else
            {
                moving = 1;
            }
        }
        // moving stays 0 when nothing moved the player this frame, and also after a
        // landing. The walk state restarts with a fresh actionTime and jump origin, so later
        // distances count from here.
        if(moving == 0)
        {
            playerState = 16;
            actionTime = time;
            jumpStartX = playerX;
        }
        checkCollisions(time);
        // stomped blocks a new jump after an enemy stomp. It is released once a plain walk has
        // lasted over 300 ms.
        if(stomped && time - actionTime > 300L && playerState == 16)
            stomped = false;
        prevX = playerX;
        prevY = playerY;
        // prevState keeps the state from before the latest actionTime change; drawPlayer's step
        // frame checks it.
        if(actionTime == time)
            prevState = oldState;
    }

    /**
     * Spins without sleeping or yielding until wait ms have passed.
     */
    void busyWait(long wait)
    {
        long time = canvas.now();
        while(canvas.now() - time < wait) ;
    }

    void afterDraw()
    {
    }

    /**
     * Aims the view centre 8 px above the player and a sixth of the view width ahead in the facing
     * direction; on the last level it is also a fifth of the view height higher. While jumping it
     * follows the midpoint between start height and current height. Each call closes a fifth of
     * the gap, so cameraX 100 with target 200 gives 120. The result is clamped to the map.
     */
    private void updateCamera()
    {
        int displayWidth = canvas.viewRight - canvas.viewLeft;
        int displayHeight = canvas.viewBottom - canvas.viewTop;
        int cx = playerX;
        int cy = playerY;
        if((playerState & 0x20) != 0)
            cy = (jumpStartY + playerY) / 2;
        int tx = cx - displayWidth / 2;
        int ty = cy - displayHeight / 2 - 8;
        if(level == LAST_LEVEL)
            ty -= displayHeight / 5;
        if(facing == FACE_RIGHT)
            tx += displayWidth / 6;
        if(facing == FACE_LEFT)
            tx -= displayWidth / 6;
        cameraX = (cameraX * 4 + tx) / 5;
        cameraY = (cameraY * 4 + ty) / 5;
        if(cameraX < 0)
            cameraX = 0;
        if(cameraY < 0)
            cameraY = 0;
        if(cameraX > map.pixelWidth() - displayWidth)
            cameraX = map.pixelWidth() - displayWidth;
        if(cameraY > map.pixelHeight() - displayHeight)
            cameraY = map.pixelHeight() - displayHeight;
    }

    private int tileAtPlayer()
    {
        return map.tileAt(playerX, playerY, 0);
    }

    /**
     * Checks the tile at the centre and at both ends of a leg_width span. Width 24 at x 100
     * samples 89, 100 and 111.
     */
    private boolean hasGround(int x, int y, int leg_width)
    {
        int grid = map.tileAt(x, y, 0);
        int grid2 = map.tileAt((x - leg_width / 2) + 1, y, 0);
        int grid3 = map.tileAt((x + leg_width / 2) - 1, y, 0);
        return isSolid(grid) || isSolid(grid2) || isSolid(grid3);
    }

    /**
     * Because & binds tighter than ||, allowWall only masks the upper probe; a wall at the lower
     * probe always counts.
     */
    private boolean hitsWallAt(int x, int y, boolean allowWall)
    {
        int c = map.tileAt(x, y - 5, 0);
        int cup = map.tileAt(x, y - 28, 0);
        return isWall(c) || isWall(cup) & !allowWall;
    }

    /**
     * Moves the sprite 4 px away from the player and makes that its new startX after the reset.
     */
    private void knockBack(Sprite sprite, int direction, long l)
    {
        sprite.reset(l);
        sprite.x += direction * 4;
        sprite.startX = sprite.x;
    }

    /**
     * Splits the map width into 9 bands to pick the type. x at half the width gives 4 + 1 = 5, and
     * the result is capped at 9.
     */
    private void spawnExtraAt(int x, int y)
    {
        int type = (x * 9) / map.pixelWidth() + 1;
        if(type > 9)
            type = 9;
        spawnSprite(type << 24, x, y);
    }

    /**
     * Only the first pickup of each kind counts. It plays the secret sound, restores a tenth of
     * maxEnergy up to the maximum, and spawns the next kind at every layer-1 tile whose id is 22
     * plus the next number. TYPE_EXTRA_1 gives index 0, then tiles 23 spawn TYPE_EXTRA_2.
     */
    private void collectExtra(int type)
    {
        if((type & TYPE_EXTRA_MASK) != 0)
        {
            type = (type >> 24) - 1;
            if(extrasCollected[type] == false)
            {
                extrasCollected[type] = true;
                playSound(7, 1, 90);
                energy += maxEnergy / 10;
                if(energy > maxEnergy)
                    energy = maxEnergy;
                redrawStatus = true;
                type++;
                for(int y = 0; y < map.rows; y++)
                    for(int x = 0; x < map.columns; x++)
                        if(map.tiles[1][x][y] == 22 + type)
                            spawnSprite((type + 1) << 24, x * 16, y * 16);

            }
        }
    }

    /**
     * The player's swept box from (x1, y1) to (x2, y2) is widened by half the sprite's bounds and
     * by the player's half width. An extra inside it is collected and its slot freed. An enemy
     * that is not stunned is stomped if the player moved down this frame. Otherwise, outside the
     * 2000 ms hit cooldown, the enemy is knocked back and the player loses sprite.value energy.
     * Only that damaging hit returns true.
     */
    private boolean checkCollision(Sprite sprite, int sprite_num, int x1, int y1, int x2, int y2, long l)
    {
        int left = x1 - sprite.boundRight / 2 - PLAYER_HALF_WIDTH - 1;
        int right = x2 - sprite.boundLeft / 2 + PLAYER_HALF_WIDTH + 1;
        int top = y1 - sprite.boundBottom / 2 - 12;
        int bottom = y2 - sprite.boundTop / 2;
        if(sprite.x < right && sprite.x > left && sprite.y < bottom && sprite.y > top)
            if((sprite.type & TYPE_EXTRA_MASK) != 0)
            {
                collectExtra(sprite.type);
                sprite.type = TYPE_NONE;
            } else
            if((sprite.state & 0x200) == 0)
                if(y2 == playerY && y2 > y1 && sprite.type != TYPE_SOLID && sprite.type != TYPE_LASER)
                {
                    playSound(5, 1, 90);
                    // The stun keeps the old state bits and adds 0x200. When the stun ends,
                    // updateEnemy reads those bits to choose between walking and falling.
                    sprite.setState(l, sprite.state | 0x200);
                    if((sprite.state & 0x80) == 0)
                        sprite.dx /= 10;
                    sprite.dy = 0;
                    enemiesLeft--;
                    stomped = true;
                } else
                if(hitRecently == false)
                {
                    knockBack(sprite, canvas.sign(sprite.x - playerX), l);
                    hitRecently = true;
                    energy -= sprite.value;
                    updateStatus = true;
                    playSound(6, 1, 90);
                    hitTime = l;
                    blinkPhase = 1;
                    return true;
                }
        return false;
    }

    /**
     * Builds the swept box once, at the first visible sprite, then tests each visible sprite. An
     * active tank laser is tested through the shared laserSprite, whose bounds reach from the tank
     * to the view edge. They are doubled because checkCollision halves them. Stops at the first
     * damaging hit, so the player takes at most one hit per frame.
     */
    private boolean checkCollisions(long l)
    {
        boolean set = true;
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;
        for(int i = 0; i < 50; i++)
        {
            Sprite sprite = sprites[i];
            if(sprite.type == TYPE_NONE)
                continue;
            if(isVisible(sprite) == false)
                continue;
            if(set)
            {
                if(prevX < playerX)
                {
                    x1 = prevX;
                    x2 = playerX;
                } else
                {
                    x2 = prevX;
                    x1 = playerX;
                }
                if(prevY < playerY)
                {
                    y1 = prevY;
                    y2 = playerY;
                } else
                {
                    y2 = prevY;
                    y1 = playerY;
                }
                set = false;
            }
            if(checkCollision(sprite, i, x1, y1, x2, y2, l))
                return true;
            if(sprite.type == TYPE_TANK && sprite.state == 64)
            {
                long dt = l - sprite.stateTime;
                if(dt > LASER_START && dt < LASER_END)
                {
                    laserSprite.type = TYPE_LASER;
                    laserSprite.x = sprite.x;
                    laserSprite.y = sprite.y - 8;
                    laserSprite.value = difficulty / 2 + 1;
                    laserSprite.boundTop = -1;
                    laserSprite.boundBottom = 1;
                    int sx = toScreenX(sprite.x);
                    if(sprite.dx > 0)
                    {
                        laserSprite.boundLeft = 0;
                        laserSprite.boundRight = 2 * (canvas.viewRight - sx);
                    } else
                    {
                        laserSprite.boundLeft = 2 * (canvas.viewLeft - sx);
                        laserSprite.boundRight = 0;
                    }
                    if(checkCollision(laserSprite, i, x1, y1, x2, y2, l))
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Draws one 24 px column of a box from image 5. The image's first 24 rows act as three 8 px
     * bands: top edge, a middle band repeated down the column, and bottom edge. border moves the
     * clip and imageOffset moves the image.
     */
    private void drawBoxColumn(int x, int y, int draw_width, int draw_height, int imageOffset, int border)
    {
        canvas.graphics.setClip(x + border, y, 24, 8);
        canvas.drawImage(5, x + imageOffset, y, 0);
        for(int row = 1; row < draw_height / 8 - 1; row++)
        {
            canvas.graphics.setClip(x + border, y + row * 8, 24, 8);
            canvas.drawImage(5, x + imageOffset, y + (row - 1) * 8, 0);
        }

        canvas.graphics.setClip(x + border, (y + draw_height) - 8, 24, 8);
        canvas.drawImage(5, x + imageOffset, (y + draw_height) - 24, 0);
    }

    /**
     * Shows text in pages of two lines inside a box, typing each line one character per refresh.
     * It then blinks a prompt until fire is pressed and moves to the next page until the text runs
     * out. Pausing is disabled meanwhile. At the end the screen is cleared and the status bar
     * marked for redraw.
     */
    private void showDialog(int x, int y, int draw_width, int draw_height, String text)
        throws GameException
    {
        int promptX = x + draw_width - 24;
        int promptY = y + draw_height - 16;
        int bar_len = draw_width - 10;
        int s1 = 0;
        // e1 ends the first line and e2 the second; each new page starts at e2.
        int e1 = findLineEnd(text, s1, bar_len);
        int e2 = findLineEnd(text, e1, bar_len);
        canvas.pauseDisabled = true;
        do
        {
            drawBoxColumn(x, y, draw_width, draw_height, 0, 0);
            drawBoxColumn(x, y, draw_width, draw_height, 1, 1);
            // Fills the interior with columns 24 px apart, each drawn twice with a 1 px shift. The
            // final pair covers the right edge.
            for(int j = 0; j < draw_width - 48; j += 24)
            {
                drawBoxColumn(x, y, draw_width, draw_height, j, j + 24);
                drawBoxColumn(x, y, draw_width, draw_height, j + 1, j + 25);
            }

            drawBoxColumn(x, y, draw_width, draw_height, draw_width - 100, draw_width - 24);
            drawBoxColumn(x, y, draw_width, draw_height, draw_width - 101, draw_width - 25);
            canvas.resetClip();
            canvas.setGray(0);
            for(int i = s1 + 1; i <= e1; i++)
            {
                canvas.graphics.drawSubstring(text, s1, i - s1, x + 6, y + 6, 20);
                refresh();
            }

            if(e1 + 1 < text.length())
            {
                for(int i = e1 + 1; i <= e2; i++)
                {
                    canvas.graphics.drawSubstring(text, e1, i - e1, x + 6, y + 18, 20);
                    refresh();
                }

            }
            do
            {
                // For one second in three the prompt is a filled square; otherwise it is a small
                // red glyph on black.
                if(canvas.now() / 1000L % 3L == 0L)
                {
                    canvas.setGray(255);
                    canvas.graphics.setColor(244, 158, 133);
                    canvas.graphics.fillRect(promptX, promptY, 8, 8);
                } else
                {
                    canvas.setGray(0);
                    canvas.graphics.fillRect(promptX, promptY, 8, 8);
                    canvas.graphics.setColor(255, 0, 0);
                    canvas.graphics.drawLine(promptX + 2, promptY + 1, promptX + 5, promptY + 1);
                    canvas.graphics.drawLine(promptX + 2, promptY + 2, promptX + 2, promptY + 2);
                    canvas.graphics.drawLine(promptX + 2, promptY + 3, promptX + 5, promptY + 3);
                    canvas.graphics.drawLine(promptX + 5, promptY + 4, promptX + 5, promptY + 4);
                    canvas.graphics.drawLine(promptX + 2, promptY + 5, promptX + 5, promptY + 5);
                }
                canvas.setGray(0);
                refresh();
            } while(!isKey(KEY_FIRE, true));
            s1 = e2;
            e1 = findLineEnd(text, s1, bar_len);
            e2 = findLineEnd(text, e1, bar_len);
        } while(s1 < text.length());
        canvas.resetClip();
        canvas.fillGray(0, 0, canvas.width, canvas.height, 0);
        canvas.pauseDisabled = false;
        redrawStatus = true;
    }

    private void showBottomDialog(String text)
        throws GameException
    {
        int dw = canvas.width - 10;
        int dh = 48;
        int cx = canvas.centerX;
        showDialog(cx - dw / 2, canvas.height - dh - 2, dw, dh, text);
    }

    /**
     * Runs the game view without player input for wait ms, drawing with draw_mode 1 (scanlines)
     * and easing the camera. Enemies still move, because drawGame updates the sprites.
     */
    private void playFor(int wait)
        throws GameException
    {
        long time = canvas.now();
        do
        {
            long t2 = canvas.now();
            drawGame(1);
            refresh();
            updateCamera();
            if(t2 - time >= wait)
                break;
        } while(true);
    }

    /**
     * Shows the remaining lives, then counts down from 9 to 0 with one-second messages. Fire or
     * back during any of them returns true; reaching the end returns false.
     */
    private boolean askContinue()
        throws GameException
    {
        showTimedMessage((new StringBuffer()).append(strings.get(19)).append(" (").append(lives).append(")").toString(), 1000);
        for(int i = 9; i >= 0; i--)
            if(showMessageCentered((new StringBuffer()).append(strings.get(20)).append(" ").append(i).toString(), 1000, false))
                return true;

        return false;
    }

    /**
     * Counts cells in the top map layer with id 18 or more (FIRST_ENEMY_TILE).
     */
    private int countEnemies()
    {
        int t = 0;
        for(int column = 0; column < map.columns; column++)
        {
            for(int y = 0; y < map.rows; y++)
            {
                int type = map.tiles[map.layerCount() - 1][column][y];
                if(type >= 18)
                    t++;
            }

        }

        return t;
    }

    /**
     * Counts paintable ground in layer 0; the result becomes paintTotal, the level's goal.
     */
    private int countPaintable()
    {
        int total = 0;
        for(int column = 0; column < map.columns; column++)
        {
            for(int y = 0; y < map.rows; y++)
            {
                int type = map.tiles[0][column][y];
                if(isPaintable(type))
                    total++;
            }

        }

        return total;
    }

    /**
     * Turns layer-1 markers into sprites: 18 tank, 19 and 21 police, 20 biker, 22 the first extra.
     * Markers below 23 are cleared so they are not spawned again; higher ids stay for
     * collectExtra.
     */
    private void spawnLevelSprites()
    {
        for(int column = 0; column < map.columns; column++)
        {
            for(int row = 0; row < map.rows; row++)
            {
                byte tile = map.tiles[1][column][row];
                if(tile > 0)
                {
                    int x = column * 16;
                    int y = row * 16;
                    if(tile == 18)
                        spawnSprite(TYPE_TANK, x, y);
                    if(tile == 19)
                        spawnSprite(TYPE_POLICE, x, y);
                    if(tile == 20)
                        spawnSprite(TYPE_BIKER, x, y);
                    if(tile == 21)
                        spawnSprite(TYPE_POLICE, x, y);
                    if(tile == 22)
                        spawnSprite(TYPE_EXTRA_1, x, y);
                    if(tile < 23)
                        map.tiles[1][column][row] = 0;
                }
            }

        }

    }

    /**
     * Frees the image slots from 57 upward, then builds a new TileMap over the view. Map names use
     * two digits, so level 7 loads /pics/map07.MAP. The tile image is tile1 to tile4 by tileset.
     * The counts are taken before spawnLevelSprites clears the markers.
     */
    private void loadLevel()
        throws GameException
    {
        for(int j = 57; j < canvas.images.length; j++)
            canvas.freeImage(j);

        if(map != null)
            map.release();
        map = new TileMap(canvas, canvas.viewLeft, canvas.viewTop, canvas.viewRight, canvas.viewBottom);
        map.loadMap((new StringBuffer()).append("/pics/map").append(level / 10).append(level % 10).append(".MAP").toString(), level, 2);
        showProgress(80);
        map.loadTileset((new StringBuffer()).append("/pics/tile").append(tileset + 1).append(".png").toString(), 57);
        enemiesLeft = countEnemies();
        paintTotal = countPaintable();
        paintedCount = 0;
        showProgress(85);
        if(tileset == 0)
            map.setBackground(2, 20, 50);
        if(tileset == 1)
            map.setBackground(66, 0, 0);
        if(tileset == 2)
            map.setBackground(180, 202, 205);
        if(tileset == 3)
            map.setBackground(30, 10, 10);
        spawnLevelSprites();
    }

    /**
     * Makes the current position both the jump origin and the previous position, so the first
     * updatePlayer and checkCollisions see no movement.
     */
    void resetPlayer()
    {
        hitRecently = false;
        playerFlag = false;
        stomped = false;
        jumpStartX = playerX;
        jumpStartY = playerY;
        prevX = playerX;
        prevY = playerY;
        playerState = 0;
        facing = FACE_RIGHT;
    }

    /**
     * Seconds left is timeLimit minus whole seconds since levelStart. The status bar is flagged
     * only when the value changes, and the timer stops once the player is dead.
     */
    private void updateTimer(long l)
    {
        if((playerState & 0x100) != 0)
            return;
        int t = (int)(timeLimit - (l - levelStart) / 1000L);
        if(t != timeLeft)
        {
            timeLeft = t;
            updateStatus = true;
        }
    }

    /**
     * Runs once per frame. Zero or negative energy, or time at exactly 0, sets the dead state
     * (256, bit 0x100) and stamps actionTime. The fade and the 3000 ms wait in playLevel are
     * measured from that stamp.
     */
    private void checkDeath()
    {
        long l = canvas.now();
        if((playerState & 0x100) != 0)
            return;
        if(energy <= 0 || timeLeft == 0)
        {
            playerState = 256;
            actionTime = l;
            hitRecently = false;
            redrawStatus = true;
            return;
        } else
        {
            return;
        }
    }

    /**
     * Shows the cause of death, then offers a continue if lives remain. Continuing costs a life,
     * clears collected extras, refills energy and returns true, so playGame replays the same
     * level. Otherwise it shows game over and returns false.
     */
    private boolean handleDeath(long time)
        throws GameException
    {
        playSound(4, 1, 100);
        if(energy <= 0)
            showTimedMessage(strings.get(21), 3000);
        else
        if(timeLeft == 0)
            showTimedMessage(strings.get(22), 3000);
        if(lives > 0 && askContinue())
        {
            canvas.stopSound(4);
            lives--;
            for(int i = 0; i < extrasCollected.length; i++)
                extrasCollected[i] = false;

            energy = maxEnergy;
            redrawStatus = true;
            return true;
        } else
        {
            showTimedMessage(strings.get(18), 3000);
            canvas.stopSound(4);
            return false;
        }
    }

    /**
     * Draws the low digits of number left to right, most significant first, advancing by each
     * digit's width from DIGIT_FRAMES. 42 with 3 digits draws 0, 4, 2, and leading zeros are kept.
     */
    void drawNumber(int x, int y, int number, int digits)
    {
        for(int i = digits; i > 0; i--)
        {
            int mask = 1;
            for(int j = 0; j < i - 1; j++)
                mask *= 10;

            int value = (number / mask) % 10;
            canvas.drawFrame(56, x, y, value, DIGIT_FRAMES, 0);
            x += DIGIT_FRAMES[value][2];
        }

        canvas.graphics.setColor(255, 255, 255);
    }

    /**
     * Draws collected extras as runs. For each run of consecutive collected entries, image 8 is
     * clipped from the run's first offset to the offset after its last. Entries 1 and 2 give
     * columns 5 to 14.
     */
    void drawExtras(int dx, int dy)
    {
        for(int i = 0; i < extrasCollected.length; i++)
        {
            if(extrasCollected[i] == false)
                continue;
            short s1 = EXTRA_OFFSETS[i];
            int next = 0;
            try
            {
                for(; i < extrasCollected.length && extrasCollected[i]; i++);
            }
            catch(Exception exception) { }
            short e1 = EXTRA_OFFSETS[i];
            canvas.graphics.setClip(dx + s1, 0, e1 - s1, canvas.height);
            canvas.drawImage(8, dx, dy, 0);
        }

    }

    /**
     * With setup it clears behind the status image if the image is narrower than the screen, then
     * draws it and the extras. Both modes then redraw the painted percentage, the time left and
     * the energy bar. A black rectangle hides the lost part of the 67 px bar: energy 60 of 80
     * gives v 50 and covers 17 px.
     */
    void drawStatus(boolean setup, long l)
    {
        int right = canvas.centerX - 64;
        int top = statusY + 1;
        if(setup)
        {
            if(statusWidth < canvas.width)
                canvas.fillGray(0, top, canvas.width, 44, 0);
            canvas.drawImage(15, canvas.centerX - 64, top, 0);
            top -= 2;
            drawExtras(right + 51, top + 13);
        } else
        {
            top -= 2;
        }
        canvas.setGray(0);
        // Below 100% the percentage is drawn with two digits; once paintedCount reaches paintTotal
        // it shows 100 with three.
        if(paintedCount < paintTotal)
            drawNumber(right + 34, top + 14, (paintedCount * 100) / paintTotal, 2);
        else
            drawNumber(right + 34, top + 14, 100, 3);
        canvas.resetClip();
        drawNumber(right + 87, top + 14, timeLeft, 3);
        canvas.resetClip();
        canvas.setGray(0);
        int v = (energy * 67) / maxEnergy;
        canvas.resetClip();
        canvas.graphics.fillRect(right + 31 + v, top + 6, 67 - v, 5);
        redrawStatus = false;
        updateStatus = false;
    }

    /**
     * Level 10 gets 220 seconds and every other level 190. The spawn point comes from the map,
     * using the middle column and the bottom row.
     */
    private void placePlayer()
    {
        int cx = map.columns / 2;
        int cy = map.rows - 1;
        if(level == 10)
            timeLimit = 220L;
        else
            timeLimit = 190L;
        playerX = map.spawnX(cx);
        playerY = map.spawnY(cy);
    }

    private void levelComplete()
        throws GameException
    {
        playSound(3, 1, 100);
        canvas.setGray(0);
        showTimedMessage(strings.get(23), 3000);
    }

    /**
     * Shows the player idle for 5 s and marks the chosen character completed. It builds the ending
     * text from string 53, the character name (string 32 plus index) and string 49. A second
     * message follows only when all four characters are complete.
     */
    private void gameComplete()
        throws GameException
    {
        boolean all = true;
        playerState = 0;
        facing = FACE_RIGHT;
        playFor(5000);
        smartCompleted[selectedSmart - 1] = true;
        for(int i = 0; i < 4; i++)
            all &= smartCompleted[i];

        showBottomDialog((new StringBuffer()).append(strings.get(53)).append(" ").append(strings.get(32 + selectedSmart - 1)).append(" ").append(strings.get(49)).toString());
        if(all)
            showBottomDialog(strings.get(54));
    }

    private boolean allExtrasCollected()
    {
        for(int i = 0; i < extrasCollected.length; i++)
            if(extrasCollected[i] == false)
                return false;

        return true;
    }

    /**
     * Collecting all extras grants a life and full energy, then clears the set so the next level
     * starts with none.
     */
    private void extrasBonus()
        throws GameException
    {
        showTimedMessage(strings.get(55), 2000);
        showTimedMessage(strings.get(56), 2000);
        showTimedMessage(strings.get(30), 3000);
        lives++;
        showTimedMessage(strings.get(16), 3000);
        energy = maxEnergy;
        for(int i = 0; i < extrasCollected.length; i++)
            extrasCollected[i] = false;

    }

    /**
     * Returns true to go on: to the next level, or to retry the same one after a continue. Returns
     * false to go back to the menu.
     */
    private boolean playLevel()
        throws GameException
    {
        // Tilesets cycle through four, so levels 1, 5 and 9 use tileset 0.
        tileset = (level - 1) % 4;
        long time = canvas.now();
        // Clears all 50 sprites before loadLevel spawns the new level's sprites.
        for(int i = 0; i < 50; i++)
        {
            Sprite sprite = sprites[i];
            sprite.clear(time);
        }

        for(int i = 0; i < extrasCollected.length; i++)
            extrasCollected[i] = false;

        canvas.resetView();
        loadLevel();
        placePlayer();
        resetPlayer();
        lastTile = -1;
        levelStart = canvas.now();
        // One hundred calls settle the eased camera on the player before the first frame, each
        // closing a fifth of the remaining gap.
        for(int i = 0; i < 100; i++)
            updateCamera();

        shownTime = -1;
        timeLeft = (int)timeLimit;
        redrawStatus = true;
        canvas.repaintArea(0, 0, canvas.width, canvas.height);
        playSound(2, 1, 100);
        showTimedMessage((new StringBuffer()).append(strings.get(15)).append(" ").append(level).toString(), 500);
        if(level == LAST_LEVEL)
            showTimedMessage(strings.get(47), 500);
        // levelStart is taken again after the intro messages, so their time does not count against
        // the limit.
        levelStart = canvas.now();
        resumeGame(false);
        canvas.pauseDisabled = false;
        boolean isFinished;
        do
        {
            long t2 = canvas.now();
            updateTimer(t2);
            checkDeath();
            if(canvas.graphics != null)
            {
                try
                {
                    drawGame(0);
                }
                catch(Exception exception1) { }
            }
            // A NullPointerException from refresh is ignored, but a GameException still leaves the
            // loop.
            try
            {
                refresh();
            }
            catch(NullPointerException exception) { }
            Thread.yield();
            // Input is ignored while dead, but the loop keeps drawing the fade.
            if((playerState & 0x100) == 0)
                updatePlayer();
            updateCamera();
            if(isKey(KEY_EXIT, true))
                return false;
            // DEATH_DELAY (3000 ms) after death, the level view is suspended and the continue
            // prompt takes over.
            if((playerState & 0x100) != 0 && t2 - actionTime > 3000L)
            {
                suspendGame(false);
                canvas.pauseDisabled = true;
                return handleDeath(t2);
            }
            isFinished = allExtrasCollected();
        } while(paintedCount != paintTotal && !isFinished);
        if(isFinished)
        {
            extrasBonus();
            redrawStatus = true;
        }
        suspendGame(false);
        canvas.pauseDisabled = true;
        if(level == LAST_LEVEL)
        {
            gameComplete();
            return false;
        }
        level++;
        levelComplete();
        if(hasExtra)
        {
            showMessageCentered(strings.get(46), 3000, false);
            return false;
        }
        System.out.println((new StringBuffer()).append("last_time_printed=").append(timeLeft).toString());
        return true;
    }

    /**
     * Swaps menu resources for game ones and starts at level 1 with one life and 80 energy. Levels
     * are played until playLevel returns false. A GameException, such as one from the pause menu,
     * stops the map and unloads it here. Either way, settings are saved and menu resources are
     * loaded again, since freeAll dropped them.
     */
    private void playGame()
        throws GameException
    {
        canvas.stopSound(1);
        freeAll();
        loadGameResources();
        lives = 1;
        level = 1;
        hitRecently = false;
        maxEnergy = 40 * 2;
        energy = maxEnergy;
        canvas.pauseDisabled = false;
        try
        {
            do
                if(!playLevel())
                    break;
            while(true);
        }
        catch(GameException gameexception)
        {
            map.stopAnimation();
            unloadLevel();
            canvas.initGraphics(false, this);
        }
        canvas.pauseDisabled = true;
        unloadLevel();
        saveSettings();
        loadMenuResources(false);
    }

    /**
     * Turns the heading in degrees from menuSprite.value into a velocity: dx from sin and dy from
     * negative cos, each halved.
     */
    void updateMenuSpriteSpeed()
    {
        menuSprite.dx = canvas.sin(menuSprite.value) / 2;
        menuSprite.dy = -canvas.cos(menuSprite.value) / 2;
    }

    void drawMenuBackground()
    {
        drawBackground(true);
    }

    /**
     * Leaves a trail by painting a half-size rectangle into the overlay at the sprite's position.
     * The colour depends on alpha, which grows with squared distance from the screen centre up to
     * 200. When the sprite leaves the screen in its direction of travel, it restarts at a random
     * edge with heading 225 - 90 * edge plus 0 to 89 degrees. The overlay is blitted, then the
     * sprite drawn, mirrored when moving left.
     */
    void drawBackground(boolean drawSprite)
    {
        int flags = 0;
        long cur_time = canvas.now();
        boolean new_sprite = false;
        int sprite_width = PLAYER_FRAMES[0][2];
        int spriteHeight = PLAYER_FRAMES[0][3];
        int dx = menuSprite.x - canvas.centerX;
        int dy = menuSprite.y - canvas.centerY;
        long alpha = ((dx * dx + dy * dy) * 255) / (canvas.centerX * canvas.centerY);
        if(alpha > 200L)
            alpha = 200L;
        overlayGraphics.setColor((int)(200L - alpha) + 50, (int)(100L - alpha / 2L) + 10, (int)(100L - alpha / 2L));
        overlayGraphics.fillRect(menuSprite.x, menuSprite.y, sprite_width / 2, spriteHeight / 2);
        menuSprite.update(cur_time);
        if((menuSprite.dx < 0 && menuSprite.x < -sprite_width / 2) || (menuSprite.dy < 0 && menuSprite.y < -spriteHeight / 2) || (menuSprite.dx > 0 && menuSprite.x > canvas.width) || (menuSprite.dy > 0 && menuSprite.y > canvas.height))
            new_sprite = true;
        if(new_sprite)
        {
            menuSprite.reset(cur_time);
            int edge = canvas.random(4);
            menuSprite.image = 25;
            int angle = canvas.random(90) + 225 - edge * 90;
            if(angle < 0)
                angle += 360;
            menuSprite.value = angle;
            if(edge == 0)
                menuSprite.startY = -spriteHeight;
            if(edge == 1)
                menuSprite.startX = canvas.width;
            if(edge == 2)
                menuSprite.startY = canvas.height;
            if(edge == 3)
                menuSprite.startX = -sprite_width;
            if(edge % 2 == 0)
                menuSprite.startX = canvas.random(canvas.width);
            else
                menuSprite.startY = canvas.random(canvas.height);
            updateMenuSpriteSpeed();
            menuSprite.update(cur_time);
        }
        canvas.drawImage(55, 0, 0, 0);
        if(menuSprite.dx > 0)
            flags = 0;
        else
            flags = 2;
        if(drawSprite)
        {
            canvas.drawFrame(menuSprite.image, menuSprite.x, menuSprite.y, 0, PLAYER_FRAMES, flags);
            canvas.resetClip();
        }
    }

    /**
     * Builds the menu frame from image 2 on top, repeated image 1 covering menuCount font lines
     * (the last piece clipped), and image 3 below. Item text starts 30 px right of cx. Markers are
     * two squares that oscillate on either side of the selected row.
     */
    void drawMenu(int cx, int cy, boolean drawMarkers)
    {
        long time = canvas.now();
        int original_y = cy;
        int centerHeight = canvas.images[1].getHeight();
        canvas.drawImage(2, cx, cy, 0);
        cy += 8;
        int i;
        for(i = 0; i < menuCount * fontHeight - centerHeight; i += centerHeight)
        {
            canvas.drawImage(1, cx, cy, 0);
            cy += centerHeight;
        }

        int space = (menuCount * fontHeight - i) + 1;
        canvas.graphics.setClip(0, cy, canvas.width, space);
        canvas.drawImage(1, cx, cy, 0);
        canvas.resetClip();
        // Halving and then doubling rounds the text height down to an even number.
        int t = original_y + 8 + ((menuCount * fontHeight) / 2) * 2;
        canvas.drawImage(3, cx, t, 0);
        cy = original_y + 8;
        for(i = 0; i < menuCount; i++)
        {
            // The item that is the same String object as strings.get(6) blinks, hidden for one 200
            // ms tick in three.
            if(menuItems[i] != strings.get(6) || (time / 200L) % 3L > 0L)
                canvas.drawText(1, cx + 30, cy, menuItems[i]);
            cy += fontHeight;
        }

        if(drawMarkers)
        {
            int width = canvas.images[1].getWidth();
            for(int n = 0; n < 2; n++)
            {
                int wave = canvas.sin((int)((time / 4L - 180 * n) % 360L));
                int x2 = cx + 2 - (wave / 25 - n * 51);
                int y2 = original_y + 8 + fontHeight * menuIndex;
                canvas.graphics.setColor(0, 0, 0);
                canvas.graphics.fillRect(x2, y2, 5, 5);
                canvas.graphics.setColor(canvas.abs(wave) + 100, 0, 0);
                canvas.graphics.fillRect(x2 + 1, y2 + 1, 3, 3);
                canvas.graphics.setColor(0, 0, 0);
            }

            canvas.resetClip();
        }
    }

    void drawTitle(int y)
    {
        canvas.drawImage(9, canvas.centerX - canvas.images[9].getWidth() / 2, y, 0);
    }

    /**
     * Finds where a line starting at s1 must break to fit bar_len px. It starts 5 characters in
     * and extends until the text is too wide, remembering the last space (stepping past it unless
     * near the end) and breaking there if one was seen. Without a space it breaks at the last
     * length that fits. A remainder that fits returns the text length.
     */
    private int findLineEnd(String text, int s1, int bar_len)
    {
        Font font = canvas.graphics.getFont();
        int l = text.length();
        int i = s1 + 5;
        int s2 = -1;
        do
        {
            if(i >= l)
                return l;
            if(text.charAt(i) == ' ' && i != s1)
            {
                s2 = i;
                if(s2 < text.length() - 2)
                    s2++;
            }
            i++;
        } while(font.stringWidth(text.substring(s1, i)) < bar_len);
        if(s2 >= 0)
            return s2;
        int e1;
        for(e1 = s1; font.stringWidth(text.substring(s1, ++e1)) < bar_len; );
        return e1 - 1;
    }

    /**
     * Shows a text resource full-screen until fire, back or select. Lines are wrapped in two
     * passes: the first counts wrapped lines to size items, the second fills it. Help scrolls a
     * screenful per up or down press; about scrolls by itself until it reaches an end. The screen
     * is redrawn only when the offset changes.
     */
    void showTextFile(String name, boolean scrollByKeys, boolean append_version)
        throws GameException
    {
        if(canvas.resourceExists(name) == false)
        {
            System.out.println((new StringBuffer()).append("Error: ").append(name).toString());
            return;
        }
        // With duration 0 the message shows string 14 only for messageOpenTime.
        showMessageAt(strings.get(14), canvas.centerX, canvas.centerY, 0);
        String lines[] = strings.loadText(name);
        // The eighth line of the text gets the MIDlet-Version property appended.
        if(append_version)
            lines[7] = (new StringBuffer()).append(lines[7]).append(getAppProperty("MIDlet-Version")).toString();
        String items[] = new String[1];
        for(int pass = 0; pass < 2; pass++)
        {
            int n = 0;
            for(int i = 0; i < lines.length; i++)
            {
                int l = 0;
                do
                {
                    int l2 = findLineEnd(lines[i], l, canvas.width - 10);
                    if(pass > 0)
                        items[n] = lines[i].substring(l, l2);
                    l = l2;
                    n++;
                } while(l < lines[i].length());
            }

            if(pass == 0)
                items = new String[n];
        }

        int h = canvas.graphics.getFont().getHeight();
        int jump = canvas.height / h * h;
        int limit = 800;
        long time_from = canvas.now();
        // max_offset lets the last lines scroll up until they end 30 px above the bottom edge.
        int max_offset = items.length * h - canvas.height + 30;
        int offset_from = 0;
        int auto = !scrollByKeys ? 1 : 0;
        int offset = -1;
        do
        {
            long time_to = canvas.now();
            int last_offset = offset;
            // With auto set to 1 the offset grows by h px every 800 ms from offset_from. Key
            // presses restart that base at offset plus or minus jump, which is the screen height
            // rounded down to whole lines.
            offset = (int)(auto * (time_to - time_from) * h / limit) + offset_from;
            if(offset < 0 || offset > max_offset)
            {
                if(offset > max_offset)
                    offset = max_offset;
                if(offset < 0)
                    offset = 0;
                auto = 0;
                offset_from = offset;
                time_from = time_to;
            }
            if(scrollByKeys)
            {
                if(isKey(KEY_DOWN, true))
                {
                    time_from = time_to;
                    offset_from = offset + jump;
                }
                if(isKey(KEY_UP, true))
                {
                    time_from = time_to;
                    offset_from = offset - jump;
                }
            }
            if(last_offset != offset)
            {
                canvas.fillColor(0, 0, canvas.width, canvas.height, 255, 170, 153);
                canvas.setGray(0);
                for(int i = 0; i < items.length; i++)
                {
                    int y = i * h - offset;
                    // Partly visible lines are drawn only when soft keys are not used as fire;
                    // otherwise the bottom line slot stays blank.
                    if(y >= 0 && y < canvas.height - h || (GameCanvas.softKeysAsFire == false && y > -h && y < canvas.height))
                        canvas.graphics.drawString(items[i], 5, y, 20);
                }

            }
            refresh();
            Thread.yield();
        } while(!(isKey(KEY_FIRE, true) || backPressed() || selectPressed()));
        items = null;
        System.gc();
    }

    void showAbout()
        throws GameException
    {
        showTextFile("/game_about.txt", false, true);
    }

    void showHelp()
        throws GameException
    {
        showTextFile("/game_help.txt", true, false);
    }

    private void drawArrows(int center_x, int y, boolean left, boolean right)
    {
        if(left)
            canvas.drawCell(7, center_x, y, 0, 7, 0);
        if(right)
            canvas.drawCell(7, center_x, y, 1, 7, 0);
    }

    /**
     * Character selection: left and right move among 1 to 4 without wrapping. Fire or select
     * starts a one-second fade, after which difficulty = choice + 1 and selectedSmart = choice;
     * back returns false. The chosen character jumps on a sine arc that restarts when the choice
     * changes, and the others bob 1 px.
     */
    private boolean selectSmart()
        throws GameException
    {
        long select_from = 0L;
        int halfWidth = canvas.images[5].getWidth() / 2;
        drawMenuBackground();
        showTimedMessage(strings.get(31), 1500);
        int result = 1;
        menuIndex = 1;
        canvas.setGray(0);
        long time = canvas.now();
        do
        {
            long t = canvas.now() - time;
            drawBackground(false);
            int bar_y = canvas.centerY;
            menuItems[0] = strings.get(31 + result);
            if(smartCompleted[result - 1])
                menuItems[1] = strings.get(52);
            else
                menuItems[1] = strings.get(40);
            menuCount = 2;
            drawMenu(canvas.width / 2 - 30, bar_y, false);
            drawSoftKeys(strings.get(12), strings.get(45));
            int arrow_x = canvas.centerX - halfWidth;
            int arrow_y = canvas.centerY - 33;
            canvas.drawImage(5, arrow_x, arrow_y, 0);
            arrow_x += 2;
            arrow_y += 3;
            for(int i = 0; i < 4; i++)
            {
                int frame = 0;
                int off_y = 0;
                if(result == i + 1)
                {
                    int dist = canvas.sin((int)((t * 180L / 800L + 270L) % 360L));
                    if(dist > 0)
                    {
                        frame = 2;
                        off_y = (dist * 16) / 100;
                    } else
                    {
                        frame = 0;
                        off_y = 0;
                    }
                } else
                {
                    off_y = -(int)((t / 500L) % 2L);
                    frame = 0;
                }
                canvas.drawFrame(25, arrow_x + i * 24, arrow_y - off_y, frame, PLAYER_FRAMES, 0);
            }

            int off_y = canvas.abs(canvas.sin((int)(t / 10L % 360L))) / 10;
            drawArrows(5 + off_y, arrow_y + 8, result > 1, false);
            drawArrows(canvas.width - 12 - off_y, arrow_y + 8, false, result < 4);
            canvas.resetClip();
            if(select_from == 0L)
            {
                int prev = result;
                if(isKey(KEY_LEFT, true))
                    if(--result < 1)
                        result = 1;
                if(isKey(KEY_RIGHT, true))
                    if(++result > 4)
                        result = 4;
                if(prev != result)
                    time = canvas.now();
                if(isKey(KEY_FIRE, true) || selectPressed())
                    select_from = canvas.now();
                if(isKey(KEY_BACK, true) || backPressed())
                    return false;
            } else
            {
                long dt = canvas.now() - select_from;
                if(dt > 1000L)
                {
                    difficulty = result + 1;
                    selectedSmart = result;
                    System.out.println((new StringBuffer()).append("game_difficult=").append(difficulty).append(" selected_smart=").append(selectedSmart).toString());
                    return true;
                }
                // Fade: line spacing 7 at selection, falling to 1 at 1000 ms.
                drawScanlines(7 - (int)dt * 6 / 1000, 0, 0, 0, true);
            }
            refresh();
        } while(true);
    }

    /**
     * Draws the back label at the bottom left and the select label at the bottom right, each over
     * a piece of menu frame positioned from the wider label.
     */
    void drawSoftKeys(String back, String select)
    {
        Font font = canvas.graphics.getFont();
        int bs = font.stringWidth(back);
        int ss = font.stringWidth(select);
        int strWidth;
        if(bs > ss)
            strWidth = bs;
        else
            strWidth = ss;
        int b = (strWidth - canvas.images[2].getWidth()) + 6;
        int s = canvas.width - strWidth - 6;
        int y = canvas.height - fontHeight - 8;
        canvas.drawImage(2, b, y, 0);
        canvas.drawImage(1, b, y + 8, 0);
        canvas.drawLabel(0, 2, canvas.height - fontHeight, back);
        canvas.drawImage(2, s, y, 0);
        canvas.drawImage(1, s, y + 8, 0);
        canvas.drawLabel(0, canvas.width - ss - 2, canvas.height - fontHeight, select);
    }

    boolean selectPressed()
    {
        return canvas.isCommandPressed(22);
    }

    boolean backPressed()
    {
        return canvas.isCommandPressed(21);
    }

    /**
     * Rebuilds the item list every frame, because the sound item's text and the optional extra
     * item can change. menuIndex indexes this list, so each action compares the selected text with
     * the string table. Returns only when the exit item is chosen.
     */
    void mainMenu()
        throws GameException
    {
        boolean selected = false;
        long time = canvas.now();
        loadMenuResources(true);
        playSound(1, -1, 100);
        playSound(1, -1, 100);
        do
        {
            if(selected)
                break;
            int n = 0;
            menuItems[n++] = strings.get(2);
            if(GameCanvas.soundSupported)
                menuItems[n++] = (new StringBuffer()).append(strings.get(8)).append(" ").append(soundOn ? strings.get(9) : strings.get(10)).toString();
            menuItems[n++] = strings.get(4);
            menuItems[n++] = strings.get(5);
            if(hasExtra)
                menuItems[n++] = strings.get(6);
            menuItems[n++] = strings.get(7);
            menuCount = n;
            drawMenuBackground();
            int menuY;
            // Screens shorter than 120 px skip the title and put the menu at the top.
            if(canvas.height < 120)
            {
                menuY = 0;
            } else
            {
                drawTitle(canvas.height / 16);
                menuY = (canvas.height - (menuCount + 1) * fontHeight) - 8;
            }
            drawMenu(canvas.centerX - 30, menuY, true);
            // On screens 90 px tall or less the soft-key labels show only one second in three.
            if(canvas.height > 90 || (canvas.now() - time) / 1000L % 3L == 0L)
                drawSoftKeys(strings.get(12), strings.get(45));
            refresh();
            Thread.yield();
            updateMenuInput();
            if(isKey(KEY_FIRE, true) || selectPressed())
            {
                String item = menuItems[menuIndex];
                if(item.equals(strings.get(2)))
                {
                    if(selectSmart())
                        playGame();
                    playSound(1, -1, 100);
                }
                // startsWith is needed because the sound item carries an on or off suffix.
                if(item.startsWith(strings.get(8)))
                {
                    soundOn = !soundOn;
                    if(soundOn)
                        playSound(1, -1, 100);
                    else
                        canvas.stopSound(1);
                }
                if(item.equals(strings.get(4)))
                {
                    showAbout();
                    menuIndex = 0;
                }
                if(item.equals(strings.get(5)))
                {
                    showHelp();
                    menuIndex = 0;
                }
                if(item.equals(strings.get(6)))
                    ;
                if(item.equals(strings.get(7)))
                    selected = true;
            }
        } while(true);
    }

    /**
     * Shows the character picture from slot 21, which showIntro loaded, with a bobbing prompt
     * until fire is pressed. It then frees that picture, the info box and the title.
     */
    void splashScreen()
        throws GameException
    {
        boolean end = false;
        int cx = canvas.centerX;
        canvas.loadImage(5, "/pics/info_message.png");
        int halfWidth = canvas.images[5].getWidth() / 2;
        int info_y = canvas.height / 5 * 4;
        if(info_y > canvas.height - 20)
            info_y = canvas.height - 20;
        boolean force_clear = canvas.images[21].getWidth() < canvas.width || canvas.images[21].getHeight() < canvas.height;
        long time = canvas.now();
        do
        {
            long t = canvas.now() - time;
            if(force_clear)
                canvas.graphics.fillRect(0, 0, canvas.width, canvas.height);
            canvas.drawImage(21, canvas.centerX - canvas.images[21].getWidth() / 2, 0, 0);
            // On screens 100 px tall or less the prompt is hidden for one 500 ms tick in four.
            if(canvas.height > 100 || t / 500L % 4L > 0L)
            {
                int fade = canvas.sin((int)(t / 10L % 360L)) / 20;
                canvas.drawImage(5, cx - halfWidth, info_y + fade, 0);
                canvas.drawText(0, cx, info_y + fade + 6, strings.get(11));
            }
            refresh();
            Thread.yield();
            if(isKey(KEY_FIRE, true))
                end = true;
        } while(!end);
        canvas.freeImage(21);
        canvas.freeImage(5);
        canvas.freeImage(9);
        System.gc();
    }

    /**
     * Opens the ZenmeTorData store, writes the default string as the first record if the store is
     * empty, and reads record 1. Each character minus 48 gives a value: index 0 is sound, indexes
     * 1 to 4 the completed characters. If the store cannot be opened or read, the default is used,
     * giving sound on and nothing completed.
     */
    void loadSettings()
    {
        String data = "100000000000000";
        if(canvas.openStore("ZenmeTorData"))
        {
            if(canvas.recordCount() == 0)
                canvas.addRecord("", data);
            try
            {
                data = canvas.readRecord(1);
                System.out.println((new StringBuffer()).append("Load saved data: ").append(data).toString());
            }
            catch(Exception exception) { }
        }
        saveData = data.getBytes();
        for(int i = 0; i < saveData.length; i++)
            saveData[i] -= 48;

        if(saveData[0] == 0)
            soundOn = false;
        else
            soundOn = true;
        for(int i = 0; i < 4; i++)
            if(saveData[i + 1] == 0)
                smartCompleted[i] = false;
            else
                smartCompleted[i] = true;

    }

    /**
     * Copies the sound and completion flags into saveData, converts it to ASCII digits for
     * setRecord on record 1, then converts it back so saveData stays in 0/1 form.
     */
    void saveSettings()
    {
        int i = 0;
        if(soundOn)
            saveData[0] = 1;
        else
            saveData[0] = 0;
        for(i = 0; i < 4; i++)
            if(smartCompleted[i])
                saveData[i + 1] = 1;
            else
                saveData[i + 1] = 0;

        // getNextRecordID acts as a probe: if it throws, for example because the store is not
        // open, nothing is written.
        try
        {
            canvas.store.getNextRecordID();
        }
        catch(Exception exception) {
            return;
        }
        try
        {
            // Record store exceptions from here on are caught and ignored.
            for(i = 0; i < saveData.length; i++)
                saveData[i] += 48;

            for(i = 0; i < saveData.length; i++)
                System.out.print((new StringBuffer()).append(saveData[i]).append(", ").toString());

            System.out.println("");
            canvas.store.setRecord(1, saveData, 0, saveData.length);
            for(i = 0; i < saveData.length; i++)
                saveData[i] -= 48;

            return;
        }
        catch(RecordStoreNotOpenException recordstorenotopenexception) { }
        catch(InvalidRecordIDException invalidrecordidexception) { }
        catch(RecordStoreException recordstoreexception) { }
        return;
    }

    void closeStore()
    {
        try
        {
            canvas.store.closeRecordStore();
        }
        catch(Exception exception)
        {
            return;
        }
        return;
    }

    void deleteStore()
    {
        try
        {
            RecordStore.deleteRecordStore("ZenmeTorData");
        }
        catch(Exception exception)
        {
            return;
        }
        return;
    }

    /**
     * Draws the character picture and animates the title as 3 px strips whose sine offsets fade
     * out linearly over 8 s; tx counts from 0 to 1000, one step per 8 ms. The fill colour for
     * screens the picture does not cover darkens from 200 to 0. Ends with a one-second busy wait.
     */
    public void showIntro()
        throws GameException
    {
        canvas.loadImage(21, "/pics/chara_full.png");
        loadTitle();
        int charaWidth = canvas.images[21].getWidth();
        boolean must_cls = canvas.images[21].getWidth() < canvas.width || canvas.images[21].getHeight() < canvas.height;
        long time = canvas.now();
        int picture_x = canvas.centerX - canvas.images[9].getWidth() / 2;
        int tx = 0;
        int w = canvas.images[9].getWidth();
        do
        {
            int brightness = (1000 - tx) / 5;
            canvas.graphics.setColor(brightness, brightness, brightness);
            if(must_cls)
                canvas.graphics.fillRect(0, 0, canvas.width, canvas.height);
            canvas.drawImage(21, canvas.centerX - charaWidth / 2, 0, 0);
            tx = (int)(canvas.now() - time) / 8;
            int title_y;
            if(canvas.height > 100)
                title_y = canvas.height / 3;
            else
                title_y = 10;
            for(int x = 0; x < w; x += 3)
            {
                canvas.graphics.setClip(canvas.centerX - w / 2 + x, 0, 3, canvas.height);
                drawTitle(title_y + (((1000 - tx) * canvas.sin(((tx * 1440) / 1000 + x * 2) % 360)) / 4000));
            }

            canvas.resetClip();
            refresh();
        } while(tx < 1000);
        canvas.setGray(0);
        busyWait(1000L);
    }

    /**
     * Loads the logo directly from a resource and skips the screen if loading fails. The logo
     * waves in 3 px strips, settling over slide_time - 2000 ms, then holds still until slide_time
     * ms. 8000 gives a 6000 ms wave and 2 s still.
     */
    void showLogo(String filename, int slide_time)
        throws GameException
    {
        int slide = slide_time - 2000;
        Image img;
        try
        {
            img = Image.createImage(filename);
        }
        catch(IOException ioexception)
        {
            System.out.println((new StringBuffer()).append("Error: ").append(filename).toString());
            return;
        }
        long time = canvas.now();
        int h = img.getHeight();
        int w = img.getWidth();
        int x = canvas.centerX - w / 2;
        int y = canvas.centerY - h / 2;
        canvas.setGray(0);
        canvas.graphics.fillRect(0, 0, canvas.width, canvas.height);
        do
        {
            int tx = (int)(canvas.now() - time) * 1000 / slide;
            if(tx > 1000)
                tx = 1000;
            canvas.graphics.fillRect(x, 0, w, canvas.height);
            for(int sx = 0; sx < w; sx += 3)
            {
                canvas.graphics.setClip(canvas.centerX - w / 2 + sx, 0, 3, canvas.height);
                canvas.graphics.drawImage(img, x, y + ((1000 - tx) * canvas.sin(((tx * 1440) / 1000 + sx * 4) % 360)) / 4000, 20);
            }

            canvas.resetClip();
            refresh();
        } while(canvas.now() - time < slide_time);
        img = null;
        System.gc();
    }

    /**
     * Enables full-screen mode and waits about a second in ten sleeps, then runs the startup
     * screens in order. initGame must come first, because it creates the graphics and sprites the
     * screens use. After mainMenu returns, settings are saved, the store is closed and resources
     * are freed before iMidlet.fxEnd.
     */
    public void play()
        throws GameException
    {
        canvas.setFullScreenMode(true);
        for(int i = 0; i < 10; i++)
        {
            Thread.yield();
            try
            {
                Thread.sleep(100L);
            }
            catch(InterruptedException interruptedexception) { }
        }

        initGame();
        loadSettings();
        showLogo("/publisher_logo.png", 8000);
        showIntro();
        splashScreen();
        mainMenu();
        saveSettings();
        closeStore();
        freeAll();
        iMidlet.fxEnd();
    }

    private Display display;
    public GameCanvas canvas;
    static StringTable strings;
    Font font;
    TileMap map;
    /**
     * Created during field initialisation with this object as its target, and started by the
     * constructor.
     */
    public Thread gameThread = new Thread(this);
    Class clazz = getClass();
    public int state = 0;
    Runtime runtime;
    long lastTick = 0L;
    long lastStamp = 0L;
    boolean firstRun = true;
    long elapsed = 0L;
    int tryCount = 0;
    int pending = 0;
    /**
     * Static, so loadSettings, the pause menu and the main menu all read and change one flag.
     */
    static boolean soundOn = true;
    static boolean hasExtra = false;
    static final int FIRST_ENEMY_TILE = 18;
    public String menuItems[] = new String[6];
    /**
     * Index into menuItems of the highlighted entry; it wraps in updateMenuInput.
     */
    static int menuIndex = 0;
    static int menuCount = 0;
    /**
     * The drifting menu background sprite; its value field holds the heading in degrees.
     */
    static Sprite menuSprite = new Sprite(0L);
    /**
     * Graphics of the overlay image in slot 55; set by createOverlay and cleared by freeAll.
     */
    static Graphics overlayGraphics;
    static int fontHeight;
    static int screenOffset = 0;
    /**
     * One value per digit of the stored record: 0 or 1 at index 0 for sound and at indexes 1 to 4
     * for completed characters.
     */
    byte saveData[];
    /**
     * Each row is x, y, width and height in the numbers image. Digit 1 is 3 px wide, every other
     * digit 4.
     */
    static final short DIGIT_FRAMES[][] = {
        {
            0, 0, 4, 8
        }, {
            4, 0, 3, 8
        }, {
            7, 0, 4, 8
        }, {
            11, 0, 4, 8
        }, {
            15, 0, 4, 8
        }, {
            19, 0, 4, 8
        }, {
            23, 0, 4, 8
        }, {
            27, 0, 4, 8
        }, {
            31, 0, 4, 8
        }, {
            35, 0, 4, 8
        }
    };
    /**
     * Frames used by drawPlayer: 0 standing or walking, 1 the step, 2 in the air.
     */
    static final short PLAYER_FRAMES[][] = {
        {
            0, 0, 23, 16
        }, {
            23, 0, 24, 16
        }, {
            47, 0, 24, 16
        }
    };
    static final short BIKER_FRAMES[][] = {
        {
            0, 0, 24, 19
        }, {
            24, 0, 21, 19
        }, {
            45, 0, 24, 19
        }, {
            69, 0, 21, 19
        }
    };
    static final short POLICE_FRAMES[][] = {
        {
            0, 0, 24, 16
        }, {
            24, 0, 17, 16
        }, {
            41, 0, 24, 16
        }
    };
    static final short TANK_FRAMES[][] = {
        {
            0, 0, 33, 16
        }, {
            33, 0, 18, 16
        }, {
            51, 0, 33, 16
        }
    };
    static final short ENEMY_FRAMES[][] = {
        {
            0, 0, 31, 20
        }, {
            31, 0, 20, 20
        }, {
            51, 0, 31, 20
        }
    };
    /**
     * Column boundaries in the extras strip: extra k spans from entry k to entry k + 1.
     */
    static final short EXTRA_OFFSETS[] = {
        0, 5, 11, 14, 20, 26
    };
    /**
     * One flag per extra kind. playLevel clears it at the start of a level, and collectExtra sets
     * it on first pickup.
     */
    static boolean extrasCollected[] = new boolean[5];
    static int bonusCount;
    static long actionTime;
    static long moveTime;
    static long moveTicks;
    static boolean hitRecently;
    static boolean playerFlag;
    static boolean stomped;
    static long hitTime;
    /**
     * Flipped each frame during the hit cooldown; the player is skipped on negative values.
     */
    static int blinkPhase = -1;
    static int lastTile;
    static final int TILE_SIZE = 16;
    static final int PLAYER_WIDTH = 24;
    static final int PLAYER_HALF_WIDTH = 12;
    static int playerX;
    static int playerY;
    static int jumpStartX;
    static int jumpStartY;
    static int prevX;
    static int prevY;
    // bit flags: 0x10 walking, 0x20 jumping, 0x80 falling, 0x100 dead
    static int playerState;
    static int prevState;
    /**
     * FACE_RIGHT (0) or FACE_LEFT (2); drawPlayer passes it directly as drawFrame flags.
     */
    static int facing;
    static int energy;
    static int maxEnergy;
    static int enemiesLeft;
    static int paintTotal;
    static int paintedCount;
    static int level;
    static int tileset;
    static final int LAST_LEVEL = 12;
    static int lives;
    static long levelStart;
    static long timeLimit;
    static int timeLeft;
    static int shownTime;
    /**
     * Percentage shown by drawLoading; -1 outside showProgress.
     */
    static int progress = -1;
    static int difficulty;
    static int selectedSmart;
    static final int SMART_COUNT = 4;
    static boolean smartCompleted[] = new boolean[4];
    /**
     * Top-left of the view in world pixels; updateCamera eases it and clamps it to the map.
     */
    static int cameraX = 0;
    static int cameraY = 100;
    /**
     * Screen row where the status bar begins, equal to viewBottom after initGame.
     */
    int statusY;
    static final int MAX_SPRITES = 50;
    static Sprite sprites[] = new Sprite[50];
    static boolean redrawStatus = true;
    static boolean updateStatus = false;
    static int statusWidth;
    static final int WALK_SPEED = 60;
    /**
     * Peak height for jumpOffset: 32 for fire, 64 for up or back.
     */
    static int jumpHeight = 32;
    static final int JUMP_TIME = 800;
    static int doubleTapTime;
    static final int HIT_COOLDOWN = 2000;
    static final int DEATH_DELAY = 3000;
    static final int STOMP_TIME = 300;
    static final int STUN_TIME = 6400;
    static final int TANK_OFFSET_X = 20;
    static final int LEG_WIDTH = 24;
    static final int PLAYER_OFFSET_Y = 16;
    static final int POLICE_SPEED = 20;
    static final int BIKER_SPEED = 40;
    static final int ENEMY_OFFSET_Y = 16;
    static final int LASER_START = 2000;
    static final int LASER_END = 4000;
    static final int ATTACK_DELAY = 1000;
    static final int HOP_DISTANCE = 64;
    static final int HOP_TIME = 1600;
    static final int TANK_WIDTH = 40;
    static final int BIKER_WIDTH = 24;
    static final int BIKER_HEIGHT = 19;
    static final int POLICE_HEIGHT = 16;
    static final int MENU_OFFSET = 30;
    static final int TANK_HALF_WIDTH = 20;
    static final int TANK_FRONT_WIDTH = 18;
    static final int EXTRA_OFFSET_Y = 19;
    static final int STAR_WIDTH = 14;
    static final int ENEMY_HEIGHT = 16;
    static final int STUN_BOUNCE = 16;
    static final int FACE_RIGHT = 0;
    static final int FACE_LEFT = 2;
    static final int FRAME_STAND = 0;
    static final int FRAME_WALK = 1;
    static final int TYPE_NONE = 0;
    static final int TYPE_POLICE = 1;
    static final int TYPE_BIKER = 2;
    static final int TYPE_TANK = 4;
    static final int TYPE_LASER = 8;
    static final int TYPE_SOLID = 16;
    static final int TYPE_EXTRA_1 = 0x1000000;
    static final int TYPE_EXTRA_2 = 0x2000000;
    static final int TYPE_EXTRA_3 = 0x3000000;
    static final int TYPE_EXTRA_4 = 0x4000000;
    static final int TYPE_EXTRA_5 = 0x5000000;
    static final int TYPE_EXTRA_MASK = 0xf000000;
    static final int SOUND_START = 1;
    static final int SOUND_LEVEL_START = 2;
    static final int SOUND_LEVEL_END = 3;
    static final int SOUND_END_GAME = 4;
    static final int SOUND_ENEMY_DEATH = 5;
    static final int SOUND_CHARA_HIT = 6;
    static final int SOUND_SECRET = 7;
    static final int SOUND_LAST = 8;
    static final int IMG_MENU_CENTER = 1;
    static final int IMG_MENU_UP = 2;
    static final int IMG_MENU_DOWN = 3;
    static final int IMG_INFO_MESSAGE = 5;
    static final int IMG_SLOT_6 = 6;
    static final int IMG_DOUBLE_ARROW = 7;
    static final int IMG_EXTRA = 8;
    static final int IMG_TITLE = 9;
    static final int IMG_STATUS_SCREEN = 15;
    static final int IMG_CHARA_FULL = 21;
    static final int IMG_SMART = 25;
    static int playerImage;
    static final int IMG_STARS = 32;
    static final int IMG_BIKER = 41;
    static final int IMG_POLICE = 42;
    static final int IMG_TANK = 43;
    static final int IMG_SLOT_44 = 44;
    static final int IMG_SLOT_50 = 50;
    static final int IMG_SLOT_51 = 51;
    static final int IMG_SLOT_52 = 52;
    static final int IMG_SLOT_53 = 53;
    static final int IMG_SLOT_54 = 54;
    static final int IMG_OVERLAY = 55;
    static final int IMG_NUMBERS = 56;
    static final int IMG_TILES = 57;
    static final int KEY_LEFT = 1;
    static final int KEY_RIGHT = 2;
    static final int KEY_UP = 3;
    static final int KEY_DOWN = 4;
    static final int KEY_FIRE = 5;
    static final int KEY_BACK = 6;
    static final int KEY_EXIT = 8;
    Sprite clockSprite = new Sprite(System.currentTimeMillis());
    String messageText = "";
    int messageX;
    int messageY;
    int messageTime;
    /**
     * Opening time in ms for message boxes; it is added to every message's duration.
     */
    int messageOpenTime = 300;
    /**
     * Scratch sprite for tank laser collisions. It is not in the sprites array, and
     * checkCollisions overwrites it for each check.
     */
    Sprite laserSprite = new Sprite(0L);
}
