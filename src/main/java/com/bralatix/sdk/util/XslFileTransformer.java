package com.bralatix.sdk.util;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.util.log.Debug;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;

import org.xml.sax.SAXException;

/**
 * This is a {@link Transformer} that uses a JAXP XSLT transform
 * whose stylesheet location is specified in the configuration.
 * @see JaxpXsltTransformer
 */
public final class XslFileTransformer extends JaxpXsltTransformer {
	
	/** The name of the property that is used to obtain the XSL file's path. */
	private static final String PROP_NAME_XSL_FILE_PATH = "xsl_file_path";
	
	/** The XSL I need. */
	private final File xslFile;
	
	/** The templates for the XSL I need. */
	private final TemplatesSupplier templates;
	
	/**
	 * Reloads the templates from the XSL file when the file's modification date is newer than the
	 * time of the last load.
	 */
	private final class TemplatesSupplier extends Transformer.ReloadingSupplier<Templates> {
		/** Ctor. */
		private TemplatesSupplier(Templates templates, Date loadTime) {
			super(templates, loadTime);
		}

		/** {@inheritDoc} */
		@Override
		public final String toDebugString() {
			return XslFileTransformer.this.toDebugString();
		}

		/** {@inheritDoc} */
		@Override
		protected final Date getResourceLastModifiedDate() {
			// File.lastModified returns 0 for a missing file, which gives the epoch date here.
			return new Date(xslFile.lastModified());
		}

		/** {@inheritDoc} */
		@Override
		protected final Templates reload() {
			return loadTemplates();
		}
	}
	
	/** Create a new transformer using the specified configuration.
	 * The configuration must contain the path of the XSL file to use. */
	public XslFileTransformer(Configuration config) {
		super(config);
		// The path is trimmed so stray whitespace in the configuration does not become part of the
		// file name.
		this.xslFile = new File(getRequiredNonBlankProperty(config, PROP_NAME_XSL_FILE_PATH).trim());
		// The load time is taken before loading so that a file changed during the load is newer
		// and gets reloaded.
		Date loadTime = new Date();
		this.templates = new TemplatesSupplier(loadTemplates(), loadTime);
		// Building one transformer now makes a bad stylesheet fail at construction rather than on
		// first use.
		this.createTransformer(); // sanity check...
	}
	
	/** @return This transformer and the XSL file it uses, for debugging. */
	public final String toDebugString() {
		return this + ":" + this.xslFile;
	}

	/** {@inheritDoc} */
	@Override
	protected final javax.xml.transform.Transformer getJaxpTransformer()
	throws IOException {
		return this.createTransformer();
	}

	/** @return A new Templates loaded from the XSL file at the path specified in the
	 * configuration with which this {@link XslFileTransformer} was constructed. */
	private final Templates loadTemplates() {
		try {
			return JaxpUtil.getTemplates(this.xslFile);
		} catch (ConfigurationException e) {
			// Configuration errors pass through unchanged; the other failures are wrapped so
			// callers only need to handle ConfigurationException.
			throw e;
		} catch (TransformerConfigurationException | IOException | SAXException
				| ParserConfigurationException | RuntimeException e) {
			throw new ConfigurationException("Failed to create a transformer from the file "
					+ this.xslFile + ".", e);
		}
	}

	/** @return A new Transformer loaded from the XSL specified in the configuration. */
	private final javax.xml.transform.Transformer createTransformer() {
		try {
			// Each call returns a new transformer, since a JAXP Transformer is not meant to be
			// shared between threads, while the Templates are shared.
			return JaxpUtil.getTransformer(this.templates.get(), Debug.xform);
		} catch (ConfigurationException e) {
			throw e;
		} catch (TransformerConfigurationException | RuntimeException e) {
			throw new ConfigurationException("Failed to create a transformer from the file "
					+ this.xslFile + ".", e);
		}
	}
}
