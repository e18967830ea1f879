/*
 * Describes a touch region that turns pointer hits into game input. create builds a zone; contains
 * tests a point against it. trigger and release turn the zone's state code into one of several
 * actions: a simulated key press or release on MainCanvas, a MenuController selection or cursor
 * move, or characters sent to the name field. param carries the index for the menu and text
 * actions, read from its last one or two decimal digits.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class HitZone {
    /**
     * For kind 0, extent is the rectangle's height.
     */
    public int x,y,width,extent;
    public byte state;
    public byte kind;
    public int param;
    public boolean enabled;

    /**
     * New zones start with state -1, which matches no case in trigger or release, so a zone does
     * nothing until setState gives it a code. Zones also start with enabled false.
     */
    public static HitZone create(int x, int y, int width, int extent, int param){
        HitZone zone = new HitZone(0);
        zone.x = x;
        zone.y = y;
        zone.width = width;
        zone.extent = extent;
        zone.enabled = false;
        zone.state = -1;
        zone.param = param;
        return zone;
    }
    private HitZone(int kind) {this.kind = (byte)kind;}

    /**
     * Changes the bounds only for kind 0 zones. Zones of any other kind keep their geometry.
     */
    public final void setRectIfNone(int x, int y, int width, int extent) {
        if (this.kind == 0) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.extent = extent;
        }

    }

    public final void setState(int state, int unused) { this.state = (byte)state; }

    public final void setRect(int x, int y, int width, int extent) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.extent = extent;
    }

    public final boolean contains(int px, int py) {
        if (this.kind == 1) {
            // circular zone: extent holds the squared radius
            int dx = px - this.x;
            int dy = py - this.y;
            int distSq = dx * dx + dy * dy;
            return (distSq < this.extent) ? true : false;
        } else {
            // Half-open test. With x 10 and width 20, px 10 through 29 hit and 30 misses. y works
            // the same way, using extent as the height.
            return (px >= this.x && px < this.x + this.width && py >= this.y && py < this.y + this.extent) ? true : false;
        }
    }

    /**
     * States 2 to 7 and 10 forward a press to MainCanvas.keyPressed, so they pass through its
     * event queue like real keys. States 0, 1 and any unlisted value do nothing.
     */
    public final void trigger() {
        switch(this.state){
            case 0:
                return;
            case 1:
                return;
            case 2:
                MainCanvas.getInstance().keyPressed(-6);
                return;
            case 3:
                MainCanvas.getInstance().keyPressed(-7);
                return;
            case 4:
                MainCanvas.getInstance().keyPressed(Canvas.KEY_NUM2);
                return;
            case 5:
                MainCanvas.getInstance().keyPressed(Canvas.KEY_NUM8);
                return;
            case 6:
                MainCanvas.getInstance().keyPressed(Canvas.KEY_NUM4);
                return;
            case 7:
                MainCanvas.getInstance().keyPressed(Canvas.KEY_NUM6);
                return;
            case 8:
                // Uses the last decimal digit of param as the menu index, so param 23 selects
                // index 3. The zone is skipped when MenuController reports that entry hidden.
                if(!MenuController.getInstance().isHidden(this.param % 10)){
                    MenuController.getInstance().selectedIndex = this.param % 10;
                    MenuController.getInstance().forceRefresh = true;
                }
                break;
            case 9:
                // The last two digits pick a cell in a four-column grid. Param 107 yields 7, which
                // is row 1, column 3.
                int row = this.param % 100 / 4;
                int col = this.param % 100 % 4;
                MenuController.getInstance().cursorCol = col;
                MenuController.getInstance().cursorRow = row;
                return;
            case 10:
                MainCanvas.getInstance().keyPressed(Canvas.KEY_NUM5);
                return;
            case 13:
                // The last two digits pick the character entry, so param 105 gives index 5.
                this.typeCharacter(this.param % 100);
                break;
        }

    }

    /**
     * Maps index 0 to 26 to a value and a repeat count. Values double from 64 to 16384. Most
     * values take three indexes, but 2048 and 8192 take four and 16384 takes one. Within each
     * value the count climbs from 1. For example, index 5 sends 128 three times. Any other index
     * sends nothing.
     */
    private void typeCharacter(int index) {
        int value, repeat;
        switch (index) {
            case 0:
                value = 64;
                repeat = 1;
                break;
            case 1:
                value = 64;
                repeat = 2;
                break;
            case 2:
                value = 64;
                repeat = 3;
                break;
            case 3:
                value = 128;
                repeat = 1;
                break;
            case 4:
                value = 128;
                repeat = 2;
                break;
            case 5:
                value = 128;
                repeat = 3;
                break;
            case 6:
                value = 256;
                repeat = 1;
                break;
            case 7:
                value = 256;
                repeat = 2;
                break;
            case 8:
                value = 256;
                repeat = 3;
                break;
            case 9:
                value = 512;
                repeat = 1;
                break;
            case 10:
                value = 512;
                repeat = 2;
                break;
            case 11:
                value = 512;
                repeat = 3;
                break;
            case 12:
                value = 1024;
                repeat = 1;
                break;
            case 13:
                value = 1024;
                repeat = 2;
                break;
            case 14:
                value = 1024;
                repeat = 3;
                break;
            case 15:
                value = 2048;
                repeat = 1;
                break;
            case 16:
                value = 2048;
                repeat = 2;
                break;
            case 17:
                value = 2048;
                repeat = 3;
                break;
            case 18:
                value = 2048;
                repeat = 4;
                break;
            case 19:
                value = 4096;
                repeat = 1;
                break;
            case 20:
                value = 4096;
                repeat = 2;
                break;
            case 21:
                value = 4096;
                repeat = 3;
                break;
            case 22:
                value = 8192;
                repeat = 1;
                break;
            case 23:
                value = 8192;
                repeat = 2;
                break;
            case 24:
                value = 8192;
                repeat = 3;
                break;
            case 25:
                value = 8192;
                repeat = 4;
                break;
            case 26:
                value = 16384;
                repeat = 1;
                break;
            default:
                return;
        }
        sendKeyRepeated(value, repeat);
    }


    /**
     * The do-while always sends at least once. With repeat 3 the body runs at counts 3, 2 and 1,
     * and stops when the decrement reaches 0.
     */
    private static void sendKeyRepeated(int value, int repeat) {
        do {
            MenuController.getInstance().sendKeyToNameField(value);
        } while(--repeat > 0);
    }

    /**
     * Mirrors trigger for the key states by sending keyReleased for the same codes. State 8 here
     * releases KEY_NUM5 instead of touching the menu. States 9, 11, 12, 13 and unlisted values
     * send nothing.
     */
    public final void release() {
        switch(this.state){
            case 0:
                return;
            case 1:
                return;
            case 2:
                MainCanvas.getInstance().keyReleased(-6);
                return;
            case 3:
                MainCanvas.getInstance().keyReleased(-7);
                return;
            case 4:
                MainCanvas.getInstance().keyReleased(Canvas.KEY_NUM2);
                return;
            case 5:
                MainCanvas.getInstance().keyReleased(Canvas.KEY_NUM8);
                return;
            case 6:
                MainCanvas.getInstance().keyReleased(Canvas.KEY_NUM4);
                return;
            case 7:
                MainCanvas.getInstance().keyReleased(Canvas.KEY_NUM6);
                return;
            case 8:
                MainCanvas.getInstance().keyReleased(Canvas.KEY_NUM5);
                return;
            case 9:
                return;
            case 10:
                MainCanvas.getInstance().keyReleased(Canvas.KEY_NUM5);
                return;
            case 11:
                return;
            case 12:
                return;
        }
    }
}
