package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.query.tag.AbstractNormalEntryTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * An automatically generated tag for a property of a {@link PersonalDraft} object.
 * 
 * This tag will be available where a <code>PersonalDraft</code> object is the current one on the stack.
 * 
 */
public final class PersonalDraft_CommentTarget extends AbstractNormalEntryTag {

	/**
	 * Creates a new tag.
	 * 
	 * @param config  the configuration for the tag (never null).
	 * 
	 */
	public PersonalDraft_CommentTarget(final Configuration config) {
		// The configuration is passed to the base tag unchanged. Of the two requests handed in,
		// only the second is used to find the comment target. The draft is taken from the scope
		// inside the lambda, so a missing draft or a failed lookup is dealt with by the loader's
		// unexpected-error handling and not by the checked exceptions this method declares. The
		// result is cast to Entry.
		super(config);
	}

	/**
	 * Get the entry applicable for this type of query.
	 * 
	 * @param containingScope          the current scope (never <code>null</code>).
	 * @param queryForCommentTarget    the first request passed in (unused here).
	 * @param newQueryForCommentTarget the request used to look up the comment target.
	 * 
	 * @return the entry.
	 * 
	 * @throws AuthenticationException             if there is a problem
	 *                                             authenticating.
	 * @throws JournalException                    if a journal-specific error
	 *                                             occurs.
	 * 
	 */
	@Override
	protected final Entry getSingleEntry (final Scope containingScope, final CJournalRequest queryForCommentTarget, final CJournalRequest newQueryForCommentTarget) throws AuthenticationException, JournalException {
			
		// return the result of calling the method upon the current object.
		return applyLoaderWithDefaultUnexpectedErrorHandling(containingScope, () -> containingScope.getCurrent(PersonalDraft.class).getCommentTarget(newQueryForCommentTarget));
	}

}
