/*
 * Describes an icon at an external URL that is never loaded: it offers only the URL, a file name
 * from its path, and any metadata or dimensions given at creation. Reading content through the
 * input stream, content id or data URL throws UnsupportedOperationException, and the size is
 * reported as unknown. A data or file URL is not kept, which leaves the icon without a URL and
 * therefore invalid.
 */
package com.bralatix.sdk.util;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.file.FileData;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;

@Beta
public final class UnloadedIconFileForUrl extends AbstractIconFile
{
	public static final UnloadedIconFileForUrl createInstanceForUrl(String url)
	{
		//If the url is a data or file url then we're gonna ignore. 
		return new UnloadedIconFileForUrl(getUrl(url), null, null);
	}
	
	//If the url is a data or file url then we're gonna ignore.
	public static final UnloadedIconFileForUrl createInstanceForUrlWithKnownProperties(String url, FileData metadata, Dimensions<Integer> dim)
	{
		return new UnloadedIconFileForUrl(getUrl(url), metadata, dim);
	}
	
	/**
	 * Returns null for data and file URLs; otherwise it returns whatever UrlUtil.tryToCreateUrl
	 * yields.
	 */
	private static final URL getUrl(String url)
	{
		if (UrlUtil.isDataUrl(url) || UrlUtil.isFileUrl(url))
		{
			//  data and file urls are not treated as external
			return null;
		}
		
		return UrlUtil.tryToCreateUrl(url);
	}
	
	//Class properties
	private final URL url;
	
	private final FileData metadata;

	private UnloadedIconFileForUrl(URL url, FileData metadata, Dimensions<Integer> dim)
	{
		super(dim);
		
		this.url = url;
		this.metadata = metadata;
	}

	@Override
	public final FileData getFileData()
	{
		// Hands out metadata.getCopy() rather than the stored instance; without metadata the
		// superclass supplies the file data.
		return metadata != null ? metadata.getCopy() : super.getFileData();
	}
	
	@Override
	public final Icon.ImageResourceType getImageResourceType()
	{
		return Icon.ImageResourceType.EXTERNAL;
	}

	@Override
	public final String toDebugString()
	{
		StringBuilder ret = new StringBuilder();
		ret.append(getClass().getSimpleName());
		ret.append(":{");
		if (url == null)
		{
			ret.append("[NO URL]");
		}
		else
		{
			ret.append(url);
		}
		ret.append("}");
		return ret.toString();
	}

	@Override
	public final InputStream getInputStream()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public final String getFilename()
	{
		return url == null ? null : JavaFileUtil.stripPath(url.getPath());
	}

	@Override
	public final String getContentType()
	{
		return metadata != null ? metadata.getContentType() : null;
	}

	@Override
	public final String getContentId()
	{
		throw new UnsupportedOperationException("external");
	}

	@Override
	public final long getByteSize()
	{
		//  size is unknown
		return -1L;
	}

	@Override
	public final Date getLastModified()
	{
		return null;
	}

	@Override
	public final String getDataUrl()
	{
		throw new UnsupportedOperationException("external");
	}
	
	@Override
	public final boolean isPersistent()
	{
		return false;
	}

	@Override
	protected final boolean isUnderlyingFileValid()
	{
		// Validity depends only on whether a URL was kept at creation.
		if (url == null)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	@Override
	public final String getURL(TractionUrlGenerator urlgen)
	{
		// Both URL methods return the external URL as text, or null when there is none.
		return getDirectURL(urlgen);
	}

	@Override
	public final String getDirectURL(TractionUrlGenerator urlgen)
	{
		if (url == null)
		{
			return null;
		}
		return url.toString();
	}

	@Override
	protected final Dimensions<Integer> getInitDimensions()
	{
		return null;
	}
}
