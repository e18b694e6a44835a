package com.bralatix.sdk.edit.tag;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.InactiveProjectMessageException;
import com.bralatix.sdk.IneligibleTargetMessageException;
import com.bralatix.sdk.InvalidTargetMessageException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.NoTargetMessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

/**
 * <p>Modifies the scope containing a batch of user-entered data with a request
 * to create a new edit of an existing entry described in the request.</p>
 * <p>Configuration parameters:</p>
 *  <ul><li><em>format</em> = the content format of the edit</li>
 *      <li><em>exact</em> = true if entry must remain exactly as specified</li>
 *  </ul>
 * 
 * <p><em>SDL/JSP Variables:</em></p>
 * <ul><li>edit.target = target entry's label
 * <li>edit.target.original = original target entry's label
 * <li>edit.rec = target entry's record number
 * <li>edit.targetlocked = true if the original target entry is locked
 * <li>edit.exactentry = true if exact entry is active
 * <li>edit.latestpublishedwithlaterinvisibledrafts = true if the current published version
 *     has later invisible drafts
 * <li>edit.linkbynames.initial = true if the target version was initially using link-by-name
 * </ul>
 * 
 * <p><em>Properties:</em></p>
 * <ul><li>edit.notarget = true if missing target
 * <li>edit.invalidtarget = true if target nonexistant
 * <li>edit.ineligibletarget = true if target not eligible to receive the entry
 * <li>edit.inactivetarget = target entry is in an inactive project
 * </ul>
 * 
 * <p><em>Request Parameters:</em></p>
 * 	<ul><li>edit_edit_id = target entry id</li>
 *  </ul>
 */
public class NewEditTag
	extends EntryOperationTag<NewEdit>
{
	// ###################################################################################################################
	// Public Constants
	// ###################################################################################################################

	// Edit scope variable names
		/** scope variable previously stored entry target */
		public static final String VAR_EDIT_TARGET = "edit.target";	
		/** scope variable previously stored original of the entry target */
		public static final String VAR_EDIT_TARGET_ORIGINAL = "edit.target.original";	
		/** scope variable previously stored entry target record number */
		public static final String VAR_EDIT_RECORD_NUMBER = "edit.rec";
		
		/** scope variable previously stored entry description */
		public static final String VAR_EDIT_EDIT_DESC = "edit.editdesc";
		/** scope variable previously stored preference for editing only the entry record number specified by the edit ID */
		public static final String VAR_EDIT_EXACT_ENTRY = "edit.exactentry";
		/** scope variable previously stored flag indicating if the original target entry is locked */
		public static final String VAR_EDIT_TARGET_LOCKED = "edit.targetlocked";
		/** previously stored flag indicating if the latest version of this edit target is published with later invisible drafts */
		public static final String VAR_EDIT_LATEST_PUBLISHED_WITH_LATER_INVISIBLE_DRAFTS = "edit.latestpublishedwithlaterinvisibledrafts";
		
		/** true if the target version initially uses link-by-name */
		public static final String VAR_EDIT_LINK_BY_NAMES_INITIAL = "edit.linkbynames.initial";
	
	// Failure property names
		/** failure property name for a possible inactive edit target */
		public static final String VAR_EDIT_INACTIVE_TARGET = "edit.inactivetarget";
		
	// Tag attribute names
		
		/** optional tag attribute holding the content format */
		public static final String ATTR_FORMAT = "format";
		/** tag attribute specifying if the target entry must remain exactly as specified (true or false) */
		public static final String ATTR_EXACT = "exact";
		
	// ###################################################################################################################
	// Public Interface
	// ###################################################################################################################

	@Override public final NewEdit getCurrent(Scope scope)
		{ return scope.getCurrent(NewEdit.class); }

	// ###################################################################################################################
	// Protected/Private Interface
	// ###################################################################################################################
	
	@Override
	protected final EntryOperationTag<NewEdit>.NewEntryLoadAttempt tryToSetUpNewEntry(Scope scope, EditFormData data)
	{
		// The new edit is built and then adjusted through modifyNewEdit. An authentication failure
		// calls onDenied before the failed attempt is returned.
		try
		{
			NewEdit result = getNewEdit(scope, data);
			modifyNewEdit(scope, data, result);
			return new SuccessfulNewEntryLoadAttempt(result);
		}
		catch(AuthenticationException e)
		{
			onDenied(scope, e);
			return new FailedNewEntryLoadAttempt(e);
		}
		catch(RuntimeException e)
		{
			return new FailedNewEntryLoadAttempt(e);
		}
	}
	
	private final void modifyNewEdit(Scope scope, EditFormData data, NewEdit result)
	{
		modifyNewEntryCommon(scope, data, result);
		
		// A description from the form always wins. A default is supplied only on the first,
		// unprocessed display of a non-current version, and only if none is set yet.
		if(data.editDesc != null)
			result.setDescription(data.editDesc);
		else if(!data.processed && !result.isCurrent())
		{
			// Prepare default edit description differently if we're requesting an exact entry edit
			
			if(result.getDescription() == null)	
				result.setDescription(i18n.core("edit_default_edit_exact_entry_description", new String[]{result.getTractionId().getName()}));
		}
	}
	
	protected NewContentEntry.ContentFormat getFormat(Scope scope, EditFormData data)
	{
		// Both the tag attribute and the form's format value are passed to fromString to choose
		// the content format.
		NewContentEntry.ContentFormat result = NewContentEntry.ContentFormat.fromString(this.getAttributeValue(ATTR_FORMAT, scope), data.format);
		
		return result;
	}

	/** Returns if exact entry edit should be performed; if false, creates an edit of the current version */
	protected boolean useExactEntry(Scope scope, EditFormData data)
	{
		// Both the tag attribute and the form's exact flag are passed to stringToBoolean. False
		// means an edit of the current version.
		boolean result = NativeTypeConversion.stringToBoolean(this.getAttributeValue(ATTR_EXACT, scope), data.editExact);
		
		return result;
	}
	
	/**
	 * Edits keep their target's entry class, so none is applied here.
	 */
	@Override protected final void applyEntryClass(Scope scope, EditFormData data, NewEdit entry)
		{ }


	@Override protected final void modifyScopeForSuccess(Scope scope, EditFormData data, NewEdit entry)
	{
		// Get data from edit
		
		scope.putBooleanProperty("edit.notarget", false);
	
		// The record number comes from the edited version's id. The original is kept separately
		// for its name and lock state.
		TractionId target = entry.getTractionId();
		String projectname = entry.getProject().getName();
		int rec = target.getEntry();
		TractionId original = target.getOriginal();
		
		// Save data to scope

		scope.setVariable(VAR_EDIT_TARGET,  target.getName());
		scope.setVariable(VAR_EDIT_TARGET_ORIGINAL,  original.getName());
		scope.setVariable("edit.projectname",  projectname);
		scope.putIntProperty(VAR_EDIT_RECORD_NUMBER,  rec);
		// The lock state is read from the original entry, not from the version being edited.
		scope.putBooleanProperty(VAR_EDIT_TARGET_LOCKED,  original.isEntryLocked(scope.getContext()));
		
		// Flag whether an exact (non-current) version is being edited
		
			if(entry.isCurrent())
				scope.putBooleanProperty(VAR_EDIT_EXACT_ENTRY,  false);
			else
				scope.putBooleanProperty(VAR_EDIT_EXACT_ENTRY,  true);
		
		// Always make it available to the user if the draft is published with later invisible drafts
		
			scope.putBooleanProperty(VAR_EDIT_LATEST_PUBLISHED_WITH_LATER_INVISIBLE_DRAFTS,  entry.isCurrentPublishedWithLaterInvisibleDrafts());
		
		scope.setVariable(VAR_EDIT_EDIT_DESC,  entry.getDescription());
		
		// Flag if we're doing link-by-name (-1 marks an unused page name)
		
			boolean has_initial = false;
			
			// Any page name whose number is not -1 means link-by-name was in use initially. An
			// empty list leaves the flag false.
			for(PageNameState state : entry.getPageNameStates())
				if(state.number != -1)
				{
					has_initial = true;
					break;
				}
			
			SimpleProperties.saveBoolean(scope, VAR_EDIT_LINK_BY_NAMES_INITIAL, has_initial);
		
		// Fill in any custom data
			modifyScopeForSuccessCustom(scope, data, entry);
	}

	/**
	 * Add any properties for the edit that are tag-specific
	 */
	protected void modifyScopeForSuccessCustom(Scope scope, EditFormData data, NewEdit newEdit)
	{
		// A subclass can implement custom notices here
	}

	/**
	 * Only the listed failures set a property; any other exception leaves the scope unchanged.
	 * Unlike the comment and mail reply tags, no target variable is cleared here.
	 */
	@Override protected final void modifyScopeForFailure(Scope scope, EditFormData data, Exception e)
	{
		if(e instanceof NoTargetMessageException)
			scope.putBooleanProperty("edit.notarget", true);
	
		else if(e instanceof InvalidTargetMessageException)
			scope.putBooleanProperty("edit.invalidtarget", true);
	
		else if(e instanceof IneligibleTargetMessageException)
			scope.putBooleanProperty("edit.ineligibletarget", true);
	
		else if(e instanceof InactiveProjectMessageException)
			scope.putBooleanProperty(VAR_EDIT_INACTIVE_TARGET, true);
		
		// Fill in any custom data
			modifyScopeForFailureCustom(scope, data, e);
	}

	/**
	 * Add any properties for the edit that are tag-specific
	 */
	protected void modifyScopeForFailureCustom(Scope scope, EditFormData data,
			Exception e)
	{
		// A subclass can implement custom notices here
	}
	

	@Override protected final String getDisplayTargetText(NewEdit newEdit)
		{ return getDefaultDisplayTargetText(ImmutableList.of(newEdit.getTractionId())); }
	
	/**
	 * A null target means no custom request properties are added.
	 */
	@Override protected GetProperty getCustomRequestProperties(Scope scope)
	{
		TractionId custom_target = getCustomEditTargetId(scope);
	
		if(custom_target == null)
			return null;
		else
			return SimpleProperties.asGetProperty(
				ImmutableMap.of("edit_edit_id", custom_target.getName()),
				"custom edit properties");
	}
	
	@Override protected final void setCurrent(Scope scope, NewEdit offer)
		{ scope.setCurrent(NewEdit.class, offer); }

	private final TractionId getCustomEditTargetId(Scope scope)
	{
		if(useCurrentlyScopedTarget(scope))
		{
			Entry entry = scope.getCurrentEntry();
			
			if(entry != null)
				return entry.getOriginalId();
		}
		
		return null;
	}

	private final NewEdit getNewEdit(Scope scope, EditFormData data)
		throws AuthenticationException
	{
		if(useCurrentlyScopedTarget(scope))
			return getNewEditForCurrentEntry(scope, data);
		else
			return getNewEditDefault(scope, data);
	}

	private final NewEdit getNewEditForCurrentEntry(Scope scope, EditFormData data)
		throws AuthenticationException
	{
		Entry entry = scope.getCurrentEntry();
		
		// Edits of the current entry use only the format, not the exact-entry flag.
		if(entry != null)
			return entry.createNewEdit(getFormat(scope, data));
		else
			throw new MessageException("No current entry.");
	}

	private final NewEdit getNewEditDefault(Scope scope, EditFormData data)
		throws AuthenticationException
	{
		TractionId target = getTarget(scope, data.editId, false, false);
		Context     context = scope.getContext();
		// Whether an exact entry is used decides between editing the given version and editing the
		// current one.
		NewEdit     entry = context.getSdkFactory().createNewEntryEdit(target, context, getFormat(scope, data), useExactEntry(scope, data));

		// Scope the origin in case of failure
			scope.setCurrentEntry(entry.getTarget());
			
		return entry;
	}
}
