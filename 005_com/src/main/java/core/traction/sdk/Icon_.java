/*
 * Adapts stored IconData to the SDK Icon type, passing name, size and URL through and, when asked,
 * reading the icon's bytes into a data: URL.
 */
package core.traction.sdk;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.ImageUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.InputStream;

import tsi.sdk.props.IconData;

public final class Icon_ implements Icon
{
	private final IconData iconData;

	public Icon_(IconData iconData)
	{
		super();
		this.iconData = iconData;
	}

	@Override
	public final String getFilename()
	{
		return iconData.getFilename();
	}

	@Override
	public final int getWidth()
	{
		return iconData.getWidth();
	}

	@Override
	public final int getHeight()
	{
		return iconData.getHeight();
	}

	@Override
	public final String getImageURL(Context context)
	{
		// Without a context the stored URL is returned as it is; with one it is fully qualified by
		// the context's URL generator.
		if (context == null)
			return iconData.getUrl();
		return context.getUrl().getUrlGenerator().fullyQualify(iconData.getUrl());
	}

	@Override
	public final String getDataUrl()
	{
		InputStream input = null;
		try
		{
			input = iconData.getInputStream();
			return FileUtil.getDataUrl(input, iconData.getMimetype());
		}
		catch (IOException e)
		{
			Debug.logWarning(Debug.sdk, e, "Failed to convert icon file to data: URL");
			return null;
		}
		finally
		{
			FileUtil.close(input);
		}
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

	@Override
	public final String toString()
	{
		return "Icon:{"+iconData.toString()+"}";
	}
}
