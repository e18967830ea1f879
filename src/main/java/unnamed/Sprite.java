/*
 * Base for drawable items holding a position, a size and a flag word whose lowest bit setVisible
 * toggles; setSize sets that bit too. draw hands TextRenderer's clip state to the subclass's
 * drawTo, and the static helpers pass short reads and writes to TextRenderer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {
    public int x, y, width, height, flags;

    public abstract void drawTo(Graphics graphics, int[] clipState);

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.flags |= 1;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public final void setVisible(boolean visible) {
        if (visible) {
            this.flags |= 1;
        } else {
            this.flags &= -2;
        }

    }

    public void setPosition(int px, int py) {
        this.x = px;
        this.y = py;
    }

    public final void draw(Graphics graphics) {
        this.drawTo(graphics, TextRenderer.getClipState());
    }

    public static int lookupValue(int index) {
        return TextRenderer.getUnsignedShort(index);
    }

    public static void storeValue(int index, short value) {
        TextRenderer.setShort(index, value);
    }

    /**
     * Builds a 3-bit code. The low two bits shift 44, so 1 gives 6, 2 gives 3 and 3 gives 5. Bit 8
     * then flips bit 0, and bit 4 flips bit 1. For example, flags 9 gives 6 ^ 1 = 7.
     */
    public static int mapFlags(int flags) {
        int result = 0;
        if ((flags & 3) != 0) {
            result = 44 >> (flags & 3) & 7;
        }

        if ((flags & 8) != 0) {
            result = (result ^ 1) & 7;
        }

        if ((flags & 4) != 0) {
            result = (result ^ 2) & 7;
        }

        return result;
    }
}
