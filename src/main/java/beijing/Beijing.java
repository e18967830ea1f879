/*
 * A MIDlet that loads deployment settings when constructed and opens on the menu widget from
 * MenuController.
 */
package beijing;

import unnamed.GameMidlet;
import unnamed.MenuController;
import unnamed.Widget;

public class Beijing extends GameMidlet
{

    public Beijing()
    {
        readSettings();
    }

    public final Widget createFirstScreen()
    {
        return MenuController.getInstance();
    }

}
