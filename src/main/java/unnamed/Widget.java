package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Contract for UI items; the methods here carry no behaviour of their own.
 */
public interface Widget {

	public int getItemWidth(int index);

	public void setSelected(int commandId, boolean isSelected);

	public void onSelect();

	public void paint(Graphics g);

	public void onBack();

	public void reset();
}
