package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.common.Format;
import com.bralatix.sdk.skin.Skin;

import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for tags that output a formatted message in a "Digest"-only view
 * like "Your digest for {0} from {1} to {2}..."
 */
public abstract class DigestFormatText extends Format
{
	public DigestFormatText(Configuration config)
	{
		super(config);
	}

	@Override
	protected final MessageFormat getFormat(Scope scope)
	{
		final Skin skin = scope.getContext().getViewAssembly().getSkin();
		// Non-digest skins yield a null format, which the Format base class is expected to treat
		// as nothing to output.
		if (!skin.isDigest())
		{
			return null;
		}
		String fmtPattern = SimpleProperties.loadString(skin.getConfiguration(), getPropertyName(scope), null);
		// A missing or blank property also yields null, so an undefined key produces no text.
		if (StringUtils.isBlank(fmtPattern))
		{
			return null;
		}
		//This prevents single-quotes in the digest properties from being interpreted
		//as escape chars
		fmtPattern = fmtPattern.replaceAll("'", "''");
		return new MessageFormat(fmtPattern);
	}
	
	
	/**
	 * Deferred evaluation of the property name; to be overridden by concrete subclasses.
	 * <p>
	 * This is invoked on each call of {@link #getFormat(Scope)}.
	 * </p> 
	 */
	protected abstract String getPropertyName(Scope scope);

}
