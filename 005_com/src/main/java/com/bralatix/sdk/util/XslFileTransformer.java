package com.bralatix.sdk.util;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;

import org.xml.sax.SAXException;

/**
 * A preconfigured {@link JaxpXsltTransformer} that uses an XSL file to perform the transformation.
 */
public final class XslFileTransformer extends JaxpXsltTransformer {
    /**
     * Configuration key holding the XSL file path. The value is trimmed, and an empty value is
     * reported as missing.
     */
    private static final String PROP_NAME_XSL_FILE_PATH = "xsl_file_path";

    /**
     * The XSL file to use in the transformer. Specific for each instance.
     */
    private volatile File xslFile;

    /**
     * A {@link Templates} created from the {@link #xslFile} when the configuration is set.
     */
    private volatile Templates templates;

    /**
     * Returns null when the property is absent, and reports this only if an error stream is given.
     * The file's existence is not checked here.
     */
    private static final File loadXslFile(Configuration config, PrintWriter errorStream) {
        String xslFilePath = SimpleProperties.loadTrimmedOrNull(config, PROP_NAME_XSL_FILE_PATH);
        if (xslFilePath == null) {
            if (errorStream != null) {
                printRequiredPropertyMissingOrEmpty(errorStream, PROP_NAME_XSL_FILE_PATH);
            }
            return null;
        }
        return new File(xslFilePath);
    }

    private static final javax.xml.transform.Transformer createJaxpTransformerFromFileForTesting(Configuration config,
            PrintWriter errorStream) {
        File xslFile = loadXslFile(config, errorStream);
        if (xslFile == null) {
            return null;
        }
        // Just creating the transformer does enough to help catch errors. Sure there are other, domain errors that will
        // be caught later but these are just obviously malformed XSL file paths.
        try {
            // Built directly from the file rather than from cached templates, so this parses the
            // XSL afresh.
            return JaxpUtil.getTransformer(xslFile, Debug.xform);
        } catch (Exception e) {
            errorStream.println("Failed to create a transformer from the file " + xslFile + ":");
            e.printStackTrace(errorStream);
            return null;
        }
    }

    @Override
    protected final javax.xml.transform.Transformer getJaxpTransformer() throws IOException {
        try {
            return createTransformer();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new TractionRuntimeException("Unable to create a javax.xml.transform.Transformer from the file "
                    + xslFile, e);
        }
    }

    private final javax.xml.transform.Transformer createTransformer()
            throws TransformerConfigurationException, IOException, SAXException, ParserConfigurationException {
        return JaxpUtil.getTransformer(getTemplates(), Debug.xform);
    }

    @Override
    public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
        // At least verify we can create the transformer from the filename.
        javax.xml.transform.Transformer testTransformer = createJaxpTransformerFromFileForTesting(config, errorStream);
        if (testTransformer == null) {
            return true;
        }
        return false;
    }

    @Override
    public final void setConfiguration(Configuration config) {
        super.setConfiguration(config);
        // Order matters: the superclass is configured first, then the file is resolved, then the
        // templates are built from it.
        this.xslFile = loadXslFile(config, Debug.xform);
        // Create the templates object once now so that problems with the XSL file show up early.
        try {
            // Any failure here aborts configuration with an unchecked exception, and xslFile has
            // already been replaced by then.
            this.templates = JaxpUtil.getTemplates(xslFile);
        } catch (Exception e) {
            throw new TractionRuntimeException("Unable to create a javax.xml.transform.Templates from the file "
                    + xslFile, e);
        }
    }

    /**
     * Get the templates object to use. This object is normally static, but is reloaded from the file each time if
     * {@link Debug#xform debugging} is on.
     */
    private final Templates getTemplates()
            throws TransformerConfigurationException, IOException, SAXException, ParserConfigurationException {
        // With debugging off, the templates cached at configuration time are reused.
        if (!Debug.xform.enabled()) {
            return this.templates;
        }
        Debug.xform.println(
                "Trying to use a freshly loaded Templates object for the XSL file transformer ", getName(), ".");
        // With debugging on, the file is parsed on every call and the cache is replaced, so edits
        // to the XSL take effect without reconfiguring.
        Templates useTemplates = JaxpUtil.getTemplates(xslFile);
        this.templates = useTemplates;
        return useTemplates;
    }
}
