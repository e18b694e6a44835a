/*
 * Entry class whose new entries default to the context user's status project.
 */
package com.bralatix.sdk;

public final class StatusEntryClass extends AbstractMicroblogEntryClass {
	
	public StatusEntryClass(Configuration config) {
		super(config);
	}

	@Override
	public final Project getDefaultNewEntryProject(Context context) {
		return context.getUser().getStatusProject(context);
	}

}
