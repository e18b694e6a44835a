package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserPreferences;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.settings.AdminObject;

import java.util.Arrays;

public final class CommonScoring
{

	private CommonScoring()
	{

	}

	/**
	 * With no query text every candidate scores 1, so it still counts as a hit in maxIndex(),
	 * which needs a score above zero.
	 */
	private static final ScoredHit SCORED_HIT_FOR_NO_QUERY_TEXT = new ScoredHit(1, "", "");
	/**
	 * Score 0 is what maxIndex() treats as no hit at all.
	 */
	private static final ScoredHit SCORED_HIT_FOR_NO_HIT = new ScoredHit(0, "", "");

	/**
	 * Get the boosted score.
	 * 
	 * @param score
	 *            the score to be boosted
	 * @param boost
	 *            the boost amount
	 * @return score, boosted by the boost amount; score boosting does not
	 *         change a score of zero
	 */
	public static final int getBoostedScore(int score, int boost)
	{
		// Zero stays zero so a boost never turns a non-match into a hit; otherwise the result is
		// capped at 100, e.g. 95 boosted by 10 gives 100.
		if (score == 0)
		{
			return 0;
		}
		return Math.min(score + boost, 100);
	}

	/**
	 * Get the penalized score.
	 * 
	 * @param score
	 *            the score to be penalized
	 * @param penalty
	 *            the penalty amount
	 * @return score, penalized by the penalty amount; score penalizing does not
	 *         change a score of zero
	 */
	public static final int getPenalizedScore(int score, int penalty)
	{
		if (score == 0)
		{
			return 0;
		}
		// Floored at 0, e.g. 5 penalized by 10 gives 0.
		return Math.max(score - penalty, 0);
	}

	/**
	 * Get alternate searchable text for a query text relating to a user. A user
	 * may be referenced with email address formats.
	 * <ul>
	 * <li>For "@X" or "@[X]", returns X</li>
	 * <li>For "@[X" without a closing bracket, returns X</li>
	 * <li>Otherwise, returns null.</li>
	 * </ul>
	 * The query text should be converted to lower case before this call is made!
	 */
	public static final String getAltUserQueryText(String text)
	{
		if (text == null)
		{
			return null;
		}
		// "@" alone is too short to hold a name and gives null.
		if (text.length() > 1 && text.charAt(0) == '@')
		{
			// This query text looks like some kind of email address format.
			if (text.length() > 2 && text.charAt(1) == '[' && !text.equals("@[]"))
			{
				// @[username]
				// Return null if the closing bracket is not at the end of the
				// text.
				final int len = text.length();
				// Searching from index 2 skips "@[" itself; "@[bob]" gives "bob", while "@[bo]b"
				// has an inner bracket and gives null.
				int endBracket = text.indexOf(']', 2);
				if (endBracket == len - 1)
				{
					// String looks ok. Extract the TUN.
					return text.substring(2, len - 1);
				}
				if (endBracket == -1)
				{
					// Starts with [, but has no closing ]. Match on
					// everything after "@[".
					return text.substring(2);
				}
				// Closing bracket is not at the end.
				return null;
			}
			// @X ==> X
			return text.substring(1);
		}
		return null;
	}

	/**
	 * Get the UnifiedSearchSource.ScoredHit for the user.
	 * 
	 * @param principal
	 *            the user
	 * @param query
	 *            the query
	 * @return the scored hit; will not return null
	 */
	public static final ScoredHit getScore(final Principal principal, final UnifiedSearchQuery query)
	{
		return getScore(principal, query, 0);
	}

	/**
	 * Get the UnifiedSearchSource.ScoredHit for the user.
	 * 
	 * @param principal
	 *            the user
	 * @param query
	 *            the query
	 * @param boost
	 *            the optional score boost
	 * @return the scored hit; will not return null
	 */
	public static final ScoredHit getScore(final Principal principal, final UnifiedSearchQuery query, final int boost)
	{

		// Extract query text.
		String queryText = query.getText();
		if (queryText == null || "".equals(queryText.trim()))
		{
			return SCORED_HIT_FOR_NO_QUERY_TEXT;
		}

		// Put query text in lower case for the entire query (and thereby ignore
		// case for the match).
		queryText = queryText.toLowerCase();

		// Get email addresses
		String[] emailAddresses = principal.getEmailAddresses();
		if (emailAddresses == null)
		{
			emailAddresses = new String[0];
		}

		final int emailAddressCount = emailAddresses.length;
		final String encoding = principal.getEncoding();
		final String name = principal.getName();
		final String dispName = principal.getDisplayName();

		// Slot order fixes the hit property reported below: 0 encoding, 1 name, 2 display name, 3
		// first email, then the other addresses.
		int[] scores = new int[3 + emailAddressCount];

		scores[0] = getStandardScore(queryText, encoding);
		scores[1] = getStandardScore(queryText, name);
		scores[2] = getStandardScore(queryText, dispName);
		int scoreIdx = 3;

		for (int i = 0; i < emailAddressCount; i++)
		{
			if (i == 0)
			{
				scores[scoreIdx] = getStandardScore(queryText, emailAddresses[i]);
			}
			else
			{
				// Secondary addresses score lower on prefix and inner matches than the first
				// address (40/20 instead of 50/25).
				scores[scoreIdx] = getScore(queryText, emailAddresses[i], 100, 40, 20, 0);
			}
			scoreIdx++;
		}

		int maxIdx = maxIndex(scores);
		if (maxIdx < 0)
		{
			return SCORED_HIT_FOR_NO_HIT;
		}

		int maxScore = scores[maxIdx];
		maxScore = getBoostedScore(maxScore, boost);

		switch (maxIdx)
		{
		case 0:
			return new ScoredHit(maxScore, "encoding", encoding);
			
		case 1:
			return new ScoredHit(maxScore, "name", name);
			
		case 2:
			return new ScoredHit(maxScore, "displayname", dispName);
			
		case 3:
			return new ScoredHit(maxScore, "preferredemail", emailAddresses[0]);
			
		default:
			// The other email slots are numbered from 1, so index 4 reports "otheremail1".
			return new ScoredHit(maxScore, "otheremail" + (maxIdx - 3), emailAddresses[maxIdx - 3]);
		}

	}

	/**
	 * Get the UnifiedSearchSource.ScoredHit for the admin object.
	 * 
	 * @param adminObject
	 *            any admin object
	 * @param query
	 *            the query
	 * @return the scored hit; will not return null
	 */
	public static final ScoredHit getScore(final AdminObject adminObject, final UnifiedSearchQuery query)
	{
		return getScore(adminObject, query, 0);
	}

	/**
	 * Get the UnifiedSearchSource.ScoredHit for the admin object (including
	 * the admin object's own search scoring boost).
	 * 
	 * @param adminObject
	 *            any admin object
	 * @param query
	 *            the query
	 * @param boostCurrentJReq
	 *            an additional score boost
	 * @return the scored hit; will not return null
	 */
	public static final ScoredHit getScore(final AdminObject adminObject, final UnifiedSearchQuery query,
			final int boostCurrentJReq)
	{

		// Extract query text.
		String queryText = query.getText();
		if (queryText == null || "".equals(queryText.trim()))
		{
			return SCORED_HIT_FOR_NO_QUERY_TEXT;
		}

		// Put query text in lower case for the entire query (and thereby ignore
		// case for the match).
		queryText = queryText.toLowerCase();

		// Get the properties of the admin object.
		final AdminObject.BasicProperties props = AdminObject.BasicProperties.fromObject(adminObject);

		// Get the actual label.
		final String label = props.getLabel();

		// Get the display name - only do this once.
		final String displayName = props.getDisplayName();

		// Get scores for partial string matches.
		final int[] scores = new int[5];
		// A name prefix scores 40, below a label prefix at 50, and an inner hit on the name scores
		// only 5.
		scores[0] = getScore(queryText, props.getName(), 100, 40, 5, 0);
		scores[1] = getStandardScore(queryText, label);
		// If the display name equals the label, its slot stays 0, so the hit reports "label"
		// instead.
		if(!label.equals(displayName))
		{
			// Only get a score for displayname if it is different from label.
			scores[2] = getStandardScore(queryText, props.getDisplayName());
		}
		scores[3] = getScore(queryText, props.getDescription(), 100, 25, 10, 0);
		scores[4] = getScore(queryText, props.getTip(), 100, 20, 7, 0);

		// No cap is applied to this sum, so these scores can go above 100 or below 0, and a zero
		// score still gets the boost if it wins.
		int additionalBoost = boostCurrentJReq + adminObject.getSearchScoringBoost();

		// Get the best hit and return.
		switch (maxIndex(scores))
		{
		case 0:
			return new ScoredHit(scores[0] + additionalBoost, "name", props.getName());
			
		case 1:
			return new ScoredHit(scores[1] + additionalBoost, "label", props.getLabel());
			
		case 2:
			return new ScoredHit(scores[2] + additionalBoost, "displayname", displayName);
			
		case 3:
			return new ScoredHit(scores[3] + additionalBoost, "description", props.getDescription());
			
		case 4:
			return new ScoredHit(scores[4] + additionalBoost, "tip", props.getTip());
			
		}

		return SCORED_HIT_FOR_NO_HIT;

	}

	/**
	 * Get the UnifiedSearchSource.ScoredHit for the LabelName.
	 * 
	 * @param labelName
	 *            the LabelName
	 * @param query
	 *            the query
	 * @param boostFavProj
	 *            boost if the project is favorite
	 * @param boostCurrentJreqProjects
	 *            boost if the project is part of the current JRequest
	 * @return the scored hit; will not return null
	 */
	public static final ScoredHit getScore(final LabelName labelName, final UnifiedSearchQuery query,
			final boolean boostFavProj, final boolean boostCurrentJreqProjects)
	{

		// Extract query text.
		String queryText = query.getText();
		if (queryText == null || "".equals(queryText.trim()))
		{
			return SCORED_HIT_FOR_NO_QUERY_TEXT;
		}

		final Project labelNameProj = labelName.getProject();

		// Put query text in lower case for the entire query (and thereby ignore
		// case for the match).
		queryText = queryText.toLowerCase();

		// Slots: 0 short name, 1 rapid selector format, 2 compact format, 3 description.
		final int[] scores = new int[4];
		scores[0] = getStandardScore(queryText, labelName.getShortName(labelNameProj));
		scores[1] = getStandardScore(queryText, labelName.getRapidSelectorFormat(labelNameProj));
		scores[2] = getStandardScore(queryText, labelName.getCompactRapidSelectorFormat(labelNameProj));
		scores[3] = getScore(queryText, labelName.getDescription(), 100, 25, 10, 0);

		final int maxIdx = maxIndex(scores);
		int maxScore;
		if (maxIdx < 0)
		{
			maxScore = 0;
		}
		else
		{
			maxScore = scores[maxIdx];
			
			if (labelNameProj != null)
			{
				if (boostFavProj && labelNameProj.isFavorite(query.getContext()))
				{
					maxScore = getBoostedScore(maxScore, 10);
				}
				
				CJournalRequest jrequest = query.getContext().getDefaultJournalRequest();
				// A default request that includes all projects gives no boost, since every project
				// would match.
				if (boostCurrentJreqProjects && !jrequest.includesAllProjects() && Arrays.asList(jrequest.getProjects()).contains(labelNameProj))
				{
					// Both boosts can apply, e.g. 50 + 10 + 11 gives 71, capped at 100.
					maxScore = getBoostedScore(maxScore, 11);
				}
			}
		}

		// The inactive penalty is applied after any boosts, e.g. 100 boosted stays 100, then drops
		// to 90.
		if (!labelName.isActive())
		{
			maxScore = getPenalizedScore(maxScore, 10);
		}

		switch (maxIdx)
		{
		case 0:
			return new ScoredHit(maxScore, "name", labelName.getShortName());
			
		case 1:
			// The value shown is the full rapid selector format the hit was on.
			return new ScoredHit(maxScore, "rs", labelName.getRapidSelectorFormat(labelNameProj));
			
		case 2:
			return new ScoredHit(maxScore, "compactrs", labelName.getCompactRapidSelectorFormat());
			
		case 3:
			return new ScoredHit(maxScore, "description", labelName.getDescription());
			
		default:
			return SCORED_HIT_FOR_NO_HIT;
		}
	}

	/**
	 * Get the UnifiedSearchSource.ScoredHit for the project.
	 * 
	 * @param project
	 *            the project
	 * @param query
	 *            the query
	 * @return the scored hit; will not return null
	 */
	public static final ScoredHit getScore(final Project project, final UnifiedSearchQuery query)
	{
		return getScore(project, query, false);
	}

	/**
	 * Get the UnifiedSearchSource.ScoredHit for the project.
	 * 
	 * @param project
	 *            the project
	 * @param query
	 *            the query
	 * @param boostFav
	 *            boosts favorites
	 * @return the scored hit; will not return null
	 */
	public static final ScoredHit getScore(final Project project, final UnifiedSearchQuery query,
			final boolean boostFav)
	{

		// Extract query text.
		String queryText = query.getText();
		if (queryText == null || "".equals(queryText.trim()))
		{
			return SCORED_HIT_FOR_NO_QUERY_TEXT;
		}

		// Put query text in lower case for the entire query (and thereby ignore
		// case for the match).
		queryText = queryText.toLowerCase();

		final int[] scores = new int[3];
		scores[0] = getStandardScore(queryText, project.getName());
		scores[1] = getStandardScore(queryText, project.getDisplayName());
		scores[2] = getScore(queryText, project.getDescription(query.getContext()), 100, 25, 10, 0);

		final int maxIdx = maxIndex(scores);
		int maxScore;
		if (maxIdx < 0)
		{
			maxScore = 0;
		}
		else
		{
			maxScore = scores[maxIdx];

			if (boostFav && project.isFavorite(query.getContext()))
			{
				maxScore = getBoostedScore(maxScore, 10);
			}
		}

		if (!project.isActive())
		{
			maxScore = getPenalizedScore(maxScore, 10);
		}

		switch (maxIdx)
		{
		case 0:
			return new ScoredHit(maxScore, "name", project.getName());
		case 1:
			return new ScoredHit(maxScore, "displayname", project.getDisplayName());

		case 2:
			return new ScoredHit(maxScore, "description", project.getDescription(query.getContext()));

		default:
			return SCORED_HIT_FOR_NO_HIT;
		}
	}

	/**
	 * Get the UnifiedSearchSource.ScoredHit for the User (email addresses are
	 * only matched with visibility permission).
	 * 
	 * @param user
	 *            the user
	 * @param query
	 *            the query
	 * @return the scored hit; will not return null
	 */
	public static final ScoredHit getScore(final User user, final UnifiedSearchQuery query)
	{
		return getScore(user, query, false);
	}

	/**
	 * Get the UnifiedSearchSource.ScoredHit for the User (email addresses are
	 * only matched with visibility permission).
	 * 
	 * @param user
	 *            the user
	 * @param query
	 *            the query
	 * @param boostFollower
	 *            boosts users followed by the current user
	 * @return the scored hit; will not return null
	 */
	public static final ScoredHit getScore(final User user, final UnifiedSearchQuery query, final boolean boostFollower)
	{

		// Extract query text.
		String queryText = query.getText();
		if (queryText == null || "".equals(queryText.trim()))
		{
			return SCORED_HIT_FOR_NO_QUERY_TEXT;
		}

		// Put query text in lower case for the entire query (and thereby ignore
		// case for the match).
		queryText = queryText.toLowerCase();

		String[] emailAddresses;
		// Email addresses are matched only with visibility permission; without it the list is
		// empty, so no email slot exists.
		final boolean lookupOk = query.getContext().getSecurityManager().checkPermissionQ(Permission.VISIBILITY);
		if (lookupOk)
		{
			emailAddresses = user.getUserPreferences().getEmailAddresses();
		}
		else
		{
			emailAddresses = new String[0];
		}
		
		// Get query text without email prefix.
		final String altQueryText = getAltUserQueryText(queryText);
		
		final int emailAddressCount = emailAddresses.length;

		final Context context = query.getContext();
		final UserPreferences userPrefs = user.getUserPreferences();
		final String name = user.getName();
		final String dispName = user.getDisplayName();
		final String desc = userPrefs.getDescription();
		final String org;
		if(user.getUserPermissions(context).canSeeProfileDetails())
		{
			// Only do the lookup if profile details may be seen.
			org = userPrefs.getProperties(context).getProperty("profile_org_name");
		}
		else
		{
			org = null;
		}

		// Slots: 0 name, 1 display name, 2 organization, 3 description, then email addresses from
		// index 4.
		int[] scores = new int[4 + emailAddressCount];

		scores[0] = getStandardScore(queryText, name);
		scores[1] = getStandardScore(queryText, dispName);
		scores[2] = getScore(queryText, org, 100, 41, 21, 0);
		scores[3] = getScore(queryText, desc, 100, 30, 15, 0);
		if(altQueryText != null)
		{
			// The query text appears to be a user TUN email address format. So
			// check for a matching TUN.
			scores[0] = Math.max(scores[0], getBoostedScore(getStandardScore(altQueryText, name), 10));
			scores[1] = Math.max(scores[1], getStandardScore(altQueryText, dispName));
		}
		if(lookupOk)
		{
			int scoreIdx = 4;
			for (int i = 0; i < emailAddressCount; i++)
			{
				if (i == 0)
				{
					scores[scoreIdx] = getStandardScore(queryText, emailAddresses[i]);
					if(altQueryText != null)
					{
						// Also match the user TUN search against the primary
						// email address.
						scores[scoreIdx] = Math.max(scores[scoreIdx], getStandardScore(altQueryText, emailAddresses[i]));
					}
				}
				else
				{
					scores[scoreIdx] = getScore(queryText, emailAddresses[i], 100, 40, 20, 0);
					if(altQueryText != null)
					{
						// Also match the user TUN search against a secondary
						// email address.
						scores[scoreIdx] = Math.max(scores[scoreIdx], getScore(altQueryText, emailAddresses[i], 100, 40, 20, 0));
					}
				}
				scoreIdx++;
			}
		}

		final int maxIdx = maxIndex(scores);
		if (maxIdx < 0)
		{
			return SCORED_HIT_FOR_NO_HIT;
		}

		int maxScore = scores[maxIdx];

		// The follow boost is applied before the inactive penalty, so both can apply to the same
		// user.
		if (boostFollower && query.getContext().getUser().isFollowing(user))
		{
			maxScore = getBoostedScore(maxScore, 10);
		}
		
		if (!user.isActive())
		{
			maxScore = getPenalizedScore(maxScore, 10);
		}

		switch(maxIdx)
		{
		case 0:
			return new ScoredHit(maxScore, "name", name);
			
		case 1:
			return new ScoredHit(maxScore, "displayname", dispName);
			
		case 2:
			return new ScoredHit(maxScore, "organization", org);

		case 3:
			return new ScoredHit(maxScore, "description", desc);

		case 4:
			return new ScoredHit(maxScore, "preferredemail", emailAddresses[0]);

		default:
			return new ScoredHit(maxScore, "otheremail" + (maxIdx - 4), emailAddresses[maxIdx - 4]);

		}
	}

	/**
	 * Get scored hit for an entry.
	 * 
	 * @param entry
	 *            the entry
	 * @param query
	 *            the query
	 * @return the scored hit; will not return null
	 */
	public static final ScoredHit getScore(final Entry entry, final UnifiedSearchQuery query)
	{
		return getScore(entry, query, true);
	}

	/**
	 * Get scored hit for an entry.
	 * 
	 * @param entry
	 *            the entry
	 * @param query
	 *            the query
	 * @param boostFavs
	 *            boosts entries in favorite projects by 10 points
	 * @return the scored hit; will not return null
	 */
	public static final ScoredHit getScore(final Entry entry, final UnifiedSearchQuery query, final boolean boostFavs)
	{

		// Extract query text.
		String queryText = query.getText();
		if (queryText == null || "".equals(queryText.trim()))
		{
			return SCORED_HIT_FOR_NO_QUERY_TEXT;
		}

		// Put query text in lower case for the entire query (and thereby ignore
		// case for the match).
		queryText = queryText.toLowerCase();

		final String titleText = entry.getTitleText();

		final int score = getStandardScore(queryText, titleText);
		// A zero score returns the shared no-hit value, so the title is not reported.
		if (score == 0)
		{
			return SCORED_HIT_FOR_NO_HIT;
		}

		if (boostFavs && entry.getTractionId().getProject().isFavorite(query.getContext()))
		{
			return new ScoredHit(getBoostedScore(score, 10), "title", titleText);
		}

		return new ScoredHit(score, "title", titleText);
	}

	/**
	 * Get scored hit for an attachment.
	 * 
	 * @param attachment
	 *            the attachment
	 * @param query
	 *            the query
	 * @return the scored hit; will not return null
	 */
	public static final ScoredHit getScore(final Attachment attachment, final UnifiedSearchQuery query)
	{
		return getScore((File) attachment, query);
	}

	/**
	 * Get scored hit for a file.
	 * 
	 * @param file
	 *            the file
	 * @param query
	 *            the query
	 * @return the scored hit; will not return null
	 */
	public static final ScoredHit getScore(final File file, final UnifiedSearchQuery query)
	{

		// Extract query text.
		String queryText = query.getText();
		if (queryText == null || "".equals(queryText.trim()))
		{
			return SCORED_HIT_FOR_NO_QUERY_TEXT;
		}

		// Put query text in lower case for the entire query (and thereby ignore
		// case for the match).
		queryText = queryText.toLowerCase();

		final String fileName = file.getFilename();

		final int score = getStandardScore(queryText, fileName);
		if (score == 0)
		{
			return SCORED_HIT_FOR_NO_HIT;
		}

		return new ScoredHit(score, "filename", fileName);
	}

	/**
	 * Get scored hit for a String fragment which potentially constitutes the
	 * full searchable string.
	 * 
	 * @param hitText
	 *            the fragment which is considered to be the complete hit text
	 * @param query
	 *            the query
	 * @param fieldName
	 *            the field name of the hit
	 * @return the scored hit; will not return null
	 */
	public static final ScoredHit getScore(final String hitText, final UnifiedSearchQuery query, final String fieldName)
	{

		// Extract query text.
		String queryText = query.getText();
		if (queryText == null || "".equals(queryText.trim()))
		{
			return SCORED_HIT_FOR_NO_QUERY_TEXT;
		}

		// Put query text in lower case for the entire query (and thereby ignore
		// case for the match).
		queryText = queryText.toLowerCase();

		return new ScoredHit(getStandardScore(queryText, hitText), fieldName, hitText);
	}

	/**
	 * Get the "standard" score which gives:
	 * <ul>
	 * <li>100: exact match</li>
	 * <li>50: hit prefix matches</li>
	 * <li>up to 25: other partial match</li>
	 * <li>0: no match</li>
	 * </ul>
	 * 
	 * @param queryText
	 *            the query text; must not be mixed case
	 * @param candidateText
	 *            the candidate text to search
	 * @return the standard score
	 */
	public final static int getStandardScore(String queryText, String candidateText)
	{
		return getScore(queryText, candidateText, 100, 50, 25, 0);
	}

	/**
	 * Get the predefined complete, partial match score.
	 * 
	 * @param queryText
	 *            the query text; must not be mixed case
	 * @param candidateText
	 *            the candidate text to search
	 * @param completeMatchScore
	 *            score for a complete match
	 * @param prefixOnlyMatchScore
	 *            score for a prefix match only
	 * @param otherPartialMatchScore
	 *            score for a non-prefix, partial match
	 * @param noMatchScore
	 *            score for no match
	 * @return the score
	 */
	public final static int getScore(String queryText, String candidateText, int completeMatchScore,
			int prefixOnlyMatchScore, int otherPartialMatchScore, int noMatchScore)
	{
		// Null or empty candidates never match; queryText must already be lower case, since only
		// the candidate is lowercased here.
		if (candidateText == null || "".equals(candidateText))
		{
			return noMatchScore;
		}

		// Put candidate text in lower case for the query portion (and thereby
		// ignore case for the match).
		candidateText = candidateText.toLowerCase();

		// Get the position of the match (if any).
		final int findPosition = candidateText.indexOf(queryText);

		// Calculate the score based on the position of match.
		if (findPosition == 0)
		{
			// Prefix match.
			if (candidateText.length() == queryText.length())
			{
				// Complete hit.
				return completeMatchScore;
			}
			// Not a complete hit (but there was a prefix hit).
			return prefixOnlyMatchScore;
		}

		if (findPosition > 0)
		{
			// Internal hit.
			return otherPartialMatchScore;
		}
		
		// When the query is not a substring, its letters may still appear in order with gaps; this
		// gives at most the partial score.
		return getInOrderScore(queryText, candidateText, otherPartialMatchScore, noMatchScore);
	}

	/**
	 * Returns the first index holding the highest positive score, or -1 when all scores are 0 or
	 * less; on ties the earlier slot wins.
	 */
	public final static int maxIndex(int[] scores)
	{
		int max = 0;
		int maxIdx = -1;
		for (int i = 0; i < scores.length; i++)
		{
			if (scores[i] > max)
			{
				max = scores[i];
				maxIdx = i;
			}
		}
		return maxIdx;
	}
	
	private final static int getInOrderScore(final String queryText, final String candidateText, int otherPartialMatchScore, int noMatchScore)
	{
		// Initially preset score to raw other partial match score.
		int score = otherPartialMatchScore;
		
		final int len = queryText.length();
		int lastFoundIdx = -1; // starting point for looking for next char (next found index will be last found index + 1)
		// Stops early once the penalties bring the score down to the no-match level.
		for(int i = 0; i < len && score > noMatchScore; i++)
		{
			char nextChar = queryText.charAt(i);
			int thisFoundIdx = candidateText.indexOf(nextChar, lastFoundIdx + 1);
			if(thisFoundIdx == -1)
			{
				// Query character not found, return no match score.
				return noMatchScore;
			}
			
			// The candidate gets penalized for the characters skipped over
			// between this match and the previous one.
			int posDiff = thisFoundIdx - lastFoundIdx - 1;
			// For example, "ac" against "abc" skips one character: 25 - 1 = 24.
			score -= getInOrderScorePenalty(posDiff);
			
			// Next character to be found must be in position greater than this
			// one.
			lastFoundIdx = thisFoundIdx;
			
		}

		// Return the score, but not less than the no match score.
		return Math.max(score, noMatchScore);
	}
	
	/**
	 * Penalties are triangular numbers for gaps up to 5 (1, 3, 6, 10, 15); any larger gap costs
	 * 21.
	 */
	private final static int getInOrderScorePenalty(final int distanceBetweenMatchedCharacters)
	{
		if(distanceBetweenMatchedCharacters <= 0)
		{
			return 0;
		}
		switch(distanceBetweenMatchedCharacters)
		{
		case 1: return 1;
		case 2: return 3;
		case 3: return 6;
		case 4: return 10;
		case 5: return 15;
		default: return 21;
		}
	}

}
