// Stand-in for the author's solnotra.ui library (cannot be had): a plain Swing replacement with only the members eTraxion calls.
package solnotra.ui.components;

import javax.swing.JScrollPane;
import java.awt.Component;

/**
 * A scroll pane.
 */
public class BalfScrollbarPane extends JScrollPane {

  /**
   * An empty scroll pane.
   */
  public BalfScrollbarPane() {
    super();
  }

  /**
   * @param view the view to scroll
   */
  public BalfScrollbarPane(Component view) {
    super(view);
  }
}
