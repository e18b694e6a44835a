package com.bralatix.standardmeetings.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.view.CustomEntrySetSection;
import com.bralatix.sdk.view.Section;

import core.traction.Engine;

import tsi.sdk.props.ClassicSectionProperty;

/**
 * Base class for section properties ({@link Section}) used to show meetings that may
 * come before or after the current meeting.
 */
public abstract class MeetingsSequenceSectionDefinition extends ClassicSectionProperty
{
	private static final String PROP_NAMESPACE_MEETING_ENTRY = "meeting_entry";

	/**
	 * Only the fqid is kept, not the id object; the id is rebuilt per context in
	 * getMeetingEntryId.
	 */
	protected volatile long meetingEntryFqid;

	public MeetingsSequenceSectionDefinition(int number)
	{
		super(number);
	}

	public final Section createSection(Context context)
	{
		return CustomEntrySetSection.createInstance(context, this, this::createCustomEntrySet);
	}

	/**
	 * Abstract method to be implemented by subclasses to provide the list of related
	 * meetings from a given meeting record ("current" meeting) entry.
	 */
	protected abstract EntrySet createCustomEntrySet(CJournalRequest stickyJreq, CJournalRequest localJreq);

	@Override
	public final boolean loadInstance(GetProperty props)
	{
		// The meeting id is loaded and stored even when the superclass load fails, but the result
		// is true only if both succeed.
		boolean superStatus = super.loadInstance(props);
		TractionId meetingEntryId = Engine.atoms.loadId(props.getNamespace(PROP_NAMESPACE_MEETING_ENTRY));
		meetingEntryFqid = meetingEntryId.getFqid();

		if (superStatus && meetingEntryId.isValid()) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public final void saveInstance(GetPutProperty props)
	{
		// The superclass state is saved first, then the meeting entry id in its own namespace.
		super.saveInstance(props);
		Engine.atoms.getEntryId(meetingEntryFqid).saveInstance(props.getNamespace(PROP_NAMESPACE_MEETING_ENTRY));
	}

	protected final Entry getMeetingEntry(Context context)
	{
		TractionId meetingEntryId = getMeetingEntryId(context);
		if (meetingEntryId == null) {
			throw new ConfigurationException("No meeting entry ID has been set yet.");
		}

		try {
			// A clean journal request is used so the lookup does not inherit the current request's
			// settings.
			Entry meetingEntry = context.getJournal().getEntry(meetingEntryId, context.createCleanJournalRequest());
			if (!SdkServiceUtil.checkRequiredEntryClass(meetingEntry, "sm_meeting")) {
				throw new ConfigurationException(meetingEntryId + " is not a meeting entry.");
			}
			else {
				return meetingEntry;
			}
		}
		catch (AuthenticationException ae) {
			// Authentication failures surface as configuration errors; other journal failures
			// become runtime exceptions.
			throw new ConfigurationException(ae);
		}
		catch (JournalException je) {
			throw TractionRuntimeException.fromException(je);
		}
	}

	protected final TractionId getMeetingEntryId(Context context)
	{
		return context.getSdkFactory().createTractionId(meetingEntryFqid);
	}
}
