package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Event screen (skeleton; the event is written under its own issue).
 */
public final class HundredMetersScreen extends GameScreen {
    public static void formatRecord(int address, int value) { }

    public int getItemWidth(int index) { return index; }
    public void setSelected(int commandId, boolean isSelected) { }
    public void onSelect() { }
    public void paint(Graphics g) { }
    public void onBack() { }
    public void reset() { }
}
