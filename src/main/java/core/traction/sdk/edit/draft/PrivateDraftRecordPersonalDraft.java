/*
 * Adapts a stored private draft record to the PersonalDraft interface. The static factories build
 * four helper views from the record: form properties, interpreted values that depend on those form
 * properties, basic properties and display attributes. They pass these to a private constructor,
 * and each getter then hands off to one of the views without further work. Loading goes one of two
 * ways: classic drafts are rebuilt directly from the record, and all others go through a form
 * operation that is given this object itself.
 */
package core.traction.sdk.edit.draft;

import com.google.common.annotations.Beta;
import com.bralatix.gwt.forms.client.FormOperationException;
import com.bralatix.gwt.forms.server.LoadNewEntryFromDraftFormOperation;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.EmailAddress;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.edit.NamingCollisionException;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.edit.PersonalDraftLoadFailedException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.record.PrivateDraftRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SequencedSet;
import java.util.Set;

import tsi.sdk.Context_;

public final class PrivateDraftRecordPersonalDraft implements PersonalDraft
{
	/**
	 * The context and the record are kept for load; the four views below serve the getters.
	 */
	private final Context_ ctx;
	private final PrivateDraftRecord record;
	private final BasicPersonalDraftProperties basic;
	private final FormProperties form;
	private final InterpretedValues values;
	private final DisplayAttributes disp;
	
	public static final PrivateDraftRecordPersonalDraft fromPrivateDraftRecord(Context_ ctx, PrivateDraftRecord record)
	{
		// Form properties are built first because InterpretedValues.getInstance takes them as an
		// argument; the other two views depend only on the context and the record.
		FormProperties form = FormProperties.getInstance(record);
		InterpretedValues values = InterpretedValues.getInstance(ctx, record, form);
		BasicPersonalDraftProperties basic = BasicPersonalDraftProperties.getInstance(record);
		DisplayAttributes disp = DisplayAttributes.getInstance(ctx, record);
		
		return new PrivateDraftRecordPersonalDraft(ctx, record, form, values, basic, disp);
	}
	
	/**
	 * Converts each record in turn, so the result has the same size and order as the input, and an
	 * empty input gives an empty list.
	 */
	public static final List<PrivateDraftRecordPersonalDraft> fromPrivateDraftRecordList(Context_ ctx, List<PrivateDraftRecord> records)
	{
		ArrayList<PrivateDraftRecordPersonalDraft> drafts = new ArrayList<>();
		
		for (PrivateDraftRecord record : records)
			drafts.add(fromPrivateDraftRecord(ctx, record));
		
		return drafts;
	}
	
	/**
	 * Private, so instances come only from the factories, which build all four views from the same
	 * record.
	 */
	private PrivateDraftRecordPersonalDraft(Context_ ctx, PrivateDraftRecord record, FormProperties form, InterpretedValues values, BasicPersonalDraftProperties basic, DisplayAttributes disp)
	{
		this.ctx = ctx;
		this.record = record;
		this.form = form;
		this.values = values;
		this.basic = basic;
		this.disp = disp;
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getId()
	 */
	@Override
	public final String getId()
	{
		return basic.getId();
	}
	
	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getDisplayTitle()
	 */
	@Override
	public final String getDisplayTitle()
	{
		return disp.getDisplayTitle();
	}
	
	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getType()
	 */
	@Override
	public final String getType()
	{
		return form.getDraftType().getType();
	}
	
	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getSubType()
	 */
	@Override
	public final String getSubType()
	{
		return form.getDraftType().getSubType();
	}
	
	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getEntryClass()
	 */
	@Override
	public final EntryClass getEntryClass()
	{
		return form.getEntryClass();
	}
	
	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#useFormFactory()
	 */
	@Override
	public final boolean useFormFactory()
	{
		// True exactly when the form properties yield a factory for these interpreted values, and
		// false when getFormFactory returns null.
		if (form.getFormFactory(values) == null)
			return false;
		else
			return true;
	}
	
	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getDescription()
	 */
	@Override
	public final String getDescription()
	{
		// Passes this draft to the display attributes, so the description text can be built from
		// the draft's own getters.
		return disp.getText(this);
	}
	
	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getDescriptionHtml()
	 */
	@Override
	public final String getDescriptionHtml()
	{
		return disp.getHtml(this);
	}
	
	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#isAutoSave()
	 */
	@Override
	public final boolean isAutoSave()
	{
		return basic.isAutoSave();
	}
	
	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#lastModified()
	 */
	@Override
	public final Date lastModified()
	{
		return basic.getLastModified();
	}
	
	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#hasPostProject()
	 */
	@Override
	public boolean hasPostProject()
	{
		// The has/is checks below follow one rule: each is true exactly when the matching getter
		// on the interpreted values returns non-null.
		return values.getPostProject() != null;
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getPostProject()
	 */
	@Override
	public final Project getPostProject()
	{
		return values.getPostProject();
	}
	
	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#hasOwningGoal()
	 */
	@Override
	public final boolean hasOwningGoal()
	{
		return values.getGoalId() != null;
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getOwningGoalId()
	 */
	@Override
	public final TractionId getOwningGoalId()
	{
		return values.getGoalId();
	}
	
	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#hasOwningMilestone()
	 */
	@Override
	public final boolean hasOwningMilestone()
	{
		return values.getMilestoneId() != null;
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getOwningMilestoneId()
	 */
	@Override
	public final TractionId getOwningMilestoneId()
	{
		return values.getMilestoneId();
	}
	
	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#isEdit()
	 */
	@Override
	public final boolean isEdit()
	{
		return values.getEditTargetId() != null;
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getEditTargetId()
	 */
	@Override
	public final TractionId getEditTargetId()
	{
		return values.getEditTargetId();
	}
	
	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#isComment()
	 */
	@Override
	public final boolean isComment()
	{
		return values.getCommentTargetId() != null;
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getCommentTargetId()
	 */
	@Override
	public final TractionId getCommentTargetId()
	{
		return values.getCommentTargetId();
	}
	
	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#isEmailReply()
	 */
	@Override
	public final boolean isEmailReply()
	{
		// Only null counts as not a reply, so a non-null but empty set still gives true.
		return values.getEmailReplyTargetIds() != null;
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getEmailReplyTargetIds()
	 */
	@Override
	public final SequencedSet<? extends TractionId> getEmailReplyTargetIds()
	{
		return values.getEmailReplyTargetIds();
	}
	
	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#hasPageNames()
	 */
	@Override
	public final boolean hasPageNames()
	{
		// Unlike the checks above, this tests the returned list for emptiness rather than null, so
		// it needs getPageNameStates to return a list.
		return !values.getPageNameStates().isEmpty();
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getPageNameStates()
	 */
	@Override
	public final List<PageNameState> getPageNameStates()
	{
		return values.getPageNameStates();
	}
	
	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getEmailRecipients()
	 */
	@Override
	public final SequencedSet<EmailAddress> getEmailRecipients()
	{
		return values.getToFieldAddresses();
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getProperty(java.lang.String)
	 */
	@Override
	public final String getProperty(String name)
	{
		// The name "id" is answered from the basic properties and wins over any saved value of the
		// same name; every other name is looked up in the saved values.
		if ("id".equals(name))
			return getId();
		else
			return values.savedValues.getProperty(name);
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getPropertyNames()
	 */
	@Override
	public final Set<String> getPropertyNames()
	{
		return values.savedValues.getPropertyNames();
	}
	
	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getFormProperties()
	 */
	@Override
	public final GetProperty getFormProperties()
	{
		return form.getProperties();
	}
	
	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getContent()
	 */
	@Override
	public final String getContent()
	{
		return values.getContentHtml();
	}
	
	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getContentSnippetText()
	 */
	@Override
	public final String getContentSnippetText()
	{
		return values.getContentSnippetText();
	}
	
	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getContentSnippetHtmlText()
	 */
	@Override
	public final String getContentSnippetHtmlText()
	{
		return values.getContentSnippetHtmlText();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString()
	{
		// Produces "[Draft basic / form / disp / values]" from each view's toString; load uses
		// this string in its warning message.
		StringBuilder ret = new StringBuilder();

		ret.append("[Draft ");
		ret.append(basic);
		ret.append(" / ");
		ret.append(form);
		ret.append(" / ");
		ret.append(disp);
		ret.append(" / ");
		ret.append(values);
		ret.append("]");
		
		return ret.toString();
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#load()
	 */
	@Beta
	@Override
	public final NewContentEntry load() throws PersonalDraftLoadFailedException, AuthenticationException
	{
		// Classic drafts skip the form operation and are rebuilt from the raw record.
		if (values.isClassic())
			return PersonalDraftUtil.loadFromDraft(ctx, record);
		else
		{
			// The operation receives this draft, so it reads the draft through the getters above
			// rather than through the record.
			LoadNewEntryFromDraftFormOperation operation = new LoadNewEntryFromDraftFormOperation(ctx, this);
			
			NewContentEntry fromFormData;
			try
			{
				// getNewEntry is called only after run has finished without throwing.
				operation.run();
				fromFormData = operation.getNewEntry();
			}
			catch (FormOperationException e)
			{
				// Form failures are logged with this draft's description and rethrown as an
				// unchecked exception with a generic message; journal and naming errors are
				// wrapped without being logged.
				Debug.logWarning(Debug.drafts, e, "Failed to load the entry for personal draft "+this);
				throw new TractionRuntimeException("Failed to load the entry for the requested draft", e);
			}
			catch (JournalException | NamingCollisionException e)
			{
				throw new TractionRuntimeException(e);
			}
			
			// A run that finishes but produces no entry is reported as a MessageException instead
			// of returning null.
			if (fromFormData == null)
				throw new MessageException("Couldn't load a new entry from this draft; are you sure it's an entry draft?");
			
			return fromFormData;
		}
	}

	/**
	 * Always true for this implementation.
	 */
	@Override
	public final boolean isPersisted()
	{
		return true;
	}
}
