package com.bralatix.sdk.util.httpclient.tag;

import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.httpclient.HttpRequestBuilder;

/**
 * Sets the builder's body entity from the file, so each evaluation replaces any earlier entity
 * rather than adding one.
 */
public abstract class AbstractHttpBrowserRequestEntitySet extends AbstractHttpBrowserSendFile {
	// Tag methods ------------------------------------------------------------
	/**
	 * Sets the {@link HttpRequestBuilder}'s
	 * {@link HttpRequestBuilder#setEntity(FileInfo) body entity}.
	 */
	@Override
	protected final void applyFile( Scope scope, HttpRequestBuilder<?> builder, final FileInfo fileInfo ) {
		builder.setEntity( fileInfo );
	}
}//end AbstractHttpBrowserRequestEntitySet
