/*
 * Fills a token's attribute sink from a configuration provider: each token property is copied as
 * given, and media tokens also get a resource, an optional preview and a dimensions string. One
 * shared instance does the work.
 */
package tsi.util;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.Map;

import tsi.rs.RsMediaData;

public class RsWidgetTokenInterpreter extends RsWidgetTokenUtil
{
	public static class Result
	{
		private final String errors;

		private Result(final String errors)
		{
			this.errors = errors;
		}

		public String getErrors()
		{
			return errors;
		}
	}

	public static interface RsConfiguredTokenPropertyProvider
	{
		Map<String, String> getTokenProperties();

		boolean isMediaToken();

		RsMediaData getRsMediaData();

		GetProperty getTokenRendererConfiguration();
	}

	/**
	 * The returned result always carries an empty error string, because this method records no
	 * errors.
	 */
	public RsWidgetTokenInterpreter.Result interpret(final RsWidgetTokenInterpreter.RsConfiguredTokenPropertyProvider rsTokenConfigProvider, final PutProperty tokenAttributes)
	{
		for (final Map.Entry<String, String> tokenProp : rsTokenConfigProvider.getTokenProperties().entrySet())
			tokenAttributes.putProperty(tokenProp.getKey(), tokenProp.getValue());

		if (rsTokenConfigProvider.isMediaToken())
			addMediaProperties(rsTokenConfigProvider, tokenAttributes);

		return new RsWidgetTokenInterpreter.Result("");
	}

	private void addMediaProperties(final RsWidgetTokenInterpreter.RsConfiguredTokenPropertyProvider rsTokenConfigProvider, final PutProperty tokenAttributes)
	{
		final RsMediaData data = rsTokenConfigProvider.getRsMediaData();

		// The attachment, converted with toString, takes precedence over the plain source string
		// for the resource attribute.
		if (data.attach != null)
			tokenAttributes.putProperty(TOKEN_ATTR_SETTING_NAME_MEDIA_RESOURCE, data.attach.toString());
		else
			tokenAttributes.putProperty(TOKEN_ATTR_SETTING_NAME_MEDIA_RESOURCE, data.src);

		// The renderer configuration names the preview attribute. A null default means no preview
		// is written unless that name is set.
		final String previewPropName = SimpleProperties.loadString(rsTokenConfigProvider.getTokenRendererConfiguration(), RENDERER_PROP_NAME_MEDIA_PREVIEW_SETTING_NAME, null);

		// If both preview fields are null, no preview attribute is written.
		if (previewPropName != null)
			if (data.previewAttach != null)
				tokenAttributes.putProperty(previewPropName, data.previewAttach.toString());
			else if (data.previewSrc != null)
				tokenAttributes.putProperty(previewPropName, data.previewSrc);

		// For example, width 640 and height 480 give "640x480".
		tokenAttributes.putProperty(TOKEN_ATTR_SETTING_NAME_MEDIA_DIMENSIONS, data.width + "x" + data.height);
	}

	/**
	 * The constructor is private, so this eagerly built instance is the only one.
	 */
	private static final RsWidgetTokenInterpreter instance = new RsWidgetTokenInterpreter();

	private RsWidgetTokenInterpreter()
	{
	}

	public static final RsWidgetTokenInterpreter getInstance()
	{
		return instance;
	}
}
