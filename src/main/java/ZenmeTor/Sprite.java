/*
 * Places a moving object from a start point, a speed and the time its motion began, so the frame
 * rate does not change its speed. setState and spawn rebase the start on the current x and y,
 * which keeps the position continuous when the state or speed changes. update then derives x and y
 * from that base. A sprite of type 0 is a free slot, which spawn fills and clear frees.
 */
package ZenmeTor;

/**
 * A thing that moves in a level or on the menu: an enemy, an extra, the tank's beam or the menu
 * runner. Motion is by time, not by frame: x and y are the start point plus the speed (px/s) times
 * the time since the motion began.
 */
public class Sprite
{

    /**
     * x and y are still 0, so the motion starts at 0, 0 with no speed.
     */
    public Sprite(long time)
    {
        setState(time, 0);
    }

    public void update(long time)
    {
        // Example: startX 100, dx 40 px/s and 250 ms since moveTime give x = 110. The product is
        // taken as a long and divided toward zero. Changing dx alone rescales the whole span since
        // moveTime, so the sprite jumps unless its motion is begun again first.
        x = startX + (int)((dx * (time - moveTime)) / 1000L);
        y = startY + (int)((dy * (time - moveTime)) / 1000L);
    }

    /**
     * Begins the motion again at time from startX and startY, which the caller sets.
     */
    public void reset(long time)
    {
        moveTime = time;
    }

    /**
     * Stamps the state with the time and begins the motion again from where the sprite stands.
     */
    public void setState(long time, int s)
    {
        state = s;
        stateTime = time;
        startX = x;
        startY = y;
        reset(time);
    }

    public void setBounds(int left, int top, int right, int bottom)
    {
        boundLeft = left;
        boundTop = top;
        boundRight = right;
        boundBottom = bottom;
    }

    /**
     * Fills this slot; value is the damage the sprite does. The state is the caller's, and the
     * eighth argument is not read.
     */
    public void spawn(int type, int x, int y, int dx, int dy, int image, int value, int n, long time)
    {
        this.type = type;
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        this.image = image;
        this.value = value;
        setState(time, state);
    }

    /**
     * Frees the slot.
     */
    public void clear(long time)
    {
        type = 0;
        setState(time, 0);
    }

    public int type;
    /**
     * 16 walk, 32 hop, 64 tank attack and 128 fall, with 0x200 added while stunned.
     */
    public int state;
    public int x;
    public int y;
    public int startX;
    public int startY;
    /**
     * Speed in px/s.
     */
    public int dx;
    public int dy;
    public int value;
    public int image;
    public int boundLeft;
    public int boundTop;
    public int boundRight;
    public int boundBottom;
    public int minX;
    public int maxX;
    public int fallLimit;
    public int riseLimit;
    public long stateTime;
    private long moveTime;
}
