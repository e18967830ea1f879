package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import beijing.Emulator;

/**
 * The save files' jobs (issue 3) as the loading screen and the menus run them in MicroEmulator. The
 * game reads and writes its saves only on the loading screen after the sound prompt, so each start
 * is handed its record stores while it waits on the prompt; a later start gets the stores of an
 * earlier one.
 */
public class SaveFileTest {
    static final int OK = -5, DOWN = -2, RIGHT = -4;
    static final String[] FILES = {"save_100meters.sav", "save_hammerthrow.sav", "save_swimming.sav"};
    /** The events' default save blocks (34 bytes) in data page 1. */
    static final int[] DEFAULTS = {0x84070007, 0x84070020, 0x84070028};

    @Test
    public void menuFileWrittenOnFirstStartAndItsVolumeReadOnTheNext() throws Exception {
        RecordStoreManager stores = new MemoryRecordStoreManager();
        start(stores, MenuFirst.class);
        start(stores, MenuLater.class);
    }

    @Test
    public void eventFilesWrittenOnFirstStartAndReadIntoThePageOnTheNext() throws Exception {
        RecordStoreManager stores = new MemoryRecordStoreManager();
        start(stores, EventsFirst.class);
        start(stores, EventsLater.class);
    }

    @Test
    public void fileWithAnotherMarkerWrittenAnew() throws Exception {
        RecordStoreManager stores = new MemoryRecordStoreManager();
        RecordStore file = stores.openRecordStore(FILES[1], true);
        file.addRecord(new byte[] {9}, 0, 1);
        file.addRecord(new byte[34], 0, 34);
        file.setRecord(2, new byte[] {0, 0, 0, 5}, 0, 4);
        start(stores, OtherMarker.class);
    }

    @Test
    public void countryChoiceFlushedToTheFile() throws Exception {
        start(new MemoryRecordStoreManager(), Flush.class);
    }

    @Test
    public void storeThatCannotBeWrittenSetsTheSaveError() throws Exception {
        // No room: the empty records are added, the first byte written fails.
        start(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0;
            }
        }, Unwritable.class, "Glu-Need-Save-Error: true");
    }

    private static void start(RecordStoreManager stores, Class<? extends Job> job, String... jad) throws Exception {
        Emulator.start(jad);
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(stores);
        Emulator.run(job);
    }

    /** Inside: answers the sound prompt (yes with sound) and waits for the main menu. */
    static void toMainMenu(boolean sound) {
        Emulator.waitScreen(7, false);
        if (sound)
            go(7, RIGHT);
        // Loading (screen 5) is slow on a busy machine; it gets its own wait.
        Emulator.waitScreen(5, true);
        Emulator.waitScreen(8, true);
    }

    /** Inside: presses the keys, each once the menu's items have settled, and waits for the screen. */
    static void go(int screen, int... codes) {
        MenuController menu = MenuController.getInstance();
        for (int code : codes) {
            // The lists (main menu 8, events 10, profile 24) take keys once their items settle.
            while ((menu.currentScreen == 8 || menu.currentScreen == 10 || menu.currentScreen == 24) && !menu.allSettled)
                Emulator.frames(1);
            Emulator.press(code);
        }
        Emulator.waitScreen(screen, false);
    }

    /** Inside: a job whose checks may throw. */
    abstract static class Job implements Runnable {
        public void run() {
            try {
                check();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        abstract void check() throws Exception;
    }

    /** Inside: record id (from 1) of the store. */
    static byte[] record(String name, int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(id);
        store.closeRecordStore();
        return data;
    }

    static void setRecord(String name, int id, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        store.setRecord(id, data, 0, data.length);
        store.closeRecordStore();
    }

    /** Inside: the 34 bytes of the page at the id. */
    static byte[] block(int id) {
        int address = TextRenderer.resolveAddress(id);
        byte[] data = new byte[34];
        System.arraycopy(TextRenderer.dataPages[address >> 20], address & 0xfffff, data, 0, 34);
        return data;
    }

    public static class MenuFirst extends Job {
        void check() throws Exception {
            toMainMenu(true);
            assertArrayEquals(new byte[] {0, 0, 0, 7}, record("menu.sav", 1));
            assertArrayEquals(new byte[] {0, 0, 0, 5}, record("menu.sav", 2));
            assertArrayEquals(new byte[] {0, 0, 0, 0}, record("menu.sav", 3));
            setRecord("menu.sav", 2, new byte[] {0, 0, 0, 3});
        }
    }

    public static class MenuLater extends Job {
        void check() throws Exception {
            toMainMenu(true);
            assertEquals(3, Game.getVolume());
        }
    }

    public static class EventsFirst extends Job {
        void check() throws Exception {
            toMainMenu(false);
            for (int i = 0; i < 3; i++) {
                assertArrayEquals(new byte[] {7}, record(FILES[i], 1));
                byte[] saved = record(FILES[i], 2);
                assertArrayEquals(block(DEFAULTS[i]), saved);
                // The next start is to find country i + 1.
                saved[13] = (byte) (i + 1);
                setRecord(FILES[i], 2, saved);
            }
        }
    }

    public static class EventsLater extends Job {
        void check() throws Exception {
            toMainMenu(false);
            for (int i = 0; i < 3; i++) {
                GameScreen.selectGame(i, false);
                assertEquals(i + 1, GameScreen.readCountry());
            }
        }
    }

    public static class OtherMarker extends Job {
        void check() throws Exception {
            toMainMenu(false);
            // Deleted first: the new file has only its two records.
            RecordStore file = RecordStore.openRecordStore(FILES[1], false);
            assertEquals(2, file.getNumRecords());
            file.closeRecordStore();
            assertArrayEquals(new byte[] {7}, record(FILES[1], 1));
            assertArrayEquals(block(DEFAULTS[1]), record(FILES[1], 2));
            GameScreen.selectGame(1, false);
            assertEquals(0, GameScreen.readCountry());
        }
    }

    public static class Flush extends Job {
        void check() throws Exception {
            toMainMenu(false);
            // Practice, the first event, its profile's country grid; right and OK pick country 1.
            go(10, OK);
            go(24, OK);
            go(26, DOWN, DOWN, OK);
            go(24, RIGHT, OK);
            assertEquals(0, GameScreen.gameIndex);
            assertEquals(1, GameScreen.readCountry());
            assertArrayEquals(block(GameScreen.saveAddress()), record(FILES[0], 2));
        }
    }

    public static class Unwritable extends Job {
        void check() throws Exception {
            Emulator.waitScreen(5, true);
            for (int i = 0; i < 500 && MainCanvas.message.indexOf("Menu") < 0; i++)
                Emulator.frames(1);
            assertTrue(MenuController.dataLoadFailed);
            // The first event's file fails, then menu.sav (tried again on each frame of the screen).
            assertTrue(MainCanvas.message.startsWith("     Game 0          Menu "));
            // The failed files are deleted, and the loading screen stays.
            assertNull(RecordStore.listRecordStores());
            Emulator.press(OK);
            Emulator.frames(60);
            assertEquals(5, MenuController.getInstance().currentScreen);
        }
    }
}
