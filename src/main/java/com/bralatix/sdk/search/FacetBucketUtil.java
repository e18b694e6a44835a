package com.bralatix.sdk.search;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.log.Debug;

/**
 * <p>Convenience for converting facet bucket values between their 
 * numeric ids (as might be found in a summary doc) and a user facing 
 * label.</p>
 * 
 */
public abstract class FacetBucketUtil {
	
	private static final int 
		FORMATTED_DURATION_UNIT_HOURS_PER_DAY = 24,
		FORMATTED_DURATION_UNIT_DAYS_PER_WEEK = 7,
		FORMATTED_DURATION_UNIT_WEEKS_PER_YEAR = 52
    ;
	// a year is counted as 52 weeks (364 days)
    private static final long[] FORMATTED_DURATION_UNIT_SIZES = {
    	1,                                    				//msec per ms
    	1000,                                				//msec per sec
    	60000,                               				//msec per min
    	3600000,                             				//msec per hr
    	FORMATTED_DURATION_UNIT_HOURS_PER_DAY		* 3600000L,	//msec per day;
    	FORMATTED_DURATION_UNIT_DAYS_PER_WEEK 		* 86400000L,	//msec per wk
    	FORMATTED_DURATION_UNIT_WEEKS_PER_YEAR 	* 604800000L	//msec per yr
    };

    private static final String[] FORMATTED_DURATION_UNIT_ABBREVIATIONS = {
        "ms",
        "s",
        "m",
        "h",
        "d",
        "w",
        "y"
    };

    
	
	/**
	 * <p>Is the given facet the the project facet?</p>
	 * 
	 * @param fieldName
	 * 	the name of the facet (which is a Json field name)
	 * @return
	 *  {@code true} if the names match
	 */
	public static final boolean isProjectFacet(final String fieldName) {
		return "p".equals(fieldName);
	}
	
	/**
	 * <p>Is the given facet the the label facet?</p>
	 * 
	 * @param fieldName
	 * 	the name of the facet (which is a Json field name)
	 * @return
	 *  {@code true} if the names match
	 */
	public static final boolean isLabelFacet(final String fieldName) {
		return "label".equals(fieldName);
	}
	
	/**
	 * <p>Is the given facet the the author facet?</p>
	 * 
	 * @param fieldName
	 * 	the name of the facet (which is a Json field name)
	 * @return
	 *  {@code true} if the names match
	 */
	public static final boolean isAuthorFacet(final String fieldName) {
		return "authorid".equals(fieldName);
	}
	
	/**
	 * <p>Is the given facet the the type facet?</p>
	 * 
	 * @param fieldName
	 * 	the name of the facet (which is a Json field name)
	 * @return
	 *  {@code true} if the names match
	 */
	public static final boolean isTypeFacet(final String fieldName) {
		return "type".equals(fieldName) || "_class_s".equals(fieldName);
	}
	
	/**
	 * <p>Is the given facet the the status facet?</p>
	 * 
	 * @param fieldName
	 * 	the name of the facet (which is a Json field name)
	 * @return
	 *  {@code true} if the names match
	 */
	public static final boolean isStatusFacet(final String fieldName) {
		return "status".equals(fieldName);
	}
	
	/**
	 * <p>Is the given facet an entry (e.g. project, milestone, other FQID).</p>
	 * 
	 * @param fieldName
	 * 	the name of the facet (which is a Json field name)
	 * @return
	 *  {@code true} if the field may contain FQIDs
	 */
	public static final boolean isEntryId(final String fieldName) {
		// Throws a NullPointerException for a null name, since contains is called on it directly.
		// Matches names such as "x_tractionid_l" that contain the text and end with "_l".
		return "projectid".equals(fieldName) || "milestoneid".equals(fieldName) || (fieldName.contains("tractionid") && fieldName.endsWith("_l"));
	}
	
	/**
	 * <p>Is the given facet one holding user IDs?</p>
	 * 
	 * @param fieldName
	 * 	the name of the facet (which is a Json field name)
	 * @return
	 *  {@code true} if the names match
	 */
	public static final boolean isUserId(final String fieldName) {
		return "assigneeid".equals(fieldName)
			|| "ownerid".equals(fieldName)
			|| "memberid".equals(fieldName)
			|| "editorid".equals(fieldName)
		;
	}
	
	/**
	 * <p>Is the given facet expressing a number of hours.</p>
	 * 
	 * @param fieldName
	 * 	the name of the facet (which is a Json field name)
	 * @return
	 *  {@code true} if the names match
	 */
	public static final boolean isTimeInHours(final String fieldName) {
		return "estimate".equals(fieldName) || "duration".equals(fieldName);
	}
	
	/**
	 * <p>Convert a facet's bucket value as returned in e.g. a summary document
	 * into a user-facing display label.  The facet name is used to determine
	 * how to do the conversion.</p>
	 * 
	 * @param context
	 * 	the current context, used when fancy lookups are needed for conversion
	 * @param fieldName
	 * 	the name of the facet whose bucket label needs to be converted
	 * @param bucketValue
	 * 	the actual value that was returned for the bucket
	 * @return
	 *  the converted form, the bucket value itself when the facet needs no conversion,
	 *  or {@code null} when a lookup finds nothing valid
	 */
	public static final String getFacetBucketDisplayName(final Context context, final String fieldName, final String bucketValue) {
		if (isProjectFacet(fieldName)) {
			return getProjectDisplayName(context, bucketValue);
		}
		if (isLabelFacet(fieldName)) {
			return getLabelNameDisplayName(context, bucketValue);
		}
		if (isAuthorFacet(fieldName)) {
			return getUserDisplayName(context, bucketValue);
		}
		// The checks run in order, so a name is handled by the first one it matches.
		if (isTypeFacet(fieldName)) {
			return getDocumentType(context, bucketValue);
		}
		if (isStatusFacet(fieldName)) {
			return getDocumentStatusDisplayText(context, bucketValue);
		}
		if (isUserId(fieldName)) {
			return getUserDisplayName(context, bucketValue);
		}
		if(isEntryId(fieldName)) {
			return getEntryTitle(context,bucketValue);
		}
		if ( isTimeInHours( fieldName ) ) {
            return getFormattedDuration(context,bucketValue);
        }
		return bucketValue;
	}
	
	/**
	 * <p>Convenience to get the display name of a project from the
	 * provided project ID.</p>
	 * 
	 * @param context
	 * 	the current context
	 * @param projIdSpec
	 * 	numeric string form of a project ID
	 * @return
	 *  the display name for that project, {@code null} if the project 
	 *  is not valid
	 * 		OR
	 *  the same string that was passed in if it's not numeric (ie., "None" or "General")
	 */
	public static final String getProjectDisplayName(
		final Context context,
		final String projIdSpec
	) {
		// Non-numeric text parses to -1 and falls through to be returned as-is. A numeric id with
		// no valid project gives null instead.
		final int projectId = NativeTypeConversion.string2int(projIdSpec, -1);
		if (projectId != -1) {
			Project project = context.getSdkFactory().createProject(projectId);
			if(project.isValid()) {
				return project.getDisplayName();
			}
			return null;
		}
		
		// it could be "None" or "General" which are valid facet values with matching entries so just return this as the label
		return projIdSpec;
	}
	
	/**
	 * <p>Convenience to get the display name of a label name from the
	 * provided label name ID.</p>
	 * 
	 * @param context
	 * 	the current context
	 * @param labelNameIdSpec
	 * 	numeric string form of a label name ID
	 * @return
	 *  the display name for that label name, {@code null} if the label 
	 *  name is not valid
	 */
	public static final String getLabelNameDisplayName(
		final Context context,
		final String labelNameIdSpec
	) {
		// Unparseable text becomes id -1, which is expected to give an invalid label name and so
		// null.
		final LabelName ln = context.getSdkFactory().createLabelName( NativeTypeConversion.string2long(labelNameIdSpec, -1) );
		if(ln.isValid()) {
			return ln.getDisplayName(context.getDefaultJournalRequest());
		}
		return null;
	}
	
	/**
	 * <p>Convenience to get the display name of a user from the
	 * provided user ID.</p>
	 * 
	 * @param context
	 * 	the current context
	 * @param userIdSpec
	 * 	numeric string form of a user ID
	 * @return
	 *  the display name for that user, {@code null} if the user 
	 *  is not valid (string2int falls back to -101)
	 */
	public static final String getUserDisplayName(
		final Context context,
		String userIdSpec
	) {
		//since wrapped in quotes...
		userIdSpec = userIdSpec.replace("\"","");
		// The bucket value may arrive wrapped in quotes, which are removed before parsing;
		// unparseable text falls back to id -101.
		final User user = context.getSdkFactory().createUser( NativeTypeConversion.string2int(userIdSpec, -101) );
		if(user.isValid()) {
			return user.getDisplayName();
		}
		return null;
	}
	
	/**
	 * <p>Convenience to get the title of an entry from the
	 * provided fqid.</p>
	 * 
	 * @param context
	 * 	the current context
	 * @param fqidSpec
	 * 	numeric string form of an fqid
	 * @return
	 *  the title for that entry, {@code ?} if the ID is not valid
	 *  or the entry could not be loaded
	 */
	public static final String getEntryTitle(final Context context, final String fqidSpec) {
		final TractionId id = context.getSdkFactory().createTractionId( NativeTypeConversion.string2long(fqidSpec, -1) );
		if(id.isValid()) {
			try {
				// Only authentication and journal failures are caught; they are logged and
				// reported as "?".
				return context.getJournal().getEntry(id,context.getDefaultJournalRequest()).getTitleText();
			} catch (AuthenticationException | JournalException e) {
				Debug.logInfo( Debug.extsearch, e, "Failed to load an entry for an fqid "+fqidSpec );
			}
		}
		return "?";
	}

	
    /**
     * Returns the formatted text of a duration given as a number of hours.
     * 
     * @param context the current context
     * @param durationHoursSpec numeric string form of the number of hours in the duration
     * @return the formatted duration
     */
    public static final String getFormattedDuration(
    	final Context context,
    	final String durationHoursSpec
    ) {
    	// Unparseable text is treated as zero hours.
    	final double hours = NativeTypeConversion.string2double(durationHoursSpec, 0.0);
        // the hours go in the hour slot of the units in FORMATTED_DURATION_UNIT_SIZES
        final double[] times = { 0, 0, 0, hours, 0, 0, 0 }; // 7
        return DurationFormats.getFormattedDuration( times, times.length - 1, FORMATTED_DURATION_UNIT_SIZES, FORMATTED_DURATION_UNIT_ABBREVIATIONS );
    }

	/**
	 * <p>Look up a document type's human readable display name from an internal
	 * representation.</p>
	 * 
	 * @param context
	 * 	the current context
	 * @param typeName
	 * 	the raw string representation of the definition type
	 * @return
	 *  the display name (which will be internationalized to the current 
	 *  user's language), the type name itself if the type is unrecognized
	 */
	public static final String getDocumentType(
		final Context context,
		final String typeName
	) {
		// Search document types take precedence over entry classes of the same name; an unknown
		// name is returned unchanged.
		final DocumentType type = 
			ServerConfiguration.getInstance().getSearchFactory().getDocumentType(typeName)
		;
		if (type != null) {
			return type.getDisplayName();
		}
		final EntryClass entryClass = ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(typeName);
		if(entryClass == null) {
			return typeName;
		}
		return entryClass.getDisplayName();
	}
	
	public static final String getDocumentStatusDisplayText(
		final Context context,
		final String statusName
	) {
		// Looks up the translation key "status_" followed by the name, and uses the raw name when
		// no translation exists.
		return i18n.core("status_" + statusName, statusName);
	}
}
