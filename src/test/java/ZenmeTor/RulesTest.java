/*
 * Checks the game's rules on the game's own classes, using the emulator only for a canvas, the
 * loaded string table and the running MainPRG. Each level file is loaded into a fresh TileMap and
 * searched breadth-first for the cells the runner can stand on; every floor tile and extra must be
 * among them. The sprite, clock and soft-key tests build their own Sprite or GameCanvas, so the
 * running game's state is left alone. The angle test, though, sets MainPRG.jumpHeight.
 */
package ZenmeTor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules under the jobs: the level files, sprite motion, the clock, the angles, the soft keys
 * and the texts.
 */
public class RulesTest
{

    @Before
    public void emulator()
    {
        // Starts a game only when none runs; otherwise the running game is reused on whatever
        // screen it shows.
        if(!Phone.running())
            Phone.menu();
    }

    private static TileMap load(String name)
        throws GameException
    {
        // Each load gives a new map on the shared canvas with a 176 by 195 view at 0, 0.
        TileMap map = new TileMap(Phone.canvas, 0, 0, 176, 195);
        map.loadMap(name, 1, 2);
        return map;
    }

    private static boolean solid(TileMap map, int column, int row)
    {
        // Asks by pixel at 16 pixels a cell, so cell (3, 2) is read at (48, 32). Tiles 1 to 4
        // count as solid, and every other value, 0 included, as open.
        int tile = map.tileAt(column * 16, row * 16, 0);
        return tile >= 1 && tile <= 4;
    }

    @Test
    public void everyLevelFileHoldsAPlayableLevel()
        throws GameException
    {
        // The largest area is kept for the last check, that map10 has it.
        int largest = 0;
        for(int level = 1; level <= 12; level++)
        {
            // %02d gives the names map01 to map12.
            String name = String.format("/pics/map%02d.MAP", level);
            TileMap map = load(name);
            assertTrue(name, map.columns >= 30 && map.columns <= 40 && map.rows >= 10 && map.rows <= 14);
            if(map.columns * map.rows > largest)
                largest = map.columns * map.rows;
            for(int column = 0; column < map.columns; column++)
                assertTrue(name + " bottom row", solid(map, column, map.rows - 1));
            // Every row but the bottom must hold wall tile 8 in both the first and the last
            // column.
            for(int row = 0; row < map.rows - 1; row++)
                assertTrue(name + " walls", map.tiles[0][0][row] == 8 && map.tiles[0][map.columns - 1][row] == 8);
            Set<Integer> reached = reachable(map);
            int extras[] = new int[5];
            int enemies = 0;
            for(int column = 0; column < map.columns; column++)
                for(int row = 0; row < map.rows; row++)
                {
                    int marker = map.tiles[1][column][row];
                    // Cell key column * 100 + row, unique because rows stay below 100: column 12,
                    // row 7 gives 1207.
                    int cell = column * 100 + row;
                    // Layer-1 markers 22 to 26 are counted per kind and must each sit on a reached
                    // cell. Any other marker from 18 up, so 18 to 21 and 27 on, counts as an
                    // enemy, which must stand in an open cell with a solid one below.
                    if(marker >= 22 && marker <= 26)
                    {
                        extras[marker - 22]++;
                        assertTrue(name + " extra " + marker, reached.contains(cell));
                    } else if(marker >= 18)
                    {
                        enemies++;
                        assertTrue(name + " enemy", !solid(map, column, row) && solid(map, column, row + 1));
                    }
                    int tile = map.tiles[0][column][row];
                    // Every tile 3 or 4 must be a cell the search reached.
                    if(tile == 3 || tile == 4)
                        assertTrue(name + " floor " + column + "," + row, reached.contains(cell));
                }
            assertArrayEquals(name, new int[] {1, 1, 1, 1, 1}, extras);
            assertTrue(name, enemies > 0);
        }
        TileMap tenth = load("/pics/map10.MAP");
        // Only an equal area is required, so other levels may tie with map10 but none is larger.
        assertEquals(largest, tenth.columns * tenth.rows);
    }

    /**
     * The cells (column * 100 + row) the runner can stand on, from the middle of the bottom row: it
     * walks, falls off edges, and jumps 2 to 4 rows up and up to 3 columns aside.
     */
    private static Set<Integer> reachable(TileMap map)
    {
        // Queued cells may be outside the map or repeated; the check when a cell is taken off the
        // queue drops those.
        Set<Integer> seen = new HashSet<>();
        Deque<int[]> todo = new ArrayDeque<>();
        todo.add(new int[] {map.columns / 2, map.rows - 1});
        while(!todo.isEmpty())
        {
            int at[] = todo.poll();
            int column = at[0], row = at[1];
            // A standing cell lies inside the walls (columns 1 to columns - 2), is solid and has
            // an open cell above. This keeps column + side within 0 to columns - 1 below. A
            // negative row, and row 0 as well, never passes: tileAt answers the top row for rows
            // above it, so the cell and the one above it read the same tile.
            if(column < 1 || column > map.columns - 2 || !solid(map, column, row) || solid(map, column, row - 1)
                    || !seen.add(column * 100 + row))
                continue;
            for(int side = -1; side <= 1; side += 2)
            {
                // Stepping to a side falls down that column until a solid cell or the bottom row,
                // and the dequeue check then decides whether it can be stood on.
                int fall = row;
                while(fall < map.rows - 1 && !solid(map, column + side, fall))
                    fall++;
                // No step is queued where the side column holds wall tile 8 in the row above;
                // Math.max keeps that index at 0 for row 0.
                if(map.tiles[0][column + side][Math.max(0, row - 1)] != 8)
                    todo.add(new int[] {column + side, fall});
            }
            // Jumps queue 7 columns × 3 heights = 21 cells, left for the dequeue check to sort
            // out.
            for(int aside = -3; aside <= 3; aside++)
                for(int up = 2; up <= 4; up++)
                    todo.add(new int[] {column + aside, row - up});
        }
        return seen;
    }

    @Test
    public void outsideTheMapTileAtAnswersTheNearestEdgeCell()
        throws GameException
    {
        TileMap map = load("/pics/map01.MAP");
        // The pixel y of the bottom row's top edge; 500 pixels below it must still answer that
        // row, as 40 pixels past either side must answer the edge column.
        int bottom = (map.rows - 1) * 16;
        assertEquals(map.tileAt(0, 48, 0), map.tileAt(-40, 48, 0));
        assertEquals(map.tileAt(map.pixelWidth() - 1, 48, 0), map.tileAt(map.pixelWidth() + 40, 48, 0));
        assertEquals(map.tileAt(200, bottom, 0), map.tileAt(200, bottom + 500, 0));
        assertEquals(map.tileAt(200, 0, 0), map.tileAt(200, -500, 0));
    }

    @Test
    public void aMissingOrBrokenLevelFileThrows()
    {
        // map13 lies past the twelve levels, and the other two are test resources. fail throws
        // AssertionError, which the catch does not take, so a load that returns fails the test.
        for(String name : new String[] {"/pics/map13.MAP", "/ragged.MAP", "/badtile.MAP"})
            try
            {
                load(name);
                fail(name);
            }
            catch(GameException expected)
            {
            }
    }

    @Test
    public void spritesMoveByTimeAndSetStateGoesOnFromWhereTheyStand()
    {
        // spawn at 1000 ms from x 100, y 50 with dx -20, dy 10. Half a second later x is 90 and y
        // is 55, so the speeds are in pixels per second.
        Sprite sprite = new Sprite(0L);
        sprite.spawn(1, 100, 50, -20, 10, 42, 5, 2, 1000L);
        sprite.update(1500L);
        assertEquals(90, sprite.x);
        assertEquals(55, sprite.y);
        sprite.dx = 40;
        // setState restarts the motion from where the sprite stands. With dx 40, at 2000 ms x is
        // 90 + 20 = 110 and y is 55 + 5 = 60.
        sprite.setState(1500L, 16);
        sprite.update(2000L);
        assertEquals(110, sprite.x);
        assertEquals(60, sprite.y);
        assertEquals(1500L, sprite.stateTime);
        sprite.startX = 0;
        // reset goes back to startX and keeps dx: 250 ms at 40 gives x = 0 + 10.
        sprite.reset(3000L);
        sprite.update(3250L);
        assertEquals(10, sprite.x);
    }

    @Test
    public void theClockStandsStillWhilePausedAndGoesOnFromThere()
    {
        // A fresh canvas, so the running game's clock is not touched. The second pause and the
        // second resume must change nothing: now stays frozen over 300 ms and does not jump on
        // resume.
        GameCanvas canvas = new GameCanvas(Phone.game);
        canvas.pause();
        long paused = canvas.now();
        Phone.pause(300);
        canvas.pause();
        assertEquals(paused, canvas.now());
        canvas.resume();
        canvas.resume();
        assertTrue(canvas.now() - paused < 100);
        Phone.pause(200);
        assertTrue(canvas.now() - paused >= 200);
    }

    @Test
    public void sinAndCosAnswerWhatTheJumpAndTheRunnerRelyOn()
    {
        GameCanvas canvas = Phone.canvas;
        // Degrees in, results scaled by 100. With jumpHeight 32 the jump offset is 0 at 0 ms,
        // peaks at 32 at 400 ms and is back to 0 at 800 ms.
        assertArrayEquals(new int[] {100, 0, -100, 0}, new int[] {canvas.sin(0), canvas.sin(90), canvas.sin(180), canvas.sin(270)});
        assertArrayEquals(new int[] {0, 100, -100}, new int[] {canvas.cos(0), canvas.cos(90), canvas.cos(270)});
        MainPRG.jumpHeight = 32;
        assertArrayEquals(new int[] {0, 32, 0}, new int[] {Phone.game.jumpOffset(0), Phone.game.jumpOffset(400), Phone.game.jumpOffset(800)});
    }

    @Test
    public void aSoftKeyPressIsReportedOnce()
    {
        // The left soft key reports command 21, never 22, and reports it once even while the key
        // is still held. clearKeys then drops the right soft press, so 22 is never reported.
        GameCanvas canvas = new GameCanvas(Phone.game);
        canvas.keyPressed(Phone.SOFT_LEFT);
        assertFalse(canvas.isCommandPressed(22));
        assertTrue(canvas.isCommandPressed(21));
        assertFalse(canvas.isCommandPressed(21));
        canvas.keyReleased(Phone.SOFT_LEFT);
        canvas.keyPressed(Phone.SOFT_RIGHT);
        canvas.clearKeys();
        assertFalse(canvas.isCommandPressed(22));
    }

    @Test
    public void theStringTableAndTheTextFiles()
    {
        StringTable strings = MainPRG.strings;
        // The listed entries must hold something other than the "NULL" that entry 0 holds.
        assertEquals("NULL", strings.get(0));
        int used[] = {2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 15, 16, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 30, 31, 32, 33, 34, 35,
                40, 45, 46, 47, 49, 52, 53, 54, 55, 56};
        for(int entry : used)
            assertFalse("entry " + entry, strings.get(entry).equals("NULL"));
        assertArrayEquals(new String[] {"one", "", "two"}, strings.loadText("/crlf.txt"));
        assertNull(strings.loadText("/missing.txt"));
        assertTrue(strings.loadText("/game_about.txt")[7].startsWith("Version"));
    }
}
