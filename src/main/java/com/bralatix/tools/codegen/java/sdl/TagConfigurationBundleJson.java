/*
 * Writes a JSON file that maps SDL tag names to objects of configuration properties.
 * createInstance opens a UTF-8 writer and at once writes a header line and the opening of the
 * "config/sdl/tags" object. add and addTopLevel then collect entries in memory, rejecting names
 * already taken. close writes every collected entry in TAG_NAME_ORDER and closes the braces and
 * the writer. Nothing is written between the header and close, so lookups such as hasTagName see
 * every entry added so far.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.StringUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import tsi.config.SpecialConfigurationProperty;

/**
<blockquote><pre><code>
  {
    "config/sdl/tags": {
        "t:foo:bar": {
            "class": "com.acme.BarTag",
            "attribute1": "foo"
        },
        "t:foo:baz": {
            "class": "com.acme.BazTag"
        },
        ... 
    }
  }
</code></pre></blockquote>
 */
final class TagConfigurationBundleJson implements AutoCloseable {

	private static final String NL = "\n";

	/**
	 * If writing the header fails, the writer is closed before rethrowing, because no instance
	 * exists yet to own it. On success, the returned instance owns the writer and must be closed
	 * for the braces to be completed.
	 */
	static final TagConfigurationBundleJson createInstance(final File jsonFile) throws IOException {
		final Writer out = JavaFileUtil.getBufferedUtf8Writer(jsonFile);
		try {
			start(out);
		} catch (final IOException | RuntimeException | Error e) {
			IOUtil.close(out);
			throw e;
		}

		return new TagConfigurationBundleJson(jsonFile, out);
	}

	private static final void start(final Writer out) throws IOException {
		out.write("// AUTOMATICALLY GENERATED");
		out.write(NL);
		// Both braces stay open here: commit writes the entries after them and end closes them.
		out.write("{\"config/sdl/tags\":{");
	}

	private static final void end(final Writer out) throws IOException {
		out.write(NL);
		out.write("}}");
		out.write(NL);
	}
	
	/**
	 * Splits on ';', trims each piece and drops empty ones, so "a=1; ;b" yields "a=1" and "b".
	 */
	private static final Splitter TRIMMED_NON_EMPTY_PROPERTIES_ENCODING_SPLITTER = Splitter.on(';').trimResults().omitEmptyStrings();

	/**
	 * Puts "class" first, then the comma-joined aliases if there are any, then pairs parsed from
	 * the method's SDL configurationProperties. No pairs are parsed when the method is null, the
	 * name starts with "select." or the annotation is absent. Guava's builder throws on duplicate
	 * keys at build, so an encoded key of "class" or a repeated key fails.
	 */
	private static final Map<String, String> getTagObject(final Method method, final String tagName, final String tagClassSpec, final Set<String> aliases) {
		
		final ImmutableMap.Builder<String, String> tagProps = ImmutableMap.builder();
		
		// add the tag class
		tagProps.put("class", tagClassSpec);

		// add aliases
		if (!CollectionsUtil.isNullOrEmpty(aliases)) {
			tagProps.put(SpecialConfigurationProperty.ALIASES.key, StringUtil.join(aliases, ','));
		}

		// do not add custom properties for select. tags
		if (method != null && !tagName.startsWith("select.")) {
			
			// look up the @SDL annotation
			final SDL annotation = method.getAnnotation(SDL.class);
			if (annotation != null) {
				
				// get the propsEncoding
				final String propsEncoding = annotation.configurationProperties();
				if (!propsEncoding.isEmpty()) {
					
					// parse
					StringUtil.split(propsEncoding, TRIMMED_NON_EMPTY_PROPERTIES_ENCODING_SPLITTER).forEach((p) -> {
						
						// branch based on the existence of an '='
						final int eq = p.indexOf('=');
						// The split happens at the first '=': "x=a=b" gives key "x" and value
						// "a=b", and a bare "flag" gives "flag" with an empty value.
						if (eq == -1) {
							// no equal sign, just use key as boolean (empty string) value
							tagProps.put(p, "");
						} else {
							// an equal sign, pick apart
							tagProps.put(p.substring(0, eq), p.substring(eq + 1));
						}
						
					});
				}

			}
				
		}
		
		return tagProps.build();
	}
	
	/**
	 * Sorted by TAG_NAME_ORDER, so the output order follows that comparator, not the order of add
	 * calls.
	 */
	private final Map<String, Map<String, String>> tagName2tagProps = new TreeMap<>(TagCollectionBuilder.TAG_NAME_ORDER);
	private final File jsonFile;
	private final Writer out;
	private boolean closed = false;
	/**
	 * Maps each alias to the tag name that declared it. It is used only by the collision checks
	 * and hasTagName and is never written out.
	 */
	private final Map<String, String> alias2tagName = new HashMap<>();

	private TagConfigurationBundleJson(final File jsonFile, final Writer out) {
		this.jsonFile = jsonFile;
		this.out = out;
	}

	@Override
	public final String toString() {
		return "JSON tag configurations " + jsonFile.toString() + " (" + tagName2tagProps.size() + " tags)"; 
	}

	public final String getFilePath() {
		return jsonFile.toString();
	}

	public final boolean hasTagName(final String tagname) {
		return tagName2tagProps.containsKey(tagname) || alias2tagName.containsKey(tagname);
	}
	
	/**
	 * Returns null for unknown names and also for aliases, because only primary names are keys of
	 * tagName2tagProps.
	 */
	public final String getClassForTagName(final String tagName) {
		final Map<String, String> props = tagName2tagProps.get(tagName);
		if (props == null) {
			return null;
		}
		return props.get("class");
	}
	
	/**
	 * Unlike the other checks, this one looks only at primary tag names, not at aliases.
	 */
	private final void checkTopLevelTagNameAvailableX(final Class<?> sourceClass, final String tagName, final String tagClassSpec) {
		final String alreadyClassSpec = getClassForTagName(tagName);
		if (alreadyClassSpec != null) {
			throw new RuntimeException("Tag name " + tagName + " / "
					+ tagClassSpec + " for " + sourceClass
					+ " top level tag is already mapped to the tag class " + alreadyClassSpec);
		}
	}

	private final void checkTagNameAvailableX(final Class<?> sourceClass, final Method method, final String tagName, final String tagClassSpec) {
		final String alreadyClassSpec = getClassForTagName(tagName);
		if (alreadyClassSpec != null) {
			throw new RuntimeException("Tag name " + tagName + " / "
					+ tagClassSpec + " for " + sourceClass + "::" + method.getName()
					+ " is already mapped to the tag class " + alreadyClassSpec);
		}

		final String alreadyAlias = alias2tagName.get(tagName);
		if (alreadyAlias != null) {
			throw new RuntimeException("Tag name " + tagName + " / "
					+ tagClassSpec + " for " + sourceClass + "::" + method.getName()
					+ " is already aliased to " + alreadyAlias);
		}
	}

	private final void checkTagNameAvailableForAliasX(final Class<?> sourceClass, final Method method, final String alias, final String tagClassSpec) {
		final String alreadyClassSpec = getClassForTagName(alias);
		if (alreadyClassSpec != null) {
			throw new RuntimeException("Alias " + alias + " / "
					+ tagClassSpec + " for " + sourceClass + "::" + method.getName()
					+ " is already mapped to the tag class " + alreadyClassSpec);
		}

		final String alreadyAlias = alias2tagName.get(alias);
		if (alreadyAlias != null) {
			throw new RuntimeException("Alias " + alias + " / "
					+ tagClassSpec + " for " + sourceClass + "::" + method.getName()
					+ " is already aliased to " + alreadyAlias);
		}
	}

	/**
	 * Every check runs before any map is changed, so a collision throws and leaves the state as it
	 * was. The aliases must be non-null here, since they are iterated directly.
	 */
	public final void add(final Class<?> sourceClass, final Method method, final String tagName, final String tagClassSpec, final Set<String> aliases) {
		checkTagNameAvailableX(sourceClass, method, tagName, tagClassSpec);
		for(String alias : aliases) {
			checkTagNameAvailableForAliasX(sourceClass, method, alias, tagClassSpec);
		}
		tagName2tagProps.put(tagName, getTagObject(method, tagName, tagClassSpec, aliases));
		for(String alias : aliases) {
			alias2tagName.put(alias, tagName);
		}
	}

	public final void addTopLevel(final Class<?> sourceClass, final String tagName, final String tagClassSpec) {
		checkTopLevelTagNameAvailableX(sourceClass, tagName, tagClassSpec);
		tagName2tagProps.put(tagName, getTagObject(null, tagName, tagClassSpec, ImmutableSet.of()));
	}
	
	@Override
	public final void close() throws IOException {
		// The flag makes repeated close calls no-ops, and it is set before commit, so a failed
		// write is not attempted twice.
		if (!closed) {
			closed = true;
			commit();
			end(out);
			out.flush();
			out.close();
		}
	}

	private final void commit() throws IOException {

		// A comma goes before each entry after the first, so there is no trailing comma. With no
		// entries, only the newline and "}}" follow the header.
		Iterator<Map.Entry<String, Map<String, String>>> iter = tagName2tagProps.entrySet().iterator();
		if (iter.hasNext()) {
			writeOne(iter.next());
			while (iter.hasNext()) {
				out.write(",");
				writeOne(iter.next());
			}
		}

		// After this, toString reports 0 tags and getClassForTagName returns null for every name.
		tagName2tagProps.clear();
		out.flush();
	}

	/**
	 * Writes each entry on its own line as "name":{...}. The key is escaped by printJsonLiteral
	 * between quotes written here.
	 */
	private final void writeOne(final Map.Entry<String, Map<String, String>> e) throws IOException {

		out.write(NL);
		out.write('"');
		JSONUtil.printJsonLiteral(out, e.getKey());
		out.write("\":");
		JSONUtil.printObject(out, e.getValue(), false);
	}

}
