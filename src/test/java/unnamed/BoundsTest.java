package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import beijing.Emulator;

/**
 * The menus' layout tree and sprites: the issue-4 jobs on the real data in the running game, then
 * the layout rules they rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoundsTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
        Emulator.run(ToMainMenu.class);
    }

    @Test
    public void a_menuScreensLayOutInsideTheScreenAndPaint() throws Exception {
        Emulator.run(Screens.class);
    }

    @Test
    public void b_aboutTextScrollsAndShowsItsArrows() throws Exception {
        Emulator.run(Scrolling.class);
    }

    @Test
    public void c_nameFieldTakesKeysAndTouchKeys() throws Exception {
        Emulator.run(NameEntry.class);
    }

    @Test
    public void d_softKeyLabelsShowWithTheirHitZonesOnThem() throws Exception {
        Emulator.run(SoftKeys.class);
    }

    @Test
    public void e_rowsAndColumnsShareTheRoomLeftAmongSpacersAndFill() {
        Bounds root = Bounds.create(0, 0, 100, 60);
        Bounds column = Bounds.addColumn(root, true);
        Bounds top = Bounds.addGap(column, 10, 10);
        Bounds.addSpacer(column);
        Bounds row = Bounds.addRow(column, false);
        Bounds left = Bounds.addGap(row, 20, 5);
        Bounds.addSpacer(row);
        Bounds right = Bounds.addGap(row, 30, 8);
        Bounds filled = Bounds.addRow(column, true);
        // 60 - 10 - 8 leaves 42 for the spacer and the filled row, 21 each; rows span the width.
        assertRect(top, 0, 0, 100, 10);
        assertRect(row, 0, 31, 100, 8);
        assertRect(left, 0, 31, 20, 8);
        assertRect(right, 70, 31, 30, 8);
        assertRect(filled, 0, 39, 100, 21);
    }

    @Test
    public void f_alignPaddingAndOffsetsPlaceContent() {
        Bounds root = Bounds.create(0, 0, 100, 100);
        Bounds panel = Bounds.addPanel(root, Graphics.RIGHT | Graphics.BOTTOM);
        Bounds corner = Bounds.addColumn(panel, false);
        Bounds.addGap(corner, 20, 10);
        Bounds centred = Bounds.addColumn(root, false);
        Bounds.addGap(centred, 20, 10);
        Bounds list = Bounds.addColumn(root, true);
        list.setPadding(5, 5, 10, 0);
        Bounds leftRow = Bounds.addRow(list, false);
        leftRow.setAlign(Graphics.LEFT);
        leftRow.setOffsetX(7);
        Bounds inLeft = Bounds.addGap(leftRow, 30, 4);
        Bounds middleRow = Bounds.addRow(list, false);
        Bounds inMiddle = Bounds.addGap(middleRow, 30, 4);
        assertRect(corner, 80, 90, 20, 10);
        assertRect(centred, 40, 45, 20, 10);
        // The rows sit together in the middle of the padded room (90 high from y 10).
        assertRect(leftRow, 12, 51, 90, 4);
        assertRect(inLeft, 12, 51, 30, 4);
        assertRect(inMiddle, 35, 55, 30, 4);
    }

    @Test
    public void g_scrollPaneMovesOnlyWithinItsContent() {
        Bounds root = Bounds.create(0, 0, 50, 60);
        Bounds pane = Bounds.addScrollPane(root, true);
        pane.setPadding(0, 0, 5, 5);
        Bounds content = Bounds.addGap(pane, 10, 120);
        assertFalse(pane.scroll(0, 10));
        assertTrue(pane.scroll(0, -30));
        assertEquals(30, pane.getScrollY());
        assertEquals(5 - 30, content.getY());
        // 120 of content in a 50-pixel view scrolls 70 at most.
        assertTrue(pane.scroll(0, -100));
        assertEquals(70, pane.getScrollY());
        assertFalse(pane.scroll(0, -1));
        assertTrue(pane.scroll(0, 1000));
        assertEquals(0, pane.getScrollY());
    }

    @Test
    public void h_animationIsLinearBetweenKeysAndFlatOutside() {
        Animation curve = BoundsBox.createAnimation(new int[] {100, 2, 200, 6, 300, 0});
        assertEquals(2, curve.valueAt(-5));
        assertEquals(4, curve.valueAt(150));
        assertEquals(6, curve.valueAt(200));
        assertEquals(3, curve.valueAt(250));
        assertEquals(0, curve.valueAt(9999));
    }

    private static void assertRect(Bounds node, int x, int y, int w, int h) {
        assertEquals("x", x, node.getX());
        assertEquals("y", y, node.getY());
        assertEquals("width", w, node.getWidth());
        assertEquals("height", h, node.getHeight());
    }

    // Inside the game from here on.

    static MenuController menu() {
        return MenuController.getInstance();
    }

    /** Waits until the list's items stop sliding (screens without a sliding list go on at once). */
    static void settle() {
        long end = System.currentTimeMillis() + 5000;
        while (!menu().allSettled && ((int[]) get(menu(), "itemTargets"))[0] != -1) {
            assertTrue("items never settle", System.currentTimeMillis() < end);
            Emulator.frames(1);
        }
        Emulator.frames(2);
    }

    /** Picks a main menu (or list) item with the arrow keys and OK, and waits for the screen. */
    static void choose(int item, int screen) {
        settle();
        for (int i = 0; menu().selectedIndex != item; ++i) {
            assertTrue("no item " + item + " on screen " + menu().currentScreen, i < 9);
            Emulator.press(-2);
        }
        settle();
        Emulator.press(-5);
        Emulator.waitScreen(screen, false);
        settle();
    }

    /** Presses back (the right soft key) until the screen shows; lists take it once settled. */
    static void back(int screen) {
        for (int i = 0; menu().currentScreen != screen; ++i) {
            assertTrue("back never reaches " + screen + " from " + menu().currentScreen, i < 40);
            Emulator.press(-7);
            Emulator.frames(20);
        }
        Emulator.frames(2);
    }

    /** The screen as the game paints it. */
    static int[] paint() {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        synchronized (MainCanvas.getInstance()) {
            TextRenderer.saveClip(g, TextRenderer.getClipState());
            menu().paint(g);
            TextRenderer.saveClip(g, TextRenderer.getClipState());
        }
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    static int pixel(int[] rgb, int x, int y) {
        return rgb[y * 240 + x] & 0xFFFFFF;
    }

    /** The colour of a sprite's image (a placeholder of one colour). */
    static int colour(Bounds node) {
        BoundsBox sprite = node.getSprite();
        int[] one = new int[1];
        Image[] images = TextRenderer.getImages(TextRenderer.getImageIndex(((Integer) get(sprite, "imageId")).intValue()));
        images[0].getRGB(one, 0, 1, 0, 0, 1, 1);
        return one[0] & 0xFFFFFF;
    }

    static Object get(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Asserts that every visible node with no children of the layer lies on the screen. */
    static void assertOnScreen(Bounds node, String where) {
        if (node == null || !((Boolean) get(node, "visible")).booleanValue()) {
            return;
        }
        Vector children = (Vector) get(node, "children");
        if (children.size() == 0 && node.getWidth() > 0 && node.getHeight() > 0) {
            String rect = where + " node at " + node.getX() + "," + node.getY() + " " + node.getWidth() + "x" + node.getHeight();
            assertTrue(rect, node.getX() >= 0 && node.getY() >= 0 && node.getX() + node.getWidth() <= 240 && node.getY() + node.getHeight() <= 320);
        }
        // A clipping node's content may run past it.
        for (int i = 0; !((Boolean) get(node, "clipping")).booleanValue() && i < children.size(); ++i) {
            assertOnScreen((Bounds) children.elementAt(i), where);
        }
    }

    static void assertLaidOut(int screen) {
        // The overlay's rows and spacers span its double width; its items are checked by paint.
        assertOnScreen(menu().backgroundLayer, "screen " + screen);
        assertOnScreen(menu().popupLayer, "screen " + screen);
        int[] rgb = paint();
        Bounds[][] parts = menu().itemParts;
        if (parts[0][1] != null && menu().itemCount > 0 && menu().popupLayer == null) {
            // The selected item's bar is painted where its sprite is, in its own colour.
            Bounds bar = parts[menu().selectedIndex][1];
            BoundsBox sprite = bar.getSprite();
            assertTrue(sprite.getX() >= 0 && sprite.getX() + sprite.getWidth() <= 240);
            assertEquals("screen " + screen, colour(bar), pixel(rgb, sprite.getX() + 1, sprite.getY() + 1));
        }
    }

    public static class ToMainMenu implements Runnable {
        public void run() {
            Emulator.waitScreen(7, false);
            Emulator.waitScreen(8, true);
            settle();
        }
    }

    public static class Screens implements Runnable {
        public void run() {
            assertLaidOut(8);
            choose(3, 17);
            assertLaidOut(17);
            back(8);
            choose(4, 13);
            assertLaidOut(13);
            choose(0, 14);
            assertLaidOut(14);
            back(13);
            back(8);
            choose(0, 10);
            assertLaidOut(10);
            choose(0, 24);
            assertLaidOut(24);
            choose(2, 26);
            assertLaidOut(26);
            // The grid's cursor frame lies two pixels round the flag under the cursor.
            Bounds flag = ((Bounds[]) get(menu(), "itemNodes"))[0];
            BoundsBox sprite = flag.getSprite();
            assertEquals(35, sprite.getWidth());
            int[] rgb = paint();
            assertEquals(657930, pixel(rgb, sprite.getX() - 2, sprite.getY() - 2));
            assertEquals(colour(flag), pixel(rgb, sprite.getX() + 1, sprite.getY() + 1));
            back(24);
            back(8);
            choose(7, 21);
            // The quit popup is drawn over the main menu, in the middle of the screen.
            Bounds popup = menu().popupLayer;
            assertNotNull(popup);
            assertLaidOut(21);
            back(8);
        }
    }

    public static class Scrolling implements Runnable {
        public void run() {
            choose(6, 20);
            assertLaidOut(20);
            Bounds pane = (Bounds) get(menu(), "listNode");
            Bounds up = (Bounds) get(menu(), "upArrow");
            Bounds down = (Bounds) get(menu(), "downArrow");
            int line = TextRenderer.getLineHeight();
            assertTrue("the about text is longer than its view", (Integer) get(menu(), "textHeight") > (Integer) get(menu(), "viewHeight"));
            int[] rgb = paint();
            assertFalse(arrowShown(rgb, up));
            assertTrue(arrowShown(rgb, down));
            scroll(-2);
            assertEquals(line, pane.getScrollY());
            rgb = paint();
            assertTrue(arrowShown(rgb, up));
            assertFalse(arrowShown(rgb, down));
            for (int i = 0; i < 30; ++i) {
                scroll(-2);
            }
            int end = pane.getScrollY();
            // At the end the pane stops, a whole line past the last full view, and both arrows show.
            assertEquals(0, end % line);
            rgb = paint();
            assertTrue(arrowShown(rgb, up) && arrowShown(rgb, down));
            scroll(-1);
            assertEquals(end - line, pane.getScrollY());
            back(8);
        }

        static void scroll(int key) {
            // scrollList moves at most once per 150 ms.
            Emulator.frames(1);
            try {
                Thread.sleep(160);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            Emulator.press(key);
        }

        static boolean arrowShown(int[] rgb, Bounds arrow) {
            BoundsBox sprite = arrow.getSprite();
            return pixel(rgb, sprite.getX() + sprite.getWidth() / 2, sprite.getY() + sprite.getHeight() / 2) == colour(arrow);
        }
    }

    public static class NameEntry implements Runnable {
        public void run() {
            choose(0, 10);
            choose(0, 24);
            choose(1, 25);
            assertLaidOut(25);
            assertEquals("player", name());
            // '2' three times cycles a, b, c; the pause commits it and the next '2' starts a new letter.
            Emulator.press(50);
            Emulator.press(50);
            assertEquals("playerb", name());
            Emulator.press(50);
            assertEquals("playerc", name());
            pause();
            Emulator.press(50);
            assertEquals("playerca", name());
            // Another key commits at once; '*' deletes the last letter.
            Emulator.press(51);
            assertEquals("playercad", name());
            Emulator.press(42);
            assertEquals("playerca", name());
            // Touch key 10 (row 1, column 1) sends '5' twice, k; each touch is a letter of its own.
            Emulator.press(42);
            Emulator.tap(71 + 6, 228 + 7);
            Emulator.tap(71 + 6, 228 + 7);
            assertEquals("playerckk", name());
            // Nine letters at most.
            Emulator.press(55);
            assertEquals("playerckk", name());
            back(24);
            back(8);
        }

        static String name() {
            int address = TextRenderer.resolveAddress(-2080047090);
            StringBuffer text = new StringBuffer();
            for (int i = 0; TextRenderer.getByte(address + i) != 0; ++i) {
                text.append((char) TextRenderer.getByte(address + i));
            }
            return text.toString();
        }

        static void pause() {
            try {
                Thread.sleep(GameMidlet.enterNameTimeOut + 100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            Emulator.frames(2);
        }
    }

    public static class SoftKeys implements Runnable {
        public void run() {
            settle();
            int[] rgb = paint();
            Bounds[] panels = {Game.leftPanel, Game.rightPanel};
            HitZone[] zones = {Game.leftButton, Game.rightButton};
            for (int i = 0; i < 2; ++i) {
                BoundsBox label = panels[i].getSprite();
                // The labels sit in the bottom corners and their zones cover them.
                assertEquals(320, label.getY() + label.getHeight());
                assertEquals(i == 0 ? 0 : 240 - label.getWidth(), label.getX());
                assertEquals(colour(panels[i]), pixel(rgb, label.getX() + 1, label.getY() + 1));
                assertTrue(zones[i].contains(label.getX(), label.getY()));
                assertTrue(zones[i].contains(label.getX() + label.getWidth() - 1, label.getY() + label.getHeight() - 1));
            }
            // A touch on the right label answers as back: the main menu asks to quit.
            for (int i = 0; menu().currentScreen != 21; ++i) {
                assertTrue(i < 20);
                Emulator.tap(239, 319);
                Emulator.frames(20);
            }
            back(8);
        }
    }
}
