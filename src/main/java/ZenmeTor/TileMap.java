/*
 * Holds one level's tiles and draws them into the play area from a camera offset. loadMap parses
 * the layers from a text resource, and loadTileset names the image slot the tiles come from. draw
 * and update rely on the canvas's clip and game clock. tileAt and setTile let the game read and
 * change tiles by pixel position. Every cell is 16 px, and every pixel position is clamped onto
 * the map.
 */
package ZenmeTor;

/**
 * A level's tiles, 16 px each: tiles[layer][column][row]. Layer 0 is drawn; layer 1 holds the
 * markers of enemies and extras and is never drawn.
 */
public class TileMap
{

    /**
     * The play area is left, top, right and bottom on the screen.
     */
    public TileMap(GameCanvas canvas, int left, int top, int right, int bottom)
    {
        // Right and bottom are exclusive: draw fills right - left by bottom - top px.
        this.canvas = canvas;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * A level file is plain text: one line a row, one character a tile (. is 0, then 1 to 9 and A
     * = 10 to Z = 35), each layer's rows followed by a blank line. All rows are of equal length.
     */
    public void loadMap(String name, int level, int layers)
        throws GameException
    {
        String lines[] = MainPRG.strings.loadText(name);
        if(lines == null)
            throw mapError(name);
        rows = 0;
        // The rows are the lines up to the first empty one.
        while(rows < lines.length && lines[rows].length() > 0)
            rows++;
        // Each layer needs its rows plus a blank line, and the last blank line is optional: 10
        // rows and 2 layers need 21 lines, with rows at 0 to 9 and 11 to 20.
        if(rows == 0 || lines.length < layers * (rows + 1) - 1)
            throw mapError(name);
        columns = lines[0].length();
        tiles = new byte[layers][columns][rows];
        for(int layer = 0; layer < layers; layer++)
        {
            for(int row = 0; row < rows; row++)
            {
                String line = lines[layer * (rows + 1) + row];
                if(line.length() != columns)
                    throw mapError(name);
                for(int column = 0; column < columns; column++)
                {
                    char c = line.charAt(column);
                    // Character.digit with radix 36 also reads 0 as tile 0 and lowercase letters
                    // like their capitals. Any other character gives -1.
                    int tile = c == '.' ? 0 : Character.digit(c, 36);
                    if(tile < 0)
                        throw mapError(name);
                    // Tiles go up to 35, which fits in a byte.
                    tiles[layer][column][row] = (byte)tile;
                }

            }

        }

    }

    private GameException mapError(String name)
    {
        System.out.println((new StringBuffer()).append("Error: ").append(name).toString());
        // Returned rather than thrown, so that each check reads throw mapError(name).
        return new GameException();
    }

    /**
     * The tileset is a strip of 16 x 16 tiles: tile n at x = 16n.
     */
    public void loadTileset(String name, int slot)
    {
        // draw takes its cells from this slot.
        tileset = slot;
        canvas.loadImage(slot, name);
    }

    public int layerCount()
    {
        return tiles.length;
    }

    public int pixelWidth()
    {
        return columns * 16;
    }

    public int pixelHeight()
    {
        return rows * 16;
    }

    /**
     * Takes pixels. Outside the map it answers the nearest edge cell, so a search downward meets
     * the bottom row.
     */
    public int tileAt(int x, int y, int layer)
    {
        // Example: x 600 on a 33-column map gives column 37, clamped to 32. x -20 gives -1,
        // clamped to 0.
        return tiles[layer][column(x)][row(y)];
    }

    public void setTile(int tile, int x, int y, int layer)
    {
        tiles[layer][column(x)][row(y)] = (byte)tile;
    }

    private int column(int x)
    {
        return Math.max(0, Math.min(columns - 1, x / 16));
    }

    private int row(int y)
    {
        return Math.max(0, Math.min(rows - 1, y / 16));
    }

    /**
     * The column's centre.
     */
    public int spawnX(int column)
    {
        return column * 16 + 8;
    }

    /**
     * The row's top: feet stand on the top pixel of the ground cell.
     */
    public int spawnY(int row)
    {
        return row * 16;
    }

    public void setBackground(int r, int g, int b)
    {
        red = r;
        green = g;
        blue = b;
    }

    /**
     * Fills the play area with the background and draws the layer's tiles inside it; tile 0 is
     * empty. The clip is the play area afterwards.
     */
    public void draw(int cameraX, int cameraY, int layer, long time)
    {
        canvas.resetView();
        canvas.fillColor(left, top, right - left, bottom - top, red, green, blue);
        // Starts at the camera's first column and stops once a column's left edge lies past the
        // play area's width. cameraX 40 with a 160 px wide area draws columns 2 to 12.
        for(int column = Math.max(0, cameraX / 16); column < columns && column * 16 - cameraX < right - left; column++)
        {
            for(int row = Math.max(0, cameraY / 16); row < rows && row * 16 - cameraY < bottom - top; row++)
            {
                int tile = tiles[layer][column][row];
                if(tile == 0)
                    continue;
                // The animated tile shows tile + frame, that is, the cells after it in the strip.
                if(animating && layer == animationLayer && tile == animationTile)
                    tile += frame;
                // Flag 1 cuts each cell to the play area. drawPart leaves the clip on the last
                // cell, which the resetView below undoes.
                canvas.drawCell(tileset, (left + column * 16) - cameraX, (top + row * 16) - cameraY, tile, 16, 1);
            }

        }

        canvas.resetView();
    }

    /**
     * While animating, that tile of that layer is drawn cycling through frames neighbouring
     * tileset cells.
     */
    public void setAnimation(int layer, int tile, int frames)
    {
        // animating is not set here; the caller sets it.
        animationLayer = layer;
        animationTile = tile;
        animationFrames = frames;
        frame = 0;
    }

    /**
     * Steps the animation by the game clock, one cell every 500 ms.
     */
    public void update()
    {
        if(animating)
            frame = (int)((canvas.now() / 500L) % animationFrames);
    }

    public void stopAnimation()
    {
        animating = false;
        // Frame 0 draws the tile itself.
        frame = 0;
    }

    public void release()
    {
        // Any lookup or draw after this needs a new loadMap.
        tiles = null;
    }

    public byte tiles[][][];
    public int columns;
    public int rows;
    public boolean animating = false;
    private GameCanvas canvas;
    private int left;
    private int top;
    private int right;
    private int bottom;
    private int tileset;
    private int red;
    private int green;
    private int blue;
    private int animationLayer;
    private int animationTile;
    /**
     * Stays 1 until setAnimation, so the modulo in update has a divisor.
     */
    private int animationFrames = 1;
    private int frame;
}
