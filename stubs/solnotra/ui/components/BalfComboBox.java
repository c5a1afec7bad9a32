// Stand-in for the author's solnotra.ui library (cannot be had): a plain Swing replacement with only the members eTraxion calls.
package solnotra.ui.components;

import javax.swing.JComboBox;

/**
 * A combo box.
 *
 * @param <E> the item type
 */
public class BalfComboBox<E> extends JComboBox<E> {

  /**
   * An empty combo box.
   */
  public BalfComboBox() {
    super();
  }

  /**
   * @param items the items
   */
  public BalfComboBox(E[] items) {
    super(items);
  }
}
