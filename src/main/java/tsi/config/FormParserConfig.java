/*
 * Holds a FormParser class read from the "class" entry of a configuration and builds parser
 * instances from it for each request. The constructor resolves that class through the default
 * element loader and throws ConfigurationException when it is missing or invalid.
 * validateConfiguration runs the same lookup and prints any failure to the given stream.
 * createFormParser builds the class by reflection from the element's configuration and the
 * request, and on failure asks the factory for a replacement unless the class is already
 * StandardFormParser. Equality, hashing and text form all take in the loaded class.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.FormParser;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.form.StandardFormParser;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;

public final class FormParserConfig extends ConfiguredElement {

	public FormParserConfig(Configuration config) {
		super(config);
		this.fpClass = getFormParserClass(config);
	}

	private static final ConfiguredElementLoadingService elementLoader() {
		return AbstractConfiguredElementFactory.defaultLoader();
	}

	private static final Class<? extends FormParser> getFormParserClass(final Configuration config) throws ConfigurationException {
		// The loader is given null as its last argument, and a null result is turned into the same
		// ConfigurationException as a load failure.
		final Class<? extends FormParser> fpClass = elementLoader().loadRequiredValidatedInstanceClass(config, "class", FormParser.class, null);
		if (fpClass == null) {
			throw new ConfigurationException("Missing or invalid class.");
		}
		return fpClass;
	}

	private static final boolean hasValidFormParserClass(final Configuration testConfig, final PrintWriter errorStream) {
		try {
			getFormParserClass(testConfig);
			return true;
		} catch (final ConfigurationException e) {
			errorStream.println("Failed to load a valid FormParser from " + testConfig + ": " + e);
			return false;
		}
	}

	public volatile Class<? extends FormParser> fpClass;

	@Override
	public final boolean equals(final Object other) {
		if (other instanceof FormParserConfig)
			return ((FormParserConfig)other).fpClass.equals(this.fpClass);
		return false;
	}

	@Override
	public final int hashCode() {
		return super.hashCode() + 7 * this.fpClass.hashCode();
	}

	@Override
	public final String toString() {
		return super.toString() + ":" + this.fpClass;
	}

	@Override
	public final boolean validateConfiguration(final Configuration testConfig, final PrintWriter errorStream) {
		if (hasValidFormParserClass(testConfig, errorStream)) {
			return false;
		}

		return true;
	}

	public final FormParser createFormParser(final FormParserFactory factory, final TractionRequest req) {
		try {
			// Needs a public constructor taking exactly (Configuration, TractionRequest); a
			// missing constructor or an exception thrown inside it lands in the catch below.
			return this.fpClass.getConstructor(Configuration.class, TractionRequest.class).newInstance(getConfiguration(), req);
		} catch (final Exception e) {
			// When StandardFormParser itself fails, this ends with an Error instead of asking the
			// factory again.
			if (StandardFormParser.class.equals(this.fpClass)) {
				throw new Error("Can't retrieve FormParser or replacement StandardFormParser.", e);
			} else {
				Debug.logError(e, "Failed to create FormParser " + this.fpClass);
				// Try replacement
				return factory.getFormParser((String)null, req);
			}
		}
	}

}
