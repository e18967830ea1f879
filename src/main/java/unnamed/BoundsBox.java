package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image sprite of an image group from TextRenderer's cache. Each image of the group is cut into
 * frames per row and column, so frame f lies in image f / (perRow * perColumn), read row by row.
 */
public final class BoundsBox extends Sprite {
    public int frameCount, frame;
    private int imageId;
    private int perRow = 1, perColumn = 1;
    private boolean cut;

    public static Animation createAnimation(int[] keys) {
        return new Animation(keys);
    }

    /**
     * imageId is an image handle id. The group should be loaded already, or the sprite stays 0 by
     * 0 with one frame until it is, and draws nothing.
     */
    public static BoundsBox create(int imageId) {
        BoundsBox box = new BoundsBox();
        box.imageId = imageId;
        box.setSize(0, 0);
        box.setFrame(0);
        return box;
    }

    /**
     * Frames past frameCount wrap round. The size follows the frame's image.
     */
    public void setFrame(int frame) {
        this.frame = frame;
        Image[] images = TextRenderer.getImages(TextRenderer.getImageIndex(this.imageId));
        // The group record's shorts at +9 and +11 hold the frame size until loadImageGroup turns
        // them into counts per row and column and sets bit 2 of its flags byte.
        int group = TextRenderer.resolveAddress(TextRenderer.getInt(TextRenderer.resolveAddress(this.imageId) + 4));
        int count = TextRenderer.getUnsignedShort(group + 5);
        if (images != null && images[0] != null && (TextRenderer.getUnsignedByte(group) & 2) != 0) {
            this.perRow = Math.max(1, TextRenderer.getUnsignedShort(group + 9));
            this.perColumn = Math.max(1, TextRenderer.getUnsignedShort(group + 11));
            this.frameCount = count * this.perRow * this.perColumn;
            this.cut = true;
            Image image = images[frame % this.frameCount / (this.perRow * this.perColumn)];
            if (image == null) {
                image = images[0];
            }
            this.width = image.getWidth() / this.perRow;
            this.height = image.getHeight() / this.perColumn;
        } else {
            this.frameCount = Math.max(1, count);
            this.width = TextRenderer.getUnsignedShort(group + 9);
            this.height = TextRenderer.getUnsignedShort(group + 11);
        }
    }

    public void paint(Graphics g) {
        this.drawTo(g, TextRenderer.getClipState());
    }

    public void drawTo(Graphics graphics, int[] clipState) {
        Image[] images = TextRenderer.getImages(TextRenderer.getImageIndex(this.imageId));
        if ((this.flags & 1) == 0 || images == null) {
            return;
        }
        if (!this.cut) {
            // The group was loaded after this sprite was made.
            this.setFrame(this.frame);
        }
        int cells = this.perRow * this.perColumn;
        int f = this.frame % this.frameCount;
        Image image = images[f / cells % images.length];
        if (image != null) {
            f %= cells;
            int w = image.getWidth() / this.perRow;
            int h = image.getHeight() / this.perColumn;
            graphics.drawRegion(image, f % this.perRow * w, f / this.perRow * h, w, h, 0, this.x, this.y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
