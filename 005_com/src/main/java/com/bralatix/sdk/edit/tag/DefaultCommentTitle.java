/*
 * Prints a default title for a new comment. It first finds a target id, trying the "target"
 * attribute, then the URL parameters, then the URL's entry list. It then asks the journal which
 * projects may receive a comment for the target's project, builds a new comment in the first such
 * project and prints that comment's title. If no id or project is found, the title is null, or an
 * authentication or message error occurs, the "default" attribute is used instead. If that is also
 * null, nothing is printed.
 */
package com.bralatix.sdk.edit.tag;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class DefaultCommentTitle extends Tag {

	public static final String ATTR_COMMENT_TARGET = "target";

	public static final String ATTR_DEFAULT_TITLE = "default";

	/**
	 * The order of this list sets the lookup order in getTargetId, so "curentry" is tried before
	 * "curitem".
	 */
	private final static List<String> targetIdParameters() {
		return ImmutableList.of("curentry", "curitem");
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		String title = getTitle(scope);
		if (title != null) {
			out.print(title);
		}
	}

	protected String getTitle(Scope scope) {
		Context context = scope.getContext();

		TractionId id = getTargetId(scope);

		String title = null;
		if (id != null) {
			try {
				final Project[] commentTargetProjs = context.getJournal().getProjects(context)
						.getPostComment(id.getProject());
				// An empty project array means nothing may receive a comment for the target's
				// project, so the default attribute takes over.
				if (commentTargetProjs.length > 0) {
					final NewEntry ne = context.getSdkFactory().createNewComment(commentTargetProjs[0], id, context);
					title = ne.getTitle();
				} else {
					title = null;
				}
			} catch (AuthenticationException | MessageException e) {
				// These errors are caught so that the default attribute is printed instead of the
				// page failing.
				title = null;
			}
		}

		if (title == null) {
			title = getAttributeValue(ATTR_DEFAULT_TITLE, scope);
		}
		return title;

	}

	protected TractionId getTargetId(Scope scope) {
		Context context = scope.getContext();
        String id = getAttributeValue(ATTR_COMMENT_TARGET, scope);
        if (id != null) {
            final TractionId[] targets = context.getRapidSelector().parseTractionIds(id);
            // When the attribute parses to several ids, only the first is used.
            if (ArrayUtils.isNotEmpty(targets)) {
                return targets[0];
            }
        }

        for (final String param : targetIdParameters()) {
        	final TractionId[] targets = context.getRapidSelector().parseTractionIds(
                    context.getUrl().getParameter(param));
            if (ArrayUtils.isNotEmpty(targets)) {
                return targets[0];
            }
        }

        final TractionId[] entryIds = context.getUrl().getEntries();
        
        return ArrayUtils.isNotEmpty(entryIds) ? entryIds[0] : null;
}
}
