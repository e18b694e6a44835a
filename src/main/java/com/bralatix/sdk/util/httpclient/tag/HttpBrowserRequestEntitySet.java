/*
 * Sets the request body from the text produced by this tag's own children, because the strategy
 * defaults to INLINE mode. A mode attribute naming FILE uses the scope's current file instead.
 */
package com.bralatix.sdk.util.httpclient.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;

public final class HttpBrowserRequestEntitySet extends AbstractHttpBrowserRequestEntitySet
{
	private volatile DefaultFileInfoRetrievalStrategy fileInfo;
	
	
	/** 
	* Creates a new <code>HttpBrowserRequestEntitySet</code>
	* instance.
	*/
	public HttpBrowserRequestEntitySet(Configuration config)
	{
		super(config);
		fileInfo = DefaultFileInfoRetrievalStrategy.createInstance(this,DefaultFileInfoRetrievalStrategy.Mode.INLINE);
	}
	
	
	@Override
	protected final FileInfo getFileInfo(Scope scope) throws IOException
	{
		return fileInfo.getFileInfo(scope);
	}
	
}
