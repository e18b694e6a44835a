package com.bralatix.standardmeetings;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSettings;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.SimpleEntrySet;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.FilteringEntryIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.util.EventStartDateFilter;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.util.Collections;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Util methods for the <tt>meetings</tt> plugin.
 *
 */
public final class MeetingsUtil {
  
  // --------------------------------------------------
  //
  // Traction Entry Class Names
  // 
  // Unqualified system entry class names for meeting entries.
  //
  // --------------------------------------------------
  
  /**
   * Unqualified ({@link EntryClass#getName()}) system entry class name for
   * meeting profiles.
   */
  public static final String ENTRY_CLASS_NAME_PROFILE = "sm_profile";
	
  /**
   * Unqualified ({@link EntryClass#getName()}) system entry class name for
   * meetings.
   */
  public static final String ENTRY_CLASS_NAME_MEETING = "sm_meeting";
	
  /**
   * Unqualified ({@link EntryClass#getName()}) system entry class name for
   * meeting tasks.
   */
  public static final String ENTRY_CLASS_NAME_TASK = "sm_task";
  
  /**
   * Unqualified ({@link EntryClass#getName()}) system entry class name for
   * meeting decisions.
   */
  public static final String ENTRY_CLASS_NAME_DECISION = "sm_decision";
  
  // --------------------------------------------------
  //
  // Index Entry Type Names
  // 
  // Unqualified system entry class names used for index based filtering and searching.
  //
  // --------------------------------------------------
  
  /** see {@link #ENTRY_CLASS_NAME_MEETING} */
  public static final String INDEX_ENTRY_TYPE_NAME_MEETING = ENTRY_CLASS_NAME_MEETING;
  
  /** see {@link #ENTRY_CLASS_NAME_PROFILE} */
  public static final String INDEX_ENTRY_TYPE_NAME_PROFILE = ENTRY_CLASS_NAME_PROFILE;
  
  /** see {@link #ENTRY_CLASS_NAME_TASK} */
  public static final String INDEX_ENTRY_TYPE_NAME_TASK = ENTRY_CLASS_NAME_TASK;
  
  /** see {@link #ENTRY_CLASS_NAME_DECISION} */
  public static final String INDEX_ENTRY_TYPE_NAME_DECISION = ENTRY_CLASS_NAME_DECISION;
  
  // --------------------------------------------------
  //
  // Label Name Buckets
  //
  // --------------------------------------------------
  
  /**
   * Label bucket used to relate meeting profiles, meetings, tasks and
   * decisions to each other.
   * 
   *
   */
  private static final String LABEL_NAME_BUCKET_NAME_PROFILE = "sm_profile";
  
  // --------------------------------------------------
  //
  // Form Field Names
  // 
  // --------------------------------------------------
  
  /**
   * Form field name holding the meeting profile.
   */
  public static final String FORM_FIELD_NAME_PROFILE = "sm_profile";
  
  /**
   * Form field name holding the meeting.
   */
  public static final String FORM_FIELD_NAME_MEETING = "sm_meeting";

  
  // --------------------------------------------------
  //
  // Form properties and entry properties
  //
  // --------------------------------------------------

  /**
   * Entry property that stores the meeting chair.
   */
  private static final String ENTRY_PROPERTY_NAME_CHAIR = "sm_chair";
  
  /** The entry property that stores the meeting attendees. */
  private static final String ENTRY_PROPERTY_NAME_PRESENT = "assigned";

  /**
   * Entry property that stores an external meeting chair.
   */
  private static final String ENTRY_PROPERTY_NAME_CHAIR_EXT = ENTRY_PROPERTY_NAME_CHAIR + "_ext";

    
  /**
   * Entry property that stores external attendees.
   * 
   */
  private static final String ENTRY_PROPERTY_NAME_PRESENT_EXT = "sm_present_ext";

  /**
   * Meeting form property holding the fully qualified ID of the meeting
   * profile.
   */
  private static final String MEETING_FORM_PROP_NAME_PROFILE_FQID = "sm_profile_fqid";

  // --------------------------------------------------
  //
  // Verb Names
  //
  // --------------------------------------------------
  
  /**
   * Reference verb name: a meeting profile uses the referenced entry as a
   * meeting content template.
   */
  private static final String VERB_NAME_PROFILE_USES_AS_MEETING_CONTENT_TEMPLATE = "uses_sm_profile_template";
    

  // --------------------------------------------------
  //
  // Reporting: Form and Other Factory Names
  //
  // --------------------------------------------------
  
  /**
   * Form factory name for the on time task completion report of the
   * <tt>meetings</tt> plugin.
   */
  public static final String FORM_FACTORY_NAME_ONTIME_TASK_COMPLETION_REPORT = "sm_ontime_task_completion_report";
  
  // --------------------------------------------------
  //
  // Forms
  //
  // --------------------------------------------------
  
  /**
   * Form factory name for the task item setup form.
   */
  public static final String FORM_FACTORY_NAME_TASK_ITEM_SETUP = "sm_taskitem_setup";
  
  // --------------------------------------------------
  //
  // Project properties
  //
  // --------------------------------------------------
  
  /**
   * {@link ProjectSettings} namespace storing the ID of the meeting profile
   * template.
   * 
   * @see #getProfileTemplateId(Context, Project)
   */
  private static final String PROJECT_PROP_NAME_PROFILE_TEMPLATE = FORM_FIELD_NAME_PROFILE + "_template";

  
	/**
	 * Given a meeting, task or decision entry, provide the {@link TractionId} of
	 * the meeting profile to which this entry is associated.
	 * 
	 * @param entry a meeting, task or decision entry
	 * @return the ID or null if none can be found
	 */
	public static final TractionId getAssociatedMeetingProfileId(final Entry entry) {
	  // Only a single profile label counts; if no profile label is found the result is null.
	  final LabelName profileLn = SdkServiceUtil.getExpectedSingleLabelNameForBucket(entry, LABEL_NAME_BUCKET_NAME_PROFILE);
    return (profileLn != null ? profileLn.getTractionId() : null);
	}
  
	
  /**
   * Get the {@link TractionId} of the meeting profile associated with the entry
   * passed in.
   * <ul>
   * <li>if the entry is a meeting profile, its ID is returned
   * <li>if the entry is a meeting, task or decision, the profile is looked up from its label
   * <li>otherwise null is returned
   * </ul>
   * 
   * @param entry an {@link Entry} of any type
   * @return the profile ID or null if we can't find one
   */
  public static final TractionId getMeetingProfileId(final Entry entry) {
  	if (entry == null) {
  		return null;
  	}
  	
  	// Dispatch is by the unqualified entry class name, so entries of other classes fall through to
  	// null.
  	final String entryClassName = entry.getEntryClass().getName();
  				
    switch (entryClassName) {
    // these are linked to their profile by label
    case ENTRY_CLASS_NAME_MEETING:
    case ENTRY_CLASS_NAME_TASK:
    case ENTRY_CLASS_NAME_DECISION:
    	return getAssociatedMeetingProfileId(entry);
    case ENTRY_CLASS_NAME_PROFILE:
    	return entry.getTractionId();
    }
        
    // there's no valid way to associate this entry
    return null;
  }
  
  /**
   * Given a task or decision entry, provide the {@link TractionId} of the
   * meeting to which this entry is associated.
   * 
   * @param entry a task or decision entry
   * @return the ID or null if none can be found
   */
  public static final TractionId getAssociatedMeetingId(final Entry entry) {
    final LabelName profileLn = getMeetingLabelName(entry);
    return (profileLn != null ? profileLn.getTractionId() : null);
  }
  
  /**
   * Given an {@link Entry} of any type, return the {@link TractionId} of the meeting
   * with which it is associated, if one exists.
   * 
   * @param entry the {@link Entry} to consider
   * @return the associated ID or null if none can be found
   */
  public static final TractionId getMeetingId(final Entry entry) {
    if (entry == null) {
      return null;
    }
    
    final String entryClassName = entry.getEntryClass().getName();
        
    switch (entryClassName) {
    case ENTRY_CLASS_NAME_MEETING:
      // a Meeting is itself, so I return it.
      return entry.getTractionId();
    // these are linked to their meeting by label
    case ENTRY_CLASS_NAME_TASK:
    case ENTRY_CLASS_NAME_DECISION:
      return getAssociatedMeetingId(entry);
    }
        
    // there's no valid way to associate this entry
    return null;
  }
  
  
  /**
   * Given a task or decision entry, provide the {@link LabelName} of the
   * meeting to which this entry is associated.
   * 
   * @param entry a task or decision entry
   * @return the label name or null if none can be found
   */
  public static final LabelName getMeetingLabelName(final Entry entry) {
    // This literal matches FORM_FIELD_NAME_MEETING and ENTRY_CLASS_NAME_MEETING; the meeting label
    // bucket shares that name.
    return SdkServiceUtil.getExpectedSingleLabelNameForBucket(entry, "sm_meeting");    
  }
  
  /**
   * Set the specified meeting profile in the default namespace for the profile
   * form field.
   * 
   * @param profileId the profile to use
   * @param gwtActionProps the properties which will be returned to the client
   */
  public static final void setDefaultProfileIdFormField(final TractionId profileId, final GetPutProperty gwtActionProps) {
    // The fqid of the original ID is stored, not of this ID, so the form always points at the same
    // underlying profile.
    gwtActionProps.getNamespace("default").putLongProperty(FORM_FIELD_NAME_PROFILE, profileId.getOriginal().getFqid());
  }

  /**
   * Set the profile and destination project for creating a new meeting in the
   * given profile.
   * 
   * @param profileId the ID of the profile the new meeting will belong to
   * @param gwtActionProps the properties which will be returned to the client
   */
	public static final void setDefaultsForFirstMeeting(final TractionId profileId, final GetPutProperty gwtActionProps) {		  	
  	// Tell the meetings plugin meeting form controller what its profile is
    gwtActionProps.putLongProperty(MEETING_FORM_PROP_NAME_PROFILE_FQID, profileId.getOriginal().getFqid());
    
  	// make sure we target the proper dest project
		gwtActionProps.putProperty("project", profileId.getProject().getName());
	}
	
	
  /**
   * This method parses {@link #MEETING_FORM_PROP_NAME_PROFILE_FQID} from the
   * properties passed in and returns a {@link TractionId} for the
   * meeting profile, or null if none is present.
   * 
   * @param context the current Context
   * @param formProperties the properties for the meeting create/edit form
   * @return the associated ID or null if there isn't one
   */
  public static final TractionId getProfileIdFromMeetingFormProperties(final Context context, final GetProperty  formProperties) {
    // Long.MIN_VALUE marks an absent property; the ID built from it is expected to be invalid and
    // is mapped to null by invalidToNull.
    final long profileFqid = formProperties.getLongProperty(MEETING_FORM_PROP_NAME_PROFILE_FQID, Long.MIN_VALUE);
    return TractionId.invalidToNull(context.getSdkFactory().createTractionId(profileFqid));
  }
  
  
	/**
	 * Set the specified meeting in the default namespace for the meeting form
	 * field, if one is given.
	 * 
	 * @param meetingId the ID of the meeting, may be null
	 * @param gwtActionProps the properties which will be returned to the client
	 */
  public static final void setDefaultMeeting(final TractionId meetingId, final GetPutProperty gwtActionProps) {
    // if this is null, then no worries
    if (meetingId != null) {
      gwtActionProps.getNamespace("default").putLongProperty(FORM_FIELD_NAME_MEETING, meetingId.getOriginal().getFqid());
    }
  }

  
  /**
   * Copy the profile, destination project, chair and attendee properties of the
   * meeting passed in as defaults for the next meeting.
   * 
   * @param meetingEntry a meeting entry whose fields should be used for new
   *           defaults
   * @param gwtActionProps the property that will be returned to the client, this
   *           will be loaded with default properties to use for meeting fields
   */
	public static final void copyDefaultsForNextMeeting(final Entry meetingEntry, final GetPutProperty gwtActionProps) {
    // first, configure the profile we're doing defaults for
    final TractionId profileId = getAssociatedMeetingProfileId(meetingEntry);
    
    // Without a profile label the profile defaults are skipped, but the project, chair and
    // attendee values are still copied below.
    if (profileId != null) {
      setDefaultsForFirstMeeting(profileId, gwtActionProps);
    }
    
    // get a readonly version of the meeting's properties
    final GetProperty entryPropStore = meetingEntry.getProperties().toReadOnly();
        
    // make sure we target the meeting entry's dest project
    gwtActionProps.putProperty("project", meetingEntry.getTractionId().getProject().getName());
    
    // Each copied value lands under the default_property namespace, for example "sm_chair" is
    // stored as the namespaced name built by SimplePropertyNameMapper.ns; absent values are not
    // written, so no client default is cleared.
    copyEntryPropertyIfNotNull(entryPropStore, ENTRY_PROPERTY_NAME_CHAIR, gwtActionProps);
    
    copyEntryPropertyIfNotNull(entryPropStore, ENTRY_PROPERTY_NAME_CHAIR_EXT, gwtActionProps);
                
    copyEntryPropertyIfNotNull(entryPropStore, ENTRY_PROPERTY_NAME_PRESENT, gwtActionProps);
                
    copyEntryPropertyIfNotNull(entryPropStore, ENTRY_PROPERTY_NAME_PRESENT_EXT, gwtActionProps);
	}
  
  /**
   * Helper method: try to load the name from the {@link GetProperty} if it
   * exists, then store it in the {@link GetPutProperty} using
   * {@link SimplePropertyNameMapper#ns(String, String)} with the
   * <tt>default_property</tt> namespace prepended to the name passed in.
   * 
   * @param entryPropStore the source {@link GetProperty} that should be checked
   *           for a non null value
   * @param entryPropName the name within the store
   * @param gwtActionProps the property that will be returned to the client
   */
  private static final void copyEntryPropertyIfNotNull(final GetProperty entryPropStore, String entryPropName,
                                                       final GetPutProperty gwtActionProps) {
    final String value = entryPropStore.getProperty(entryPropName);
    if (value != null) {
      gwtActionProps.putProperty(SimplePropertyNameMapper.ns("default_property", entryPropName), value);
    }
  }
  
  /**
   * Meeting forms commonly need to know what action to return after saving.
   * 
   * @param context the current context
   * @param entryClass the {@link EntryClass} of the target entry
   * @return <tt>rt</tt> for tasks or <tt>rv</tt> otherwise when the original
   *         request type is <tt>single</tt> or <tt>multi</tt>, and
   *         <code>null</code> in all other cases
   */
	public static final String getOnSaveAction(final Context context, final EntryClass entryClass) {
    // A null URL type becomes the empty string because a switch on a null String would throw a
    // NullPointerException.
    switch (ObjectUtils.defaultIfNull(context.getOriginalUrl().getType(), "")) {
    case "multi":
    case "single":
      // This compares against ENTRY_CLASS_NAME_TASK ("sm_task"), so meeting tasks get "rt".
      if (ENTRY_CLASS_NAME_TASK.equals(entryClass.getName())) {
        return "rt";
      } else {
        return "rv";
      }
    }
    return null;
  }


  /**
   * Get the previous or next meeting in a sequence depending on the mode.
   * 
   * @param meetingEntry a meeting entry
   * @param mode see {@link MeetingSequenceRelativeRequestMode}
   * @return the preceding or following meeting or null if there isn't one in
   *         that direction
   */
  public static final Entry getSequentialMeeting(final Entry meetingEntry, final MeetingSequenceRelativeRequestMode mode) {
    // Any mode other than PREVIOUS, and all future constants, is treated as NEXT; a null mode
    // throws a NullPointerException in the switch.
    switch (mode) {
      case PREVIOUS:
        return getPreviousMeeting(meetingEntry);
      case NEXT:
      default:
        return getNextMeeting(meetingEntry);
    }
  }

  /**
   * Get the meeting before this one or null
   * 
   * @param meetingEntry a meeting entry
   * @return the preceding meeting or null if there isn't one
   */
  public static final Entry getPreviousMeeting(final Entry meetingEntry) {
  	final JournalRequest jrequest = meetingEntry.getContext().createCleanJournalRequest();
  	// Previous is found by walking the profile's meetings in the reverse order and taking the
  	// entry that follows the current one.
  	jrequest.setSortOrder(MeetingSequenceRelativeRequestMode.PREVIOUS.getDefaultSortOrder());

  	return getMeetingAfter(meetingEntry, jrequest);
  }
  
  /**
   * Get the meeting that comes after the one passed in.
   * 
   * @param meetingEntry a meeting entry
   * @return the next meeting in sequence or null if there is no next meeting
   */
  public static final Entry getNextMeeting(final Entry meetingEntry) {
    final JournalRequest jrequest = meetingEntry.getContext().createCleanJournalRequest();
    jrequest.setSortOrder(MeetingSequenceRelativeRequestMode.NEXT.getDefaultSortOrder());

    return getMeetingAfter(meetingEntry, jrequest);
  }
  
  /**
   * Does this meeting have a previous or next meeting depending on the mode.
   * 
   * @param meetingEntry a meeting entry
   * @param mode see {@link MeetingSequenceRelativeRequestMode}
   * @return true if there is, false otherwise
   */
  public static final boolean hasSequentialMeeting(final Entry meetingEntry, final MeetingSequenceRelativeRequestMode mode) {
    switch (mode) {
      case PREVIOUS:
        return hasPreviousMeeting(meetingEntry);
      case NEXT:
      default:
        return hasNextMeeting(meetingEntry);
    }
  }

  /**
   * Does this meeting have a previous meeting
   * 
   * @param meetingEntry a meeting entry
   * @return true if there is a preceding meeting, false otherwise
   */
  public static final boolean hasPreviousMeeting(final Entry meetingEntry) {
  	// Each check runs the full profile query; call the getter instead when the meeting itself is
  	// also needed.
  	return (getPreviousMeeting(meetingEntry) == null ? false : true);
  }
  
  /**
   * Does this meeting have a next meeting
   * 
   * @param meetingEntry a meeting entry
   * @return true if there is a following meeting, false otherwise
   */
  public static final boolean hasNextMeeting(final Entry meetingEntry) {
    return (getNextMeeting(meetingEntry) == null ? false : true);
  }
  
  /**
   * Return the most recent meeting for the meeting profile or meeting passed in.
   * 
   * @param entry a meeting profile or meeting entry
   * @return the last meeting of the profile, or null for other types or when
   *         none is found
   */
  public static final Entry getLastMeeting(final Entry entry) {
    if (entry == null) {
    	return null;
    }

    switch (entry.getEntryClass().getName()) {
    case ENTRY_CLASS_NAME_MEETING:
    	return getLastMeetingFromMeeting(entry);
    case ENTRY_CLASS_NAME_PROFILE:
    	return getLastMeetingFromMeetingProfile(entry);
    default:
      return null;
    }
  }
  
  /**
   * Returns the first meeting in PREVIOUS order among the meetings sharing this meeting's profile
   * label, or null when there is no profile label or no meeting.
   */
  public static final Entry getLastMeetingFromMeeting(final Entry meetingEntry) {
    final JournalRequest jrequest = meetingEntry.getContext().createCleanJournalRequest();
    jrequest.setSortOrder(MeetingSequenceRelativeRequestMode.PREVIOUS.getDefaultSortOrder());
    
    final EntryIterator allMeetings = getMeetingsForMeeting(meetingEntry, jrequest);
    if (allMeetings != null && allMeetings.hasNext()) {
    	return allMeetings.next();
    }

    return null;
  }
  
  public static final Entry getLastMeetingFromMeetingProfile(final Entry profileEntry) {
    final JournalRequest jrequest = profileEntry.getContext().createCleanJournalRequest();
    // Uses sort order 2 directly, unlike the mode codes used for meeting lookups, and takes the
    // first result as the last meeting.
    jrequest.setSortOrder(2);
    
    // Here the profile is found as an entry tag on the profile entry rather than through the
    // profile label bucket used for meetings.
    final EntryIterator allMeetings = SdkServiceUtil.getEntryTaggedEntries(profileEntry, jrequest, Collections.singleton(ENTRY_CLASS_NAME_MEETING));
        
    if (allMeetings != null && allMeetings.hasNext()) {
      return allMeetings.next();
    }
            
    return null;
  }

 /**
  * Get the previous or next meetings in a sequence depending on the mode and
  * wrap them in an {@link EntrySet}
  * 
  * @param meetingEntry a meeting entry
  * @param mode see {@link MeetingSequenceRelativeRequestMode}
  * @return the preceding or following meetings
  */
  public static final EntrySet getMeetingsSequenceSet(final Entry meetingEntry,
                                                      final MeetingSequenceRelativeRequestMode mode) {
    switch (mode) {
      case PREVIOUS:
        return getPreviousMeetingsSet(meetingEntry);
      case NEXT:
      default:
        return getNextMeetingsSet(meetingEntry);
    }
  }

  
  /**
   * Get the previous meeting entries before the one passed in and wrap them in
   * an {@link EntrySet}.
   * 
   * @param meetingEntry a meeting entry
   * @return the preceding meetings
   */
	public static final EntrySet getPreviousMeetingsSet(final Entry meetingEntry) {
		// A fresh journal request is used only to initialise the set; the meetings themselves come
		// from getPreviousMeetings with its own request.
		return getPreviousMeetingsSet(meetingEntry, meetingEntry.getContext().createCleanJournalRequest());
	}

  /**
   * Get the previous meeting entries before the one passed in and wrap them in
   * an {@link EntrySet}.
   * 
   * @param meetingEntry a meeting entry
   * @param jrequest a journal request that will be used to initialize the
   *           {@link EntrySet}.
   * @return the preceding meetings
   */
	public static final EntrySet getPreviousMeetingsSet(final Entry meetingEntry, final CJournalRequest jrequest) {
    final SimpleEntrySet.Builder builder = SimpleEntrySet.builder(jrequest);
    builder.add(getPreviousMeetings(meetingEntry));
    return builder.build();
	}
  /**
   * Get the following meeting entries after the one passed in and wrap them in
   * an {@link EntrySet}
   * 
   * @param meetingEntry a meeting entry
   * @return the following meetings
   */
	public static final EntrySet getNextMeetingsSet(final Entry meetingEntry) {
		return getNextMeetingsSet(meetingEntry, meetingEntry.getContext().createCleanJournalRequest());
	}

  /**
   * Get the following meeting entries after the one passed in and wrap them in
   * an {@link EntrySet}
   * 
   * @param meetingEntry a meeting entry
   * @param jrequest a journal request that will be used to initialize the
   *           {@link EntrySet}.
   * @return the following meetings
   */
  public static final EntrySet getNextMeetingsSet(final Entry meetingEntry, final CJournalRequest jrequest) {
    // A null request falls back to a clean one here; the previous-meetings variant has no such
    // fallback.
    final SimpleEntrySet.Builder builder = SimpleEntrySet.builder(jrequest != null ? jrequest : meetingEntry.getContext().createCleanJournalRequest());
    builder.add(getNextMeetings(meetingEntry));
    return builder.build();
  }
  
  /**
   * Get an {@link EntryIterator} for meetings after the one passed in.
   * 
   * @param meetingEntry a meeting entry
   * @return the following meetings
   */
  public static final EntryIterator getNextMeetings(final Entry meetingEntry) {
    return getMeetingsInSequence(meetingEntry, MeetingSequenceRelativeRequestMode.NEXT);
  }
  
  /**
   * Get an {@link EntryIterator} for meetings before the one passed in.
   * 
   * @param meetingEntry a meeting entry
   * @return the previous meetings
   */
  public static final EntryIterator getPreviousMeetings(final Entry meetingEntry) {
    return getMeetingsInSequence(meetingEntry, MeetingSequenceRelativeRequestMode.PREVIOUS);
  }

	/**
	 * Returns meetings sharing this meeting's profile label, sorted for the mode and, if the
	 * meeting has a start date, limited to those before or after it; never null.
	 */
	public static final EntryIterator getMeetingsInSequence(final Entry meetingEntry, final MeetingSequenceRelativeRequestMode seqMode) {
		final JournalRequest jrequest = meetingEntry.getContext().createCleanJournalRequest();
  	jrequest.setSortOrder(seqMode.getDefaultSortOrder());
		
  	EntryIterator meetingEntryIterator = getMeetingsForMeeting(meetingEntry, jrequest);
  	  	
  	if (meetingEntryIterator == null) {
  		return EntryIterator.EMPTY_ENTRY_ITERATOR;
  	}
  	  	
  	// if the current meeting has a start date, then we need to make sure we only return
  	// other meetings with a start date before (previous) or after (next) the current start date
  	final UTCDisplayDate startDate = meetingEntry.getStartDate(); 

  	if (startDate != null) {
  		// The second argument is true for PREVIOUS, choosing the side of the start date that is
  		// kept; without a start date no filtering happens.
  		meetingEntryIterator = new FilteringEntryIterator(meetingEntryIterator, new EventStartDateFilter(startDate.getAdjustedDate(), !seqMode.subSequenceIsAfterCurrent()));
  	}

    return meetingEntryIterator;
		
	}

  
	/**
	 * Get the meeting after the one passed in, in the order specified by the
	 * {@link CJournalRequest} passed in, using {@link TractionId} to compare
	 * entries.
	 * 
	 * @param meetingEntry the current entry
	 * @param jrequest the request that controls how we iterate and order entries
	 *           in the profile
	 * @return the meeting following the current one in that order, or null if
	 *         there is none
	 */
  public static final Entry getMeetingAfter(final Entry meetingEntry, final CJournalRequest jrequest) {
    // Finds the current meeting by TractionId equality while iterating, then returns the entry
    // after it; if the current meeting is last or is absent from the results, null is returned.
    final EntryIterator all = getMeetingsForMeeting(meetingEntry, jrequest);

    if (all == null) {
      return null;
    }

    final TractionId meetingId = meetingEntry.getTractionId();
    boolean next = false;
    while (all.hasNext()) {
      final Entry e = all.next();
      if (next) {
        return e;
      }

      if (e.getTractionId().equals(meetingId)) {
        next = true;
      }
    }
    return null;
  }

	/**
	 * Given a meeting, or any entry labeled with the same meeting profile, query
	 * for the meetings tagged with that profile label.
	 * 
	 * @param meetingEntry a meeting entry
	 * @param jrequest the request that controls how we iterate and order entries in the profile
	 * @return an {@link EntryIterator} for those entries, or null if the entry has
	 *         no profile label
	 */
	public static final EntryIterator getMeetingsForMeeting(final Entry meetingEntry, final CJournalRequest jrequest) {
		final LabelName profileLn = SdkServiceUtil.getExpectedSingleLabelNameForBucket(meetingEntry, LABEL_NAME_BUCKET_NAME_PROFILE);
		
		if (profileLn == null) {
			return null;
		}
		
    return SdkServiceUtil.getTaggedEntries(jrequest, profileLn, Collections.singleton(ENTRY_CLASS_NAME_MEETING));
	}

  /**
   * Use a meeting profile passed in to look up all entries it references as
   * meeting content templates.
   * 
   * @param profileEntry a meeting profile entry
   * @param jrequest the desired request
   * @return an {@link EntryIterator} of the matching entries, empty if the entry
   *         is not a meeting profile
   */
  public static final EntryIterator getProfileMeetingContentTemplates(final Entry profileEntry, final CJournalRequest jrequest) {
    if (profileEntry == null || !ENTRY_CLASS_NAME_PROFILE.equals(profileEntry.getEntryClass().getName())) {
      return EntryIterator.EMPTY_ENTRY_ITERATOR;
    }

    // The template verb is followed in the outgoing direction.
    return profileEntry.getReferences().getReferences(VERB_NAME_PROFILE_USES_AS_MEETING_CONTENT_TEMPLATE, Reference.DIRECTION_OUTGOING).toEntryIterator(jrequest);
  }
  
    
	/**
	 * Look up the meeting profile template ID stored in the
	 * {@link ProjectSettings} of the given {@link Project}, or in the journal's
	 * default project settings if no project is given.
	 * 
	 * @param context the current context
	 * @param project the project or null
	 * @return the template {@link TractionId} or null if it is not readable
	 */
	public static final TractionId getProfileTemplateId(final Context context, final Project project) {
	  ProjectSettings projectSettings;
	  
	  if (project == null) {
	    projectSettings = context.getJournal().getJournalProperties().getDefaultProjectSettings();
	  } else {
	    projectSettings = project.getSettings();
	  }
	  
	  // The projectSettings object is cast to GetProperty to reach the namespace holding the
	  // template ID; this cast fails with ClassCastException if the settings do not implement it.
	  final TractionId id = Engine.atoms.loadId(((GetProperty) projectSettings).getNamespace(PROJECT_PROP_NAME_PROFILE_TEMPLATE));
	  
	  // The ID is returned only when the current user can read it, so an unreadable template looks
	  // the same as no template.
	  if (context.getSecurityManager().checkReadQ(id)) {
	    return id;
	  }
	  
	  return null;
	}
	
  /**
   * Get the {@link Item} of the entry identified by the <tt>fqid</tt> and
   * <tt>iid</tt> form properties passed in.
   * 
   * @param context the current context
   * @param formProperties the properties passed in via a form bootstrap request
   * @return the requested {@link Item}, or the title item if it can't be found
   * @throws ConfigurationException if the provided entry ID was missing, invalid
   *           or not visible
   */
	public static final Item getMeetingAssociatedEntryTargetItem(final Context context, final GetProperty formProperties) {
    final long fqid = SimpleProperties.loadLong(formProperties, "fqid", Long.MIN_VALUE);
    // Long.MIN_VALUE is the sentinel for an absent fqid, so an fqid of exactly that value is also
    // rejected.
    if (fqid == Long.MIN_VALUE) {
      throw new ConfigurationException("No fqid target entry/item.");
    }

    final TractionId entryId = Engine.atoms.getEntryId(fqid);
    
    Entry entry;
    try {
    	entry = context.getJournal().getEntry(entryId, context.createCleanJournalRequest());
    } catch (AuthenticationException | DraftNotVisibleException e) {
      Debug.logWarning(Debug.forms, e, "Can't load " + entryId);
      throw new ConfigurationException("The target entry from the form bootstrap properties (" + fqid + ") was either invalid or is not visible.");
    } catch (JournalException e) {
      Debug.logError(e, "Can't load " + entryId); 
      throw new TractionRuntimeException("Unexpected error attempting to load the target entry for this form.");
    }
    
    // A missing or negative iid is clamped to 0; when no item matches the resulting ID the title
    // item is returned instead.
    final int itemId = Math.max(SimpleProperties.loadInt(formProperties, "iid", 0), 0);
    
    final Item item = entry.getItem(entry.getTractionId().getItemId(itemId));
    if (item == null) {
      // then you get the title item
      return entry.getTitleItem();
    } else {
      return item;
    }
	}
}
