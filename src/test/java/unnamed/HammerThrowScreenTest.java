package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

import beijing.Emulator;

/**
 * The hammer throw's jobs (issue 7), each from a fresh start of the game in MicroEmulator through
 * the menus, and the rules of the throw.
 */
public class HammerThrowScreenTest {
    static final int FIRE = -5, LEFT = -3, RIGHT = -4, DOWN = -2, SOFT_RIGHT = -7;

    @Test
    public void rulesOfTheThrow() {
        // In the beat (180 +- 40 degrees) a press gains 15 at its middle, less further out; outside
        // it, or a second time in a turn, it loses 10; the speed stays within 0..100.
        assertEquals(35, HammerThrowScreen.timing(20, 180, false));
        assertEquals(28, HammerThrowScreen.timing(20, 200, false));
        assertEquals(10, HammerThrowScreen.timing(20, 220, false));
        assertEquals(10, HammerThrowScreen.timing(20, 180, true));
        assertEquals(100, HammerThrowScreen.timing(95, 180, false));
        assertEquals(0, HammerThrowScreen.timing(5, 90, false));
        // 85 m at full speed straight up, a quarter of that at half speed; a release 60 degrees
        // off loses half, further off is a foul (0) on either side.
        assertEquals(8500, HammerThrowScreen.distance(100, 0));
        assertEquals(2125, HammerThrowScreen.distance(50, 0));
        assertEquals(4250, HammerThrowScreen.distance(100, 60));
        assertEquals(4250, HammerThrowScreen.distance(100, 300));
        assertEquals(0, HammerThrowScreen.distance(100, 61));
        assertEquals(0, HammerThrowScreen.distance(100, 299));
        // Computer throwers: 54 m and 5 m a level, up to 16 m by chance, or no valid throw at all.
        for (int i = 0; i < 200; i++) {
            int best = HammerThrowScreen.computerBest(3);
            assertTrue("" + best, best == 0 || best >= 6900 && best < 8500);
        }
    }

    @Test
    public void practiceByKeys() throws Exception {
        Emulator.start();
        Emulator.run(Practice.class);
    }

    @Test
    public void turningSpeedFromTheJad() throws Exception {
        Emulator.start("Glu-HammerThrowSpeed: 200");
        Emulator.run(TurnSpeed.class);
    }

    @Test
    public void tournamentByTouchKeptAcrossARestart() throws Exception {
        MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        Emulator.start();
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(stores);
        Emulator.run(TournamentFirst.class);
        Emulator.start();
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(stores);
        Emulator.run(TournamentLater.class);
    }

    @Test
    public void pauseMenuOnTheSoftKeyAndOnAnInterruption() throws Exception {
        Emulator.start();
        Emulator.run(Pause.class);
    }

    @Test
    public void musicFollowsTheEvent() throws Exception {
        Emulator.start();
        Emulator.run(Music.class);
    }

    /** Inside: answers the sound prompt (right for sound on) and waits for the main menu. */
    static void toMainMenu(boolean sound) {
        Emulator.waitScreen(7, false);
        if (sound)
            MenuTest.go(7, RIGHT);
        Emulator.waitScreen(8, true);
    }

    /** Inside: the running scene, once it is the hammer throw. */
    static HammerThrowScreen scene() {
        try {
            Field field = MainCanvas.class.getDeclaredField("currentScreen");
            field.setAccessible(true);
            Object scene = field.get(null);
            return scene instanceof HammerThrowScreen ? (HammerThrowScreen) scene : null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Inside: from the main menu, the hammer throw of the mode (0 practice, 1 tournament) up to its first attempt. */
    static HammerThrowScreen start(int mode) {
        MenuTest.choose(mode, 10 + mode);
        MenuTest.choose(1, 24);
        MenuTest.choose(0, 27);
        return loaded();
    }

    /** Inside: waits for the scene and its loading; the bar's reading is left at 100%. */
    static HammerThrowScreen loaded() {
        HammerThrowScreen s;
        while ((s = scene()) == null)
            Emulator.frames(1);
        while (s.state == 0)
            Emulator.frames(1);
        assertEquals("100%", MenuTest.text(0x8405000E));
        return s;
    }

    /**
     * Inside: puts the turning hammer at the angle and presses the key (or touches x, y) for the
     * next frame, a press in time only once the hammer has started a new turn (which a turn set
     * to its end brings at once); returns the speed the hammer had then.
     */
    static int at(HammerThrowScreen s, int degrees, int key, int x) {
        MainCanvas canvas = MainCanvas.getInstance();
        int speed = -1;
        while (speed < 0) {
            Emulator.frames(1);
            synchronized (canvas) {
                if (s.state == 2 && s.turnPressed && key != FIRE) {
                    s.angle = 359999;
                } else if (s.state == 2) {
                    s.angle = degrees * 1000;
                    speed = s.speed;
                    if (key != 0)
                        canvas.keyPressed(key);
                    else
                        InputDispatcher.setPressed(x, 100);
                }
            }
        }
        Emulator.frames(2);
        if (key != 0)
            canvas.keyReleased(key);
        else
            InputDispatcher.setReleased(x, 100);
        Emulator.frames(2);
        return speed;
    }

    /** Inside: presses in time (by keys or touch), releases at the angle; returns the speed it had. */
    static int throwAt(HammerThrowScreen s, int presses, int release, boolean touch) {
        int w = TextRenderer.getScreenWidth();
        for (int i = 0; i < presses; i++)
            at(s, 180, touch ? 0 : LEFT, 10);
        return at(s, release, touch ? 0 : FIRE, w - 10);
    }

    static void waitState(HammerThrowScreen s, int state) {
        while (s.state != state)
            Emulator.frames(1);
    }

    static String metres(int cm) {
        return cm / 100 + "." + cm / 10 % 10 + cm % 10 + "m";
    }

    public static class Practice implements Runnable {
        public void run() {
            toMainMenu(false);
            HammerThrowScreen s = start(0);
            // Four presses in time build the speed; the release straight up lands in the sector.
            int speed = throwAt(s, 4, 0, false);
            assertEquals(80, speed);
            assertEquals(HammerThrowScreen.distance(80, 0), s.throwCm);
            int first = s.throwCm;
            // A release at the back is a foul; a third throw, shorter, leaves the best of the three.
            throwAt(s, 0, 180, false);
            assertEquals(0, s.throwCm);
            throwAt(s, 1, 45, false);
            assertEquals(HammerThrowScreen.distance(35, 45), s.throwCm);
            waitState(s, 5);
            assertEquals(first, s.best[0]);
            // The standings with a new practice record (the default is 0), saved.
            assertTrue(s.newRecord);
            assertEquals(first, GameScreen.readThresholds()[0]);
            // '5' picks B: back to the main menu, where the records screen and the event list show it.
            Emulator.press(53);
            Emulator.waitScreen(8, false);
            MenuTest.choose(3, 17);
            assertEquals(metres(first), MenuTest.text(0x84050010));
            MenuTest.go(8, SOFT_RIGHT);
            MenuTest.choose(0, 10);
            MenuTest.key(DOWN);
            assertEquals(metres(first), MenuTest.text(0x8405000E));
        }
    }

    public static class TurnSpeed implements Runnable {
        public void run() {
            toMainMenu(false);
            HammerThrowScreen s = start(0);
            waitState(s, 2);
            // Between two frames in one turn the hammer turns twice the degrees a second of its
            // speed: 2 * (180 + 5.4 * speed).
            MainCanvas canvas = MainCanvas.getInstance();
            int angle = 0, time = 0, speed = 0;
            do {
                synchronized (canvas) {
                    angle = s.angle;
                    time = s.stateTime;
                    speed = s.speed;
                }
                Emulator.frames(1);
            } while (s.angle < angle || s.speed != speed);
            synchronized (canvas) {
                assertEquals((180 + speed * 54 / 10) * 2 * (s.stateTime - time), s.angle - angle);
            }
        }
    }

    public static class TournamentFirst implements Runnable {
        public void run() {
            toMainMenu(false);
            HammerThrowScreen s = start(1);
            assertEquals(0, GameScreen.readTrialCount());
            // The heat, thrown by touch against weak throwers: qualified, round 1 saved.
            for (int i = 1; i < 6; i++)
                s.best[i] = 100;
            for (int i = 0; i < 3; i++)
                throwAt(s, 2, 0, true);
            waitState(s, 5);
            assertEquals(0, s.place);
            assertEquals(1, GameScreen.readTrialCount());
            // Both records are checked.
            assertEquals(s.best[0], TextRenderer.getInt(TextRenderer.resolveAddress(GameScreen.saveAddress() + 4)));
            assertEquals(s.best[0], TextRenderer.getInt(TextRenderer.resolveAddress(GameScreen.saveAddress() + 5)));
            // Button A (touch): the semi-final follows.
            Emulator.tap(10, TextRenderer.getScreenHeight() - 60);
            while (s.state == 5)
                Emulator.frames(1);
            assertEquals(1, s.round);
        }
    }

    public static class TournamentLater implements Runnable {
        public void run() {
            toMainMenu(false);
            // Continue resumes the semi-final; three fouls against strong throwers end the tournament.
            MenuTest.choose(2, 9);
            MenuTest.go(24, FIRE);
            MenuTest.choose(0, 27);
            HammerThrowScreen s = loaded();
            assertEquals(1, s.round);
            for (int i = 1; i < 6; i++)
                s.best[i] = 9000;
            for (int i = 0; i < 3; i++)
                throwAt(s, 0, 180, false);
            waitState(s, 5);
            assertEquals(-1, GameScreen.readTrialCount());
            assertEquals(1, s.selected);
            Emulator.press(53);
            Emulator.waitScreen(8, false);
            // The final, whatever the place, ends it too.
            GameScreen.selectGame(1, true);
            GameScreen.writeTrialCount(2);
            MenuTest.choose(3, 17);
            MenuTest.go(8, SOFT_RIGHT);
            MenuTest.choose(2, 9);
            MenuTest.go(24, FIRE);
            MenuTest.choose(0, 27);
            s = loaded();
            assertEquals(2, s.round);
            for (int i = 0; i < 3; i++)
                throwAt(s, 0, 180, false);
            waitState(s, 5);
            assertEquals(-1, GameScreen.readTrialCount());
        }
    }

    /** Inside: moves down the paused options list to the item and presses OK. */
    static void option(int item) {
        while (MenuTest.menu().selectedIndex != item)
            Emulator.press(DOWN);
        Emulator.press(FIRE);
    }

    public static class Pause implements Runnable {
        public void run() {
            toMainMenu(false);
            HammerThrowScreen s = start(0);
            waitState(s, 2);
            // The right soft key pauses: the hammer stands still; resume.
            Emulator.press(SOFT_RIGHT);
            assertTrue(s.paused);
            int angle = s.angle;
            Emulator.frames(20);
            assertEquals(angle, s.angle);
            option(0);
            assertFalse(s.paused);
            // By touch, and by an interruption of the MIDlet, which stays paused when shown again.
            MenuTest.tapZone(Game.rightButton);
            assertTrue(s.paused);
            option(0);
            MainCanvas.getInstance().hideNotify();
            MainCanvas.getInstance().showNotify();
            Emulator.frames(5);
            assertTrue(s.paused);
            // The instructions of this event, back; sound on; quit: no, then yes.
            option(1);
            int definition = TextRenderer.resolveAddress(0x84060128);
            assertEquals(0x88000012, TextRenderer.getInt(definition + 20));
            assertEquals(0x8800006F, TextRenderer.getInt(definition + 24));
            Emulator.press(SOFT_RIGHT);
            option(2);
            Emulator.press(RIGHT);
            Emulator.press(FIRE);
            assertTrue(Game.soundOn);
            option(3);
            Emulator.press(FIRE);
            assertTrue(s.paused);
            option(3);
            Emulator.press(RIGHT);
            Emulator.press(FIRE);
            Emulator.waitScreen(8, false);
        }
    }

    static int playing() {
        try {
            Field field = Game.class.getDeclaredField("playingIndex");
            field.setAccessible(true);
            return field.getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static class Music implements Runnable {
        public void run() {
            toMainMenu(true);
            HammerThrowScreen s = start(0);
            // Start music 4; a record gives 5; a round lost without a record gives 6.
            Emulator.frames(2);
            assertEquals(4, playing());
            for (int i = 0; i < 3; i++)
                throwAt(s, 1, 0, false);
            waitState(s, 5);
            Emulator.frames(2);
            assertEquals(5, playing());
            Emulator.press(FIRE);
            while (s.state == 5)
                Emulator.frames(1);
            Emulator.frames(2);
            assertEquals(4, playing());
            for (int i = 1; i < 6; i++)
                s.best[i] = 9000;
            for (int i = 0; i < 3; i++)
                throwAt(s, 0, 180, false);
            waitState(s, 5);
            Emulator.frames(2);
            assertEquals(6, playing());
        }
    }
}
