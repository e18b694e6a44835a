package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

/**
 * Returns true if the current journal request's comment volume setting matches the value
 * specified by the tag's <tt>is</tt> attribute.
 */
public class CommentVolumeMatch extends VolumeMatch
{
	public CommentVolumeMatch(Configuration config)
	{
		super(config);
	}

	/**
	 * Returns true if the calculated <tt>is</tt> attribute value matches the current journal
	 * request's comment volume specification.
	 */
	@Override
	public boolean isTrue(Scope scope)
	{
		// The comparison uses ==, so match and the request's comment volume must be the same
		// primitive or enum constant; two equal but distinct objects would not match.
		return match == scope.getCurrentJournalRequest().getCommentVolume();
	}
}
