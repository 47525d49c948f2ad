/*
 * Checks the sound page from the title menu. Three presses of -4 move the selection to entry 3,
 * and select opens page 3. On that page, -1 before select leaves the music on and -2 leaves it
 * off. Select then returns to the title menu, and the player is read from MusicPlayer's private
 * field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicPlayerTest {

    /** The player that MusicPlayer holds; there is no audio line here, so its state tells. */
    static Player player() throws Exception {
        Field f = MusicPlayer.class.getDeclaredField("player");
        f.setAccessible(true);
        return (Player) f.get(null);
    }

    @Test
    public void theSoundPageStartsAndStopsTheMusic() throws Exception {
        GameHost.title();
        for (int k = 0; k < 3; k++) {
            GameHost.press(-4);
        }
        GameHost.press(-5, 3);
        GameHost.press(-1);
        GameHost.press(-5, 102);
        assertTrue(MusicPlayer.enabled);
        // The player is kept here so the second half can check this same object after MusicPlayer
        // has let go of it.
        Player on = player();
        assertEquals(Player.STARTED, on.getState());

        GameHost.press(-5, 3);
        GameHost.press(-2);
        GameHost.press(-5, 102);
        assertEquals(false, MusicPlayer.enabled);
        assertNull(player());
        // on is still the player from the first half, so CLOSED shows that turning the sound off
        // closed it and did not only drop the reference.
        assertEquals(Player.CLOSED, on.getState());
    }
}
