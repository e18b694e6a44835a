package com.bralatix.sdk.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.util.log.NamedLogWriter;
import com.bralatix.sdk.util.process.Result;

/** JAXP helpers: namespace-aware DOM parsing without external entities, XSLT templates and transformers, serializing. */
public class JaxpUtil {

    /** An ErrorListener that ignores warnings and throws errors as TractionRuntimeExceptions. */
    public static final ErrorListener THROW_RUNTIME_EXCEPTION_ON_ERROR_LISTENER = new ErrorListener() {
        @Override
        public void warning(final TransformerException e) {
            // warnings are not failures
        }

        @Override
        public void error(final TransformerException e) {
            throw new TractionRuntimeException(e.getMessageAndLocation(), e);
        }

        @Override
        public void fatalError(final TransformerException e) {
            throw new TractionRuntimeException(e.getMessageAndLocation(), e);
        }
    };

    /** An ErrorListener that logs warnings and errors to log and throws fatal errors. */
    private static final ErrorListener createLoggingErrorListener(final NamedLogWriter log) {
        return new ErrorListener() {
            @Override
            public void warning(final TransformerException e) {
                log.println("XSLT warning: ", e.getMessageAndLocation());
            }

            @Override
            public void error(final TransformerException e) {
                log.println("XSLT error: ", e.getMessageAndLocation());
            }

            @Override
            public void fatalError(final TransformerException e) throws TransformerException {
                throw e;
            }
        };
    }

    private static final DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
        final DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setXIncludeAware(false);
        f.setExpandEntityReferences(false);
        return f.newDocumentBuilder();
    }

    private static final TransformerFactory getTransformerFactory() {
        final TransformerFactory f = TransformerFactory.newInstance();
        try {
            f.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        } catch (final IllegalArgumentException e) {
            // the factory does not support the attribute
        }
        return f;
    }

    public static final Document getDocument(final InputStream in) throws SAXException, IOException, ParserConfigurationException {
        return getDocumentBuilder().parse(in);
    }

    public static final Document getDocument(final Reader in) throws SAXException, IOException, ParserConfigurationException {
        return getDocumentBuilder().parse(new InputSource(in));
    }

    public static final InputSource getInputSource(final InputStream in) {
        return new InputSource(in);
    }

    /** A namespace-aware SAX reader without DOCTYPE support. */
    public static final XMLReader getXMLReader() throws SAXException, ParserConfigurationException {
        final SAXParserFactory f = SAXParserFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newSAXParser().getXMLReader();
    }

    /** The compiled stylesheet of the XSL file. */
    public static final Templates getTemplates(final File xslFile)
        throws TransformerConfigurationException, IOException, SAXException, ParserConfigurationException {
        try (InputStream in = JavaFileUtil.getBufferedInputStream(xslFile)) {
            final StreamSource source = new StreamSource(in, xslFile.toURI().toString());
            return getTransformerFactory().newTemplates(source);
        }
    }

    /** A transformer of the templates that logs its warnings and errors to log. */
    public static final Transformer getTransformer(final Templates templates, final NamedLogWriter log) throws TransformerConfigurationException {
        final Transformer t = templates.newTransformer();
        t.setErrorListener(createLoggingErrorListener(log));
        return t;
    }

    /** A transformer of the stylesheet held by the result. */
    public static final Transformer getTransformer(final Result xslDocument, final ErrorListener errorListener)
        throws IOException, TransformerConfigurationException {
        final TransformerFactory f = getTransformerFactory();
        f.setErrorListener(errorListener);
        try (InputStream in = xslDocument.getInputStream()) {
            final Transformer t = f.newTransformer(new StreamSource(in));
            t.setErrorListener(errorListener);
            return t;
        }
    }

    /** An identity transformer that logs its warnings and errors to log. */
    public static final Transformer getTransformer(final NamedLogWriter log) throws TransformerConfigurationException {
        final Transformer t = getTransformerFactory().newTransformer();
        t.setErrorListener(createLoggingErrorListener(log));
        return t;
    }

    public static final Document getTransformedDocument(final Document document, final Transformer transformer) throws TransformerException {
        final DOMResult result = new DOMResult();
        transformer.transform(new DOMSource(document), result);
        final Node node = result.getNode();
        return node instanceof Document d ? d : node.getOwnerDocument();
    }

    private static final Transformer getSerializer() throws TransformerConfigurationException {
        final Transformer t = getTransformerFactory().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        return t;
    }

    public static final void writeXml(final Document document, final Writer out) throws TransformerException {
        getSerializer().transform(new DOMSource(document), new StreamResult(out));
    }

    public static final void writeXml(final Document document, final OutputStream out) throws TransformerException {
        getSerializer().transform(new DOMSource(document), new StreamResult(out));
    }

    /** The attributes of the element, in document order. */
    public static final Map<String, String> getAttributesAsMap(final Element element) {
        final Map<String, String> map = new LinkedHashMap<>();
        final NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            final Node a = attrs.item(i);
            map.put(a.getNodeName(), a.getNodeValue());
        }
        return map;
    }

    public static final GetPutProperty getAttributesAsGetPutProperty(final Element element) {
        return new MapPropertyStore(element.getTagName(), getAttributesAsMap(element));
    }
}
