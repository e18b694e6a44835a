package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * True if the current entry should show a moderation header. A moderation header is shown if
 * the entry is not a preview and not erased, and one or more of the following
 * conditions are met:
 * <ul>
 * <li>The entry is the current draft
 * <li>The entry is {@link Entry#isHidden() hidden}
 * <li>The entry is {@link Entry#isExact() exact}
 * <li>The "force" attribute is "true" or "yes"
 * </ul>
 * <p>
 * If a view property has been set with {@link #VIEW_PROP_NAME_SKIP_MODERATION_HEADER} set to
 * "true", this tag always returns false. The list above does not override this.
 * 
 */
public class EntryShowModerationHeader extends BooleanTag {

	/**
	 * The attribute name used to force the tag to return true even in other conditions.
	 */
	public static final String ATTR_FORCE = "force";

	/**
	 * Property to set to disable all category moderation displays.
	 */
	public static final String VIEW_PROP_NAME_SKIP_MODERATION_HEADER = "entry_moderation_header_skip";

	/**
	 * Returns a <code>EntryShowModerationHeader</code> with the specified parent configuration.
	 * 
	 * @param config the parent configuration for the new object
	 */
	public EntryShowModerationHeader(Configuration config) {
		super(config);
	}

	// inherit javadoc
	@Override
	public final boolean isTrue(Scope scope) {
		// check for the entry
		final Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return false;
		}

		// erased entries and previews never get the moderation header
		if (entry.wasErased() || entry.isPreview()) {
			return false;
		}

		// The skip property is checked before all positive conditions, so it also overrides
		// "force"; if the property is absent it counts as false.
		if (SimpleProperties.loadBoolean(scope.getContext().getViewAssembly().getConfiguration(),
				VIEW_PROP_NAME_SKIP_MODERATION_HEADER, false)) {
			return false;
		}

		if (entry.isCurrentDraft()) {
			return true;
		} else if (entry.isHidden()) {
			return true;
		} else if (entry.isExact()) {
			return true;
		} else if (NativeTypeConversion
				.stringToBoolean(getAttributeValue(ATTR_FORCE, scope, null), false)) {
			return true;
		}

		return false;
	}

}
