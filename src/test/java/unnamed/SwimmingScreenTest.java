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

    @Test
    public void sameTimeAtAnyFrameRate() throws Exception {
        Emulator.run(FrameRate.class);
    }

    @Test
    public void tournamentListShowsTheRecordWhole() throws Exception {
        Emulator.run(RecordListed.class);
    }

    static Object field(Class<?> c, String name, Object o) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Inside: from the main menu through the mode's event list (0 practice, 1 tournament, 2 continue) into swimming. */
    static SwimmingScreen enter(int mode) {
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

    /** Inside: moves down to the item (screen 9 lists only the saved event) and selects it. */
    static void choose(int item, int screen) {
        MenuController m = MenuController.getInstance();
        while (m.selectedIndex != item && m.currentScreen != 9)
            key(-2);
        key(-5);
        Emulator.waitScreen(screen, false);
    }

    static void waitState(SwimmingScreen s, int state) {
        for (long end = System.currentTimeMillis() + 30000; s.state != state; Emulator.frames(1))
            assertTrue("state " + s.state + ", waiting for " + state, System.currentTimeMillis() < end);
    }

    /** Inside: holds a key (code) or a touch (x, y) down until the change is seen. */
    static void hit(boolean touch, int x, int y, int code, boolean down) {
        if (touch && down)
            MainCanvas.getInstance().pointerPressed(x, y);
        else if (touch)
            MainCanvas.getInstance().pointerReleased(x, y);
        else if (down)
            MainCanvas.getInstance().keyPressed(code);
        else
            MainCanvas.getInstance().keyReleased(code);
    }

    /** Inside: a stroke by key '4'/'6' (or their pads) gap ms of race time after the last one; true if it was good. */
    static boolean stroke(SwimmingScreen s, int i, int gap, boolean touch) {
        int last = s.lastStroke, x = i % 2 == 0 ? 20 : 220, code = i % 2 == 0 ? 52 : 54;
        for (long end = System.currentTimeMillis() + 20000; s.raceTime < last + gap && System.currentTimeMillis() < end; )
            Thread.yield();
        hit(touch, x, 250, code, true);
        for (long end = System.currentTimeMillis() + 20000; s.lastStroke == last && System.currentTimeMillis() < end; )
            Thread.yield();
        hit(touch, x, 250, code, false);
        return s.verdict == 5;
    }

    /** Inside: a breath by key '2' (or its pad) fills the air again. */
    static void breathe(SwimmingScreen s, boolean touch) {
        int air = s.air;
        hit(touch, 120, 240, 50, true);
        for (long end = System.currentTimeMillis() + 20000; s.air <= air && System.currentTimeMillis() < end; )
            Thread.yield();
        hit(touch, 120, 240, 50, false);
        assertTrue(s.air > air);
    }

    /** Inside: moves the race on between two frames of the game loop. */
    static void set(SwimmingScreen s, int raceTime, int pos) {
        synchronized (MainCanvas.getInstance()) {
            s.raceTime = Math.max(s.raceTime, raceTime);
            s.pos = pos;
        }
    }

    /**
     * Inside: the race by keys: strokes in rhythm, a breath, the turn in the zone, the finish; the
     * swim between is moved on (pos) to keep the test short. Then the results.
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

    /** Inside: the button after the results: 0 again, 1 menu. */
    static void button(SwimmingScreen s, int b) {
        Emulator.press(53);
        waitState(s, 5);
        for (int i = 0; i < b; i++)
            Emulator.press(-2);
        Emulator.press(53);
    }

    /** Inside: selects the pause menu's item i. */
    static void item(int i) {
        Emulator.frames(5);
        while (MenuController.getInstance().selectedIndex != i)
            Emulator.press(-2);
        Emulator.press(-5);
    }

    static String text(int id) {
        StringBuffer b = new StringBuffer();
        for (int a = TextRenderer.resolveAddress(id); TextRenderer.getByte(a) != 0; a++)
            b.append((char) TextRenderer.getByte(a));
        return b.toString();
    }

    static String time(int ms) {
        SwimmingScreen.formatRecord(TextRenderer.resolveAddress(0x84050011), ms);
        return text(0x84050011);
    }

    /** Practice by keys: the race, the results with the new record, back to the menu, the record in the event list. */
    public static final class Practice implements Runnable {
        public void run() {
            GameScreen.selectGame(2, false);
            GameScreen.copySaveSlot(2);
            SwimmingScreen s = enter(0);
            race(s);
            assertTrue(s.newRecord);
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
        }
    }

    /** Tournament: a won heat keeps round 1 in the save file, continue resumes it, a lost semi-final ends it. */
    public static final class Tournament implements Runnable {
        public void run() {
            GameScreen.selectGame(2, true);
            GameScreen.copySaveSlot(2);
            SwimmingScreen s = enter(1);
            assertEquals(0, s.round);
            race(s);
            assertEquals(0, s.place);
            assertEquals(s.finishTime, GameScreen.readThresholds()[0]);
            button(s, 1);
            Emulator.waitScreen(8, false);
            // the block in memory goes back to its defaults, then the save files are read again
            GameScreen.selectGame(2, true);
            GameScreen.copySaveSlot(2);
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
        }
    }

    /** The pause menu by touch and keys: right soft key and interruption, resume, instructions, sound, quit. */
    public static final class Pause implements Runnable {
        public void run() {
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
            item(1);
            assertEquals(1, field(GameScreen.class, "phase", s));
            Emulator.press(-7);
            assertEquals(0, field(GameScreen.class, "phase", s));
            boolean sound = Game.soundOn;
            item(2);
            Emulator.frames(5);
            Emulator.press(sound ? -3 : -4);
            Emulator.press(-5);
            assertEquals(!sound, Game.soundOn);
            Game.soundOn = sound;
            item(3);
            assertEquals(3, field(GameScreen.class, "phase", s));
            Emulator.frames(5);
            Emulator.press(-4);
            Emulator.press(-5);
            Emulator.waitScreen(8, false);
        }
    }

    /** Music with sound on: the start music at the start, the winner's at a won race, the result music after a loss. */
    public static final class Music implements Runnable {
        public void run() {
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
            Game.soundOn = false;
            button(s, 1);
            Emulator.waitScreen(8, false);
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
            int[][] strokes = {{400, 4, 1450}, {800, 4, 1150}, {900, 8, 850}, {1700, 4, 950}}; // good, same key, too fast, too slow
            for (int i = 0; i < strokes.length; i++) {
                s.raceTime = strokes[i][0];
                s.stroke(strokes[i][1]);
                assertEquals(strokes[i][2], s.speed);
            }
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
            for (int turned = 0; turned < 2; turned++) {
                s.pos = SwimmingScreen.LENGTH - 10;
                s.slowing = s.moved = 0;
                s.speed = 1500;
                s.turned = turned == 1;
                s.swim(10);
                assertEquals(turned == 1 ? 1990 : 497, s.speed);
            }
            // the time: the millisecond the line was crossed
            s.state = 2;
            s.slowing = s.moved = 0;
            s.raceTime = 60000;
            s.pos = SwimmingScreen.RACE - 100;
            s.speed = 2000;
            s.swim(100);
            assertEquals(3, s.state);
            assertEquals(60051, s.finishTime);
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
            // tournament: both records; the first two go through, the others are out, the final ends it
            GameScreen.selectGame(2, true);
            int[][] rounds = {{0, 59000, 1}, {1, 62000, -1}, {1, 59000, 2}, {2, 59000, -1}};
            for (int i = 0; i < rounds.length; i++) {
                s.round = rounds[i][0];
                s.finishTime = rounds[i][1];
                s.results();
                assertEquals(i == 0, s.newRecord);
                assertEquals(rounds[i][2], GameScreen.readTrialCount());
            }
            GameScreen.selectGame(2, false);
            assertEquals(59000, GameScreen.readThresholds()[0]);
            GameScreen.copySaveSlot(2);
            GameScreen.flushSave();
        }
    }

    /** The same strokes, 400 ms apart with a breath every 4 s and the turn asked for, stepped at 1 ms and at 40 ms frames. */
    public static final class FrameRate implements Runnable {
        public void run() {
            Emulator.waitScreen(8, true);
            SwimmingScreen s = new SwimmingScreen();
            int[] time = new int[2];
            for (int k = 0; k < 2; k++) {
                int dt = k == 0 ? 1 : 40;
                s.raceTime = s.pos = s.slowing = s.moved = s.lastStroke = s.lastSide = 0;
                s.speed = 1500;
                s.air = SwimmingScreen.AIR;
                s.turned = false;
                for (s.state = 2; s.state == 2; s.swim(dt)) {
                    if (s.raceTime % 400 == 0)
                        s.stroke(s.raceTime % 800 == 0 ? 4 : 8);
                    if (s.raceTime % 4000 == 0)
                        s.breathe();
                    s.turned |= s.pos >= SwimmingScreen.LENGTH - SwimmingScreen.TURN_ZONE;
                }
                time[k] = s.finishTime;
            }
            assertTrue(time[0] + " ms at 1 ms frames, " + time[1] + " at 40", Math.abs(time[0] - time[1]) <= 10);
        }
    }

    /** The tournament list, built with the 100 m's shorter record, shows the swimming record whole once moved to it. */
    public static final class RecordListed implements Runnable {
        public void run() {
            Emulator.waitScreen(8, true);
            choose(1, 11);
            while (MenuController.getInstance().selectedIndex != 2)
                key(-2);
            Emulator.frames(2);
            Bounds box = (Bounds) field(MenuController.class, "slotNodeA", MenuController.getInstance());
            Bounds row = (Bounds) ((java.util.Vector) field(Bounds.class, "children", box)).elementAt(0);
            Bounds value = (Bounds) ((java.util.Vector) field(Bounds.class, "children", row)).elementAt(2);
            TextRenderer.selectFont(6);
            int address = TextRenderer.resolveAddress(0x8405000E);
            assertEquals(7, text(0x8405000E).length());
            assertTrue(value.getWidth() + " px for " + text(0x8405000E), value.getWidth() >= TextRenderer.measureLine(address, true));
            key(-7);
            Emulator.waitScreen(8, false);
        }
    }
}
