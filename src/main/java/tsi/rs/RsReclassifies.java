/*
 * Parses a reclassify directive made of the keyword, an entry spec, then any number of operation
 * keyword and category pairs, and later writes it into the lookup's response entry. The static
 * parse runs first. It appends an RsReclassifies token to lookup.tokenVec and lets RsEntrySpec,
 * RsLiteral and RsColonLabel append their own tokens. It also keeps each category token in add or
 * rem. processBatch, also reached through modifyURL, then reads the entry spec at the next
 * position and those two lists, filling object, additions, subtractions and reclassifyAll on
 * lookup.entry.
 */
package tsi.rs;

import com.bralatix.sdk.util.log.Debug;

import java.util.Vector;

public
class RsReclassifies extends RsToken<RsReclassifies>
{
	public static final String KEYWORD = "reclassifies";
	public static final String OPERATION_KEYWORD_ADD = "add";
	public static final String OPERATION_KEYWORD_REMOVE = "rem";

	/**
	 * Category tokens taken from lookup.tokenVec in parse order; processBatch later casts each one
	 * to RsColonLabel.
	 */
	protected Vector<RsToken<?>> add = new Vector<>();
	protected Vector<RsToken<?>> rem = new Vector<>();

	// section had a .* (delimited range),so reclassify all 
	protected boolean dotstar 	= false;	

	/**
	 * Keeps the keyword as typed, so either accepted spelling round-trips in the text.
	 */
	private
	RsReclassifies
	(
		String text
	)
	{
		this.text = text;
	}
	
//
// token processing methods
//
	protected static
	int 
	parse
	(
		int tokenNum,
		String curToken,
		char [] c,
		RsLookup lookup
	)
	{
		// Count of tokens consumed; zero tells the caller the current token is not this directive.
		int r = 0;
	
		if( !curToken.equals("reclassify") && !curToken.equals(KEYWORD) )
			return r;
		if( tokenNum+1 >= lookup.numTokens )
			throw new RsSyntaxException(lookup.formatXcp(KEYWORD + " takes parameters"));

		r = 1;
		RsReclassifies	rec = new RsReclassifies(curToken);
		lookup.tokenVec.addElement(rec);
		String[] tokens = lookup.tokens;
		String tok = tokens[tokenNum + 1];

		// A trailing ".*", as in Traction123.*, is cut to Traction123 before the entry spec parse,
		// and dotstar later becomes reclassifyAll on the entry.
		if( tok.endsWith(".*") )
		{
			tok = tok.substring(0,tok.length()-2);
			if( Debug.rs.enabled() )
				Debug.rs.println("Removed .* to form " + tok);
			rec.dotstar = true;
		}

		// tok must be an entry spec
		int rp = RsEntrySpec.parse(tokenNum + 1,tok,tok.toCharArray(),lookup);
		if( rp == 0 )
			throw new RsSyntaxException(lookup.formatXcp(KEYWORD + " takes as a first parameter an entry, such as Traction123"));
		r += rp;

		// Within a message context only message types 2 and 3 may carry this directive; with no
		// context or no message the check is skipped.
		if( lookup.rsctx != null && lookup.rsctx.msg != null && lookup.rsctx.msg.getType() != 2
		&& lookup.rsctx.msg.getType() != 3 )
		{
			Debug.log.println("Denying reclassification in entry type " + lookup.rsctx.msg.getType());
			throw new RsSyntaxException(lookup.formatXcp(KEYWORD + " can only appear in reclassification entries"));
		}

		// The index is rebuilt from r after each pass, so each pass starts just past what the
		// previous one consumed; for tokenNum 0 and an entry spec that consumes one token, the
		// first pass reads token 2.
		for( int i=tokenNum + r; i<lookup.numTokens; i=tokenNum+r )
		{
			//
			// Expect:
			//	ADD Y REM|REMOVE Z
			//
			if( i+1 >= tokens.length )
				throw new RsSyntaxException(lookup.formatXcp("parameters should consist of ADD :category and [REM|REMOVE|SUB|SUBTRACT] :category"));
		
			if( Debug.rs.enabled() )
				Debug.rs.println("------------------------------" + tokens[i]);

			boolean	isAdd = false;
			if( tokens[i].equalsIgnoreCase(OPERATION_KEYWORD_ADD) )
				isAdd = true;
			else
			if( tokens[i].equalsIgnoreCase(OPERATION_KEYWORD_REMOVE) )
				isAdd = false;
			else
			if( tokens[i].equalsIgnoreCase("remove") )
				isAdd = false;
			else
			if( tokens[i].equalsIgnoreCase("sub") )
				isAdd = false;
			else
			if( tokens[i].equalsIgnoreCase("subtract") )
				isAdd = false;
			else
				throw new RsSyntaxException(lookup.formatXcp("parameters should consist of ADD :category and [REM|REMOVE|SUB|SUBTRACT] :category"));

			//
			// Create a literal for either OPERATION_KEYWORD, expect a colon-label next
			//
			r += RsLiteral.parse(i,tokens[i],null,lookup);
			rp = RsColonLabel.parsePTV(i+1,tokens[i+1],lookup);
			if( rp == 0 )
				throw new RsSyntaxException(lookup.formatXcp("ADD and [REM|REMOVE] must be followed by a valid category: " + tokens[i+1]));

			r += rp;

			// Relies on parsePTV having appended the category token last, so lastElement is the
			// category and not the operation literal.
			if( isAdd )
				rec.add.addElement(lookup.tokenVec.lastElement());
			else
				rec.rem.addElement(lookup.tokenVec.lastElement());
		}

		return r;
	}

	// we label each as RECLASSIFIES
	@Override
	protected
	int
	processBatch
	(
		int tokenNum,	// current token being processed
		RsLookup lookup
	)
	{
		
		//
		// The token after the keyword must be the entry spec
		//

		lookup.entry.type = RsResponseEntry.DIR_RECLASSIFIES;

		// The entry type has already been set, and it stays set even when this returns 0 because
		// the next token is not an entry spec.
		RsToken<?> next = lookup.tokenVec.elementAt(tokenNum + 1);
		if( !( next instanceof RsEntrySpec ) )
			return 0;

		lookup.entry.object = ((RsEntrySpec)next).get();
		// An entry spec without a project falls back to the lookup's default project, and the same
		// fallback is applied to every category below.
		if( lookup.entry.object.projectName == null )
			lookup.entry.object.projectName = lookup.getDefaultProjectName();
		
		try
		{
			lookup.entry.additions 		= new Vector<RsProjectTypeValue>();
			lookup.entry.subtractions 	= new Vector<RsProjectTypeValue>();

			RsProjectTypeValue ptv;
			int	sz = add.size();
			for( int i=0; i<sz; i++ )
			{
				ptv = ((RsColonLabel)add.elementAt(i)).get();
				if( ptv.projectName == null )
					ptv.projectName = lookup.getDefaultProjectName();
				if( ptv.action == 101 )
					lookup.checkCreateNewLabelNameX(ptv);	
				lookup.entry.additions.addElement(ptv);
			}
			sz = rem.size();
			for( int i=0; i<sz; i++ )
			{
				ptv = ((RsColonLabel)rem.elementAt(i)).get();
				if( ptv.projectName == null )
					ptv.projectName = lookup.getDefaultProjectName();
				if( ptv.action == 101 )
					lookup.checkCreateNewLabelNameX(ptv);
				lookup.entry.subtractions.addElement(ptv);
			}
			lookup.entry.reclassifyAll = dotstar;
		}
		catch( ClassCastException xcp )
		{
			// A collected token that is not an RsColonLabel ends processing with 0, leaving
			// additions or subtractions holding whatever was added before it.
			return 0;
		}

		// Returns the size of the whole token vector rather than a count of this directive's own
		// tokens.
		return lookup.tokenVec.size();
	}
	
	// we label each as RECLASSIFIES
	@Override
	protected
	int
	modifyURL
	(
		int tokenNum,	// current token being processed
		RsLookup lookup
	)
	{
			// process the batch if there
			return processBatch(tokenNum,lookup);		
	}
}
