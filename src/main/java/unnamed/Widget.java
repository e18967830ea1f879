/*
 * Declares one interface whose six methods take key flags, a Graphics to paint on, or nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Widget {

	public int mapKey(int flag);

	public void onKey(int flag, boolean pressed);

	public void update();

	public void paint(Graphics g);

	public void interrupt();

	public void resume();
}
