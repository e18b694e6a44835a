package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import java.util.Objects;

/**
 * Checks to see if a heading should be shown above the comments on an article.
 * 
 */
public final class ItemShowCommentsHeading extends BooleanTag {
	/** {@inheritDoc} */
	public ItemShowCommentsHeading(Configuration config) {
		super(config);
	}

	// ==========================================================================
	//   Associated Methods
	// ==========================================================================

	@Override
	public final boolean isTrue(Scope scope) {
		Item item = scope.getCurrentItem();
		if (item == null) {
			logMissingObjectWarning(scope, Item.class);
			return false;
		}

		// The heading belongs only to the title item, not to each comment.
		if (!item.isTitle()) {
			return false;
		}

		if (!checkLegacyVariables(scope, item)) {
			return false;
		}

		// The heading still shows with no comments yet if the user may add one.
		if (!item.hasComments() && !item.getEntry().getPermissions().canComment()) {
			return false;
		}
		return true;
	}

	private final boolean checkLegacyVariables(Scope scope, Item item) {

		// legacy="false" skips the legacy checks
		if (!NativeTypeConversion.stringToBoolean(getAttributeValue("legacy", scope), true)) {
			return true;
		}

		// the heading is off unless commentheading is set
		if (!SimpleProperties.loadBoolean(scope, "commentheading", false)) {
			return false;
		}

		// if we have a global variable on this article which is true,
		// then the comment label has been printed
		// the item part of the id is removed so all comments of the
		// article share one variable
		Object alreadyDisplayedHeading = scope.getGlobalVariable("printed_" + item.getTractionId().removeItem().getName()+"_article.comments.label");
		// Any value whose string form parses as true suppresses a repeat heading; null counts as
		// false.
		if (NativeTypeConversion.stringToBoolean(Objects.toString(alreadyDisplayedHeading, null), false)) {
			return false;
		}
		return true;
	}
}
