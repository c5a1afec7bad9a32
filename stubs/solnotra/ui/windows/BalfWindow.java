// Stand-in for the author's solnotra.ui library (cannot be had): a plain Swing replacement with only the members eTraxion calls.
package solnotra.ui.windows;

import solnotra.ui.BalfLafManager;
import solnotra.ui.UITheme;
import solnotra.ui.components.BalfFooter;
import solnotra.ui.components.BalfMenuBar;
import solnotra.ui.components.BalfTitleBar;
import solnotra.ui.dialogs.BalfFileChooser;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * A window whose content pane shows, from top to bottom, the title bar, the menu bar, what is added with
 * {@code add(c, BorderLayout.CENTER)} and the footer. In system-UI mode the footer is not shown and the title bar
 * keeps only its label and search box. Closing the frame calls the title bar's close listener when one is set.
 */
public class BalfWindow extends JFrame {

  private static final String[] EMOJIS = {
      "\uD83D\uDE00", "\uD83D\uDE01", "\uD83D\uDE02", "\uD83D\uDE42", "\uD83D\uDE09", "\uD83D\uDE0A", "\uD83D\uDE0D", "\uD83D\uDE0E",
      "\uD83E\uDD14", "\uD83D\uDE22", "\uD83D\uDE21", "\uD83D\uDC4D", "\uD83D\uDC4E", "\uD83D\uDC4F", "\uD83D\uDE4F", "\uD83D\uDCAA",
      "\u2B50", "\uD83C\uDF1F", "\u2705", "\u274C", "\u2757", "\u2753", "\uD83D\uDCA1", "\uD83D\uDCDA",
      "\uD83D\uDCDD", "\uD83D\uDCC5", "\uD83D\uDCC8", "\uD83D\uDCC9", "\uD83C\uDF89", "\uD83C\uDFC6", "\uD83C\uDF93", "\u2764\uFE0F"
  };

  private final Color titleBarBackground;
  private final Color titleBarForeground;
  private final BalfTitleBar titleBar;
  private final BalfFooter footer;
  private final JPanel top = new JPanel(new BorderLayout());
  private BalfMenuBar menuBar;
  private Color menuBarBackground;
  private Color menuBarForeground;
  private Rectangle normalBounds;

  /**
   * @param title              the title
   * @param rounding           the corner radius of the author's undecorated window; a plain frame here
   * @param titleBarBackground the background of the title bar and footer
   * @param titleBarForeground the text colour of the title bar and footer
   * @param icon               the icon shown in the title bar
   */
  public BalfWindow(String title, int rounding, Color titleBarBackground, Color titleBarForeground, ImageIcon icon) {
    super(title);
    this.titleBarBackground = titleBarBackground;
    this.titleBarForeground = titleBarForeground;
    titleBar = new BalfTitleBar(title, titleBarBackground, titleBarForeground, icon);
    footer = new BalfFooter(titleBarBackground, titleBarForeground);

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(top, BorderLayout.NORTH);
    top.add(titleBar, BorderLayout.NORTH);
    if (!BalfLafManager.getInstance().isSystemUI()) {
      getContentPane().add(footer, BorderLayout.SOUTH);
    }

    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        if (titleBar.getCloseListener() != null) {
          titleBar.getCloseListener().actionPerformed(new ActionEvent(BalfWindow.this, ActionEvent.ACTION_PERFORMED, "close"));
        }
      }
    });
    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        rememberNormalBounds();
      }

      @Override
      public void componentMoved(ComponentEvent e) {
        rememberNormalBounds();
      }
    });
    BalfLafManager.getInstance().addThemeListener(this::applyTheme);
  }

  private void rememberNormalBounds() {
    if (!isMaximised()) {
      normalBounds = getBounds();
    }
  }

  /**
   * Shows the menu bar under the title bar.
   *
   * @param menuBar the menu bar
   */
  public void setMenu(BalfMenuBar menuBar) {
    if (this.menuBar != null) {
      top.remove(this.menuBar);
    }
    if (menuBarBackground == null) {
      menuBarBackground = menuBar.getBackground();
      menuBarForeground = menuBar.getForeground();
    }
    this.menuBar = menuBar;
    top.add(menuBar, BorderLayout.CENTER);
    top.revalidate();
  }

  /**
   * @return the menu bar, or null
   */
  public BalfMenuBar getMenu() {
    return menuBar;
  }

  /**
   * Asks macOS to show Swing menu bars in the screen menu bar.
   *
   * @param menuBar the menu bar
   */
  public void useMacMenuBar(BalfMenuBar menuBar) {
    System.setProperty("apple.laf.useScreenMenuBar", "true");
  }

  /**
   * @param text the text of the title bar's label
   */
  public void setTitleBarText(String text) {
    titleBar.setLabelText(text);
  }

  /**
   * @return the title bar, never null
   */
  public BalfTitleBar getTitleBar() {
    return titleBar;
  }

  /**
   * @return the footer
   */
  public BalfFooter getFooter() {
    return footer;
  }

  /**
   * Applies the window geometry saved under WIDTH, HEIGHT, XPOS, YPOS and MAXIMISED.
   *
   * @param p the properties
   */
  public void readStandardProperties(Properties p) {
    if (p.getProperty("WIDTH") != null && p.getProperty("HEIGHT") != null) {
      setSize((int) Double.parseDouble(p.getProperty("WIDTH")), (int) Double.parseDouble(p.getProperty("HEIGHT")));
    }
    if (p.getProperty("XPOS") != null && p.getProperty("YPOS") != null) {
      setLocation((int) Double.parseDouble(p.getProperty("XPOS")), (int) Double.parseDouble(p.getProperty("YPOS")));
    }
    normalBounds = getBounds();
    if ("true".equals(p.getProperty("MAXIMISED"))) {
      setExtendedState(getExtendedState() | MAXIMIZED_BOTH);
    }
  }

  /**
   * @return true when the window is maximised
   */
  public boolean isMaximised() {
    return (getExtendedState() & MAXIMIZED_BOTH) == MAXIMIZED_BOTH;
  }

  /**
   * @return the size the window has when not maximised
   */
  public Dimension getNormalFrameSize() {
    return normalBounds != null && isMaximised() ? normalBounds.getSize() : getSize();
  }

  /**
   * @return the location the window has when not maximised
   */
  public Point getNormalFrameLocation() {
    return normalBounds != null && isMaximised() ? normalBounds.getLocation() : getLocation();
  }

  /**
   * Sizes a dialog, centres it on this window and shows it; a modal dialog blocks until it is closed.
   *
   * @param dialog the dialog
   * @param width  the width
   * @param height the height
   */
  public void openDialog(JDialog dialog, int width, int height) {
    dialog.setSize(width, height);
    dialog.setLocationRelativeTo(this);
    dialog.setVisible(true);
  }

  /**
   * Opens a small picker of emoji; a click inserts one at the caret of the target and closes the picker.
   *
   * @param target the text component
   */
  public void openEmojiWindow(JTextComponent target) {
    JDialog picker = new JDialog(this, "Emojis", false);
    picker.setFocusableWindowState(false); // the target keeps the focus (and its cell stays in edit)
    JPanel grid = new JPanel(new GridLayout(0, 8));
    for (String emoji : EMOJIS) {
      JButton b = new JButton(emoji);
      b.setFocusable(false);
      b.addActionListener(e -> {
        try {
          target.getDocument().insertString(target.getCaretPosition(), emoji, null);
        } catch (BadLocationException ex) {
          // The caret is always inside the document.
        }
        picker.dispose();
      });
      grid.add(b);
    }
    picker.setContentPane(grid);
    picker.pack();
    Point below = target.getLocationOnScreen();
    picker.setLocation(below.x, below.y + target.getHeight());
    picker.setVisible(true);
  }

  /**
   * Lets the user choose a theme file and applies it.
   *
   * @return the theme, or null when none was chosen or it could not be read
   */
  public UITheme openThemeUsingDialog() {
    File file = BalfFileChooser.showOpenDialog(this, "Choose a Theme", new FileNameExtensionFilter("Theme files (*.blt)", "blt"), titleBarBackground, titleBarForeground, getTitle(), null);
    if (file == null) {
      return null;
    }
    try {
      UITheme theme = UITheme.loadFromFile(file.getAbsolutePath());
      setTheme(theme);
      return theme;
    } catch (IOException | IllegalArgumentException e) {
      return null;
    }
  }

  /**
   * Makes the theme the current one and recolours the title bar, menu bar and footer with it.
   *
   * @param theme the theme
   */
  public void setTheme(UITheme theme) {
    BalfLafManager.getInstance().setTheme(theme);
  }

  /**
   * Recolours the title bar, menu bar and footer; a null theme (or a colour it lacks) gives the window's own colours.
   */
  private void applyTheme(UITheme theme) {
    titleBar.setColours(colour(theme, "TITLE_BAR_BACKGROUND", titleBarBackground), colour(theme, "TITLE_BAR_FOREGROUND", titleBarForeground));
    footer.setColours(colour(theme, "FOOTER_BACKGROUND", titleBarBackground), colour(theme, "FOOTER_FOREGROUND", titleBarForeground));
    if (menuBar != null) {
      menuBar.setBackground(colour(theme, "MENU_BAR_BACKGROUND", menuBarBackground));
      menuBar.setForeground(colour(theme, "MENU_BAR_FOREGROUND", menuBarForeground));
    }
    repaint();
  }

  private static Color colour(UITheme theme, String key, Color own) {
    Color c = theme == null ? null : theme.getColour(key);
    return c == null ? own : c;
  }
}
