/*
 * Makes a retrieved file the body entity of the current request builder. The parent class finds
 * the builder and the file, and calls applyFile only when both exist.
 */
package com.bralatix.sdk.util.httpclient.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.httpclient.HttpRequestBuilder;

public abstract class AbstractHttpBrowserRequestEntitySet extends AbstractHttpBrowserSendFile
{
	/** 
	* Creates a new <code>AbstractHttpBrowserRequestEntitySet</code>
	* instance.
	*/
	public AbstractHttpBrowserRequestEntitySet(Configuration config)
	{
		super(config);
	}
	
	
	@Override
	protected final void applyFile(Scope scope, HttpRequestBuilder<?> builder, FileInfo file)
	{
		builder.setEntity(file);
	}

}
