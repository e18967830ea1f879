package beijing;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

import unnamed.MainCanvas;
import unnamed.MenuController;

/**
 * Test harness. Outside: {@link #start} runs beijing.Beijing in MicroEmulator (Headless) in this JVM at
 * 240x320, with the JAD of src/main/jad plus the given lines and the record stores in memory, and
 * {@link #run} runs a test's Runnable inside the MIDlet's class loader, where the game's classes and
 * statics are those of the running game. Inside (no lambdas there: the loader's ASM reads no
 * invokedynamic): {@link #frames}, {@link #press}, {@link #tap} and {@link #waitScreen} drive it.
 */
public final class Emulator {
    private static final long TIMEOUT = 60000L;
    private static ClassLoader loader;

    /** Starts the game with the emulator's own arguments (e.g. "--rms", "file") and extra JAD lines. */
    public static void start(String[] args, String... jadLines) throws IOException {
        File jad = File.createTempFile("beijing", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write(new String(Files.readAllBytes(Paths.get("src/main/jad/beijing.jad")), "UTF-8"));
            for (String line : jadLines)
                out.write(line + "\n");
        }
        String[] all = new String[args.length + 8];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(new String[] {"--resizableDevice", "240", "320", "--propertiesjad", jad.getPath(), "-cp",
            "target/classes" + File.pathSeparator + "target/test-classes", "beijing.Beijing"}, 0, all, args.length, 8);
        Logger.setLocationEnabled(false);
        Headless.main(all);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        Assert.assertEquals("beijing.Beijing", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }

    /** Starts the game with the record stores in memory and the extra JAD lines. */
    public static void start(String... jadLines) throws IOException {
        start(new String[0], jadLines);
    }

    /** Runs the class in the running game's class loader. */
    public static void run(Class<? extends Runnable> test) throws Exception {
        ((Runnable) loader.loadClass(test.getName()).newInstance()).run();
    }

    /** Inside: waits until the game loop has run n more frames. */
    public static void frames(int n) {
        long end = System.currentTimeMillis() + TIMEOUT;
        int target = MainCanvas.frameCount + n;
        while (MainCanvas.frameCount < target) {
            Assert.assertTrue("the game loop stopped at frame " + MainCanvas.frameCount, System.currentTimeMillis() < end);
            sleep();
        }
    }

    /** Inside: presses a key (as MicroEmulator sends it) for one frame, then releases it. */
    public static void press(int keyCode) {
        MainCanvas.getInstance().keyPressed(keyCode);
        frames(2);
        MainCanvas.getInstance().keyReleased(keyCode);
        frames(1);
    }

    /** Inside: touches the screen at x, y and lifts. */
    public static void tap(int x, int y) {
        MainCanvas.getInstance().pointerPressed(x, y);
        frames(2);
        MainCanvas.getInstance().pointerReleased(x, y);
        frames(2);
    }

    /** Inside: waits until the menu shows the screen, pressing OK (fire) every half second when ok is set. */
    public static void waitScreen(int screen, boolean ok) {
        long end = System.currentTimeMillis() + TIMEOUT;
        long nextOk = 0;
        while (MenuController.getInstance().currentScreen != screen) {
            Assert.assertTrue("stuck on screen " + MenuController.getInstance().currentScreen + ", waiting for " + screen,
                System.currentTimeMillis() < end);
            if (ok && System.currentTimeMillis() > nextOk) {
                nextOk = System.currentTimeMillis() + 500;
                press(-5);
            }
            sleep();
        }
        frames(2);
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
