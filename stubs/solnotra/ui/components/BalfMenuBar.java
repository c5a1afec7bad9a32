// Stand-in for the author's solnotra.ui library (cannot be had): a plain Swing replacement with only the members eTraxion calls.
package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A bar of menus. Each {@link Menu} shows its name in the bar and holds what is added to it as its own (unshown)
 * children, so that {@code getComponents()} and {@code removeAll()} act on the items; a click on the name opens a
 * drop-down listing them. Items with an accelerator stay in the window, so their key presses them anywhere in it.
 */
public class BalfMenuBar extends JPanel {

  private Color paneColour;

  /**
   * @param background the background
   * @param foreground the text colour
   */
  public BalfMenuBar(Color background, Color foreground) {
    super(new FlowLayout(FlowLayout.LEFT, 0, 0));
    setBackground(background);
    setForeground(foreground);
  }

  /**
   * @param c the background of the drop-downs
   */
  public void setPaneColour(Color c) {
    paneColour = c;
  }

  /**
   * Places a new search box at the end of the bar.
   *
   * @return the search box
   */
  public BalfSearchBox addSearchBox() {
    BalfSearchBox box = new BalfSearchBox();
    add(box);
    revalidate();
    return box;
  }

  /**
   * @return a JMenuBar with the same menus (for the macOS screen menu bar)
   */
  public JMenuBar toJMenuBar() {
    JMenuBar jMenuBar = new JMenuBar();
    for (Component c : getComponents()) {
      if (c instanceof Menu) {
        jMenuBar.add(toJMenu((Menu) c));
      }
    }
    return jMenuBar;
  }

  private JMenu toJMenu(Menu menu) {
    JMenu jMenu = new JMenu(menu.getText());
    jMenu.setEnabled(!menu.isFaded());
    style(jMenu.getPopupMenu());
    jMenu.addMenuListener(new MenuListener() {
      @Override
      public void menuSelected(MenuEvent e) {
        jMenu.removeAll();
        fill(jMenu, menu);
      }

      @Override
      public void menuDeselected(MenuEvent e) {
      }

      @Override
      public void menuCanceled(MenuEvent e) {
      }
    });
    return jMenu;
  }

  private void fill(JComponent target, Menu menu) {
    for (Component c : menu.getComponents()) {
      JComponent shown = null;
      if (c instanceof Menu) {
        shown = toJMenu((Menu) c);
      } else if (c instanceof CheckBoxMenuItem) {
        CheckBoxMenuItem item = (CheckBoxMenuItem) c;
        shown = new JCheckBoxMenuItem(item.getText(), item.isSelected());
        ((JMenuItem) shown).addActionListener(e -> item.doClick(0));
      } else if (c instanceof MenuItem) {
        MenuItem item = (MenuItem) c;
        JMenuItem jItem = new JMenuItem(item.getText()) {
          // The accelerator is only shown: the hidden item itself answers the key.
          @Override
          protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
            return false;
          }
        };
        jItem.setAccelerator(item.accelerator);
        jItem.addActionListener(e -> item.doClick(0));
        shown = jItem;
      } else if (c instanceof Separator) {
        shown = new JPopupMenu.Separator();
      }
      if (shown != null) {
        shown.setEnabled(shown.isEnabled() && c.isEnabled());
        shown.setToolTipText(((JComponent) c).getToolTipText());
        style(shown);
        target.add(shown);
      }
    }
  }

  private void style(JComponent c) {
    if (paneColour != null && !BalfLafManager.getInstance().isSystemUI()) {
      c.setOpaque(true);
      c.setBackground(paneColour);
      c.setForeground(getForeground());
    }
  }

  /**
   * A menu: its name in the bar (or a submenu entry in a drop-down); a click opens the drop-down of its items.
   */
  public static class Menu extends JLabel {

    private final BalfMenuBar bar;
    private boolean fadedOnNoItems = false;

    /**
     * @param text the name
     * @param bar  the bar it belongs to
     */
    public Menu(String text, BalfMenuBar bar) {
      super(text);
      this.bar = bar;
      setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
      addMouseListener(new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
          if (!isFaded()) {
            JPopupMenu dropDown = new JPopupMenu();
            bar.style(dropDown);
            bar.fill(dropDown, Menu.this);
            dropDown.show(Menu.this, 0, getHeight());
          }
        }
      });
    }

    /**
     * @param b whether the menu is shown greyed out (and does not open) while it has no items
     */
    public void setFadedOnNoItems(boolean b) {
      fadedOnNoItems = b;
      repaint();
    }

    private boolean isFaded() {
      return fadedOnNoItems && getComponentCount() == 0;
    }

    @Override
    public Color getForeground() {
      if (bar == null) {
        return super.getForeground();
      }
      return isFaded() ? Color.GRAY : bar.getForeground();
    }
  }

  /**
   * An item of a menu.
   */
  public static class MenuItem extends BalfButton {

    private KeyStroke accelerator;

    /**
     * @param text the text
     * @param bar  the bar it belongs to
     */
    public MenuItem(String text, BalfMenuBar bar) {
      super(text, 0);
      setFocusable(false);
    }

    /**
     * Makes the key press this item anywhere in the window, and shows it in the drop-down.
     *
     * @param ks the key
     */
    public void setAccelerator(KeyStroke ks) {
      accelerator = ks;
      getInputMap(WHEN_IN_FOCUSED_WINDOW).put(ks, "accelerator");
      getActionMap().put("accelerator", new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          doClick(0);
        }
      });
    }
  }

  /**
   * An item of a menu with a check mark; a click toggles it and then calls its action listeners.
   */
  public static class CheckBoxMenuItem extends JCheckBox {

    /**
     * @param text the text
     * @param bar  the bar it belongs to
     */
    public CheckBoxMenuItem(String text, BalfMenuBar bar) {
      super(text);
      setFocusable(false);
    }
  }

  /**
   * A separator line of a menu.
   */
  public static class Separator extends JSeparator {

    /**
     * @param bar the bar it belongs to
     */
    public Separator(BalfMenuBar bar) {
      super();
    }
  }
}
