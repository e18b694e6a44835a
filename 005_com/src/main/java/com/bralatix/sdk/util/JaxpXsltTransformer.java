package com.bralatix.sdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.output.AppendableWriter;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;

/**
 * Generic transformer for the JAXP XSLT transformer.
 */
public abstract class JaxpXsltTransformer extends Transformer {
	

	/**
	 * This will be called every time the transform is called
	 * so it should be very fast.  However, if it's expensive
	 * as a factory, then it should be cached.
	 */
	protected abstract javax.xml.transform.Transformer getJaxpTransformer() throws IOException;
	
	/**
	 * @param input
	 *            String representing the XML to be transformed.
	 * @return String containing the transformed XML.
	 */
	@Override
	public final String transform(String input) {
		// Each step keeps its own try, so an Error or unchecked exception from any step propagates
		// unchanged, and only a checked one is wrapped.
		Document doc = null;
		try {
			doc = JaxpUtil.getDocument(IOUtil.getStringAsUtf8InputStream(input));
		}
		catch (Exception e)  {
			throwRuntimeExceptionOrError(e);
		}
		Document res = null;
		try {
			res = JaxpUtil.getTransformedDocument(doc, getJaxpTransformer());
		}
		catch (Exception e)  {
			throwRuntimeExceptionOrError(e);
		}
		// The result is written as UTF-8 bytes and decoded as UTF-8.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			JaxpUtil.writeXml(res, baos);
		}
		catch (Exception e)  {
			throwRuntimeExceptionOrError(e);
		}
		IOUtil.flush(baos);
		return baos.toString(StandardCharsets.UTF_8);
	}
	
	@Override
	public final void transform(CharSequence input, Appendable out) {
		// Empty or null input writes nothing to out, unlike the String overload, which always
		// attempts a parse.
		if (StringUtils.isEmpty(input)) {
			return;
		}
		Document doc = null;
		try {
			doc = JaxpUtil.getDocument(IOUtil.getStringAsUtf8InputStream(input.toString()));
		}
		catch (Exception e)  {
			throwRuntimeExceptionOrError(e);
		}
		
		Document res = null;
		try {
			res = JaxpUtil.getTransformedDocument(doc, getJaxpTransformer());
		}
		catch (Exception e)  {
			throwRuntimeExceptionOrError(e);
		}
		
		// Writers and OutputStreams get their own writeXml overloads; any other Appendable is
		// wrapped in an AppendableWriter.
		if (out instanceof Writer) {
			try {
				JaxpUtil.writeXml(res, (Writer)out);
			}
			catch (Exception e)  {
				throwRuntimeExceptionOrError(e);
			}
		}
		
		else if (out instanceof OutputStream) {
			try {
				JaxpUtil.writeXml(res, (OutputStream)out);
			}
			catch (Exception e)  {
				throwRuntimeExceptionOrError(e);
			}
		}
		
		else {
			try {
				JaxpUtil.writeXml(res, new AppendableWriter(out));
			}
			catch (Exception e)  {
				throwRuntimeExceptionOrError(e);
			}
		}
	}
	
	/**
	 * Rethrows an Error or RuntimeException as it is and wraps anything else in
	 * TransformationException, so callers never see a checked exception.
	 */
	private static final void throwRuntimeExceptionOrError(Throwable t) {
		if (t instanceof Error) {
			throw (Error)t;
		}
		if (t instanceof RuntimeException) {
			throw (RuntimeException)t;
		}
		throw new TransformationException(t);
	}
	
}
