/*
 * Turns a widget token's settings into a bracketed token expression, or into an error message when
 * a required setting is blank. render creates a per-call Data that holds the parameters, the
 * growing expression, the error text and a mutable copy of the property names. Media attributes
 * are written first and their names are removed from that copy, so the generic attribute loop does
 * not emit them again. Any error stops rendering, and the Result then carries an empty expression.
 */
package tsi.util;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.util.UrlUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RsWidgetTokenRenderer extends RsWidgetTokenUtil
{
	public static interface RenderParameters
	{
		GetProperty getWidgetTokenProperties();

		GetProperty getWidgetTokenLocalProperties();

		String getTokenType();

		String getPreferredTokenAttributeName(String propertyName);

		List<String> getAllPropertyNames();

		boolean isRequiredProperty(String propertyName);

		GetProperty getTokenRendererConfiguration();
	}

	private static class Data
	{
		public final RenderParameters params;

		public final StringBuilder expr;
		public final StringBuilder errors;

		public final List<String> allPropertyNames;

		private Data(final RenderParameters params)
		{
			this.params = params;

			this.expr = new StringBuilder();
			this.errors = new StringBuilder();

			allPropertyNames = new ArrayList<>(params.getAllPropertyNames());
		}
	}

	/**
	 * Immutable.
	 */

	public static final class Result
	{
		public Result(final String expr, final String errors)
		{
			this.expr = expr;
			this.errors = errors;
		}

		/**
		 * A non-empty errors text drops the partial expression, so a Result holds either a
		 * complete token string or an error, never both.
		 */
		private Result(final Data d)
		{
			this.errors = d.errors.toString();

			if (this.errors.isEmpty())
				this.expr = d.expr.toString();
			else
				this.expr = "";
		}

		public String getWidgetTokenString()
		{
			return expr;
		}

		public String getErrors()
		{
			return errors;
		}

		@Override
		public boolean equals(final Object other)
		{
			if (other instanceof RsWidgetTokenRenderer.Result r)
			{
				if (!this.expr.equals(r.expr))
					return false;

				if (!this.errors.equals(r.errors))
					return false;

				return true;
			}
			else
				return false;
		}

		@Override
		public int hashCode()
		{
			int hash = 1;

			hash = hash * 31 + this.expr.hashCode();
			hash = hash * 31 + this.errors.hashCode();

			return hash;
		}

		@Override
		public String toString()
		{
			return "expr=" + expr + "; errors=" + errors;
		}

		private final String expr;
		private final String errors;
	}

	private RsWidgetTokenRenderer()
	{
	}

	public static final RsWidgetTokenRenderer getInstance()
	{
		return instance;
	}

	public final RsWidgetTokenRenderer.Result render(final RsWidgetTokenRenderer.RenderParameters params)
	{
		final Data data = new Data(params);

		startExpression(data);

		// Other attributes are handled only if media handling succeeded, and ']]' is appended only
		// if both succeed; each step stops at its first failure, so errors holds at most one
		// message.
		if (handleMediaTokenAttributes(data) && handleOtherAttributes(data))
			endExpression(data);

		return new RsWidgetTokenRenderer.Result(data);
	}

	private final void startExpression(final Data data)
	{
		// With token type 'gallery' and no rskeywords, the output starts '[[ /token gallery ';
		// with rskeywords configured it starts '[[ /gallery '.
		data.expr.append("[[").append(' ').append('/');

		// If the settings don't have any rskeywords, then spit out the
		// token keyword first before doing anything else...
		//
		if (requiresTokenKeyword(data))
		{
			data.expr.append("token");
			data.expr.append(' ');
		}

		data.expr.append(data.params.getTokenType());
		data.expr.append(' ');
	}

	private final boolean requiresTokenKeyword(final Data data)
	{
		if (SimpleProperties.loadList(data.params.getTokenRendererConfiguration(), "rskeywords").isEmpty())
			return true;
		else 
			return false;
	}

	private final boolean handleMediaTokenAttributes(final Data data)
	{
		// A token counts as media when media_resource is among the property names, whatever its
		// value; a blank value is then reported as a missing required setting.
		if (!isMediaToken(data))
			return true;

		final String resourceSpec = SimpleProperties.loadString(data.params.getWidgetTokenProperties(), TOKEN_ATTR_SETTING_NAME_MEDIA_RESOURCE);

		if (StringUtils.isBlank(resourceSpec))
		{
			addTokenPropertyRequiredError(data, TOKEN_ATTR_SETTING_NAME_MEDIA_RESOURCE);

			return false;
		}

		appendResourceSpec(data, resourceSpec.trim());
		data.allPropertyNames.remove(TOKEN_ATTR_SETTING_NAME_MEDIA_RESOURCE);

		// This is more optional...

		final String previewPropName = SimpleProperties.loadString(data.params.getTokenRendererConfiguration(), RENDERER_PROP_NAME_MEDIA_PREVIEW_SETTING_NAME);

		if (StringUtils.isNotBlank(previewPropName))
		{
			final String previewResourceSpec = SimpleProperties.loadString(data.params.getWidgetTokenProperties(), previewPropName);

			if (StringUtils.isNotBlank(previewResourceSpec))
				appendResourceSpec(data, previewResourceSpec.trim());

			// The preview name is removed even when its value is blank, so a blank preview never
			// reaches the required check in appendAttribute.
			data.allPropertyNames.remove(previewPropName);
		}

		final String dimensionsSpec = SimpleProperties.loadString(data.params.getWidgetTokenProperties(), TOKEN_ATTR_SETTING_NAME_MEDIA_DIMENSIONS);

		if (StringUtils.isNotBlank(dimensionsSpec))
		{
			data.expr.append(dimensionsSpec.trim());
			data.expr.append(' ');

			// Removed only when non-blank; a blank dimensions value stays in the list, and
			// appendAttribute then either skips it or reports it as required.
			data.allPropertyNames.remove(TOKEN_ATTR_SETTING_NAME_MEDIA_DIMENSIONS);
		}

		return true;
	}

	private final boolean handleOtherAttributes(final Data data)
	{
		for (final String propertyName : data.allPropertyNames)
			if (!appendAttribute(data, propertyName))
				return false;

		return true;
	}

	private final void endExpression(final Data data)
	{
		data.expr.append("]]");
	}

	private void appendResourceSpec(final Data data, final String resourceSpec)
	{
		// charAt(0) cannot fail, because both callers pass a trimmed, non-blank string.
		if (resourceSpec.startsWith("www.") || (resourceSpec.charAt(0) == '/') || resourceSpec.contains("://"))
		{
			data.expr.append("url");
			data.expr.append(' ');
		}

		UrlUtil.printSelectivelyEncodedUrlForRSTokenAttribute(data.expr, resourceSpec);
		data.expr.append(' ');
	}

	private final boolean isMediaToken(final Data data)
	{
		return data.allPropertyNames.contains(TOKEN_ATTR_SETTING_NAME_MEDIA_RESOURCE);
	}

	private final void addTokenPropertyRequiredError(final Data data, final String propertyName)
	{
		// Uses the renderer configuration message stored under requiredsetting_message namespaced
		// by the property name, or falls back to the built-in sentence naming the property.
		data.errors.append(SimpleProperties.loadString(data.params.getTokenRendererConfiguration(), SimplePropertyNameMapper.ns("requiredsetting_message", propertyName),
				"This token requires that the '" + propertyName + "' token attribute setting be defined."));
	}

	private final boolean appendAttribute(final Data data, final String propertyName)
	{
		final String val = data.params.getWidgetTokenProperties().getProperty(propertyName);

		if (StringUtils.isBlank(val))
		{
			if (data.params.isRequiredProperty(propertyName))
			{
				addTokenPropertyRequiredError(data, propertyName);

				return false;
			}

			return true;
		}

		// The value written is val from the full properties, but only when the local properties
		// hold a non-null value for this name; a setting missing locally is still checked for
		// being required but is not emitted.
		final String rawval = data.params.getWidgetTokenLocalProperties().getProperty(propertyName);

		if (rawval != null)
		{
			final String attributeName = data.params.getPreferredTokenAttributeName(propertyName);

			// With a non-blank preferred name the attribute is written as name='value', otherwise
			// as the quoted value alone; for example, name 'title' and value 'Hi' give roughly
			// title='Hi' and a space.
			if (StringUtils.isNotBlank(attributeName))
			{
				data.expr.append(attributeName);
				data.expr.append('=');
			}

			data.expr.append('\'');
			TokenRenderer.printTokenAttributeValue(data.expr, val);
			data.expr.append('\'').append(' ');
		}

		return true;
	}

	private static final RsWidgetTokenRenderer instance = new RsWidgetTokenRenderer();
}
