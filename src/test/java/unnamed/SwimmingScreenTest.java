package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import beijing.Emulator;

/** Swimming: its jobs run from the main menu as the game runs them, then the race's rules. */
public class SwimmingScreenTest {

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

    static Object field(Class<?> c, String name, Object o) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Inside: from the main menu through the mode's event list (0 practice, 1 tournament, 2 continue) into swimming. */
    static SwimmingScreen enter(int mode) throws Exception {
        Emulator.waitScreen(8, true);
        choose(mode, mode == 0 ? 10 : mode == 1 ? 11 : 9);
        choose(2, 24);
        key(-5);
        while (!(field(MainCanvas.class, "currentScreen", null) instanceof SwimmingScreen))
            Emulator.frames(1);
        SwimmingScreen s = (SwimmingScreen) field(MainCanvas.class, "currentScreen", null);
        waitState(s, 1);
        return s;
    }

    /** Inside: presses the key once the menu's items have settled. */
    static void key(int code) {
        for (long end = System.currentTimeMillis() + 5000; !MenuController.getInstance().allSettled && System.currentTimeMillis() < end; )
            Emulator.frames(1);
        Emulator.press(code);
    }

    /** Inside: moves down to the item (screen 9 counts visible rows) and selects it. */
    static void choose(int item, int screen) {
        MenuController m = MenuController.getInstance();
        while (m.selectedIndex != item && !(m.currentScreen == 9 && m.isHidden(0) && m.isHidden(1)))
            key(-2);
        key(-5);
        Emulator.waitScreen(screen, false);
    }

    static void waitState(SwimmingScreen s, int state) {
        long end = System.currentTimeMillis() + 30000;
        while (s.state != state) {
            assertTrue("state " + s.state + ", waiting for " + state, System.currentTimeMillis() < end);
            Emulator.frames(1);
        }
    }

    /** Inside: a stroke with the key (or a tap on the pad) gap ms of race time after the last one; true if it was good. */
    static boolean stroke(SwimmingScreen s, int i, int gap, boolean touch) {
        int last = s.lastStroke;
        for (long end = System.currentTimeMillis() + 20000; s.raceTime < last + gap && System.currentTimeMillis() < end; )
            Thread.yield();
        if (touch)
            MainCanvas.getInstance().pointerPressed(i % 2 == 0 ? 20 : 220, 250);
        else
            MainCanvas.getInstance().keyPressed(i % 2 == 0 ? 52 : 54);
        for (long end = System.currentTimeMillis() + 20000; s.lastStroke == last && System.currentTimeMillis() < end; )
            Thread.yield();
        if (touch)
            MainCanvas.getInstance().pointerReleased(i % 2 == 0 ? 20 : 220, 250);
        else
            MainCanvas.getInstance().keyReleased(i % 2 == 0 ? 52 : 54);
        return s.verdict == 5;
    }

    /** Inside: a breath by key '2' (or a tap on its pad) fills the air again. */
    static void breathe(SwimmingScreen s, boolean touch) {
        int air = s.air;
        if (touch)
            MainCanvas.getInstance().pointerPressed(120, 240);
        else
            MainCanvas.getInstance().keyPressed(50);
        for (long end = System.currentTimeMillis() + 20000; s.air <= air && System.currentTimeMillis() < end; )
            Thread.yield();
        if (touch)
            MainCanvas.getInstance().pointerReleased(120, 240);
        else
            MainCanvas.getInstance().keyReleased(50);
        assertTrue(s.air > air);
    }

    /**
     * Inside: starts and swims the race by keys: strokes in rhythm, a breath, the turn in the zone,
     * the finish; the swim between is moved on (pos) to keep the test short. Then the results.
     */
    static void race(SwimmingScreen s) {
        Emulator.press(53);
        waitState(s, 2);
        boolean good = false;
        for (int i = 0; i < 6; i++)
            good |= stroke(s, i, 350, false);
        assertTrue(good);
        breathe(s, false);
        set(s, 0, SwimmingScreen.LENGTH - 1000);
        Emulator.press(53);
        assertTrue(s.turned);
        for (int i = 0; s.pos < SwimmingScreen.LENGTH + 500; i++)
            stroke(s, i, 350, false);
        set(s, 0, SwimmingScreen.RACE - 500);
        for (int i = 0; s.state == 2; i++)
            stroke(s, i, 350, false);
        waitState(s, 4);
    }

    /** Inside: the buttons after the results: 0 again, 1 menu. */
    static void button(SwimmingScreen s, int b) {
        Emulator.press(53);
        waitState(s, 5);
        for (int i = 0; i < b; i++)
            Emulator.press(-2);
        Emulator.press(53);
    }

    /** Inside: moves the race on between two frames of the game loop. */
    static void set(SwimmingScreen s, int raceTime, int pos) {
        synchronized (MainCanvas.getInstance()) {
            s.raceTime = Math.max(s.raceTime, raceTime);
            s.pos = pos;
        }
    }

    /** Inside: moves down the pause menu's list to the item and selects it. */
    static void item(int i) {
        while (MenuController.getInstance().selectedIndex != i)
            Emulator.press(-2);
        Emulator.press(-5);
    }

    static String text(int id) {
        int a = TextRenderer.resolveAddress(id);
        StringBuffer b = new StringBuffer();
        while (TextRenderer.getByte(a) != 0)
            b.append((char) TextRenderer.getByte(a++));
        return b.toString();
    }

    static String time(int ms) {
        int a = TextRenderer.resolveAddress(0x84050011);
        SwimmingScreen.formatRecord(a, ms);
        return text(0x84050011);
    }

    /** Practice by keys: the race, the results with the new record, back to the menu, the record in the lists. */
    public static final class Practice implements Runnable {
        public void run() {
            try {
                if (true) { GameScreen.selectGame(2, false); }
                GameScreen.selectGame(2, false);
                GameScreen.copySaveSlot(2);
                SwimmingScreen s = enter(0);
                race(s);
                assertTrue(s.newRecord);
                for (int k = 0; k < 4; k++) { Emulator.frames(40); javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(240, 320); s.paint(img.getGraphics()); int[] px = new int[240 * 320]; img.getRGB(px, 0, 240, 0, 0, 240, 320); java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(240, 320, 1); bi.setRGB(0, 0, 240, 320, px, 0, 240); javax.imageio.ImageIO.write(bi, "png", new java.io.File("/tmp/sw_rec" + k + ".png")); }
                assertEquals(s.finishTime, s.times[SwimmingScreen.PLAYER]);
                assertEquals(s.finishTime, GameScreen.readThresholds()[0]);
                button(s, 1);
                Emulator.waitScreen(8, false);
                choose(0, 10);
                while (MenuController.getInstance().selectedIndex != 2)
                    key(-2);
                Emulator.frames(2);
                assertEquals(time(s.finishTime), text(0x8405000E));
                key(-7);
                Emulator.waitScreen(8, false);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Tournament: a won heat keeps round 1 in the save file, continue resumes it, a lost semi-final ends it. */
    public static final class Tournament implements Runnable {
        public void run() {
            try {
                GameScreen.selectGame(2, true);
                GameScreen.copySaveSlot(2);
                SwimmingScreen s = enter(1);
                assertEquals(0, s.round);
                race(s);
                assertEquals(0, s.place);
                assertEquals(s.finishTime, GameScreen.readThresholds()[0]);
                button(s, 1);
                Emulator.waitScreen(8, false);
                // the block in memory goes back to its defaults, then the save file is read again
                GameScreen.selectGame(2, true);
                GameScreen.copySaveSlot(2);
                assertEquals(-1, GameScreen.readTrialCount());
                GameScreen.gameIndex = 0;
                while (!GameScreen.loadNextSave())
                    ;
                GameScreen.selectGame(2, true);
                assertEquals(1, GameScreen.readTrialCount());
                s = enter(2);
                assertEquals(1, s.round);
                Emulator.press(53);
                waitState(s, 2);
                set(s, 70000, SwimmingScreen.RACE - 100);
                waitState(s, 4);
                assertEquals(3, s.place);
                assertEquals(-1, GameScreen.readTrialCount());
                button(s, 0);
                Emulator.waitScreen(8, false);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The pause menu by touch and keys: right soft key and interruption, resume, instructions, sound, quit. */
    public static final class Pause implements Runnable {
        public void run() {
            try {
                SwimmingScreen s = enter(0);
                Emulator.tap(120, 270);
                waitState(s, 2);
                boolean good = false;
                for (int i = 0; i < 4; i++)
                    good |= stroke(s, i, 350, true);
                assertTrue(good);
                Emulator.frames(100);
                breathe(s, true);
                Emulator.tap(235, 315);
                assertTrue(s.paused);
                int t = s.raceTime;
                Emulator.frames(50);
                assertEquals(t, s.raceTime);
                Emulator.press(-5);
                assertFalse(s.paused);
                MainCanvas.getInstance().hideNotify();
                MainCanvas.getInstance().showNotify();
                assertTrue(s.paused);
                Emulator.frames(5);
                item(1);
                assertEquals(1, field(GameScreen.class, "phase", s));
                Emulator.press(-7);
                assertEquals(0, field(GameScreen.class, "phase", s));
                boolean sound = Game.soundOn;
                Emulator.frames(5);
                item(2);
                Emulator.frames(5);
                Emulator.press(sound ? -3 : -4);
                Emulator.press(-5);
                assertEquals(!sound, Game.soundOn);
                Emulator.frames(5);
                item(3);
                assertEquals(3, field(GameScreen.class, "phase", s));
                Emulator.frames(5);
                Emulator.press(-4);
                Emulator.press(-5);
                Emulator.waitScreen(8, false);
                Game.soundOn = sound;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Music with sound on: the start at the start, the record music at a record, the result music after a loss. */
    public static final class Music implements Runnable {
        public void run() {
            try {
                Game.soundOn = true;
                SwimmingScreen s = enter(0);
                race(s);
                Emulator.frames(2);
                assertEquals(5, field(Game.class, "playingIndex", null));
                button(s, 0);
                waitState(s, 1);
                Emulator.press(53);
                waitState(s, 2);
                Emulator.frames(2);
                assertEquals(4, field(Game.class, "playingIndex", null));
                set(s, 90000, SwimmingScreen.RACE - 100);
                waitState(s, 4);
                Emulator.frames(2);
                assertEquals(6, field(Game.class, "playingIndex", null));
                button(s, 1);
                Emulator.waitScreen(8, false);
                Game.soundOn = false;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The rules: stroke rhythm, breath, the turn and the time, the placing, the records and rounds. */
    public static final class Rules implements Runnable {
        public void run() {
            Emulator.waitScreen(8, true);
            GameScreen.selectGame(2, false);
            GameScreen.copySaveSlot(2);
            SwimmingScreen s = new SwimmingScreen();
            s.air = SwimmingScreen.AIR;
            s.speed = 1000;
            s.raceTime = 400;
            s.stroke(4);
            assertEquals(1450, s.speed);
            s.raceTime = 800;
            s.stroke(4);
            assertEquals(1150, s.speed);
            s.raceTime = 900;
            s.stroke(8);
            assertEquals(850, s.speed);
            s.raceTime = 1700;
            s.stroke(4);
            assertEquals(950, s.speed);
            s.speed = 2100;
            s.raceTime = 2000;
            s.stroke(8);
            assertEquals(SwimmingScreen.MAX_SPEED, s.speed);
            // breath: it runs out, strokes then gain nothing; a breath fills it and costs a quarter
            s.swim(SwimmingScreen.AIR);
            assertEquals(0, s.air);
            assertEquals(SwimmingScreen.MIN_SPEED, s.speed);
            s.raceTime += 400;
            s.stroke(4);
            assertEquals(SwimmingScreen.MIN_SPEED, s.speed);
            s.speed = 2000;
            s.breathe();
            assertEquals(SwimmingScreen.AIR, s.air);
            assertEquals(1500, s.speed);
            // the turn: asked for, it pushes off; missed, it costs two thirds
            s.pos = SwimmingScreen.LENGTH - 10;
            s.speed = 1500;
            s.turned = true;
            s.swim(10);
            assertEquals(1990, s.speed);
            s.pos = SwimmingScreen.LENGTH - 10;
            s.speed = 1500;
            s.turned = false;
            s.swim(10);
            assertEquals(496, s.speed);
            // the time: taken back to the crossing of the line
            s.state = 2;
            s.raceTime = 60000;
            s.pos = SwimmingScreen.RACE - 100;
            s.speed = 2000;
            s.swim(100);
            assertEquals(3, s.state);
            assertEquals(60054, s.finishTime);
            assertEquals("1:00:05", time(60050));
            // the placing and the practice record (the lowest time; an equal one is no record)
            s.times = new int[] {61000, 0, 60000, 61000};
            s.finishTime = 60050;
            s.results();
            assertEquals(1, s.place);
            assertEquals(2, s.placeOf(0));
            assertEquals(2, s.placeOf(3));
            assertTrue(s.newRecord);
            s.results();
            assertFalse(s.newRecord);
            // tournament: both records; the first two go through, the final ends it
            GameScreen.selectGame(2, true);
            s.round = 0;
            s.finishTime = 59000;
            s.results();
            assertTrue(s.newRecord);
            assertEquals(1, GameScreen.readTrialCount());
            GameScreen.selectGame(2, false);
            assertEquals(59000, GameScreen.readThresholds()[0]);
            GameScreen.selectGame(2, true);
            s.round = 1;
            s.finishTime = 62000;
            s.results();
            assertEquals(3, s.place);
            assertEquals(-1, GameScreen.readTrialCount());
            s.finishTime = 59000;
            s.results();
            assertEquals(2, GameScreen.readTrialCount());
            s.round = 2;
            s.results();
            assertEquals(-1, GameScreen.readTrialCount());
            GameScreen.copySaveSlot(2);
            GameScreen.flushSave();
        }
    }
}
