package com.bralatix.sdk.util;

import com.google.common.collect.ImmutableMap;
import com.google.common.net.MediaType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gwt.user.server.Base64Utils;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class JSONUtil {

  private JSONUtil() {
    // hiding constructor since we just want static stuff
  }

  /**
   * JSON-encoding is done in a straight-forward manner; if a regular
   * character (i.e. not one of these requiring escaping), it's included in
   * the encoded output as it is; if it is one of these escaped characters,
   * it's replaced with an escape sequence.
   */
  public enum CharacterRequiringEscaping {
    // NB: the constant definitions should ONLY supply escape characters
    // (the
    // additional characters that should be used to contruct the escaped
    // sequence)
    QUOTATION_MARK('"', true), BACKSLASH('\\'), SLASH('/'), NEW_LINE('n'), CARRIAGE_RETURN('r'), TAB('t'), FORM_FEED('f'), BACKSPACE('b');

    /**
     * Returns the {@link CharacterRequiringEscaping escaped character}
     * definition corresponding to the specified character, or
     * <code>null</code> if the specified character doesn't need escaping.
     * This lookup is only intended for single characters that may need
     * escaping; it doesn't handle theoretical compound sequences that might
     * require escaping.
     * 
     * @param c
     * @return
     */
    public static final CharacterRequiringEscaping get(char c) {
      CharacterRequiringEscaping ret;

      // The switch maps each raw character to its constant; adding a constant without a case here
      // means it is never used.
      switch (c) {
      case '"':
        ret = QUOTATION_MARK;
        break;
      // The slash is escaped too, which JSON allows but does not require.
      case '/':
        ret = SLASH;
        break;
      case '\\':
        ret = BACKSLASH;
        break;
      case '\n':
        ret = NEW_LINE;
        break;
      case '\r':
        ret = CARRIAGE_RETURN;
        break;
      case '\t':
        ret = TAB;
        break;
      case '\f':
        ret = FORM_FEED;
        break;
      case '\b':
        ret = BACKSPACE;
        break;
      default:
        ret = null;
        break;
      }

      return ret;
    }

    public static final String getHtmlCompatibleRequiredEscapeSequence(char c) {
      String encoding;

      switch (c) {
      // These return HTML entity text instead of a JSON escape, so the result is meant for
      // embedding in HTML rather than as a plain JSON string.
      case '&':
        // we're using the most explicit encoding for the
        // entity/character instead of the flexible default
        encoding = HtmlUtil.SimpleHtmlEntity.AMPERSAND.getEncoding();
        break;
      case '<':
        // see above
        encoding = HtmlUtil.SimpleHtmlEntity.LESS_THAN.getEncoding();
        break;
      case '>':
        // see above
        encoding = HtmlUtil.SimpleHtmlEntity.GREATER_THAN.getEncoding();
        break;
      default:
        // otherwise, we just use standard JSON escaping
        encoding = getRequiredEscapeSequence(c);
      }

      return encoding;
    }

    public static final String getRequiredEscapeSequence(char c) {
      CharacterRequiringEscaping value;

      value = get(c);
      if (value == null) {
        // Null tells the text mapper to copy the character unchanged.
        return null;
      }
      return value.escapeSequence;
    }

    private final String escapeSequence;

    /** true only for the quotation mark */
    private final boolean quotationMark;

    CharacterRequiringEscaping(char escapingChar) {
      this(escapingChar, false);
    }

    CharacterRequiringEscaping(char escapingChar, boolean quotationMark) {
      this.escapeSequence = '\\' + String.valueOf(escapingChar);
      this.quotationMark = quotationMark;
    }

    @Override
    public final String toString() {
      return this.name() + " (" + escapeSequence + ")";
    }

    public final String getEscapeSequence() {
      return this.escapeSequence;
    }

    public final boolean isQuotationMark() {
      return this.quotationMark;
    }
  }

  private static final GsonBuilder defaultGsonBuilder() {
    // serializeNulls makes null fields appear as explicit nulls instead of being left out.
    return new GsonBuilder().serializeNulls();
  }

  private static final Gson JSON_NORMAL = defaultGsonBuilder().create();

  private static final Gson JSON_PRETTY = defaultGsonBuilder().setPrettyPrinting().create();

  /**
   * Gson instances are thread-safe, so two shared instances serve every caller.
   */
  public static final Gson getJsonSerializer(boolean pretty) {
    // optimized to avoid creating new objects by exploiting
    // thread-safety of the library objects
    return pretty ? JSON_PRETTY : JSON_NORMAL;
  }

  public static final String getJsonLiteral(CharSequence text) {
    return getJsonLiteral(text, false);
  }

  public static final String getHtmlCompatibleJsonLiteral(CharSequence text) {
    return getJsonLiteral(text, true);
  }

  /**
   * The result is the escaped content only, with no surrounding quotes; null gives null and empty
   * gives empty.
   */
  public static final String getJsonLiteral(CharSequence text, boolean htmlCompatible) {
    String textStr;
    String ret;

    if (text == null) {
      return null;
    }

    // if it's not obviously problematic, we can just avoid creating any
    // objects and just return it
    textStr = text.toString();
    if (textStr.isEmpty()) {
      return textStr;
    }

    // note: since it may be an extended CharSequence that isn't actually a
    // String, and also might be implemented strangely-enough that
    // toString() is expensive, we repass the original CharSequence

    if (htmlCompatible) {
      ret = CharBasedFilteringTextMapper.replace(text,
          CharacterRequiringEscaping::getHtmlCompatibleRequiredEscapeSequence);
    } else {
      ret = CharBasedFilteringTextMapper.replace(text, CharacterRequiringEscaping::getRequiredEscapeSequence);
    }

    return ret;
  }

  public static final void printJsonLiteral(Appendable out, CharSequence text) {
    printJsonLiteral(out, text, false);
  }

  public static final void printHtmlCompatibleJsonLiteral(Appendable out, CharSequence text) {
    printJsonLiteral(out, text, true);
  }

  public static final void printJsonLiteral(Appendable out, CharSequence text, boolean htmlCompatible) {
    // Null or empty text writes nothing at all, not even an empty pair of quotes.
    if (StringUtils.isNotEmpty(text)) {
      if (htmlCompatible) {
        CharBasedFilteringTextMapper.replace(out, text,
            CharacterRequiringEscaping::getHtmlCompatibleRequiredEscapeSequence);
      } else {
        CharBasedFilteringTextMapper.replace(out, text, CharacterRequiringEscaping::getRequiredEscapeSequence);
      }
    }
  }

  public static final void prettyPrint(Appendable out, String json) {
    // String.valueOf turns a null json into the text "null", which parses as JSON null instead of
    // throwing.
    JsonElement el = JsonParser.parseString(String.valueOf(json));
    getJsonSerializer(true).toJson(el, out);
  }

  public static final String getPrintedObject(Object object) {
    return getPrintedObject(object, false);
  }

  public static final String getPrintedObject(Object object, boolean pretty) {
    StringBuilder buff;

    buff = new StringBuilder();
    printObject(buff, object, pretty);
    return buff.toString();
  }

  public static final void printObject(PrintWriter out, Object object) {
    printObject(out, object, false);
  }

  public static final void printObject(PrintWriter out, Object object, boolean pretty) {
    try {
      printObject((Appendable) out, object, pretty);
    } catch (IOException ioe) {
      // never thrown, so we ignore the exception
    }
  }

  public static final void printObject(StringBuilder buff, Object object) {
    printObject(buff, object, false);
  }

  public static final void printObject(StringBuilder buff, Object object, boolean pretty) {
    try {
      printObject((Appendable) buff, object, pretty);
    } catch (IOException ioe) {
      // never thrown, so we ignore the exception
    }
  }

  public static final void printObject(Appendable out, Object object) throws IOException {
    printObject(out, object, false);
  }

  public static final void printObject(Appendable out, Object object, boolean pretty) throws IOException {
    try {
      getJsonSerializer(pretty).toJson(object, out);
    } catch (JsonIOException e) {
      // Gson wraps writer failures in JsonIOException; unwrapping gives callers the original
      // IOException.
      if (e.getCause() instanceof IOException) {
        throw (IOException) e.getCause();
      } else {
        throw e;
      }
    }
  }

  public static final GetProperty getJsonObjectAsGetProperty(final JsonObject json) {
    return new GetProperty() {
      @Override
      public String getProperty(String name) {
        JsonElement elm;

        elm = json.get(name);
        if (elm == null) {
          return null;
        }
        // getAsString throws for nested objects and arrays, so only primitive-valued keys read
        // cleanly.
        return elm.getAsString();
      }

      @Override
      public Set<String> getPropertyNames() {
        return Collections.unmodifiableSet(json.keySet());
      }
    };
  }

  public static final JsonObject readJsonObject(Reader reader) throws IOException {
    try {
      // A top-level value that is not an object also fails here and comes back as an IOException.
      return JsonParser.parseReader(reader).getAsJsonObject();
    } catch (RuntimeException e) {
      // JsonParser.parseReader(Reader) will/should only ever throw this
      // in exceptional circumstances; we convert to IOException so the
      // API is simpler (since errors can be IO-related which can keep the
      // signature more general)
      throw toIOException(e);
    }
  }

  public static final void loadJsonObjectProperties(Properties properties, Reader reader) throws IOException {
    try (Resource runningTimer = Meter.utilFilePropertiesJsonLoad.getTimer().start()) {
      putJsonElement(properties, null, readJsonObject(reader));
    }
  }

  public static final void writePropertiesAsJsonEncoding(Appendable out, Map<?, ?> properties, boolean pretty)
      throws IOException {
    try (Resource runningTimer = Meter.utilFilePropertiesJsonStore.getTimer().start()) {

      // convert to JSON first
      JsonObject propsAsJson = new JsonObject();
      for (Map.Entry<?, ?> e : properties.entrySet()) {
        propsAsJson.add(ObjectsUtil.safeToString(e.getKey()), toJsonElement(e.getValue()));
      }

      // now store as JSON
      printObject(out, propsAsJson, pretty);
    }
  }

  /** The map as a JSON object (an associative array to JavaScript) with string values. */
  public static final String map2associativearray(Map<String, String> map) {
    final JsonObject json = new JsonObject();
    map.forEach(json::addProperty);
    return getPrintedObject(json);
  }

  public static final Properties getJsonProperties(JsonElement elm) {
    if (elm.isJsonObject()) {
      Properties p = new Properties();
      putJsonElement(p, null, elm);
      return p;
    }
    return null;
  }

  /**
   * Flattens nesting into keys: {"a":{"b":[1,2]}} gives a_b0=1 and a_b1=2. Top-level arrays are
   * numbered from "null" since the key starts as null, and JSON nulls are skipped.
   */
  private static final void putJsonElement(Properties p, String key, JsonElement elm) {
    if (elm.isJsonPrimitive()) {
      // A top-level primitive calls put with a null key, which Properties rejects with
      // NullPointerException.
      p.put(key, elm.getAsString());
    } else if (elm.isJsonArray()) {
      JsonArray array = elm.getAsJsonArray();
      for (int i = 0; i < array.size(); i++) {
        putJsonElement(p, key + i, array.get(i));
      }
    } else if (elm.isJsonObject()) {
      JsonObject object = elm.getAsJsonObject();
      for (Map.Entry<String, JsonElement> cur : object.entrySet()) {
        String curkey;
        if (key != null) {
          curkey = key + "_" + cur.getKey();
        } else {
          curkey = cur.getKey();
        }
        putJsonElement(p, curkey, cur.getValue());
      }
    }
  }

  /**
   * Default status code is 200 (OK).
   * 
   * @see #sendResponse(Context, Object, int)
   * 
   * @param context
   * @param result
   * @throws IOException
   */
  public static final void sendResponse(Context context, Object result) throws IOException {
    sendResponse(context, result, TractionResponse.SC_OK);
  }

  public static final void sendResponse(Context context, Object result, int httpResponseStatusCode) throws IOException {
    // context can supply all the things we need
    sendResponse(context.getResponse(), context.getWriter(), useHtmlWrappedBase64EncodedResponse(context), result,
        httpResponseStatusCode);
  }

  public static final void sendResponse(TractionRequest req, TractionResponse res, Object result) throws IOException {
    sendResponse(req, res, result, TractionResponse.SC_OK);
  }

  public static final void sendResponse(TractionRequest req, TractionResponse res, Object result,
      int httpResponseStatusCode) throws IOException {
    sendResponse(res, res.getWriter(), useHtmlWrappedBase64EncodedResponse(req), result, httpResponseStatusCode);
  }

  public static final boolean useHtmlWrappedBase64EncodedResponse(Context context) {
    return SimpleProperties.loadBoolean(context.getUrl(), PARAM_NAME_BASE64, false);
  }

  public static final boolean useHtmlWrappedBase64EncodedResponse(TractionRequest req) {
    return SimpleProperties.loadBoolean(req.getRequestData(), PARAM_NAME_BASE64, false);
  }

  public static final void addProperty(String key, JsonElement value, ImmutableMap.Builder<String, String> properties) {
    // JSON nulls are dropped, so the key is left out rather than stored empty.
    if (value == null || value.isJsonNull()) {
      return;
    }
    if (value.isJsonArray()) {
      addPropertyArray(key, value.getAsJsonArray(), properties);
    } else if (value.isJsonObject()) {
      addPropertyMap(key, value.getAsJsonObject(), properties);
    } else {
      String str = value.getAsString();
      if (str != null) {
        // ImmutableMap.Builder throws at build() on duplicate keys, e.g. a field "a1" beside array
        // "a" giving a second "a1".
        properties.put(key, str);
      }
    }
  }

  public static final void addPropertyArray(String key, JsonArray array,
      ImmutableMap.Builder<String, String> properties) {
    int i = 0;
    for (JsonElement element : array) {
      addProperty(key + i, element, properties);
      i++;
    }
  }

  public static final void addPropertyMap(String key, JsonObject obj, ImmutableMap.Builder<String, String> properties) {
    for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
      addProperty(key + "_" + e.getKey(), e.getValue(), properties);
    }
  }

  public static final JsonElement toJsonElement(Object object) {
    return JSON_NORMAL.toJsonTree(object);
  }

  public static final String toJson(Object object) {
    return JSON_NORMAL.toJson(object);
  }

  private static final IOException toIOException(Exception e) {
    Throwable cause;

    if (e instanceof IOException) {
      return (IOException) e;
    }
    cause = e.getCause();
    if (cause instanceof IOException) {
      return (IOException) cause;
    }
    return new IOException(e);
  }

  private final static void sendResponse(TractionResponse res, PrintWriter out, boolean useHtmlWrappedResponse,
      Object result, int httpResponseStatusCode) throws IOException {
    // Status and content type are set before any body is written, because headers cannot change
    // once output is committed.
    res.setStatus(httpResponseStatusCode);

    if (useHtmlWrappedResponse) {
      res.setContentType("text/html");
      // The JSON is built as UTF-8 bytes and Base64-encoded inside a pre element, so the body
      // holds no raw markup characters.
      out.print("<pre>");
      StringWriter sw = new StringWriter();
      printObject(sw, result, false);
      out.print(Base64Utils.toBase64(sw.toString().getBytes(StandardCharsets.UTF_8)));
      out.print("</pre>");
    } else {
      res.setContentType(MediaType.JSON_UTF_8.toString());
      printObject(out, result, false);
    }

    out.flush();
    // The response writer is closed here, so nothing more can be written to it after this call.
    out.close();
  }

  private static final String PARAM_NAME_BASE64 = "base64";
}
