// Stand-in for the author's solnotra.parsers.json library (cannot be had): a plain replacement with only the members eTraxion calls; Gson does the parsing and writing.
package solnotra.parsers.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

/**
 * Converts between JSON text and ZPE values: objects become ZPEMap (keys in file order), arrays
 * ZPEList, strings ZPEString, numbers ZPENumber, booleans ZPEBoolean and null Java null.
 */
public class ZenithJSONParser {

  private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

  /**
   * Parses JSON text. The flag is not used.
   */
  public ZPEType jsonDecode(String json, boolean flag) throws MalformedJSONException {
    if (json == null) {
      throw new MalformedJSONException("No JSON given.");
    }
    try {
      JsonReader reader = new JsonReader(new StringReader(json));
      reader.setStrictness(Strictness.STRICT);
      JsonElement element = GSON.getAdapter(JsonElement.class).read(reader);
      if (reader.peek() != JsonToken.END_DOCUMENT) {
        throw new MalformedJSONException("Unexpected text after the JSON value.");
      }
      return toZPE(element);
    } catch (IOException | JsonParseException | IllegalStateException e) {
      // Gson's message goes on with a hint for programmers after its first line.
      throw new MalformedJSONException("Malformed JSON: " + String.valueOf(e.getMessage()).split("\\R")[0]);
    }
  }

  /**
   * Writes a ZPE value as JSON text that jsonDecode reads back.
   */
  public String jsonEncode(ZPEType value) {
    return GSON.toJson(toJson(value));
  }

  private static ZPEType toZPE(JsonElement e) {
    if (e == null || e.isJsonNull()) {
      return null;
    }
    if (e.isJsonObject()) {
      ZPEMap map = new ZPEMap();
      for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
        map.put(new ZPEString(entry.getKey()), toZPE(entry.getValue()));
      }
      return map;
    }
    if (e.isJsonArray()) {
      ZPEList list = new ZPEList();
      for (JsonElement item : e.getAsJsonArray()) {
        list.add(toZPE(item));
      }
      return list;
    }
    JsonPrimitive p = e.getAsJsonPrimitive();
    if (p.isBoolean()) {
      return new ZPEBoolean(p.getAsBoolean());
    }
    if (p.isNumber()) {
      return new ZPENumber(p.getAsDouble());
    }
    return new ZPEString(p.getAsString());
  }

  private static JsonElement toJson(ZPEType value) {
    if (value == null) {
      return JsonNull.INSTANCE;
    }
    if (value instanceof ZPEMap) {
      ZPEMap map = (ZPEMap) value;
      JsonObject o = new JsonObject();
      for (ZPEType key : map) {
        o.add(key.toString(), toJson(map.get(key)));
      }
      return o;
    }
    if (value instanceof ZPEList) {
      JsonArray a = new JsonArray();
      for (ZPEType item : (ZPEList) value) {
        a.add(toJson(item));
      }
      return a;
    }
    if (value instanceof ZPENumber) {
      double d = ((ZPENumber) value).toDouble();
      if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
        return new JsonPrimitive((long) d);
      }
      return new JsonPrimitive(d);
    }
    if (value instanceof ZPEBoolean) {
      return new JsonPrimitive(((ZPEBoolean) value).toBoolean());
    }
    return new JsonPrimitive(value.toString());
  }
}
