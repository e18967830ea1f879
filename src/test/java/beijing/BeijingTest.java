package beijing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.MainCanvas;
import unnamed.MenuController;

/** The start job: MicroEmulator starts beijing.Beijing and the menu's first screens follow. */
public class BeijingTest {

    @Test
    public void startsInTheHostAndReachesTheMainMenu() throws Exception {
        Emulator.start();
        Emulator.run(Start.class);
    }

    public static class Start implements Runnable {
        public void run() {
            // Screen 1 loads the menu's first images and pages, then the sound prompt of game type 1.
            Emulator.waitScreen(7, false);
            assertTrue(MainCanvas.screenWidth == 240 && MainCanvas.screenHeight == 320);
            // OK answers the prompt and skips the splashes; the loading screen then hands over to the main menu.
            Emulator.waitScreen(8, true);
            assertEquals(8, MenuController.getInstance().currentScreen);
            assertTrue(MenuController.getInstance().itemCount > 0);
        }
    }
}
