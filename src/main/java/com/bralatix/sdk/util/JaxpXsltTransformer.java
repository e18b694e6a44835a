/*
 * Turns XML text into transformed XML in three steps: parse it into a DOM, run the DOM through the
 * JAXP transformer a subclass supplies, then serialize the result. Both transform overloads follow
 * these steps. Each step catches its own exceptions and passes them to one helper, which rethrows
 * errors and runtime exceptions unchanged and wraps anything else in TransformationException. The
 * String overload buffers the output in memory, while the Appendable overload writes straight into
 * the caller's target.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.output.AppendableWriter;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;

public abstract class JaxpXsltTransformer extends Transformer {
	/**
	 * Lets the catch blocks avoid declaring checked exceptions, while unchecked throwables keep
	 * their original type for callers.
	 */
	private static final void throwRuntimeExceptionOrError(final Throwable exception) {
		if (exception instanceof Error) {
			throw (Error) exception;
		} else if (exception instanceof RuntimeException) {
			throw (RuntimeException) exception;
		} else {
			throw new TransformationException(exception);
		}
	}

	public JaxpXsltTransformer(final Configuration config) {
		super(config);
	}

	@Override
	public final String transform(final String text) {
		// The null start satisfies definite assignment, since the compiler cannot see that the
		// helper always throws.
		Document fromText = null;
		try {
			fromText = JaxpUtil.getDocument(IOUtil.getStringAsUtf8InputStream(text));
		} catch (final Exception e) {
			throwRuntimeExceptionOrError(e);
		}

		Document transformedDocument = null;
		try {
			// The subclass is asked for a transformer on every call.
			transformedDocument = JaxpUtil.getTransformedDocument(fromText, this.getJaxpTransformer());
		} catch (final Exception e) {
			throwRuntimeExceptionOrError(e);
		}

		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			JaxpUtil.writeXml(transformedDocument, out);
		} catch (final Exception e) {
			throwRuntimeExceptionOrError(e);
		}

		IOUtil.flush(out);
		// The buffered bytes are decoded as UTF-8, the encoding the XML is written in.
		return out.toString(StandardCharsets.UTF_8);
	}

	@Override
	public final void transform(final CharSequence text, final Appendable out) {
		// Null or empty input writes nothing; the String overload has no such check.
		if (StringUtils.isEmpty(text)) {
			return;
		}

		Document fromText = null;
		try {
			fromText = JaxpUtil.getDocument(IOUtil.getStringAsUtf8InputStream(text.toString()));
		} catch (final Exception e) {
			throwRuntimeExceptionOrError(e);
		}

		Document transformedDocument = null;
		try {
			transformedDocument = JaxpUtil.getTransformedDocument(fromText, this.getJaxpTransformer());
		} catch (final Exception e) {
			throwRuntimeExceptionOrError(e);
		}

		{
			{
				if (out instanceof Writer) {
					final Writer w = (Writer) out;
					try {
						JaxpUtil.writeXml(transformedDocument, w);
					} catch (final Exception e) {
						throwRuntimeExceptionOrError(e);
					}
					return;
				}
			}

			{
				// Reached only by an OutputStream subclass that also implements Appendable.
				if (out instanceof OutputStream) {
					final OutputStream outStream = (OutputStream) out;
					try {
						JaxpUtil.writeXml(transformedDocument, outStream);
					} catch (final Exception e) {
						throwRuntimeExceptionOrError(e);
					}
					return;
				}
			}

			try {
				// Any other Appendable, such as a StringBuilder, is adapted into a Writer.
				JaxpUtil.writeXml(transformedDocument, new AppendableWriter(out));
			} catch (final Exception e) {
				throwRuntimeExceptionOrError(e);
			}
		}
	}

	/**
	 * An IOException thrown here reaches callers wrapped in TransformationException.
	 */
	protected abstract javax.xml.transform.Transformer getJaxpTransformer() throws IOException;
}
