// Stand-in for the author's ZPE scripting engine solnotra.zpe (cannot be had): a plain replacement with only the members eTraxion calls.
// Its language is a small stand-in: expressions of numbers and "string" literals with + - * / and
// parentheses (runCode), and macros of one object method call per line (interpret).
package solnotra.zpe.core;

import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Entry points of the interpreter.
 */
public class ZPEKit {

  /**
   * Parses JSON text, as ZenithJSONParser.jsonDecode does.
   */
  public static ZPEType jsonDecode(String json, boolean flag) throws MalformedJSONException {
    return new ZenithJSONParser().jsonDecode(json, flag);
  }

  /**
   * The environment's global scope.
   */
  public static ZPEFunction getGlobalFunction(ZPERuntimeEnvironment env) {
    return env.globalFunction;
  }

  /**
   * Evaluates an expression of numbers and "string" literals with + - * / and parentheses, where
   * + joins text when either side is text. Returns a ZPENumber or a ZPEString; throws for anything
   * else. The arguments are not used.
   */
  public static ZPEType runCode(ZPERuntimeEnvironment env, String code, ZPEType[] args) throws ZPERuntimeException {
    Parser p = new Parser(code);
    Object value = p.expression();
    p.expectEnd();
    return value instanceof Double ? new ZPENumber((Double) value) : new ZPEString((String) value);
  }

  /**
   * Runs a macro one line at a time. Each non-blank line calls a method of an object bound in vars,
   * e.g. Table.write_cell(0, 1, "Done"), with number and "string" arguments given in the order of
   * the method's parameter names. What a call returns is printed. The other arguments are not
   * used.
   */
  public static void interpret(ZPERuntimeEnvironment env, String code, ZPEType[] args, boolean flag1, Map<String, ZPEType> vars, boolean flag2) throws ZPERuntimeException, ExitHalt {
    int lineNumber = 0;
    for (String line : code.split("\\R")) {
      lineNumber++;
      if (line.isBlank()) {
        continue;
      }
      Parser p = new Parser(line);
      String objectName;
      String methodName;
      List<ZPEType> arguments = new ArrayList<>();
      try {
        objectName = p.identifier();
        p.expect('.');
        methodName = p.identifier();
        p.expect('(');
        if (!p.accept(')')) {
          do {
            arguments.add(p.literal());
          } while (p.accept(','));
          p.expect(')');
        }
        p.expectEnd();
      } catch (ZPERuntimeException e) {
        throw new ZPERuntimeException("Line " + lineNumber + ": " + e.getMessage());
      }

      ZPEType object = vars.get(objectName);
      if (!(object instanceof ZPEStructure)) {
        throw new ZPERuntimeException("Line " + lineNumber + ": unknown object " + objectName + ".");
      }
      ZPEObjectNativeMethod method = ((ZPEStructure) object).getNativeMethod(methodName);
      if (method == null) {
        throw new ZPERuntimeException("Line " + lineNumber + ": " + objectName + " has no method " + methodName + ".");
      }
      if (method.getRequiredPermissionLevel() > env.permissionLevel) {
        throw new ZPERuntimeException("Line " + lineNumber + ": " + objectName + "." + methodName + " is not permitted.");
      }
      String[] names = method.getParameterNames();
      if (arguments.size() > names.length) {
        throw new ZPERuntimeException("Line " + lineNumber + ": " + objectName + "." + methodName + " takes " + names.length + " arguments.");
      }
      HashMap<String, ZPEType> params = new HashMap<>();
      for (int i = 0; i < arguments.size(); i++) {
        params.put(names[i], arguments.get(i));
      }
      ZPEType result = method.run(params, (ZPEObject) object);
      if (result != null) {
        System.out.println(result);
      }
    }
  }

  /**
   * Reads the stand-in language. Values are Double for numbers and String for text.
   */
  private static class Parser {
    private final String text;
    private int pos = 0;

    Parser(String text) {
      this.text = text;
    }

    private void skipSpaces() {
      while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
        pos++;
      }
    }

    private ZPERuntimeException error(String message) {
      return new ZPERuntimeException(message + " at position " + (pos + 1) + " of: " + text.trim());
    }

    boolean accept(char c) {
      skipSpaces();
      if (pos < text.length() && text.charAt(pos) == c) {
        pos++;
        return true;
      }
      return false;
    }

    void expect(char c) throws ZPERuntimeException {
      if (!accept(c)) {
        throw error("Expected '" + c + "'");
      }
    }

    void expectEnd() throws ZPERuntimeException {
      skipSpaces();
      if (pos < text.length()) {
        throw error("Unexpected text");
      }
    }

    String identifier() throws ZPERuntimeException {
      skipSpaces();
      int start = pos;
      while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
        pos++;
      }
      if (start == pos || Character.isDigit(text.charAt(start))) {
        throw error("Expected a name");
      }
      return text.substring(start, pos);
    }

    /**
     * A number (optionally negative) or a "string".
     */
    ZPEType literal() throws ZPERuntimeException {
      boolean negative = accept('-');
      skipSpaces();
      if (!negative && pos < text.length() && text.charAt(pos) == '"') {
        return new ZPEString(string());
      }
      double d = number();
      return new ZPENumber(negative ? -d : d);
    }

    Object expression() throws ZPERuntimeException {
      Object left = term();
      while (true) {
        if (accept('+')) {
          Object right = term();
          if (left instanceof Double && right instanceof Double) {
            left = (Double) left + (Double) right;
          } else {
            left = text(left) + text(right);
          }
        } else if (accept('-')) {
          left = number(left) - number(term());
        } else {
          return left;
        }
      }
    }

    private Object term() throws ZPERuntimeException {
      Object left = unary();
      while (true) {
        if (accept('*')) {
          left = number(left) * number(unary());
        } else if (accept('/')) {
          double divisor = number(unary());
          if (divisor == 0) {
            throw error("Division by zero");
          }
          left = number(left) / divisor;
        } else {
          return left;
        }
      }
    }

    private Object unary() throws ZPERuntimeException {
      if (accept('-')) {
        return -number(unary());
      }
      if (accept('(')) {
        Object value = expression();
        expect(')');
        return value;
      }
      skipSpaces();
      if (pos < text.length() && text.charAt(pos) == '"') {
        return string();
      }
      return number();
    }

    private double number() throws ZPERuntimeException {
      skipSpaces();
      int start = pos;
      while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
        pos++;
      }
      if (pos < text.length() && text.charAt(pos) == '.') {
        pos++;
        while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
          pos++;
        }
      }
      if (start == pos || text.substring(start, pos).equals(".")) {
        pos = start;
        throw error("Expected a number or a string");
      }
      return Double.parseDouble(text.substring(start, pos));
    }

    /**
     * A "string" literal; backslash escapes \\ \" \n \t \r.
     */
    private String string() throws ZPERuntimeException {
      pos++;
      StringBuilder sb = new StringBuilder();
      while (pos < text.length()) {
        char c = text.charAt(pos++);
        if (c == '"') {
          return sb.toString();
        }
        if (c == '\\' && pos < text.length()) {
          char e = text.charAt(pos++);
          switch (e) {
            case '\\': sb.append('\\'); break;
            case '"': sb.append('"'); break;
            case 'n': sb.append('\n'); break;
            case 't': sb.append('\t'); break;
            case 'r': sb.append('\r'); break;
            default: throw error("Unknown escape \\" + e);
          }
        } else {
          sb.append(c);
        }
      }
      throw error("Unclosed string");
    }

    private double number(Object value) throws ZPERuntimeException {
      if (!(value instanceof Double)) {
        throw error("Text cannot be used in arithmetic");
      }
      return (Double) value;
    }

    private static String text(Object value) {
      return value instanceof Double ? new ZPENumber((Double) value).toString() : (String) value;
    }
  }
}
