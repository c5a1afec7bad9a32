// Stand-in for the author's solnotra.helpers library (cannot be had): plain Java replacements with only the members eTraxion calls.
package solnotra.helpers;

import java.awt.Color;
import java.lang.reflect.Field;

/**
 * Colour helpers.
 */
public class ColourUtils {

  /**
   * A colour from a name of java.awt.Color ("red", "dark gray", "LIGHT_GRAY") or a code such as
   * "#RRGGBB". Throws IllegalArgumentException for anything else.
   */
  public static Color parseColor(String s) {
    String text = s.trim();
    try {
      Field f = Color.class.getField(text.toUpperCase().replace(' ', '_'));
      if (f.getType() == Color.class) {
        return (Color) f.get(null);
      }
    } catch (NoSuchFieldException | IllegalAccessException ignored) {
    }
    try {
      return Color.decode(text);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Unknown colour: " + s);
    }
  }

  /**
   * Black on light backgrounds, white on dark ones.
   */
  public static Color getReadableTextColour(Color background) {
    double brightness = 0.299 * background.getRed() + 0.587 * background.getGreen() + 0.114 * background.getBlue();
    return brightness >= 128 ? Color.BLACK : Color.WHITE;
  }
}
