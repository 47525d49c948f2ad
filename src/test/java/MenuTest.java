import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The menus around the board: the title menu, the in-game menu, help and about, and the pause
 * page. Keys go through keyPressed as the host delivers them.
 */
public class MenuTest {

    @Test
    public void theTitleMenuWrapsBothWaysAndOpensItsEntries() {
        GameHost.title();
        // Each pair is up then down: the arrows, 4 and 6, then 2 and 8. Up from entry 0 wraps to
        // 6, and down brings it back to 0.
        int[][] keyPairs = {{-3, -4}, {52, 54}, {50, 56}};
        for (int k = 0; k < keyPairs.length; k++) {
            GameHost.press(keyPairs[k][0]);
            assertEquals(6, GameHost.getInt("menuSelection"));
            GameHost.press(keyPairs[k][1]);
            assertEquals(0, GameHost.getInt("menuSelection"));
        }
        // New game (0) is tested in PlayTest, Continue (1) with its save in LevelLoaderTest and
        // more games (2), which ends the MIDlet, in ExitTest; each other entry opens its page and
        // its key returns to the title menu.
        GameHost.press(-4);
        GameHost.press(-5, 1);
        // Page 1 is not left with a key here; title() puts the menu back.
        GameHost.title();
        for (int k = 0; k < 3; k++) {
            GameHost.press(-4);
        }
        // Entries 3 to 5 open pages 3 to 5: sound is left with select, help and page 5 with -7.
        // Entry 6 opens the exit logo (98).
        GameHost.press(-5, 3);
        GameHost.press(-5, 102);
        GameHost.press(-4);
        GameHost.press(-5, 4);
        GameHost.press(-7, 102);
        GameHost.press(-4);
        GameHost.press(-5, 5);
        GameHost.press(-7, 102);
        GameHost.press(-4);
        GameHost.press(-5, 98);
        assertNotNull(GameHost.get("exitLogo"));
        GameHost.press(-7, 102);
        // Leaving the exit logo drops its image.
        assertNull(GameHost.get("exitLogo"));
    }

    @Test
    public void theInGameMenuResumesOpensSoundAndHelpAndConfirmsTheWayBack() {
        GameHost.board(3, 1);
        GameHost.resume();
        // -6 on the board opens the in-game menu (7), and select on entry 0 goes back to the
        // board.
        GameHost.press(-6, 7);
        GameHost.press(-5, 103);
        GameHost.press(-6, 7);
        // Up from 0 wraps to 3 and down from 3 to 0, so the menu has four entries.
        GameHost.press(-1);
        assertEquals(3, GameHost.getInt("gameMenuSelection"));
        GameHost.press(-2);
        assertEquals(0, GameHost.getInt("gameMenuSelection"));
        GameHost.press(-2);
        // Entry 1 opens page 8, entry 2 page 9 and entry 3 page 99, which asks first: -7 stays, -6
        // goes to the title.
        GameHost.press(-5, 8);
        GameHost.press(-5, 7);
        GameHost.press(-2);
        GameHost.press(-5, 9);
        GameHost.press(-7, 7);
        GameHost.press(-2);
        GameHost.press(-5, 99);
        GameHost.press(-7, 7);
        GameHost.press(-5, 99);
        GameHost.press(-6, 102);
    }

    @Test
    public void helpScrollsDownAndBackToItsTop() {
        GameHost.title();
        for (int k = 0; k < 4; k++) {
            GameHost.press(-4);
        }
        GameHost.press(-5, 4);
        GameHost.press(-2);
        // Down twice scrolls to 2; the three ups that follow stop at 0, the top.
        GameHost.press(56);
        assertEquals(2, GameHost.getInt("menuScroll"));
        GameHost.press(-1);
        GameHost.press(50);
        GameHost.press(-1);
        assertEquals(0, GameHost.getInt("menuScroll"));
        GameHost.press(-7, 102);
    }

    @Test
    public void pauseShowsItsPageAndAnyKeyReturnsWithTheMusicAlsoAfterALostLevelAndDuringTheLevelPick() throws Exception {
        GameHost.board(3, 1);
        MusicPlayer.enabled = true;
        GameHost.resume();
        // hideNotify pauses: page 104, the loop stopped and the music closed.
        GameHost.canvas.hideNotify();
        assertEquals(104, GameHost.getInt("screen"));
        assertTrue(GameHost.canvas.paused);
        assertNull(MusicPlayerTest.player());
        // Any key, here 5, brings back the board and starts the music again.
        GameHost.canvas.keyPressed(53);
        assertEquals(103, GameHost.getInt("screen"));
        assertFalse(GameHost.canvas.paused);
        assertEquals(Player.STARTED, MusicPlayerTest.player().getState());

        // a lost level: a pause on its result page, then one on the title menu
        GameHost.pause();
        // With the move limit at 0 and no cells turned, mode 3 ends in a tie, which loses.
        GameHost.set("needMoveLimit", Boolean.FALSE);
        GameHost.set("moveLimit", Integer.valueOf(0));
        GameHost.resume();
        GameHost.waitFor("screen", 105);
        assertEquals(2, GameHost.getInt("levelResult"));
        GameHost.canvas.hideNotify();
        GameHost.canvas.keyPressed(53);
        // The key leads back to the result page that the pause interrupted.
        assertEquals(105, GameHost.getInt("screen"));
        GameHost.press(-5, 102);
        GameHost.canvas.hideNotify();
        GameHost.canvas.keyPressed(53);
        assertEquals(102, GameHost.getInt("screen"));

        // a pause while the next level is picked, as New game starts it
        GameHost.pause();
        GameHost.set("needNewLevel", Boolean.TRUE);
        // Page 108 with needNewLevel set is a level pick under way; after the pause it goes on to
        // 106.
        GameHost.set("screen", Integer.valueOf(108));
        GameHost.canvas.hideNotify();
        GameHost.canvas.keyPressed(53);
        GameHost.waitFor("screen", 106);
    }
}
