package com.bralatix.sdk.util;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.Serializer;
import org.htmlcleaner.SimpleXmlSerializer;
import org.htmlcleaner.TagNode;

import com.bralatix.sdk.props.GetProperty;

/** Cleans HTML into well-formed (X)HTML with HtmlCleaner and writes it with a serializer. */
public final class HtmlCleanerAdapter {

    /** Whether whole documents or fragments (the body content only) are written. */
    public enum CleanMode {
        Document,
        Fragment
    }

    private final HtmlCleaner cleaner;
    private final Serializer serializer;
    private final CleanMode mode;

    private HtmlCleanerAdapter(final HtmlCleaner cleaner, final Serializer serializer, final CleanMode mode) {
        this.cleaner = cleaner;
        this.serializer = serializer;
        this.mode = mode;
    }

    public static final HtmlCleanerAdapter createInstance(final HtmlCleaner cleaner, final Serializer serializer, final CleanMode mode) {
        return new HtmlCleanerAdapter(cleaner, serializer, mode);
    }

    /** An adapter that turns whole HTML documents into XHTML (no XML declaration, comments kept). */
    public static final HtmlCleanerAdapter cleanHtml() {
        final CleanerProperties props = new CleanerProperties();
        props.setOmitXmlDeclaration(true);
        props.setOmitComments(false);
        props.setAdvancedXmlEscape(true);
        return new HtmlCleanerAdapter(new HtmlCleaner(props), new SimpleXmlSerializer(props), CleanMode.Document);
    }

    /**
     * An adapter set up from configuration: the boolean properties omitComments, omitXmlDeclaration,
     * omitDoctypeDeclaration, advancedXmlEscape, translateSpecialEntities, recognizeUnicodeChars, omitUnknownTags,
     * allowHtmlInsideAttributes and namespacesAware, the tag list pruneTags, mode (Document or Fragment, the default) and
     * serializer.
     */
    public static final HtmlCleanerAdapter getInstance(final GetProperty config) {
        final CleanerProperties props = new CleanerProperties();
        props.setOmitXmlDeclaration(bool(config, "omitXmlDeclaration", true));
        props.setOmitComments(bool(config, "omitComments", props.isOmitComments()));
        props.setOmitDoctypeDeclaration(bool(config, "omitDoctypeDeclaration", props.isOmitDoctypeDeclaration()));
        props.setAdvancedXmlEscape(bool(config, "advancedXmlEscape", props.isAdvancedXmlEscape()));
        props.setTranslateSpecialEntities(bool(config, "translateSpecialEntities", props.isTranslateSpecialEntities()));
        props.setRecognizeUnicodeChars(bool(config, "recognizeUnicodeChars", props.isRecognizeUnicodeChars()));
        props.setOmitUnknownTags(bool(config, "omitUnknownTags", props.isOmitUnknownTags()));
        props.setAllowHtmlInsideAttributes(bool(config, "allowHtmlInsideAttributes", props.isAllowHtmlInsideAttributes()));
        props.setNamespacesAware(bool(config, "namespacesAware", props.isNamespacesAware()));
        final String prune = config == null ? null : config.getProperty("pruneTags");
        if (prune != null) props.setPruneTags(prune);
        final String modeName = config == null ? null : config.getProperty("mode");
        // Fragment: the serializer leaves out html/head/body itself (a body node written without its envelope
        // breaks SimpleXmlSerializer)
        props.setOmitHtmlEnvelope(!"document".equalsIgnoreCase(modeName));
        // serializer: the class of an HtmlCleaner serializer taking the cleaner's properties (e.g. a plug-in's
        // RemoveDivsHtmlCleanerSerializer); SimpleXmlSerializer without it
        final String serializerClass = config == null ? null : config.getProperty("serializer");
        Serializer serializer = new SimpleXmlSerializer(props);
        if (serializerClass != null && !serializerClass.isBlank()) {
            try {
                serializer = Class.forName(serializerClass.trim()).asSubclass(Serializer.class).getConstructor(CleanerProperties.class).newInstance(props);
            } catch (final ReflectiveOperationException e) {
                throw new IllegalArgumentException("serializer " + serializerClass, e);
            }
        }
        return new HtmlCleanerAdapter(new HtmlCleaner(props), serializer, CleanMode.Document);
    }

    private static final boolean bool(final GetProperty config, final String name, final boolean defaultValue) {
        final String v = config == null ? null : config.getProperty(name);
        return v == null || v.isBlank() ? defaultValue : Boolean.parseBoolean(v.trim());
    }

    /** Cleans the HTML read from in and writes the result to out. */
    public final void clean(final Reader in, final Writer writer) throws IOException {
        final TagNode root = cleaner.clean(in);
        // htmlcleaner's serializer closes the writer it is given: the caller's stays open.
        final Writer out = new FilterWriter(writer) {
            @Override
            public void close() throws IOException {
                flush();
            }
        };
        if (mode == CleanMode.Fragment) {
            final TagNode body = root.findElementByName("body", false);
            serializer.write(body == null ? root : body, out, StandardCharsets.UTF_8.name(), true);
        } else {
            serializer.write(root, out, StandardCharsets.UTF_8.name(), false);
        }
        out.flush();
    }

    /** Cleans UTF-8 HTML from in and writes UTF-8 to out (out is flushed, not closed). */
    public final void clean(final InputStream in, final OutputStream out) throws IOException {
        final Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        clean(new InputStreamReader(in, StandardCharsets.UTF_8), w);
        w.flush();
    }
}
