// Stand-in for the author's solnotra.ui library (cannot be had): a plain Swing replacement with only the members eTraxion calls.
package solnotra.ui.components;

import javax.swing.JButton;

/**
 * A button.
 */
public class BalfButton extends JButton {

  /**
   * @param text     the text
   * @param rounding the corner radius of the author's drawn button; a plain button here
   */
  public BalfButton(String text, int rounding) {
    super(text);
  }

  /**
   * Opts the button out of dark-mode restyling. Buttons are not restyled here, so there is nothing to do.
   */
  public void disableDarkMode() {
  }
}
