import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Exit and more games end the MIDlet, and with it the JVM, so the game runs in a child JVM here:
 * main below starts it in the headless host, presses the keys that it is given and reports the
 * exit logo's state before each one.
 */
public class ExitTest {

    /**
     * The request that more games and the last logo's left soft key make; the test looks for it in
     * the child's output.
     */
    private static final String PORTAL = "http://portal.example/gamecms/go/jpgd";

    public static void main(String[] args) throws Exception {
        // The host prints the portal request on a thread of its own; the hook gives it time to do
        // so before the JVM halts.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                GameHost.sleep(500);
            }
        });
        // --quit makes the host end the JVM when the MIDlet ends, as a phone ends the program.
        try {
            GameHost.start(new String[] {"--usesystemclassloader", "--quit", "mainMIDP"});
            for (int k = 0; k < args.length; k++) {
                // One line before each key: the tests look among these lines for screen 98, step 1
                // and a last logo.
                System.out.println("screen=" + GameHost.getInt("screen") + " step=" + GameHost.getInt("exitLogoStep") + " last=" + (GameHost.get("lastLogo") != null));
                GameHost.press(Integer.parseInt(args[k]));
                // lets the loop pass screens that last one tick, such as 6 on its way to 98
                GameHost.sleep(200);
            }
            // A MIDlet that ends halts the JVM with 0 here; getting past this wait means it did
            // not end.
            GameHost.sleep(10000);
            System.out.println("still running");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Every path that reaches here, errors included, exits with 3, so run's check on 0 fails.
        System.exit(3);
    }

    /** Runs main in a child JVM with these keys and returns what it printed; it must end with 0. */
    private static String run(String keys) throws Exception {
        List command = new ArrayList();
        // The same java and classpath as this JVM, so the child finds the game, the host and this
        // class.
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-Djava.awt.headless=true");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("ExitTest");
        String[] split = keys.split(" ");
        for (int k = 0; k < split.length; k++) {
            command.add(split[k]);
        }
        File log = File.createTempFile("exit", ".log");
        log.deleteOnExit();
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectErrorStream(true);
        // A file instead of a pipe: a child that prints a lot cannot block on a full pipe that
        // nobody reads.
        builder.redirectOutput(log);
        Process child = builder.start();
        // A child that hangs is killed after a minute, so that exitValue below can be read.
        if (!child.waitFor(60, TimeUnit.SECONDS)) {
            child.destroyForcibly().waitFor();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Files.copy(log.toPath(), out);
        String output = out.toString();
        // The child's whole output is the message, so a failure shows what it printed.
        assertEquals(output, 0, child.exitValue());
        return output;
    }

    @Test
    public void exitShowsTheLastLogoAndTheLeftSoftKeyEndsAfterThePortalRequest() throws Exception {
        // left to the exit entry (6), select, left soft key on the exit logo, then on the last one
        String output = run("-3 -5 -6 -6");
        assertTrue(output, output.contains("screen=98 step=1 last=true"));
        assertTrue(output, output.contains(PORTAL));
    }

    @Test
    public void theRightSoftKeyOnTheLastLogoEndsWithoutThePortal() throws Exception {
        String output = run("-3 -5 -6 -7");
        assertTrue(output, output.contains("screen=98 step=1 last=true"));
        assertFalse(output, output.contains(PORTAL));
    }

    @Test
    public void moreGamesMakesThePortalRequestAndEnds() throws Exception {
        // Down twice moves from entry 0 to more games (2), and select opens it.
        String output = run("-4 -4 -5");
        assertTrue(output, output.contains(PORTAL));
    }
}
