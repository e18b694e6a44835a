/*
 * Creates a coachee's starting IPs in a new workspace from two template entries named by journal
 * properties. getCoacheeUser reads the coachee's user id from the project settings.
 * createCoacheeIPs then runs the same steps once per template: load the template, build a new
 * entry from it, add the template's related-template relationships, set leader and due date,
 * submit, reload the created entry and copy the template's related entries onto it. Each failure
 * is logged and ends work on that template only, without throwing.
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
import com.bralatix.sdk.edit.NewContentEntry;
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
 * Utility functions for CI Training workspace set up.
 */
public class IOIPTrainingSetupUtil {

  /**
   * Project setting name under which the coachee's numeric user id is stored.
   */
  private static final String PROP_NAME_COACHEE_USER_ID =
      SimplePropertyNameMapper.ns( "associated_user", "ci_coachee" );

  /**
   * Journal properties whose namespace value holds the id of each coachee IP template.
   */
  private static final String JOURNAL_PROP_NAME_COACHEE_IP_TEMPLATE_1 =
      "ci_coachee_ip_template_1";
  private static final String JOURNAL_PROP_NAME_COACHEE_IP_TEMPLATE_2 =
      "ci_coachee_ip_template_2";
  
  // ** USER **
  
  /**
   * Tries to determine the coachee user in a Coachee workspace.
   * 
   * @return The coachee user, or null if no valid coachee user has been assigned to the workspace
   */
  public static final User getCoacheeUser( Context context, Project project ) {
    // When the setting is absent the id defaults to Integer.MIN_VALUE, and a User object is still
    // built for it; the named-account check below rejects it.
    final User candidateCoachee =
        context.getSdkFactory().
          createUser(
              project.getSettings().getIntProperty( PROP_NAME_COACHEE_USER_ID, Integer.MIN_VALUE ) );

    // Only named accounts count as a coachee, so an unset id or a non-named account gives null and
    // the caller creates no IPs.
    if( candidateCoachee.isNamedAccount() ) {
      return candidateCoachee;
    }
    else {
      return null;
    }
  }
  
  
  
  // ** IPs for Coachee Workspaces **
  
  public static final void createCoacheeIPs( Context context, Project project, User coachee ) {
    // Template 1 is handled before template 2, and the two are independent: a missing or failing
    // first template still lets the second one be created.
    createCoacheeIP( context, project, coachee,
        getCoacheeIPTemplate( context, JOURNAL_PROP_NAME_COACHEE_IP_TEMPLATE_1 ) );
    createCoacheeIP( context, project, coachee,
        getCoacheeIPTemplate( context, JOURNAL_PROP_NAME_COACHEE_IP_TEMPLATE_2 ) );
  }
  
  private static final Entry getCoacheeIPTemplate(
      Context context, String templateFqidJournalPropertyName ) {
    // The property's namespace value is parsed as an id; an unset or unreadable value ends up
    // failing isValid below.
    final TractionId templateId = Engine.atoms.loadId( context.getJournal().getJournalProperties().getNamespace( templateFqidJournalPropertyName ) );
    if( !templateId.isValid() ) {
      Debug.logWarning( "Coachee IP template " + templateFqidJournalPropertyName +
          " not defined, or invisible to this user." );
      return null;
    }
    try {
      // Any exception while loading is logged and turned into null, which createCoacheeIP treats
      // as "skip this template".
      return AbstractRelatedEntryCopyOperation.tryToLoadEntry( context, templateId );
    }
    catch( final Exception e ) {
      Debug.logError( e, "Unexpected error reading target coachee IP template " + templateId );
      return null;
    }
  }
  
  private static final void createCoacheeIP(
      Context context, Project project, User coachee, Entry templateEntry ) {
    // A null template was already logged by getCoacheeIPTemplate, so this returns quietly.
    if( templateEntry == null ) return;
    
    // The template is requested with the flag false and HTML content format.
    final RequestedTemplate reqTemplate =
        RequestedTemplate.getInstance(
            templateEntry.getTractionId(), false, NewContentEntry.ContentFormat.HTML );
    final NewEntry newIP;
    try {
      // Authentication failures and journal or runtime failures get different log messages, but
      // either way nothing is created for this template.
      newIP = context.getSdkFactory().createNewEntryFromEntry( project, reqTemplate );
    }
    catch( final AuthenticationException e ) {
      Debug.logError( e, "Failed to set up creation of a coachee IP from " + templateEntry +
          " in the " + project + " space" );
      return;
    }
    catch( final JournalException | RuntimeException e ) {
      Debug.logError( e, "Failed to load " + templateEntry + " as a template" );
      return;
    }
    
    // Add the IP template relationships defined on the template entry:
    final List<NewRelationship> relationships = new ArrayList<>( newIP.getRelationships() );
    // Relationships already on the new entry are kept, and the template-referenced relationships
    // are appended after them.
    relationships.addAll( getCoacheeIPRelationshipsFromTemplate( templateEntry ) );
    newIP.setRelationships( relationships );
    
    // Set the specified coachee up as the IP leader, and set the IP's due date
    // 90 days after the template's due date (or after today if it has none):
    modifyCoacheeIP( templateEntry, newIP, coachee );
    
    // Submit the new IP:
    try {
      newIP.submit();
    }
    catch( final Exception e ) {
      // wasSuccessful decides the outcome: an unsuccessful submit stops before related entries are
      // copied, while a successful one is only warned about and processing continues.
      if( !newIP.wasSuccessful() ) {
        Debug.logError( e, "Failed to create new coachee IP in the " + project + " space" );
        return;
      }
      else {
        // The entry was created despite the error, so it is only logged as a warning.
        Debug.logWarning( Debug.forms, e, "Non-fatal error attempting to create the new coaching IP " +
            newIP );
      }
    }
    
    Debug.logInfo( "Successfully submitted " + newIP +
        " automatically for newly created Coachee space " + project + "." );
    
    // Finally, copy the related entries of the template to the created IP, modifying each
    // copy for the coachee and shifting its dates:
    final Entry createdIP;
    try {
      // The copy operation needs a stored Entry as its target, so the created entry is reloaded by
      // its new record id instead of using the NewEntry.
      createdIP = AbstractRelatedEntryCopyOperation.tryToLoadEntry( context, newIP.getNewRecordId() );
    }
    catch( final Exception e ) {
      Debug.logError( e, "Failed to load newly created IP " + newIP.getNewRecordId() + " in order to " +
          "target it for copying new related entries copied from the template " + templateEntry);
      return;
    }
    // The template's related entries are chosen by the default copy-goal function, and each new
    // copy is passed through the coachee modifier before it is written.
    final RelatedEntryCopyOperation copyRelated =
        GenericRelatedEntryCopyOperation.createInstance( templateEntry, createdIP,
            DefaultCopyGoalRelatedEntriesFunction.getDefaultInstance(),
            getNewEntryModifierForCoacheeIPRelatedCopy( templateEntry, createdIP, coachee ) );
    final RelatedEntryCopier copier = RelatedEntryCopier.createInstance( context, copyRelated );
    Debug.forms.println( "Copying related entries via ", copyRelated, " / ", copier );
    copier.run();
  }
  
  private static final List<NewRelationship> getCoacheeIPRelationshipsFromTemplate(
      final Entry templateEntry ) {
    templateEntry.getContext();
    final List<NewRelationship> relationships = new ArrayList<>();
    
    // Verbs are tried in list order; a verb with no referenced template gives null and is dropped
    // by addIfNotNull, so the result may hold zero to four relationships.
    for( final String verb : getCoacheeIPAssociatedTemplateRelationshipVerbsToCopy() ) {
      final NewRelationship relationship =
          getCoacheeIPAssociatedTemplateRelationshipForCopy( templateEntry, verb );
      
      CollectionsUtil.addIfNotNull( relationship, relationships );
    }
    
    return relationships;
  }
  
  /**
   * Each verb here needs a matching case in the switch below, or it falls to the default and is
   * silently dropped.
   */
  private static final List<String> getCoacheeIPAssociatedTemplateRelationshipVerbsToCopy() {
    return
        ImmutableList.of(
            "ci_ip_template_im",
            "ci_ip_template_issue",
            "ci_ip_template_commitment",
            "ci_ip_template_ip_session" );
  }
  private static final NewRelationship getCoacheeIPAssociatedTemplateRelationshipForCopy(
      final Entry templateEntry, final String verb ) {
    final TractionId templateId;
    // defaultString turns a null verb into an empty string, because switching on a null String
    // throws NullPointerException; the empty string then reaches the default case.
    switch( StringUtils.defaultString( verb ) ) {
      case "ci_ip_template_im":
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
        break;
    }
    // Null means the verb is unknown or the template has no such referenced template.
    if( templateId == null ) return null;
    
    // Relationship to the referenced template, labelled with the verb as a Response label:
    return
        templateEntry.getContext().getSdkFactory().createNewRelationship(
            LabelType.RESPONSE.getRapidSelectorFormattedLabelName( null, verb, true ),
            templateId.getName() );
  }
  
  private static final void modifyCoacheeIP( final Entry templateEntry, final NewEntry newIP, final User coachee ) {
    final GetPutProperty entryProps = newIP.getProperties();
    
    // The coachee becomes the new IP's leader.
    entryProps.putIntProperty( "leader", coachee.getId() );
    
    // Set the due date to 90 days after the template's due date -- or, if the template
    // has no due date, to 90 days from today:
    final UTCDisplayDate oldDueDate = templateEntry.getDueDate();
    final long rawDueDate;
    if( oldDueDate == null ) {
      // Today is taken as a GMT calendar day before adding the offset, so the result lands on a
      // day boundary rather than at the current time of day.
      final Date todayGmt =
          DateFormats.getGregorianCalendarForDayInGMT( templateEntry.getContext().getTodaysDate() ).getTime();
      // Example: with no template due date, the new due date is today's GMT day plus 90 days; with
      // a template due date, it is that date plus 90 days.
      rawDueDate = DateUtil.getTranslateByDays( todayGmt, DateUtil.GMT, 90 ).getTime();
    }
    else {
      rawDueDate = DateUtil.getTranslateByDays( oldDueDate.getDate(), DateUtil.GMT, 90 ).getTime();
    }
    
    // The due date is stored as raw epoch milliseconds.
    entryProps.putLongProperty( "due", rawDueDate );
  }

  /**
   * The assignee setter and the due/start date shift are combined, and the event date setter is
   * chained to run after both on each copy.
   */
  private static final Consumer<NewEntry> getNewEntryModifierForCoacheeIPRelatedCopy(
      final Entry templateEntry, final Entry newEntry, final User coachee ) {
    return
        ConsumersUtil.combine(
            getAssigneeAndInviteeSetter( coachee ),
            CopyGoalSource.getDueAndStartDateModifier( templateEntry, newEntry ) )
            // Set Event dates to tomorrow:
            .andThen( getEventDateSetter( newEntry.getContext().getTodaysDate() ) );
  }
  
  /**
   * Only copies whose custom type is task or event get the coachee as assignee; all other types
   * are left unchanged.
   */
  private static final Consumer<NewEntry> getAssigneeAndInviteeSetter( final User coachee ) {
    return newEntry -> {
      final String customTypeName = newEntry.getEntryClass().getCustomEntryTypeName();
      
      // Task and Event copies are assigned to the coachee:
      if( "task".equals( customTypeName ) ||
          "event".equals( customTypeName ) )  {
        newEntry.getProperties().putIntProperty( "assigned", coachee.getId() );
      }
    };
  }
  
  private static final Consumer<NewEntry> getEventDateSetter( final Date now ) {
    // Tomorrow is computed once, when the modifier is built, so every event copy in one run gets
    // the same date; this uses the day calendar rather than the GMT variant used for due dates.
    final Calendar tomorrowCal = DateFormats.getGregorianCalendarForDay( now );
    // Adding to DAY_OF_YEAR rolls over month and year ends, so the last day of a year becomes the
    // first day of the next.
    tomorrowCal.add( Calendar.DAY_OF_YEAR, 1 );
    final Date tomorrow = tomorrowCal.getTime();
    
    return newEntry -> {
      final EntryClass entryClass = newEntry.getEntryClass();
      final String customTypeName = entryClass.getCustomEntryTypeName();
      
      if( "event".equals( customTypeName )) {
        // Only event copies have their dates moved to tomorrow, using the entry class
        // configuration and the flag false.
        DateUtil.moveDates( tomorrow, entryClass.getConfiguration(), newEntry.getProperties(), false );
      }
    };
  }

}
