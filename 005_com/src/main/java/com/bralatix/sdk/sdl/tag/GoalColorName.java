/*
 * Prints the color label of the current entry when that entry is a goal. The color is found by
 * matching the title item's labels against the server's "color" label bucket.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;

public final class GoalColorName extends Tag {
	public GoalColorName(Configuration config) {
		super(config);
	}


	private static final String COLOR_NONE = "";

	/**
	 * Returns COLOR_NONE when the bucket is missing (after logging a warning), when the entry has
	 * no title item, or when no label matches.
	 */
	private static final String getColor(final Entry currentEntry) {
		final LabelNameBucket colorBucket = ServerConfiguration.getInstance()
				.getDataFactory().getLabelNameBucket("color");
		if (colorBucket != null) {
			final Item title = currentEntry.getTitleItem();
			if (title == null)
				return COLOR_NONE;

			final LabelIterator matching = colorBucket.getMatchingLabels(
					currentEntry, title.getLabels());

			// Only the first matching label is used. Its short name loses a leading "color:"
			// prefix, so "color:red" prints "red", while a name without the prefix is returned
			// unchanged.
			if (matching.hasNext()) {
				final String name = matching.next().getLabelName()
						.getShortName();
				if (name.startsWith("color:")) {
					return name.substring(6);
				}
				return name;
			}
		} else {
			Debug.logWarning("No 'color' LabelNameBucket could be found.");
		}
		return COLOR_NONE;
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out)
			throws IOException {
		final Entry currentEntry = scope.getCurrentEntry();
		// Entries that are not goals, and scopes with no current entry, produce no output.
		if (currentEntry != null
				&& "goal".equals(currentEntry.getCustomEntryType())) {
			out.print(getColor(currentEntry));
		}
	}

}
