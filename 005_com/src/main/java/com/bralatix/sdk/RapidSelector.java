package com.bralatix.sdk;

import java.util.Collection;

public interface RapidSelector
{
	// [static]: Constants

	// Volumes

	public static final String VOLUME_BRIEF = "brief";
	public static final String VOLUME_FULL = "full";
	public static final String VOLUME_COMMENTS = "comments";

	// Slices

	public static final String SLICE_DAY = "day";
	public static final String SLICE_WEEK = "week";
	public static final String SLICE_MONTH = "month";
	public static final String SLICE_QUARTER = "quarter";
	public static final String SLICE_YEAR = "year";
	public static final String SLICE_ALL = "all";

	// Wildcards

	public static final char WILDCARD_ALL_CHAR = '*';
	public static final char WILDCARD_ONE_CHAR = '?';

	// General

	public static final char LABEL_NAME_QUALIFIER_DELIMITER_CHAR = ':';
	public static final String LABEL_NAME_QUALIFIER_DELIMITER = ":";
	/**
	 * This evaluates to "::". ALL_PROJECTS_QUALIFIER is "::*", ONE_PROJECT_QUALIFIER is "::?", and
	 * the two label-name prefixes add a trailing ':', for example ":::*:".
	 */
	public static final String PROJECT_QUALIFIER = LABEL_NAME_QUALIFIER_DELIMITER + LABEL_NAME_QUALIFIER_DELIMITER;
	public static final String ALL_PROJECTS_QUALIFIER = PROJECT_QUALIFIER + WILDCARD_ALL_CHAR;
	public static final String ONE_PROJECT_QUALIFIER = PROJECT_QUALIFIER + WILDCARD_ONE_CHAR;
	public static final String LABELNAME_ALL_PROJECTS_PREFIX = ALL_PROJECTS_QUALIFIER + LABEL_NAME_QUALIFIER_DELIMITER;
	public static final String LABEL_NAME_ONE_PROJECT_QUALIFIER = ONE_PROJECT_QUALIFIER + LABEL_NAME_QUALIFIER_DELIMITER;
	public static final char LABEL_NAME_CREATE_PREFIX = '+';

	// [instance]: Parsing Methods

	/**
	 * This is used to parse a LabelName from a date SELECTOR component like:
	 *
	 * 		//2000/01/local-mark
	 *
	 * or
	 *
	 * 		projectName::local-mark
	 *
	 * @throws UnrecognizedLabelException
	 */
	public LabelName parseLabelName(String pName, Project pContextProject) throws UnrecognizedLabelException;

	/**
	 * This is used to parse LabelNames from a tracl SELECTOR component like:
	 *
	 * 		//L:2000/01/local-mark,
	 * 		//L:::label-name-two,
	 * 		//L:ProjX::label-name-three
	 *
	 * or
	 *
	 * 		ProjX::local-mark
	 *
	 * @throws UnrecognizedLabelException
	 */
	public LabelName[] parseLabelNames(String pName, Project pContextProject) throws UnrecognizedLabelException;

	/**
	 * This is used to parse a ReferenceType from a REFERENCE SELECTOR component like:
	 *
	 * 		//2000/01/mynote
	 * 		//:user::myproj:mynote
	 * 		//?a[z]mp[r]+other:editor?
	 *
	 * @throws UnrecognizedLabelException
	 */
	public ReferenceType parseReferenceType(String pName, Project pContextProject) throws UnrecognizedLabelException;

	public TractionId parseTractionId(String pTractionId);

	public TractionId[] parseTractionIds(String pTractionId);

	/**
	 * @return the Traction IDs found in the literal URL or the empty array
	 */
	public TractionId[] extractTractionIds(String pLiteralUrl, CTractionUrl pCurrentEntryUrl);

	public TractionUrl processNavigation(CTractionUrl pCurrentEntryUrl, String pWidgetId);

	public String extractProjects(CTractionUrl pCurrentEntryUrl, String pTemplateUrl, Collection<String> pProjectsFound);
}
