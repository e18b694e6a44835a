package com.bralatix.sdk.util;

import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.DebugWriter;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Marshals and unmarshals JAXB-bound objects; the JAXBContext comes from a shared static cache, so
 * codecs built for the same packages or classes share one context.
 */
public final class JAXBCodec<T> {

  /**
   * Keys are either a package string or a concatenation of class names, both in one map; a package
   * string equal to some class-name concatenation would collide.
   */
  private static final ConcurrentMap<String, JAXBContext> jaxbContextCache = new ConcurrentHashMap<>();

  private final JAXBContextProvider contextProvider;

  public static final <T> JAXBCodec<T> forPackagesAndSchema(String pkgs, String schema) {
    return new JAXBCodec<>(new PackageAndSchemaJAXBContextProvider(pkgs, schema));
  }

  public static final <T> JAXBCodec<T> forClassArray(Class<? extends T>[] clzs) {
    return new JAXBCodec<>(new ClassArrayJAXBContextProvider<>(clzs));
  }

  /**
   * Two threads may both build a context on a first miss; putIfAbsent keeps the first one stored
   * and both callers get that one, so the extra is discarded.
   */
  public static final JAXBContext getJAXBContext(String pkgs) throws JAXBException {
    JAXBContext ret;

    // get the cached instance if exists; this is an atomic (threadsafe)
    // read
    ret = jaxbContextCache.get(pkgs);
    if (ret != null) {
      // we're good, just return it
      return ret;
    }

    // otherwise need to create the instance
    ret = JAXBContext.newInstance(pkgs);

    // now we put it in the cache if there isn't already something
    // there;
    JAXBContext already = jaxbContextCache.putIfAbsent(pkgs, ret);
    if (already != null) {
      // someone probably raced us and put an instance in the place
      // we created ours; we just return what's there
      ret = already;
    }
    return ret;
  }

  /**
   * Class order matters for the key: {A, B} and {B, A} get separate cache entries even though they
   * describe the same types.
   */
  public static final JAXBContext getJAXBContext(Class<?>[] clzs) throws JAXBException {
    JAXBContext ret;

    // the cache key is the concatenation of the class names
    StringBuilder clzsStrBldr = new StringBuilder();
    for (Class<?> clazz : clzs) {
      // Names are joined with no separator, so "a.B" + "C" and "a.BC" give the same key and would
      // share a context.
      clzsStrBldr.append(clazz.getName());
    }
    String clzsStr = clzsStrBldr.toString();

    // get the cached instance if exists; this is an atomic (threadsafe)
    // read
    ret = jaxbContextCache.get(clzsStr);
    if (ret == null) {
      // otherwise need to create the instance
      ret = JAXBContext.newInstance(clzs);

      // now we put it in the cache if there isn't already something
      // there;
      JAXBContext already = jaxbContextCache.putIfAbsent(clzsStr, ret);
      if (already != null) {
        // someone probably raced us and put an instance in the place
        // we created ours; we just return what's there
        ret = already;
      }
    }
    return ret;
  }

  /**
   * <b>WARNING</b> Use with caution; it will only be reasonable to call if a
   * resource has been modified that requires it. Otherwise, you will be
   * slammed with repeated unnecessary loads if you clear and they are needed
   * again to be loaded.
   */
  public static final void clearCaches() {
    // Codecs keep no context of their own, so after clearing, the next call on any codec rebuilds
    // and re-caches its context.
    jaxbContextCache.clear();
  }

  /**
   * Wraps the writer in a "safe" writer that avoids characters XML
   * discourages instead of writing them as they are.
   * 
   * @param out
   * @return
   */
  private static final Writer createXmlWriter(Writer out) {
    return XmlUtil.createSafeWriter(out, XmlUtil.CharacterSafetyLevel.AVOID_DISCOURAGED);
  }

  /**
   * See {@link #createXmlWriter(Writer)}; this does the same thing but given a
   * File instead of an existing Writer.
   * 
   * @param file
   * @return
   * @throws IOException
   */
  private static final Writer createXmlWriter(File file) throws IOException {
    return createXmlWriter(JavaFileUtil.getBufferedUtf8Writer(file));
  }

  private static final void logError(Throwable e, PrintWriter log, String action) {
    // The message always reads "JAXBCoded failed to " followed by the action, e.g. "JAXBCoded
    // failed to load/unmarshal".
    String message = "JAXBCoded failed to " + action;

    // forward to the appropriate log (normal or debug)
    if (log == null) {
      // no log specified, so forward to ambient logging mechanism
      Debug.logError(e, message);
    } else if (log instanceof DebugWriter debug) {
      // we're logging to a DebugWriter, so we forward to it
      Debug.logError(debug, e, message);
    } else {
      // we're just a normal user-supplied PrintWriter; normal log
      // message format
      Debug.formatError(log, e, message);
    }
  }

  private interface JAXBContextProvider {

    /**
     * Looked up on every marshal and unmarshal; the static cache keeps that cheap after the first
     * call.
     */
    JAXBContext getJAXBContext() throws JAXBException;

    void modifyMarshaller(Marshaller marshaller) throws JAXBException;
  }

  private static final class PackageAndSchemaJAXBContextProvider implements JAXBContextProvider {

    private final String pkgs;
    private final String schema;

    private PackageAndSchemaJAXBContextProvider(String pkg, String schema) {
      this.pkgs = pkg;
      this.schema = schema;
    }

    @Override
    public JAXBContext getJAXBContext() throws JAXBException {
      return JAXBCodec.getJAXBContext(pkgs);
    }

    @Override
    public void modifyMarshaller(Marshaller marshaller) throws JAXBException {
      // A null schema leaves the marshaller's default, so no schemaLocation attribute is written.
      if (schema != null) {
        marshaller.setProperty("jaxb.schemaLocation", schema);
      }
    }

  }

  private static final class ClassArrayJAXBContextProvider<T> implements JAXBContextProvider {

    /**
     * The caller's array is stored as given; changing it later changes the cache key used by later
     * calls.
     */
    private final Class<? extends T>[] clzs;

    private ClassArrayJAXBContextProvider(Class<? extends T>[] clzs) {
      this.clzs = clzs;
    }

    @Override
    public JAXBContext getJAXBContext() throws JAXBException {
      return JAXBCodec.getJAXBContext(clzs);
    }

    @Override
    public void modifyMarshaller(Marshaller marshaller) {
      // no need to modify the extra Marshaller parameters
    }

  }

  private JAXBCodec(JAXBContextProvider contextProvider) {
    super();
    this.contextProvider = contextProvider;
  }

  public final JAXBContext getJAXBContext() throws JAXBException {
    return contextProvider.getJAXBContext();
  }

  /**
   * A new unmarshaller per call, because JAXB marshallers and unmarshallers are not thread-safe
   * while the cached context is.
   */
  private final Unmarshaller getUnmarshaller() throws JAXBException {
    return getJAXBContext().createUnmarshaller();
  }

  private final Marshaller getMarshaller() throws JAXBException {
    Marshaller rc;

    rc = getJAXBContext().createMarshaller();
    // Formatted output is always on; the provider may only add properties after this.
    rc.setProperty("jaxb.formatted.output", true);
    this.contextProvider.modifyMarshaller(rc);

    return rc;
  }

  public final T load(String xml) {
    return load(new StringReader(xml));
  }

  /**
   * Load the Object from the Reader without logging any errors that occur
   * during the load operation. See
   * {@link #load(java.io.Reader, PrintWriter) load(Reader, PrintWriter)} for
   * details.
   * 
   * @param reader
   * @return
   */
  public final T load(Reader reader) {
    return load(reader, null);
  }

  /**
   * Load the Object from the Reader, logging to the specified log any errors
   * that occur due to unmarshalling failures (null is returned in that case),
   * or null if nothing should be logged.
   * 
   * @param reader
   * @param log
   * @return
   */
  public final T load(Reader reader, PrintWriter log) {
    // The caller owns this reader, so it is wrapped to keep the unmarshaller from closing it.
    return loadImpl(reader, log, true);
  }

  /**
   * File-based load operation using {@link JavaFileUtil} to open the
   * underlying {@link Reader} and {@link #load(Reader, PrintWriter) core
   * load(Reader)} operation to do the work.
   * 
   * @param inFile
   * @param log
   * @return
   * @throws IOException
   */
  public final T load(File inFile, PrintWriter log) throws IOException {
    try (Reader reader = JavaFileUtil.getBufferedUtf8Reader(inFile)) {
      // No close protection here, since try-with-resources owns and closes the file reader anyway.
      return loadImpl(reader, log, false);
    }
  }

  public final String save(T obj) {
    StringWriter sw = new StringWriter();
    Writer out = createXmlWriter(sw);
    save(obj, out);
    // The safe writer is closed first so anything it buffers reaches sw before sw.toString().
    IOUtil.close(out);
    IOUtil.flush(sw);
    IOUtil.close(sw);
    return sw.toString();
  }

  public final void save(T obj, Writer writer) {
    save(obj, writer, null);
  }

  public final void save(T obj, Writer writer, PrintWriter log) {
    try {
      // Marshal failures are only logged, never thrown; save(T) then returns whatever XML,
      // possibly partial or empty, was written.
      getMarshaller().marshal(obj, writer);
    } catch (JAXBException ex) {
      logError(ex, log, "save/marshal");
    }
  }

  /**
   * 
   * @see #load(File, PrintWriter)
   * 
   * @param obj
   * @param outFile
   * @param log
   * @throws IOException
   */
  public final void save(T obj, File outFile, PrintWriter log) throws IOException {
    try (Writer writer = createXmlWriter(outFile)) {
      save(obj, writer, log);
      // Flushed inside the try so buffered output is pushed out before the writer is closed.
      writer.flush();
    }
  }

  /**
   * Returns null on any JAXBException after logging, so callers cannot tell a failed load from a
   * document that unmarshals to null.
   */
  private final T loadImpl(Reader reader, PrintWriter log, boolean protectAgainstClose) {
    T ret;

    try {
      if (protectAgainstClose) {
        reader = IOUtil.getNoCloseReader(reader);
      }
      // The cast is unchecked; a document whose root maps to another bound type only fails later,
      // where the caller uses the result as T.
      @SuppressWarnings("unchecked")
      T temp = (T) getUnmarshaller().unmarshal(reader);
      ret = temp;
    } catch (JAXBException ex) {
      ret = null;
      logError(ex, log, "load/unmarshal");
    }
    return ret;
  }
}
