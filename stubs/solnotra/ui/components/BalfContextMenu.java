// Stand-in for the author's solnotra.ui library (cannot be had): a plain Swing replacement with only the members eTraxion calls.
package solnotra.ui.components;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import java.awt.Color;

/**
 * A right-click menu.
 */
public class BalfContextMenu extends JPopupMenu {

  private final Color background;
  private final Color foreground;

  /**
   * @param background      the background
   * @param foreground      the text colour
   * @param hoverBackground the background of the item under the mouse (the look and feel's own is used)
   * @param border          the border colour
   */
  public BalfContextMenu(Color background, Color foreground, Color hoverBackground, Color border) {
    this.background = background;
    this.foreground = foreground;
    setBackground(background);
    setBorder(BorderFactory.createLineBorder(border));
  }

  /**
   * An item of a context menu.
   */
  public static class MenuItem extends JMenuItem {

    /**
     * @param text the text
     * @param menu the menu it is for
     */
    public MenuItem(String text, BalfContextMenu menu) {
      super(text);
      setBackground(menu.background);
      setForeground(menu.foreground);
    }
  }

  /**
   * A separator line of a context menu.
   */
  public static class Separator extends JPopupMenu.Separator {

    /**
     * @param menu the menu it is for
     */
    public Separator(BalfContextMenu menu) {
      super();
    }
  }
}
