package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Layout tree node. A column or row places its children one after another on its main axis and
 * stretches them across the other axis. Spacers, and rows, columns and scroll panes made with
 * fill, share the room left over equally; without any, the children sit together at the node's
 * align (centred by default). The other containers (root, panel, spacer, box, frame, scroll
 * pane) give each child their whole inner rect, except rows, columns and scroll panes made
 * without fill, which keep their content size and sit at their align, else at the panel's
 * anchor, else centred. A sprite or text is drawn inside its rect at its align.
 * Every tree is laid out again, lazily, after any change in any of them (a menu handler that
 * refills the texts of one layer invalidates another); padding is inside a node's rect.
 */
public final class Bounds {
    private static final int PANEL = 0, COLUMN = 1, ROW = 2, SPACER = 3, GAP = 4, SPRITE = 5, TEXT = 6, BOX = 7, FRAME = 8,
            SCROLL = 9, FIELD = 10;
    private static final int[] measured = new int[2];
    // Counts the changes; a root laid out at another count is laid out again.
    private static int changes;

    /** Top left corner of the node's rect, offsets included. */
    public int x, y;
    /**
     * The least width of the node's content, padding left out. Sprites and unwrapped texts start
     * with their own width and a text field with the screen width; setSize changes it.
     */
    public int size;
    private int width, height;
    private final int type;
    private final Bounds parent;
    private final Vector children = new Vector();
    private boolean fill, visible = true, clipping;
    private int laidOut = -1;
    private int anchor = -1, align = -1;
    private int offsetX, offsetY, padLeft, padRight, padTop, padBottom;
    // Measured room (padding included), worked out by measure.
    private int wantW, wantH;
    // Gap and box: fixed size and colour. Text and field: address, flags and font.
    private int fixedW, fixedH, colour;
    private int textAddr, flags, font = 6;
    private BoundsBox sprite;
    private int scrollX, scrollY, contentW, contentH;
    // Text field: the letter key being cycled (0 when none), its letter index and time, the frame
    // of the last touch key, the caret and the length limit.
    private int pendingKey, pendingIndex, maxLength, caretColour, caretTime;
    private long keyTime, touchTime;

    private Bounds(Bounds parent, int type) {
        this.type = type;
        this.parent = parent;
        if (parent != null) {
            parent.children.addElement(this);
            parent.invalidate();
        }
    }

    public static Bounds create(int x, int y, int w, int h) {
        Bounds root = new Bounds(null, PANEL);
        root.x = x;
        root.y = y;
        root.width = w;
        root.height = h;
        return root;
    }

    public static Bounds addColumn(Bounds parent, boolean fill) {
        Bounds node = new Bounds(parent, COLUMN);
        node.fill = fill;
        return node;
    }

    public static Bounds addRow(Bounds parent, boolean fill) {
        Bounds node = new Bounds(parent, ROW);
        node.fill = fill;
        return node;
    }

    public static Bounds addSpacer(Bounds parent) {
        return new Bounds(parent, SPACER);
    }

    public static Bounds addGap(Bounds parent, int w, int h) {
        Bounds node = new Bounds(parent, GAP);
        node.fixedW = w;
        node.fixedH = h;
        return node;
    }

    public static Bounds addPanel(Bounds parent, int anchor) {
        Bounds node = new Bounds(parent, PANEL);
        node.anchor = anchor;
        return node;
    }

    public static Bounds addSprite(Bounds parent, int imageId) {
        Bounds node = new Bounds(parent, SPRITE);
        node.setImage(imageId);
        node.size = node.sprite.getWidth();
        return node;
    }

    /**
     * flags: 0x10 centres the text, 256 wraps it to the node's width, 512 centres it and drops its
     * side padding (screen 12's popup takes its width from the gap above the text). Centred lines
     * are centred one by one. textId is a text id (bit 31 set) or an address.
     */
    public static Bounds addText(Bounds parent, int textId, int flags) {
        Bounds node = new Bounds(parent, TEXT);
        node.flags = flags;
        node.setContent(textId);
        if ((flags & 256) == 0) {
            node.measure(0);
            node.size = measured[0];
        }
        return node;
    }

    public static Bounds addBox(Bounds parent, int w, int h, int colour) {
        Bounds node = new Bounds(parent, BOX);
        node.fixedW = w;
        node.fixedH = h;
        node.colour = colour;
        return node;
    }

    /**
     * The frame is drawn by tiling frame 0 of the image over the node's rect.
     */
    public static Bounds addFrame(Bounds parent, int imageId) {
        Bounds node = new Bounds(parent, FRAME);
        node.sprite = BoundsBox.create(imageId);
        return node;
    }

    public static Bounds addScrollPane(Bounds parent, boolean fill) {
        Bounds node = new Bounds(parent, SCROLL);
        node.fill = fill;
        return node;
    }

    /**
     * A field that edits the zero-terminated text at bufferId, at most maxLength letters, drawn
     * with font in a box of height pixels, size pixels wide.
     */
    public static Bounds addTextField(Bounds parent, int font, int bufferId, int maxLength, int height) {
        Bounds node = new Bounds(parent, FIELD);
        node.font = font;
        node.textAddr = TextRenderer.resolveAddress(bufferId);
        node.maxLength = maxLength;
        node.fixedH = height;
        node.size = TextRenderer.getScreenWidth();
        if (TextRenderer.measureString(node.textAddr, false, false) > maxLength) {
            TextRenderer.setByte(node.textAddr + maxLength, (byte) 0);
        }
        return node;
    }

    public BoundsBox getSprite() {
        return this.sprite;
    }

    /**
     * A new sprite of the image, at frame 0.
     */
    public void setImage(int imageId) {
        this.sprite = BoundsBox.create(imageId);
        this.invalidate();
    }

    public void setContent(int textId) {
        this.textAddr = textId < 0 ? TextRenderer.resolveAddress(textId) : textId;
        this.invalidate();
    }

    public void setAlign(int anchor) {
        this.align = anchor;
        this.invalidate();
    }

    public void setOffsetX(int dx) {
        this.offsetX = dx;
        this.invalidate();
    }

    public void setOffsetY(int dy) {
        this.offsetY = dy;
        this.invalidate();
    }

    /**
     * A text with flag 512 keeps only its top and bottom padding.
     */
    public void setPadding(int left, int right, int top, int bottom) {
        if (this.type != TEXT || (this.flags & 512) == 0) {
            this.padLeft = left;
            this.padRight = right;
        }
        this.padTop = top;
        this.padBottom = bottom;
        this.invalidate();
    }

    public void setTopPadding(int top) {
        this.padTop = top;
        this.invalidate();
    }

    public void setFont(int font) {
        this.font = font;
        this.invalidate();
    }

    /**
     * A hidden node keeps its room but is not painted, nor are its children.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Clips the children's painting to the node's rect inside its padding.
     */
    public void setClipping(boolean clip) {
        this.clipping = clip;
    }

    public void setSize(int size) {
        this.size = size;
        this.invalidate();
    }

    /**
     * The caret blinks in colour, shown and hidden for ms each.
     */
    public void setCaret(int colour, int ms) {
        this.caretColour = colour;
        this.caretTime = ms;
    }

    /**
     * Text field keys, as MainCanvas key flags. Each digit key 2 to 9 cycles through its letters
     * (2 abc ... 9 wxyz) and the letter is kept when another key comes or when
     * GameMidlet.enterNameTimeOut ms pass; '*' deletes the last letter. Call it every frame, with
     * 0 when no key was pressed. A key that is not among this frame's pressed keys comes from a
     * touch key, which sends its key once per letter step at once, so the first call of a touch
     * starts a new letter.
     */
    public void handleKey(int keys) {
        long now = TextRenderer.getTimerValue();
        if (this.pendingKey != 0 && now - this.keyTime >= GameMidlet.enterNameTimeOut) {
            this.pendingKey = 0;
        }
        int key = keys & 0x7FC0;
        if (key == 0) {
            return;
        }
        key &= -key;
        if ((keys & TextRenderer.getPressedKeys()) == 0) {
            if (now != this.touchTime) {
                this.pendingKey = 0;
            }
            this.touchTime = now;
        }
        int length = TextRenderer.measureString(this.textAddr, false, false);
        if (key == 16384) {
            if (length > 0) {
                TextRenderer.setByte(this.textAddr + length - 1, (byte) 0);
            }
            this.pendingKey = 0;
        } else {
            // Letters of the digit: '2' is bit 6, and '7' and '9' have four.
            int digit = 0;
            while (1 << digit + 4 != key) {
                ++digit;
            }
            int first = (digit - 2) * 3 + (digit > 7 ? 1 : 0);
            int count = digit == 7 || digit == 9 ? 4 : 3;
            if (key == this.pendingKey) {
                this.pendingIndex = (this.pendingIndex + 1) % count;
                --length;
            } else if (length < this.maxLength) {
                this.pendingKey = key;
                this.pendingIndex = 0;
                TextRenderer.setByte(this.textAddr + length + 1, (byte) 0);
            } else {
                this.pendingKey = 0;
                return;
            }
            TextRenderer.setByte(this.textAddr + length, (byte) ('a' + first + this.pendingIndex));
            this.keyTime = now;
        }
        this.invalidate();
    }

    /**
     * Moves a scroll pane's content by dx, dy, kept within the content. Returns true when it
     * moved. A positive dy moves the content down, towards its top.
     */
    public boolean scroll(int dx, int dy) {
        this.validate();
        int sx = Math.max(0, Math.min(this.scrollX - dx, this.contentW - (this.width - this.padLeft - this.padRight)));
        int sy = Math.max(0, Math.min(this.scrollY - dy, this.contentH - (this.height - this.padTop - this.padBottom)));
        if (sx == this.scrollX && sy == this.scrollY) {
            return false;
        }
        this.scrollX = sx;
        this.scrollY = sy;
        this.invalidate();
        return true;
    }

    /**
     * How far the content is scrolled down from its top.
     */
    public int getScrollY() {
        return this.scrollY;
    }

    public void invalidate() {
        ++changes;
    }

    public void layout() {
        Bounds root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        root.laidOut = changes;
        root.place(root.x - root.offsetX, root.y - root.offsetY, root.width, root.height);
    }

    private void validate() {
        Bounds root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        if (root.laidOut != changes) {
            root.layout();
        }
    }

    public void paint(Graphics g) {
        this.validate();
        if (!this.visible) {
            return;
        }
        int[] state = TextRenderer.getClipState();
        int[] saved = this.clipping || this.type == FRAME || this.type == TEXT ? new int[6] : null;
        if (saved != null) {
            TextRenderer.copyState(saved, state);
        }
        int innerW = this.width - this.padLeft - this.padRight;
        int innerH = this.height - this.padTop - this.padBottom;
        switch (this.type) {
            case SPRITE:
                this.sprite.paint(g);
                break;
            case BOX:
                g.setColor(this.colour);
                g.fillRect(this.x, this.y, this.width, this.height);
                break;
            case FRAME:
                TextRenderer.clipRect(g, state, this.x, this.y, this.width, this.height);
                if (this.sprite.getWidth() > 0 && this.sprite.getHeight() > 0) {
                    for (int ty = 0; ty < this.height; ty += this.sprite.getHeight()) {
                        for (int tx = 0; tx < this.width; tx += this.sprite.getWidth()) {
                            this.sprite.setPosition(this.x + tx, this.y + ty);
                            this.sprite.paint(g);
                        }
                    }
                }
                TextRenderer.copyState(state, saved);
                TextRenderer.restoreClip(g, state);
                break;
            case TEXT:
                this.measure(this.width);
                int lineH = TextRenderer.getLineHeight();
                int lineY = this.y + this.padTop + alignY(innerH - measured[1], this.anchorOr(Graphics.VCENTER));
                if ((this.anchorOr((this.flags & 0x210) != 0 ? Graphics.HCENTER : Graphics.LEFT) & Graphics.HCENTER) == 0) {
                    TextRenderer.drawStringAt(g, this.textAddr, this.x + this.padLeft, lineY, 0);
                } else if (measured[1] <= lineH || TextRenderer.getByte(this.textAddr) == '&') {
                    TextRenderer.drawStringAt(g, this.textAddr, this.x + this.padLeft + (innerW - measured[0]) / 2, lineY, 0);
                } else {
                    // Each line is centred on its own: the text is drawn from the line's start,
                    // clipped to that line.
                    for (int i = 0, start = 0; start >= 0; ++i) {
                        byte b = TextRenderer.getByte(this.textAddr + i);
                        if (b == 0 || b == 10 || b == 13) {
                            TextRenderer.clipRect(g, state, this.x, lineY - 1, this.width, lineH + 2);
                            int lineW = TextRenderer.measureLine(this.textAddr + start, true);
                            TextRenderer.drawStringAt(g, this.textAddr + start, this.x + this.padLeft + (innerW - lineW) / 2, lineY, 0);
                            TextRenderer.copyState(state, saved);
                            TextRenderer.restoreClip(g, state);
                            lineY += lineH;
                            start = b == 0 ? -1 : i + 1;
                        }
                    }
                }
                break;
            case FIELD:
                TextRenderer.selectFont(this.font);
                int boxW = Math.min(this.size, innerW);
                int left = this.x + this.padLeft + (innerW - boxW) / 2;
                int top = this.y + this.padTop + (innerH - this.fixedH) / 2;
                g.setColor(this.caretColour);
                g.drawRect(left, top, boxW - 1, this.fixedH - 1);
                int textW = TextRenderer.measureLine(this.textAddr, true);
                int textX = left + (boxW - textW) / 2;
                int textY = top + (this.fixedH - TextRenderer.getLineHeight()) / 2;
                TextRenderer.drawStringAt(g, this.textAddr, textX, textY, 0);
                if (this.caretTime > 0 && TextRenderer.getTimerValue() / this.caretTime % 2 == 0) {
                    g.setColor(this.caretColour);
                    g.fillRect(textX + textW + 1, textY, 2, TextRenderer.getLineHeight());
                }
                break;
            default:
                break;
        }
        if (this.clipping) {
            TextRenderer.clipRect(g, state, this.x + this.padLeft, this.y + this.padTop, innerW, innerH);
        }
        for (int i = 0; i < this.children.size(); ++i) {
            ((Bounds) this.children.elementAt(i)).paint(g);
        }
        if (this.clipping) {
            TextRenderer.copyState(state, saved);
            TextRenderer.restoreClip(g, state);
        }
    }

    public int getX() {
        this.validate();
        return this.x;
    }

    public int getY() {
        this.validate();
        return this.y;
    }

    public int getWidth() {
        this.validate();
        return this.width;
    }

    public int getHeight() {
        this.validate();
        return this.height;
    }

    // Whether the node shares the room left over in a row or column.
    private boolean shares() {
        return this.type == SPACER || this.fill;
    }

    // Rows, columns and scroll panes without fill keep their content size in a single-cell parent.
    private boolean keepsSize() {
        return !this.fill && (this.type == ROW || this.type == COLUMN || this.type == SCROLL);
    }

    // The share of room before content placed at anchor a: HCENTER (VCENTER) half, RIGHT (BOTTOM) all.
    private static int alignX(int room, int a) {
        return (a & Graphics.HCENTER) != 0 ? room / 2 : (a & Graphics.RIGHT) != 0 ? room : 0;
    }

    private static int alignY(int room, int a) {
        return (a & Graphics.VCENTER) != 0 ? room / 2 : (a & Graphics.BOTTOM) != 0 ? room : 0;
    }

    // A panel's anchor, else centred.
    private int anchorForChildren() {
        return this.type == PANEL && this.anchor >= 0 ? this.anchor : Graphics.HCENTER | Graphics.VCENTER;
    }

    // The node's own align, else a.
    private int anchorOr(int a) {
        return this.align >= 0 ? this.align : a;
    }

    /**
     * Works out wantW and wantH, the room the node asks for when availW wide (padding included).
     * For a text, measured also gets the text's own size. Wrapped texts are wrapped here.
     */
    private void measure(int availW) {
        int innerW = availW - this.padLeft - this.padRight;
        int w = 0;
        int h = 0;
        switch (this.type) {
            case SPRITE:
                w = this.sprite.getWidth();
                h = this.sprite.getHeight();
                break;
            case GAP:
                w = this.fixedW;
                h = this.fixedH;
                break;
            case TEXT:
                TextRenderer.selectFont(this.font);
                if ((this.flags & 256) != 0) {
                    TextRenderer.wrapText(this.textAddr, innerW);
                }
                TextRenderer.measureSize(this.textAddr, measured);
                measured[1] = Math.max(measured[1], TextRenderer.getLineHeight());
                w = measured[0];
                h = measured[1];
                break;
            case FIELD:
                h = this.fixedH;
                break;
            default:
                for (int i = 0; i < this.children.size(); ++i) {
                    Bounds child = (Bounds) this.children.elementAt(i);
                    child.measure(innerW);
                    if (this.type == ROW) {
                        w += child.wantW;
                        h = Math.max(h, child.wantH);
                    } else if (this.type == COLUMN) {
                        w = Math.max(w, child.wantW);
                        h += child.wantH;
                    } else {
                        w = Math.max(w, child.wantW);
                        h = Math.max(h, child.wantH);
                    }
                }
                if (this.type == SCROLL) {
                    h = 0;
                } else if (this.type == BOX) {
                    w = Math.max(w, this.fixedW);
                    h = Math.max(h, this.fixedH);
                }
                break;
        }
        this.wantW = Math.max(w, this.size) + this.padLeft + this.padRight;
        this.wantH = h + this.padTop + this.padBottom;
    }

    // Gives the node its rect and lays out its children in it.
    private void place(int px, int py, int pw, int ph) {
        this.x = px + this.offsetX;
        this.y = py + this.offsetY;
        this.width = pw;
        this.height = ph;
        int innerX = this.x + this.padLeft;
        int innerY = this.y + this.padTop;
        int innerW = pw - this.padLeft - this.padRight;
        int innerH = ph - this.padTop - this.padBottom;
        int count = this.children.size();
        if (this.type == SPRITE) {
            int a = this.anchorOr(this.parent != null ? this.parent.anchorForChildren() : Graphics.HCENTER | Graphics.VCENTER);
            this.sprite.setPosition(innerX + alignX(innerW - this.sprite.getWidth(), a), innerY + alignY(innerH - this.sprite.getHeight(), a));
        } else if (this.type == ROW || this.type == COLUMN) {
            boolean row = this.type == ROW;
            int used = 0;
            int shares = 0;
            for (int i = 0; i < count; ++i) {
                Bounds child = (Bounds) this.children.elementAt(i);
                child.measure(innerW);
                used += row ? child.wantW : child.wantH;
                if (child.shares()) {
                    ++shares;
                }
            }
            int left = Math.max(0, (row ? innerW : innerH) - used);
            int pos = row ? innerX : innerY;
            if (shares == 0) {
                pos += row ? alignX(left, this.anchorOr(Graphics.HCENTER)) : alignY(left, this.anchorOr(Graphics.VCENTER));
            }
            for (int i = 0; i < count; ++i) {
                Bounds child = (Bounds) this.children.elementAt(i);
                int share = 0;
                if (shares > 0 && child.shares()) {
                    // The first spacers take the odd pixels, so the shares fill the room exactly.
                    share = left / shares + (left % shares > 0 ? 1 : 0);
                    left -= share;
                    --shares;
                }
                if (row) {
                    child.place(pos, innerY, child.wantW + share, innerH);
                    pos += child.wantW + share;
                } else {
                    child.place(innerX, pos, innerW, child.wantH + share);
                    pos += child.wantH + share;
                }
            }
        } else {
            int contentX = innerX - this.scrollX;
            int contentY = innerY - this.scrollY;
            this.contentW = 0;
            this.contentH = 0;
            for (int i = 0; i < count; ++i) {
                Bounds child = (Bounds) this.children.elementAt(i);
                child.measure(innerW);
                int w = innerW;
                int h = this.type == SCROLL ? Math.max(innerH, child.wantH) : innerH;
                if (child.keepsSize()) {
                    int a = child.anchorOr(this.anchorForChildren());
                    child.place(contentX + alignX(innerW - child.wantW, a), contentY + alignY(innerH - child.wantH, a), child.wantW, child.wantH);
                    w = child.wantW;
                    h = child.wantH;
                } else {
                    child.place(contentX, contentY, w, h);
                }
                this.contentW = Math.max(this.contentW, w);
                this.contentH = Math.max(this.contentH, h);
            }
            if (this.type == SCROLL) {
                // Content that changed size may leave the pane scrolled too far.
                this.scrollY = Math.max(0, Math.min(this.scrollY, this.contentH - innerH));
            }
        }
    }
}
