package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Image sprite of a loaded image group (skeleton; written under issue 4).
 */
public final class BoundsBox extends Sprite {
    public int frameCount, frame;

    public static Animation createAnimation(int[] keys) { return new Animation(); }

    public void setFrame(int frame) { }

    public void paint(Graphics g) { }

    public void drawTo(Graphics graphics, int[] clipState) { }
}
