package com.bralatix.sdk.util;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Wraps the checked parser exceptions SAXException and ParserConfigurationException so they can
 * cross code that declares only one exception type.
 */
public final class JaxpDocumentCreationException extends JaxpException {

	private static final long serialVersionUID=273378500492022714L;

	private static final JaxpException.Handler<JaxpDocumentCreationException> HANDLER=new JaxpException.Handler<JaxpDocumentCreationException>() {
		@Override
		protected final void handleCustom(Throwable cause) throws JaxpDocumentCreationException {
			// A cause of any other type falls through, and the shared handler decides what happens
			// to it.
			if (cause instanceof SAXException)
				throw new JaxpDocumentCreationException((SAXException)cause);
			if (cause instanceof ParserConfigurationException)
				throw new JaxpDocumentCreationException((ParserConfigurationException)cause);
		}
	};

	/**
	 * @param cause The original exception
	 * @throws IOException If the original {@link Throwable} is an I/O error
	 * @throws JaxpDocumentCreationException If the original {@link Throwable} is a
	 *         {@link SAXException} or a {@link ParserConfigurationException}
	 * @see #HANDLER
	 */
	public static final void handle(Throwable cause) throws IOException, JaxpDocumentCreationException {
		HANDLER.handle(cause);
	}

	private JaxpDocumentCreationException(SAXException cause) {
		super(cause);
	}

	private JaxpDocumentCreationException(ParserConfigurationException cause) {
		super(cause);
	}

	/**
	 * Rethrows the wrapped cause.
	 *
	 * @throws SAXException If the cause is a {@link SAXException}
	 * @throws ParserConfigurationException If the cause is a
	 *         {@link ParserConfigurationException}
	 */
	public final void throwOriginal() throws SAXException, ParserConfigurationException {
		// When the cause is neither type, this returns normally without throwing.
		final Throwable cause=getCause();
		if (cause instanceof SAXException)
			throw (SAXException)cause;
		if (cause instanceof ParserConfigurationException)
			throw (ParserConfigurationException)cause;
	}

}
