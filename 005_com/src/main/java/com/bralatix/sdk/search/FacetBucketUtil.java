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
 * <p>Contains utility methods related to {@link FacetBucket facet buckets}, allowing the translation of ids to
 * names and simply humanly reading values.</p>
 */
public abstract class FacetBucketUtil
{

  /**
   * Hours per day, used for the {@link #FORMATTED_DURATION_UNIT_SIZES} array.
   */
  private static final int FORMATTED_DURATION_UNIT_HOURS_PER_DAY = 24;

  /**
   * Days per week, used for the {@link #FORMATTED_DURATION_UNIT_SIZES} array.
   */
  private static final int FORMATTED_DURATION_UNIT_DAYS_PER_WEEK = 7;

  /**
   * Weeks per year, used for the {@link #FORMATTED_DURATION_UNIT_SIZES} array.
   */
  private static final int FORMATTED_DURATION_UNIT_WEEKS_PER_YEAR = 52;

  /**
   * time durations in various scales, in milliseconds
   */
  private static final long[] FORMATTED_DURATION_UNIT_SIZES = {
      1, // 1ms
      1000, // 1s
      60 * 1000, // 1m
      60 * 60 * 1000, // 1h
      FORMATTED_DURATION_UNIT_HOURS_PER_DAY * 60 * 60 * 1000, // 1d
      FORMATTED_DURATION_UNIT_DAYS_PER_WEEK * FORMATTED_DURATION_UNIT_HOURS_PER_DAY * 60 * 60 * 1000, // 1w
      FORMATTED_DURATION_UNIT_WEEKS_PER_YEAR * FORMATTED_DURATION_UNIT_DAYS_PER_WEEK
          * FORMATTED_DURATION_UNIT_HOURS_PER_DAY * 60 * 60 * 1000L // 1y
  };

  /**
   * abbreviations of the units in {@link #FORMATTED_DURATION_UNIT_SIZES}
   */
  private static final String[] FORMATTED_DURATION_UNIT_ABBREVIATIONS = {
      "ms", "s", "m", "h", "d", "w", "y"
  };

  /**
   * <p>Determines if the {@link FacetBucket}'s field name is the project field.</p>
   * 
   * @param fieldName
   * @return
   */
  public static final boolean isProjectFacet(final String fieldName)
  {
    return "p".equals(fieldName);
  }

  /**
   * <p>Determines if the {@link FacetBucket}'s field name is the label field.</p>
   * 
   * @param fieldName
   * @return
   */
  public static final boolean isLabelFacet(final String fieldName)
  {
    return "label".equals(fieldName);
  }

  /**
   * <p>Determines if the {@link FacetBucket}'s field name is the author field.</p>
   * 
   * @param fieldName
   * @return
   */
  public static final boolean isAuthorFacet(final String fieldName)
  {
    return "authorid".equals(fieldName);
  }

  /**
   * <p>Determines if the {@link FacetBucket}'s field name is one of the type fields.</p>
   * 
   * @param fieldName
   * @return
   */
  public static final boolean isTypeFacet(final String fieldName)
  {
    return "type".equals(fieldName) || "_class_s".equals(fieldName);
  }

  /**
   * <p>Determines if the {@link FacetBucket}'s field name is the status field.</p>
   * 
   * @param fieldName
   * @return
   */
  public static final boolean isStatusFacet(final String fieldName)
  {
    return "status".equals(fieldName);
  }

  /**
   * Matches "projectid" and "milestoneid" exactly, and any name that contains "tractionid" and
   * ends with "_l". A null fieldName throws at contains.
   */
  public static final boolean isEntryId(final String fieldName)
  {
    return "projectid".equals(fieldName) || "milestoneid".equals(fieldName)
        || (fieldName.contains("tractionid") && fieldName.endsWith("_l"));
  }

  /**
   * <p>Determines if the {@link FacetBucket}'s field name is the assignee, owner, member, or editor field.</p>
   * 
   * @param fieldName
   * @return True if the field name is a user id, false otherwise.
   */
  public static final boolean isUserId(final String fieldName)
  {
    return "assigneeid".equals(fieldName) || "ownerid".equals(fieldName) || "memberid".equals(fieldName)
        || "editorid".equals(fieldName);
  }

  /**
   * These fields hold hours, formatted by getFormattedDuration.
   */
  public static final boolean isTimeInHours(final String fieldName)
  {
    return "estimate".equals(fieldName) || "duration".equals(fieldName);
  }

  /**
   * <p>Gets the display name of the given facet field name and its value.</p>
   * 
   * @param fieldName
   *          The facet field name, which selects how the value is translated.
   * @param bucketValue
   *          Used to format the {@link FacetBucket}'s {@link FacetBucket#getName() name}.
   * @return The display name. If the field name is not known, returns the value of the facet bucket.
   */
  public static final String getFacetBucketDisplayName(final Context context, final String fieldName,
      final String bucketValue)
  {
    // The checks run in this order and the first match decides the translation. An author field
    // also matches no later test, but the order still matters if names overlap.
    if (isProjectFacet(fieldName))
    {
      return getProjectDisplayName(context, bucketValue);
    }
    if (isLabelFacet(fieldName))
    {
      return getLabelNameDisplayName(context, bucketValue);
    }
    if (isAuthorFacet(fieldName))
    {
      return getUserDisplayName(context, bucketValue);
    }
    if (isTypeFacet(fieldName))
    {
      return getDocumentType(context, bucketValue);
    }
    if (isStatusFacet(fieldName))
    {
      return getDocumentStatusDisplayText(context, bucketValue);
    }
    if (isUserId(fieldName))
    {
      return getUserDisplayName(context, bucketValue);
    }
    if (isEntryId(fieldName))
    {
      return getEntryTitle(context, bucketValue);
    }
    if (isTimeInHours(fieldName))
    {
      return getFormattedDuration(context, bucketValue);
    }
    // An unknown field name is passed through unchanged.
    return bucketValue;
  }

  /**
   * <p>Translates the given project id into the project's display name.</p>
   * 
   * @param context
   * @param projIdSpec
   *          Specification of a project to translate.
   * @return The display name of project, null if the project is not valid, or the given spec if it is not a
   *         project id.
   */
  public static final String getProjectDisplayName(final Context context, final String projIdSpec)
  {
    // -1 is the parse-failure default, so a non-numeric spec is returned as it is, and the literal
    // "-1" is also treated as not being an id.
    int projectId = NativeTypeConversion.string2int(projIdSpec, -1);
    if (projectId != -1)
    {
      Project project = context.getSdkFactory().createProject(context, projectId);
      if (project.isValid())
      {
        return project.getDisplayName();
      }
      else
      {
        return null;
      }
    }
    else
    {
      return projIdSpec;
    }
  }

  /**
   * <p>Translates the given label name id into the label name's display name.</p>
   * 
   * @param context
   *          The context in which are being executed.
   * @param labelNameIdSpec
   *          The id in string form of the label name to lookup.
   * @return The display name of the label name or null if the label name is not valid.
   */
  public static final String getLabelNameDisplayName(final Context context, final String labelNameIdSpec)
  {
    // An unparsable id becomes -1 and is passed on; the isValid check below then decides whether
    // it resolves.
    final LabelName ln = context.getSdkFactory().createLabelName(context,
        NativeTypeConversion.string2long(labelNameIdSpec, -1));
    if (ln.isValid())
    {
      return ln.getDisplayName(context.getDefaultJournalRequest());
    }
    else
    {
      return null;
    }
  }

  /**
   * <p>Translates the given user id into the user's display name.</p>
   * 
   * @param context
   * @param userIdSpec
   *          The id in string form of the user to lookup.
   * @return The display name of the user or null if it can't be resolved.
   */
  public static final String getUserDisplayName(final Context context, String userIdSpec)
  {
    // Quotes are removed before parsing, so a value such as "\"12\"" parses as 12. On failure the
    // parse falls back to -101.
    userIdSpec = userIdSpec.replace("\"", ""); // avoiding double quote field issues
    User user = context.getSdkFactory().createUser(NativeTypeConversion.string2int(userIdSpec, -101));
    if (user.isValid())
    {
      return user.getDisplayName();
    }
    else
    {
      return null;
    }
  }

  /**
   * <p>Translates the given {@link TractionId} into the entry's title.</p>
   * 
   * @param context
   * @param fqidSpec
   *          The string form of {@link TractionId} to load.
   * @return "?" if the fqid is invalid or the entry can't be loaded.
   */
  public static final String getEntryTitle(final Context context, final String fqidSpec)
  {
    // An unparsable spec becomes -1; an invalid id and a failed load both give "?" rather than
    // null.
    TractionId id = context.getSdkFactory().createTractionId(context, NativeTypeConversion.string2long(fqidSpec, -1));
    if (id.isValid())
    {
      try
      {
        return context.getJournal().getEntry(id, context.getDefaultJournalRequest()).getTitleText();
      }
      catch (AuthenticationException | JournalException e)
      {
        Debug.logInfo(Debug.extsearch, e, "Failed to load an entry for an fqid " + fqidSpec);
        return "?";
      }
    }
    else
    {
      return "?";
    }
  }

  /**
   * <p>Formats a duration in hours to a more readable string.</p>
   * 
   * @param context
   *          The {@link Context} for this request.
   * @param durationHoursSpec
   *          Hours as a string.
   * @see DurationFormats#getFormattedDuration
   */
  public static final String getFormattedDuration(Context context, final String durationHoursSpec)
  {
    // An unparsable value counts as 0 hours. Only the hours slot of the array is set; the rest
    // stay 0.
    double hours = NativeTypeConversion.string2double(durationHoursSpec, 0);
    double[] times = new double[FORMATTED_DURATION_UNIT_SIZES.length];
    times[3] = hours; // the hours unit
    // Passes the largest unit index, 6 for years, as the top unit the formatter may use.
    return DurationFormats.getFormattedDuration(times, times.length - 1, FORMATTED_DURATION_UNIT_SIZES,
        FORMATTED_DURATION_UNIT_ABBREVIATIONS);
  }

  /**
   * <p>If an {@link EntryClass} or {@link DocumentType} exists for the given type name, the display name of the type is
   * used; otherwise, the type name string is returned.</p>
   * 
   * @param context
   * @param typeName
   *          The string form of {@code _class_s}.
   * @return The display name.
   */
  public static final String getDocumentType(final Context context, final String typeName)
  {
    // A search DocumentType takes precedence over an EntryClass with the same name.
    DocumentType type = ServerConfiguration.getInstance().getSearchFactory().getDocumentType(typeName);
    if (type != null)
    {
      return type.getDisplayName();
    }
    final EntryClass entryClass =
        ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(typeName);
    if (entryClass == null)
    {
      // unknown type, use raw value
      return typeName;
    }
    return entryClass.getDisplayName();
  }

  /**
   * <p>Gets the localized document status phrase for the display of the given status name.</p>
   * 
   * @param context
   * @param statusName
   *          The status name.
   * @return The localized phrase, or the status name if none is defined.
   */
  public static final String getDocumentStatusDisplayText(final Context context, final String statusName)
  {
    // The key is "status_" plus the name, for example "status_open", and the raw name is the
    // fallback.
    return i18n.core("status_" + statusName, statusName);
  }

}
