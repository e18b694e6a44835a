package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * A tag to print out the name of a TractionId.  The ID can be
 * specified with the "fqid" or the "tractionid" attribute.
 *
 */
public class TractionIdNameTag extends Tag
{
	public TractionIdNameTag(Configuration config)
	{
		super(config);
	}

	/**
	 * Prints nothing when no ID is given or the ID is not valid.
	 */
	public final void eval(Scope scope, PrintWriter out) throws IOException
	{
		TractionId id = getTractionId(scope);
		if (id != null && id.isValid())
		{
			out.print(id.getName());
		}
	}

	/**
	 * Subclasses may override this to take the ID from somewhere other than the attributes.
	 */
	protected TractionId getTractionId(Scope scope)
	{
		return getTractionIdFromAttributes(scope);
	}

	/**
	 * Returns the TractionId given by the attributes, or null if neither
	 * attribute is set.
	 *
	 * @param  scope  the current scope to use for evaluation
	 * @return the TractionId, or null
	 */
	protected final TractionId getTractionIdFromAttributes(Scope scope)
	{
		Context context = scope.getContext();

		// First, try using the FQID
		long fqid = NativeTypeConversion.stringToLong(getAttributeValue("fqid", scope, null), Long.MIN_VALUE);
		if (fqid != Long.MIN_VALUE)
		{
			return context.getSdkFactory().createTractionId(context, fqid);
		}
		// Then parse the tractionid attribute
		else
		{
			final String idStr = getAttributeValue("tractionid", scope, "");
			// A blank or whitespace-only "tractionid" yields null instead of a parse attempt.
			if (!StringUtils.isBlank(idStr))
			{
				return context.getRapidSelector().parseTractionId(idStr);
			}
			return null;
		}
	}
}
