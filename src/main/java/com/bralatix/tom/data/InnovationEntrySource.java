/*
 * After a new innovation entry is saved, reloads it and reads the id of the IO entry it
 * implements. When such an id exists, it is passed to IPEntrySource.closeIo together with the
 * entry. Edits of existing entries are skipped.
 */
package com.bralatix.tom.data;

import com.bralatix.cisystem.IOIPUtil;
import com.bralatix.cisystem.data.IPEntrySource;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.log.Debug;

import tsi.sdk.data.AbstractEntrySource;
import tsi.sdk.data.EntrySource;

public class InnovationEntrySource extends EntrySource
{
	public InnovationEntrySource(Context context, Configuration sourceFactoryConfig, FormDefinition definition,
		GetProperty formSourceConfig, AbstractEntrySource.Parameters params)
	{
		super(context, sourceFactoryConfig, definition, formSourceConfig, params);
	}

	@Override
	protected void onSuccessfulSubmission(GetProperty values, NewContentEntry newEntry, GetPutProperty errors)
	{
		super.onSuccessfulSubmission(values, newEntry, errors);

		// Only newly created entries trigger this, so editing an innovation entry leaves the IO
		// entry untouched.
		if (newEntry instanceof NewEdit)
			return;

		try
		{
			// The saved entry is read back through a clean journal request, so the implemented-IO
			// property is read from what was stored.
			Entry innovationEntry = ctx.getJournal().getEntry(newEntry.getNewRecordId(), ctx.createCleanJournalRequest());
			// Look up the implemented IO entry based on the property, and close it
			TractionId ioId = IOIPUtil.getImplementedEntryId(innovationEntry);
			if (ioId != null)
				IPEntrySource.closeIo(innovationEntry, ioId);
		}
		catch (AuthenticationException | JournalException e)
		{
			// A load failure is only logged, so the submission itself still counts as successful.
			Debug.logWarning(Debug.forms, e, "Failed to load the new innovation entry " + newEntry.getNewRecordId());
		}
	}
}
