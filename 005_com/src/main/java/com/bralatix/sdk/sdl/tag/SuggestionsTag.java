/*
 * Loop tag that evaluates its children once for each search suggestion; subclasses supply the
 * suggester. eval takes the query from the "query" attribute, falling back to "prefix", and asks
 * the suggester for up to max suggestions. Before each pass it publishes the current suggestion
 * into a child scope with setCurrentSuggestion; children read it back with getCurrentSuggestion or
 * through the plain variables set there.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.unified.ContentSearchSuggester;
import com.bralatix.sdk.search.unified.ContentSearchSuggestion;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

public abstract class SuggestionsTag extends LoopTag
{
	protected SuggestionsTag(Configuration config)
	{
		super(config);
	}


	private static final String VAR_CURRENT_SUGGESTION = "current.ContentSearchSuggestion";

	/**
	 * Stores the suggestion and exposes its query text, prefix, suffix and score as separate
	 * variables; the suggestion must not be null.
	 */
	public static final void setCurrentSuggestion(Scope scope, ContentSearchSuggestion suggestion)
	{
		scope.setVariable(SuggestionsTag.VAR_CURRENT_SUGGESTION, suggestion);
		scope.setVariable("suggestion", suggestion.getSuggestedQueryText());
		scope.setVariable("prefix", suggestion.getPrefixText());
		scope.setVariable("suffix", suggestion.getSuffixText());
		scope.setVariable("score", suggestion.getScore());
	}

	public static final ContentSearchSuggestion getCurrentSuggestion(Scope scope)
	{
		return scope.getVariable(SuggestionsTag.VAR_CURRENT_SUGGESTION, ContentSearchSuggestion.class);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException
	{
		String query = getQuery(scope);
		ContentSearchSuggester suggester;
		if (StringUtils.isBlank(query))
		{
			// A blank query uses the EMPTY suggester, so getContentSearchSuggester is not called.
			suggester = ContentSearchSuggester.EMPTY;
		}
		else
		{
			suggester = getContentSearchSuggester(scope);
		}
		// Defaults to 10; a negative max means no limit.
		int max = NativeTypeConversion.stringToInt(this.getAttributeValue("max", scope), 10);
		if (max < 0) max = Integer.MAX_VALUE;
		int loopcounter = 0;
		// One child scope serves every iteration, so each suggestion overwrites the previous one's
		// variables.
		Scope s = scope.create(this); // the scope the children are evaluated in
		Iterator<ContentSearchSuggestion> iter = suggester.getSuggestions(scope.getContext(), query, max);
		// Receives the outer scope and the iterator before the first next call.
		applySkipAttribute(scope, iter);
		while (iter.hasNext())
		{
			// The suggestion is stored before shouldContinueLoop runs, so it stays in the scope
			// even when the loop stops on it.
			SuggestionsTag.setCurrentSuggestion(s, iter.next());
			// Post-increment passes 0 on the first pass, then 1, and so on.
			if (!shouldContinueLoop(loopcounter++, iter, s, max)) break;
			evalChildren(s, out);
		}
		evalNones(loopcounter, s, out);
	}

	protected String getQuery(Scope scope)
	{
		// The query is trimmed; if it is blank, the trimmed prefix attribute is returned instead,
		// and that may also be empty.
		String query = this.getAttributeValue("query", scope, "").trim();
		if (!StringUtils.isBlank(query)) return query;
		return this.getAttributeValue("prefix", scope, "").trim();
	}

	protected abstract ContentSearchSuggester getContentSearchSuggester(Scope scope);
}
