/*
 * Deprecated microblog entry class; new entries default to the user's liveblog project.
 */
package com.bralatix.sdk;

@Deprecated
public final class LiveblogEntryClass 
	extends AbstractMicroblogEntryClass {
	
	@Override
	public final Project getDefaultNewEntryProject(Context context) {
		return context.getUser().getLiveblogProject(context);
	}
}
