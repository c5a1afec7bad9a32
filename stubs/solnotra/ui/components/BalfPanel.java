// Stand-in for the author's solnotra.ui library (cannot be had): a plain Swing replacement with only the members eTraxion calls.
package solnotra.ui.components;

import javax.swing.JPanel;
import java.awt.LayoutManager;

/**
 * A panel.
 */
public class BalfPanel extends JPanel {

  /**
   * A panel with a flow layout.
   */
  public BalfPanel() {
    super();
  }

  /**
   * @param layout the layout
   */
  public BalfPanel(LayoutManager layout) {
    super(layout);
  }
}
