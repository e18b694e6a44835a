// Stands in for the Jaxo HTML/SGML parser (com.jaxo.*, no Maven Central artifact), written from its callers.
// The transformer of a parsed Document by a transform script. The Jaxo script language (with FESI
// JavaScript) is not available; this stand-in reads the script as an XSLT 1.0 stylesheet and runs
// it with the JDK's javax.xml.transform over the document's DOM. Scripts must be written in XSLT.
package com.jaxo.xform;

import java.io.InputStream;
import java.io.OutputStreamWriter;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import com.jaxo.dom.Document;
import com.jaxo.io.LogWriter;
import com.jaxo.jasp.reader.ReaderException;

public class XFormer {

    private final Templates templates;
    private final LogWriter log;

    /**
     * Compiles the script.
     *
     * @throws ReaderException when the script is no valid stylesheet
     */
    public XFormer(InputStream script, LogWriter log) throws ReaderException {
        this.log = log;
        try {
            this.templates = TransformerFactory.newInstance().newTemplates(new StreamSource(script));
        } catch (TransformerConfigurationException e) {
            throw new ReaderException("Bad transform script: " + e.getMessageAndLocation(), e);
        }
    }

    /**
     * Transforms the document, writing the result to the writer.
     *
     * @throws IllegalStateException when the transform fails
     */
    public void xform(Document document, OutputStreamWriter out) {
        try {
            this.templates.newTransformer().transform(new DOMSource(document.getDomDocument()), new StreamResult(out));
        } catch (TransformerException e) {
            if (this.log != null) {
                this.log.println("Transform failed: " + e.getMessageAndLocation());
            }
            throw new IllegalStateException("Transform failed: " + e.getMessageAndLocation(), e);
        }
    }
}
