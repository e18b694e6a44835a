package com.bralatix.sdk.edit.tag;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.SequencedSet;
import java.util.Set;

/**
 * Tag to output the title to use by default for top-level comments. If no title can be derived from the
 * target entry, the "default" attribute is output instead.
 *
 */
public class DefaultCommentTitle extends Tag
{
	// Attributes:

	/** The id of the entry being commented */
	public static final String ATTR_COMMENT_TARGET = "target";

	/** Optional default title to use in case there's no other default title to use. */
	public static final String ATTR_DEFAULT_TITLE = "default";

	/** URL parameters that may hold the id of the target entry */
	private static final List<String> targetIdParameters()
	{
		return ImmutableList.of("curentry", "curitem");
	}

	public DefaultCommentTitle(Configuration config)
	{
		super(config);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException
	{
		String title = getTitle(scope);
		if(title != null)
			out.print(title);
	}

	// Can be overridden by derived tags
	protected String getTitle(Scope scope)
	{
		Context context = scope.getContext();
		TractionId id = getTargetId(scope);

		String title;
		try
		{
			// Only the first project allowed to comment on the target's project is used, in the
			// set's iteration order.
			Set<? extends Project> commentTargetProjs = (id == null) ? null : context.getProjects().getCommentOn(id.getProject());
			if(commentTargetProjs == null || commentTargetProjs.isEmpty())
				title = null;
			else
				title = context.getSdkFactory().createNewComment(commentTargetProjs.iterator().next(), id).getTitle();
		}
		catch(AuthenticationException | MessageException e)
		{
			title = null;
		}
		if(title == null)
			title = getAttributeValue(ATTR_DEFAULT_TITLE, scope);
		return title;
	}

	/**
	 * Get the ID of the entry to be commented.
	 * @param scope SDL script variable scope
	 * @return The Traction id of the target entry.
	 */
	protected TractionId getTargetId(Scope scope)
	{
		Context context = scope.getContext();

		// Lookup order is the target attribute, then each URL parameter in order, then the entries
		// from the URL; the first non-empty id set wins and only its first id is used.
		String idsFromAttr = getAttributeValue(ATTR_COMMENT_TARGET, scope);
		if(idsFromAttr != null)
		{
			SequencedSet<? extends TractionId> ids = context.getRapidSelector().parseTractionIds(idsFromAttr);
			if(!ids.isEmpty())
				return ids.getFirst();
		}

		for(String idParam : targetIdParameters())
		{
			// A parameter missing from the URL is passed straight to parseTractionIds, which must
			// then return a set rather than null.
			SequencedSet<? extends TractionId> ids = context.getRapidSelector().parseTractionIds(context.getUrl().getParameter(idParam));
			if(!ids.isEmpty())
				return ids.getFirst();
		}

		SequencedSet<? extends TractionId> fromUrl = context.getUrl().getEntries();
		if(!fromUrl.isEmpty())
			return fromUrl.getFirst();

		return null;
	}
}
