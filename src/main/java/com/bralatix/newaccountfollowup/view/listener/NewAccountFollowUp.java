/*
 * Handles a user-creation event by posting a follow-up task entry to a configured project and then
 * emailing an HTML summary of the new account to configured recipients. userCreated stores the new
 * user in a field and calls postUserSummaryEntry before sendUserSummaryEmail. That order matters
 * because the email template puts the task entry into scope using the id the first step stores.
 * Both steps read their settings from journal properties with defaults. Each step catches the
 * submit, address and messaging failures it expects and logs them, so a failed post still lets the
 * email step run.
 */
package com.bralatix.newaccountfollowup.view.listener;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.SubmitAuthenticationException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.event.SimpleEventListener;
import com.bralatix.sdk.event.UserCreateEvent;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.mail.MessagingException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.Engine;

import java.util.Collections;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;

public class NewAccountFollowUp
    extends SimpleEventListener
{
    public NewAccountFollowUp( ViewAssembly assembly )
    {
        super( assembly );
    }

    /**
     * Journal-level property keys: which project receives the task, an optional goal label, the
     * users to assign, and the email recipients.
     */
    private final static String JOURNAL_PROP_NAME_GOALID = "newaccountfollowup_task_goalid";
    private final static String JOURNAL_PROP_NAME_TASK_ASSIGNEES = "newaccountfollowup_task_assignees";
    private final static String JOURNAL_PROP_NAME_PROJECT = "newaccountfollowup_task_project";

    private final static String JOURNAL_PROP_NAME_ALERT_RECIPIENTS = "newaccountfollowup_alert_recipients";

    /**
     * Property keys written onto the posted task entry itself.
     */
    private final static String ENTRY_PROP_NAME_USER = "newaccountfollowup_user";
    private final static String ENTRY_PROP_NAME_ASSGINED = "assigned";
    
    /**
     * Title and body are stored as token markup, not literal text.
     */
    private final static String TITLE = "[[ /token newaccountfollowup_title ]]";
    private final static String BODY = "[[ /token newaccountfollowup_info ]]";

    /**
     * Per-event state set by userCreated; followUpTaskEntryId is written only when a submit
     * succeeds.
     */
    private User newUserAccount;
    private TractionId followUpTaskEntryId;
    
    /**
     * Re-reads the journal properties on every call, so configuration changes apply to the next
     * event without a restart.
     */
    private final static GetProperty journalProps()
    {
        return ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropertiesWithDefaults();
    }

    /**
     * Runs the post and then the email for each created user; the email step needs
     * followUpTaskEntryId, so it must come second.
     */
    @Override
    public void userCreated( UserCreateEvent e )
    {
        this.newUserAccount = e.getUser();

        postUserSummaryEntry();

       sendUserSummaryEmail();
    }

    private final void postUserSummaryEntry()
    {
        GetProperty jProps = journalProps();
                
        // The project id is loaded with no default; if it is absent or refers to nothing, isValid
        // on the resulting project is false and no task is posted.
        Project postTo = context.getSdkFactory().createProject(SimpleProperties.loadInt( jProps,
                                                                                         JOURNAL_PROP_NAME_PROJECT ) );

        if( !postTo.isValid() )
        {
            Debug.event.println( "[NewAccountFollowUp] Not posting a new entry summarizing new user account "
                    + newUserAccount + ": no target space configured." );
            return;
        }

        NewEntry ne = null;
        try
        {
            // ne is assigned before any setter can throw, so the check after the try can still see
            // a half-built entry whose record id is null.
            ne = context.getSdkFactory().createNewEntry( postTo );
            ne.setTitle( TITLE );
            ne.setContent( BODY );
            ne.setEntryClass(
                    ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass( "task" ) );
            ne.setLabels( Collections.singletonList(":todo") );

            

            // The goal label is optional; it is attached only when it loads and is valid.
            TractionId goalId = Engine.atoms.loadId( jProps.getNamespace( JOURNAL_PROP_NAME_GOALID ) );
            
            if( goalId != null && goalId.isValid() )
            {
                ne.setEntryLabels( Collections.singletonList( goalId ) );
            }

            GetPutProperty entryProps = ne.getProperties();

            // Records the new user's id on the task so the entry can be tied back to the account.
            SimpleProperties.saveInt( entryProps, ENTRY_PROP_NAME_USER, newUserAccount.getId() );
            
            // Builds a comma-joined id list, e.g. configured assignees resolving to users 12 and
            // 40 give "12,40"; an empty or missing setting yields no users and the property is not
            // written.
            final StringBuilder assignedPropValue = new StringBuilder();
            for( final User user : context.getSdkFactory().createUsersFromIdsOrNames(
                    SimpleProperties.loadString( jProps, JOURNAL_PROP_NAME_TASK_ASSIGNEES, "" ) ) )
            {
                if( !assignedPropValue.isEmpty() )
                {
                    assignedPropValue.append( "," );
                }
                assignedPropValue.append( user.getId() );
            }
            
            if( !assignedPropValue.isEmpty() )
            {   
                SimpleProperties.saveString( entryProps,  ENTRY_PROP_NAME_ASSGINED, assignedPropValue.toString()  );
            }

            // The returned id is kept for getHtmlMessageBody, which loads the entry into the
            // template scope.
            followUpTaskEntryId = ne.submit();
        }
        catch( AuthenticationException | SubmitAuthenticationException e )
        {
            Debug.log.println( "[NewAccountFollowUp] Not posting a new entry summarizing new user account "
                    + newUserAccount + ": " + context.getUser().getName()
                    + " does not have author permission in the " + postTo.getName() + " space." );
            Debug.event.println( e );
        }
        catch( SubmitException se )
        {
            Debug.log.println( "[NewAccountFollowUp] Exception encountered posting a new entry summarizing new user account "
                    + newUserAccount );
            
            se.printStackTrace( Debug.log );
        }

        // Only a submitted entry has a record id, so a link is written to the response just after
        // a successful post.
        if( ne != null && ne.getNewRecordId() != null )
        {
            writeDebugOutputToResponse(
                    "<html><body>Summary Record for New User <a href=\""
            + context.getUrl().getUrlGenerator().singleEntry( ne.getNewRecordId() ) + "\">"
            + StringEscapeUtils.escapeHtml4( newUserAccount.getDisplayName() ) + ": " + ne.getNewRecordId() + "</a>"
            + "</body></html>" );
        }
    }

    /**
     * Response-writing errors are logged and swallowed, so debug output can never abort posting or
     * mailing.
     */
    private final void writeDebugOutputToResponse( String debugOutput )
    {
        try
        {
            context.getWriter().print( debugOutput );
            context.getWriter().flush();
        }
        catch( Exception e )
        {
            Debug.event.printStackTrace( e );
        }
    }

    private final void sendUserSummaryEmail()
    {
        // No default is given; a missing or blank recipient list skips the whole email step.
        final String toAddrs = SimpleProperties.loadString( journalProps(), JOURNAL_PROP_NAME_ALERT_RECIPIENTS );

        if( StringUtils.isBlank( toAddrs ) )
        {
            Debug.event.println( "[NewAlertUser] Not sending email alert about new user account " + newUserAccount
                    + ": no recipient configured." );
            return;
        }

        // tryAndCreateMessage returns null after logging when the message cannot be created.
        Message msg = tryAndCreateMessage();
        if( msg == null )
            return;
               
        String htmlBody;
        try
        {
            htmlBody = getHtmlMessageBody();
        }
        catch( Exception e )
        {
            Debug.logError( e, "[NewAccountFollowUp] Unable to generate the message body for the summary email message about the new user account "
                    + newUserAccount );
            
            return;
        }
        
        // With event debugging on, the rendered body is also echoed to the response for
        // inspection.
        if( Debug.event.enabled() )
        {
            writeDebugOutputToResponse( htmlBody );
        }

        msg.setSubject( "New User Account: " + newUserAccount.getDisplayName() );
        msg.setBodyHtml( htmlBody );

        final String fromAddr = ServerAdmin.getServerDataInterpreter().getDigestSender();
        // Declared outside the loop so the catch below can name the address that was rejected.
        String toAddr = null;
        try
        {
            msg.setFrom( fromAddr );
        }
        catch( AddressException e )
        {
            Debug.logError( e, "[NewAccountFollowUp] Couldn't set sender address " + fromAddr );
            
            return;
        }

        try
        {
            // Splits on commas and trims, e.g. " first , ,second" yields "first" and "second";
            // pieces left empty after trimming are skipped.
            for( final String next : toAddrs.split( "," ) )
            {
                toAddr = next.trim();
                if( !toAddr.isEmpty() )
                {
                    msg.addRecipient( toAddr, Message.SupportedRecipientType.TO );
                    
                    Debug.event.println( "[NewAccountFollowUp] Sending alert of new account to ", toAddr );
                }
            }
        }
        catch( AddressException ae )
        {
            Debug.log.println( "[NewAccountFollowUp] Couldn't add recipient " + toAddr );
            Debug.event.printStackTrace( ae );
            
            return;
        }

        try
        {
            msg.send();
        }
        catch( MessagingException me )
        {
            Debug.log.println( "[NewAccountFollowUp] Couldn't send the alert of new account " + newUserAccount.getDisplayName()
                    + " (" + newUserAccount.getName() + ")." );
            
            Debug.event.printStackTrace( me );
        }
    }

    /**
     * Wraps message creation so that any failure becomes a logged null instead of an exception.
     */
    private final Message tryAndCreateMessage()
    {
        try
        {
            return context.getSdkFactory().createAutomaticallyGeneratedSmtpMessage();
        }
        catch( Exception e )
        {
            Debug.logError( e, "Unable to send a summary email message about the new user account "
                    + newUserAccount + ":" );
            
            return null;
        }
    }

    private final static String HTML_MESSAGE_BODY_SDL_TEMPLATE = "com.bralatix.newaccountfollowup.sdl.notify.newuseralert";

    /**
     * Renders the body from a fixed template with the new user as the current user and, when
     * available, the posted task as the current entry.
     */
    private final String getHtmlMessageBody()
    {
        final SdlEvaluator sdlEval =
                context.getSdlFactory().createSdlEvaluator( context, HTML_MESSAGE_BODY_SDL_TEMPLATE );
        if( sdlEval.isValid() )
        {
            sdlEval.getScope().setCurrentUser( newUserAccount );
            try
            {
                // If the entry cannot be loaded, or none was posted, the template still renders, with
                // only the user in scope.
                if( followUpTaskEntryId != null ) sdlEval.getScope().setCurrentEntry( context.getJournal().getEntry( followUpTaskEntryId, context.getDefaultJournalRequest() ) );
            }
            catch( JournalException | AuthenticationException e1 )
            {
                Debug.logWarning( Debug.event, e1, "Failed to retrieve follow-up task entry " + followUpTaskEntryId );
            }
            return sdlEval.eval();
        }

        // An invalid evaluator means the template is not installed, and the caller treats this
        // exception as a reason not to send.
        throw new ConfigurationException( "No SDl template " + HTML_MESSAGE_BODY_SDL_TEMPLATE + " ?" );
    }
}
