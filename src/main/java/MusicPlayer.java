import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The game's music: one MIDI resource played on a loop through MIDP's media API. enabled is the
 * sound setting that GameCanvas sets and reads.
 */
public class MusicPlayer {

    public static boolean enabled;
    private static Player player;

    /**
     * Stops any earlier music and plays "/<name>" from the game's classpath on a loop.
     */
    public static void play(String name) {
        // Closes the earlier player first, so only one player is held at a time.
        stop();
        try {
            // The leading "/" makes the name absolute from the classpath root.
            player = Manager.createPlayer(MusicPlayer.class.getResourceAsStream(new StringBuffer().append("/").append(name).toString()), "audio/midi");
            // -1 loops without end.
            player.setLoopCount(-1);
            player.start();
        }
        catch (IOException e) {
            System.out.println(new StringBuffer().append(name).append(" play error: ").append(e).toString());
        }
        catch (MediaException e) {
            System.out.println(new StringBuffer().append(name).append(" play error: ").append(e).toString());
        }
    }

    public static void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        }
        catch (MediaException e) {
            System.out.println(new StringBuffer().append("music stop error: ").append(e).toString());
        }
        // close runs even when stop failed, and clearing player makes a second stop return at
        // once.
        player.close();
        player = null;
    }
}
