/*
 * Recognises entry-spec tokens such as 12, 12.3, 12@3 and 12$intro, a project prefix as in
 * docs12.3, the leading-separator forms @5 and $intro, and one '-' suffix as in 12.3-4. parse
 * appends to lookup.tokenVec an RsEntrySpec holding one RsProjectEntryID candidate per matched
 * project, and get() and the text getters read the first candidate. processBatch and modifyURL
 * then look at the following tokens to build a subject-verb-object entry, or write the candidate
 * into lookup.mods, lookup.entry and lookup.url.
 */
package tsi.rs;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import tsi.util.TsiScoredEntry;
import tsi.util.TsiScoredVector;
import tsi.util.TsiSortedVector;
import tsi.util.i18nUtil;

/***********************************************************************
Class: RsEntrySpec
Description: Represents any possible id which may be present in the token list.

*/
public class RsEntrySpec extends RsToken<RsProjectEntryID>
{
	// ---------------------------------------------------------------------
	private RsEntrySpec(String text)
	{
		this.text = text;
	}

	// ---------------------------------------------------------------------
	protected RsProjectEntryID get()
	{
		// Requires at least one candidate in ambiguities; when several projects match, this is the
		// first one parse added.
		return ambiguities.elementAt(0);
	}
	// ---------------------------------------------------------------------
	// Returns the first matched entry spec, or the raw text if there is none.
	public String getExpandedRsText()
	{
		return (ambiguities == null || (ambiguities.size() <= 0)) ? text : get().toString();
	}
	
	/* Only handles a single match with an explicit project name;
	 * otherwise the raw text is returned.
	 */
	public String getGenericRsText(RsStringMapper mapper)
	{
		if (ambiguities != null && ambiguities.size() == 1)
		{
			RsProjectEntryID pei = get();
			if (pei.projectName != null)
				return getGenericRsText(mapper,pei.toString(),pei.projectName);
		}
		return text;
	}
	
	/* Converts the spec to a generic form by replacing the exact text of
	 * the project name with the replacement token provided by the
	 * RsStringMapper.
	 */
	public static final String getGenericRsText(RsStringMapper mapper, String idString, String projectName)
	{
		return getGenericRsText(idString,projectName,mapper.getGenericProject(projectName));
	}
	public static final String getGenericRsText(RsStringMapper mapper, String idString, Project project)
	{
		return getGenericRsText(idString,project.getName(),mapper.getGenericProject(project));
	}
	
	public static final String getGenericRsText(String idString, String projectName, String genericProjectToken)
	{
		return StringUtil.findReplace(idString,projectName,genericProjectToken);
	}

	// ---------------------------------------------------------------------
	protected static int parse(int tokenNum, String curToken, char [] c, RsLookup lookup)
	{
		// 'this' counts as consumed (1) yet adds no token; 0 means the token is rejected.
		if (curToken.equals("this"))
			return 1;	// wild spec
		
		boolean hasSuffix = false;
		int sep = 0;
		String tok = null;
		
		// split off a suffix after a single '-', for instance: tech-cas
		if	((sep = curToken.indexOf('-')) != -1)
		{
			// Rejecting a second '-' means the suffix holds none, so parsing it recurses only one
			// level.
			if (curToken.indexOf('-',sep+1) != -1)
				return 0;
			hasSuffix = true;
			tok = curToken.substring(0,sep);
			c = tok.toCharArray();
		}
		else
			tok = curToken;

		int dot = -1;
		int at = -1;
		int doll = -1;
		boolean hasNumber = false;
		boolean hasID = false;
		int projNameEnd = 0;
		// parse some numbers.
		for (int j = 0; j < c.length; j++)
		{
			if ('0' <= c[j] && c[j] <= '9')
			{
				if (hasNumber == false)
				{
					hasNumber = true;
					projNameEnd = j;
				}
			}
			else
			{
				switch (c[j])
				{
					// Seeing all three separator kinds ends the scan with hasNumber false; the
					// check below then rejects the token unless a '$' name has set hasID.
					case '$': 
						if (at != -1 && dot != -1)
						{
							hasNumber = false;
							j = c.length;
						}
						else
							doll = j;
						break;
					case '.':
						if (at != -1 && doll != -1)
						{
							hasNumber = false;
							j = c.length;
						}
						else
							dot = j;
						break;
					case '@':
						if (dot != -1 && doll != -1)
						{
							hasNumber = false;
							j = c.length;
						}
						else
							at = j;
						break;
					default:
						if (hasNumber)
							hasNumber = false;
						// A letter after '$' marks a named section, as in 12$intro.
						if (doll != -1)
							hasID = true;
						break;
				}
			}
		}
		// Only tokens ending in digits, or with a name after '$', go on: 12$intro passes, while
		// docs and 12.x fail.
		if (!hasNumber && (!hasID || doll == -1))
			return 0;
		// weed out combinations
		// keep only the first of '$' and '.'
		if (doll >= 0 && dot >= 0)
		{
			if (doll > dot) doll = -1;
			else dot = -1;
		}
			
		// position of the separator, as in 2.7 or 23$
		int split = Math.max(dot, Math.max(at, doll));
		// A leading '@' or '$' gives a spec with no project and entry -1: @5 yields id 5 and type
		// 2; $intro yields section intro and type 4.
		boolean relative = (at == 0 || doll == 0); 
		if (relative)
		{
			try
			{
				int id;
				String sectionid;
				int type;
				if (at == 0)
				{
					// Forms such as @5.2 pass the scan but fail to parse here and return 0.
					id = Integer.valueOf(tok.substring(1)).intValue();
					sectionid = "";
					type = 2;
				}
				else
				{
					id = -1;
					sectionid = tok.substring(1);
					type = 4;
				}
				RsEntrySpec res = new RsEntrySpec(tok);
				RsProjectEntryID pei = new RsProjectEntryID();
				pei.type = type;
				pei.projectName = null;
				pei.entry = -1;
				pei.id = id;
				pei.sectionid = sectionid;
				res.ambiguities.addElement(pei);
				lookup.tokenVec.addElement(res);
				if (!hasSuffix)
					return 1;
				String suffix;
				// report.101-rm => report.101 + -rm
				suffix = curToken.substring(sep+1);
				int suffixResult = 0;
				RsLiteral.parse(tokenNum,"-",null,lookup);
				// A failing parse of the '-'-free suffix returns 0 before adding anything, so the
				// two last tokens are exactly the ones to drop.
				suffixResult = parse(tokenNum,suffix,suffix.toCharArray(),lookup);
				// if the suffix fails, drop both the '-' literal and this spec
				if (suffixResult == 0)
				{
					lookup.tokenVec.removeLastElement();
					lookup.tokenVec.removeLastElement();
					return 0;
				}
				return 1;
			}
			catch (NumberFormatException xcp)
			{
				return 0;
			}
		}

		// figure out the indicated project name.
		String project = null;
		String entry = null;
		String id = null;
		int entryNum = -1;
		int idNum = -1;
		// identifies type of spec using positions of . @ or $
		// 1 == entry or entry.id
		// 2 == entry@id
		// 3 == entry.id where the id starts with 0
		// 4 == entry$section
		int type = at != -1 ? 2
							: doll != -1 ? 4
										 : 1;
		
		// The project is the text before the last digit run, or null when the token starts with a
		// digit: docs12.3 gives docs, 12.3 gives null.
		project = projNameEnd == 0 ? null : new String(c,0,projNameEnd);
		if (split != -1)
		{
			id = new String(c,split+1,c.length-split-1);
			// entry spans from the project end to the rightmost separator; in a.5 the separator
			// comes before the digits, so entry is empty and parsing fails.
			entry = new String(c,projNameEnd,split > projNameEnd ? split-projNameEnd : 0);
			try
			{
				// A '$' part is a section name and is not parsed as a number; 12.3 gives entryNum
				// 12 and idNum 3.
				if (doll == -1)
					idNum = Integer.valueOf(id).intValue();
				entryNum = Integer.valueOf(entry).intValue();
			}
			catch (NumberFormatException xcp)
			{
				return 0;
			}
		}
		else
		{
			// no entry id - only parse out entry number
			entry = new String(c,projNameEnd,c.length-projNameEnd);
			try
			{
				entryNum = Integer.valueOf(entry).intValue();
			}
			catch (NumberFormatException xcp)
			{
				return 0;
			}
		}
		// 12.05 becomes type 3, with idNum 5 while id keeps the text 05.
		if (type == 1 && id != null && id.startsWith("0"))
			type = 3;
		// Without a project prefix there is one candidate; processBatch or modifyURL fills in the
		// default project.
		if (project == null)
		{
			RsProjectEntryID pei = null;
			if (doll != -1)
				pei = new RsProjectEntryID(null,entryNum,id);
			else
				pei = new RsProjectEntryID(null,entryNum,idNum);
			pei.type = type;
			RsEntrySpec res = new RsEntrySpec(tok);
			res.ambiguities.addElement(pei);
			lookup.tokenVec.addElement(res);
			if (hasSuffix)
			{
				String suffix;
				// report.101-rm => report.101 + -rm
				suffix = curToken.substring(sep+1);
				int suffixResult = 0;
				RsLiteral.parse(tokenNum,"-",null,lookup);
				suffixResult = parse(tokenNum,suffix,suffix.toCharArray(),lookup);
				// if the suffix fails, drop both the '-' literal and this spec
				if (suffixResult == 0)
				{
					lookup.tokenVec.removeLastElement();
					lookup.tokenVec.removeLastElement();
					return 0;
				}
			}
			return 1;
		}
		else
		{
						
			if (Debug.rs.enabled())
				Debug.rs.println("RsEntrySpec.getProjectMatches: ",project," (latin=",
					Boolean.valueOf(i18nUtil.isBasicLatin(project)),")");
			TsiScoredVector<RsListDataElement<RsListDataElement<RsListEntry>>> matches
				= lookup.listdata.getProjectMatches(project,null,null,false);
			int sz = matches.size();
			Debug.rs.println("RsEntrySpec.getProjectMatches: matches=",matches);
			// An unknown project name rejects the token.
			if (sz == 0)
				return 0;
			
			TsiScoredEntry<RsListDataElement<RsListDataElement<RsListEntry>>> item;
			RsEntrySpec res = new RsEntrySpec(tok);
			TsiSortedVector<TsiScoredEntry<RsListDataElement<RsListDataElement<RsListEntry>>>>.Iterator iter = matches.begin();
			String fullProject;
			
			while (iter.isValid())
			{
				item = iter.current();
				fullProject = item.getItem().key;

				RsProjectEntryID pei = null;
				if (doll != -1)
					pei = new RsProjectEntryID(fullProject,entryNum,id);
				else
					pei = new RsProjectEntryID(fullProject,entryNum,idNum);
				pei.type = type;
				res.ambiguities.addElement(pei);
				
				// A score of 100 stops the loop after adding that candidate, dropping any later
				// matches.
				if (item.getScore() == 100)
					break;
				iter.next();
			}

			lookup.tokenVec.addElement(res);
			if (hasSuffix)
			{
				String suffix;
				// report.101-rm => report.101 + -rm
				suffix = curToken.substring(sep+1);
				int suffixResult = 0;
				RsLiteral.parse(tokenNum,"-",null,lookup);
				suffixResult = parse(tokenNum,suffix,suffix.toCharArray(),lookup);
				// if the suffix fails, drop both the '-' literal and this spec
				if (suffixResult == 0)
				{
					lookup.tokenVec.removeLastElement();
					lookup.tokenVec.removeLastElement();
					return 0;
				}
			}
			return 1;
		}
	}

	// ---------------------------------------------------------------------
	protected int processBatch(int tokenNum, RsLookup lookup)
	{
		// Expects a token at tokenNum+1 in tokenVec.
		RsToken t = (RsToken<?>) lookup.tokenVec.elementAt(tokenNum + 1);
		if (t instanceof RsVerb)
		{
			RsToken p = (RsToken<?>) lookup.tokenVec.elementAt(tokenNum + 2);
			if (p instanceof RsEntrySpec)
			{
				RsVerb v = (RsVerb)t;
				RsEntrySpec o = (RsEntrySpec)p;
				// The pattern spec verb spec forms a type-3 entry and returns 3 for the three
				// tokens. The entry holds the same RsProjectEntryID objects, so default project
				// names are also written into the candidates of these tokens.
				lookup.entry.type = 3;
				lookup.entry.subject = get();
				lookup.entry.verb = v.get();
				lookup.entry.object = o.get();
				if (lookup.entry.subject.projectName == null)
					lookup.entry.subject.projectName = lookup.getDefaultProjectName();
				if (lookup.entry.object.projectName == null)
					lookup.entry.object.projectName = lookup.getDefaultProjectName();
				if (lookup.entry.verb.projectName == null)
					lookup.entry.verb.projectName = lookup.getDefaultProjectName();
				return 3;
			}
			else 
				return 0;	// not a match.
		}
		else if (t instanceof RsLiteral)
		{
			// With a '-' or 'to' literal next, lookup is left unchanged and 0 is returned.
			if (t.text.equals("-") || t.text.equalsIgnoreCase("to"))
			{
				get();
				RsToken p = (RsToken<?>) lookup.tokenVec.elementAt(tokenNum + 2);
				if (p instanceof RsEntrySpec)
					((RsEntrySpec)p).get();
				return 0;	// not a match.
			}
		}
		
		// otherwise, treat it as a link
		lookup.parseLink = true;
		return -1;
	}
	// ---------------------------------------------------------------------
	protected int modifyURL(int tokenNum, RsLookup lookup)
	{
		RsToken t;
		// A verb, '-' or 'to' next hands the whole decision to processBatch.
		if ((t = (RsToken<?>) lookup.tokenVec.elementAt(tokenNum + 1)) != null)
		{
			if (t instanceof RsVerb ||
				(t instanceof RsLiteral &&
				 (t.text.equals("-") || t.text.equalsIgnoreCase("to"))))
				return processBatch(tokenNum, lookup);
		}
		RsProjectEntryID pei = get();
		if (pei.projectName == null)
			pei.projectName = lookup.getDefaultProjectName();
		// Leading-separator specs carry entry -1 and so set no rec parameter.
		if (pei.entry != -1)
			lookup.mods.setParam("rec", pei);
		// Section specs set section and type; other types get brief=n only when no brief is set
		// yet.
		if (pei.type == 4)
		{
			lookup.mods.setParam("section",pei.toString());
			lookup.mods.setParam("type","section");
		}
		else if (lookup.mods.getParams("brief") == null)
		{
			lookup.mods.setParam("brief","n");	// make default
		}
		
		lookup.entry.object = pei;
		
		// relative and section specs are not appended
		if (pei.id != -1 && pei.type != 2 && pei.type != 4)
			lookup.url.setAppend(pei.toString());
		return 1;
	}
}
