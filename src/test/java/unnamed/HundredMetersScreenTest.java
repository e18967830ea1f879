package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import beijing.Emulator;

/** The 100 metres: its jobs run from the main menu as the game runs them, then the race's rules. */
public class HundredMetersScreenTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void practice() throws Exception {
        Emulator.run(Practice.class);
    }

    @Test
    public void tournament() throws Exception {
        Emulator.run(Tournament.class);
    }

    @Test
    public void pauseMenu() throws Exception {
        Emulator.run(Pause.class);
    }

    @Test
    public void music() throws Exception {
        Emulator.run(Music.class);
    }

    @Test
    public void rules() throws Exception {
        Emulator.run(Rules.class);
    }

    @Test
    public void sameTimeAtAnyFrameRate() throws Exception {
        Emulator.run(FrameRate.class);
    }

    /** Inside: from the main menu through the mode's event list (0 practice, 1 tournament, 2 continue) into the 100 m. */
    static HundredMetersScreen enter(int mode) throws Exception {
        Emulator.waitScreen(8, true);
        choose(mode, mode == 0 ? 10 : mode == 1 ? 11 : 9);
        choose(0, 24);
        key(-5, 1);
        Field current = MainCanvas.class.getDeclaredField("currentScreen");
        current.setAccessible(true);
        while (!(current.get(null) instanceof HundredMetersScreen))
            Emulator.frames(1);
        HundredMetersScreen s = (HundredMetersScreen) current.get(null);
        waitState(s, 1);
        return s;
    }

    /** Inside: presses the key n times once the menu's items have settled. */
    static void key(int code, int n) {
        for (int i = 0; i < n; i++) {
            for (long end = System.currentTimeMillis() + 5000; !MenuController.getInstance().allSettled && System.currentTimeMillis() < end; )
                Emulator.frames(1);
            Emulator.press(code);
        }
    }

    /** Inside: moves down to the item and selects it. */
    static void choose(int item, int screen) {
        while (MenuController.getInstance().selectedIndex != item)
            key(-2, 1);
        key(-5, 1);
        Emulator.waitScreen(screen, false);
    }

    static void waitState(HundredMetersScreen s, int state) {
        long end = System.currentTimeMillis() + 20000;
        while (s.state != state) {
            assertTrue("state " + s.state + ", waiting for " + state, System.currentTimeMillis() < end);
            Emulator.frames(1);
        }
    }

    /** Inside: waits for the signal, then runs by '4' and '6' (both each frame, one after the other) or by touching the two halves in turn, to the results. */
    static void race(HundredMetersScreen s, boolean touch) {
        waitState(s, 3);
        long end = System.currentTimeMillis() + 60000;
        for (int i = 0; s.state == 3; i++) {
            assertTrue("still racing", System.currentTimeMillis() < end);
            if (touch) {
                Emulator.tap(i % 2 == 0 ? 40 : 200, 150);
            } else {
                MainCanvas.getInstance().keyPressed(52);
                MainCanvas.getInstance().keyPressed(54);
                Emulator.frames(1);
                MainCanvas.getInstance().keyReleased(52);
                MainCanvas.getInstance().keyReleased(54);
            }
        }
        assertEquals(4, s.state);
        while (s.clock <= 500)
            Emulator.frames(1);
    }

    /** Inside: quits the event through its pause menu (right soft key, the last item, yes). */
    static void quit() {
        Emulator.press(-7);
        for (int i = 0; i < 3; i++)
            Emulator.press(-2);
        Emulator.press(-5);
        Emulator.press(54);
        Emulator.press(-5);
        Emulator.waitScreen(8, false);
    }

    static String text(int id) {
        StringBuffer b = new StringBuffer();
        for (int a = TextRenderer.resolveAddress(id); TextRenderer.getByte(a) != 0; a++)
            b.append((char) TextRenderer.getByte(a));
        return b.toString();
    }

    static String time(int ms) {
        int a = TextRenderer.resolveAddress(0x84050011);
        HundredMetersScreen.formatRecord(a, ms);
        return text(0x84050011);
    }

    static int saved(int field) {
        return TextRenderer.getInt(TextRenderer.resolveAddress(GameScreen.saveAddress() + field));
    }

    public static class Practice implements Runnable {
        public void run() {
            try {
                HundredMetersScreen s = enter(0);
                int before = GameScreen.readThresholds()[0];
                // a running key before the signal is a false start, and the start is done again
                Emulator.press(52);
                assertEquals(2, s.state);
                waitState(s, 1);
                race(s, false);
                int t = s.times[HundredMetersScreen.PLAYER];
                assertTrue("time " + t, t > 5000);
                assertEquals(t < before, s.newRecord);
                assertEquals(Math.min(t, before), GameScreen.readThresholds()[0]);
                // results, then the buttons: B goes back to the main menu
                Emulator.press(-5);
                assertEquals(5, s.state);
                Emulator.press(-2);
                Emulator.press(-5);
                Emulator.waitScreen(8, false);
                // the record in the practice list and in the records screen
                choose(0, 10);
                assertEquals(time(Math.min(t, before)), text(0x8405000E));
                key(-7, 1);
                Emulator.waitScreen(8, false);
                choose(3, 17);
                assertEquals(time(Math.min(t, before)), text(0x8405000F));
                key(-7, 1);
                Emulator.waitScreen(8, false);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    public static class Tournament implements Runnable {
        public void run() {
            try {
                HundredMetersScreen s = enter(1);
                assertEquals(0, s.round);
                int full = saved(4), trial = saved(5);
                race(s, false);
                int t = s.times[HundredMetersScreen.PLAYER];
                assertTrue(s.place < HundredMetersScreen.QUALIFY);
                // both records checked, the next round kept in the save file
                assertEquals(Math.min(t, full), saved(4));
                assertEquals(Math.min(t, trial), saved(5));
                assertEquals(1, GameScreen.readTrialCount());
                SaveFile file = SaveFile.open("save_100meters.sav", false);
                byte block[] = new byte[64];
                file.readRecord(1, block, 0);
                file.close();
                assertEquals(1, block[17]);
                // A: the next round
                Emulator.press(-5);
                Emulator.press(-5);
                assertEquals(1, s.round);
                assertEquals(1, s.state);
                // out through the pause menu: the continue entry resumes the round
                quit();
                assertFalse(MenuController.getInstance().isHidden(2));
                s = enter(2);
                assertEquals(1, s.round);
                quit();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    public static class Pause implements Runnable {
        public void run() {
            try {
                HundredMetersScreen s = enter(0);
                // the right soft key by touch opens the menu; OK on its first item resumes
                Emulator.tap(Game.rightButton.x + 2, Game.rightButton.y + 2);
                assertTrue(s.paused);
                int clock = s.clock;
                Emulator.frames(10);
                assertEquals(clock, s.clock);
                Emulator.press(-5);
                assertFalse(s.paused);
                // an interruption opens it too, and it stays when the MIDlet is shown again
                MainCanvas.getInstance().hideNotify();
                Emulator.frames(2);
                MainCanvas.getInstance().showNotify();
                Emulator.frames(2);
                assertTrue(s.paused);
                // instructions of this event
                Emulator.press(-2);
                Emulator.press(-5);
                Emulator.frames(2);
                assertEquals(0x8800006E, TextRenderer.getInt(TextRenderer.resolveAddress(0x84060128) + 24));
                Emulator.press(-7);
                // sound: on, then off
                boolean sound = Game.soundOn;
                Emulator.press(-2);
                Emulator.press(-5);
                Emulator.press(sound ? 52 : 54);
                Emulator.press(-5);
                assertEquals(!sound, Game.soundOn);
                // quit, refused once, then confirmed
                Emulator.press(-2);
                Emulator.press(-5);
                Emulator.press(-7);
                assertTrue(s.paused);
                Emulator.press(-5);
                Emulator.press(54);
                Emulator.press(-5);
                Emulator.waitScreen(8, false);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    public static class Music implements Runnable {
        public void run() {
            try {
                Game.soundOn = true;
                HundredMetersScreen s = enter(0);
                Field playing = Game.class.getDeclaredField("playingIndex");
                playing.setAccessible(true);
                waitState(s, 3);
                Emulator.frames(2);
                assertEquals(7, playing.getInt(null));
                race(s, true);
                assertEquals(s.newRecord || s.place == 0 ? 5 : 6, playing.getInt(null));
                Emulator.press(-5);
                Emulator.press(-2);
                Emulator.press(-5);
                Emulator.waitScreen(8, false);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The rules, on a race of its own while the main menu runs. */
    public static class Rules implements Runnable {
        public void run() {
            Emulator.waitScreen(8, true);
            GameScreen.selectGame(0, false);
            HundredMetersScreen s = new HundredMetersScreen();
            int p = HundredMetersScreen.PLAYER;
            // false start: a running key before the signal; the start is done again after it
            s.state = 1;
            s.signal = 2000;
            s.step(500, 4);
            assertEquals(2, s.state);
            s.step(HundredMetersScreen.FALSE_START_MS - 1, 8);
            assertEquals(2, s.state);
            s.step(1, 0);
            assertEquals(1, s.state);
            s.step(s.signal - 1, 0);
            assertEquals(1, s.state);
            s.step(1, 0);
            assertEquals(3, s.state);
            assertEquals(0, s.clock);
            // the time: from the signal to the moment the line was crossed, inside the last frame
            // (2 m/s without presses: 50 s); one key alone gains once only, the two in turn run fast
            for (int k = 0; k < 3; k++) {
                s.state = 3;
                s.clock = s.speed = s.lastKey = 0;
                s.pos[p] = 0;
                java.util.Arrays.fill(s.times, 60000);
                s.times[p] = 0;
                for (int i = 0; s.times[p] == 0; i++)
                    s.step(30, k == 0 ? 0 : k == 1 || i % 2 == 0 ? 4 : 8);
                assertTrue(k == 0 ? s.times[p] == 50000 : k == 1 ? s.times[p] > 49000 : s.times[p] < 9000);
            }
            assertEquals(3, s.state);
            // placing: how many ran faster, equal times share a place; top 3 of a heat go on
            GameScreen.selectGame(0, true);
            s.round = 0;
            s.times = new int[] {11000, 9000, 10000, 9000, 12000, 10000};
            s.results();
            assertEquals("[4, 0, 2, 0, 5, 2]", java.util.Arrays.toString(s.places));
            assertEquals(1, GameScreen.readTrialCount());
            s.times[p] = 11500;
            s.results();
            assertEquals(4, s.place);
            assertEquals(-1, GameScreen.readTrialCount());
            s.round = 2;
            s.times[p] = 8000;
            s.results();
            assertEquals(0, s.place);
            assertEquals(-1, GameScreen.readTrialCount());
            // records: a better time is a new record, an equal one is not; printed as drawResults prints it
            GameScreen.selectGame(0, false);
            s.round = -1;
            int record = GameScreen.readThresholds()[0];
            s.times[p] = record - 10;
            s.results();
            assertTrue(s.newRecord);
            s.results();
            assertFalse(s.newRecord);
            assertEquals(record - 10, GameScreen.readThresholds()[0]);
            assertEquals("09.87", time(9870));
            GameScreen.saveResult(0x84050011);
            assertEquals(time(record - 10), text(0x84050011));
        }
    }

    /** The same presses, the two keys in turn 160 ms apart, stepped at 1 ms and at 40 ms frames. */
    public static class FrameRate implements Runnable {
        public void run() {
            Emulator.waitScreen(8, true);
            GameScreen.selectGame(0, false);
            HundredMetersScreen s = new HundredMetersScreen();
            int p = HundredMetersScreen.PLAYER;
            int[] time = new int[2];
            for (int k = 0; k < 2; k++) {
                int dt = k == 0 ? 1 : 40;
                s.state = 3;
                s.clock = s.speed = s.slowing = s.lastKey = 0;
                s.pos[p] = 0;
                java.util.Arrays.fill(s.times, 60000);
                s.times[p] = 0;
                for (int t = 0; s.times[p] == 0; t += dt)
                    s.step(dt, t % 160 != 0 ? 0 : t % 320 == 0 ? 4 : 8);
                time[k] = s.times[p];
            }
            assertTrue(time[0] + " ms at 1 ms frames, " + time[1] + " at 40", Math.abs(time[0] - time[1]) <= 10);
        }
    }
}
