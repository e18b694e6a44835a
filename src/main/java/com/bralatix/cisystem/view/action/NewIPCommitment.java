/*
 * Variant of the IP-entry action whose display picks its form from the inline flag. When inline is
 * true it uses the entry class's newentry_form_inline factory, defaulting to ip_commitment_inline;
 * otherwise it uses the class's regular new-entry form.
 */
package com.bralatix.cisystem.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewActionDisplay;

public final class NewIPCommitment extends NewIPEntry {
	private final static String PROP_NAME_INLINE = "inline";

	// fields
	private final boolean useInline;

	private final class Display extends NewIPEntryDisplay {
		private Display(Context context) {
			super(context);
		}

		@Override
		protected final FormFactory getFormFactory() {
			if (useInline)
				return EntryClass.getFormFactoryFromProperty(getEntryClass().getConfiguration(), "newentry_form_inline", "ip_commitment_inline");
			else
				return getEntryClass().getNewEntryFormFactory();
		}
	}

	public NewIPCommitment(Configuration config) {
		super(config);

		// The flag is read in the constructor, so it stays fixed for the lifetime of the action.
		this.useInline = SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_INLINE);
	}

	@Override
	public final ViewActionDisplay createActionDisplay(Context context) {
		return new Display(context);
	}
}
