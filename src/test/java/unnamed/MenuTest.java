package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import beijing.Emulator;

/**
 * The menus' jobs (issue 5), each from a fresh start of the game in MicroEmulator, driven by keys
 * (OK -5, back -7, arrows) and touch as MenuController runs them on the data pages.
 */
public class MenuTest {
    /** Without sound the prompt is left out and the menus are quick: the players are not made. */
    private static final String NO_SOUND = "Glu-No-Sound: true";
    private static final int OK = -5, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    @Test
    public void carrierSplashShowsFirst() throws Exception {
        run(CarrierSplash.class);
    }

    @Test
    public void soundPromptAnsweredYesByKeys() throws Exception {
        run(PromptByKeys.class);
    }

    @Test
    public void soundPromptAnsweredNoByTouch() throws Exception {
        run(PromptByTouch.class);
    }

    @Test
    public void timedSplashesSkippedByOkOrTime() throws Exception {
        run(Splashes.class, "Allow-Samsung-Splash: true");
    }

    @Test
    public void loadingBarReachesFullThenMainMenu() throws Exception {
        run(Loading.class);
    }

    @Test
    public void continueEntryHiddenUntilATournamentIsSaved() throws Exception {
        run(Continue.class, NO_SOUND);
    }

    @Test
    public void everyMenuScreenReachedByKeysAndLeft() throws Exception {
        run(ByKeys.class);
    }

    @Test
    public void menuScreensReachedByTouch() throws Exception {
        run(ByTouch.class, NO_SOUND);
    }

    @Test
    public void soundSwitchedOffAndOn() throws Exception {
        run(SoundToggle.class);
    }

    @Test
    public void recordsOfBothModesShownAndReset() throws Exception {
        run(Records.class, NO_SOUND);
    }

    @Test
    public void helpTopicsAndAboutScroll() throws Exception {
        run(Scrolling.class, NO_SOUND);
    }

    @Test
    public void quitConfirmedEndsTheMidlet() throws Exception {
        run(Quit.class, NO_SOUND);
    }

    private static void run(Class<? extends Runnable> job, String... jad) throws Exception {
        Emulator.start(jad);
        Emulator.run(job);
    }

    static MenuController menu() {
        return MenuController.getInstance();
    }

    /** Waits for the items to settle on the screens whose handlers wait for that. */
    static void settle() {
        int s = menu().currentScreen;
        if (s == 8 || s == 9 || s == 10 || s == 11 || s == 13 || s == 14 || s == 15 || s == 17 || s == 18 || s == 24) {
            for (int i = 0; !menu().allSettled; i++) {
                assertTrue("items not settling on screen " + s, i < 5000);
                Emulator.frames(1);
            }
        }
    }

    static void key(int code) {
        settle();
        Emulator.press(code);
    }

    /** Presses the keys and waits for the screen. */
    static void go(int screen, int... codes) {
        for (int code : codes)
            key(code);
        Emulator.waitScreen(screen, false);
    }

    /** Moves to the item (right on rows and popups, down on lists), presses OK, waits for the screen. */
    static void choose(int item, int screen) {
        int step = menu().menuType == 1 || menu().menuType == 9 ? RIGHT : DOWN;
        for (int i = 0; menu().selectedIndex != item; i++) {
            assertTrue("no item " + item + " on screen " + menu().currentScreen, i < 10);
            key(step);
        }
        go(screen, OK);
    }

    /**
     * Presses OK through the sound prompt (sound off), the splashes and the loading screen, which
     * takes long with sound: each of the eight MIDI players tries to open Java Sound's synthesizer.
     */
    static void toMainMenu() {
        for (int i = 0; menu().currentScreen != 8; i++) {
            assertTrue("stuck on screen " + menu().currentScreen, i < 1200);
            if (menu().currentScreen > 1 && menu().currentScreen != 5)
                Emulator.press(OK);
            pause(100);
        }
        Emulator.frames(2);
    }

    static String text(int id) {
        int address = TextRenderer.resolveAddress(id);
        byte[] page = TextRenderer.dataPages[address >> 20];
        int start = address & 0xfffff, end = start;
        while (page[end] != 0)
            end++;
        return new String(page, start, end - start);
    }

    static void tapZone(HitZone zone) {
        Emulator.tap(zone.x + 1, zone.y + 1);
    }

    /** Taps the soft key once the items have settled, and waits for the screen. */
    static void tapSoftKey(HitZone key, int screen) {
        settle();
        tapZone(key);
        Emulator.waitScreen(screen, false);
    }

    static void tapOk(int screen) {
        tapSoftKey(Game.leftButton, screen);
    }

    public static class CarrierSplash implements Runnable {
        public void run() {
            // Game type 1 paints /carrier.png on white for five half-second frames first.
            for (int i = 0; GameMidlet.splashImage == null; i++) {
                assertTrue(i < 500);
                pause(5);
            }
            assertEquals(120, GameMidlet.splashImage.getWidth());
            Emulator.waitScreen(7, false);
            assertFalse(GameMidlet.sleepEnabled);
        }
    }

    public static class PromptByKeys implements Runnable {
        public void run() {
            Emulator.waitScreen(7, false);
            // Right moves to "yes", left back and right again; OK answers.
            go(7, RIGHT, LEFT, RIGHT);
            assertEquals(1, menu().selectedIndex);
            go(2, OK);
            assertTrue(Game.soundOn);
        }
    }

    public static class PromptByTouch implements Runnable {
        public void run() {
            Emulator.waitScreen(7, false);
            // The right arrow's zone shows "yes", the left one "no"; the left soft key answers.
            tapZone(MenuController.confirmButton);
            assertEquals(1, menu().selectedIndex);
            tapZone(MenuController.cancelButton);
            assertEquals(0, menu().selectedIndex);
            tapZone(Game.leftButton);
            Emulator.waitScreen(2, false);
            assertFalse(Game.soundOn);
        }
    }

    public static class Splashes implements Runnable {
        public void run() {
            Emulator.waitScreen(7, false);
            go(2, OK);
            // OK skips a splash at once, waiting moves on after 3 s of the game's clock.
            long start = TextRenderer.getTimerValue();
            go(3, OK);
            assertTrue(TextRenderer.getTimerValue() - start < 3000);
            Emulator.waitScreen(4, false);
            assertTrue(TextRenderer.getTimerValue() - start >= 3000);
            go(5, OK);
        }
    }

    public static class Loading implements Runnable {
        public void run() {
            Emulator.waitScreen(7, false);
            Emulator.waitScreen(5, true);
            String shown = "";
            for (int i = 0; menu().currentScreen == 5; i++) {
                assertTrue(i < 20000);
                shown = text(0x8405000E);
                pause(5);
            }
            assertEquals("100%", shown);
            Emulator.waitScreen(8, false);
        }
    }

    public static class Continue implements Runnable {
        public void run() {
            toMainMenu();
            assertTrue(menu().isHidden(2));
            // Down from item 1 skips the hidden entry.
            go(8, DOWN, DOWN);
            assertEquals(3, menu().selectedIndex);
            // A hammer throw tournament saved at round 2 shows the entry, which lists that event only.
            GameScreen.selectGame(1, true);
            GameScreen.writeTrialCount(2);
            GameScreen.flushSave();
            choose(4, 13);
            go(8, BACK);
            assertFalse(menu().isHidden(2));
            choose(2, 9);
            assertEquals(1, menu().itemCount);
            go(24, OK);
            assertTrue(GameScreen.isTrialMode());
            assertEquals(1, GameScreen.gameIndex);
        }
    }

    public static class ByKeys implements Runnable {
        public void run() {
            toMainMenu();
            // Each main menu entry and back (the continue entry is hidden); quit's popup says no.
            int[] targets = {10, 11, -1, 17, 13, 19, 20, 21};
            for (int i = 0; i < targets.length; i++) {
                if (targets[i] > 0) {
                    choose(i, targets[i]);
                    go(8, BACK);
                }
            }
            // Options: sound, reset records, language (which runs the splashes and loading again).
            choose(4, 13);
            choose(0, 14);
            go(13, BACK);
            choose(1, 15);
            go(13, BACK);
            choose(2, 6);
            go(2, OK);
            Emulator.waitScreen(8, true);
            // Records of both modes; help topics and a topic.
            choose(3, 17);
            choose(0, 18);
            choose(0, 17);
            go(8, BACK);
            choose(5, 19);
            choose(1, 23);
            go(19, BACK);
            go(8, BACK);
            // Practice the hammer throw: profile, name (a typed letter), country.
            choose(0, 10);
            choose(1, 24);
            assertEquals(1, GameScreen.gameIndex);
            assertFalse(GameScreen.isTrialMode());
            choose(1, 25);
            go(25, 42, 50);
            go(24, OK);
            assertEquals("playea", text(GameScreen.saveAddress()));
            choose(2, 26);
            go(24, BACK);
            go(10, BACK);
            go(8, BACK);
            // A saved swimming tournament asks before it is started over: no, then yes.
            GameScreen.selectGame(2, true);
            GameScreen.writeTrialCount(0);
            choose(1, 11);
            choose(2, 12);
            choose(0, 11);
            choose(2, 12);
            choose(1, 24);
            assertEquals(-1, GameScreen.readTrialCount());
            // Start: 27 hands over to the event. Its pause list (right soft key) moves with left and
            // right: the event's instructions, the sound choice, then quit; 28 brings the menu back.
            choose(0, 27);
            for (int i = 0; menu().menuType != 0; i++) {
                assertTrue(i < 200);
                Emulator.press(BACK);
            }
            assertEquals(4, menu().itemCount);
            key(RIGHT);
            key(OK);
            assertEquals(3, menu().menuType);
            int definition = TextRenderer.resolveAddress(0x84060128);
            assertEquals(0x88000070, TextRenderer.getInt(definition + 24));
            key(BACK);
            key(RIGHT);
            key(OK);
            // The sound choice (on, then off again: playing is slow without a sound device).
            assertEquals(9, menu().menuType);
            key(RIGHT);
            assertEquals(1, menu().selectedIndex);
            key(LEFT);
            key(OK);
            assertEquals(0, menu().menuType);
            assertFalse(Game.soundOn);
            key(RIGHT);
            key(OK);
            key(RIGHT);
            key(OK);
            Emulator.waitScreen(8, false);
        }
    }

    public static class ByTouch implements Runnable {
        public void run() {
            toMainMenu();
            // Main menu rows are 15 high and end at y 302: records (item 3), then back.
            Emulator.tap(100, 302 - 15 * 8 + 15 * 3 + 7);
            assertEquals(3, menu().selectedIndex);
            tapOk(17);
            tapSoftKey(Game.rightButton, 8);
            // Quit: the popup's right and left choices, and no.
            Emulator.tap(100, 302 - 15 * 8 + 15 * 7 + 7);
            tapOk(21);
            tapZone(MenuController.confirmButton);
            assertEquals(1, menu().selectedIndex);
            tapZone(MenuController.cancelButton);
            tapOk(8);
            // Practice (rows 20 high): swimming, country, the grid's cell 5, name and the 2 key.
            Emulator.tap(100, 302 - 15 * 8 + 7);
            tapOk(10);
            Emulator.tap(100, 302 - 20 * 3 + 20 * 2 + 7);
            tapOk(24);
            Emulator.tap(100, 302 - 20 * 3 + 20 * 2 + 7);
            tapOk(26);
            Emulator.tap(78 + 5, 132 + 5);
            tapOk(24);
            assertEquals(5, GameScreen.readCountry());
            assertEquals("Britain", text(0x8800001E + 5));
            Emulator.tap(100, 302 - 20 * 3 + 20 + 7);
            tapOk(25);
            Emulator.tap(58 + 5, 213 + 5);
            tapOk(24);
            assertEquals("playera", text(GameScreen.saveAddress()));
        }
    }

    public static class SoundToggle implements Runnable {
        public void run() {
            toMainMenu();
            choose(4, 13);
            // The list opens on the current setting (off), then on the new one.
            choose(0, 14);
            assertEquals(0, menu().selectedIndex);
            choose(1, 13);
            assertTrue(Game.soundOn);
            choose(0, 14);
            assertEquals(1, menu().selectedIndex);
            choose(0, 13);
            assertFalse(Game.soundOn);
        }
    }

    public static class Records implements Runnable {
        public void run() {
            toMainMenu();
            GameScreen.selectGame(0, true);
            GameScreen.writeThresholds(new int[] {9870});
            // Practice records hold the 100 m default of 12 s, the tournament's the new one.
            choose(3, 17);
            assertEquals("12.00", text(0x8405000F));
            choose(0, 18);
            assertEquals("09.87", text(0x8405000F));
            go(8, BACK);
            // Options (without sound: reset records first), yes: the defaults come back.
            choose(4, 13);
            choose(0, 15);
            choose(1, 13);
            GameScreen.selectGame(0, true);
            assertEquals(12000, GameScreen.readThresholds()[0]);
        }
    }

    public static class Scrolling implements Runnable {
        public void run() {
            toMainMenu();
            choose(5, 19);
            // Topic 2 shows the hammer throw's name and instructions, topic 0 the general help.
            choose(2, 23);
            int definition = TextRenderer.resolveAddress(0x84060128);
            assertEquals(0x88000012, TextRenderer.getInt(definition + 20));
            assertEquals(0x8800006F, TextRenderer.getInt(definition + 24));
            go(19, BACK);
            choose(0, 23);
            assertScrolls();
            go(19, BACK);
            go(8, BACK);
            choose(6, 20);
            assertScrolls();
            go(8, BACK);
        }

        /** Holds down for half a second: the text moves up. */
        private static void assertScrolls() {
            MainCanvas.getInstance().keyPressed(DOWN);
            long end = System.currentTimeMillis() + 500;
            while (System.currentTimeMillis() < end)
                Emulator.frames(1);
            MainCanvas.getInstance().keyReleased(DOWN);
            Emulator.frames(1);
            try {
                java.lang.reflect.Field list = MenuController.class.getDeclaredField("listNode");
                list.setAccessible(true);
                assertTrue(((Bounds) list.get(menu())).getScrollY() > 0);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static class Quit implements Runnable {
        public void run() {
            toMainMenu();
            choose(7, 21);
            key(RIGHT);
            MainCanvas.getInstance().keyPressed(OK);
            // Screen 22 stops the game loop and the emulator goes back to its launcher.
            int frame = -1;
            for (int i = 0; frame != MainCanvas.frameCount; i++) {
                assertTrue(i < 20);
                frame = MainCanvas.frameCount;
                pause(200);
            }
            assertEquals(22, menu().currentScreen);
            assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
