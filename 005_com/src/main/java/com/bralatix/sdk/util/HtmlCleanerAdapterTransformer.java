/*
 * Cleans text with an HtmlCleanerAdapter built from the configuration's "cleaner" namespace.
 * setConfiguration must run before any transform call, because it creates the cleaner that every
 * transform path uses. The public String and Appendable overloads adapt their input and output to
 * a Reader and Writer, then call the private transform. That method times the cleaning and wraps
 * I/O failures in TractionRuntimeException.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.util.meter.Meter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.commons.io.output.StringBuilderWriter;
import org.apache.commons.lang3.StringUtils;

public final class HtmlCleanerAdapterTransformer extends Transformer {
	
	private volatile HtmlCleanerAdapter cleaner;

	private static final HtmlCleanerAdapter createCleaner(Configuration config) throws ConfigurationException {
		return HtmlCleanerAdapter.getInstance(config.getNamespace("cleaner"));
	}

	@Override
	public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
		try {
			
			// Only whether the cleaner can be built matters here. Success returns false, and any
			// exception is printed to errorStream and returns true.
			HtmlCleanerAdapterTransformer.createCleaner(config);
			return false;
			
		} catch (Exception e) {
			
			errorStream.println("Could not instantiate an HtmlCleanerAdapter:");
			e.printStackTrace(errorStream);
			return true;
		}
	}

	@Override
	public final void setConfiguration(Configuration config) {
		super.setConfiguration(config);
		// Because the field is volatile, threads that call transform afterwards see the new
		// cleaner.
		cleaner = HtmlCleanerAdapterTransformer.createCleaner(config);
	}
	
	@Override
	public final String transform(String untransformed) {
		// Null or empty input comes back as is, and the cleaner is never called.
		if (StringUtils.isEmpty(untransformed)) return untransformed;
		try (
				StringReader input  = new StringReader(untransformed);
				StringWriter output = new StringWriter()
		) {
			transform(input, output);
			return output.toString();
		} catch (IOException ioException) {
			// StringWriter.close() declares IOException
			throw new TractionRuntimeException(ioException);
		}
	}

	@Override
	public final void transform(CharSequence untransformed, Appendable output) {
		if (StringUtils.isEmpty(untransformed)) return;
		
		try (StringReader input = new StringReader(untransformed.toString())) {
			// A Writer is written to directly, and a StringBuilder is wrapped so the cleaner
			// writes into it in place. Any other Appendable gets the result buffered first and
			// then appended in one call.
			if (output instanceof Writer writer) {
				transform(input, writer);
			} else if (output instanceof StringBuilder buff) {
				StringBuilderWriter bw = new StringBuilderWriter(buff);
				transform(input, bw);
				bw.flush();
			} else {
				try (StringWriter swriter = new StringWriter()) {
					transform(input, swriter);
					StringWriteUtil.safeAppend(output, swriter.toString());
				} catch (IOException ignored) {
					// Closing a StringWriter does not throw IOException
				}
			}
		}
	}

	private final void transform(Reader input, Writer output) {
		try (Resource usedTimer = getTimer().start()) {
			cleaner.clean(input, output);
		} catch (IOException ioException) {
			throw new TractionRuntimeException(ioException);
		}
	}
	
	private final Timer getTimer() {
		// Only a configuration named "cleanhtml2text" is measured with the plain-text meter; any
		// other name gets a timer that does nothing.
		return "cleanhtml2text".equals(getConfiguration().getName()) ? 
				Meter.xfPlainText.getTimer() : 
				Timer.NO_OP;
	}
	
}
