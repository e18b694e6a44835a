/*
 * Supplies an SDK icon whose image is fetched from a URI and handed out only as a data: URL. The
 * first call that needs the content or its type opens a CacheableURLConnection returning base64
 * text, cached on request, and keeps it for every later call. The filename's extension comes from
 * that content type, while width and height are reported as -1.
 */
package core.traction.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.ImageUtil;

import java.io.IOException;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

import tsi.cache.CacheableURLConnection;
import tsi.util.MimeUtil;

/**
 * A class representing an icon fetched from a URL. Given icons
 * may or may not be cached.
 */
@Beta
public final class IconFromUrl implements Icon
{
	private final String previewImageUri;
	private final boolean cache;

	/**
	 * Set lazily by data() and null until then.
	 */
	private CacheableURLConnection<String> thumbnailResource;

	public IconFromUrl(boolean cache, String previewImageUri)
	{
		super();
		this.cache = cache;
		this.previewImageUri = previewImageUri;
	}

	private final CacheableURLConnection<String> data()
	{
		if (thumbnailResource == null)
		{
			try
			{
				// An IOException stores an invalid instance, so a failed fetch is remembered and
				// not retried by later calls.
				thumbnailResource = CacheableURLConnection.getBase64StringInstance(previewImageUri, cache, Collections.<String, String>emptyMap());
			}
			catch (IOException e)
			{
				thumbnailResource = CacheableURLConnection.invalidInstance();
			}
		}
		return thumbnailResource;
	}

	@Override
	public final String getFilename()
	{
		StringBuilder ret = new StringBuilder("preview");
		ret.append('.');
		String ext = MimeUtil.getExtFromMimeType(getMimetype());
		// E.g. a content type with no known extension gives "preview.png".
		if (StringUtils.isBlank(ext))
			ret.append("png");
		else
			ret.append(ext);
		return ret.toString();
	}

	@Override
	public final int getWidth()
	{
		return dimensions()[0];
	}

	@Override
	public final int getHeight()
	{
		return dimensions()[1];
	}

	@Override
	public final String getImageURL(Context context)
	{
		// The context is ignored; the image is always returned inline.
		return getDataUrl();
	}

	private final String getMimetype()
	{
		return data().getContentType();
	}

	private final String getBase64Data()
	{
		return (String) data().getContent();
	}

	private final int[] dimensions()
	{
		// dimensions are unknown
		return new int[] {-1, -1};
	}

	@Override
	public final String getDataUrl()
	{
		return FileUtil.getDataUrl(getBase64Data(), getMimetype());
	}

	@Override
	public final String getWidthHTML()
	{
		return ImageUtil.getImgWidthAttributeHtml(getWidth());
	}

	@Override
	public final String getHeightHTML()
	{
		return ImageUtil.getImgHeightAttributeHtml(getHeight());
	}


}
