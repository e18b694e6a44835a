/*
 * Builds coachee IP entries in a coachee space from up to two template entries, whose ids are read
 * from journal properties, and then copies each template's related entries onto the new IP.
 * createCoacheeIPs resolves each template through getCoacheeIPTemplate, and createCoacheeIP builds
 * a NewEntry from it. That entry gets the template's response relationships for four verbs, plus a
 * leader and a due date, and is submitted. The created entry is then reloaded and used as the
 * target of a RelatedEntryCopier, whose Consumer adjusts each copied entry. Most failures are
 * logged and end work on that template, and no mutable state is shared because every field is a
 * constant.
 */
package com.bralatix.cisystem.trainingsetup;

import com.google.common.collect.ImmutableList;
import com.bralatix.cisystem.IOIPUtil;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.User;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.edit.RequestedTemplate;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.DateUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.function.ConsumersUtil;

import core.traction.Engine;
import core.traction.sdk.edit.AbstractRelatedEntryCopyOperation;
import core.traction.sdk.edit.DefaultCopyGoalRelatedEntriesFunction;
import core.traction.sdk.edit.GenericRelatedEntryCopyOperation;
import core.traction.sdk.edit.RelatedEntryCopier;
import core.traction.sdk.edit.RelatedEntryCopyOperation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.CopyGoalSource;

/**
 * Has only static methods and constant fields, so it is never instantiated for state.
 */
public class IOIPTrainingSetupUtil {
	
	
    /**
     * Namespaced property name whose integer value, read from the project settings, is the
     * coachee's user id.
     */
    private final static String PROP_NAME_COACHEE_USER_ID = SimplePropertyNameMapper.ns( "associated_user" , "ci_coachee" );

    
    /**
     * Integer.MIN_VALUE is passed as the default when the setting is absent. The user built from
     * the id is returned only if isNamedAccount reports true, otherwise null.
     */
    public final static User getCoacheeUser(Context context, Project project){
        User candidateCoachee = context.getSdkFactory().createUser(project .
        		getSettings( context ).
        			getIntProperty(PROP_NAME_COACHEE_USER_ID, Integer.MIN_VALUE));
        
        if( candidateCoachee.isNamedAccount() ){
            return candidateCoachee;
        }else{
            return null;
        }
    }

    /**
     * Journal property names whose namespace values hold the ids of the two IP templates, one per
     * created IP.
     */
    private final static String JOURNAL_PROP_NAME_COACHEE_IP_TEMPLATE_1 = "ci_coachee_ip_template_1";
    private final static String JOURNAL_PROP_NAME_COACHEE_IP_TEMPLATE_2 = "ci_coachee_ip_template_2";
    
	/**
	 * The two calls are independent. A null template from either lookup makes only that
	 * createCoacheeIP call return early.
	 */
	public final static void createCoacheeIPs(Context context, Project coacheeSpace, User coachee){
		createCoacheeIP(context, coacheeSpace, coachee , getCoacheeIPTemplate( context, JOURNAL_PROP_NAME_COACHEE_IP_TEMPLATE_1 ));
		createCoacheeIP(context, coacheeSpace, coachee , getCoacheeIPTemplate( context, JOURNAL_PROP_NAME_COACHEE_IP_TEMPLATE_2 ));
	}
	/**
	 * Returns null either when the loaded id is not valid or when loading the entry throws, and
	 * logs in both cases.
	 */
	private final static Entry getCoacheeIPTemplate(Context context, String templateFqidJournalPropertyName){

		TractionId templateId = Engine.atoms.loadId( 
				context.getJournal().getJournalProperties().getNamespace(templateFqidJournalPropertyName ) );
		
		if( ! templateId.isValid() ){
			Debug.logWarning("Coachee IP template " + templateFqidJournalPropertyName + " not defined, or invisible to this user.");
			return null;
		}
		
		try{
			return AbstractRelatedEntryCopyOperation.tryToLoadEntry(context, templateId);
		} catch (Exception e) {
            Debug.logError(e, "Unexpected error reading target coachee IP template " + templateId);
            return null;
		}
	}
	private final static void createCoacheeIP(Context context, Project coacheeSpace, User coachee, Entry templateEntry){
        
		// A template that could not be resolved is skipped silently here, because
		// getCoacheeIPTemplate has already logged why.
		if( templateEntry == null ){
			return;
		}
		
        RequestedTemplate reqTemplate = RequestedTemplate.getInstance( templateEntry.getTractionId() , false , NewEntry.ContentFormat.HTML);
        
        final NewEntry newIP;
        try{
            // Authentication failures and load failures are logged with different messages, but
            // both abandon this IP before anything is submitted.
            newIP = context.getSdkFactory().createNewEntryFromEntry(coacheeSpace , context, reqTemplate);
        } catch (AuthenticationException e) {
            Debug.logError(e, "Failed to set up creation of a coachee IP from " + templateEntry + " in the " + coacheeSpace + " space");
            return;
        } catch (JournalException | RuntimeException e) {
            Debug.logError(e, "Failed to load " + templateEntry + " as a template" );
            return;
        }
        
        // A fresh list keeps whatever relationships the template-based entry already carries and
        // appends the template-derived ones before setting them back.
        List<NewRelationship> relationships = new ArrayList<>(newIP.getRelationships());
        relationships.addAll( getCoacheeIPRelationshipsFromTemplate( templateEntry ) );
        newIP.setRelationships(relationships);
        
        // Runs before submit so the leader and due date are part of the created entry rather than
        // a later edit.
        modifyCoacheeIP(templateEntry, newIP, coachee);
        
        // If the request failed, log an error but don't worry about completing the setup.
        try{
            newIP.submit();
        } catch (Exception e) {
            // submit can throw even after the entry was created. Only an unsuccessful submit stops
            // here, while a successful one is logged as a warning and setup continues.
            if (!newIP.wasSuccessful()) {
                Debug.logError(e, "Failed to create new coachee IP in the " + coacheeSpace + " space");
                return;
            } else {
                Debug.logWarning(Debug.forms, e, "Non-fatal error attempting to create the new coaching IP " + newIP);
            }
        }
        
        Debug.logInfo("Successfully submitted " + newIP + " automatically for newly created Coachee space " + coacheeSpace + "." );
        
        final Entry createdIP;
        try {
            // The submitted NewEntry is reloaded by its new record id because the copy operation
            // needs a loaded Entry as its target.
            createdIP = AbstractRelatedEntryCopyOperation.tryToLoadEntry(context, newIP.getNewRecordId());
        } catch (Exception e) {
            Debug.logError(e, "Failed to load newly created IP " + newIP.getNewRecordId()
                    + " in order to target it for copying new related entries copied from the template " + templateEntry);
            return;
        }
        
        // Copies the template's related entries onto the created IP, passing each copy through the
        // modifier built below before it is created.
        RelatedEntryCopyOperation copyRelated = GenericRelatedEntryCopyOperation
                .createInstance(templateEntry, 
                                createdIP, 
                                DefaultCopyGoalRelatedEntriesFunction.getDefaultInstance(), 
                                getNewEntryModifierForCoacheeIPRelatedCopy(templateEntry, createdIP, coachee));
        RelatedEntryCopier copier = RelatedEntryCopier.createInstance(context, copyRelated);
        Debug.forms.println("Copying related entries via ", copyRelated, " / ", copier);
        copier.run();
      
		
	}

	/**
	 * Each verb yields at most one relationship, and verbs with no template id give null, which
	 * addIfNotNull drops. An empty result is therefore possible.
	 */
	private final static List<NewRelationship> getCoacheeIPRelationshipsFromTemplate( Entry templateEntry )
	{
	    final Context ctx = templateEntry.getContext();
	    List<NewRelationship> rels = new ArrayList<>();
        for (String relVerb : getCoacheeIPAssociatedTemplateRelationshipVerbsToCopy()) {
            NewRelationship nr = getCoacheeIPAssociatedTemplateRelationshipForCopy(templateEntry, relVerb);
            CollectionsUtil.addIfNotNull(nr, rels);
        }
        return rels;
    }

    private final static List<String> getCoacheeIPAssociatedTemplateRelationshipVerbsToCopy()
    {
        // Each verb here must match a case in getCoacheeIPAssociatedTemplateRelationshipForCopy,
        // because a verb with no case gives null and is skipped.
        return ImmutableList.of("ci_ip_template_im", "ci_ip_template_issue", "ci_ip_template_commitment", "ci_ip_template_ip_session");
    }
    
    private final static NewRelationship getCoacheeIPAssociatedTemplateRelationshipForCopy(Entry templateEntry, String relVerb)
    {

        TractionId templateId;
        // defaultString keeps a null verb from throwing in the switch
        switch( StringUtils.defaultString( relVerb) ){
        case "ci_ip_template_im":
            // Each lookup passes false as its second argument, and a null id means no relationship
            // is created for that verb.
            templateId = IOIPUtil.getImTemplateId( templateEntry, false );
            break;
        case "ci_ip_template_issue":
            templateId = IOIPUtil.getIpIssueTemplateId( templateEntry, false );
            break;
        case "ci_ip_template_commitment":
        	templateId = IOIPUtil.getIpCommitmentTemplateId( templateEntry, false );
            break;
        case "ci_ip_template_ip_session":
            templateId = IOIPUtil.getIpSessionTemplateId( templateEntry, false );
            break;
        default:
            templateId = null;
        }
        
        if (templateId == null) {
            return null;
        }
        
        // The relationship label is the verb formatted as a RESPONSE label, and it points at the
        // related template by its name.
        return templateEntry.getContext().getSdkFactory()
                .createNewRelationship(LabelType.RESPONSE.getRapidSelectorFormattedLabelName(null, relVerb, true), templateId.getName());
    }

	private final static void modifyCoacheeIP(Entry templateEntry, NewEntry newIP, User coachee){
        GetPutProperty entryProps = newIP.getProperties();
        // The coachee becomes the leader of the new IP through the integer user id.
        entryProps.putIntProperty("leader", coachee.getId());
        
        // The due date equals 90 days after the template's due date, or, if that's not set, 90 days
        // after the current day at midnight, GMT.
        long rawDueDate;
        UTCDisplayDate oldDueDate = templateEntry.getDueDate();
        if (oldDueDate == null) {
            // For example, a template due on day 10 of a year gives a new due date on day 100,
            // while a template with no due date gives a date 90 days after today's GMT day start.
            Date todayGmt = DateFormats.getGregorianCalendarForDayInGMT(templateEntry.getContext().getTodaysDate()).getTime();
            rawDueDate = DateUtil.getTranslateByDays(todayGmt, DateUtil.GMT, 90L).getTime();
        } else {
            rawDueDate = DateUtil.getTranslateByDays(oldDueDate.getDate(), DateUtil.GMT, 90L).getTime();
        }
        // Stored as epoch milliseconds taken from the translated Date.
        entryProps.putLongProperty("due", rawDueDate);
    }

    /**
     * Return a {@link Consumer Consumer&lt;NewEntry&gt;} that will attempt to modify a "related" copy of the specified
     * coachee IP template.
     * 
     * @param coacheeIPTemplate
     *            the coachee IP template
     * @param coacheeIP
     *            a newly created (and submitted) coachee IP, based on {@code coacheeIPTemplate}
     * @param coachee
     *            the coachee
     * 
     * @return a {@link Consumer Consumer&lt;NewEntry&gt;} to modify a "related" copy of a coaching IP template;
     *         may not be {@code null}
     */
    private final static Consumer<NewEntry> getNewEntryModifierForCoacheeIPRelatedCopy(
            Entry coacheeIPTemplate, Entry coacheeIP, User coachee)
    {
        // The assignee setter and the due and start date modifier are combined first. The event
        // date setter runs after them through andThen, so for events it acts on dates the earlier
        // modifiers may already have set.
        return ConsumersUtil.combine(
                  getAssigneeAndInviteeSetter(coachee)
                , CopyGoalSource.getDueAndStartDateModifier(coacheeIPTemplate, coacheeIP))
                .andThen(getEventDateSetter(coacheeIP.getContext().getTodaysDate()));
    }
	
    /** Return a {@link NewEntry NewEntry} modifier that sets the "assigned" property<br>
     * of new task and event entries to {@code coachee}. */
    private final static Consumer<NewEntry> getAssigneeAndInviteeSetter(User coachee)
    {
        // Only copied entries whose custom type is "task" or "event" get the coachee as assignee,
        // and other types pass through unchanged.
        return (newEntry) -> {
            String customTypeName = newEntry.getEntryClass().getCustomEntryTypeName();
            if ("task".equals(customTypeName) || "event".equals(customTypeName))
            {
                newEntry.getProperties().putIntProperty("assigned", coachee.getId());
            }
        };
    }

    /**
     * Return a {@link NewEntry NewEntry} modifier that moves the dates of new event entries to "tomorrow."
     *
     * @param now
     *            the current date
     *
     * @return a {@link NewEntry NewEntry} modifier that sets the date of new event entries to "tomorrow"
     */
    private final static Consumer<NewEntry> getEventDateSetter(Date now)
    {
        // Tomorrow is computed once, when the modifier is built, so every event copied in one run
        // receives the same date.
        Calendar tomorrowCal = DateFormats.getGregorianCalendarForDay(now);
        tomorrowCal.add(Calendar.DAY_OF_YEAR, 1);
        final Date tomorrow = tomorrowCal.getTime();

        return (newEntry) -> {
            EntryClass entryClass = newEntry.getEntryClass();
            String customTypeName = entryClass.getCustomEntryTypeName();
            if ("event".equals(customTypeName))
            {
                // Moves all of the event's configured date properties relative to tomorrow.
                // Entries of other types are left untouched.
                DateUtil.moveDates(tomorrow, entryClass.getConfiguration(), newEntry.getProperties(), false);
            }
        };
    }
}
