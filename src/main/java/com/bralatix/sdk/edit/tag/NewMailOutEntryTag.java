package com.bralatix.sdk.edit.tag;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.IneligibleTargetMessageException;
import com.bralatix.sdk.InvalidTargetMessageException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.NoTargetMessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TargetErasedMessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.edit.NewMailOutEntry;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Tag for emailing existing entries out, optionally logging the sent message as a new entry in a
 * project the user can author to.
 */
public class NewMailOutEntryTag extends NewMailEntryTag<NewMailOutEntry>
{	
	public static final String VAR_EDIT_EMAIL_INCLUDE_IDS           = "edit.email.include.ids";

    public static final String VAR_EDIT_EMAIL_EXCLUDE_RELATED_IDS   = "edit.email.excluderelated.ids";

    public static final String VAR_EDIT_EMAIL_INCLUDE_PREVIEW 		= "edit.email.include.preview";
    
    
    /** The value of this SDL variable will indicate if the option to include labels should be
     * selected when going into the 'email out' UI screen.  Users can change the value, but this
     * value will be what users start with 
     */
    public static final String VAR_EDIT_EMAIL_INCLUDE_LABELS        = "edit.email.include.labels";

    /** The value of this SDL variable will indicate if the option to include labels should be offered
     * to the user in the 'email out' UI.
     */
    public static final String VAR_EDIT_EMAIL_INCLUDE_LABELS_DISPLAY        = "edit.email.include.labels.display";

    
    /** The value of this SDL variable will indicate if the option to include Related volume should be
     * selected when going into the 'email out' UI screen.  Users can change the value, but this
     * value will be what users start with 
     */
    public static final String VAR_EDIT_EMAIL_INCLUDE_RELATED        = "edit.email.include.related";
        
    /** The value of this SDL variable will indicate if the option to include related volume should be offered
     * to the user in the 'email out' UI.
     */
    public static final String VAR_EDIT_EMAIL_INCLUDE_RELATED_DISPLAY        = "edit.email.include.related.display";
    

    

    /** The value of this SDL variable will indicate if the 'metadata volume' to include should be
     * selected when going into the 'email out' UI screen. 
     */
    public static final String VAR_EDIT_EMAIL_INCLUDE_METADATA_VOLUME        = "edit.email.include.metadatavolume";
    
    /** 
     * The value of this SDL variable will indicate if the 'metadata volume' option to include should be offered
     * to the user in the 'email out' UI.
     */
    public static final String VAR_EDIT_EMAIL_INCLUDE_METADATA_VOLUME_DISPLAY        = "edit.email.include.metadatavolume.display";
    
    //-----------------------------------------------------------------------------------------------------------------
    
    /**
     * Boolean indicating if a 'log message' for the email being send out should be included on the 'email out' UI, and, if they
     * chose to log the message, that the log action will appear in a project that they have author or above access to.
     */
    public static final String VAR_EDIT_EMAIL_CAN_LOG_MESSAGE           = "edit.email.canlogmessage";

    /**
     * Boolean indicating if a 'log message' for the email being send out is set for the given user.
     */
    public static final String VAR_EDIT_EMAIL_LOG_MESSAGE           = "edit.email.logmessage";  
    
    /**
     * Boolean indicating if the log-message option should be shown in the 'email out' UI.
     */
    public static final String VAR_EDIT_EMAIL_LOG_MESSAGE_DISPLAY   = "edit.email.logmessage.display";     

    /**
     * Boolean indicating if the email format option should be shown in the 'email out' UI.
     */
    public static final String VAR_EDIT_EMAIL_FORMAT_DISPLAY        = "edit.email.format.display";
    
    //-----------------------------------------------------------------------------------------------------------------
    
    //=================================================================================================================
    private static final Supplier<String> getEmailContentPreviewValue(NewMailOutEntry mailOut)
    {
    	// Wrapped in a Supplier so the preview is built only if the page reads the variable, not
    	// on every success; toString gives a readable form for logging and debugging.
    	return new Supplier<String>()
        {
    		@Override public final String toString()
    		{
    			return "content preview for " + mailOut;
    		}
			
    		@Override public final String get()
			{
				return mailOut.getEmailContentPreview();
			}
        };
    }
    

    //=================================================================================================================
    private static final Function<Project, Project> project2moderation(Context context)
    {
    	// Maps each target's project to its default project for comments; may yield null, which
    	// the caller filters out.
    	return new Function<Project, Project>()
    	{
    		@Override public final String toString()
    		{
    			return "project-to-moderation-project";
    		}
			
    		@Override public final Project apply(Project project)
			{
				return project.getDefaultProjectForComments(context);
			}
    	};
    }	
    
    
	//=================================================================================================================
    /**
     * Create out a tag.
     */
    public NewMailOutEntryTag(Configuration config)
    {
    	super(config);
    }

	//=================================================================================================================
    // implementation of base class methods
    @Override public final NewMailOutEntry getCurrent(Scope scope)
    {
        return scope.getCurrent(NewMailOutEntry.class);
    }
    
    /**
     * The entry is created first, then the common and tag-specific modifications are applied in
     * that order.
     */
    @Override final protected NewMailOutEntry setUpNewEntry(final Scope scope, final EditFormData form)
    throws AuthenticationException
    {
    	final NewMailOutEntry mailOut = getNewMailOutEntry(scope, form);
        modifyNewEntryCommon(scope, form, mailOut);
    	modifyNewEntry(scope, form, mailOut);
    	return mailOut;
    }

    //-----------------------------------------------------------------------------------------------------------------
    @Override protected Project getPostProject(final Scope scope, final EditFormData form)
    {
    	//If no log message is being written, then we post to whatever project was requested
    	if (!form.emailLogMessage)
    		return form.project;
    	
    	//If a log message is being written then we go down the standard route
    	return super.getPostProject(scope, form);
    }
    
    /**
     * Entry class rules concern the logged message entry, so they are skipped entirely when no
     * message will be logged.
     */
    @Override protected final void applyEntryClass(final Scope scope, final EditFormData form, final NewMailOutEntry unsetMessage)
    {
    	//if no log message is being added, then entry class guidelines need not apply 
    	if (!unsetMessage.willLogUserSuppliedMessage())
    		return;
    	
    	super.applyEntryClass(scope, form, unsetMessage);
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    @Override protected final void modifyNewMailEntry(Scope scope, EditFormData form, NewMailOutEntry email)
    {
        if (form.emailIncludeLabels != null)
        	email.setIncludeLabels(form.emailIncludeLabels);
     
        if (form.emailedEntriesMetadataVolume != null)
        	email.setIncludeMetadataHeaderVolume(form.emailedEntriesMetadataVolume);

        if (form.emailIncludeRelated != null)
        	email.setIncludeRelated(form.emailIncludeRelated);
    }
                
    
    @Override protected void modifyScopeForSuccessfulNewMailEntry(final Scope scope, final EditFormData form, final NewMailOutEntry mailOut)
    {
    	final GetProperty userProps = scope.getContext().getPersonal().getPreferences().getProperties();

    	// Display flags come from the user's preferences, while the chosen values come from the
    	// entry.
    	scope.putBooleanProperty(NewMailOutEntryTag.VAR_EDIT_EMAIL_FORMAT_DISPLAY, userProps.getBooleanProperty("emailarticles_format_display"));        
        // Entry ids are joined with commas so the page can post them back as emailOutIncludeIds on
        // the next pass.
        scope.setVariable(NewMailOutEntryTag.VAR_EDIT_EMAIL_INCLUDE_IDS, StringUtil.join(mailOut.getEntriesToSend(), ','));
        scope.setVariable(NewMailOutEntryTag.VAR_EDIT_EMAIL_EXCLUDE_RELATED_IDS, StringUtil.join(mailOut.getEntriesToExcludeFromRelatedContent(), ','));
        scope.setVariable(NewMailOutEntryTag.VAR_EDIT_EMAIL_INCLUDE_PREVIEW, getEmailContentPreviewValue(mailOut));      
        
    	scope.putBooleanProperty(NewMailOutEntryTag.VAR_EDIT_EMAIL_INCLUDE_LABELS, mailOut.getIncludeLabels());
    	scope.putBooleanProperty(NewMailOutEntryTag.VAR_EDIT_EMAIL_INCLUDE_LABELS_DISPLAY, userProps.getBooleanProperty("emailarticles_includelabels_display"));
    	
    	scope.putBooleanProperty(NewMailOutEntryTag.VAR_EDIT_EMAIL_INCLUDE_RELATED, mailOut.getIncludeRelated());
    	scope.putBooleanProperty(NewMailOutEntryTag.VAR_EDIT_EMAIL_INCLUDE_RELATED_DISPLAY, userProps.getBooleanProperty("emailarticles_includerelated_display"));   
    	
    	// The metadata volume is passed as its enum ordinal, so reordering that enum changes the
    	// values the page sees and posts back.
    	scope.putIntProperty(NewMailOutEntryTag.VAR_EDIT_EMAIL_INCLUDE_METADATA_VOLUME, mailOut.getIncludeMetadataHeaderVolume().ordinal());   
    	scope.putBooleanProperty(NewMailOutEntryTag.VAR_EDIT_EMAIL_INCLUDE_METADATA_VOLUME_DISPLAY, userProps.getBooleanProperty("emailarticles_includeheaders_display"));
  	   	
        // checkAuthorQ(null) asks for author rights without a specific project.
        scope.putBooleanProperty(NewMailOutEntryTag.VAR_EDIT_EMAIL_CAN_LOG_MESSAGE,
        		//Log the email out if the user has edit rights.  Note: use edit-rights permission mode
        		scope.getContext().getSecurityManager().checkAuthorQ(null) 
        );
        
        scope.putBooleanProperty(NewMailOutEntryTag.VAR_EDIT_EMAIL_LOG_MESSAGE, mailOut.willLogUserSuppliedMessage());
        scope.putBooleanProperty(NewMailOutEntryTag.VAR_EDIT_EMAIL_LOG_MESSAGE_DISPLAY, userProps.getBooleanProperty("emailarticles_logcontent_display"));
    }
            
    //-----------------------------------------------------------------------------------------------------------------
    @Override protected final void modifyScopeForFailure(final Scope scope, final EditFormData form, final Exception x)
    {
        // Cleared on any failure so a failed attempt does not carry a stale target list into the
        // page.
        scope.setVariable(NewMailOutEntryTag.VAR_EDIT_EMAIL_INCLUDE_IDS, "");
        
        if (x instanceof InvalidTargetMessageException)
        {
            scope.putBooleanProperty("edit.invalidtarget", true);
        }
        else if (x instanceof NoTargetMessageException)
        {
            scope.putBooleanProperty("edit.notarget", true);
        }
        else if (x instanceof TargetErasedMessageException)
        {
            scope.putBooleanProperty("edit.erased", true);
        }
        else if (x instanceof IneligibleTargetMessageException)
        {
            // IneligibleTargetMessageException deliberately sets the same edit.erased flag as an
            // erased target, so the page shows both cases alike.
            scope.putBooleanProperty("edit.erased", true);
        }
    }

  //---------------------------------------------------------------------------------------------------------------------
    /**
     * Get the display text, as appears to the user in the edit form, for the entry.
     *
     * @param mailOut the entry to set display text for.
     * @return the display text.
     */
    @Override protected final String getDisplayTargetText(final NewMailOutEntry mailOut)
    {
    	return getDefaultDisplayTargetText(mailOut.getEntriesToSend());
    }

  //---------------------------------------------------------------------------------------------------------------------
    /**
     * Get any custom properties that should be used in the API request for the API resource used to create a new entry for
     * an entry/content type default implementation returns null (no custom/required properties).
     * 
     * @param scope the current scope
     * @return any custom properties or null 
     */
    @Override protected GetProperty getCustomRequestProperties(final Scope scope)
    {
    	// Only set when the tag works on the currently scoped entry; otherwise no custom request
    	// properties are sent.
    	final TractionId customEmailOutTarget = getCustomEmailOutTarget(scope);
    	if (customEmailOutTarget ==null)
    		return null;
    	
    	// The request property edit_email_entries carries the target's name, taken from the
    	// entry's original id.
    	return SimpleProperties.asGetProperty(
    			ImmutableMap.of("edit_email_entries", customEmailOutTarget.getName()), 
    			"custom email out properties");
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    @Override protected final boolean includeLinksDislpay(final Scope scope, final EditFormData form, NewMailOutEntry newMailEntry)
    {
    	final GetProperty userProps = scope.getContext().getPersonal().getPreferences().getProperties();
		return userProps.getBooleanProperty("emailarticles_includelinks_display");
    }
    //=================================================================================================================
    //helper methods
    //=================================================================================================================
    @Override protected final void setCurrent(Scope scope, NewMailOutEntry newEntry)
    {
    	scope.setCurrent(NewMailOutEntry.class, newEntry);
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    private final TractionId getCustomEmailOutTarget(final Scope scope)
    {
    	// Returns null when the tag is not in current-entry mode or when no entry is scoped.
    	if (useCurrentlyScopedTarget(scope))
    	{
    		final Entry entry = scope.getCurrentEntry();
    		if (entry!=null)
    			return entry.getOriginalId();
    	}
    	
    	return null;
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    /**
     * Get (and probably create) the email to operate on.
     * @param scope
     * @param form
     * @return this is the form to operate on.
	 * @throws AuthenticationException 
     */
    private final NewMailOutEntry getNewMailOutEntry(final Scope scope, final EditFormData form) throws AuthenticationException
    {
    	// Current-entry mode ignores form.emailOutIncludeIds and emails only the scoped entry.
    	if (useCurrentlyScopedTarget(scope))
        {
            return getNewMailOutEntryForCurrentEntry(scope, form);
        }

        return getNewMailOutEntryDefault(scope, form);
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    /**
     * Creates a {@link NewMailOutEntry} for the 'currently scoped entry'.  That is the current entry b-value is used
     * as the email content target.
     * 
     * @param scope
     * @param form
     * @return a new {@link NewMailOutEntry} created using the {@link SdkFactory}.
     * @throws AuthenticationException
     */
    private final NewMailOutEntry getNewMailOutEntryForCurrentEntry(final Scope scope, final EditFormData form) throws AuthenticationException
    {
        final Entry entry = scope.getCurrentEntry();
        if (entry != null)
        {
        	final Context context = scope.getContext();
        	
        	// A single-element set holding the entry's original id, so the factory sees the same
        	// shape as in the default path.
        	final Set<TractionId> targetIds = ImmutableSet.of(entry.getOriginalId());

        	return context.getSdkFactory().createNewMailOutEntry(
        	    targetIds, //email content target 
        	    getPostProject(scope, form, targetIds), //post project 
        	    shouldLogMessage(scope, form), //include log message?
        	    getOmitEntryIdsFromRelated(scope, form) //omit entry ids from related
        	);
        }

        // Current-entry mode without a scoped entry is an error rather than falling back to the
        // form's ids.
        throw new MessageException("No current item or entry.");
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    /**
     * Create a new {@link NewMailOutEntry} using the {@link SdkFactory} using the 'default' mechanism
     * 
     * @param scope
     * @param form
     * @return
     * @throws AuthenticationException
     */
    private final NewMailOutEntry getNewMailOutEntryDefault(final Scope scope, final EditFormData form)
    throws AuthenticationException
    {
	    // Targets come from the ids posted in the form; false is passed for noLocal.
	    final Set<? extends TractionId> targetIds = getTargets(scope, form.emailOutIncludeIds, false /*noLocal*/);
	
		final Context context = scope.getContext();
		
	    return context.getSdkFactory().createNewMailOutEntry(
	    		targetIds, //target ids
	    		getPostProject(scope, form, targetIds), //post project
	    		shouldLogMessage(scope, form), //include log message?
	    		getOmitEntryIdsFromRelated(scope, form) //omit entry ids from related
	    	);
	}
    
    //-----------------------------------------------------------------------------------------------------------------
    /**
     * Return the project to post a newly created 'email out' entry to.
     * 
     * @param scope
     * @param form
     * @param targetIds The target entries being put into the email-out message
     * @return The project to post to. This will be null in cases where a log message is not going to be included.
     */    
    private final Project getPostProject(final Scope scope, final EditFormData form, final Set<? extends TractionId> targetIds)
    {
    	// An explicitly selected or standard post project always wins over the derived one below.
    	final Project selected = getPostProject(scope, form);
    	if (selected!=null)
    		return selected;
    	
    	//We can return null if we have already processed the form, but if not (first rendering, or a refresh of
    	//the page), then we should return something for those with the permissions to see the field
    	if (form.processed)
    		return null;
    	
    	// First rendering only: choose the first comment project of the targets' projects that the
    	// user may author to, so an eligible user sees a preselected project. If none qualifies
    	// the result is null.
    	final Context context = scope.getContext();
    	final TractionSecurityManager security = context.getSecurityManager();
        
        //Here we transform targetIds (entry b-values) to their projects, map those to their moderation projects, 
        //filtering for those the user can author to.  We take the first one (or null if none).
        
        return TractionId.getProjects(targetIds).stream()
        		.map(project2moderation(context))
        		.filter(Objects::nonNull)
        		.filter(security::checkAuthorQ)
        		.findFirst()
        		.orElse(null); 
    }
    //-----------------------------------------------------------------------------------------------------------------
    /**
     * Return any {@link TractionId}s that should be excluded from the email out.
     *  
     * @param scope
     * @param form
     * @return The entries to remove, never null.
     */
    private final Set<? extends TractionId> getOmitEntryIdsFromRelated(final Scope scope, final EditFormData form)
    {
    	// Normalizes a missing exclusion list to an empty set so the factory never receives null.
    	if (form.emailOutExcludeIds==null) return ImmutableSet.of();
    	return form.emailOutExcludeIds;
    }
    
    //-----------------------------------------------------------------------------------------------------------------
/**
     * Indicates if a log message should be posted as part of the email out operation.
     * 
     * @param scope
     * @param form
     * @return True if the form requests a log message and the user has author rights, otherwise false.
     */
    private final boolean shouldLogMessage(final Scope scope, final EditFormData form)
    {
    	// Logging needs both the form request and author rights; a user without rights gets false
    	// even when they ticked the option.
    	if (form.emailLogMessage)
    		return scope.getContext().getSecurityManager().checkAuthorQ(null); //if the user can edit, then log the email out message
    	
    	return false;
    }
        
    private final String getDefaultSubject(Scope scope, EditFormData form, NewMailOutEntry newMailOut)
    {
    	// A title is fetched only for exactly one entry; zero or several entries use the generic
    	// multiple-entries title.
    	final SequencedSet<? extends TractionId> sendIds = newMailOut.getEntriesToSend();
    	if (sendIds.size() == 1)
        {
            TractionId id = sendIds.getFirst(); 
            try
            {
            	final Context context = scope.getContext();
                // A clean request asks only for the title volume 't', so no more of the entry is
                // loaded than needed.
                final JournalRequest jrequest = context.createCleanJournalRequest();
                
                //request the title volume for the entry
                jrequest.setVolume('t');
                return context.getJournal().getEntry(id, jrequest).getTitleText();
            }
            catch (Exception e)
            {
                // Any load failure, such as a missing entry or no access, falls through to the
                // generic title instead of failing the send.
                Debug.logWarning(Debug.sendmail, e, "Failed to load entry " + id + " to get title for subject");
            }
        }
      
        return i18n.core("mailhandler_mulitple_entries_message_title");
       
    }
}
