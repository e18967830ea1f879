package beijing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

import unnamed.Game;
import unnamed.GameCanvas;
import unnamed.GameMidlet;
import unnamed.MainCanvas;
import unnamed.MenuController;

/**
 * Game types 2 and 3 (issue 9): GameCanvas shows the logo with its stars, asks for sound, plays the logo
 * animation and then starts the game; type 2 ends on GameCanvas's exit canvas; both canvases cover a
 * landscape screen. The pictures are the placeholders of src/main/pages/9-canvas.txt, told apart by colour.
 */
public class GameCanvasTest {
    private static final int PROMPT = 0x666666, STAR = 0xFFCC00, BG = 0x224422, MORE = 0x884422;
    /** Outside: the addresses the MIDlets asked the host to open. */
    private static final Vector<String> urls = new Vector<String>();

    @Test
    public void logoWithFiveStarsYesByKeyAnimationToItsEndThenTheGameWithSound() throws Exception {
        Emulator.start("Glu_Game_Type: 2", "star: 3");
        Emulator.run(YesByKey.class);
    }

    @Test
    public void underHeight208NoByTouchSmallLogosThenTheGameWithoutSound() throws Exception {
        Emulator.start("Glu_Game_Type: 3", "star: 3", "Glu-splash-Width: 176", "Glu-splash-Height: 200");
        Emulator.run(NoByTouch.class);
    }

    @Test
    public void exitCanvasAfterQuittingATypeTwoGameOkOpensTheAddressExitJustEnds() throws Exception {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                urls.add(text.substring(text.indexOf(": ") + 2));
            }
        });
        Emulator.start("Glu_Game_Type: 2", "sound: 2", "exit: http://more.example/games");
        Emulator.run(QuitThenOk.class);
        assertEnded();
        assertEquals("[http://more.example/games]", urls.toString());
        Emulator.start("Glu_Game_Type: 2");
        Emulator.run(QuitThenExit.class);
        assertEnded();
        assertEquals(1, urls.size());
    }

    @Test
    public void landscapeShowsThePortraitNoticeAndTheGameGoesOnWhenTurnedBack() throws Exception {
        Emulator.start("Glu_Game_Type: 2", "sound: 1");
        for (int i = 0; i < 4; i++) {
            Emulator.run(Turned.class);
            turn(i % 2 == 0 ? 320 : 240, i % 2 == 0 ? 240 : 320);
        }
        Emulator.run(Turned.class);
    }

    public static class YesByKey implements Runnable {
        public void run() {
            GameCanvas c = canvas(null);
            // Beside logo 2 on the middle line, five 16 px star slots 2 px apart; the sound prompt after 1.5 s.
            assertEquals(0x3333CC, pixel(c, 80, 192));
            for (int i = 0; i < 6; i++)
                assertEquals(i < 5 ? STAR : 0, pixel(c, 114 + 18 * i + 8, 192));
            waitPixel(c, 120, 300, PROMPT);
            c.keyPressed(MainCanvas.keyLeft);
            waitPixel(c, 5, 5, BG);
            waitGame();
            assertEquals(c.animationScript.length, GameCanvas.frameIndex);
            assertTrue(Game.soundOn);
            GameMidlet.instance.notifyDestroyed();
        }
    }

    public static class NoByTouch implements Runnable {
        public void run() {
            GameCanvas c = canvas(null);
            assertFalse(c.largeScreen);
            // The small logo (48x32) takes logo 2's place beside the stars.
            assertEquals(0xCC6633, pixel(c, 40, 116));
            assertEquals(STAR, pixel(c, 66 + 8, 116));
            waitPixel(c, 88, 190, PROMPT);
            // Taps answer only in the two bottom corners, three wide characters wide: right is no.
            c.pointerPressed(88, 195);
            assertEquals(PROMPT, pixel(c, 88, 190));
            c.pointerPressed(170, 195);
            // Logos 0, 1 and 2 one a second, centred.
            waitPixel(c, 88, 100, 0xCC3333);
            waitPixel(c, 88, 100, 0x33CC33);
            waitPixel(c, 88, 100, 0x3333CC);
            waitGame();
            assertFalse(GameCanvas.soundOn || Game.soundOn);
            GameMidlet.instance.notifyDestroyed();
        }
    }

    public static class QuitThenOk implements Runnable {
        int key() {
            return MainCanvas.keyLeft;
        }

        public void run() {
            GameCanvas c = canvas(null);
            waitPixel(c, 120, 300, PROMPT);
            c.keyPressed(-5);
            waitGame();
            // Up wraps to the last item, quit; its popup asks no (0) or yes (1).
            Emulator.press(-1);
            Emulator.press(-5);
            Emulator.waitScreen(21, false);
            Emulator.press(-4);
            // Yes: screen 22 hands over to the exit canvas and the game loop stops.
            MainCanvas.getInstance().keyPressed(-5);
            GameCanvas exit = canvas(c);
            assertEquals(22, MenuController.getInstance().currentScreen);
            assertEquals(MORE, pixel(exit, 120, 144));
            assertEquals(0x5F9A20, pixel(exit, 8, 300));
            assertEquals(0x5F9A20, pixel(exit, 232, 300));
            exit.keyPressed(key());
        }
    }

    public static class QuitThenExit extends QuitThenOk {
        int key() {
            return MainCanvas.keyRight;
        }
    }

    /** Inside: one step a run, the screen turned between the runs. */
    public static class Turned implements Runnable {
        static int step;

        public void run() {
            GameCanvas c = step < 3 ? canvas(null) : null;
            switch (step++) {
                case 0:
                    waitPixel(c, 120, 300, PROMPT);
                    break;
                case 1:
                    // Wider than high: the notice covers the logo and the keys do nothing.
                    assertEquals(0, pixel(c, 60, 60));
                    c.keyPressed(MainCanvas.keyLeft);
                    break;
                case 2:
                    assertEquals(0x3366CC, pixel(c, 60, 60));
                    assertFalse(GameCanvas.soundOn);
                    c.keyPressed(MainCanvas.keyLeft);
                    waitGame();
                    assertTrue(Game.soundOn);
                    break;
                case 3:
                    assertTrue(MainCanvas.getInstance().landscape);
                    assertEquals(0, pixel(MainCanvas.getInstance(), 160, 200));
                    break;
                default:
                    assertFalse(MainCanvas.getInstance().landscape);
                    int item = MenuController.getInstance().selectedIndex;
                    Emulator.press(-2);
                    assertEquals(item + 1, MenuController.getInstance().selectedIndex);
                    GameMidlet.instance.notifyDestroyed();
            }
        }
    }

    /** Inside: waits until a GameCanvas other than old shows and returns it. */
    static GameCanvas canvas(Object old) {
        long end = System.currentTimeMillis() + 20000;
        while (!(GameMidlet.canvas != null && GameMidlet.canvas != old
                && Display.getDisplay(GameMidlet.instance).getCurrent() == GameMidlet.canvas)) {
            assertTrue("no GameCanvas", System.currentTimeMillis() < end);
            sleep();
        }
        return GameMidlet.canvas;
    }

    /** Inside: waits until the game's own canvas shows its main menu, its items in place. */
    static void waitGame() {
        long end = System.currentTimeMillis() + 20000;
        while (Display.getDisplay(GameMidlet.instance).getCurrent() != MainCanvas.getInstance()) {
            assertTrue("the game did not start", System.currentTimeMillis() < end);
            sleep();
        }
        Emulator.waitScreen(8, true);
        for (int i = 0; !MenuController.getInstance().allSettled; i++) {
            assertTrue("the menu did not settle", i < 500);
            Emulator.frames(1);
        }
    }

    /** Inside: the colour at x, y of the canvas painted now. */
    static int pixel(Canvas c, int x, int y) {
        Image image = Image.createImage(c.getWidth(), c.getHeight());
        if (c instanceof GameCanvas)
            ((GameCanvas) c).paint(image.getGraphics());
        else
            ((MainCanvas) c).paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static void waitPixel(Canvas c, int x, int y, int rgb) {
        long end = System.currentTimeMillis() + 20000;
        while (pixel(c, x, y) != rgb) {
            assertTrue("no " + Integer.toHexString(rgb) + " at " + x + "," + y, System.currentTimeMillis() < end);
            sleep();
        }
    }

    /** Outside: turns MicroEmulator's resizable screen as its Resize button does. */
    static void turn(int width, int height) {
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        MIDletBridge.getMIDletAccess().getDisplayAccess().repaint();
        sleep();
    }

    static void assertEnded() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet().getClass().getName().equals("beijing.Beijing")) {
            assertTrue("the MIDlet did not end", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
