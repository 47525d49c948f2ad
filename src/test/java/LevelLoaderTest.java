import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The saved game behind Continue. The headless host keeps its record store in memory, and each
 * test class runs in a JVM of its own, so the store starts empty here.
 */
public class LevelLoaderTest {

    @Test
    public void continuePlaysOnFromTheLevelThatANewGamePicked() {
        GameHost.title();
        GameHost.press(-4);
        GameHost.press(-5, 1);
        GameHost.sleep(50);
        assertEquals("no save: the page shows its no-save case", 0, GameHost.canvas.levelMode);
        GameHost.press(-5, 102);

        // Up goes back from Continue to New game (0); its level pick (106) is the one that gets
        // saved.
        GameHost.press(-3);
        GameHost.press(-5, 106);
        GameCanvas c = GameHost.canvas;
        int mode = c.levelMode;
        int map = c.mapType;
        byte[][] progress = c.progress;
        assertEquals(1, c.levelNumber);
        GameHost.press(-5, 103);
        // The in-game menu (7), three downs to its last entry, select to page 99, and -6 confirms
        // the way to the title.
        GameHost.press(-6, 7);
        for (int k = 0; k < 3; k++) {
            GameHost.press(-2);
        }
        GameHost.press(-5, 99);
        GameHost.press(-6, 102);

        // What Continue shows comes from the save, not from what the canvas still holds.
        GameHost.pause();
        c.levelMode = 0;
        c.mapType = 0;
        c.levelNumber = 0;
        c.progress = new byte[4][5];
        GameHost.resume();
        GameHost.press(-4);
        GameHost.press(-5, 1);
        // Continue loads on a later pass of the loop, so the test waits for the values.
        GameHost.waitFor("levelMode", mode);
        assertEquals(mode, c.levelMode);
        assertEquals(map, c.mapType);
        assertEquals(1, c.levelNumber);
        for (int m = 0; m < 4; m++) {
            assertArrayEquals(progress[m], c.progress[m]);
        }
        GameHost.press(-5, 103);
        assertEquals(mode, c.levelMode);
        assertEquals(map, c.mapType);
    }
}
