package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.SdkServiceUtil;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

public final class EntryColorName extends Tag
{
	public EntryColorName(Configuration config)
	{
		super(config);
	}


	public static final String LABELNAME_BUCKET_NAME_COLOR = "color";
	public static final String COLOR_NONE = "";
	/**
	 * Returns the color of the specified entry, the lowercased localName of the expected single {@link LabelName} in the
	 * "color" label name bucket with "color:" removed, or {@code ""} (the empty string) if none is defined. (non-null)
	 *
	 * @param currentEntry the entry whose color to return
	 * @return the color, if any ("" if none found)
	 */
	public static final String getColor(final Entry currentEntry)
	{
		// multiple colors aren't supported, so only the single label name of the bucket is used

		final LabelName single = SdkServiceUtil.getExpectedSingleLabelNameForBucket(currentEntry,
				LABELNAME_BUCKET_NAME_COLOR);
		// An entry with no color label gives an empty string, so the tag prints nothing for it.
		if(single == null)
		{
			return COLOR_NONE;
		}
		else
		{
			// The "color:" prefix is removed in any case; a name such as "Color:Red" becomes
			// "red".
			return StringUtils.removeStartIgnoreCase(single.getLocalName(),"color:").toLowerCase();
		}
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException
	{
		final Entry currentEntry = scope.getCurrentEntry();
		if (currentEntry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return;
		}
		out.print(getColor(currentEntry));
	}
}
