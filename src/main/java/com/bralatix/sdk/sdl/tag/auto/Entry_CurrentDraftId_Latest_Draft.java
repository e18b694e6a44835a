/*
 * Boolean tag that asks the latest object, obtained by getLatest on the current entry's current
 * draft id, whether it isDraft; both calls receive the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CurrentDraftId_Latest_Draft extends BooleanTag {
	public Entry_CurrentDraftId_Latest_Draft(Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(final Scope pScope) {
		try {
			return 
				pScope
					.getCurrentEntry()
						.getCurrentDraftId()
							.getLatest(pScope.getContext())
								.isDraft(pScope.getContext());
			}
		catch (NullPointerException e) {
			logMissingObjectWarning(pScope, e);
			}
		catch (RuntimeException e) {
			logWarning(pScope, e, "Unexpected SDL tag evaluation error");
			}
		// Reached only after one of the catches logged.
		return false;
		}
	}
