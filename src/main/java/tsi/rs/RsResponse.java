/*
 * Presents the outcome of a parse held in an RsLookup: the token vector, the response entry, the
 * escape flag and the parse flags. The text views are rebuilt by joining each token's own text.
 * When the input was escaped, a leading '/' is added, and prependHack goes before the first token.
 * getResult hands out lookup.entry only when no token is ambiguous, and search entries are never
 * treated as ambiguous.
 */
package tsi.rs;

import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.stream.Stream;

import org.apache.commons.lang3.Strings;

import tsi.view.URLspec;

public
class RsResponse
{
	private final RsLookup lookup;

	/**
	 * Cached output of computeRsText; once set it is not recomputed, so later changes to the token
	 * vector do not show in getRsText.
	 */
	protected String rstext = null;
	/**
	 * Text placed before the first token; on an empty token vector it is the whole result, without
	 * the '/'.
	 */
	protected String prependHack = "";

/**
 *	Protected Constructor.
 */
	protected
	RsResponse
	(
		RsLookup lookup
	)
	{
		this.lookup = lookup;
	}

/** True if one or more token in the response was ambiguous.
 * This cover the case where a literal token, such as a label name
 * matches more than one RsToken. If so the response is ambiguous and should
 * not be used. 
 */
	public
	boolean
	isAmbiguous()
	{
		return areAmbiguities();
	}
	
	public
	boolean
	isAmbiguous
	(
		int tokenNum
	)
	{
		return lookup.tokenVec.isAmbiguous(tokenNum);
	}

	public
	boolean
	areAmbiguities()
	{
		if( lookup.entry.type == RsResponseEntry.SEARCH )
			return false;

			//
			//  All other cases return the the vector
			// 	consolidated isAmbiguous() value.
			//
		return lookup.tokenVec.areAmbiguities();
	}

	public
	String
	getRsText()
	{
		if( rstext == null ) 
			rstext = computeRsText();
		
		return rstext;
	}

	private final
	String
	computeRsText()
	{
		int	sz = lookup.tokenVec.size();
		if( sz == 0 )
			return prependHack;
		
		StringBuilder buff = new StringBuilder();
	
		if( lookup.wasEscaped )
			buff.append('/');
		buff.append(prependHack);		
		buff.append(lookup.tokenVec.elementAt(0).getRsText());
		for( int i=1; i<sz; i++ )
		{
			String rsTokenText = lookup.tokenVec.elementAt(i).getRsText();
			// Tokens "f(", "x", ")" join as "f( x)", since only a token starting with a closing
			// paren skips its space.
			if (needsSpaceBefore(rsTokenText)) {buff.append(' ');}
			buff.append(rsTokenText);
		}
		
		Debug.rs.println("Returning full RS text: ",buff);
		return buff.toString();

	}
	
	// no space is put before a token starting with a closing paren
	private final
	boolean
	needsSpaceBefore
	(
		String rsTokenText
	)
	{
		boolean needsSpaceBefore = true;
		if (Strings.CS.startsWith(rsTokenText, ")")) {needsSpaceBefore = false;}
		return needsSpaceBefore;
	}

	public
	String
	getExpandedRsText()
	{
		int	sz = lookup.tokenVec.size();
		if( sz == 0 )
			return prependHack;
		
		StringBuilder r = new StringBuilder(lookup.tokenVec.elementAt(0).getExpandedRsText());
		for( int i=1; i<sz; i++ )
			r.append(" ").append(lookup.tokenVec.elementAt(i).getExpandedRsText());

		// Inserting at position 0 twice yields the same order as computeRsText: '/' first, then
		// prependHack, then the tokens.
		r.insert(0, prependHack);
		if( lookup.wasEscaped )
			r.insert(0,'/');
		return r.toString();
	}
	
	public
	String
	getGenericRsText
	(
		RsStringMapper mapper
	)
	{
		Iterator<RsToken<?>> iter = lookup.tokenVec.vector().iterator();
		if( !iter.hasNext() )
			return prependHack;

		StringBuilder buff = new StringBuilder();
	
		if( lookup.wasEscaped )
			buff.append('/');
		buff.append(prependHack);		
		// Unlike getRsText, every token is preceded by a space, including one before ")", and the
		// result is not cached.
		buff.append(iter.next().getGenericRsText(mapper));
		while( iter.hasNext() )
		{
			buff.append(" ");
			buff.append(iter.next().getGenericRsText(mapper));
		}
		
		return buff.toString();
	}

	public
	void
	printGenericRsText
	(
		Appendable out,
		RsStringMapper mapper
	)
	{
		
		// The IOException that printGenericRsTextImpl may throw is handed to
		// IOUtil.runIOOperationSafe instead of being declared by this method.
		IOUtil.runIOOperationSafe(() -> this.printGenericRsTextImpl(out, mapper));
		
	}
	
	private final
	void
	printGenericRsTextImpl
	(
		Appendable out,
		RsStringMapper mapper
	) throws IOException
	{
		// Writes the same text getGenericRsText would build, straight to out without an
		// intermediate string.
		Iterator<RsToken<?>> iter = lookup.tokenVec.vector().iterator();
		if( !iter.hasNext() ) {
			out.append(prependHack);
			return;
		}

		if( lookup.wasEscaped )
			out.append('/');
		out.append(prependHack);		
		out.append(iter.next().getGenericRsText(mapper));
		while( iter.hasNext() )
		{
			out.append(" ");
			out.append(iter.next().getGenericRsText(mapper));
		}
	}

	public
	String
	extractProjects
	(
		Collection<String> projects
	)
	{
		StringBuilder sb = new StringBuilder();
		RsToken<?> token;
		RsColonLabel label;
		int	sz = lookup.tokenVec.size();
		if( sz == 0 )
			return prependHack;
		
		RsTokenVector tokens = getTokenVec();
		if( tokens != null )
		{
			for( int i=0; i<sz; i++ )
			{
				boolean isProject = false;
				token = lookup.tokenVec.elementAt(i);
				// Single-project colon labels move into projects and every other token is kept;
				// for tokens a, a single-project label and b, projects gains the label's text and
				// the result is "a b " with a trailing space.
				if( token instanceof RsColonLabel && (label = (RsColonLabel)token).isSingleProject() )
				{
					projects.add(label.getRsText());
					isProject = true;
				}
				if( !isProject )
				{
					sb.append(token.getRsText());
					sb.append(' ');
				}
			}
		}
		return sb.toString();
	}

/**
 *	Returns true if the specified string might be a view.
 */
	public
	static
	boolean
	isView
	(
		String str
	)
	{
		if( str == null )
			return false;
		// "link foo" becomes "foo" and is not a view, while "a b" or "x$y" is.
		str = Strings.CS.removeStart(str,"link ");
		if( str.indexOf(' ') >= 0 || str.indexOf('$') >= 0 )
			return true;
		return false;
			
	}

	public
	boolean
	objectIsView()
	{
		boolean ret = false;
		// Reads lookup.entry.object, so it needs an entry whose object has been set; for object
		// type 2 the answer is false without looking at the text.
		if( lookup.entry.object.type != 2 )
			return isView(getRsText());
		return ret;
	}

	public
	boolean
	specifiesSlice()
	{
		return lookup.tokenVec.specifiesSlice();
	}

	public
	boolean
	wasEscaped()
	{
		return lookup.wasEscaped;
	}

	public
	int
	getParseFlags()
	{
		return lookup.parseFlags;
	}

	public
	Enumeration<RsToken<?>>
	getTokens()
	{
		return lookup.tokenVec.elements();
	}
	
	public
	Stream<RsToken<?>>
	tokens()
	{
		return lookup.tokenVec.tokens();
	}
	
	protected
	RsTokenVector
	getTokenVec()
	{
		return lookup.tokenVec;
	}

	
	public
	int
	numTokens()
	{
		return lookup.tokenVec.size();
	}

	public
	URLspec
	getIncomingURL()
	{
		return lookup.incoming;
	}

	public
	RsResponseEntry
	getResult()
	{
		// Callers get null whenever any token is ambiguous, so they must handle a missing result.
		if( this.isAmbiguous() )
		{
			if( Debug.rs.enabled() )
				Debug.rs.println("Ambiguous results");
			return null;
		}

		return lookup.entry;
	}
}
