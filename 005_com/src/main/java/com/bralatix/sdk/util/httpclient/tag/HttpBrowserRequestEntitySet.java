/*
 * Sets the body entity of the current request builder to a file that, unless the mode attribute
 * says otherwise, is this tag's own body written to a temporary file; the retrieval strategy
 * exists only once setConfiguration has run.
 */
package com.bralatix.sdk.util.httpclient.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;

public final class HttpBrowserRequestEntitySet extends AbstractHttpBrowserRequestEntitySet {
	/**
	 * Set up on configuration.
	 */
	private volatile DefaultFileInfoRetrievalStrategy fileInfo;

	/**
	 * Constructor.
	 */
	public HttpBrowserRequestEntitySet() {
		// nothing to do
	}

	@Override
	public final void setConfiguration( Configuration config ) {
		super.setConfiguration( config );
		// INLINE is the default mode here; the upload tag uses FILE instead.
		this.fileInfo = DefaultFileInfoRetrievalStrategy.createInstance( this, DefaultFileInfoRetrievalStrategy.Mode.INLINE );
	}

	// Tag methods ------------------------------------------------------------
	@Override
	protected final FileInfo getFileInfo( Scope scope ) throws IOException {
		return this.fileInfo.getFileInfo( scope );
	}
}//end HttpBrowserRequestEntitySet
