import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.junit.Assert;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host inside the test's JVM (HOST.md) and drives
 * the canvas that it shows: keys through keyPressed, state read and set through the fields.
 */
final class GameHost {

    /**
     * Set once per JVM; every helper reads and writes this canvas.
     */
    static GameCanvas canvas;

    /** Starts the MIDlet once per JVM and waits for the title menu. */
    static GameCanvas start() {
        return start(new String[] {"--usesystemclassloader", "mainMIDP"});
    }

    static GameCanvas start(String[] hostArgs) {
        // Later calls return the canvas already found and do not start the host again.
        if (canvas == null) {
            Headless.main(hostArgs);
            // Up to 20 s for the canvas: mainMIDP shows an empty Form first, so only a GameCanvas
            // ends the wait.
            long end = System.currentTimeMillis() + 20000;
            while (canvas == null && System.currentTimeMillis() < end) {
                if (mainMIDP.midlet != null && Display.getDisplay(mainMIDP.midlet).getCurrent() instanceof GameCanvas) {
                    canvas = (GameCanvas) Display.getDisplay(mainMIDP.midlet).getCurrent();
                }
                sleep(20);
            }
            Assert.assertNotNull("the MIDlet shows no GameCanvas", canvas);
            // Screen 102 is the title menu.
            waitFor("screen", 102);
        }
        return canvas;
    }

    /**
     * Starts the MIDlet if needed and brings it back to an idle title menu: no clear, fall or swap
     * left from the test before, and no turn for the computer, which plays on every screen in
     * modes 3 and 4 and takes the keys while it does.
     */
    static GameCanvas title() {
        start();
        // The fields are set while the loop is stopped, so no pass sees only some of them.
        pause();
        set("clearing", Boolean.FALSE);
        set("needsRefill", Boolean.FALSE);
        set("swapping", Boolean.FALSE);
        set("swapReverting", Boolean.FALSE);
        set("subMode", Integer.valueOf(1));
        set("lastTurn", get("turnCounter"));
        set("screen", Integer.valueOf(102));
        set("keyCode", Integer.valueOf(0));
        set("menuSelection", Integer.valueOf(0));
        resume();
        waitFor("screen", 102);
        return canvas;
    }

    /**
     * Starts a new game from the title menu, as a player does, and stops the loop on its board
     * with the given mode and map and a board that holds no line of three (see pattern).
     */
    static void board(int levelMode, int mapType) {
        title();
        // Select on the title menu picks a level (106), and select again opens its board (103).
        press(-5, 106);
        press(-5, 103);
        // The loop is stopped on the new board, and the fields below replace what the level pick
        // left.
        pause();
        canvas.levelMode = levelMode;
        canvas.mapType = mapType;
        set("elapsedTicks", Integer.valueOf(0));
        set("obstacleGrid", new int[8][8]);
        set("cursorX", Integer.valueOf(2));
        set("cursorY", Integer.valueOf(2));
        set("selecting", Boolean.FALSE);
        set("levelResult", Integer.valueOf(0));
        set("needTarget", Boolean.TRUE);
        set("needMoveLimit", Boolean.TRUE);
        set("redCount", Integer.valueOf(0));
        set("redScore", Integer.valueOf(0));
        set("redScore2", Integer.valueOf(0));
        pattern();
    }

    /**
     * Fills the board with types 1, 3, 4, 5 and 6 so that no two neighbours, and no two cells two
     * apart in a line, are equal: no line of three and no move. Type 2 is left for the tests.
     */
    static void pattern() {
        int[] types = {1, 3, 4, 5, 6};
        int[][] gems = grid("gemGrid");
        for (int j = 0; j < 8; j++) {
            for (int i = 0; i < 8; i++) {
                // (j + 2i) % 5 differs by 1 between neighbouring columns and by 2 along a column,
                // and by 2 or 4 for cells two apart, never by 0. Column 0 starts 1, 4; column 1
                // starts 3, 6.
                gems[j][i] = types[(j + 2 * i) % 5];
            }
        }
        set("animGrid", new int[8][8]);
        set("matchGrid", new int[8][8]);
    }

    /**
     * Three 2s on the pattern board that make one move: the 2 at (3,3) swapped down completes
     * 2 2 2 in row 4, columns 1 to 3.
     */
    static final int[][] MOVE = {{1, 4}, {2, 4}, {3, 3}};

    /** Puts a gem of this type on each of the cells, given as {x, y}. */
    static void plant(int type, int[][] cells) {
        int[][] gems = grid("gemGrid");
        for (int k = 0; k < cells.length; k++) {
            // The first index is x, the column; the second is y.
            gems[cells[k][0]][cells[k][1]] = type;
        }
    }

    static int[][] copy(int[][] grid) {
        int[][] c = new int[grid.length][];
        for (int j = 0; j < grid.length; j++) {
            // Each column is cloned, so later changes to the board do not reach the copy.
            c[j] = (int[]) grid[j].clone();
        }
        return c;
    }

    /** Stops the game loop between ticks, so the test can set up and read state. */
    static void pause() {
        canvas.paused = true;
        // 150 ms gives a pass that was under way time to finish before the test touches the
        // fields.
        sleep(150);
    }

    static void resume() {
        canvas.paused = false;
    }

    /** Presses a key and waits until the loop shows the given screen. */
    static void press(int key, int screen) {
        // Keys that come during a clear, fall or swap would be dropped.
        settle();
        canvas.keyPressed(key);
        waitFor("screen", screen);
    }

    /** Presses a key and waits until the loop has taken it. */
    static void press(int key) {
        settle();
        canvas.keyPressed(key);
        // The loop puts keyCode back to 0 once it takes the key; a key that it leaves alone makes
        // this fail after 20 s.
        waitFor("keyCode", 0);
    }

    /**
     * Waits until no clear, fall or swap runs: keyPressed drops keys during those animations, and
     * they run on every screen, the title menu too, until the board behind it has settled.
     */
    static void settle() {
        long end = System.currentTimeMillis() + 20000;
        while (getBool("clearing") || getBool("needsRefill") || getBool("swapping") || getBool("swapReverting")) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("the board did not settle");
            }
            sleep(5);
        }
    }

    static void waitFor(String name, int value) {
        waitFor(name, Integer.valueOf(value));
    }

    static void waitFor(String name, boolean value) {
        waitFor(name, Boolean.valueOf(value));
    }

    /** Waits until the field holds the value: the loop makes a pass every 50 ms or more. */
    static void waitFor(String name, Object value) {
        long end = System.currentTimeMillis() + 20000;
        // get returns the field boxed, so value must be boxed the same way: an Integer never
        // equals a Boolean.
        while (!get(name).equals(value)) {
            if (System.currentTimeMillis() > end) {
                Assert.fail(name + " stayed " + get(name) + ", expected " + value);
            }
            sleep(5);
        }
    }

    static Field field(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            // The fields are private.
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(String name) {
        try {
            return field(name).get(canvas);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(String name) {
        // A field of another type fails here with ClassCastException.
        return ((Integer) get(name)).intValue();
    }

    static boolean getBool(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    static void set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int[][] grid(String name) {
        return (int[][]) get(name);
    }

    /** Calls one of the canvas's private methods that take no arguments. */
    static Object call(String name) {
        try {
            Method m = GameCanvas.class.getDeclaredMethod(name, new Class[0]);
            m.setAccessible(true);
            // An exception that the method throws comes back wrapped and fails the test as an
            // AssertionError.
            return m.invoke(canvas, new Object[0]);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of cutting the wait short.
            throw new AssertionError(e);
        }
    }
}
