// Stand-in for the author's solnotra.ui library (cannot be had): a plain Swing replacement with only the members eTraxion calls.
package solnotra.ui.components;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * A table.
 */
public class BalfTable extends JTable {

  /**
   * @param model the model
   */
  public BalfTable(TableModel model) {
    super(model);
  }
}
