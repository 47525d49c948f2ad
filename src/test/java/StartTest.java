/*
 * Starts the MIDlet through GameHost and checks that it reaches screen 102, the title menu, with
 * each listed image field loaded and non-null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void theMidletReachesTheTitleMenuWithItsImages() {
        GameHost.start();
        assertEquals(102, GameHost.getInt("screen"));
        String[] images = {"menuBackground", "titleImage", "menuUi", "menuWordings", "arrowIcon1", "gameBackground", "bombIcon", "pauseIcon"};
        for (int i = 0; i < images.length; i++) {
            assertNotNull(images[i], GameHost.get(images[i]));
        }
    }
}
