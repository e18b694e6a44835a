/*
 * Reads and writes JAXB-bound objects as XML, from and to strings, readers, writers and UTF-8
 * files. Each codec holds a provider that builds its context either from a package path with an
 * optional schema location, or from a class array. Both kinds of provider resolve through one
 * static cache shared by every codec, so each key builds its context at most once until the cache
 * is cleared. Every load or save asks the provider for the context and creates a fresh
 * unmarshaller or marshaller. On a JAXB failure it logs and returns null or writes nothing, rather
 * than throwing.
 */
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

@SuppressWarnings("javadoc")
public final class JAXBCodec<T> {

	// I need to avoid re-creating a JAXBContext for an array of classes or strings
	private static final ConcurrentMap<String, JAXBContext> jaxbContextCache=new ConcurrentHashMap<>();

	public static final <T> JAXBCodec<T> forPackagesAndSchema(String pkgs, String schema) {
		return new JAXBCodec<>(new PackageAndSchemaJAXBContextProvider(pkgs, schema));
	}

	public static final <T> JAXBCodec<T> forClassArray(Class<? extends T>[] clzs) {
		return new JAXBCodec<>(new ClassArrayJAXBContextProvider<T>(clzs));
	}

	public static final JAXBContext getJAXBContext(String pkgs) throws JAXBException {
		JAXBContext ret=jaxbContextCache.get(pkgs);
		if (ret != null) return ret;

		ret=JAXBContext.newInstance(pkgs);
		// Two threads can both miss and build a context; putIfAbsent keeps whichever was stored
		// first, so every caller ends up with the same instance.
		final JAXBContext already=jaxbContextCache.putIfAbsent(pkgs, ret);
		if (already != null) return already;
		return ret;
	}

	public static final JAXBContext getJAXBContext(Class<?>[] clzs) throws JAXBException {
		final StringBuilder clzsStrBldr=new StringBuilder();

		// The key is the class names joined with no separator: with a.Foo and a.Bar it is
		// "a.Fooa.Bar". The same classes in another order give a different key and a second
		// context.
		for (final Class<?> clazz : clzs)
			clzsStrBldr.append(clazz.getName());

		String clzsStr=clzsStrBldr.toString();
		JAXBContext ret=jaxbContextCache.get(clzsStr);
		if (ret == null) {
			ret=JAXBContext.newInstance(clzs);
			final JAXBContext already=jaxbContextCache.putIfAbsent(clzsStr, ret);
			if (already != null) ret=already;
		}
		return ret;
	}

	public static final void clearCaches() {
		// Contexts built after this are new instances; codecs hold no context of their own, so
		// they pick these up on their next call.
		jaxbContextCache.clear();
	}

	/**
	 * I need a writer that can handle non XML conforming chars (if they come in)
	 * so I can properly encode them in XML output.
	 * This creates this writer from a java.io.Writer
	 */
	private static final Writer createXmlWriter(Writer out) {
		return XmlUtil.createSafeWriter(out, XmlUtil.CharacterSafetyLevel.AVOID_DISCOURAGED);
	}

	/**
	 * Convenience method of {@link #createXmlWriter(Writer)} which
	 * creates a buffered UTF-8 writer for the given file.
	 * @param file
	 * @return
	 * @throws IOException
	 */
	private static final Writer createXmlWriter(File file) throws IOException
	{
		return createXmlWriter(JavaFileUtil.getBufferedUtf8Writer(file));
	}

	/**
	 * A DebugWriter gets the debug logger's own overload, any other PrintWriter gets a formatted
	 * message, and null falls back to the default log.
	 */
	private static final void logError(Throwable e, PrintWriter log, String action) {
		final String message="JAXBCoded failed to "+action;
		if (log == null)
			Debug.logError(e, message);
		else if (log instanceof DebugWriter) {
			final DebugWriter debug=(DebugWriter)log;
			Debug.logError(debug, e, message);
		}
		else Debug.formatError(log, e, message);
	}

	private static interface JAXBContextProvider {
		public JAXBContext getJAXBContext() throws JAXBException;

		public void modifyMarshaller(Marshaller marshaller) throws JAXBException;
	}

	private static final class PackageAndSchemaJAXBContextProvider implements JAXBContextProvider {
		private final String pkgs;
		private final String schema;

		private PackageAndSchemaJAXBContextProvider(String pkg, String schema) {
			this.pkgs=pkg;
			this.schema=schema;
		}

		@Override
		public final JAXBContext getJAXBContext() throws JAXBException {
			return JAXBCodec.getJAXBContext(pkgs);
		}

		@Override
		public final void modifyMarshaller(Marshaller marshaller) throws JAXBException {
			// When schema is null, no schema location is set on the marshaller.
			if (schema != null) marshaller.setProperty(Marshaller.JAXB_SCHEMA_LOCATION, schema);
		}
	}

	private static final class ClassArrayJAXBContextProvider<T> implements JAXBContextProvider {
		private final Class<? extends T>[] clzs;

		private ClassArrayJAXBContextProvider(Class<? extends T>[] clzs) {
			this.clzs=clzs;
		}

		@Override
		public final JAXBContext getJAXBContext() throws JAXBException {
			return JAXBCodec.getJAXBContext(clzs);
		}

		@Override
		public final void modifyMarshaller(Marshaller marshaller) {
			// Nothing to do
		}
	}

	private final JAXBContextProvider contextProvider;

	private JAXBCodec(JAXBContextProvider contextProvider) {
		this.contextProvider=contextProvider;
	}

	public final JAXBContext getJAXBContext() throws JAXBException {
		return contextProvider.getJAXBContext();
	}

	private final Unmarshaller getUnmarshaller() throws JAXBException {
		return getJAXBContext().createUnmarshaller();
	}

	private final Marshaller getMarshaller() throws JAXBException {
		// A new marshaller on each call means none is shared between threads, since JAXB
		// marshallers are not thread-safe.
		final Marshaller marshaller=getJAXBContext().createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		// The provider runs after formatted output is set, so it could override that property.
		contextProvider.modifyMarshaller(marshaller);
		return marshaller;
	}

	/**
	 * @param str The XML representation to de-serialize.
	 *
	 * @return The de-serialized class (or <code>null</code>
	 *         if an exception occurred during de-serialization.
	 */
	public final T load(String str) {
		return load(new StringReader(str));
	}

	public final T load(Reader reader) {
		return load(reader, null);
	}

	public final T load(Reader reader, PrintWriter log) {
		try {
			@SuppressWarnings("unchecked")
			final T ret=(T)getUnmarshaller().unmarshal(reader);
			return ret;
		} catch (JAXBException ex) {
			logError(ex, log, "load/unmarshal");
			// Callers cannot tell a failed parse from a document that unmarshals to null.
			return null;
		}
	}


	public final T load(File inFile, PrintWriter log) throws IOException {

		// An IOException from opening or reading the file propagates, while JAXB errors become a
		// null result; the reader is closed either way.
		try (final Reader reader=JavaFileUtil.getBufferedUtf8Reader(inFile))
		{
			return load(reader, log);
		}

	}

	/**
	 * @param obj The object to save.
	 * @return The XML representation of the saved object.
	 */
	public final String save(T obj) {
		final StringWriter sw=new StringWriter();

		final Writer out=createXmlWriter(sw);
		save(obj, out);
		// Closing the wrapping writer before reading sw lets anything it still holds reach sw.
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
			//marshal XML out to the given writer
			getMarshaller().marshal(obj, writer);
		} catch (JAXBException ex) {
			// Errors are only logged, so a string or file may hold partial or empty XML.
			logError(ex, log, "save/marshal");
		}
	}

	public final void save(T obj, File outFile, PrintWriter log) throws IOException {
		try (final Writer writer=createXmlWriter(outFile))
		{
			save(obj, writer, log);
			// Output goes through the same character-safety writer as the string form, and
			// try-with-resources closes the file even if the flush throws.
			writer.flush();
		}
	}

}
