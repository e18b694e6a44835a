package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

/**
 * Simple if that selects if the comment volume matches the has args.
 * This one is here to make it easier to work with comments.
 */
public class CommentVolumeMatch extends VolumeMatch {
	public CommentVolumeMatch(Configuration config) {
		super(config);
	}


	@Override
	public boolean isTrue(Scope s) {
		// The first call caches the configured character, and an empty or missing value falls back
		// to 'y'. A cached value of 0 makes it look up again.
		if (match == 0) {
			String m = SimpleProperties.loadString(getConfiguration(), "match", null);
			match = (m == null || m.length() <= 0) ? 'y' : m.charAt(0);
		}
		return (match == s.getCurrentJournalRequest().getCommentVolume());
	}

}
