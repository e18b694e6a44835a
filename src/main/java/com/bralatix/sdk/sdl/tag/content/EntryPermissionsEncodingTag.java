/*
 * Prints a permissions encoding string for the current entry. The mode attribute, parsed by
 * Mode.fromNameOrMnemonic with NORMAL as default, chooses between the entry's own permission
 * encoding and the encoding produced by the scope's ContextMenu. getPermissionsEncoding is public
 * static, so the same choice can be made outside tag evaluation.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.ContextMenu;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

public final class EntryPermissionsEncodingTag extends Tag {
	
	/*
	 * Attributes
	 */
	
	public static final String ATTR_MODE = "mode";
	
	
	/*
	 * Inner classes / enums and general encoding convenience
	 */
	
	public enum Mode {
		NORMAL,
		CONTEXT_MENU;
		
		/**
		 * Blank input gives defaultMode. Mnemonics are matched in lower case, so "CM" gives
		 * CONTEXT_MENU and "All" gives NORMAL; any other text goes to ObjectsUtil.enumFromString
		 * with defaultMode as fallback.
		 */
		public static final Mode fromNameOrMnemonic(String modeStr, Mode defaultMode) {
			final Mode mode;
			if (StringUtils.isBlank(modeStr)) {
				mode = defaultMode;
			} else {
				switch (modeStr.toLowerCase()) {
				case "regular":
				case "all":
					mode = NORMAL;
					break;
				case "contextmenu":
				case "cm":
				case "item":
				case "i":
					mode = CONTEXT_MENU;
					break;
				default:
					mode = ObjectsUtil.enumFromString(Mode.class, modeStr, defaultMode);
				}
			}
			return mode;
		}
	}

	public static final String getPermissionsEncoding(Scope scope, Entry entry, Mode mode) {
		final String retval;
		switch (mode) {
		case CONTEXT_MENU:
			retval = ContextMenu.getOrCreateInstance(scope).getContextMenuPermissionsEncoding(entry);
			break;
		case NORMAL:
		// NORMAL shares the default branch, so any mode not listed here uses the entry's own
		// permission encoding.
		default:
			retval = entry.getPermissions().getEncoding();
			break;
		}
		return retval;
	}

	
	/*
	 * Attribute Helpers
	 */
	
	private final Mode getMode(Scope scope) {
		return Mode.fromNameOrMnemonic(getAttributeValue(ATTR_MODE, scope), Mode.NORMAL);
	}
	
	
	/*
	 * Constructor and evaluation methods
	 */

	public EntryPermissionsEncodingTag(Configuration configuration) {
		super(configuration);
	}
	
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		final Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
		} else {
			// The mode is resolved on each evaluation, so the attribute is read afresh in every
			// scope.
			out.print(getPermissionsEncoding(scope, entry, getMode(scope)));
		}
	}
	
}
