package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Layout tree node (skeleton; the layout rules are written under issue 4).
 */
public final class Bounds {
    public int x, y, size;

    public static Bounds create(int x, int y, int w, int h) { return new Bounds(); }
    public static Bounds addColumn(Bounds parent, boolean fill) { return new Bounds(); }
    public static Bounds addRow(Bounds parent, boolean fill) { return new Bounds(); }
    public static Bounds addSpacer(Bounds parent) { return new Bounds(); }
    public static Bounds addGap(Bounds parent, int w, int h) { return new Bounds(); }
    public static Bounds addPanel(Bounds parent, int anchor) { return new Bounds(); }
    public static Bounds addSprite(Bounds parent, int imageId) { return new Bounds(); }
    public static Bounds addText(Bounds parent, int textId, int flags) { return new Bounds(); }
    public static Bounds addBox(Bounds parent, int w, int h, int colour) { return new Bounds(); }
    public static Bounds addFrame(Bounds parent, int imageId) { return new Bounds(); }
    public static Bounds addScrollPane(Bounds parent, boolean fill) { return new Bounds(); }
    public static Bounds addTextField(Bounds parent, int font, int bufferId, int maxLength, int extra) { return new Bounds(); }

    public BoundsBox getSprite() { return null; }
    public void setImage(int imageId) { }
    public void setContent(int textId) { }
    public void setAlign(int anchor) { }
    public void setOffsetX(int dx) { }
    public void setOffsetY(int dy) { }
    public void setPadding(int left, int right, int top, int bottom) { }
    public void setTopPadding(int top) { }
    public void setFont(int font) { }
    public void setVisible(boolean visible) { }
    public void setClipping(boolean clip) { }
    public void setSize(int size) { }
    public void setCaret(int colour, int ms) { }
    public void handleKey(int keys) { }
    public boolean scroll(int dx, int dy) { return false; }
    public int getScrollY() { return 0; }
    public void invalidate() { }
    public void layout() { }
    public void paint(Graphics g) { }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return 0; }
    public int getHeight() { return 0; }
}
