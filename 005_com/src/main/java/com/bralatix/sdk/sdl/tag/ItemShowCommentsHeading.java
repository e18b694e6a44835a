package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.util.Objects;

/**
 * True if the comments heading should be shown for the current item.
 */
public final class ItemShowCommentsHeading extends BooleanTag {
	public ItemShowCommentsHeading(Configuration config) {
		super(config);
	}


	@Override
	public final boolean isTrue(Scope scope) throws IOException {

		Item item = scope.getCurrentItem();
		
		// The heading needs a title item, the legacy checks passing, and either existing comments
		// or comment permission on the entry.
		if (item == null) {
			return false;

		} else if (!item.isTitle()) {
			return false;

		} else if (!checkLegacyVariables(scope, item)) {
			return false;

		} else if (!item.hasComments() && ! item.getEntry().getPermissions().canComment()) {
			return false;
		}

		return true;
	}

	private final boolean checkLegacyVariables(Scope scope, Item item) {

		// Legacy checking is on unless the attribute says false; a missing attribute means true.
		if (!NativeTypeConversion.stringToBoolean(getAttributeValue("legacy", scope, null), true)) {
			//If legacy=false is specified, then do not do the legacy var checking.
			return true;
		}

		if (!SimpleProperties.loadBoolean(scope, "commentheading", false)) {
			return false;
		}

		//Do not show the heading again if it was already printed for this entry.
		Object alreadyDisplayedHeading = scope.getGlobalVariable("printed_"+ item.getTractionId().removeItem().getName() + "_article.comments.label");
		if (NativeTypeConversion.stringToBoolean(Objects.toString(alreadyDisplayedHeading, null), false)) {
			return false;
		}

		return true;
	}
}
